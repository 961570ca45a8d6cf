/*
 * Queries a bird table in SQLite and shows the matches as a pinned, grouped list or as an image
 * gallery, with a filter box, a compare mode and taps that open detail or comparison screens.
 * onCreate reads the search settings from saved state or from the fragment arguments.
 * onViewCreated calls loadListView, which has getQueryCursor build SQL from the search type, the
 * chosen location, the filter text and the smart-search fields, then binds the new cursor to a
 * fresh adapter and listeners. Menu actions change the view style, compare mode or collapsed
 * state, store the preference and rebuild through updateListView. The cursor, indexes, adapter,
 * listView and filter fields are shared by the query builder, the adapter's filter provider and
 * the click handlers.
 */
package com.jalnorel.sibleybirds;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.data.PreferenceHelper;
import com.jalnorel.core.ui.ExpandableListPreference;
import com.jalnorel.core.ui.FastScrollView;
import com.jalnorel.core.ui.PinnedListView;
import com.jalnorel.core.ui.adapters.PinnedGroupAdapterLayout;
import com.jalnorel.core.ui.adapters.PinnedGroupListAdapter;
import com.jalnorel.core.ui.adapters.PinnedIconGroupListAdapter;
import com.jalnorel.core.ui.adapters.PinnedResourceImageAdapter;
import com.jalnorel.core.ui.adapters.RootListAdapter;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.GraphicsUtils;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.util.UIUtils;
import com.jalnorel.sibleybirds.util.LocationRecord;
import com.jalnorel.sibleybirds.util.SearchProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Views in the inflated layout are always reached through the view field, so any method that
 * touches widgets must run after onCreateView has stored it.
 */
public class SearchFragment extends Fragment {
    /**
     * getQueryCursor resets this for each search type: it becomes false only for related searches,
     * and then both compare menu items are hidden.
     */
    boolean canCompare = true;
    /**
     * Toggled from the menu; when true, loadListView puts the adapter and the list into multiple
     * choice, so taps pick a pair to compare instead of opening one entry.
     */
    boolean compareOn;
    /**
     * Stored under "MyListCollapsed"; it picks the section header layout and is passed to both
     * adapters.
     */
    boolean isCollapsed = false;
    PinnedListView listView;
    /**
     * Either "MyListStyle_List" or "MyListStyle_Gallery". The list style adds a Thumbnail column
     * to every query, which moves the Status column from index 4 to index 5.
     */
    String viewStyle;
    /**
     * Set to true by every branch of getQueryCursor that returns a result, and passed on to the
     * list adapter.
     */
    boolean embeddedIcons;
    PinnedGroupListAdapter adapter;
    View view;
    String[] queryPair;
    /**
     * The _id of the species a related search compares against; tap handlers insert it at slot 0
     * of a copy of the id list.
     */
    int related;
    /**
     * Comma-separated ids for the IN clause. toIdList parses each entry as a long, so an entry
     * that is not a number throws NumberFormatException while the query is built.
     */
    String relatedIds;
    /**
     * Set only for override searches, from the argument of the same key, and passed to
     * loadListView, whose query reads the filter field instead.
     */
    String query = null;
    /**
     * Text that the LIKE clauses match; it comes from the arguments at first and is replaced by
     * every constraint the adapter's filter provider receives.
     */
    String filter = null;
    /**
     * Selects the SQL branch, the title and the tap behaviour. It must be set before the view is
     * built, because getQueryCursor calls equals on it; global and override searches get no cursor
     * from getQueryCursor.
     */
    String searchType;
    String searchCategory;
    int searchCategoryId;
    /**
     * The _id of each row in cursor order, taken from column 0. The display activities receive it
     * together with a position, which they use to find the chosen row's id.
     */
    ArrayList<Integer> indexes;
    /**
     * The current result; loadListView closes the old one after getting a new one, and onDestroy
     * closes the last.
     */
    Cursor cursor;
    /**
     * Kept so the next loadListView can remove it before adding a new one; without that, each
     * rebuild would add another watcher to the same EditText and run the filter once for each.
     */
    TextWatcher filterWatcher;
    /**
     * A bundle without the key turns this on; when it is off, viewStyle is forced to list and both
     * view-style menu items are hidden.
     */
    boolean galleryEnabled = false;

    //Smart Settings Section
    String status;
    /**
     * For smart searches, status is a number parsed after trimming, and statusMonth is a month
     * number where -1 keeps the current month and 0 is January, since Calendar months start at
     * zero.
     */
    String statusMonth;
    /**
     * Matched as a substring of the BirdSize column, without splitting.
     */
    String size;
    /**
     * Held as "column.value"; getQueryCursor splits it on the dot and drops it unless there are
     * exactly two parts.
     */
    String habit;
    /**
     * Also "column.value", but only the value part is used, and it is always matched against
     * BirdType.
     */
    String type;
    /**
     * shape, color and pattern each hold entries joined by ExpandableListPreference.SEPARATOR,
     * each entry in "column.value" form.
     */
    String shape;
    String color;
    String pattern;

