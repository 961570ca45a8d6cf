// Stand-in for play-services-base's ApiException: a failed call, with its status code.
package com.google.android.gms.common.api;

/**
 * The exception a failed task carries; the status code tells what went wrong.
 */
public class ApiException extends Exception
{
	private final int statusCode;

	public ApiException(int statusCode, String message)
	{
		super(statusCode + ": " + message);
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
