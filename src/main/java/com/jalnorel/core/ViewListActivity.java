package com.jalnorel.core;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.ui.ViewListThemeActivity;
import com.jalnorel.core.ui.adapters.TwoLineArrayAdapter;
import com.jalnorel.core.ui.adapters.TwoLineListEntry;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * My List: the logged sightings, newest first, each with the species name in the chosen
 * language, the date and time and the place. Its menu imports and exports the list.
 */
public class ViewListActivity extends ViewListThemeActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("My List");

		setContentView(R.layout.view_list);

		ListView list = (ListView) findViewById(R.id.view_list_list);
		list.setEmptyView(findViewById(R.id.view_list_empty_textview));

		loadListView();
	}

	/**
	 * Reloads the list from MyList; the import dialog calls it after an import.
	 */
	@Override
	public void loadListView()
	{
		LanguageRecord language = DataUtils.getLanguageRecord(this);

		// The name column is the chosen language's Master column, so it is named in the SQL.
		Cursor cursor = DataUtils.getGlobalDatabaseHelper(this).getDatabase().rawQuery(
				"SELECT m._id, m.Entity, b." + language.getName() + ", m.Date, m.Time, m.Location " +
				"FROM MyList m " +
				"INNER JOIN Master b ON m.Entity = b._id " +
				"ORDER BY m.Date DESC, m.Time DESC", null);

		List<TwoLineListEntry> entries = new ArrayList<TwoLineListEntry>();
		// No rows leaves the list empty, so the empty view set in onCreate is shown.
		while (cursor.moveToNext())
		{
			// Second line: "2024-05-01 07:30, Central Park"
			String info = cursor.getString(3) + " " + cursor.getString(4);
			// TextUtils.isEmpty also covers a null Location, so no trailing comma is added.
			if (!TextUtils.isEmpty(cursor.getString(5)))
				info += ", " + cursor.getString(5);

			// Each entry carries the MyList row id and the Entity value.
			entries.add(new TwoLineListEntry(cursor.getInt(0), cursor.getString(1),
					TwoLineListEntry.ListEntryType.MYLIST, cursor.getString(2), info));
		}
		cursor.close();

		ListView list = (ListView) findViewById(R.id.view_list_list);
		// A new adapter on each reload replaces the old rows entirely.
		list.setAdapter(new TwoLineArrayAdapter(this, this, R.layout.two_line_list_item, R.id.text1, entries));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.view_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_import)
		{
			UIUtils.loadImportDialog(this, this);
		}
		else if (item.getItemId() == R.id.menu_export)
		{
			UIUtils.loadExportDialog(this, this);
		}
		else if (item.getItemId() == android.R.id.home)
		{
			// Opened from the home screen, so going up is going home.
			setResult(GlobalCodes.HOME_INTENT);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A finished Google sign-in reopens the dialog that asked for it, so the user can go on
		// with the online export or import.
		if (requestCode == UIUtils.GOOGLE_SIGNIN_EXPORT && resultCode == RESULT_OK)
		{
			UIUtils.loadExportDialog(this, this);
		}
		else if (requestCode == UIUtils.GOOGLE_SIGNIN_IMPORT && resultCode == RESULT_OK)
		{
			UIUtils.loadImportDialog(this, this);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
