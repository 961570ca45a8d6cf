package com.jalnorel.core.lvi;

/**
 * Error codes reported by the licence check for a fault in the application itself rather than
 * an answer of the licence server.
 */
public class LicenseErrorCodes
{
	/**
	 * The codes are compared by value; their order carries no meaning here.
	 */
	public enum ApplicationErrorCode
	{
		CHECK_IN_PROGRESS,
		INVALID_PACKAGE_NAME,
		INVALID_PUBLIC_KEY,
		MISSING_PERMISSION,
		NON_MATCHING_UID,
		NOT_MARKET_MANAGED,
		INTERCEPTED_TRANSACTION
	}
}
