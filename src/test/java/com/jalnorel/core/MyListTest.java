/*
 * Robolectric tests that log sightings, show My List, and export and import it against the app's
 * own database, checking results by reading the MyList table straight back with rows(). Most tests
 * start from openMyList, which launches the app through Sample, inserts two sightings with raw SQL
 * and opens the list from the drawer. menuDialog, choose and ok then work the export or import
 * dialog by menu item, spinner entry and positive button, each followed by Sample.idle so queued
 * main-thread work runs before any assertion. Files are checked in external storage or in a
 * per-account drive folder inside the app's files directory. Import tests compare rows() before
 * and after, so a failed import must leave the table exactly as it was.
 */
package com.jalnorel.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.UIUtils;
import com.jalnorel.sibleybirds.DisplayActivity;
import com.jalnorel.sibleybirds.MainActivity;
import com.jalnorel.sibleybirds.Sample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging a sighting, My List and its export and import.
 */
@RunWith(RobolectricTestRunner.class)
public class MyListTest
{
	/**
	 * The ten-column quoted header that export writes and import recognizes; ROBIN and EAGLE are
	 * the exact lines export produces for the two sightings openMyList inserts, entity ids 1 and 2
	 * expanded to their common and scientific names.
	 */
	static final String HEADER = "\"Id\",\"Common Name\",\"Scientific Name\",\"Location\",\"Region\",\"Latitude\",\"Longitude\",\"Date\",\"Time\",\"Comments\"\n";
	static final String ROBIN = "\"1\",\"American Robin\",\"Turdus migratorius\",\"Central Park\",\"NY\",\"40.78\",\"-73.97\",\"2024-05-01\",\"07:30\",\"Singing\"\n";
	static final String EAGLE = "\"2\",\"Bald Eagle\",\"Haliaeetus leucocephalus\",\"Homer\",\"AK\",\"59.64\",\"-151.55\",\"2023-12-24\",\"12:05\",\"Pair, on nest\"\n";
	/**
	 * EAGLE as rows() renders it after an import: the names are gone because MyList keeps only the
	 * entity id, and the other columns keep their order.
	 */
	static final String EAGLE_ROW = "2|Homer|AK|59.64|-151.55|2023-12-24|12:05|Pair, on nest";
	/**
	 * DRIVE is the spinner label of the online choice; BACKUP is the one file name that a Drive
	 * export writes and a Drive import reads.
	 */
	static final String DRIVE = "Google Drive (Online)", BACKUP = "Sibley_MyList_Export.csv";

	/**
	 * The same application context the activities use, so rows() and the file helpers see their
	 * database and storage.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** MyList rows: Entity|Location|Region|Latitude|Longitude|Date|Time|Comments */
	List<String> rows()
	{
		// Rows come back in _id order, which is insertion order, joined with "|" so one string
		// comparison checks a whole row; coordinates pass through getFloat, so 40.78 prints as
		// "40.78" and a stored zero as "0.0".
		List<String> rows = new ArrayList<>();
		Cursor c = DataUtils.getGlobalDatabaseHelper(app).getDatabase().rawQuery(
				"SELECT Entity, Location, Region, Latitude, Longitude, Date, Time, Comments FROM MyList ORDER BY _id", null);
		while (c.moveToNext())
			rows.add(String.join("|", c.getString(0), c.getString(1), c.getString(2), "" + c.getFloat(3), "" + c.getFloat(4),
					c.getString(5), c.getString(6), c.getString(7)));
		c.close();
		return rows;
	}

	void addSighting(Object... values)
	{
		// Binds the values in the same column order rows() reads back; Entity is the species id,
		// e.g. 1 for American Robin as ROBIN shows.
		DataUtils.getGlobalDatabaseHelper(app).getDatabase().execSQL("INSERT INTO MyList (Entity, Location, Region, "
				+ "Latitude, Longitude, Date, Time, Comments) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", values);
	}

