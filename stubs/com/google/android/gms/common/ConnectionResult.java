// Stand-in for play-services-base's ConnectionResult: why a GoogleApiClient could not connect.
package com.google.android.gms.common;

/**
 * The outcome of a failed connection, with a message for the user.
 */
public class ConnectionResult
{
	private final String errorMessage;

	public ConnectionResult(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
