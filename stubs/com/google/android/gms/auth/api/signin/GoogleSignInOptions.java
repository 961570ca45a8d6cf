// Stand-in for play-services-auth's GoogleSignInOptions: what sign-in asks for. The stand-in's accounts are not limited
// by scope, so the options carry nothing.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Options for sign-in.
 */
public class GoogleSignInOptions
{
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

	private GoogleSignInOptions()
	{
	}

	public static final class Builder
	{
		public Builder(GoogleSignInOptions options)
		{
		}

		/**
		 * Accepted for the caller's sake; see the class comment.
		 */
		public Builder requestScopes(Scope scope, Scope... scopes)
		{
			return this;
		}

		public GoogleSignInOptions build()
		{
			// Drops the base options and scopes, unlike the real builder.
			return new GoogleSignInOptions();
		}
	}
}
