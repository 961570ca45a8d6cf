package com.jalnorel.core.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole text files, from the application's assets or from the file system, as UTF-8.
 */
public class FileUtils
{
	/**
	 * Returns the text of an asset file
	 * @param context The current context
	 * @param path The path of the file inside the assets, e.g. "data/smartsearch.json"
	 * @return The file text
	 */
	public static String loadAssetFile(Context context, String path) throws IOException
	{
		return readStream(context.getAssets().open(path));
	}

	/**
	 * Returns the text of a file; an empty file gives an empty string
	 * @param path The absolute path of the file
	 * @return The file text
	 */
	public static String readFile(String path) throws IOException
	{
		// A missing file throws FileNotFoundException before any reading.
		return readStream(new FileInputStream(path));
	}

	/**
	 * Reads the stream to its end, closes it and decodes the bytes as UTF-8.
	 */
	private static String readStream(InputStream input) throws IOException
	{
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The file is read in 8 KB chunks, so its size need not be known in advance.
			byte[] buffer = new byte[8192];
			int read;

			while ((read = input.read(buffer)) != -1)
				output.write(buffer, 0, read);

			// Decoding happens after all bytes are read, so a multi-byte character split across
			// chunks decodes whole.
			return output.toString("UTF-8");
		}
		finally
		{
			// The stream is closed even when reading or decoding throws.
			input.close();
		}
	}
}