	/** Starts with two sightings logged and opens My List from the drawer. */
	ViewListActivity openMyList() throws Exception
	{
		// Both inserts go in before the drawer opens My List, so the list loads them; the list
		// screen is then built from the intent MainActivity passed to startActivityForResult.
		MainActivity main = Sample.start();
		addSighting(1, "Central Park", "NY", 40.78, -73.97, "2024-05-01", "07:30", "Singing");
		addSighting(2, "Homer", "AK", 59.64, -151.55, "2023-12-24", "12:05", "Pair, on nest");
		Sample.drawer(main, R.string.nav_list);
		return Sample.open(ViewListActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
	}

	/** Opens the export or import dialog from the menu and picks the given spinner entry. */
	static AlertDialog menuDialog(ViewListActivity activity, int menuId, String choice)
	{
		// Idling lets the dialog appear before the latest AlertDialog is fetched.
		shadowOf(activity).clickMenuItem(menuId);
		Sample.idle();
		return choose(ShadowAlertDialog.getLatestAlertDialog(), choice);
	}

	static AlertDialog choose(AlertDialog dialog, String choice)
	{
		// One helper serves both dialogs: it tries the export spinner and falls back to the import
		// one, then selects the entry whose label equals choice; a label that matches nothing
		// leaves the selection as it was.
		Spinner spinner = dialog.findViewById(R.id.export_to_spinner);
		if (spinner == null)
			spinner = dialog.findViewById(R.id.import_from_spinner);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(choice))
				spinner.setSelection(i);
		Sample.idle();
		return dialog;
	}

	static AlertDialog ok(AlertDialog dialog)
	{
		// Failing here on a disabled button keeps a test from clicking a button that does nothing;
		// the dialog is returned so callers can check whether it closed, which happens on success,
		// or stayed open, which happens on failure.
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sample.idle();
		return dialog;
	}

