package com.jalnorel.core.lvi;

import android.util.Base64;

/**
 * Base64 decoding of embedded data such as the thumbnails stored in the database; the work is
 * handed on to the platform's Base64.
 */
public class Encode64
{
	/**
	 * Decodes Base64 text
	 * @param source The Base64 text
	 * @return The decoded bytes
	 * @throws IllegalArgumentException when the text is not valid Base64
	 */
	public static byte[] decode(String source)
	{
		// DEFAULT is the standard alphabet with padding, not the URL-safe one.
		return Base64.decode(source, Base64.DEFAULT);
	}
}
