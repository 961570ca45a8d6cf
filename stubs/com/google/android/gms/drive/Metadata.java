// Stand-in for play-services-drive's Metadata: the title and id of a file of the local drive. The local drive has no
// trash, so nothing is ever trashed.
package com.google.android.gms.drive;

import java.io.File;

/**
 * Metadata of a drive file.
 */
public class Metadata
{
	private final File file;

	Metadata(File file)
	{
		this.file = file;
	}

	public String getTitle()
	{
		return file.getName();
	}

	public DriveId getDriveId()
	{
		return new DriveId(file);
	}

	public boolean isTrashed()
	{
		return false;
	}

	public boolean isExplicitlyTrashed()
	{
		return false;
	}
}
