package com.jalnorel.core.util;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter that runs the client's query for the constraint on the filter thread and hands the new
 * cursor back to the client on the UI thread.
 */
public class CursorFilter extends Filter
{
	private CursorFilterClient mClient;

	public CursorFilter(CursorFilterClient client)
	{
		mClient = client;
	}

	@Override
	public CharSequence convertResultToString(Object resultValue)
	{
		// Used when a filtered row is turned into text.
		return mClient.convertToString((Cursor) resultValue);
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint)
	{
		// Runs on the filter's worker thread. A null cursor counts as zero results.
		Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);

		FilterResults results = new FilterResults();
		// Only the cursor is handed to publishResults, which runs on the UI thread.
		results.values = cursor;
		results.count = (cursor != null) ? cursor.getCount() : 0;

		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		// The same cursor coming back means nothing changed, so the client is left alone.
		Cursor cursor = (Cursor) results.values;

		// A null result keeps the client's current cursor. CursorAdapter.changeCursor closes the
		// cursor it replaces.
		if (cursor != null && cursor != mClient.getCursor())
			mClient.changeCursor(cursor);
	}

	/**
	 * What a cursor adapter offers the filter; every method is public on CursorAdapter.
	 */
	public interface CursorFilterClient
	{
		CharSequence convertToString(Cursor cursor);
		Cursor runQueryOnBackgroundThread(CharSequence constraint);
		Cursor getCursor();
		void changeCursor(Cursor cursor);
	}
}
