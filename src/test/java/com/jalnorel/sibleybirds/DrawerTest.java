/*
 * Drives the main activity's navigation drawer under Robolectric. Each test starts the activity,
 * taps a drawer row by its position through tap, and then checks what follows: a dialog, a started
 * intent, or the refreshed list and drawer sub-line. The position constants must match the drawer
 * adapter's row order, or tap hits the wrong item. The read helpers inflate adapter rows directly,
 * so they see what the adapter would render now rather than what is laid out on screen.
 */
package com.jalnorel.sibleybirds;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnorel.core.DisplayHtmlActivity;
import com.jalnorel.core.util.GlobalCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's language and location, and its introduction, more apps, contact and
 * rate items.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest
{
	/**
	 * Indexes into the drawer list adapter. The gaps are rows these tests never tap.
	 */
	private static final int INTRO = 0, LANGUAGE = 4, LOCATION = 5, CONTACT = 7, APPS = 8, RATE = 9;

	@Test
	public void languageChoiceShowsFrenchNames() throws Exception
	{
		MainActivity activity = Sample.start();
		tap(activity, LANGUAGE);

		// getLatestAlertDialog returns the last dialog Robolectric recorded, so the language
		// choice must be the last dialog shown by the tap.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("French", dialog.getListView().getAdapter().getItem(1).toString());
		shadowOf(dialog).clickOnItem(1);
		// Idling runs the posted refresh, so the rows read below already carry the French names.
		Sample.idle();

		// In a search-list row, text2 holds the bird's name and text holds its family.
		assertEquals("Bernache du Canada", firstRow(activity, R.id.text2));
		assertEquals("Anatidés", firstRow(activity, R.id.text));
		assertEquals("French", drawerSubLine(activity, LANGUAGE));
	}

	@Test
	public void locationChosenOnTheMapFiltersTheListAndShowsInTheDrawer() throws Exception
	{
		MainActivity activity = Sample.start();
		assertEquals("Off", drawerSubLine(activity, LOCATION));
		tap(activity, LOCATION);

		// The location row starts the map for a result rather than as a plain activity. Reading it
		// here also takes it off Robolectric's queue of started activities.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MapActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(GlobalCodes.INTENT_REFRESH, started.requestCode);

		// The map is built from the very intent the main activity sent, so it sees whatever extras
		// were put there.
		MapActivity map = Robolectric.buildActivity(MapActivity.class, started.intent).setup().get();
		ListView places = map.findViewById(R.id.map_list);
		assertEquals("Off", places.getAdapter().getItem(0).toString());
		assertEquals("California", places.getAdapter().getItem(2).toString());
		// Row 2 is California and row 0 is "Off". A click records the choice as the result and
		// finishes the map.
		shadowOf(places).performItemClick(2);
		assertTrue(map.isFinishing());
		assertEquals(GlobalCodes.INTENT_REFRESH, shadowOf(map).getResultCode());

		// Robolectric passes no result between activities by itself, so the map's result intent is
		// handed back here under the original intent.
		shadowOf(activity).receiveResult(started.intent, GlobalCodes.INTENT_REFRESH, shadowOf(map).getResultIntent());
		Sample.idle();
		assertEquals("California", drawerSubLine(activity, LOCATION));
		// The subtitle joins the place with the filtered count. California leaves 7 birds, where
		// the unfiltered list has 8.
		assertEquals("California - 7 bird(s)", activity.getActionBar().getSubtitle().toString());
	}

	@Test
	public void introductionAndMoreAppsShowTheirAssetPages() throws Exception
	{
		MainActivity activity = Sample.start();

		tap(activity, INTRO);
		Intent intro = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intro.getComponent().getClassName());
		assertPage(Robolectric.buildActivity(HelpActivity.class, intro).setup().get(), "Introduction", "html/help.html");

		tap(activity, APPS);
		Intent apps = shadowOf(activity).getNextStartedActivity();
		assertEquals(DisplayHtmlActivity.class.getName(), apps.getComponent().getClassName());
		assertPage(Robolectric.buildActivity(DisplayHtmlActivity.class, apps).setup().get(), "More Apps", "apps/apps.html");
		// Choosing an item also closes the drawer.
		assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void contactOffersAnEmailAndRateOpensTheStorePage() throws Exception
	{
		MainActivity activity = Sample.start();

		tap(activity, CONTACT);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The contact row wraps the send intent in a chooser, so the email intent itself sits in
		// EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { "support@vendor.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		tap(activity, RATE);
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.jalnorel.sibleybirds", rate.getDataString());
	}

	private static void tap(MainActivity activity, int position)
	{
		ListView drawer = activity.findViewById(R.id.drawer_list);
		// A freshly inflated row stands in for the clicked view, and the position also serves as
		// the id. Idling afterwards lets posted work finish before the caller checks anything.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		Sample.idle();
	}

	private static String drawerSubLine(MainActivity activity, int position)
	{
		ListView drawer = activity.findViewById(R.id.drawer_list);
		// A null convertView forces a new row, so the text reflects the adapter's current data.
		return ((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.text2)).getText().toString();
	}

	private static String firstRow(MainActivity activity, int id)
	{
		ListView list = activity.findViewById(R.id.search_list);
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	private static void assertPage(DisplayHtmlActivity page, String title, String asset) throws Exception
	{
		assertEquals(title, page.getActionBar().getTitle().toString());
		WebView web = page.findViewById(R.id.display_html_webview);
		// The WebView shadow records the last URL it was asked to load. The page must load the
		// asset through the android_asset file prefix.
		assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
		// open throws if the asset is absent, so this proves the file ships with the app, not only
		// that a URL was built.
		assertNotNull(page.getAssets().open(asset));
	}
}
