// Stand-in for play-services-drive's DriveFile: a file of the local drive (see Drive).
package com.google.android.gms.drive;

import java.io.File;

/**
 * A file on the drive, and the modes it can be opened in.
 */
public class DriveFile
{
	public static final int MODE_READ_ONLY = 268435456;
	public static final int MODE_WRITE_ONLY = 536870912;

	private final File file;

	DriveFile(File file)
	{
		this.file = file;
	}

	File getFile()
	{
		return file;
	}
}
