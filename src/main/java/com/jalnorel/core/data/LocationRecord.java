package com.jalnorel.core.data;

/**
 * Immutable holder for one row of the Locations table (_id, Code, Name); toString returns the
 * name so the record can be shown directly in list widgets.
 */
public class LocationRecord
{
	private int mID;
	private String mCode;
	private String mName;

	public LocationRecord(int id, String code, String name)
	{
		mID = id;
		mCode = code;
		mName = name;
	}

	public int getID()
	{
		return mID;
	}

	public String getCode()
	{
		return mCode;
	}

	public String getName()
	{
		return mName;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
