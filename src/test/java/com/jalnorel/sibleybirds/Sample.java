package com.jalnorel.sibleybirds;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;


import com.google.android.vending.expansion.downloader.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * Puts the device in the state the app starts from: permissions granted, external storage mounted and the
 * sample archive delivered into the obb folder, as Play leaves it; the app's static caches start empty.
 */
public final class Sample
{
	/**
	 * The archive name must match what Helpers.getSaveFilePath's folder is expected to hold for
	 * this package; the source copy in src/main/obb has the same name.
	 */
	public static final String ARCHIVE = "main.18.com.jalnorel.sibleybirds.obb";

	private Sample() { }

	public static Application deliver() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Helpers.getSaveFilePath gives the obb folder for the app, which does not exist yet in a
		// fresh sandbox, hence the mkdirs below.
		File obb = new File(Helpers.getSaveFilePath(app), ARCHIVE);
		obb.getParentFile().mkdirs();
		// REPLACE_EXISTING lets a second call in the same sandbox overwrite the archive instead of
		// failing.
		Files.copy(new File("src/main/obb", ARCHIVE).toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// DataUtils keeps static state across tests in the same JVM; cleared so each test reads
		// the archive just delivered.
		clearStatics(com.jalnorel.core.util.DataUtils.class);
		return app;
	}

	/**
	 * Only static, non-final reference fields are nulled: a primitive cannot take null and a final
	 * field cannot be set this way.
	 */
	public static void clearStatics(Class<?> type) throws Exception
	{
		for (Field field : type.getDeclaredFields())
			if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
					&& !java.lang.reflect.Modifier.isFinal(field.getModifiers()))
			{
				field.setAccessible(true);
				field.set(null, null);
			}
	}

	public static MainActivity start() throws Exception
	{
		deliver();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	public static void idle()
	{
		// Robolectric runs posted work only when the main looper is idled, so callers idle after
		// each action before asserting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity as the system does for the intent and runs what it posted. */
	public static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Taps the drawer item with the given title. */
	public static void drawer(MainActivity activity, int item)
	{
		ListView drawer = activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
		{
			// Matches on the adapter item's toString; throws if no item carries the title, so a
			// renamed string fails loudly.
			if (drawer.getAdapter().getItem(i).toString().equals(activity.getString(item)))
			{
				shadowOf(drawer).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer item " + activity.getString(item));
	}
}
