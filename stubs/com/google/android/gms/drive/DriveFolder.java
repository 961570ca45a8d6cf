// Stand-in for play-services-drive's DriveFolder: a folder of the local drive (see Drive).
package com.google.android.gms.drive;

import java.io.File;

/**
 * A folder on the drive.
 */
public class DriveFolder
{
	private final File directory;

	DriveFolder(File directory)
	{
		this.directory = directory;
	}

	File getDirectory()
	{
		return directory;
	}
}
