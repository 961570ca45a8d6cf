/*
 * Hosts the app's single main screen and drives its startup. Startup runs through a fixed chain:
 * runtime permissions, then the expansion-file check (a download activity runs if the file is
 * missing), then a one-time resource and database setup, then the drawer and the default search
 * screen. The navigation drawer swaps search fragments into the main content area or launches
 * other activities. Map and language changes feed back through refreshActiveFragment. Database
 * upgrades call back into this activity to copy the user's list aside and re-insert it; a legacy
 * database file is migrated the same way on each start.
 */
package com.jalnorel.sibleybirds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.XAPKFile;
import com.jalnorel.core.DisplayHtmlActivity;
import com.jalnorel.core.ViewListActivity;
import com.jalnorel.core.data.ListRecord;
import com.jalnorel.core.data.OnDatabaseUpgradeListener;
import com.jalnorel.core.data.PreferenceHelper;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.sibleybirds.ui.DrawerListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends AppCompatActivity implements OnDatabaseUpgradeListener
{
	/**
	 * When false, initialiseApplication runs verifyApplication on every start.
	 */
	public static final boolean IS_DEBUG = false;
	private static final boolean isSecured = true;
	/**
	 * Request code for the permission prompt; onRequestPermissionsResult ignores results carrying
	 * any other code.
	 */
	private static final int REQUEST_PERMISSIONS = 99;
	/**
	 * Every entry must be granted before startup continues past initialisePermissions.
	 */
	private static String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
	/**
	 * Holds one expansion-file descriptor, checked by Helpers.expansionFilesDelivered to decide
	 * whether the downloader must run.
	 */
	private ArrayList<XAPKFile> _xapks;
	/**
	 * Parsed from a string resource in onCreate; stays 0 if that parse throws.
	 */
	private int _downloadVersion;
	/**
	 * Guards the resource-location and database setup in initialiseApplication so it runs once;
	 * set only after both steps succeed, and seeded in onCreate from the "IMI" boolean.
	 */
	private boolean appInitialised = false;
	/**
	 * The fragment last placed in main_content; refreshActiveFragment uses it to decide which
	 * refresh call to make.
	 */
	private Fragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		try
		{
			// A failed parse is only logged, so the expansion check and the downloader extras
			// below then use version 0.
			_downloadVersion = Integer.valueOf(getString(R.string.download_version));

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		_xapks = new ArrayList<>();
		_xapks.add(new XAPKFile(true, _downloadVersion, Long.valueOf(getString(R.string.download_size))));
		// With no saved state, the launch intent's extras are read instead, so a caller can pass
		// the "IMI" flag directly.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		if (savedInstanceState != null)
			appInitialised = savedInstanceState.getBoolean("IMI");

		initialiseStartup();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The switch is on the result code, not the request code, so codes 9006–9008 are handled
		// whichever activity returned them.
		switch (resultCode)
		{
			// The map activity is started with INTENT_REFRESH as its request code and is expected
			// to return it as its result code.
			case GlobalCodes.INTENT_REFRESH: // Map closed
				refreshActiveFragment();
			break;

			case 9007:
				// User cancelled the download => quit
				finish();
				// fall through: no dialog is shown once finishing

			case 9006: // Download error
				// When reached through the fall-through, isFinishing() is already true, so no
				// dialog appears.
				if (!isFinishing())
				{
					new AlertDialog.Builder(MainActivity.this)
						.setTitle("Download Error")
						.setMessage(data.getExtras().getString("IDRE"))
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						})
						.show();
				}
			break;

			case 9008: // Now delivered
				// The delivery flag goes into the package-named preference file, which is a
				// different file from the default preferences that clearPreferences wipes, so the
				// flag survives the clear that follows.
				getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE)
					.edit()
					.putBoolean("XAP_Delivered", true)
					.apply();

				// Reset shared preferences data
				clearPreferences();

				// Continues the startup chain that startDownloadIntent left off, now that the
				// expansion file is present.
				initialiseApplication();
			break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// An open drawer takes the back press first, so back closes the drawer before it leaves
		// fragments or the activity.
		if (drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		} else
		{
			super.onBackPressed();
		}
	}

	/**
	 * initialiseStartup
	 * Ensures that the required permissions are granted and if so that
	 * the expansion files have been delivered.
	 */
	private void initialiseStartup()
	{
		// A false result means a permission prompt is showing; onRequestPermissionsResult
		// re-enters this method when the user answers.
		if (initialisePermissions())
		{
			// Verify existence of expansion files
			if (!Helpers.expansionFilesDelivered(this, _xapks))
			{
				// The chain resumes in onActivityResult once the downloader returns result code
				// 9008.
				startDownloadIntent();
			}
			else
			{
				try
				{
					// If resolving the resource location throws, initialiseApplication is skipped
					// and the activity stays without a drawer or content.
					DataUtils.getResourceLocation(this);
					initialiseApplication();

				} catch (Exception e)
				{
				}
			}
		}
	}

	private boolean initialisePermissions()
	{
		// Below API 23, permissions are granted at install time, so there is nothing to check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true; // Permission automatically granted on sdk<23 upon installation
		}

		boolean hasPermissions = true;
		// Stops at the first missing permission; the request below still asks for the whole array.
		for (final String PERMISSION : PERMISSIONS)
		{
			hasPermissions = ActivityCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED;
			if (!hasPermissions)
				break;
		}

		if (!hasPermissions)
		{
			ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
			return false;
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if (requestCode == REQUEST_PERMISSIONS)
		{
			// An empty result array happens when the prompt is interrupted, so it counts as not
			// granted.
			boolean allPermissionsGranted = grantResults.length > 0;
			for (int result : grantResults)
			{
				if (result == PackageManager.PERMISSION_DENIED)
				{
					allPermissionsGranted = false;
					break;
				}
			}

			if (allPermissionsGranted)
				initialiseStartup();
			else
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("Permissions Error")
						.setMessage("This app requires you accept the following permissions in order for it to work:\n\nStorage:\nThis is required in order to download and store the species pictures and calls.\n\nLocation:\nThis is required to use the GPS to locate your current position for geo-tagging sightings.\n\nPhone:\nThis is required, only on the first ever launch, to verify your purchase against the App Store.\n\nPlease follow the steps below and enable permissions for this app:\n\n1.) Open your main device settings and tap the Apps or Application Manager section.\n2.) Tap the Sibley eGuide for Birds app and then tap the Permissions section.\n3.) Ensure that all requested permissions listed have been allowed.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						})
						.show();
		}
	}

	/**
	 * startDownloadIntent
	 * Initiates downloading of the expansion files.
	 * All work to download the expansion files is done by the
	 * {@link GooglePlayDownloaderActivity} activity.
	 */
	private void startDownloadIntent()
	{
		Intent intent = new Intent(this, GooglePlayDownloaderActivity.class);
		// The downloader receives the expected size ("IDS") and version ("IDV") of the expansion
		// file; its outcome comes back through onActivityResult.
		intent.putExtra("IDS", Long.valueOf(getString(R.string.download_size)));
		intent.putExtra("IDV", _downloadVersion);
		startActivityForResult(intent, 9005);
	}

	/**
	 * Wires the toolbar to the drawer, fills the drawer menu, shows a one-time drawer hint, and
	 * switches the toolbar's navigation button between hamburger and back as the fragment back
	 * stack changes.
	 */
	void initialiseDrawer()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		RelativeLayout drawerContainer = (RelativeLayout) findViewById(R.id.drawer_container);

		final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
			this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

		drawer.addDrawerListener(toggle);
		toggle.syncState();

		initialiseDrawerMenu(drawerContainer);

		// On first run the drawer opens at once, and a timer closes it one second later; the flag
		// written below stops this from repeating.
		boolean isShown = PreferenceHelper.getPreferences(this).getBoolean("Pref_DrawerHint", false);
		if (!isShown)
		{
			final TimerTask hideTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// TimerTask runs on the timer's own thread, so closing the drawer is posted to
					// the UI thread.
					MainActivity.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							drawer.closeDrawer(GravityCompat.START);
						}
					});
				}
			};

			new Timer().schedule(hideTask, 1000);

			drawer.openDrawer(GravityCompat.START);

			PreferenceHelper.getPreferences(this).edit().putBoolean("Pref_DrawerHint", true).apply();
		}

		// Whenever the back stack is non-empty, the hamburger becomes an up arrow that acts as
		// back. When the stack empties, the hamburger returns and the navigation click reopens the
		// drawer.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener()
				{
					public void onBackStackChanged()
					{
						if (getSupportFragmentManager().getBackStackEntryCount() > 0)
						{
							toggle.setDrawerIndicatorEnabled(false);

							// Show back button
							if(getSupportActionBar() != null)
							{
								getSupportActionBar().setDisplayHomeAsUpEnabled(true);
							}

							toolbar.setNavigationOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									onBackPressed();
								}
							});
						}
						else
						{
							toggle.setDrawerIndicatorEnabled(true);

							//show hamburger
							if(getSupportActionBar() != null)
							{
								getSupportActionBar().setDisplayHomeAsUpEnabled(false);
							}

							// Re-syncing redraws the hamburger icon after the indicator is enabled
							// again.
							toggle.syncState();

							toolbar.setNavigationOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									drawer.openDrawer(GravityCompat.START);
								}
							});
						}
					}
				});
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Pops one fragment so the up arrow in the toolbar matches the back-stack listener's
		// behaviour.
		getSupportFragmentManager().popBackStack();
		return super.onSupportNavigateUp();
	}

	/**
	 * Each drawer row is identified by comparing its text with the nav_* string resources, so a
	 * row whose text matches none of them only closes the drawer.
	 */
	private void initialiseDrawerMenu(RelativeLayout drawerContainer)
	{
		final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView drawerList = (ListView) drawerContainer.findViewById(R.id.drawer_list);

		final DrawerListAdapter adapter = new DrawerListAdapter(this);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String drawerItemName = adapter.getItem(position).toString();
				// perform required action depending on value
				Bundle extras = new Bundle();
				// This intent is only used by the "apps" entry; the store-link entry replaces it
				// with a view intent.
				Intent intent = new Intent(MainActivity.this, DisplayHtmlActivity.class);

				if (drawerItemName.equals(getString(R.string.nav_intro)))
				{
					startActivityForResult(new Intent(MainActivity.this, HelpActivity.class), GlobalCodes.HOME_INTENT);
				}
				else if (drawerItemName.equals(getString(R.string.nav_taxonomic)))
				{
					currentFragment = new SearchFragment();

					extras.putString("SearchType", "SearchType_Taxonomic");
					extras.putBoolean("Search_Gallery_Enabled", true);
					currentFragment.setArguments(extras);

					// The fragment replaces main_content without being added to the back stack, so
					// the hamburger indicator stays in place.
					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.main_content, currentFragment)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.commit();
				}
				else if (drawerItemName.equals(getString(R.string.nav_alphabetic)))
				{
					currentFragment = new SearchFragment();

					extras.putString("SearchType", "SearchType_Alphabetic");
					extras.putBoolean("Search_Gallery_Enabled", true);
					currentFragment.setArguments(extras);

					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.main_content, currentFragment)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.commit();
				}
				else if (drawerItemName.equals(getString(R.string.nav_smart)))
				{
					currentFragment = new SmartSearchFragment();

					getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.main_content, currentFragment)
							.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
							.commit();

				}
				else if (drawerItemName.equals(getString(R.string.nav_language)))
				{
					showLanguagePopup();
				}
				else if (drawerItemName.equals(getString(R.string.nav_location)))
				{
					// The request code matches the result code that onActivityResult treats as a
					// refresh.
					startActivityForResult(new Intent(MainActivity.this, MapActivity.class), GlobalCodes.INTENT_REFRESH);
				}
				else if (drawerItemName.equals(getString(R.string.nav_list)))
				{
					startActivityForResult(new Intent(MainActivity.this, ViewListActivity.class), GlobalCodes.HOME_INTENT);
				}
				else if (drawerItemName.equals(getString(R.string.nav_contact)))
				{
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Query regarding Android app: Sibley Birds eGuide");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					emailIntent.setType("message/rfc822");
					startActivity(Intent.createChooser(emailIntent, "Email"));
				}
				else if (drawerItemName.equals(getString(R.string.nav_apps)))
				{
					extras.putString("Title", "More Apps");
					extras.putString("Text", "apps/apps");
					intent.putExtras(extras);
					startActivityForResult(intent, GlobalCodes.HOME_INTENT);
				}
				else if (drawerItemName.equals(getString(R.string.nav_app)))
				{
					Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.jalnorel.sibleybirds");
					intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

				// Runs after every selection, including those that start another activity.
				drawerLayout.closeDrawer(GravityCompat.START);
			}
		});
	}

	/**
	 * Sets up resources and the database once, then on every call loads the data map, runs the
	 * verification, sets a default language, builds the drawer, shows release notes once per
	 * version, migrates legacy data and old files, and opens the taxonomic search.
	 */
	@SuppressLint("NewApi")
	void initialiseApplication()
	{
		if (!appInitialised)
		{
			try
			{
				// If either step throws, appInitialised stays false, so the next call tries both
				// again.
				DataUtils.initialiseResourceLocation(this);

				initialiseDatabase();

				appInitialised = true;
			} catch (Exception ex)
			{
			}
		}

		// Retrieve image map
		try
		{
			DataUtils.getDataMap(this);

		} catch (Exception e)
		{
		}

		// Verify application
		if (!IS_DEBUG) // Only test on release build
			verifyApplication();

		// Check for default language
		String language = PreferenceHelper.getPreferences(this).getString("MyLanguage", null);
		// A missing language preference is set to "English" so later lookups always find a value.
		if (language == null)
		{
			PreferenceHelper.getPreferences(this)
					.edit()
					.putString("MyLanguage", "English")
					.apply();
		}

		invalidateOptionsMenu();
		initialiseDrawer();

		try
		{
			// Show 'What's New' if available
			String whatsNew = getString(R.string.whats_new);

			if (!TextUtils.isEmpty(whatsNew))
			{
				// Stores the last version code for which the notes were shown. For example, a
				// stored 0 and a versionCode of 42 shows the dialog and stores 42; on the next
				// start, 42 > 42 is false, so nothing appears.
				int showWhatsNew = PreferenceHelper.getPreferences(this).getInt("showWhatsNew", 0);

				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				int versionCode = pInfo.versionCode;
				String versionName = pInfo.versionName;

				if (versionCode > showWhatsNew)
				{
					PreferenceHelper.getPreferences(this)
							.edit()
							.putInt("showWhatsNew", versionCode)
							.apply();

					new AlertDialog.Builder(this)
							.setTitle(String.format("New in v%s", versionName))
							.setMessage(R.string.whats_new)
							.setPositiveButton("Close", null)
							.show();
				}
			}
		} catch (Exception e)
		{
		}

		// Legacy list migration runs after the global database is open, because it inserts into
		// that database.
		transferList();

		// Clear up old files
		clearnupOldFiles();

		// The default screen is the taxonomic search without the gallery flag that the drawer
		// entries set.
		currentFragment = new SearchFragment();
		Bundle bundle = new Bundle();
		bundle.putString("SearchType", "SearchType_Taxonomic");
		currentFragment.setArguments(bundle);

		// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws when this
		// runs, for example from onActivityResult, after the activity state has been saved.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_content, currentFragment)
				.commitAllowingStateLoss();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Verify validity
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private void verifyApplication()
	{
		// Reads the classes.dex entry of the installed package fully into memory in 1 KB chunks
		// and computes its CRC32. StringUtils.verifyDexCrc then compares it with the dex_crc
		// resource; on a mismatch, a dialog closes the activity on OK or on dismiss. Exceptions
		// are only logged.
		ApplicationInfo ae = getApplicationContext().getApplicationInfo();
		File source = new File(ae.sourceDir);
		if (source.exists())
		{
			try
			{
				ZipFile zipFile = new ZipFile(source);
				ZipEntry zipEntry = zipFile.getEntry("classes.dex");
				InputStream is = zipFile.getInputStream(zipEntry);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte buf[] = new byte[1024];
				int len;

				while ((len = is.read(buf)) > 0)
				{
					os.write(buf, 0, len);
				}

				// Calculate the crc
				CRC32 crc = new CRC32();
				crc.update(os.toByteArray());

				os.close();
				is.close();
				zipFile.close();

				if (StringUtils.verifyDexCrc(getApplicationContext(), R.string.dex_crc, crc.getValue()))
				{
					// Do nothing. No alert

				} else
				{
					new AlertDialog.Builder(this)
						.setTitle(R.string.app_verify_alert_title)
						.setMessage(R.string.app_verify_alert_message)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}

						})
						.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								finish();
							}
						})
						.show();
				}
			} catch (Exception ex)
			{
				Log.e("Error", ex.toString());
			}
		}
	}

	private void initialiseDatabase() throws Exception
	{
		// The listener is registered before createDatabase so that upgrade work triggered there
		// reaches onRecordBackup and onRecordRestore.
		DataUtils.getGlobalDatabaseHelper(this).setOnDatabaseUpgradeListener(this);
		DataUtils.getGlobalDatabaseHelper(this).createDatabase();
		DataUtils.getGlobalDatabaseHelper(this).open();
	}

	/**
	 * Does nothing until a fragment has been shown. Otherwise it rebuilds the drawer adapter so
	 * its rows are recreated, then tells the current search fragment to reload.
	 */
	private void refreshActiveFragment()
	{
		if (currentFragment == null)
			return;

		ListView drawerList = (ListView) findViewById(R.id.drawer_list);

		if (drawerList != null)
		{
			DrawerListAdapter adapter = new DrawerListAdapter(this);
			drawerList.setAdapter(adapter);
		}

		if (currentFragment instanceof SearchFragment)
		{
			((SearchFragment) currentFragment).refresh();
		} else if (currentFragment instanceof SmartSearchFragment)
		{
			((SmartSearchFragment) currentFragment).initialise();
		}
	}

	void showLanguagePopup()
	{
		// Languages come back sorted by name, and the array is sized to the row count, so each row
		// fills exactly one slot.
		final Cursor cursor = DataUtils.getGlobalDatabaseHelper(this).getDatabase().rawQuery("SELECT Language FROM Languages ORDER BY Language", null);
		cursor.moveToFirst();

		CharSequence languages[] = new CharSequence[cursor.getCount()];
		int count = 0;
		while (!cursor.isAfterLast())
		{
			languages[count] = cursor.getString(0);
			cursor.moveToNext();
			count++;
		}

		cursor.close();

		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, languages);
		new AlertDialog.Builder(this)
				.setTitle(R.string.preference_mylanguage_label)
				.setNegativeButton(android.R.string.cancel, null)
				.setAdapter(adapter, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						// The choice is written to the default shared preferences under
						// "MyLanguage".
						PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext())
								.edit()
								.putString("MyLanguage", adapter.getItem(index).toString())
								.apply();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Runs after any close of the dialog, whether a language was picked or it
						// was cancelled.
						refreshActiveFragment();
					}
				})
				.show();
	}

	/**
	 * Copies rows of MyList from the legacy sibleybirds.s3db file into the global database, then
	 * deletes the legacy file. Column 0 of each row is not copied.
	 */
	void transferList()
	{
		try
		{
			SQLiteDatabase db = null;
			File oldDB = getDatabasePath("sibleybirds.s3db");
			if (oldDB.exists())
			{
				// A flags value of 0 is SQLiteDatabase.OPEN_READWRITE.
				db = SQLiteDatabase.openDatabase(oldDB.getPath(), null, 0);

			} else
			{
				// Old database not found
				return;
			}

			if (db == null || !db.isOpen())
			{
				return;
			}

			ArrayList<ListRecord> listRecords = null;

			try
			{
				listRecords = new ArrayList<>();
				Cursor cursor = db.rawQuery("SELECT * FROM [MyList]", null);

				if (cursor != null)
				{
					try
					{
						// Returning here still runs both finally blocks, so the cursor and
						// database are closed and the legacy file is deleted even when no rows are
						// copied.
						if (cursor.getCount() == 0)
							return;

						// Only a nine-column table is read: the eight copied fields are taken from
						// columns 1 to 8.
						if (cursor.getColumnCount() != 9)
							return;

						while (cursor.moveToNext())
						{
							listRecords.add(new ListRecord(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getString(6),
									cursor.getString(7), cursor.getString(8)));
						}

					} finally
					{
						if (cursor != null)
						{
							cursor.close();
						}
					}
				}
			} finally
			{
				db.close();
				// Deletion happens once the file has been opened, whatever the query found, so the
				// migration is attempted at most once.
				oldDB.delete();
			}

			// Now re-insert the mylist items back into the db
			if (listRecords != null && listRecords.size() > 0)
			{
				for (int i = 0; i < listRecords.size(); i++)
				{
					// MyList is not given a value for column 0 here, so the database supplies it.
					String sqlStatement = "INSERT INTO [MyList] ([Entity], [Location], [Region], [Latitude], [Longitude], [Date], [Time], [Comments]) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

					DataUtils.getGlobalDatabaseHelper(this).getDatabase().execSQL(sqlStatement, new Object[]{
							listRecords.get(i).getEntity(), listRecords.get(i).getLocation(), listRecords.get(i).getRegion(),
							listRecords.get(i).getLatitude(), listRecords.get(i).getLongitude(), listRecords.get(i).getDate(), listRecords.get(i).getTime(),
							listRecords.get(i).getComments()});
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the direct entries of a legacy folder on external storage, then the folder itself;
	 * any exception is only logged.
	 */
	void clearnupOldFiles()
	{
		try
		{
			String path = String.format(Locale.ENGLISH, "%s/eProducts/SibleyBirds/", Environment.getExternalStorageDirectory().getPath());

			File oldLocation = new File(path);
			if (oldLocation.exists() && oldLocation.isDirectory())
			{
				for (String children : oldLocation.list())
				{
					new File(oldLocation, children).delete();
				}

				// Now remove the directory itself
				oldLocation.delete();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Wipes every key in the default shared preferences; onActivityResult calls it after the
	 * expansion download so setup starts from fresh defaults.
	 */
	void clearPreferences()
	{
		try
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.clear().apply();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Filled by onRecordBackup and read by onRecordRestore, so a backup must happen before a
	 * restore for rows to carry over.
	 */
	ArrayList<ListRecord> listBackupRecords;

	@Override
	public void onRecordBackup(SQLiteDatabase database)
	{
		// Exports MyList to a CSV on external storage, or to the app's external files folder if
		// that throws, ignoring a second failure. It then copies nine-column rows into
		// listBackupRecords. The database passed in is always closed before returning.
		if (database == null || !database.isOpen())
		{
			return;
		}

		try
		{
			try
			{
				String backupPath = String.format(Locale.ENGLISH, "%s/SibleyBirds.v1.8.Backup.csv", Environment.getExternalStorageDirectory().getPath());
				DataUtils.exportMyList(this, backupPath);

			} catch (Exception e)
			{
				try
				{
					String backupPath = String.format(Locale.ENGLISH, "%s/SibleyBirds.v1.8.Backup.csv", getExternalFilesDir(null));
					DataUtils.exportMyList(this, backupPath);

				} catch (Exception ex)
				{
				}
			}

			// Backup into memory
			listBackupRecords = new ArrayList<>();
			Cursor cursor = database.rawQuery("SELECT * FROM [MyList]", null);

			if (cursor != null)
			{
				try
				{
					// Leaving early with zero rows or a different column count leaves
					// listBackupRecords empty, so onRecordRestore inserts nothing.
					if (cursor.getCount() == 0)
						return;

					if (cursor.getColumnCount() != 9)
						return;

					while (cursor.moveToNext())
					{
						listBackupRecords.add(new ListRecord(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getString(6),
								cursor.getString(7), cursor.getString(8)));
					}

				} finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		} finally
		{
			database.close();
		}
	}

	@Override
	public void onRecordRestore(SQLiteDatabase database)
	{
		try
		{
			// Re-inserts each backed-up row into the database passed in, leaving column 0 to the
			// database. With no backup, or an empty one, nothing is inserted; errors are only
			// logged.
			if (listBackupRecords != null && listBackupRecords.size() > 0)
			{
				for (int i = 0; i < listBackupRecords.size(); i++)
				{
					String sqlStatement = "INSERT INTO [MyList] ([Entity], [Location], [Region], [Latitude], [Longitude], [Date], [Time], [Comments]) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

					database.execSQL(sqlStatement, new Object[]{
							listBackupRecords.get(i).getEntity(), listBackupRecords.get(i).getLocation(),
							listBackupRecords.get(i).getRegion(), listBackupRecords.get(i).getLatitude(), listBackupRecords.get(i).getLongitude(),
							listBackupRecords.get(i).getDate(), listBackupRecords.get(i).getTime(), listBackupRecords.get(i).getComments()});
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
