package com.jalnorel.core.util;

/**
 * One item of a FilterArrayAdapter: an id and the caption shown for it. The adapter's filter
 * matches on toString, which is the caption.
 */
public class ArrayItem
{
	private long mId;
	private String mCaption;

	public ArrayItem(long id, String caption)
	{
		mId = id;
		mCaption = caption;
	}

	public long getId()
	{
		return mId;
	}

	public String getCaption()
	{
		return mCaption;
	}

	/**
	 * The filter matches on this value, so changing it changes what matches.
	 */
	@Override
	public String toString()
	{
		return mCaption;
	}
}