    /**
     * Restores the search settings before any view exists, so that onViewCreated can run the first
     * query with them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's menu callbacks would not run and the view, compare and
        // clear items would never show.
        this.setHasOptionsMenu(true);
        // The stored preferences are read first so that the gallery flag read below can override
        // the style for this instance.
        this.viewStyle = PreferenceHelper.getPreferences(this.getActivity()).getString("MyListStyle", "MyListStyle_List");
        this.isCollapsed = PreferenceHelper.getPreferences(this.getActivity()).getBoolean("MyListCollapsed", false);

        // On first creation there is no saved state, so the arguments take its place; both use the
        // same keys, which is why onSaveInstanceState writes the same names.
        if (savedInstanceState == null)
            savedInstanceState = this.getArguments();

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("SearchType"))
                this.searchType = savedInstanceState.getString("SearchType");

            // The default of true means a bundle without this key still allows the gallery.
            this.galleryEnabled = savedInstanceState.getBoolean("Search_Gallery_Enabled", true);

            // Forcing the list style here changes only this instance; the stored "MyListStyle"
            // preference keeps its value.
            if (!this.galleryEnabled)
                this.viewStyle = "MyListStyle_List";

            if (this.searchType != null && this.searchType.equals("SearchType_Override"))
                query = savedInstanceState.getString("SearchType_Override");

            // The category name and id are read only when the id key is present.
            if (savedInstanceState.containsKey("SearchTypeCategory"))
            {
                this.searchCategory = savedInstanceState.getString("SearchTypeCategoryName");
                this.searchCategoryId = savedInstanceState.getInt("SearchTypeCategory");
            }

            if (savedInstanceState.containsKey("SearchFilter"))
            {
                this.filter = savedInstanceState.getString("SearchFilter");
            }

            if (savedInstanceState.containsKey("SearchType_Genus"))
            {
                this.queryPair = savedInstanceState.getStringArray("SearchType_Genus");
            }

            // Both keys are needed; with only one present, related stays 0 and relatedIds stays
            // null, so no IN clause is added.
            if (savedInstanceState.containsKey("SearchRelated_Id") && savedInstanceState.containsKey("SearchRelated_Ids"))
            {
                this.related = savedInstanceState.getInt("SearchRelated_Id");
                this.relatedIds = savedInstanceState.getString("SearchRelated_Ids");
            }

            // Smart-search fields use keys taken from string resources and are read only for smart
            // searches, matching the condition under which they are saved.
            if (this.searchType != null && this.searchType.equals("SearchType_Smart"))
            {
                this.status = savedInstanceState.getString(this.getString(R.string.ss_status_key));
                this.statusMonth = savedInstanceState.getString(this.getString(R.string.ss_status_month_key));
                this.habit = savedInstanceState.getString(this.getString(R.string.ss_habits_key));
                this.type = savedInstanceState.getString(this.getString(R.string.ss_type_key));
                this.size = savedInstanceState.getString(this.getString(R.string.ss_size_key));
                this.shape = savedInstanceState.getString(this.getString(R.string.ss_shape_key));
                this.color = savedInstanceState.getString(this.getString(R.string.ss_color_key));
                this.pattern = savedInstanceState.getString(this.getString(R.string.ss_pattern_key));
            }
        }
    }

    /**
     * The inflated root is stored in the view field because loadListView and updateDisplay look up
     * their widgets through it.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.view = inflater.inflate(R.layout.search, null);
        return this.view;
    }

    /**
     * The list is built here because the view field and its children exist only once onCreateView
     * has returned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        this.loadListView(this.query);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Closes the last cursor; cursors that were replaced earlier were closed in loadListView.
     */
    @Override
    public void onDestroy()
    {
        if (this.cursor != null)
            this.cursor.close();

        super.onDestroy();
    }

    /**
     * Writes the settings under the same keys onCreate reads, so a recreated fragment runs the
     * same search.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saving mirrors the keys read in onCreate, so a recreated fragment rebuilds the same
        // query. The genus pair is not saved here.
        savedInstanceState.putString("SearchType", this.searchType);
        savedInstanceState.putInt("SearchTypeCategory", this.searchCategoryId);
        savedInstanceState.putString("SearchFilter", this.filter);
        savedInstanceState.putBoolean("Search_Gallery_Enabled", this.galleryEnabled);
        savedInstanceState.putInt("SearchRelated_Id", this.related);
        savedInstanceState.putString("SearchRelated_Ids", this.relatedIds);

        // Smart settings are written only for smart searches, the same condition onCreate checks
        // before reading them.
        if (!TextUtils.isEmpty(this.searchType) && this.searchType.equals("SearchType_Smart"))
        {
            savedInstanceState.putString(this.getString(R.string.ss_status_key), this.status);
            savedInstanceState.putString(this.getString(R.string.ss_status_month_key), this.statusMonth);
            savedInstanceState.putString(this.getString(R.string.ss_habits_key), this.habit);
            savedInstanceState.putString(this.getString(R.string.ss_type_key), this.type);
            savedInstanceState.putString(this.getString(R.string.ss_size_key), this.size);
            savedInstanceState.putString(this.getString(R.string.ss_shape_key), this.shape);
            savedInstanceState.putString(this.getString(R.string.ss_color_key), this.color);
            savedInstanceState.putString(this.getString(R.string.ss_pattern_key), this.pattern);
        }
    }

    /**
     * Each pair of items shows only the action that switches to the other state, for example
     * "gallery" while the list is showing. If viewStyle is empty, every item keeps its visibility
     * from the menu resource.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        this.getActivity().getMenuInflater().inflate(R.menu.search, menu);

        if (!TextUtils.isEmpty(this.viewStyle))
        {
            if (this.galleryEnabled)
            {
                if (this.viewStyle.equals("MyListStyle_List"))
                {
                    menu.findItem(R.id.menu_view_gallery).setVisible(true);
                    menu.findItem(R.id.menu_view_list).setVisible(false);
                }
                else
                {
                    menu.findItem(R.id.menu_view_gallery).setVisible(false);
                    menu.findItem(R.id.menu_view_list).setVisible(true);
                }
            }
            else
            {
                menu.findItem(R.id.menu_view_gallery).setVisible(false);
                menu.findItem(R.id.menu_view_list).setVisible(false);
            }

            // canCompare is set by the most recent query; loadListView invalidates the menu at its
            // end, so this method runs again once the value is known.
            if (this.canCompare)
            {
                if (this.compareOn)
                {
                    menu.findItem(R.id.menu_compare_off).setVisible(true);
                    menu.findItem(R.id.menu_compare_on).setVisible(false);
                }
                else
                {
                    menu.findItem(R.id.menu_compare_off).setVisible(false);
                    menu.findItem(R.id.menu_compare_on).setVisible(true);
                }
            }
            else
            {
                menu.findItem(R.id.menu_compare_off).setVisible(false);
                menu.findItem(R.id.menu_compare_on).setVisible(false);
            }

            if (this.isCollapsed)
            {
                menu.findItem(R.id.menu_view_collapsed).setVisible(false);
                menu.findItem(R.id.menu_view_expanded).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.menu_view_collapsed).setVisible(true);
                menu.findItem(R.id.menu_view_expanded).setVisible(false);
            }

            // Clearing history is offered only for global searches.
            if (!TextUtils.isEmpty(this.searchType) && this.searchType.equals("SearchType_Global"))
                menu.findItem(R.id.menu_clear_search).setVisible(true);
            else
                menu.findItem(R.id.menu_clear_search).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Every selection, including an unknown item, ends by rebuilding the menu, so visibility
     * follows the state the switch just changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_view_gallery)
        {
            switchToGalleryView();
        }
        else if (item.getItemId() == R.id.menu_view_list)
        {
            switchToListView();
        }
        else if (item.getItemId() == R.id.menu_compare_on)
        {
            switchComparisonOn();
        }
        else if (item.getItemId() == R.id.menu_compare_off)
        {
            switchComparisonOff();
        }
        else if (item.getItemId() == R.id.menu_view_collapsed)
        {
            this.switchCollapsed(true);
        }
        else if (item.getItemId() == R.id.menu_view_expanded)
        {
            this.switchCollapsed(false);
        }
        else if (item.getItemId() == R.id.menu_clear_search)
        {
            // History is cleared only when OK is pressed; cancel just closes the dialog.
            new AlertDialog.Builder(this.getActivity())
                .setTitle("Clear SearchFragment History")
                .setMessage("Are you sure you want to clear your search history?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The authority and mode have to match the suggestions provider's own
                        // settings, or the history in that provider is not the one cleared.
                        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SearchFragment.this.getActivity(), SearchFragment.this.getString(R.string.search_provider_authority), SearchProvider.MODE);
                        suggestions.clearHistory();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        }

        // Rebuilds the menu so it shows the state the selected item just set.
        this.getActivity().invalidateOptionsMenu();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The display activities are started with HOME_INTENT as the request code; when one also
     * returns HOME_INTENT as its result, this fragment pops itself off the back stack.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == GlobalCodes.HOME_INTENT && resultCode == GlobalCodes.HOME_INTENT)
            this.getActivity().getSupportFragmentManager().popBackStack();

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before the list exists the toggle is ignored and compareOn keeps its value, so the menu goes
     * on showing the same item.
     */
    private void switchComparisonOn()
    {
        if (this.adapter == null || this.listView == null)
            return;

        this.compareOn = true;
        this.updateListView();
    }