	static AlertDialog exportAs(ViewListActivity activity, String choice, String name)
	{
		// The typed name is the file's base name, e.g. "birds" becomes birds.csv in external
		// storage.
		AlertDialog dialog = menuDialog(activity, R.id.menu_export, choice);
		((TextView) dialog.findViewById(R.id.export_name_edittext)).setText(name);
		return ok(dialog);
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	static File external(String name)
	{
		// The SD Card choices write directly into the external storage root.
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	File drive(String name)
	{
		// Drive exports and imports are read and written in this per-account folder of the app's
		// files directory; drive("") is the folder itself.
		return new File(app.getFilesDir(), "drive/me@example.com/" + name);
	}

	boolean importFile(String content) throws Exception
	{
		// Skips the dialog: the content is written to import.csv and handed straight to
		// importMyList, whose boolean success is returned.
		Files.write(external("import.csv").toPath(), content.getBytes());
		return DataUtils.importMyList(app, external("import.csv").getPath());
	}

	static TextView view(Activity activity, int id)
	{
		return activity.findViewById(id);
	}

	@Test
	public void loggingASightingTakesAGpsFixAndSavesIt() throws Exception
	{
		// Row 7 of the search list is American Robin, id 1, as the title check confirms; each
		// screen is opened from the intent its parent started for a result.
		MainActivity main = Sample.start();
		((ListView) main.findViewById(R.id.search_list)).performItemClick(null, 7, 0);
		DisplayActivity display = Sample.open(DisplayActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		shadowOf(display).clickMenuItem(R.id.menu_log);
		AddListEntryActivity activity = Sample.open(AddListEntryActivity.class, shadowOf(display).getNextStartedActivityForResult().intent);
		assertEquals("American Robin", activity.getActionBar().getTitle().toString());

		LocationManager locationManager = app.getSystemService(LocationManager.class);
		// GPS must be enabled before the button is pressed; the button shows a waiting dialog that
		// the simulated fix dismisses, and the fix's coordinates fill both fields.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		view(activity, R.id.add_list_entry_gps_button).performClick();
		Sample.idle();
		Dialog gps = ShadowDialog.getLatestDialog();
		assertTrue(gps.isShowing());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.785);
		fix.setLongitude(-73.968);
		shadowOf(locationManager).simulateLocation(fix);
		Sample.idle();
		assertFalse(gps.isShowing());
		assertEquals("40.785 -73.968", view(activity, R.id.add_list_entry_latitude_edittext).getText() + " "
				+ view(activity, R.id.add_list_entry_longitude_edittext).getText());

		view(activity, R.id.add_list_entry_location_edittext).setText("Central Park");
		view(activity, R.id.add_list_entry_region_edittext).setText("NY");
		view(activity, R.id.add_list_entry_comments_edittext).setText("Singing");
		// The date and time buttons start with a default whose text is saved as shown, so the
		// expected row is built from them rather than from fixed values.
		String when = view(activity, R.id.add_list_entry_date_button).getText() + "|" + view(activity, R.id.add_list_entry_time_button).getText();
		view(activity, R.id.add_list_entry_save_button).performClick();
		// Entity 1 comes from the species chosen, and 40.785 survives the float round trip in
		// rows().
		assertEquals(Arrays.asList("1|Central Park|NY|40.785|-73.968|" + when + "|Singing"), rows());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingTheGpsDialogWhileItConnectsTakesNoFix() throws Exception
	{
		Sample.start();
		// Opened directly with Index 1; cancelling the dialog must stop the screen listening, so
		// the fix sent afterwards leaves latitude empty.
		AddListEntryActivity activity = Sample.open(AddListEntryActivity.class, new Intent(app, AddListEntryActivity.class).putExtra("Index", 1));
		LocationManager locationManager = app.getSystemService(LocationManager.class);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		view(activity, R.id.add_list_entry_gps_button).performClick();
		ShadowDialog.getLatestDialog().cancel();
		Sample.idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.785);
		fix.setLongitude(-73.968);
		shadowOf(locationManager).simulateLocation(fix);
		Sample.idle();
		assertEquals("", view(activity, R.id.add_list_entry_latitude_edittext).getText().toString());
	}

	@Test
	public void sightingTakesPickedDateAndTimeAndRejectsNonNumericCoordinates() throws Exception
	{
		Sample.start();
		AddListEntryActivity activity = Sample.open(AddListEntryActivity.class, new Intent(app, AddListEntryActivity.class).putExtra("Index", 5));
		view(activity, R.id.add_list_entry_date_button).performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 0 is January; the saved date is zero-padded
		// year-month-day and the time hours:minutes, as the expected row shows.
		datePicker.updateDate(2024, 0, 5);
		datePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Sample.idle();
		view(activity, R.id.add_list_entry_time_button).performClick();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(6, 7);
		timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Sample.idle();

		// A non-numeric latitude is refused with a toast and inserts nothing.
		view(activity, R.id.add_list_entry_latitude_edittext).setText("north");
		view(activity, R.id.add_list_entry_save_button).performClick();
		assertEquals("The latitude and longitude must be numbers.", ShadowToast.getTextOfLatestToast());
		assertTrue(rows().isEmpty());

		// Blank coordinates are accepted and stored as zero, and blank text fields as empty
		// strings; Index 5 is the entity saved.
		view(activity, R.id.add_list_entry_latitude_edittext).setText("");
		view(activity, R.id.add_list_entry_save_button).performClick();
		assertEquals(Arrays.asList("5|||0.0|0.0|2024-01-05|06:07|"), rows());
	}

	@Test
	public void myListShowsTheSightingsNewestFirst() throws Exception
	{
		// Position 1 holds the older Bald Eagle sighting, so the newer robin is first; text1
		// carries the common name and text2 the date, time and location.
		ListView list = openMyList().findViewById(R.id.view_list_list);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Bald Eagle / 2023-12-24 12:05, Homer",
				((TextView) row.findViewById(R.id.text1)).getText() + " / " + ((TextView) row.findViewById(R.id.text2)).getText());
	}

	@Test
	public void exportWritesCsvFileAndMailsIt() throws Exception
	{
		ViewListActivity activity = openMyList();
		// A successful SD Card export closes the dialog and writes the header plus one line per
		// sighting in _id order.
		assertFalse(exportAs(activity, "SD Card", "birds").isShowing());
		assertEquals(HEADER + ROBIN + EAGLE, read(external("birds.csv")));

		// The email choice still writes the file, then starts a chooser wrapping an ACTION_SEND of
		// text/csv whose stream is that file's Uri.
		exportAs(activity, "SD Card and Email", "mail");
		assertTrue(external("mail.csv").exists());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/csv", send.getAction() + " " + send.getType());
		assertEquals(Uri.fromFile(external("mail.csv")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void eBirdExportWritesRecordFormatRows() throws Exception
	{
		// This format writes name_ebird-export.csv in place of name.csv, with no header line, so
		// two sightings give two lines.
		exportAs(openMyList(), "SD Card (ebird.org format)", "birds");
		assertFalse(external("birds.csv").exists());
		String[] lines = read(external("birds_ebird-export.csv")).split("\n");
		assertEquals(2, lines.length);
		// Quotes are stripped first; the -1 limit keeps empty trailing fields, so the count of 19
		// is exact. The date field is rewritten with slashes, month first.
		String[] robin = lines[0].replace("\"", "").split(",", -1);
		assertEquals(19, robin.length);
		assertEquals(Arrays.asList("American Robin", "1", "Central Park", "40.78", "-73.97", "05/01/2024", "07:30", "Singing"),
				Arrays.asList(robin[0], robin[3], robin[5], robin[6], robin[7], robin[8], robin[9], robin[18]));
	}

	@Test
	public void driveExportSignsInFirstThenWritesTheDriveFile() throws Exception
	{
		ViewListActivity activity = openMyList();
		// Without a signed-in account, OK starts the sign-in activity with request code
		// GOOGLE_SIGNIN_EXPORT and writes nothing yet.
		menuDialog(activity, R.id.menu_export, DRIVE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(UIUtils.GOOGLE_SIGNIN_EXPORT, signIn.requestCode);
		assertFalse(drive(BACKUP).exists());

		// Once signed in, the activity reopens the dialog
		GoogleSignIn.standInSignIn(app, "me@example.com");
		// Delivering RESULT_OK for that request after an account is signed in makes the activity
		// show the export dialog again, where the Drive entry must be chosen once more.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		Sample.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ok(choose(dialog, DRIVE));
		assertEquals(HEADER + ROBIN + EAGLE, read(drive(BACKUP)));

		// A second export overwrites the drive file
		addSighting(5, "Muir Woods", "CA", 37.89, -122.57, "2022-06-03", "06:15", "");
		// The new sighting makes four lines with the header, and the folder still holds one file,
		// so the export replaces the backup instead of adding one.
		ok(menuDialog(activity, R.id.menu_export, DRIVE));
		assertEquals(4, read(drive(BACKUP)).split("\n").length);
		assertEquals(1, drive("").list().length);
	}

	@Test
	public void importReadsEachFileFormatIntoTheRightColumns() throws Exception
	{
		// Each importFile call replaces MyList, so each assertion sees only that file's rows. The
		// second file has nine unquoted columns without the scientific name; the third has five,
		// and its missing region becomes empty, coordinates zero and time "00:00". Slash dates,
		// month first, become zero-padded year-month-day.
		Sample.start();
		// Ten columns; a row with another field count is skipped, a slash date is month/day/year
		assertTrue(importFile(HEADER + "\"5\",\"Hermit Thrush\",\"Catharus guttatus\",\"Muir Woods\",\"CA\",\"37.89\","
				+ "\"-122.57\",\"6/3/2022\",\"06:15\",\"Quiet\"\n\"7\",\"short\"\n"));
		assertEquals(Arrays.asList("5|Muir Woods|CA|37.89|-122.57|2022-06-03|06:15|Quiet"), rows());

		assertTrue(importFile("Id,Common Name,Location,Region,Latitude,Longitude,Date,Time,Comments\n"
				+ "4,Eastern Bluebird,Fence line,NY,41.0,-74.0,2021-04-10,09:00,Pair\n"));
		assertEquals(Arrays.asList("4|Fence line|NY|41.0|-74.0|2021-04-10|09:00|Pair"), rows());

		assertTrue(importFile("Id,Common Name,Location,Date,Comments\n3,Canada Goose,Jamaica Bay,3/7/2015,Flock\n"));
		assertEquals(Arrays.asList("3|Jamaica Bay||0.0|0.0|2015-03-07|00:00|Flock"), rows());
	}

	@Test
	public void importFromFileReplacesMyListAndBadFilesLeaveItUnchanged() throws Exception
	{
		// The import spinner lists files found in external storage by name; an empty file fails
		// with a toast and keeps the dialog open.
		ViewListActivity activity = openMyList();
		List<String> before = rows();
		Files.write(external("empty.csv").toPath(), new byte[0]);
		assertTrue(ok(menuDialog(activity, R.id.menu_import, "empty.csv")).isShowing());
		assertEquals("Your list could not be imported.", ShadowToast.getTextOfLatestToast());
		// Header only, an unknown layout, a bad id, a bad latitude
		for (String content : new String[] {HEADER, "Id,Name,Date\n1,x,2024-01-01\n", HEADER + ROBIN.replace("\"1\"", "\"x\""),
				HEADER + ROBIN.replace("\"40.78\"", "\"north\"")})
			assertFalse(content, importFile(content));
		assertEquals(before, rows());

		Files.write(external("ten.csv").toPath(), (HEADER + EAGLE).getBytes());
		// A valid file closes the dialog and replaces both sightings with the single imported one,
		// and the list view is refreshed to match.
		assertFalse(ok(menuDialog(activity, R.id.menu_import, "ten.csv")).isShowing());
		assertEquals(Arrays.asList(EAGLE_ROW), rows());
		assertEquals(1, ((ListView) activity.findViewById(R.id.view_list_list)).getAdapter().getCount());
	}

	@Test
	public void importFromDriveReadsTheBackup() throws Exception
	{
		ViewListActivity activity = openMyList();
		GoogleSignIn.standInSignIn(app, "me@example.com");
		// With an account signed in but no backup yet, OK shows a toast and leaves the rows alone;
		// the same dialog is clicked again once the backup exists.
		AlertDialog dialog = ok(menuDialog(activity, R.id.menu_import, DRIVE));
		assertEquals("Could not find any backups.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows().size());

		drive("").mkdirs();
		Files.write(drive(BACKUP).toPath(), (HEADER + EAGLE).getBytes());
		assertFalse(ok(dialog).isShowing());
		assertEquals(Arrays.asList(EAGLE_ROW), rows());
	}

	@Test
	public void failedImportsKeepMyListAndSaySo() throws Exception
	{
		ViewListActivity activity = openMyList();
		List<String> before = rows();
		// The second row fails to insert after the list was cleared
		assertFalse(importFile(HEADER + ROBIN + EAGLE.replace("\"59.64\"", "\"NaN\"")));
		// Rows equal the earlier ones even though the list was cleared before the bad row, so
		// clearing and inserting act as one unit.
		assertEquals(before, rows());

		// A Drive backup without sightings
		GoogleSignIn.standInSignIn(app, "me@example.com");
		drive("").mkdirs();
		Files.write(drive(BACKUP).toPath(), HEADER.getBytes());
		// A backup holding only the header counts as a failed import: the dialog stays open, a
		// toast shows and the rows are unchanged. Listing a folder that does not exist yields an
		// empty list rather than an error.
		assertTrue(ok(menuDialog(activity, R.id.menu_import, DRIVE)).isShowing());
		assertEquals("Your list could not be imported.", ShadowToast.getTextOfLatestToast());
		assertEquals(before, rows());

		// A folder that cannot be listed offers no files
		assertEquals(List.of(), DataUtils.getMyListImports(external("none").getPath()));
	}
}
