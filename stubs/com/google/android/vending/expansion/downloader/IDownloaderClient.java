// Stand-in for the APK Expansion Downloader library's IDownloaderClient: receives the download's state. Only the
// state that the stand-in download (see DownloaderClientMarshaller) reaches is here.
package com.google.android.vending.expansion.downloader;

/**
 * Receives the state of an expansion file download.
 */
public interface IDownloaderClient
{
	/** The licence check refused the download. */
	int STATE_FAILED_UNLICENSED = 15;

	void onDownloadStateChanged(int newState);
}
