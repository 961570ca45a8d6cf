package com.jalnorel.core.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Single access point to the application's preferences: the default shared preferences file,
 * the same one the preference screens and clearPreferences work on.
 */
public class PreferenceHelper
{
	/**
	 * Returns the default shared preferences of the application
	 * @param context The current context
	 * @return The default shared preferences
	 */
	public static SharedPreferences getPreferences(Context context)
	{
		// This is the same file the preference screens write, so values set there are read here.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
