// Stand-in for the support library's SimpleCursorAdapter: the platform's SimpleCursorAdapter under the support name.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

/**
 * Maps cursor columns to views of a row layout. All the work (filtering, cursor changes, binding)
 * is the platform's SimpleCursorAdapter and CursorAdapter.
 */
public class SimpleCursorAdapter extends android.widget.SimpleCursorAdapter
{
	/**
	 * @deprecated as in the support library: this form re-queries the cursor on the UI thread.
	 */
	@Deprecated
	public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
	{
		super(context, layout, c, from, to);
	}

	public SimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags)
	{
		super(context, layout, c, from, to, flags);
	}
}
