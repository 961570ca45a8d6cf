package com.jalnorel.core.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Support Fragment that shows a preference screen inflated from XML, for hosts that cannot use
 * the platform PreferenceFragment. Its PreferenceManager works on the default shared
 * preferences; the manager's constructor and its inflate and dispatch methods are hidden, so
 * they are reached by reflection.
 */
public class PreferenceListFragment extends Fragment
{
	/**
	 * The preference XML resource inflated in onCreate.
	 */
	private final int mXmlResId;
	private PreferenceManager mPreferenceManager;
	private PreferenceScreen mPreferenceScreen;

	/**
	 * @param xmlResId The XML resource of the preference screen
	 */
	public PreferenceListFragment(int xmlResId)
	{
		mXmlResId = xmlResId;
	}

	/**
	 * Creates the preference manager and inflates the preferences, so they exist before the view
	 * is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// The (Activity, int) constructor is not public.
			Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			// The request code is where the manager starts numbering requests of its preferences.
			mPreferenceManager = constructor.newInstance(getActivity(), 100);

			Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class, PreferenceScreen.class);
			inflate.setAccessible(true);
			// A null root makes the call build a new screen instead of adding to an existing one.
			mPreferenceScreen = (PreferenceScreen) inflate.invoke(mPreferenceManager, getActivity(), mXmlResId, null);
		}
		catch (Exception e)
		{
			// Rethrown unchecked so creation fails at once. onCreateView and findPreference use
			// the manager and screen without null checks.
			throw new IllegalStateException("Cannot build the preference manager", e);
		}
	}

	/**
	 * Returns a list showing the preferences; tapping one opens it (its dialog, for a dialog
	 * preference)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = new ListView(getActivity());
		// bind attaches the screen's adapter and item click handling to the list.
		mPreferenceScreen.bind(listView);

		return listView;
	}

	/**
	 * Lets the preferences close their dialogs
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Runs after super.onDestroy. mPreferenceManager is the manager built in onCreate.
		dispatch("dispatchActivityDestroy");
	}

	public PreferenceManager getPreferenceManager()
	{
		// Null until onCreate has run.
		return mPreferenceManager;
	}

	public Preference findPreference(CharSequence key)
	{
		// Valid only after onCreate has inflated the screen.
		return mPreferenceScreen.findPreference(key);
	}

	/**
	 * Calls one of the manager's hidden, argument-less dispatch methods.
	 */
	private void dispatch(String methodName)
	{
		try
		{
			// Without parameter types, only a method that takes no arguments is found.
			Method method = PreferenceManager.class.getDeclaredMethod(methodName);
			method.setAccessible(true);
			method.invoke(mPreferenceManager);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot call " + methodName, e);
		}
	}
}
