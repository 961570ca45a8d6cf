// Stand-in for play-services-drive's DriveResourceClient, working on the local drive folder (see Drive). Each call does
// its work at once and returns a completed task, whose listeners run on the main thread.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the files of one account's drive.
 */
public class DriveResourceClient
{
	private final File root;

	DriveResourceClient(File root)
	{
		this.root = root;
	}

	/**
	 * The drive's root folder, made on first use.
	 */
	public Task<DriveFolder> getRootFolder()
	{
		if (!root.isDirectory() && !root.mkdirs())
			return Tasks.forException(new IOException("Could not create the drive folder " + root));
		return Tasks.forResult(new DriveFolder(root));
	}

	/**
	 * The metadata of the folder's files, in name order.
	 */
	public Task<MetadataBuffer> listChildren(DriveFolder folder)
	{
		File[] files = folder.getDirectory().listFiles();
		if (files == null)
			return Tasks.forException(new IOException("Could not list the drive folder " + folder.getDirectory()));
		Arrays.sort(files);
		List<Metadata> children = new ArrayList<Metadata>();
		for (File file : files)
		{
			// Subfolders are left out; the real listChildren lists them too.
			if (file.isFile())
				children.add(new Metadata(file));
		}
		return Tasks.forResult(new MetadataBuffer(children));
	}

	/**
	 * Opens the file: MODE_READ_ONLY gives its data as an input stream; any other mode gives an
	 * empty output stream whose data commitContents stores.
	 */
	public Task<DriveContents> openFile(DriveFile file, int mode)
	{
		if (mode != DriveFile.MODE_READ_ONLY)
			return Tasks.forResult(new DriveContents(file));
		try
		{
			return Tasks.forResult(new DriveContents(file, new FileInputStream(file.getFile())));
		}
		catch (FileNotFoundException e)
		{
			return Tasks.forException(e);
		}
	}

	/**
	 * New, empty contents for createFile.
	 */
	public Task<DriveContents> createContents()
	{
		return Tasks.forResult(new DriveContents(null));
	}

	/**
	 * Stores the data written to contents opened with openFile in their file.
	 */
	public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet)
	{
		try
		{
			write(contents.getDriveFile().getFile(), contents);
		}
		catch (IOException e)
		{
			return Tasks.forException(e);
		}
		return Tasks.forResult(null);
	}

	/**
	 * Stores the data written to new contents as a file of the folder named by the change set's
	 * title. The local drive keys files by title, so a file of that title is replaced.
	 */
	public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changeSet, DriveContents contents)
	{
		// The real Drive would add a second file with the same title instead.
		File file = new File(folder.getDirectory(), changeSet.getTitle());
		try
		{
			write(file, contents);
		}
		catch (IOException e)
		{
			return Tasks.forException(e);
		}
		return Tasks.forResult(new DriveFile(file));
	}

	private static void write(File file, DriveContents contents) throws IOException
	{
		OutputStream out = new FileOutputStream(file, false);
		try
		{
			out.write(contents.getWrittenBytes());
		}
		finally
		{
			out.close();
		}
	}
}
