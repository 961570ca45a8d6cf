/*
 * Queries the app's search suggestion provider through the content resolver after Sample.start. It
 * checks each row's title, subtitle, intent data and action. It also checks that a species'
 * resource descriptor covers the same bytes its direct resource read returns.
 */
package com.jalnorel.sibleybirds;

import android.app.SearchManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.jalnorel.core.data.SimpleDataEntity;
import com.jalnorel.sibleybirds.util.SearchProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The search suggestions, recent queries first, then species whose name or country
 * matches.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest
{
	/**
	 * The standard suggestion query path under the provider's authority.
	 */
	private static final Uri SUGGEST = Uri.parse("content://" + SearchProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

	@Test
	public void suggestionsMergeRecentQueriesAndMatchingSpecies() throws Exception
	{
		MainActivity activity = Sample.start();
		new SearchRecentSuggestions(activity, SearchProvider.AUTHORITY, SearchProvider.MODE).saveRecentQuery("mallard", "Recent");

		List<String> rows = suggest(activity, "mall");
		// Polls up to 50 times, 100 ms apart, until both the recent query and the species row
		// appear.
		for (int i = 0; i < 50 && rows.size() < 2; i++)
		{
			// The recent query is saved on a thread of its own
			Thread.sleep(100);
			rows = suggest(activity, "mall");
		}
		assertEquals(List.of("mallard|Recent search|mallard|android.intent.action.SEARCH",
				"Mallard|Canada, United States, Mexico|6|android.intent.action.VIEW"), rows);

		// A country matches too; names in order
		assertEquals(List.of("American Robin", "Eastern Bluebird", "Hermit Thrush", "Mallard", "Red-tailed Hawk", "Wood Duck"),
				titles(suggest(activity, "Mexico")));
		assertEquals(List.of(), suggest(activity, "xyz"));
		// An empty search text gives a null cursor rather than an empty one.
		assertNull(activity.getContentResolver().query(SUGGEST, null, " ?", new String[] { "" }, null));
	}

	@Test
	public void resourceDescriptorPointsAtTheResourceInTheArchive() throws Exception
	{
		SimpleDataEntity robin = new SimpleDataEntity(Sample.start(), 1);
		AssetFileDescriptor afd = robin.getResourceDescriptor("I", 0);
		ByteBuffer bytes = ByteBuffer.allocate((int) afd.getLength());
		// Reads getLength bytes from the descriptor's file, starting at its offset. They must
		// equal the image resource read directly for species id 1.
		new FileInputStream(afd.getFileDescriptor()).getChannel().read(bytes, afd.getStartOffset());
		afd.close();
		assertArrayEquals(robin.getResource("I", 0), bytes.array());
	}

	private static List<String> suggest(MainActivity activity, String text)
	{
		List<String> rows = new ArrayList<>();
		// The search text goes in as the argument of the " ?" selection; try-with-resources closes
		// the cursor.
		try (Cursor cursor = activity.getContentResolver().query(SUGGEST, null, " ?", new String[] { text }, null))
		{
			while (cursor.moveToNext())
				rows.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
						+ cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)) + "|"
						+ cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)) + "|"
						+ cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
		}
		return rows;
	}

	private static List<String> titles(List<String> rows)
	{
		List<String> titles = new ArrayList<>();
		for (String row : rows)
			titles.add(row.substring(0, row.indexOf('|')));
		return titles;
	}
}