    private void switchComparisonOff()
    {
        if (this.adapter == null || this.listView == null)
            return;

        this.compareOn = false;
        this.updateListView();
    }

    /**
     * The style is stored with commit, which writes at once, whereas switchCollapsed uses apply.
     */
    private void switchToGalleryView()
    {
        this.viewStyle = "MyListStyle_Gallery";

        SharedPreferences.Editor edit = PreferenceHelper.getPreferences(this.getActivity()).edit();
        edit.putString("MyListStyle", this.viewStyle);
        edit.commit();

        this.getActivity().invalidateOptionsMenu();

        this.updateListView();
    }

    private void switchToListView()
    {
        this.viewStyle = "MyListStyle_List";

        SharedPreferences.Editor edit = PreferenceHelper.getPreferences(this.getActivity()).edit();
        edit.putString("MyListStyle", this.viewStyle);
        edit.commit();

        this.getActivity().invalidateOptionsMenu();

        this.updateListView();
    }

    /**
     * Stores the new state, refreshes the menu so the opposite item shows, and rebuilds the list
     * with the header layout that matches.
     */
    private void switchCollapsed(boolean state)
    {
        this.isCollapsed = state;

        PreferenceHelper.getPreferences(this.getActivity()).edit().putBoolean("MyListCollapsed", state).apply();

        this.getActivity().invalidateOptionsMenu();

        this.updateListView();
    }

