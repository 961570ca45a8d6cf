// Stand-in for play-services-auth's GoogleSignIn. No sign-in service is rebuilt: the app is signed OUT unless a test
// signs an account in with standInSignIn (a stand-in-only method). The account is kept in the app's own preferences.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Entry points to Google sign-in.
 */
public final class GoogleSignIn
{
	private static final String PREFERENCES = "com.google.android.gms.signin";
	private static final String KEY_EMAIL = "email";

	private GoogleSignIn()
	{
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options)
	{
		// The options are ignored here; the real client signs in with them.
		return new GoogleSignInClient(context);
	}

	/**
	 * The signed-in account, or null when signed out (always, unless standInSignIn was called).
	 */
	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		String email = getPreferences(context).getString(KEY_EMAIL, null);
		return email == null ? null : new GoogleSignInAccount(email);
	}

	/**
	 * STAND-IN ONLY, not part of the real library: signs the account with this e-mail address in,
	 * for a test's own use. Nothing in the app calls it; the real sign-in screen cannot be had here.
	 */
	public static void standInSignIn(Context context, String email)
	{
		getPreferences(context).edit().putString(KEY_EMAIL, email).commit();
	}

	static void signOut(Context context)
	{
		getPreferences(context).edit().remove(KEY_EMAIL).commit();
	}

	private static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
