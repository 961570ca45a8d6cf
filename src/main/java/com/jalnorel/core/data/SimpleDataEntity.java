package com.jalnorel.core.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.MediaVector;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.zip.ZipResourceFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple entity class that does not open the database
 */
public class SimpleDataEntity {
	/**
	 * Entity id as passed in; unlike DataEntity nothing is read from the database.
	 */
	private int id;
	private DataMapEntry entry;	
	private Context mContext;
	private MediaVector resources;

	public int getId() {
		return id;
	}

	/**
	 * Opens the download record
	 */
	private File openRecord() throws Exception {
		return new File(DataUtils.getResourceLocation(mContext));
	}

	/**
	 * Opens the download record for the media file
	 */
	private boolean openMediaRecord() {
		try { 
			File file = openRecord();

			if (!file.exists())
				return false;

			ZipResourceFile zipFile = new ZipResourceFile(DataUtils.getResourceLocation(mContext));
			DataInputStream data = new DataInputStream(zipFile.getInputStream(entry.getFile() + ".edf"));

			resources = new MediaVector();
			// Same record layout as DataEntity, but types are kept as stored words rather than
			// short codes.
			data.skipBytes(entry.getOffset());

			int count = data.readInt();

			for(int i=0; i<count; i++)
				resources.add(new MediaEntity(i, StringUtils.readResourceString(data), StringUtils.readResourceString(data), data.readInt(), data.readInt()));

			data.close();

			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Throws when storage is not mounted or the media record cannot be read.
	 */
	public SimpleDataEntity(Context context, int id) throws Exception {
		mContext = context;

		// Check external storage is mounted
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			throw new Exception("No SD card was found, the SD card has not been initialised or the SD card is attached in mass-storage mode and cannot be accessed. Please ensure the SD card is available, intialised and is not in mass-storage mode. Please restart the application.");

		entry = DataUtils.getDataMap(context).find(id);

		// entry is null for unknown ids, which makes openMediaRecord fail and this throw.
		if (!openMediaRecord())
			throw new Exception("Could not open the resource file for the selected item. The file is either missing or corrupt. Please ensure the file: '" + DataUtils.getResourceLocation(mContext) + entry.getFile() + ".edf' exists. If the file exists it is probably corrupt - in which case, please re-download and replace the file.");
	}

	/**
	 * Retrieves a file contained in the download
	 * @param type Resource type
	 * @param tag Resource tag
	 */
	public byte[] getResource(String type, int tag) throws Exception {
		// Open the download
		File file = openRecord();

		if (!file.canRead())
			return null;

		try {
			// Type must match the stored word, since no conversion to short codes is done here.
			MediaEntity entity = resources.findByTypeAndNumber(type, tag);

			if (entity == null)
				return null;

			ZipResourceFile zipFile = new ZipResourceFile(DataUtils.getResourceLocation(mContext));
			DataInputStream input = new DataInputStream(zipFile.getInputStream(entry.getFile() + ".edf"));

			byte[] buffer;
			// Example: Start 2048, Length 512 reads bytes 2048..2559 of the .edf entry.
			buffer = new byte[entity.Length];

			input.skipBytes(entity.Start);
			input.readFully(buffer, 0, entity.Length);
			input.close();			

			// Return the buffer
			return buffer;
		}
		catch(IOException e) {
			return null;
		}
	}

	/**
	 * Retrieves a file descriptor for the entity
	 * @param type Resource type
	 * @param tag Resource tag
	 */
	public AssetFileDescriptor getResourceDescriptor(String type, int tag) throws Exception {
		// Open the download
		File file = openRecord();

		if (!file.canRead())
			return null;

		try {
			MediaEntity entity = resources.findByTypeAndNumber(type, tag);

			if (entity == null)
				return null;

			ZipResourceFile zipFile = new ZipResourceFile(DataUtils.getResourceLocation(mContext));

			// The descriptor is duplicated so the returned one owns its own handle; Start is
			// relative to the entry, so the entry's start in the archive file is added.
			AssetFileDescriptor archive = zipFile.getAssetFileDescriptor(entry.getFile() + ".edf");
			AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.dup(archive.getFileDescriptor()), archive.getStartOffset() + entity.Start, entity.Length);
			archive.close();

			// Return the file descriptor
			return afd;
		}
		catch(IOException e) {
			return null;
		}
	}	

	/**
	 * Throws if resources is null; the constructor ensures it is set.
	 */
	public List<MediaEntity> getResources(String type) {
		List<MediaEntity> files = new ArrayList<MediaEntity>();

		for (int i=0; i < resources.size(); i++)
			if (resources.get(i).Type.equalsIgnoreCase(type))
				files.add(resources.get(i));

		return files;
	}
}