	/**
	 * Builds and runs the SQL for the current search type and returns the cursor with its id list,
	 * or null for types that have no branch. Column names come from the language record, so the
	 * same query works for each language's columns. Result columns are _id, name, family and
	 * scientific name, then Thumbnail in the list style, then Status when a location is set. As
	 * side effects it sets embeddedIcons and canCompare and replaces the indexes field.
	 */
	private QueryResult getQueryCursor(String filter)
    {
        Cursor cursor = null;
        LanguageRecord lRec = DataUtils.getLanguageRecord(this.getActivity());
        LocationRecord state = com.jalnorel.sibleybirds.util.DataUtils.getLocationRecord(this.getActivity());
        String name = lRec.getName();
        String family = lRec.getTaxonomicFamily();
        String scientific = lRec.getScientificName();
        String where = "";
        String columns = "";

        // Escape quotes so typed filter text stays inside the SQL string literals
        if (filter != null)
            filter = filter.replace("'", "''");

        // Alphabetic searches group by the alphabetic family column instead of the taxonomic one.
        if (this.searchType.equals("SearchType_Alphabetic"))
            family = lRec.getAlphabeticFamily();

        // Non-smart searches build the where text directly; the smart branch collects its own
        // conditions further down.
        if (!this.searchType.equals("SearchType_Smart"))
        {
            // With a location, only birds that have a row for that state are kept, and the Status
            // column is selected so the adapters can show a banner. Example: a state id of 12
            // gives "WHERE (sd.State = 12)".
            if (state != null)
            {
                where = String.format(Locale.ENGLISH, " INNER JOIN BirdStateData sd ON m._id = sd.ID WHERE (sd.State = %s) ", state.getID());
                columns = ", sd.Status ";
            }

            // A clause starts with WHERE when nothing came before it and with AND otherwise.
            // Example: filter "owl" with state 12 appends " AND ((name LIKE '%owl%') OR (family
            // LIKE '%owl%') OR (BandingCode LIKE '%owl%'))", where each %% in the format becomes
            // one %.
            if (!TextUtils.isEmpty(filter))
            {
                if (TextUtils.isEmpty(where))
                    where = String.format(Locale.ENGLISH, " WHERE ((%s LIKE '%%%s%%') OR (%s LIKE '%%%s%%') OR (BandingCode LIKE '%%%s%%')) ", name, filter, family, filter, filter);
                else
                    where += String.format(Locale.ENGLISH, " AND ((%s LIKE '%%%s%%') OR (%s LIKE '%%%s%%') OR (BandingCode LIKE '%%%s%%')) ", name, filter, family, filter, filter);
            }

            // Example: relatedIds " 3, 17" becomes "m._id IN (3,17)".
            if (!TextUtils.isEmpty(this.relatedIds))
            {
                String ids = toIdList(this.relatedIds);

                if (TextUtils.isEmpty(where))
                    where = String.format(Locale.ENGLISH, " WHERE (m._id IN (%s)) ", ids);
                else
                    where += String.format(Locale.ENGLISH, " AND (m._id IN (%s)) ", ids);
            }
        }

        // Alphabetic results use DISTINCT and sort by family and then name, so the family headers
        // come out in order.
        if (this.searchType.equals("SearchType_Alphabetic"))
        {
            // Only the list style selects Thumbnail; the gallery omits it, which is why the
            // gallery reads Status at index 4.
            if (this.viewStyle.equals("MyListStyle_List"))
                cursor = DataUtils.getGlobalDatabaseHelper(this.getActivity()).getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT DISTINCT m._id, m.%s, m.%s, m.%s, m.Thumbnail " + columns + "FROM Master m %s ORDER BY m.%s, m.%s", name, family, scientific, where, family, name), null);
            else
                cursor = DataUtils.getGlobalDatabaseHelper(this.getActivity()).getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT DISTINCT m._id, m.%s, m.%s, m.%s " + columns + "FROM Master m %s ORDER BY m.%s, m.%s", name, family, scientific, where, family, name), null);

            this.embeddedIcons = true;
            this.canCompare = true;
        }
        else if (this.searchType.equals("SearchType_Taxonomic"))
        {
            if (this.viewStyle.equals("MyListStyle_List"))
                cursor = DataUtils.getGlobalDatabaseHelper(this.getActivity()).getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT m._id, m.%s, m.%s, m.%s, m.Thumbnail " + columns + "FROM Master m %s ORDER BY m.TaxonomicNumber", name, family, scientific, where), null);
            else
                cursor = DataUtils.getGlobalDatabaseHelper(this.getActivity()).getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT m._id, m.%s, m.%s, m.%s " + columns + "FROM Master m %s ORDER BY m.TaxonomicNumber", name, family, scientific, where), null);

            this.embeddedIcons = true;
            this.canCompare = true;
        }
        else if (this.searchType.equals("SearchType_Related"))
        {
            if (this.viewStyle.equals("MyListStyle_List"))
                cursor = DataUtils.getGlobalDatabaseHelper(this.getActivity()).getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT m._id, m.%s, m.%s, m.%s, m.Thumbnail " + columns + "FROM Master m %s ORDER BY m.TaxonomicNumber", name, family, scientific, where), null);
            else
                cursor = DataUtils.getGlobalDatabaseHelper(this.getActivity()).getDatabase().rawQuery(String.format(Locale.ENGLISH, "SELECT m._id, m.%s, m.%s, m.%s " + columns + "FROM Master m %s ORDER BY m.TaxonomicNumber", name, family, scientific, where), null);

            this.embeddedIcons = true;
            this.canCompare = false;
        }
        else if (this.searchType.equals("SearchType_Smart"))
        {
            // Collects every test in a list and joins them with AND at the end, so each chosen
            // setting narrows the result.
            String unit;
            StringBuilder query = new StringBuilder();
            ArrayList<String> conditions = new ArrayList<String>();

            // Here the where text holds only the join, and the state test becomes the first
            // condition.
            if (state != null)
            {
                where = String.format(Locale.ENGLISH,  " INNER JOIN BirdStateData sd ON m._id = sd.ID ");
                conditions.add(String.format(Locale.ENGLISH, "(sd.State = %s)", state.getID()));
                unit = "";

                // %tb with Locale.ENGLISH gives the abbreviated English month name, which is used
                // as a column of the state data; for example, month 0 gives "Jan". With -1 the
                // current month is used.
                if (!TextUtils.isEmpty(this.statusMonth))
                {
                    int month = Integer.parseInt(this.statusMonth);
                    Calendar calendar = Calendar.getInstance();

                    if (month > -1)
                        calendar.set(Calendar.MONTH, month);

                    unit = String.format(Locale.ENGLISH, "%tb", calendar);
                }

                // There are three cases. With status 3 and month 4 the condition is "sd.[May]
                // BETWEEN 1 AND 3". With status alone it is "sd.Status <= 3". With the month alone
                // the upper bound is 5. Without a location none of them is added.
                if (!TextUtils.isEmpty(this.status) && !TextUtils.isEmpty(this.statusMonth))
                    conditions.add(String.format(Locale.ENGLISH, "(sd.[%s] BETWEEN 1 AND %d)", unit, Integer.parseInt(this.status.trim())));
                else if (!TextUtils.isEmpty(this.status))
                    conditions.add(String.format(Locale.ENGLISH, "(sd.Status <= %d)", Integer.parseInt(this.status.trim())));
                else if (!TextUtils.isEmpty(this.statusMonth))
                    conditions.add(String.format(Locale.ENGLISH, "(sd.[%s] BETWEEN 1 AND %s)", unit, 5));

                // The Status column is selected only when a location join is present.
                columns = ", sd.Status ";
            }

            // Unlike the other branches, the smart filter needs BandingCode to equal the text
            // exactly rather than contain it.
            if (!TextUtils.isEmpty(filter))
                conditions.add(String.format(Locale.ENGLISH, "((%s LIKE '%%%s%%') OR (%s LIKE '%%%s%%') OR (BandingCode = '%s'))", name, filter, family, filter, filter));

            // The SELECT is built without WHERE; the conditions are added after all the settings
            // have been turned into tests.
            if (this.viewStyle.equals("MyListStyle_List"))
                query.append(String.format(Locale.ENGLISH, "SELECT m._id, m.%s, m.%s, m.%s, m.Thumbnail " + columns + "FROM Master m %s ", name, family, scientific, where));
            else
                query.append(String.format(Locale.ENGLISH, "SELECT m._id, m.%s, m.%s, m.%s " + columns + "FROM Master m %s ", name, family, scientific, where));

            // The split uses an escaped dot, because split takes a regex. Example: "Col.Red"
            // becomes ("Col" LIKE '%Red%'); a value with no dot, or with more than one, is
            // dropped.
            if (!TextUtils.isEmpty(this.habit))
            {
                String[] parts = this.habit.split("\\.");

                if (parts.length == 2)
                    conditions.add(String.format(Locale.ENGLISH, "(%s LIKE '%%%s%%')", quoteIdentifier(parts[0]), quoteLiteral(parts[1])));
            }

            // The column part of the setting is ignored and BirdType is always the one searched.
            if (!TextUtils.isEmpty(this.type))
            {
                String[] parts = this.type.split("\\.");

                if (parts.length == 2)
                    conditions.add(String.format(Locale.ENGLISH, "([BirdType] LIKE '%%%s%%')", quoteLiteral(parts[1])));
            }

            if (!TextUtils.isEmpty(this.size))
                conditions.add(String.format(Locale.ENGLISH, "([BirdSize] LIKE '%%%s%%')", quoteLiteral(this.size)));

            // Each entry becomes its own AND condition, so a bird must match every chosen shape;
            // colors and patterns below work the same way.
            if (!TextUtils.isEmpty(this.shape))
            {
                String[] shapes = this.shape.split(ExpandableListPreference.SEPARATOR);

                for (String entry : shapes)
                {
                    String[] parts = entry.split("\\.");

                    if (parts.length == 2)
                        conditions.add(String.format(Locale.ENGLISH, "(%s LIKE '%%%s%%')", quoteIdentifier(parts[0]), quoteLiteral(parts[1])));
                }
            }

            if (!TextUtils.isEmpty(this.color))
            {
                String[] colors = this.color.split(ExpandableListPreference.SEPARATOR);

                for (String entry : colors)
                {
                    String[] parts = entry.split("\\.");

                    if (parts.length == 2)
                        conditions.add(String.format(Locale.ENGLISH, "(%s LIKE '%%%s%%')", quoteIdentifier(parts[0]), quoteLiteral(parts[1])));
                }
            }

            if (!TextUtils.isEmpty(this.pattern))
            {
                String[] patterns = this.pattern.split(ExpandableListPreference.SEPARATOR);

                for (String entry : patterns)
                {
                    String[] parts = entry.split("\\.");

                    if (parts.length == 2)
                        conditions.add(String.format(Locale.ENGLISH, "(%s LIKE '%%%s%%')", quoteIdentifier(parts[0]), quoteLiteral(parts[1])));
                }
            }

            // With no conditions the query has no WHERE and returns every bird.
            if (conditions.size() > 0)
                query.append(String.format("WHERE %s", StringUtils.join(conditions, " AND ")));

            query.append(" ORDER BY TaxonomicNumber");

            cursor = DataUtils.getGlobalDatabaseHelper(this.getContext()).getDatabase().rawQuery(query.toString(), null);

            this.embeddedIcons = true;
            this.canCompare = true;
        }
        else
        {
            // Returning null makes loadListView stop before it touches the current cursor or
            // adapter.
            return null;
        }

        // Reads column 0 (_id) of every row into a new list, then moves back to the first row so
        // the adapter starts from the top. An empty cursor gives an empty list.
        if (cursor != null)
        {
            this.indexes = new ArrayList<Integer>();
            cursor.moveToFirst();

            while (!cursor.isAfterLast())
            {
                this.indexes.add(cursor.getInt(0));
                cursor.moveToNext();
            }

            cursor.moveToFirst();
        }

        return new QueryResult(cursor, this.indexes);
    }

