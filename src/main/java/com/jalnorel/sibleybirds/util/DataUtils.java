package com.jalnorel.sibleybirds.util;

import android.content.Context;
import android.database.Cursor;

import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.data.PreferenceHelper;
import com.jalnorel.sibleybirds.data.BirdStateData;

/**
 * The app's own data helpers: the chosen location and a species' state data for it. Queries go
 * through the core DataUtils database helper.
 */
public class DataUtils
{
	/**
	 * Returns the location chosen in the "MyLocation" preference (an int Locations _id)
	 * @param context The current context
	 * @return The location record, or null when no location is chosen or the id is unknown
	 */
	public static LocationRecord getLocationRecord(Context context)
	{
		// This reads the same preference as MapActivity, with the same default of MY_LOCATION_OFF.
		int location = PreferenceHelper.getPreferences(context).getInt("MyLocation", LocalGlobalCodes.MY_LOCATION_OFF);

		// Values below MY_LOCATION_MANUAL, MY_LOCATION_OFF among them, mean no location.
		if (location < LocalGlobalCodes.MY_LOCATION_MANUAL)
			return null;

		// The query reads one row. An id at or above MY_LOCATION_MANUAL that has no Locations row
		// gives null.
		Cursor cursor = com.jalnorel.core.util.DataUtils.getGlobalDatabaseHelper(context).getDatabase().rawQuery(
				"SELECT _id, Code, Region, Name FROM Locations WHERE _id = ?",
				new String[] { String.valueOf(location) });

		// The cursor is closed on every path, including both returns.
		try
		{
			if (!cursor.moveToFirst())
				return null;

			return new LocationRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Returns the per-month state data of an entity in a location
	 * @param context The current context
	 * @param location The location whose id is the State value
	 * @param entity The entity whose id is the ID value
	 * @return The state data, or null when the table has no row for the pair
	 */
	public static BirdStateData getStateData(Context context, LocationRecord location, DataEntity entity)
	{
		// location and entity are dereferenced, so neither may be null. A null from
		// getLocationRecord must be checked before this call.
		Cursor cursor = com.jalnorel.core.util.DataUtils.getGlobalDatabaseHelper(context).getDatabase().rawQuery(
				"SELECT ID, State, Jan, Feb, Mar, Apr, May, Jun, Jul, Aug, Sep, Oct, Nov, Dec " +
				"FROM BirdStateData WHERE ID = ? AND State = ?",
				new String[] { String.valueOf(entity.getId()), String.valueOf(location.getID()) });

		try
		{
			if (!cursor.moveToFirst())
				return null;

			BirdStateData data = new BirdStateData();
			// Columns are read by position: 0 is ID, 1 is State, and 2 to 13 are Jan to Dec. The
			// SELECT order must match set's parameters.
			data.set(cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
					cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9),
					cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13));

			return data;
		}
		finally
		{
			cursor.close();
		}
	}
}
