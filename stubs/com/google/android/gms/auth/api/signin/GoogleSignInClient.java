// Stand-in for play-services-auth's GoogleSignInClient. Its sign-in intent names the real sign-in screen, which nothing
// here handles; signOut clears the account that GoogleSignIn.standInSignIn set.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Starts sign-in and signs out.
 */
public class GoogleSignInClient
{
	private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	private final Context context;

	GoogleSignInClient(Context context)
	{
		this.context = context;
	}

	/**
	 * An intent for the Google Play services sign-in screen; no activity here handles it.
	 */
	public Intent getSignInIntent()
	{
		return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
	}

	public Task<Void> signOut()
	{
		GoogleSignIn.signOut(context);
		return Tasks.forResult(null);
	}
}
