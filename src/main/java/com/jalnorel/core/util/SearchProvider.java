/*
 * Builds search suggestions from three sources and serves record images. A query first takes the
 * recent searches stored by the base recent-suggestions provider, then the taxonomic family names
 * that contain the typed text, then the species whose name columns match it. The family list is
 * read once per language and cached. All rows are written to a MatrixCursor laid out as COLUMNS,
 * and actionFromType picks the intent each row fires. URIs under resourceUri are answered with a
 * record's first image resource.
 */
package com.jalnorel.core.util;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.jalnorel.core.R;
import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.data.SimpleDataEntity;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SearchProvider extends SearchRecentSuggestionsProvider {

	/**
	 * Passed to setupSuggestions: recent queries are stored together with a second display line.
	 */
	public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	/**
	 * Also forms the prefix of resourceUri, so image URIs are addressed to this provider.
	 */
	public static final String AUTHORITY = SearchProvider.class.getName();
	static final String TAG = SearchProvider.class.getSimpleName();

	public static final String SEARCH_RECENT = "Search_Recent";
	public static final String SEARCH_TAXONOMY = "Search_Taxonomy";
	public static final String SEARCH_SPECIES = "Search_Species";
	
	/**
	 * Holds one SearchResult per family for the language named in taxonomyCacheLanguage; query
	 * rebuilds it when the current language name differs.
	 */
	private ArrayList<SearchResult> taxonomyResultsCache;
	private String taxonomyCacheLanguage; 
	private String resourceUri;
	

	public SearchProvider() {

		setupSuggestions(AUTHORITY, MODE);
		resourceUri = "content://" + AUTHORITY + "/res/";
	}


	/**
	 * One suggestion row: Parameter becomes the intent data and Type chooses the intent action.
	 */
	private class SearchResult{
		
		public int Id;
		public Object Icon;
		public String Title;
		public String SubTitle;
		public String Parameter;
		public String Type;
		
		public SearchResult(int pId, Object pIcon, String pTitle, String pSubTitle, String pParameter, String pType){
			
			this.Id = pId;
			this.Icon = pIcon;
			this.Title = pTitle;
			this.SubTitle = pSubTitle;
			this.Parameter = pParameter;
			this.Type = pType;
		}
	}


	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException{

		if (uri.toString().startsWith(resourceUri)){

			int recordid = Integer.parseInt(uri.getLastPathSegment());

			SimpleDataEntity record = null;
			byte[] photo = null;
			
			try {
			
				record = new SimpleDataEntity(getContext(), recordid);
				photo = record.getResource("Image", 0);
				return record.getResourceDescriptor("Image", 0);
			}
			catch (Exception e){}
		}			

		return super.openAssetFile(uri, mode);
	}
	
	
	/**
	 * Groups Master by the current language's taxonomic family column and keeps one sorted row per
	 * distinct family, with the family name as both title and intent data.
	 */
	private void cacheTaxonomyResults(){
		
		taxonomyResultsCache = new ArrayList<SearchResult>();
		
		LanguageRecord lr = DataUtils.getLanguageRecord(getContext());
		String langTaxonomic = lr.getTaxonomicFamily();
		taxonomyCacheLanguage = lr.getName();

		Cursor results = DataUtils.getGlobalDatabaseHelper(getContext()).getDatabase().rawQuery(String.format("SELECT _id, %s FROM Master GROUP BY %s ORDER BY %s", langTaxonomic, langTaxonomic, langTaxonomic), null);
		if ((results != null) && (results.getCount() > 0)){

			results.moveToFirst();
			while (!results.isAfterLast()) {
				
				String category = results.getString(1);
				taxonomyResultsCache.add(new SearchResult(results.getInt(0), R.drawable.ic_menu_search, category, "Family", category, SEARCH_TAXONOMY));
				results.moveToNext();
			}
		}

		results.close();
	}


	/**
	 * Synchronized because the provider serves queries on several threads and they share the
	 * family cache.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// The typed text is read from the first selection argument.
		String query = selectionArgs[0];

		// Empty text yields no cursor at all, not an empty one.
		if ((query == null) || (query.length() == 0))
			return null;

		MatrixCursor cursor = new MatrixCursor(COLUMNS);

		try {

			ArrayList<SearchResult> results = new ArrayList<SearchResult>();
			String category = "";
			
			// Column 2 of each recent row is used as both the title and the intent data.
			Cursor recents = super.query(uri, projection, selection, selectionArgs, sortOrder);

			if ((recents != null) && (recents.getCount() > 0)){

				recents.moveToFirst();
				while (!recents.isAfterLast()) {
					
					category = recents.getString(2);							
					results.add(new SearchResult(recents.getInt(recents.getColumnIndexOrThrow("_id")), android.R.drawable.ic_menu_recent_history, category, "Recent search", category, SEARCH_RECENT));
					recents.moveToNext();
				}
			}

			recents.close();

			LanguageRecord lr = DataUtils.getLanguageRecord(getContext());
			String loc = lr.getName();
			String loca = lr.getAlphabeticFamily();
			
			// Rebuilt on first use and whenever the language name no longer matches the cached
			// one.
			if ((taxonomyResultsCache == null) || ((taxonomyResultsCache != null) && (!loc.equalsIgnoreCase(taxonomyCacheLanguage))))
				cacheTaxonomyResults();
				
			if (taxonomyResultsCache != null){
				
				for (SearchResult sr: taxonomyResultsCache) {      
					
					// Case-insensitive substring match: typing "ae" keeps any family whose title
					// contains "ae" or "AE".
					if (sr.Title.toLowerCase().contains(selectionArgs[0].toLowerCase()))
						results.add(sr);
				}
			}
			
			// The search text is bound as a parameter rather than concatenated into the SQL.
			String pattern = "%" + selectionArgs[0] + "%";
			// Matches either the language's name column or its alphabetic column; each species row
			// carries its id as text, so the VIEW intent names the record.
			Cursor species = DataUtils.getGlobalDatabaseHelper(getContext()).getDatabase().rawQuery("SELECT _id, " + loc + ", " + loca + " FROM Master WHERE " + loc + " LIKE ? OR " + loca + " LIKE ? ORDER BY " + loc, new String[] { pattern, pattern });

			if ((species != null) && (species.getCount() > 0)){

				species.moveToFirst();

				while (!species.isAfterLast()) {

					category = species.getString(1);
					results.add(new SearchResult(species.getInt(0), R.drawable.ic_menu_search, category, species.getString(2), String.valueOf(species.getInt(0)), SEARCH_SPECIES));
					species.moveToNext();
				}
			}

			species.close();

			// Rows keep source order: recents, then families, then species.
			for (SearchResult sr: results) {      
				
				cursor.addRow(createRow(sr.Id, sr.Icon, sr.Title, sr.SubTitle, sr.Parameter, sr.Type));				
			}
		}
		catch (Exception e) {
			
			// Rows are added only after every lookup has finished, so a failed lookup returns an
			// empty cursor.
			Log.e(TAG, "Failed to lookup " + query, e);
		}
		
		return cursor;
	}


	private Object[] createRow(Integer id, Object icon, String title, String desc, String intentData, String type) {

		// Values follow the order of COLUMNS, and each row is marked never to become a shortcut.
		return new Object[] { id, icon, title, desc, intentData, actionFromType(type), SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT };
	}


	private static final String[] COLUMNS = { "_id",
			SearchManager.SUGGEST_COLUMN_ICON_1,
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA,
			SearchManager.SUGGEST_COLUMN_INTENT_ACTION,			
			SearchManager.SUGGEST_COLUMN_SHORTCUT_ID 
	};

	private String actionFromType(String type) {

		// Species rows open the record with ACTION_VIEW; recent and family rows run a new search
		// with their text.
		if (type.equals(SEARCH_SPECIES))
			return Intent.ACTION_VIEW;
		else
			return Intent.ACTION_SEARCH;
	}
}
