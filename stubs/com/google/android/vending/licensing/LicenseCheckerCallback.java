// Stand-in for the License Verification Library's LicenseCheckerCallback: the answer of a licence check.
package com.google.android.vending.licensing;

/**
 * Receives the answer of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback
{
	/** The app is licensed; reason is a Policy response code. */
	void allow(int reason);

	/** The app is not licensed; reason is a Policy response code. */
	void dontAllow(int reason);

	/** The check could not be made because of an error in the app or its setup. */
	void applicationError(int errorCode);
}
