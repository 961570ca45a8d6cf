package com.jalnorel.core.data;

/**
 * Immutable holder for one row of the Locations table (_id, Code, Name).
 */
public class LocationRecord
{
	private int mID;
	private String mCode;
	private String mName;

	/**
	 * The values are kept exactly as given, null included.
	 */
	public LocationRecord(int id, String code, String name)
	{
		mID = id;
		mCode = code;
		mName = name;
	}
}
