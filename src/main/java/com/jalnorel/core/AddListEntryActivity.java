package com.jalnorel.core;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.ui.GpsDialog;
import com.jalnorel.core.ui.HomeMenuActivity;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.util.UIUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Logs a sighting of a species ("Index" = entity id) in My List: date, time, place, region, the
 * coordinates (typed or taken from a GPS fix) and comments.
 */
public class AddListEntryActivity extends HomeMenuActivity implements View.OnClickListener, GpsDialog.GpsUpdateListener
{
	/**
	 * Master _id of the species, stored as the Entity column of the new MyList row.
	 */
	int entityId;

	/**
	 * The chosen date and time; month counts from 0 as in Calendar.
	 */
	int year, month, day, hour, minute;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.add_list_entry);

		// The caller must pass the species id as "Index"; without extras the activity cannot
		// start.
		entityId = getIntent().getExtras().getInt("Index");

		// The title is the species name in the chosen language, whose Master column is named in
		// the SQL.
		LanguageRecord language = DataUtils.getLanguageRecord(this);
		Cursor cursor = DataUtils.getGlobalDatabaseHelper(this).getDatabase().rawQuery(
				"SELECT " + language.getName() + " FROM Master WHERE _id = ?", new String[] {String.valueOf(entityId)});
		// If Master has no row for the id, the title stays the default.
		if (cursor.moveToFirst())
			getSupportActionBar().setTitle(cursor.getString(0));
		cursor.close();

		getSupportActionBar().setSubtitle("Log sighting");

		// A new sighting starts at the current date and time
		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH);
		day = now.get(Calendar.DAY_OF_MONTH);
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);

		// The buttons show the starting date and time before any picker is opened.
		updateDateTime();

		findViewById(R.id.add_list_entry_date_button).setOnClickListener(this);
		findViewById(R.id.add_list_entry_time_button).setOnClickListener(this);
		findViewById(R.id.add_list_entry_gps_button).setOnClickListener(this);
		findViewById(R.id.add_list_entry_save_button).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The GPS dialog closes when it asks for the location settings to be changed; once they
		// are, it is shown again, which starts a new fix.
		if (requestCode == GpsDialog.MAP_LIVE_RESOLUTION && resultCode == RESULT_OK)
			showDialog(GlobalCodes.ADD_LIST_ENTRY_GPS_DIALOG);

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.add_list_entry_date_button)
			showDialog(GlobalCodes.ADD_LIST_ENTRY_DATEPICKER_DIALOG);
		else if (v.getId() == R.id.add_list_entry_time_button)
			showDialog(GlobalCodes.ADD_LIST_ENTRY_TIMEPICKER_DIALOG);
		else if (v.getId() == R.id.add_list_entry_gps_button)
			showDialog(GlobalCodes.ADD_LIST_ENTRY_GPS_DIALOG);
		else if (v.getId() == R.id.add_list_entry_save_button)
			save();
	}

	/**
	 * showDialog calls this only the first time each id is shown and reuses the dialog afterwards,
	 * so a picker starts from the fields as they were then and keeps its own value after that.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case GlobalCodes.ADD_LIST_ENTRY_DATEPICKER_DIALOG:
				// The picker's month counts from 0 like Calendar, so it is stored as it comes.
				return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
				{
					@Override
					public void onDateSet(DatePicker view, int y, int m, int d)
					{
						year = y;
						month = m;
						day = d;

						updateDateTime();
					}
				}, year, month, day);

			case GlobalCodes.ADD_LIST_ENTRY_TIMEPICKER_DIALOG:
				// 24-hour picker, matching the "HH:mm" text written by save().
				return new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, int h, int m)
					{
						hour = h;
						minute = m;

						updateDateTime();
					}
				}, hour, minute, true);

			case GlobalCodes.ADD_LIST_ENTRY_GPS_DIALOG:
				GpsDialog dialog = new GpsDialog(this);
				dialog.setGpsUpdateListener(this);
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Fills the coordinates with the fix; the dialog closes itself.
	 */
	@Override
	public void OnGpsUpdate(Location location)
	{
		((EditText) findViewById(R.id.add_list_entry_latitude_edittext)).setText(String.valueOf(location.getLatitude()));
		((EditText) findViewById(R.id.add_list_entry_longitude_edittext)).setText(String.valueOf(location.getLongitude()));
	}

	/**
	 * Nothing to do: the dialog shows the error itself and stays open until it is cancelled.
	 */
	@Override
	public void OnGpsError(String errorMsg)
	{
	}

	/**
	 * Months are 1-based in the text, e.g. May (4 here) is passed as 5. Locale.ENGLISH keeps the
	 * digits ASCII in any locale.
	 */
	private void updateDateTime()
	{
		((Button) findViewById(R.id.add_list_entry_date_button)).setText(StringUtils.getSqlDate(year, month + 1, day));
		((Button) findViewById(R.id.add_list_entry_time_button)).setText(String.format(Locale.ENGLISH, "%02d:%02d", hour, minute));
	}

	/**
	 * Inserts the sighting into MyList and closes. Empty coordinates are stored as 0.
	 */
	private void save()
	{
		// Both coordinates are parsed before the insert, so a bad number inserts nothing.
		float latitude, longitude;
		try
		{
			latitude = getCoordinate(R.id.add_list_entry_latitude_edittext);
			longitude = getCoordinate(R.id.add_list_entry_longitude_edittext);
		}
		catch (NumberFormatException e)
		{
			UIUtils.showToast(this, "The latitude and longitude must be numbers.");
			return;
		}

		// The date and time are written in the same zero-padded form as on the buttons, e.g.
		// "07:05". My List sorts these columns as text, so the padding keeps the order by time.
		DataUtils.getGlobalDatabaseHelper(this).getDatabase().execSQL(
				"INSERT INTO [MyList] ([Entity], [Location], [Region], [Latitude], [Longitude], [Date], [Time], [Comments]) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] {
						entityId,
						((EditText) findViewById(R.id.add_list_entry_location_edittext)).getText().toString(),
						((EditText) findViewById(R.id.add_list_entry_region_edittext)).getText().toString(),
						latitude,
						longitude,
						StringUtils.getSqlDate(year, month + 1, day),
						String.format(Locale.ENGLISH, "%02d:%02d", hour, minute),
						((EditText) findViewById(R.id.add_list_entry_comments_edittext)).getText().toString()});

		UIUtils.showToast(this, "The sighting was added to My List.");
		finish();
	}

	private float getCoordinate(int editTextId)
	{
		String text = ((EditText) findViewById(editTextId)).getText().toString();

		// Only empty text becomes 0. Other text must parse as a float, or the
		// NumberFormatException goes to save().
		return TextUtils.isEmpty(text) ? 0f : Float.parseFloat(text);
	}
}
