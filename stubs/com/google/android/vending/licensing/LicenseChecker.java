// Stand-in for the License Verification Library's LicenseChecker. Google Play's licence server cannot be had here,
// and no licence check may be passed without it: this stand-in ALWAYS REFUSES. It takes no public key, and nothing
// can make it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the app's licence with Google Play.
 */
public class LicenseChecker
{
	public LicenseChecker(Context context)
	{
	}

	/**
	 * Answers on the main thread, as the real check does once the server replies: always
	 * dontAllow(Policy.NOT_LICENSED).
	 */
	public void checkAccess(final LicenseCheckerCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}
}
