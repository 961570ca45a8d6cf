// Stand-in for the License Verification Library's LicenseCheckerCallback: the answer of a licence check. Only the
// answer that the stand-in LicenseChecker gives is here.
package com.google.android.vending.licensing;

/**
 * Receives the answer of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback
{
	/** The app is not licensed; reason is a Policy response code. */
	void dontAllow(int reason);
}
