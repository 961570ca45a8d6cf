/*
 * A value holder for one location's id, code, region and name, set in the constructor. toString
 * returns the name, so converting a record to text shows only its name.
 */
package com.jalnorel.sibleybirds.util;

public class LocationRecord
{
    int mID;
    String mCode;
    String mRegion;
    String mName;

    public LocationRecord(int id, String code, String region, String name)
    {
        mID = id;
        mCode = code;
        mRegion = region;
        mName = name;
    }

    public int getID() { return mID; }
    public String getCode() { return mCode; }
    public String getRegion() { return mRegion; }
    public String getName() { return mName; }

    @Override
    public String toString() { return getName(); }
}
