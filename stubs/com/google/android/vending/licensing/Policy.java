// Stand-in for the License Verification Library's Policy: only the response code that the stand-in LicenseChecker
// gives.
package com.google.android.vending.licensing;

/**
 * Response codes of a licence check.
 */
public interface Policy
{
	/** The licence server says that the app is not licensed to this user. */
	int NOT_LICENSED = 0x0231;
}
