// Stand-in for play-services-drive's Drive. The Drive server cannot be had here, so this is a small working replacement
// that keeps each signed-in account's files in a local folder: <files dir>/drive/<account e-mail>/.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.io.File;

/**
 * Entry points to an account's drive.
 */
public final class Drive
{
	public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

	private Drive()
	{
	}

	public static DriveClient getDriveClient(Context context, GoogleSignInAccount account)
	{
		// Both arguments are ignored; the real client is bound to the account.
		return new DriveClient();
	}

	/**
	 * A client for the account's drive, whose root folder is context.getFilesDir()/drive/&lt;e-mail&gt;.
	 */
	public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account)
	{
		return new DriveResourceClient(new File(context.getFilesDir(), "drive/" + account.getEmail()));
	}
}