    /**
     * Doubles single quotes so the value stays inside a SQL string literal; for example, it's
     * becomes it''s.
     */
    private static String quoteLiteral(String value)
    {
        return value.replace("'", "''");
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b",
     * which SQL reads as one column name.
     */
    private static String quoteIdentifier(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Trims each entry and parses it as a long before printing it back, so only numbers reach the
     * IN clause; an empty entry, as in "3,,4", throws NumberFormatException.
     */
    private static String toIdList(String ids)
    {
        ArrayList<String> values = new ArrayList<String>();

        for (String id : ids.split(","))
            values.add(String.valueOf(Long.parseLong(id.trim())));

        return TextUtils.join(",", values);
    }

    /**
     * Sets the action bar title from the search type and the subtitle from the row count of the
     * current cursor, prefixed by the location name when one is chosen.
     */
    private void updateTitle()
    {
        // Leaves early when the fragment is not attached, since resource lookups need an attached
        // context.
        if (!this.isAdded())
            return;

        String title = "";

        if (this.searchType.equals("SearchType_Taxonomic"))
            title = this.getResources().getString(R.string.activity_taxonomic_search);
        else if (this.searchType.equals("SearchType_Alphabetic"))
            title = this.getResources().getString(R.string.activity_alphabetic_search);
        else if (this.searchType.equals("SearchType_Related"))
            title = this.getResources().getString(R.string.activity_related_search);
        else if (this.searchType.equals("SearchType_Smart"))
            title = this.getResources().getString(R.string.activity_smart_search);
        else if (this.searchType.equals("SearchType_Global"))
            title = this.getResources().getString(R.string.act_globalsearch_title);
        else if (this.searchType.equals("SearchType_Override"))
            title = this.getResources().getString(R.string.act_globalsearch_title);

        LocationRecord loc = com.jalnorel.sibleybirds.util.DataUtils.getLocationRecord(this.getActivity());
        // Example: with a location named L and 42 rows, the subtitle reads "L - 42 " followed by
        // the entity name and "(s)".
        String count = loc != null
            ? String.format(Locale.ENGLISH, "%s - %d %s(s)", loc.getName(), this.cursor.getCount(), this.getString(R.string.entity_name))
            : String.format(Locale.ENGLISH, "%d %s(s)", this.cursor.getCount(), this.getString(R.string.entity_name));

        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(title);
        ((AppCompatActivity)this.getActivity()).getSupportActionBar().setSubtitle(count);
    }

    /**
     * Shows the "no results" text in place of the list when the current cursor is empty, and the
     * list otherwise.
     */
    private void updateDisplay()
    {
        boolean hasItems = this.cursor.getCount() > 0;

        this.view.findViewById(R.id.search_failed_textview).setVisibility(!hasItems ? View.VISIBLE : View.GONE);
        this.view.findViewById(R.id.search_list).setVisibility(hasItems ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds everything with the current settings; unlike updateListView, it does not restore
     * the scroll position.
     */
    public void refresh()
    {
        this.loadListView(this.query);
    }

    /**
     * Rebuilds the cursor, the adapter and all listeners for the current view style and compare
     * mode. The argument is not used; the query runs on the filter field. Each call replaces the
     * text watcher of the EditText and closes the cursor of the list it replaces.
     */
    private void loadListView(String filter)
    {
        // heldPosition is a final two-slot array so the listeners created in this call can change
        // it; -1 marks an empty slot. Each rebuild starts a new array, so a half-chosen pair is
        // lost.
        try
        {
            final int[] heldPosition = new int[2];
            heldPosition[0] = -1;
            heldPosition[1] = -1;

            // The query runs before anything is replaced, so a null result leaves the previous
            // list and cursor in place.
            QueryResult qResult = this.getQueryCursor(this.filter);

            if (qResult == null)
                return;

            // The old cursor is closed only once a new one exists.
            if (this.cursor != null)
                this.cursor.close();

            this.indexes = qResult.Indexes;
			this.cursor = qResult.Cursor;
            final Button clearButton = (Button) this.view.findViewById(R.id.search_filter_clear_button);

            // Both helpers read this.cursor, so they must run after the field is assigned.
            this.updateTitle();
            this.updateDisplay();

			final FastScrollView fsv = (FastScrollView) this.view.findViewById(R.id.fast_scroll_view);
			fsv.setFastScrollEnabled(true);
			fsv.setAlwaysShow(true);

            this.listView = (PinnedListView) this.view.findViewById(R.id.search_list);

            final EditText filterEditText = (EditText) this.view.findViewById(R.id.search_filter_edittext);
            // Removes the watcher from the previous build before adding a new one.
            filterEditText.removeTextChangedListener(this.filterWatcher);
            this.filterWatcher = new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable s)
                {
                    String filter = s.toString();

                    // Hands the text to the adapter's filter, which ends in the
                    // FilterQueryProvider set below and replaces the cursor.
                    SearchFragment.this.adapter.getFilter().filter(filter);

                    // The clear button shows only while there is filter text.
                    clearButton.setVisibility(TextUtils.isEmpty(filter) ? View.GONE : View.VISIBLE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            };
            filterEditText.addTextChangedListener(this.filterWatcher);

            clearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Setting empty text fires the watcher, which runs an empty filter and hides
                    // the button.
                    filterEditText.setText("");
                }
            });

            LocationRecord loc = com.jalnorel.sibleybirds.util.DataUtils.getLocationRecord(this.getActivity());

            // The column indexes follow the layout getQueryCursor produces: 1 name, 2 family, 3
            // scientific name, and 5 Status as the banner when a location is set. Group rows show
            // the family first.
            if (this.viewStyle.equals("MyListStyle_List"))
            {
                PinnedGroupAdapterLayout parentLayout, childLayout;

                if (loc != null)
                {
                    parentLayout = new PinnedGroupAdapterLayout(R.layout.group_icon_list_item, R.layout.group_icon_list_item_multi, R.layout.group_icon_list_item_collapsed,
                        new String[] { this.cursor.getColumnName(2), this.cursor.getColumnName(1), this.cursor.getColumnName(3), this.cursor.getColumnName(5)},
                        new int[] { R.id.text, R.id.text2, R.id.text3, R.id.banner });

                    childLayout = new PinnedGroupAdapterLayout(R.layout.icon_list_item, R.layout.icon_list_item_multi, R.layout.icon_list_item_collapsed,
                        new String[] { this.cursor.getColumnName(1), this.cursor.getColumnName(3), this.cursor.getColumnName(5)},
                        new int[] { R.id.text1, R.id.text2, R.id.banner });
                }
                else
                {
                    parentLayout = new PinnedGroupAdapterLayout(R.layout.group_icon_list_item, R.layout.group_icon_list_item_multi, R.layout.group_icon_list_item_collapsed,
                            new String[] { this.cursor.getColumnName(2), this.cursor.getColumnName(1), this.cursor.getColumnName(3)},
                            new int[] { R.id.text, R.id.text2, R.id.text3 });

                    childLayout = new PinnedGroupAdapterLayout(R.layout.icon_list_item, R.layout.icon_list_item_multi, R.layout.icon_list_item_collapsed,
                            new String[] { this.cursor.getColumnName(1), this.cursor.getColumnName(3)},
                            new int[] { R.id.text1, R.id.text2 });
                }

                this.adapter = new PinnedIconGroupListAdapter(this.getActivity(), this.cursor, 4, 2, R.id.icon, parentLayout, childLayout, true, this.embeddedIcons, this.isCollapsed);
                // Collapsed lists use the plain section header and expanded ones the colored one.
                this.listView.setHeaderLayout(this.isCollapsed ? R.layout.list_section : R.layout.list_section_colored);
                this.listView.setAdapter(this.adapter);
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The count is taken after this click. At one checked item the position is
                        // held; at two the pair is sent to the comparison screen, both rows are
                        // unchecked and the slots are cleared. Example: checking rows 3 and then 7
                        // sends Index1 3 and Index2 7.
                        if (adapter.isMultipleChoice())
                        {
                            switch (UIUtils.getCheckItemIds(adapter, listView).length)
                            {
                                case 1:
                                    heldPosition[0] = position;
                                    break;
                                case 2:
                                    heldPosition[1] = position;

                                    if (heldPosition[0] != -1 && heldPosition[1] != -1)
                                    {
                                        Bundle bundle = new Bundle();
                                        bundle.putIntegerArrayList("Indexes", SearchFragment.this.indexes);
                                        bundle.putInt("Index1", heldPosition[0]);
                                        bundle.putInt("Index2", heldPosition[1]);

                                        Intent intent = new Intent(SearchFragment.this.getActivity(), DisplayComparisonActivity.class);
                                        intent.putExtras(bundle);

                                        listView.setItemChecked(heldPosition[0], false);
                                        listView.setItemChecked(heldPosition[1], false);

                                        heldPosition[0] = -1;
                                        heldPosition[1] = -1;

                                        adapter.clearCheckedItems();

                                        SearchFragment.this.startActivityForResult(intent, GlobalCodes.HOME_INTENT);
                                    }
                                    break;
                            }
                        }
                        else if (SearchFragment.this.searchType.equals("SearchType_Related"))
                        {
                            Bundle bundle = new Bundle();
                            // Puts the related species at the front of a copy of the id list. Every
                            // result then sits one slot later, which is why Index1 is position + 1
                            // and Index2 is 0. The shared list itself stays as the rows are.
                            ArrayList<Integer> indexes = new ArrayList<Integer>(SearchFragment.this.indexes);
                            indexes.add(0, SearchFragment.this.related);
                            bundle.putIntegerArrayList("Indexes", indexes);
                            bundle.putInt("Index1", position + 1);
                            bundle.putInt("Index2", 0);

                            Intent intent = new Intent(SearchFragment.this.getActivity(), DisplayComparisonActivity.class);
                            intent.putExtras(bundle);

                            listView.setItemChecked(heldPosition[0], false);
                            listView.setItemChecked(heldPosition[1], false);

                            heldPosition[0] = -1;
                            heldPosition[1] = -1;

                            adapter.clearCheckedItems();

                            SearchFragment.this.startActivityForResult(intent, GlobalCodes.HOME_INTENT);
                        }
                        else
                        {
                            // The tapped position indexes into indexes, so the detail screen can
                            // find the row's id.
                            Bundle bundle = new Bundle();
                            bundle.putIntegerArrayList("Indexes", SearchFragment.this.indexes);
                            bundle.putInt("Index", position);

                            Intent intent = new Intent(SearchFragment.this.getActivity(), DisplayActivity.class);
                            intent.putExtras(bundle);
                            SearchFragment.this.startActivityForResult(intent, GlobalCodes.HOME_INTENT);
                        }
                    }
                });
            }
            else
            {
                // Tiles are sized from the screen width: four columns when the smallest width is
                // 600dp or more, three otherwise. Example: if the 12dp margin comes to 36px on a
                // screen 1080px wide, each tile is (1080 - 108) / 3 = 324px.
                DisplayMetrics metrics = new DisplayMetrics();
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int iWidth = (getResources().getConfiguration().smallestScreenWidthDp >= 600)
                    ? (metrics.widthPixels - (GraphicsUtils.dip(metrics.density, 12) * 4)) / 4
                    : (metrics.widthPixels - (GraphicsUtils.dip(metrics.density, 12) * 3)) / 3;
                PinnedGroupAdapterLayout parentLayout, childLayout;

                // The gallery query has no Thumbnail column, so Status is column 4 here; group
                // rows show only the family.
                if (loc != null)
                {
                    parentLayout = new PinnedGroupAdapterLayout(R.layout.gallery_group_list_item, R.layout.gallery_group_list_item, R.layout.gallery_group_list_item_collapsed,
                        new String[] { this.cursor.getColumnName(2) },
                        new int[] { R.id.text });

                    childLayout = new PinnedGroupAdapterLayout(R.layout.gallery_list_item, R.layout.gallery_list_item_multi, R.layout.gallery_list_item_collapsed,
                        new String[] { this.cursor.getColumnName(1), this.cursor.getColumnName(3), this.cursor.getColumnName(4)},
                        new int[] { R.id.text1, R.id.text2, R.id.banner });
                }
                else
                {
                    parentLayout = new PinnedGroupAdapterLayout(R.layout.gallery_group_list_item, R.layout.gallery_group_list_item, R.layout.gallery_group_list_item_collapsed,
                        new String[] { this.cursor.getColumnName(2) },
                        new int[] { R.id.text });

                    childLayout = new PinnedGroupAdapterLayout(R.layout.gallery_list_item, R.layout.gallery_list_item_multi, R.layout.gallery_list_item_collapsed,
                        new String[] { this.cursor.getColumnName(1), this.cursor.getColumnName(3)},
                        new int[] { R.id.text1, R.id.text2});
                }

                this.adapter = new PinnedResourceImageAdapter(this.getActivity(), this.cursor, 2, R.id.layout , R.id.image, R.id.check,
                    R.drawable.ic_placeholder, parentLayout, childLayout, iWidth, true, "I", this.isCollapsed);
                this.listView.setAdapter(this.adapter);
                // The first check fills slot 0, and a check on a different child fills slot 1 and
                // opens the comparison with both child indexes. An uncheck empties slot 1 if it is
                // filled, otherwise slot 0.
                this.adapter.setItemCheckedListener(new RootListAdapter.ItemCheckedListener()
                {
                    @Override
                    public void itemCheckedChanged(int groupIndex, int childIndex, boolean checked)
                    {
                        if (checked)
                        {
                            if (heldPosition[0] == -1)
                            {
                                heldPosition[0] = childIndex;
                            }
                            else if (heldPosition[0] != -1 && childIndex != heldPosition[0])
                            {
                                heldPosition[1] = childIndex;

                                Bundle bundle = new Bundle();
                                bundle.putIntegerArrayList("Indexes", SearchFragment.this.indexes);
                                bundle.putInt("Index1", heldPosition[0]);
                                bundle.putInt("Index2", heldPosition[1]);

                                Intent intent = new Intent(SearchFragment.this.getActivity(), DisplayComparisonActivity.class);
                                intent.putExtras(bundle);

                                heldPosition[0] = -1;
                                heldPosition[1] = -1;

                                adapter.clearCheckedItems();

                                SearchFragment.this.startActivityForResult(intent, GlobalCodes.HOME_INTENT);
                            }
                        }
                        else
                        {
                            if (heldPosition[1] != -1)
                                heldPosition[1] = -1;
                            else
                                heldPosition[0] = -1;
                        }
                    }
                });

                // Taps in the gallery use childIndex where the list uses its position; the related
                // and detail cases otherwise match the list handler.
                this.adapter.setItemTapListener(new RootListAdapter.ItemTapListener()
                {
                    @Override
                    public void itemTapped(int groupIndex, int childIndex)
                    {
                        if (SearchFragment.this.searchType.equals("SearchType_Related"))
                        {
                            Bundle bundle = new Bundle();
                            // Same front insertion as the list-view tap handler: the related
                            // species becomes slot 0 of a copy of the id list and the tapped child
                            // is read at childIndex + 1.
                            ArrayList<Integer> indexes = new ArrayList<Integer>(SearchFragment.this.indexes);
                            indexes.add(0, SearchFragment.this.related);
                            bundle.putIntegerArrayList("Indexes", indexes);
                            bundle.putInt("Index1", childIndex + 1);
                            bundle.putInt("Index2", 0);

                            Intent intent = new Intent(SearchFragment.this.getActivity(), DisplayComparisonActivity.class);
                            intent.putExtras(bundle);

                            listView.setItemChecked(heldPosition[0], false);
                            listView.setItemChecked(heldPosition[1], false);

                            heldPosition[0] = -1;
                            heldPosition[1] = -1;

                            adapter.clearCheckedItems();

                            SearchFragment.this.startActivityForResult(intent, GlobalCodes.HOME_INTENT);
                        }
                        else
                        {
                            Bundle bundle = new Bundle();
                            bundle.putIntegerArrayList("Indexes", SearchFragment.this.indexes);
                            bundle.putInt("Index", childIndex);

                            Intent intent = new Intent(SearchFragment.this.getActivity(), DisplayActivity.class);
                            intent.putExtras(bundle);
                            SearchFragment.this.startActivityForResult(intent, GlobalCodes.HOME_INTENT);
                        }
                    }
                });
            }

