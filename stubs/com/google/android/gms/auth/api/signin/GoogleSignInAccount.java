// Stand-in for play-services-auth's GoogleSignInAccount: a signed-in account, known by its e-mail address.
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account.
 */
public class GoogleSignInAccount
{
	private final String email;

	GoogleSignInAccount(String email)
	{
		this.email = email;
	}

	public String getEmail()
	{
		return email;
	}
}
