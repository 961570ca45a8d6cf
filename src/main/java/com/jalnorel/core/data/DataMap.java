/*
 * Reads the record map from the "Map.edf" entry of the resource archive into a table keyed by
 * record id, so each record's resource index can be found. The entry holds an int count, then
 * three ints per record: id, file number and offset. Construction throws when the archive file is
 * missing.
 */
package com.jalnorel.core.data;

import android.content.Context;

import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.zip.ZipResourceFile;

import java.io.DataInputStream;
import java.io.File;
import java.util.Hashtable;

public class DataMap {
	private Hashtable<Integer, DataMapEntry> map;

	public DataMap(Context context) throws Exception {
		if (!initialise(context))
			throw new Exception("Could not find the map resource file.");
	}
	
	private boolean initialise(Context context) throws Exception {
		String filePath = DataUtils.getResourceLocation(context);
		File file = new File(filePath);

		if (!file.exists())
			return false;	
				
		ZipResourceFile zipFile = new ZipResourceFile(filePath);
		DataInputStream data = new DataInputStream(zipFile.getInputStream("Map.edf"));

		// Create hashtable
		map = new Hashtable<Integer, DataMapEntry>();

		// Get count of files
		final int count = data.readInt();

		// Populate the list
		for (int i=0; i < count; i++)
			map.put(data.readInt(), new DataMapEntry(data.readInt(), data.readInt()));

		// Close the document
		data.close();
		
		// Return result
		return true;
	}
	
	public DataMapEntry find(int id) {
		// Returns null for an id that is not in the map.
		return map.get(id);
	}
}
