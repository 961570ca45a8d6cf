package com.jalnorel.core.zip;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read access to the entries of the resource archive, a ZIP file. Entries are read through
 * java.util.zip; a stored (uncompressed) entry can also be handed out as a descriptor on the
 * archive file itself, positioned at the entry's data, for MediaPlayer.
 */
public class ZipResourceFile
{
	/**
	 * ZIP record signatures, compared as little-endian ints read from the file.
	 */
	private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
	private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
	private static final int END_SIGNATURE = 0x06054b50;

	/** Fixed part of a local file header; the name and the extra field follow it. */
	private static final int LOCAL_HEADER_SIZE = 30;
	/** Fixed part of a central directory header. */
	private static final int CENTRAL_HEADER_SIZE = 46;
	/** End of central directory record without its comment. */
	private static final int END_SIZE = 22;

	private final File mFile;
	private final ZipFile mZipFile;

	/**
	 * Opens the archive
	 * @param zipFilePath The path of the archive file
	 * @throws IOException when the file cannot be opened as a ZIP archive
	 */
	public ZipResourceFile(String zipFilePath) throws IOException
	{
		mFile = new File(zipFilePath);
		mZipFile = new ZipFile(mFile);
	}

	/**
	 * Returns a stream over the data of an entry
	 * @param entryName The entry name, e.g. "Map.edf"
	 * @return The entry's (uncompressed) data, or null when there is no such entry
	 */
	public InputStream getInputStream(String entryName) throws IOException
	{
		ZipEntry entry = mZipFile.getEntry(entryName);

		if (entry == null)
			return null;

		return mZipFile.getInputStream(entry);
	}

	/**
	 * Returns a descriptor of the archive file whose start offset is the absolute position of the
	 * entry's data in the archive and whose length is the entry's size. Closing it closes the
	 * descriptor opened here.
	 * @param entryName The entry name, e.g. "12.edf"
	 * @return The descriptor, or null when there is no such entry or the entry is compressed
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String entryName) throws IOException
	{
		ZipEntry entry = mZipFile.getEntry(entryName);

		// Compressed data cannot be played in place. For a stored entry, getSize is also the
		// number of bytes on disk.
		if (entry == null || entry.getMethod() != ZipEntry.STORED)
			return null;

		long dataOffset = getDataOffset(entryName);

		// A new descriptor is opened on each call; the caller owns it through the returned
		// AssetFileDescriptor.
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);

		return new AssetFileDescriptor(pfd, dataOffset, entry.getSize());
	}

	/**
	 * Finds the entry in the central directory, which holds the offset of its local header, and
	 * reads the name and extra field lengths of that local header: the data starts right after
	 * them. (java.util.zip names the header fields but does not expose this offset.)
	 */
	private long getDataOffset(String entryName) throws IOException
	{
		// A separate read handle from mZipFile, closed in the finally block.
		RandomAccessFile file = new RandomAccessFile(mFile, "r");

		try
		{
			ByteBuffer end = findEndRecord(file);
			int directorySize = end.getInt(ZipEntry.ENDSIZ);
			// The mask reads the offset as unsigned, so 0x80000000 stays 2147483648 instead of
			// going negative.
			long directoryOffset = end.getInt(ZipEntry.ENDOFF) & 0xFFFFFFFFL;

			ByteBuffer directory = read(file, directoryOffset, directorySize);
			int position = 0;

			// The walk stops at the first record without the central header signature, or when a
			// fixed header no longer fits.
			while (position + CENTRAL_HEADER_SIZE <= directorySize && directory.getInt(position) == CENTRAL_HEADER_SIGNATURE)
			{
				// The masks read the 16-bit lengths as unsigned; 40000 would otherwise read as a
				// negative short.
				int nameLength = directory.getShort(position + ZipEntry.CENNAM) & 0xFFFF;
				int extraLength = directory.getShort(position + ZipEntry.CENEXT) & 0xFFFF;
				int commentLength = directory.getShort(position + ZipEntry.CENCOM) & 0xFFFF;
				long localHeaderOffset = directory.getInt(position + ZipEntry.CENOFF) & 0xFFFFFFFFL;

				byte[] name = new byte[nameLength];
				// The name follows the fixed 46-byte header.
				directory.position(position + CENTRAL_HEADER_SIZE);
				directory.get(name);

				// An exact, case-sensitive match against the name decoded as UTF-8.
				if (entryName.equals(new String(name, "UTF-8")))
				{
					ByteBuffer local = read(file, localHeaderOffset, LOCAL_HEADER_SIZE);

					if (local.getInt(0) != LOCAL_HEADER_SIGNATURE)
						throw new IOException("Bad local header for " + entryName);

					// The local name and extra lengths can differ from the central ones, so the
					// local header's own values give the data start.
					int localNameLength = local.getShort(ZipEntry.LOCNAM) & 0xFFFF;
					int localExtraLength = local.getShort(ZipEntry.LOCEXT) & 0xFFFF;

					// A local header at 1000 with a 6-byte name and no extra field puts the data
					// at 1000 + 30 + 6 + 0 = 1036.
					return localHeaderOffset + LOCAL_HEADER_SIZE + localNameLength + localExtraLength;
				}

				// The next header starts after the fixed part and the three variable fields, e.g.
				// 46 + 6 + 0 + 0 = 52 bytes on.
				position += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
			}

			throw new IOException("Entry not found in the central directory: " + entryName);
		}
		finally
		{
			file.close();
		}
	}

	/**
	 * Searches the end of the file, backwards, for the end of central directory record; a file
	 * comment of up to 65535 bytes may follow it.
	 */
	private static ByteBuffer findEndRecord(RandomAccessFile file) throws IOException
	{
		long length = file.length();
		// A 100-byte file is read whole; a larger one only in its last 22 + 65535 = 65557 bytes.
		int tailLength = (int) Math.min(length, END_SIZE + 0xFFFF);
		ByteBuffer tail = read(file, length - tailLength, tailLength);

		// Starts where a full 22-byte record still fits and searches backwards, so the match
		// nearest the end is used.
		for (int i = tailLength - END_SIZE; i >= 0; i--)
		{
			if (tail.getInt(i) == END_SIGNATURE)
			{
				tail.position(i);
				// slice resets the byte order to big-endian, so little-endian is set again. Field
				// offsets such as ENDSIZ now count from the record start.
				return tail.slice().order(ByteOrder.LITTLE_ENDIAN);
			}
		}

		throw new IOException("No end of central directory record");
	}

	/**
	 * Reads length bytes at offset into a little-endian buffer, the byte order of ZIP headers.
	 */
	private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException
	{
		byte[] data = new byte[length];
		file.seek(offset);
		// readFully throws EOFException when the file ends before length bytes.
		file.readFully(data);

		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}
}
