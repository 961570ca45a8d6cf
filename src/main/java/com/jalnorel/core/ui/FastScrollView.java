package com.jalnorel.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Frame that wraps a list (its child) and gives it a fast-scroll thumb with a section index.
 * The work is handed on to the platform fast scroller of the list, which reads the sections of
 * the list's adapter through SectionIndexer.
 */
public class FastScrollView extends FrameLayout
{
	public FastScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setFastScrollEnabled(boolean enabled)
	{
		// The list must already be a child, or getList() throws.
		getList().setFastScrollEnabled(enabled);
	}

	/**
	 * Keeps the thumb shown instead of fading it out when the list is idle
	 */
	public void setAlwaysShow(boolean alwaysShow)
	{
		getList().setFastScrollAlwaysVisible(alwaysShow);
	}

	/**
	 * Makes the fast scroller read the sections again, after the list got a new adapter or the
	 * adapter a new cursor. The platform scroller keeps the sections it read until the adapter
	 * reports a data change, so the change is reported.
	 * @param notify When true the adapter notifies its observers, the fast scroller among them
	 */
	public void updateSections(boolean notify)
	{
		ListAdapter adapter = getList().getAdapter();

		// Nothing happens with notify false or with an adapter that is not a BaseAdapter.
		if (notify && adapter instanceof BaseAdapter)
			((BaseAdapter) adapter).notifyDataSetChanged();
	}

	/**
	 * Returns the wrapped list: the first child that is a list view.
	 */
	private AbsListView getList()
	{
		// The list is looked up on each call, so a list swapped in later is found. The first list
		// child wins.
		for (int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) instanceof AbsListView)
				return (AbsListView) getChildAt(i);
		}

		throw new IllegalStateException("FastScrollView needs a list view as its child");
	}
}
