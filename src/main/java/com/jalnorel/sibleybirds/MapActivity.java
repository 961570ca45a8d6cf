package com.jalnorel.sibleybirds;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalnorel.core.data.PreferenceHelper;
import com.jalnorel.core.ui.ThemeActivity;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.sibleybirds.util.LocalGlobalCodes;
import com.jalnorel.sibleybirds.util.LocationRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the location, or none, among the Locations rows. The choice is stored as the int
 * preference "MyLocation" (a Locations _id, or MY_LOCATION_OFF) and result 935 asks the caller to
 * refresh.
 */
public class MapActivity extends ThemeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Location");

		setContentView(R.layout.map);

		// "Off" comes first, as a record whose id is MY_LOCATION_OFF
		final List<LocationRecord> locations = new ArrayList<LocationRecord>();
		locations.add(new LocationRecord(LocalGlobalCodes.MY_LOCATION_OFF, "", "", "Off"));

		// The rows are sorted by name and follow Off, so a list position indexes locations
		// directly.
		Cursor cursor = DataUtils.getGlobalDatabaseHelper(this).getDatabase()
				.rawQuery("SELECT _id, Code, Region, Name FROM Locations ORDER BY Name", null);
		while (cursor.moveToNext())
			locations.add(new LocationRecord(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
		cursor.close();

		ListView list = (ListView) findViewById(R.id.map_list);
		list.setAdapter(new ArrayAdapter<LocationRecord>(this, android.R.layout.simple_list_item_single_choice, locations));

		// The current choice is checked
		int current = PreferenceHelper.getPreferences(this).getInt("MyLocation", LocalGlobalCodes.MY_LOCATION_OFF);
		// There is no break here. If the stored id matches no row, nothing is checked.
		for (int i = 0; i < locations.size(); i++)
			if (locations.get(i).getID() == current)
				list.setItemChecked(i, true);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter holds this same list, so position picks the tapped record. Choosing
				// Off stores MY_LOCATION_OFF.
				PreferenceHelper.getPreferences(MapActivity.this)
						.edit()
						.putInt("MyLocation", locations.get(position).getID())
						.apply();

				// 935 makes MainActivity refresh the drawer and the list
				setResult(GlobalCodes.INTENT_REFRESH);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Opened from the home screen, so going up is going home.
		if (item.getItemId() == android.R.id.home)
		{
			setResult(GlobalCodes.HOME_INTENT);
			finish();
		}

		// The item also reaches the superclass after finish.
		return super.onOptionsItemSelected(item);
	}
}
