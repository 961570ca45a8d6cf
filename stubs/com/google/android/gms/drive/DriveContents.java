// Stand-in for play-services-drive's DriveContents: the contents of a file of the local drive, opened for reading
// (a stream of the file) or for writing (a buffer that commitContents or createFile stores).
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The opened contents of a drive file.
 */
public class DriveContents
{
	/** The file these contents belong to; null for new contents (createContents). */
	private final DriveFile driveFile;
	private final InputStream inputStream;
	private final ByteArrayOutputStream outputStream;

	/**
	 * Contents opened for reading.
	 */
	DriveContents(DriveFile driveFile, InputStream inputStream)
	{
		this.driveFile = driveFile;
		this.inputStream = inputStream;
		this.outputStream = null;
	}

	/**
	 * Contents opened for writing; driveFile is null for new contents.
	 */
	DriveContents(DriveFile driveFile)
	{
		this.driveFile = driveFile;
		this.inputStream = null;
		this.outputStream = new ByteArrayOutputStream();
	}

	/**
	 * The file's data; null unless opened with MODE_READ_ONLY.
	 */
	public InputStream getInputStream()
	{
		// The real DriveContents throws IllegalStateException here instead of returning null.
		return inputStream;
	}

	/**
	 * Where the new data goes; null when opened with MODE_READ_ONLY.
	 */
	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	DriveFile getDriveFile()
	{
		return driveFile;
	}

	byte[] getWrittenBytes()
	{
		return outputStream.toByteArray();
	}
}
