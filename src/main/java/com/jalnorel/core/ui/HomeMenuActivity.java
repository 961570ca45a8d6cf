package com.jalnorel.core.ui;

import android.view.Menu;
import android.view.MenuItem;

import com.jalnorel.core.R;
import com.jalnorel.core.util.GlobalCodes;

/**
 * A screen opened from a species: its menu's Home unwinds the whole stack to the home screen and
 * up goes back to the species.
 */
public class HomeMenuActivity extends ThemeActivity
{
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Added in code, next to whatever the superclass adds to the menu.
		menu.add(Menu.NONE, R.id.menu_home, Menu.NONE, R.string.title_home);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_home)
		{
			// Tells the caller to close as well, so the whole stack unwinds to home.
			setResult(GlobalCodes.HOME_INTENT);
			finish();
		}
		else if (item.getItemId() == android.R.id.home)
		{
			// Up closes only this screen and sets no result, so the caller stays open.
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
