/*
 * Opens the smart search from the drawer and sets criteria either through their dialogs or
 * straight in the default shared preferences. It runs the search from the toolbar menu and reads
 * the result names with SearchFragmentTest.names. The tests show that every criterion, and every
 * entry within one, must match, that status and month apply only with a location, and that Back
 * returns to the same criteria screen. The helpers find the criteria list as the first child of
 * main_content, look up preferences by key and select menu items by title after rebuilding the
 * menu.
 */
package com.jalnorel.sibleybirds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toolbar;

import com.jalnorel.core.ui.ExpandableListPreference;
import com.jalnorel.core.ui.MultiSelectIconListPreference;
import com.jalnorel.core.ui.adapters.ExpandableDataListAdapter;
import com.jalnorel.core.util.ExpandableData;
import com.jalnorel.core.util.GlobalCodes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart search (drawer item → SmartSearchFragment): criteria kept in the preferences, search → results list.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartSearchFragmentTest
{
	@Test
	public void searchListsExactlyTheSpeciesMatchingAllCriteriaAndBackReturnsToThem() throws Exception
	{
		MainActivity activity = open();
		assertEquals("Smart Search", activity.getActionBar().getTitle());
		assertNull(activity.getActionBar().getSubtitle());

		// Colour chosen through its dialog: Underparts → White (white below: wood duck, hawk, hermit thrush).
		DialogPreference colour = (DialogPreference) preference(activity, R.string.ss_color_key);
		tap(activity, colour);
		ExpandableListView choices = find(colour.getDialog().getWindow().getDecorView(), ExpandableListView.class);
		// The colour dialog holds an expandable list whose child rows exist only once their groups
		// are expanded and the list is laid out.
		for (int i = 0; i < choices.getExpandableListAdapter().getGroupCount(); i++)
			choices.expandGroup(i);
		// ORing a size with a MeasureSpec mode builds the spec: exactly 480 px wide and at most
		// 4000 px high, enough for every child to be laid out before findViewWithTag.
		choices.measure(480 | View.MeasureSpec.EXACTLY, 4000 | View.MeasureSpec.AT_MOST);
		choices.layout(0, 0, 480, choices.getMeasuredHeight());
		// The tag names the value. OK stores "UnderColor.White", and the summary shows only the
		// colour's name.
		choices.findViewWithTag("UnderColor.White").performClick();
		((AlertDialog) colour.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sample.idle();
		assertEquals("UnderColor.White", preferences().getString("SmartSearch_Color", null));
		assertEquals("White", colour.getSummary().toString());

		// Spotted (wood duck, hermit thrush) narrows it down.
		preferences().edit().putString("SmartSearch_Pattern", "Pattern.Spotted").commit();
		// The pattern is written straight to the preferences; the search reads it together with
		// the stored colour.
		assertEquals(Arrays.asList("Wood Duck", "Hermit Thrush"), search(activity));
		assertEquals("2 bird(s)", activity.getActionBar().getSubtitle());

		// Back leaves the results: the list is gone, and the criteria and title return without a
		// subtitle.
		activity.onBackPressed();
		Sample.idle();
		assertNull(activity.findViewById(R.id.search_list));
		assertEquals(colour, preference(activity, R.string.ss_color_key));
		assertEquals("Smart Search", activity.getActionBar().getTitle());
		assertNull(activity.getActionBar().getSubtitle());
	}

	@Test
	public void everyCriterionAndEveryEntryOfOneCriterionMustMatch() throws Exception
	{
		MainActivity activity = open();
		SharedPreferences preferences = preferences();

		// Forest and Large together leave the eagle and the hawk.
		preferences.edit().putString("SmartSearch_Habit", "Habitat.Forest").putString("SmartSearch_Size", "Large").commit();
		assertEquals(Arrays.asList("Bald Eagle", "Red-tailed Hawk"), searchAndBack(activity));

		// Two colour entries joined by SEPARATOR must both match, which only the hawk does.
		preferences.edit().putString("SmartSearch_Color", "UpperColor.Brown" + ExpandableListPreference.SEPARATOR + "UnderColor.White").commit();
		assertEquals(Arrays.asList("Red-tailed Hawk"), searchAndBack(activity));

		// Removing the earlier keys clears those criteria before the waterfowl and short-tail
		// check.
		preferences.edit().remove("SmartSearch_Habit").remove("SmartSearch_Size").remove("SmartSearch_Color")
				.putString("SmartSearch_Type", "BirdType.Waterfowl")
				.putString("SmartSearch_Shape", "TailShape.Short").commit();
		assertEquals(Arrays.asList("Canada Goose", "Mallard"), searchAndBack(activity));

		// Nothing matches: the failure text replaces the list.
		preferences.edit().putString("SmartSearch_Size", "Small").commit();
		// Small together with waterfowl and short tail matches no species.
		search(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_failed_textview).getVisibility());
	}

	@Test
	public void statusAndMonthNeedALocationAndNarrowToItsSpecies() throws Exception
	{
		MainActivity activity = open();
		// Status and month stay disabled while no location is stored.
		assertFalse(preference(activity, R.string.ss_status_key).isEnabled());
		assertFalse(preference(activity, R.string.ss_status_month_key).isEnabled());

		// Without a location a stored status does not filter.
		preferences().edit().putString("SmartSearch_Status", "1").commit();
		// A status stored without a location is ignored, so all eight species remain.
		assertEquals(8, searchAndBack(activity).size());

		// Choosing California on the map refreshes the criteria screen.
		preferences().edit().remove("SmartSearch_Status").putInt("MyLocation", 1).commit();
		// The location entry starts an activity. Returning INTENT_REFRESH as its result code makes
		// the criteria screen rebuild, which enables both preferences for California.
		Sample.drawer(activity, R.string.nav_location);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), GlobalCodes.INTENT_REFRESH, null);
		Sample.idle();
		Preference status = preference(activity, R.string.ss_status_key);
		assertTrue(status.isEnabled());
		assertTrue(preference(activity, R.string.ss_status_month_key).isEnabled());

		// No criteria: the location's species (the bluebird is not in California).
		assertEquals(7, search(activity).size());
		assertEquals("California - 7 bird(s)", activity.getActionBar().getSubtitle());
		activity.onBackPressed();
		Sample.idle();

		// Status picked in its dialog: "Common" compares the overall status ...
		tap(activity, status);
		// Item 0 of the status dialog stores "1", shown as Common.
		ListView statuses = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(statuses).performItemClick(0);
		Sample.idle();
		assertEquals("1", preferences().getString("SmartSearch_Status", null));
		assertEquals("Common", status.getSummary().toString());
		// Wood Duck and Bald Eagle drop out as not common there, and the bluebird is absent.
		assertEquals(Arrays.asList("Canada Goose", "Mallard", "Red-tailed Hawk", "Hermit Thrush", "American Robin"), searchAndBack(activity));

		// ... and, with a month, that month's status (the hermit thrush is uncommon in June).
		preferences().edit().putString("SmartSearch_StatusMonth", "5").commit();
		// With month "5" (June, per the comment above), each species' status for that month is
		// compared, which removes the hermit thrush.
		assertEquals(Arrays.asList("Canada Goose", "Mallard", "Red-tailed Hawk", "American Robin"), searchAndBack(activity));

		// A month alone keeps every species present that month (the eagle is absent in June).
		preferences().edit().remove("SmartSearch_Status").commit();
		// Only the eagle, absent in June, and the bluebird, absent from California, are left out.
		assertEquals(Arrays.asList("Canada Goose", "Wood Duck", "Mallard", "Red-tailed Hawk", "Hermit Thrush", "American Robin"), searchAndBack(activity));
	}

	@Test
	public void clearCriteriaRemovesThemAfterConfirming() throws Exception
	{
		// All eight criteria and a location are stored before open, so the screen shows them from
		// the start.
		preferences().edit().putString("SmartSearch_Status", "2").putString("SmartSearch_StatusMonth", "3")
				.putString("SmartSearch_Habit", "Behavior.Walking").putString("SmartSearch_Type", "BirdType.Songbird")
				.putString("SmartSearch_Size", "Small").putString("SmartSearch_Shape", "BillShape.Thin")
				.putString("SmartSearch_Color", "UpperColor.Brown").putString("SmartSearch_Pattern", "Pattern.Spotted")
				.putInt("MyLocation", 2).commit();
		MainActivity activity = open();
		assertEquals("Brown", preference(activity, R.string.ss_color_key).getSummary().toString());

		// Declining the confirmation with the negative button must leave every criterion in place.
		menu(activity, R.string.menu_clear_title);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Sample.idle();
		assertEquals("Small", preferences().getString("SmartSearch_Size", null));

		menu(activity, R.string.menu_clear_title);
		// Confirming removes every SmartSearch_ key but keeps MyLocation. Summaries fall back to
		// their defaults: "Any size" for size and none for colour.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sample.idle();
		for (String key : new String[] { "Status", "StatusMonth", "Habit", "Type", "Size", "Shape", "Color", "Pattern" })
			assertFalse(key, preferences().contains("SmartSearch_" + key));
		assertEquals(2, preferences().getInt("MyLocation", 0));
		assertEquals("Any size", preference(activity, R.string.ss_size_key).getSummary().toString());
		assertNull(preference(activity, R.string.ss_color_key).getSummary());
	}

	@Test
	public void multiSelectCriterionShowsTheStoredChecksAndBackKeepsThem() throws Exception
	{
		MainActivity activity = open();
		// A multi-select preference is built here and added beside the colour criterion. Its value
		// is set after adding it.
		MultiSelectIconListPreference colours = new MultiSelectIconListPreference(activity);
		colours.setKey("SmartSearch_Colours");
		colours.setEntries(new CharSequence[] { "Red", "White", "Brown" });
		colours.setEntryValues(new CharSequence[] { "Red", "White", "Brown" });
		preference(activity, R.string.ss_color_key).getParent().addPreference(colours);
		colours.setValue("White");
		Sample.idle();

		// The stored entry shows checked; Brown is added with OK.
		tap(activity, colours);
		// -1 taps nothing, and White shows checked from the stored value. The next call checks
		// Brown.
		assertEquals(Arrays.asList(false, true, false), checks(colours, -1));
		checks(colours, 2);
		((AlertDialog) colours.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Sample.idle();
		// OK stores the checked entries in list order, joined by "=S=".
		assertEquals("White=S=Brown", colours.getValue());

		// White unchecked, then back: the stored entries stay.
		tap(activity, colours);
		// Unchecking White shows in the dialog, but Back dismisses it without storing, so both
		// entries stay.
		assertEquals(Arrays.asList(false, false, true), checks(colours, 1));
		colours.getDialog().onBackPressed();
		Sample.idle();
		assertEquals("White=S=Brown", colours.getValue());
	}

	/** Taps the row at the given position (none for -1) of the preference's dialog, then returns each row's check. */
	static List<Boolean> checks(MultiSelectIconListPreference preference, int tap)
	{
		// Each row is built by the dialog's adapter; the tap goes to its CheckedTextView, whose
		// state is read right after.
		ListView rows = ((AlertDialog) preference.getDialog()).getListView();
		List<Boolean> checks = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
		{
			CheckedTextView row = rows.getAdapter().getView(i, null, rows).findViewById(R.id.text);
			if (i == tap)
				row.performClick();
			checks.add(row.isChecked());
		}
		return checks;
	}

	@Test
	public void aRecycledGroupRowShowsNoBannerForAGroupWithout() throws Exception
	{
		// Group 0 has a Banner and group 1 has none.
		ExpandableData data = new ExpandableData(new JSONObject("{\"Water\": {\"Code\": \"BirdType\", \"Name\": \"Water birds\", "
				+ "\"Banner\": \"banner_water\", \"Values\": {\"Waterfowl\": \"Waterfowl\"}}, "
				+ "\"Markings\": {\"Code\": \"Pattern\", \"Name\": \"Markings\", \"Values\": {\"Spotted\": \"Spotted\"}}}"));
		ExpandableDataListAdapter adapter = new ExpandableDataListAdapter(RuntimeEnvironment.getApplication(), data,
				R.layout.expandable_list_group_item, R.layout.expandable_list_child_item);
		View row = adapter.getGroupView(0, false, null, null);
		ImageView banner = row.findViewById(R.id.banner);
		assertTrue(banner.getDrawable() != null);
		// Passing the first row as convertView makes the adapter reuse it. The banner must then be
		// cleared for the group without one instead of keeping the old image.
		assertEquals(row, adapter.getGroupView(1, false, row, null));
		assertNull(banner.getDrawable());
	}

	static MainActivity open() throws Exception
	{
		MainActivity activity = Sample.start();
		// Starts on the species list and switches to the smart search through the drawer.
		Sample.drawer(activity, R.string.nav_smart);
		return activity;
	}

	static SharedPreferences preferences()
	{
		// The same default preferences the app reads, so values written here apply at the next
		// search or screen rebuild.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The criteria list the fragment shows in the main content. */
	static ListView criteria(MainActivity activity)
	{
		// The criteria list is the first child of main_content.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.main_content)).getChildAt(0);
	}

	static Preference preference(MainActivity activity, int key)
	{
		ListView list = criteria(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Preference preference = (Preference) list.getAdapter().getItem(i);
			// Matches on the key string; an unknown key fails with an AssertionError.
			if (activity.getString(key).equals(preference.getKey()))
				return preference;
		}
		throw new AssertionError("no preference " + activity.getString(key));
	}

	/** Taps the preference's row in the criteria list, which opens its dialog. */
	static void tap(MainActivity activity, Preference preference)
	{
		ListView list = criteria(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Compares by identity. If no row holds the preference, nothing is tapped.
			if (list.getAdapter().getItem(i) == preference)
			{
				shadowOf(list).performItemClick(i);
				Sample.idle();
				return;
			}
		}
	}

	/** Selects a menu item of the toolbar by its title, as a tap on it does. */
	static void menu(MainActivity activity, int title)
	{
		// Invalidating and idling rebuild the toolbar menu for the fragment now shown, before its
		// items are searched.
		activity.invalidateOptionsMenu();
		Sample.idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(activity.getString(title)))
			{
				// Dispatches through onMenuItemSelected with the options panel feature, as a tap
				// on the item would.
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				Sample.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** Runs the search from the menu and returns the species names of the results list. */
	static List<String> search(MainActivity activity)
	{
		menu(activity, R.string.menu_search_title);
		// Idling inside menu has already run the search, so the results list is present to read.
		return SearchFragmentTest.names(activity.findViewById(R.id.search_list));
	}

	static List<String> searchAndBack(MainActivity activity)
	{
		List<String> names = search(activity);
		// Back after reading, so the next search starts again from the criteria screen.
		activity.onBackPressed();
		Sample.idle();
		return names;
	}

	static <T extends View> T find(View root, Class<T> type)
	{
		// Depth-first search: the root itself, then each child in order, returning the first match
		// or null.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
