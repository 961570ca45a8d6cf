// Stand-in for the expansion file description of the APK Expansion Downloader samples: which expansion file the app
// needs, by kind, version and size.
package com.google.android.vending.expansion.downloader.impl;

/**
 * An expansion file the app needs.
 */
public class XAPKFile
{
	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;

	public XAPKFile(boolean isMain, int fileVersion, long fileSize)
	{
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
	}
}
