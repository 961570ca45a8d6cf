// Stand-in for the APK Expansion Downloader library's DownloaderClientMarshaller. The real download service first
// checks the app's licence with Google Play, whose reply carries the download location; the licensing stand-in always
// refuses, so the stand-in download ends there, with no network use and no download.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import com.google.android.vending.expansion.downloader.impl.XAPKFile;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.ArrayList;

/**
 * Starts the download of the expansion files.
 */
public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	private DownloaderClientMarshaller()
	{
	}

	/**
	 * Returns NO_DOWNLOAD_REQUIRED when the files are delivered. Otherwise it starts the licence
	 * check that the download needs and returns LVL_CHECK_REQUIRED; the client then hears the
	 * download's state on the main thread.
	 */
	public static int startDownloadServiceIfRequired(Context context, ArrayList<XAPKFile> files,
			final IDownloaderClient client)
	{
		if (Helpers.expansionFilesDelivered(context, files))
			return NO_DOWNLOAD_REQUIRED;

		new LicenseChecker(context).checkAccess(new LicenseCheckerCallback()
		{
			@Override
			public void dontAllow(int reason)
			{
				client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED);
			}
		});
		// This stub never returns DOWNLOAD_REQUIRED, which the real marshaller returns when it
		// starts a download.
		return LVL_CHECK_REQUIRED;
	}
}