            // Compare mode lets the list hold several checked rows; otherwise the list keeps at
            // most one.
            if (this.compareOn)
            {
                this.adapter.setMultipleChoice(true);
                this.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            else
            {
                this.adapter.setMultipleChoice(false);
                this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            // Stores the constraint in the filter field so later rebuilds keep it, and swaps in
            // the new cursor and id list so the title and tap handlers see the filtered rows.
            this.adapter.setFilterQueryProvider(new FilterQueryProvider()
            {
                @Override
                public Cursor runQuery(CharSequence constraint)
                {
                    SearchFragment.this.filter = constraint.toString();
                    QueryResult qResult = SearchFragment.this.getQueryCursor(SearchFragment.this.filter);
                    SearchFragment.this.indexes = qResult.Indexes;
                    SearchFragment.this.cursor = qResult.Cursor;

                    return SearchFragment.this.cursor;
                }
            });

            // Runs when the adapter takes a new cursor, for example after filtering; it refreshes
            // the count, the empty text and the fast-scroll sections.
            this.adapter.setCursorChangedListener(new RootListAdapter.CursorChangedListener()
            {
                @Override
                public void cursorChanged()
                {
                    SearchFragment.this.updateTitle();
                    SearchFragment.this.updateDisplay();
                    fsv.updateSections(true);
                }
            });

			// Sections for the first cursor; later cursors are handled by the listener above.
			fsv.updateSections(true);

			// Rebuilds the menu so that canCompare and viewStyle, as set by this query, are shown.
			this.getActivity().invalidateOptionsMenu();
        }
        catch (SQLException ex)
        {
            // On a database error the trace is printed and the method ends; fields assigned before
            // the error keep their new values.
            ex.printStackTrace();
        }
    }

    /**
     * Passes the query field, but loadListView runs on the filter field, so the current filter
     * text is kept.
     */
    private void updateListView()
    {
        this.updateListView(this.query);
    }

    private void updateListView(String filter)
    {
        // Does nothing until loadListView has built the list; a first query that returned null or
        // failed left none.
        if (this.listView == null)
            return;

        // The first visible position is saved before the rebuild and restored after it, so
        // changing style or mode keeps roughly the same scroll place.
        int pos = this.listView.getFirstVisiblePosition();
        this.loadListView(filter);

		this.listView.setSelection(pos);
    }

    /**
     * Carries a cursor and its id list together, so callers replace both fields at once and
     * positions stay in step with ids.
     */
    private class QueryResult
    {
        public Cursor Cursor;
        public ArrayList<Integer> Indexes;

        public QueryResult(Cursor cursor, ArrayList<Integer> indexes)
        {
            this.Cursor = cursor;
            this.Indexes = indexes;
        }
    }
}
