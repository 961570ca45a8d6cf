// Stand-in for play-services-drive's DriveId: identifies a file of the local drive (see Drive).
package com.google.android.gms.drive;

import java.io.File;

/**
 * The id of a drive resource.
 */
public class DriveId
{
	private final File file;

	DriveId(File file)
	{
		this.file = file;
	}

	public DriveFile asDriveFile()
	{
		return new DriveFile(file);
	}
}
