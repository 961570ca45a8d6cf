/*
 * Covers MainActivity's start-up under Robolectric: the permission request, the archive check with
 * its downloader, copying or upgrading the database, carrying over an old list, and finally the
 * taxonomic list with its drawer hint and what's-new dialog. Most tests take the application from
 * Sample.deliver and change permissions or files before they build the activity, so onCreate meets
 * the altered state. Dialogs, started activities and results are read back from Robolectric's
 * shadows. Results between activities are delivered by hand with receiveResult.
 */
package com.jalnorel.sibleybirds;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.jalnorel.core.data.DatabaseHelper;
import com.jalnorel.core.data.PreferenceHelper;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app, from permissions and the archive check to the taxonomic list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startCopiesTheDatabaseAndShowsTheTaxonomicListWithHintAndWhatsNewOnce() throws Exception
	{
		Sample.deliver();
		// Only create runs here, so the hint's opening can be checked before the looper gets to
		// the posted close.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();

		// The drawer opens as a hint in onCreate. The timer's close is posted to the main looper,
		// which has not run since, so the drawer is still open whatever the machine's speed.
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// The hint is recorded in preferences at once. That flag is what keeps the second start
		// below from opening the drawer again.
		assertTrue(PreferenceHelper.getPreferences(activity).getBoolean("Pref_DrawerHint", false));
		// This completes the lifecycle, and idling then runs the posted work that fills the list.
		controller.start().postCreate(null).resume().visible();
		Sample.idle();

		File db = activity.getDatabasePath("sibleybirds.db");
		assertTrue(db.exists());
		assertEquals(1, DataUtils.getGlobalDatabaseHelper(activity).getDatabase().getVersion());

		assertEquals("Taxonomic List", activity.getActionBar().getTitle().toString());
		// Eight is the unfiltered count. The drawer test's California filter leaves 7.
		assertEquals("8 bird(s)", activity.getActionBar().getSubtitle().toString());
		ListView list = activity.findViewById(R.id.search_list);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Ducks, Geese, and Swans", ((TextView) first.findViewById(R.id.text)).getText().toString());
		assertEquals("Canada Goose", ((TextView) first.findViewById(R.id.text2)).getText().toString());

		// The app check leaves the start alone; the what's-new dialog is the only one shown
		assertFalse(activity.isFinishing());
		// getShownDialogs counts every dialog shown since the test began, so 1 proves no error or
		// check dialog appeared alongside what's-new.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("New in v1.8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The hint closes once the timer has fired (after a second, or later on a loaded machine)
		for (int i = 0; i < 600 && drawer.isDrawerOpen(GravityCompat.START); i++)
		{
			Thread.sleep(100);
			Sample.idle();
		}
		assertFalse(drawer.isDrawerOpen(GravityCompat.START));

		// A second start shows neither again
		MainActivity again = Sample.start();
		assertFalse(((DrawerLayout) again.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		// The count is still 1 after a second start, so what's-new was not shown again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void missingPermissionsAreAskedAndARefusalEndsTheApp() throws Exception
	{
		Application app = Sample.deliver();
		// Only fine location is denied, yet the request checked below still lists two permissions.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Sample.idle();

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(99, request.requestCode);
		assertEquals(2, request.requestedPermissions.length);
		// No search list exists yet: the start stops at the permission request until a result
		// arrives.
		assertNull(activity.findViewById(R.id.search_list));

		// Granted: the start goes on to the list
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Robolectric shows no system prompt, so the grant is set in the shadow first and the
		// result callback is then called directly.
		activity.onRequestPermissionsResult(99, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		Sample.idle();
		assertEquals("8 bird(s)", activity.getActionBar().getSubtitle().toString());

		// Refused: an error dialog whose OK ends the app
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A single denied entry in the results takes the error path, even though the other is
		// granted.
		refused.onRequestPermissionsResult(99, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permissions Error", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sample.idle();
		assertTrue(refused.isFinishing());
	}

	@Test
	public void missingArchiveOpensTheDownloaderWhoseLicenceRefusalEndsInDownloadError() throws Exception
	{
		Application app = Sample.deliver();
		// Removing the archive from the downloader's save path makes the start-up check fail and
		// open the downloader.
		new File(Helpers.getSaveFilePath(app), Sample.ARCHIVE).delete();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Sample.idle();

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GooglePlayDownloaderActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(9005, started.requestCode);
		// As with the permissions, the list is not set up while the download is pending.
		assertNull(activity.findViewById(R.id.search_list));

		GooglePlayDownloaderActivity downloader = Robolectric.buildActivity(GooglePlayDownloaderActivity.class, started.intent).setup().get();
		// Idling lets the downloader run. It finishes by itself with result 9006, and the test
		// name treats this as a licence refusal.
		Sample.idle();
		assertTrue(downloader.isFinishing());
		assertEquals(9006, shadowOf(downloader).getResultCode());
		Intent data = shadowOf(downloader).getResultIntent();

		shadowOf(activity).receiveResult(started.intent, 9006, data);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download Error", shadowOf(dialog).getTitle().toString());
		// The dialog shows the IDRE extra's text unchanged, and that text mentions the licence.
		assertEquals(data.getStringExtra("IDRE"), shadowOf(dialog).getMessage().toString());
		assertTrue(data.getStringExtra("IDRE").contains("licensed"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sample.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingTheDownloadQuitsWithoutADialog() throws Exception
	{
		Application app = Sample.deliver();
		new File(Helpers.getSaveFilePath(app), Sample.ARCHIVE).delete();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

		GooglePlayDownloaderActivity downloader = Robolectric.buildActivity(GooglePlayDownloaderActivity.class, started.intent).setup().get();
		// Cancel yields result 9007. Passed back, it finishes the main activity directly, with no
		// dialog.
		downloader.findViewById(R.id.download_cancel).performClick();
		assertEquals(9007, shadowOf(downloader).getResultCode());

		shadowOf(activity).receiveResult(started.intent, 9007, shadowOf(downloader).getResultIntent());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void upgradeRecopiesTheDatabaseAndKeepsMyList() throws Exception
	{
		MainActivity activity = Sample.start();
		SQLiteDatabase db = DataUtils.getGlobalDatabaseHelper(activity).getDatabase();
		// One MyList row is added, Master is emptied and the version is reset to 0, so the next
		// start sees an out-of-date database and recopies it.
		db.execSQL("INSERT INTO MyList (Entity, Location, Region, Latitude, Longitude, Date, Time, Comments) VALUES (6, 'Pond', 'CA', 1.5, 2.5, '2024-05-01', '08:00', 'pair')");
		db.execSQL("DELETE FROM Master");
		db.setVersion(0);
		// The cached helper is dropped so the next start reopens the file instead of reusing the
		// open connection.
		DataUtils.deinitialiseGlobalDataHelper();

		activity = Sample.start();
		db = DataUtils.getGlobalDatabaseHelper(activity).getDatabase();
		assertEquals(1, db.getVersion());
		// Master is refilled with its 8 rows from the fresh copy, while the MyList row below
		// survives the recopy.
		assertEquals(8, DatabaseUtils.queryNumEntries(db, "Master"));
		assertEquals("6|Pond|pair", DatabaseUtils.stringForQuery(db, "SELECT Entity || '|' || Location || '|' || Comments FROM MyList", null));
		assertEquals("8 bird(s)", activity.getActionBar().getSubtitle().toString());
	}

	@Test
	public void upgradeWhoseCopyFailsReportsTheFailure() throws Exception
	{
		Application app = Sample.deliver();
		File file = app.getDatabasePath("old.db");
		file.getParentFile().mkdirs();
		// An empty database is left at SQLite's default version 0, which is below the requested
		// version 1, so createDatabase takes the upgrade path.
		SQLiteDatabase.openOrCreateDatabase(file, null).close();
		// An asset that cannot be read: the copy fails once the database file is opened for writing
		try
		{
			new DatabaseHelper(app, "missing.db", "old.db", 1).createDatabase();
			// fail throws an AssertionError, which is an Error and not an Exception, so the catch
			// below does not swallow it.
			fail("the upgrade was taken as done");
		}
		catch (Exception e)
		{
			assertEquals("Could not upgrade the application database.", e.getMessage());
		}
	}

	@Test
	public void oldListIsCarriedOverAndItsFileDeleted() throws Exception
	{
		Application app = Sample.deliver();
		File old = app.getDatabasePath("sibleybirds.s3db");
		old.getParentFile().mkdirs();
		// This plants a list in the old-format file under its former name, before the activity
		// starts.
		SQLiteDatabase oldDb = SQLiteDatabase.openOrCreateDatabase(old, null);
		oldDb.execSQL("CREATE TABLE MyList (_id INTEGER PRIMARY KEY, Entity INTEGER, Location TEXT, Region TEXT, Latitude REAL, Longitude REAL, Date TEXT, Time TEXT, Comments TEXT)");
		oldDb.execSQL("INSERT INTO MyList (Entity, Location, Region, Latitude, Longitude, Date, Time, Comments) VALUES (2, 'Lake', 'NY', 0, 0, '2012-01-02', '', 'old')");
		oldDb.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SQLiteDatabase db = DataUtils.getGlobalDatabaseHelper(activity).getDatabase();
		assertEquals("2|Lake|old", DatabaseUtils.stringForQuery(db, "SELECT Entity || '|' || Location || '|' || Comments FROM MyList", null));
		// Once its rows are copied, the old file is removed, so the carry-over happens only once.
		assertFalse(old.exists());
	}

	@Test
	public void screenOrientationFollowsTheConfigurationWhateverTheRotation()
	{
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		// The qualifiers set the configuration's orientation, and the rotation is set separately
		// each time. The expected result follows the configuration alone.
		RuntimeEnvironment.setQualifiers("land");
		display.setRotation(Surface.ROTATION_90);
		assertEquals(UIUtils.Orientation.LANDSCAPE, UIUtils.getScreenOrientation(Robolectric.buildActivity(Activity.class).setup().get()));
		RuntimeEnvironment.setQualifiers("port");
		display.setRotation(Surface.ROTATION_180);
		assertEquals(UIUtils.Orientation.PORTRAIT, UIUtils.getScreenOrientation(Robolectric.buildActivity(Activity.class).setup().get()));
	}
}
