// Stand-in for the APK Expansion Downloader library's Helpers: where expansion files live and whether they are there.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.impl.XAPKFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Expansion file names and paths.
 */
public class Helpers
{
	private Helpers()
	{
	}

	/**
	 * The folder that expansion files are saved in: &lt;external storage&gt;/Android/obb/&lt;package&gt;.
	 */
	public static String getSaveFilePath(Context context)
	{
		return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
				+ File.separator + context.getPackageName();
	}

	/**
	 * The name of an expansion file, e.g. main.18.com.example.app.obb.
	 */
	public static String getExpansionAPKFileName(Context context, boolean isMain, int versionCode)
	{
		return (isMain ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	/**
	 * True when every file is in the save folder with its expected size.
	 */
	public static boolean expansionFilesDelivered(Context context, ArrayList<XAPKFile> files)
	{
		for (XAPKFile xapk : files)
		{
			File file = new File(getSaveFilePath(context), getExpansionAPKFileName(context, xapk.mIsMain, xapk.mFileVersion));
			if (!file.isFile() || file.length() != xapk.mFileSize)
				return false;
		}
		return true;
	}
}
