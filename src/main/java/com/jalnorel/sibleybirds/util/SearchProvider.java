/*
 * Supplies search suggestions and suggestion icons. query lists the user's recent searches first,
 * then species whose Name or Country contains the typed text, as rows in a MatrixCursor. Each
 * row's type decides whether selecting it opens that species by id or reruns the search.
 * openAssetFile serves images for content URIs under this authority's /res/ path and hands every
 * other URI to the recent-suggestions base class.
 */
package com.jalnorel.sibleybirds.util;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.jalnorel.core.data.SimpleDataEntity;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SearchProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "com.jalnorel.sibleybirds.util.SearchProvider";
    /**
     * Queries mode records past searches, and 2-lines mode also stores a second line for each
     * entry.
     */
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
    public final static String SEARCH_RECENT = "Search_Recent";
    public final static String SEARCH_SPECIES = "Search_Species";

    /**
     * Column order here must match the array built in createRow, since MatrixCursor fills each row
     * by position.
     */
    private final static String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_SHORTCUT_ID };
    final static String TAG = SearchProvider.class.getSimpleName();

    private String resourceUri;

    public SearchProvider()
    {
        setupSuggestions(AUTHORITY, MODE);

        // A URI ending in /res/42, for example, asks openAssetFile for the "Image" resource at
        // index 0 of entity 42.
        resourceUri = ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/res/";
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        // check if the url belong to us
        if (!uri.toString().startsWith(resourceUri)) return super.openAssetFile(uri, mode);

        // get our parameters
        int ID = Integer.parseInt(uri.getLastPathSegment());
        // If the entity cannot be built or its image descriptor cannot be opened, the base
        // provider handles the URI instead.
        SimpleDataEntity data = null;
        try { data = new SimpleDataEntity(getContext(), ID); }
        catch (Exception ex) { return super.openAssetFile(uri, mode); }
        try { return data.getResourceDescriptor("Image", 0); }
        catch (Exception ex) { return super.openAssetFile(uri, mode); }
    }

    @SuppressWarnings({"TryFinallyCanBeTryWithResources", "TryFinallyCanBeTryWithResources", "RedundantArrayCreation"})
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // selectionArgs[0] carries the typed text. Null or empty text returns null instead of a
        // cursor.
        String query = selectionArgs[0];
        if (query == null || query.length() == 0) return null;

        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        try
        {
            // Results gather in this list and become cursor rows only after both lookups finish,
            // so an exception in either lookup leaves the cursor empty.
            ArrayList<SearchResult> al = new ArrayList<>();

            // Recent-history rows are taken first, so they appear above species matches; column 2
            // holds the query text, which is both the title and the intent data, and the row id is
            // the "_id" column (column 0 is the suggestion format).
            Cursor historyCursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            if (historyCursor != null && historyCursor.getCount() > 0)
            {
                historyCursor.moveToFirst();
                while (!historyCursor.isAfterLast())
                {
                    al.add(new SearchResult(historyCursor.getInt(historyCursor.getColumnIndexOrThrow("_id")), android.R.drawable.ic_menu_recent_history, historyCursor.getString(2), "Recent search", historyCursor.getString(2), SEARCH_RECENT));
                    historyCursor.moveToNext();
                }
            }
            historyCursor.close();

            // The text is wrapped for a contains-match. For example, "owl" becomes "%owl%" and
            // matches any species whose Name or Country includes owl, with results sorted by Name.
            String pattern = "%" + selectionArgs[0] + "%";
            Cursor searchCursor = com.jalnorel.core.util.DataUtils.getGlobalDatabaseHelper(getContext()).getDatabase().rawQuery("SELECT _id, Name, Country FROM Master WHERE Name LIKE ? OR Country LIKE ? ORDER BY Name", new String[] { pattern, pattern });
            if (searchCursor != null && searchCursor.getCount() > 0)
            {
                searchCursor.moveToFirst();
                while (!searchCursor.isAfterLast())
                {
                    // Species rows use the database id twice: as the row id and, as text, in the
                    // intent data carried by the VIEW action.
                    al.add(new SearchResult(searchCursor.getInt(0), android.R.drawable.ic_menu_search, searchCursor.getString(1), searchCursor.getString(2), String.valueOf(searchCursor.getInt(0)), SEARCH_SPECIES));
                    searchCursor.moveToNext();
                }
            }
            searchCursor.close();

            for (SearchResult a: al) cursor.addRow(createRow(a.Id, a.Icon, a.Title, a.SubTitle, a.Parameter, a.Type));
        }
        catch (Exception ex)
        {
            // Errors are logged, and the cursor is returned still empty.
            Log.e(TAG, "Failed to lookup " + selectionArgs[0], ex);
        }
        return cursor;
    }

    /**
     * Plain holder for one suggestion before it becomes a cursor row. Icon holds a drawable
     * resource id.
     */
    private class SearchResult
    {
        public int Id;
        public Object Icon;
        public String Title;
        public String SubTitle;
        public String Parameter;
        public String Type;

        public SearchResult(int id, Object icon, String title, String subTitle, String parameter, String type)
        {
            this.Id = id;
            this.Icon = icon;
            this.Title = title;
            this.SubTitle = subTitle;
            this.Parameter = parameter;
            this.Type = type;
        }
    }

    private Object[] createRow(Integer id, Object icon, String text1, String text2, String intent_data, String type)
    {
        // The shortcut column is set so that no suggestion is saved as a shortcut.
        return new Object[] { id, icon, text1, text2, intent_data, actionFromType(type), SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT };
    }

    private String actionFromType(String type)
    {
        // Only species rows open with VIEW. Recent-search rows and any other type rerun as a
        // SEARCH.
        return (type.equals(SEARCH_SPECIES) ? "android.intent.action.VIEW" : "android.intent.action.SEARCH");
    }
}
