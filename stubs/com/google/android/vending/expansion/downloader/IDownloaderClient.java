// Stand-in for the APK Expansion Downloader library's IDownloaderClient: receives the download's state. Only the
// states that the stand-in download (see DownloaderClientMarshaller) reaches are here.
package com.google.android.vending.expansion.downloader;

/**
 * Receives the state of an expansion file download.
 */
public interface IDownloaderClient
{
	/** The licence check refused the download. */
	int STATE_FAILED_UNLICENSED = 15;
	/** No download location could be had from Google Play. */
	int STATE_FAILED_FETCHING_URL = 16;

	void onDownloadStateChanged(int newState);
}
