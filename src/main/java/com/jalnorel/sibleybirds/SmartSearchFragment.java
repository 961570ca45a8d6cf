/*
 * Builds a preference screen of search filters (status, month, habit, type, size, shape, color,
 * pattern) that are stored in the shared preferences, and opens a search that uses them. When the
 * view is created, initialise parses an asset JSON file into jsonData and then binds each
 * preference in turn. Plain list preferences get their entries and a summary that is refreshed on
 * every change. Expandable preferences each get one section of the JSON and a choice mode. The
 * clear action removes all eight keys after a confirmation and rebuilds the screen. The search
 * action copies the eight stored values into a Bundle and hands them to a SearchFragment.
 */
package com.jalnorel.sibleybirds;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jalnorel.core.io.FileUtils;
import com.jalnorel.core.ui.ExpandableListPreference;
import com.jalnorel.core.ui.PreferenceListFragment;
import com.jalnorel.core.ui.TwoLineListPreference;
import com.jalnorel.core.ui.adapters.ExpandableDataListAdapter;
import com.jalnorel.core.util.ExpandableData;
import com.jalnorel.core.util.UIUtils;
import com.jalnorel.sibleybirds.util.DataUtils;
import com.jalnorel.sibleybirds.util.LocationRecord;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class SmartSearchFragment extends PreferenceListFragment
        implements View.OnClickListener
{
    /**
     * Parsed contents of the smart search asset, replaced on every initialisePreferences call. If
     * parsing fails it stays null or stale, and each expandable initialiser then throws inside its
     * own try, prints the trace and leaves its preference without new data.
     */
    private JSONObject jsonData;

    public SmartSearchFragment()
    {
        // The preference XML resource is passed to the superclass, which inflates the preferences
        // that findPreference looks up later.
        super(R.xml.smart_search);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never receives onCreateOptionsMenu, so neither the clear
        // action nor the search action would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The title is only set while the host activity is alive and has a support action bar.
        if ((getActivity() == null) || getActivity().isFinishing())
            return;
        if (((AppCompatActivity) getActivity()).getSupportActionBar() == null)
            return;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.activity_smart_search);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Both items are added without IDs, so onOptionsItemSelected tells them apart only by
        // their titles; the two title strings must stay distinct.
        menu.add(R.string.menu_clear_title).setIcon(R.drawable.ic_menu_close).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.menu_search_title).setIcon(R.drawable.ic_menu_search_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Titles are compared with the current string resources, so a title changed anywhere else
        // would stop matching both branches.
        if (item.getTitle().equals(getString(R.string.menu_search_title)))
            performSearch();
        else if (item.getTitle().equals(getString(R.string.menu_clear_title)))
            clearSettings();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so that the preference hierarchy exists. It runs again
        // each time the view is recreated, for example when returning from the search via the back
        // stack, which reloads the JSON and rebinds every listener.
        initialise();
    }

    public void initialise()
    {
        initialisePreferences();
        bindListeners();
    }

    @Override
    public void onClick(View v)
    {
    }

    private void initialisePreferences()
    {
        try
        {
            // Reads and parses the asset synchronously on the calling thread; any IO or parse
            // error is only printed.
            jsonData = new JSONObject(FileUtils.loadAssetFile(getContext(), "data/smartsearch.json"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // These calls follow the JSON load because the habit, type, shape, color and pattern
        // initialisers read jsonData.
        initialiseStatusPreferences();
        initialiseHabitPreferences();
        initialiseTypePreferences();
        initialiseSizePreferences();
        initialiseShapePreferences();
        initialiseColorPreferences();
        initialisePatternPreferences();
    }

    private void initialiseStatusPreferences()
    {
        // Both the status and month preferences are enabled only when this record is non-null;
        // they are still populated either way.
        final LocationRecord locationRecord = DataUtils.getLocationRecord(getActivity());

        final TwoLineListPreference statusPreference = (TwoLineListPreference) findPreference(getString(R.string.ss_status_key));
        statusPreference.setEntryValues(R.array.ss_status_values);
        statusPreference.setEntries(R.array.ss_status_names_1);
        statusPreference.setEntriesSubtitles(R.array.ss_status_names_2);
        // The initial summary comes from the stored value, with an empty string when none has been
        // saved yet.
        UIUtils.setListSummary(statusPreference,
                getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_status_key), ""),
                R.string.ss_status_summary);

        statusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The listener runs before the new value is saved, so the summary is built from
                // newValue rather than from the preferences. Returning true lets the change be
                // saved.
                UIUtils.setListSummary(statusPreference, newValue.toString(), R.string.ss_status_summary);
                return true;
            }
        });

        statusPreference.setEnabled(locationRecord != null);

        final ListPreference monthPreference = (ListPreference) findPreference(getString(R.string.ss_status_month_key));
        monthPreference.setEntryValues(R.array.ss_status_month_values);
        monthPreference.setEntries(R.array.ss_status_month_names);
        // An unsaved month defaults to "-1", so a fresh screen shows the automatic current-month
        // summary.
        setStatusMonthValue(monthPreference,
                getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_status_month_key), "-1"));

        monthPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                setStatusMonthValue(monthPreference, newValue.toString());
                return true;
            }
        });

        monthPreference.setEnabled(locationRecord != null);
    }

    private void setStatusMonthValue(ListPreference monthPreference, String value)
    {
        // "-1" means the current month is used automatically
        if ((value != null) && value.equals("-1"))
            monthPreference.setSummary(String.format(Locale.ENGLISH, "%tB (Auto)", Calendar.getInstance()));
        else
            UIUtils.setListSummary(monthPreference, value, R.string.ss_status_month_summary);
    }

    void initialiseHabitPreferences()
    {
        try
        {
            // getJSONObject throws when the "Habit" key is missing, and the catch then leaves the
            // preference as it was.
            ExpandableData data = new ExpandableData(jsonData.getJSONObject("Habit"));
            ExpandableListPreference preference = (ExpandableListPreference) findPreference(getString(R.string.ss_habits_key));
            // Single choice: at most one habit can be selected.
            preference.setChoiceMode(ExpandableDataListAdapter.CHOICE_MODE_SINGLE);
            preference.setData(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void initialiseTypePreferences()
    {
        try
        {
            ExpandableData data = new ExpandableData(jsonData.getJSONObject("Type"));
            ExpandableListPreference preference = ((ExpandableListPreference) findPreference(getString(R.string.ss_type_key)));
            // Single choice, as with habits.
            preference.setChoiceMode(ExpandableDataListAdapter.CHOICE_MODE_SINGLE);
            preference.setData(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void initialiseSizePreferences()
    {
        final ListPreference sizePreference = (ListPreference) findPreference(getString(R.string.ss_size_key));
        sizePreference.setEntryValues(R.array.ss_size_values);
        sizePreference.setEntries(R.array.ss_size_names);
        UIUtils.setListSummary(sizePreference,
                getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_size_key), ""),
                R.string.ss_size_summary);
        // Same pattern as the status preference: the summary is rebuilt from the incoming value,
        // and true lets it be saved.
        sizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                UIUtils.setListSummary(sizePreference, newValue.toString(), R.string.ss_size_summary);
                return true;
            }
        });
    }

    void initialiseShapePreferences()
    {
        try
        {
            ExpandableData data = new ExpandableData(jsonData.getJSONObject("Shape"));
            ExpandableListPreference preference = (ExpandableListPreference) findPreference(getString(R.string.ss_shape_key));
            // Shape uses group choice mode, unlike the single and multiple modes used by the other
            // expandable preferences.
            preference.setChoiceMode(ExpandableDataListAdapter.CHOICE_MODE_GROUP);
            preference.setData(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void initialiseColorPreferences()
    {
        try
        {
            ExpandableData data = new ExpandableData(jsonData.getJSONObject("Color"));
            ExpandableListPreference preference = (ExpandableListPreference) findPreference(getString(R.string.ss_color_key));
            // Multiple choice, so several colors can be selected together.
            preference.setChoiceMode(ExpandableDataListAdapter.CHOICE_MODE_MULTIPLE);
            preference.setData(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void initialisePatternPreferences()
    {
        try
        {
            ExpandableData data = new ExpandableData(jsonData.getJSONObject("Pattern"));
            ExpandableListPreference preference = (ExpandableListPreference) findPreference(getString(R.string.ss_pattern_key));
            // Multiple choice, as with colors.
            preference.setChoiceMode(ExpandableDataListAdapter.CHOICE_MODE_MULTIPLE);
            preference.setData(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void clearSettings()
    {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.ss_clear_title)
            .setMessage(R.string.ss_clear_message)
            .setPositiveButton(R.string.ss_clear_positive, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The same eight keys are read by performSearch. A key added to the search
                    // must also be removed here, or it would survive a clear.
                    SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                    editor.remove(getString(R.string.ss_status_key));
                    editor.remove(getString(R.string.ss_status_month_key));
                    editor.remove(getString(R.string.ss_habits_key));
                    editor.remove(getString(R.string.ss_type_key));
                    editor.remove(getString(R.string.ss_size_key));
                    editor.remove(getString(R.string.ss_shape_key));
                    editor.remove(getString(R.string.ss_color_key));
                    editor.remove(getString(R.string.ss_pattern_key));
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the re-initialisation below already reads the cleared values.
                    editor.apply();

                    // Re-running the initialisers resets every summary to its unset form, for
                    // example the month back to "(Auto)".
                    initialisePreferences();
                }
            })
            .setNegativeButton(R.string.ss_clear_negative, null)
            .show();
    }
    private void bindListeners()
    {
    }

    private void performSearch()
    {
        Bundle bundle = new Bundle();
        // Each filter is read as a string, and an absent key becomes an empty string, so the
        // bundle always carries all eight keys. The bundle keys match the preference keys.
        bundle.putString(getString(R.string.ss_status_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_status_key), ""));
        bundle.putString(getString(R.string.ss_status_month_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_status_month_key), ""));
        bundle.putString(getString(R.string.ss_habits_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_habits_key), ""));
        bundle.putString(getString(R.string.ss_type_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_type_key), ""));
        bundle.putString(getString(R.string.ss_size_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_size_key), ""));
        bundle.putString(getString(R.string.ss_shape_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_shape_key), ""));
        bundle.putString(getString(R.string.ss_color_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_color_key), ""));
        bundle.putString(getString(R.string.ss_pattern_key), getPreferenceManager().getSharedPreferences().getString(getString(R.string.ss_pattern_key), ""));
        // Marks the bundle as coming from this screen.
        bundle.putString("SearchType", "SearchType_Smart");

        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(bundle);
        // The search replaces the main content and is added to the back stack, so Back returns
        // here, and onViewCreated runs initialise again.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, searchFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }
}
