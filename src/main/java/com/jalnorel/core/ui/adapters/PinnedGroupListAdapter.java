/*
 * Splits a cursor's rows into groups by one column and lets subclasses draw a header at the first
 * row of each group and item views elsewhere, with optional collapsing. setupSections walks the
 * cursor once, opening a GroupSection whenever the group value changes (ignoring case), and
 * records each group's start and row count. getView finds a row's section and compares the section
 * start with the position to choose a header or an item. Sections are rebuilt only by
 * setupSections, which updateItems calls, so changeCursor must come before updateItems.
 */
package com.jalnorel.core.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.jalnorel.core.R;
import com.jalnorel.core.ui.PinnedListView;
import com.jalnorel.core.util.CursorFilter;

import java.util.ArrayList;

public abstract class PinnedGroupListAdapter extends SimpleCursorAdapter implements PinnedListView.PinnedHeaderAdapter, Filterable, CursorFilter.CursorFilterClient, RootListAdapter, ListIndexer
{
	private final Context mContext;
	private Cursor mCursor;
	private ArrayList<GroupSection> mSections;
	private int groupIndex;
	private boolean mUseOneIndexPerSection;
	private boolean mShowSectionTotals;
	private boolean mIsMultipleChoice;
	private boolean mIsCollapsible;
	
	protected FilterQueryProvider mFilterQueryProvider;
	protected CursorFilter mCursorFilter;

	public PinnedGroupListAdapter(Context context, Cursor cursor, int groupIndex, PinnedGroupAdapterLayout groupLayout, PinnedGroupAdapterLayout itemLayout, boolean useOneGroupHeaderPerSection)
	{
		this(context, cursor, groupIndex, groupLayout, itemLayout, useOneGroupHeaderPerSection, true, false);
	}
	
	public PinnedGroupListAdapter(Context context, Cursor cursor, int groupIndex, PinnedGroupAdapterLayout groupLayout, PinnedGroupAdapterLayout itemLayout, boolean useOneGroupHeaderPerSection, boolean showSectionTotals, boolean isCollapsible)
	{
		// getView is overridden and never calls the base getView, so the base adapter's own
		// inflation is not used.
		super(context, 0/*IGNORED*/, cursor, itemLayout.From, itemLayout.To, 0);
		mContext = context;
		mCursor = cursor;	
		this.groupIndex = groupIndex;
		mUseOneIndexPerSection = useOneGroupHeaderPerSection;
		mShowSectionTotals = showSectionTotals;
		mIsCollapsible = isCollapsible;
		setupSections();
	}
	
	protected void setupSections()
	{
		if(mCursor == null)
			return;
		
		// Each rebuild discards the previous sections.
		mSections = new ArrayList<GroupSection>();
		GroupSection prevSection = null;
		String last = "";
		// getString reads the row under the cursor, so the walk must start at the first row and
		// advance one row per index.
		mCursor.moveToFirst();
		int sectionStart = 0;
		
		// In this mode startIndex is the section's ordinal rather than its first row. For rows A,
		// A, B, this branch gives starts 0 and 1, while the other branch gives 0 and 2.
		if(mUseOneIndexPerSection)
		{
			int sectionIndex = 0;
			
			for (int i = 0; i < mCursor.getCount(); i++)
			{
				String current = mCursor.getString(groupIndex);
				// The null-aware test lets null values form their own group: a change from null to
				// a value, or from a value to null, opens a section, and consecutive nulls stay in
				// one.
				if (last == null ? current != null : !last.equalsIgnoreCase(current))
				{
					if(prevSection != null)
					{
						// A group's count is set when the next group opens, as the rows since its
						// start: for A, A, B, A's count becomes 2 at i = 2.
						prevSection.setCount((i - sectionStart));
						sectionStart = i;
					}

					prevSection = new GroupSection(current, sectionIndex++, mIsCollapsible); // Default section start index
					mSections.add(prevSection);
					last = current;
				}
				mCursor.moveToNext();
			}
		}
		else
		{
			for (int i = 0; i < mCursor.getCount(); i++)
			{
				String current = mCursor.getString(groupIndex);
				if (last == null ? current != null : !last.equalsIgnoreCase(current))
				{
					if(prevSection != null)
					{
						prevSection.setCount((i - sectionStart));
						sectionStart = i;
					}

					prevSection = new GroupSection(current, i, mIsCollapsible); // Default section start index
					mSections.add(prevSection);
					last = current;
				}
				mCursor.moveToNext();
			}
		}
		
		if(prevSection != null)
		{
			// The last group is closed against the total row count, so B in A, A, B gets 3 - 2 =
			// 1.
			prevSection.setCount(mCursor.getCount() - sectionStart);
		}
	}
	
	public boolean isMultipleChoice()
	{
		return mIsMultipleChoice;
	}
	
	public void setMultipleChoice(boolean multi)
	{
		mIsMultipleChoice = multi;
	}
	
	public boolean isCollapsible()
	{
		return mIsCollapsible;
	}
	
	public void setCollapsible(boolean collapsible)
	{
		mIsCollapsible = collapsible;
	}
		
	@Override
    public void changeCursor(Cursor cursor) 
	{
		// The base adapter closes the previous cursor. Sections are not rebuilt here; updateItems
		// must be called afterwards.
		super.changeCursor(cursor);
		this.mCursor = cursor;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		int section;
		// The cursor is positioned before any hook runs, so the new and bind methods read the row
		// being drawn.
		mCursor.moveToPosition(position);
		if(mSections != null && mSections.size() > 0)
		{
			View view = null;
			section = getSectionForPosition(position);
			final GroupSection header = mSections.get(section);
			
			if (header == null)
			{
				view = getItemView(mCursor, convertView, parent);
			}
			else if (header.startIndex == position)
			{
				if(this.mIsCollapsible && header.isCollapsed())
				{
					view = getGroupCollapsedView(header, mCursor, convertView, parent);
				}
				else
				{
					view = getGroupView(header, mCursor, convertView, parent);
				}
				
				// With collapsing on, the group layout must contain a view with id header, since
				// the listener is set without a null check. A tap flips the section's collapsed
				// flag, and notifyDataSetChanged redraws every row.
				if(view != null && mIsCollapsible)
				{
					final int index = section;
					
					View headerView = view.findViewById(R.id.header);
					headerView.setOnClickListener(new View.OnClickListener()
					{
				        @Override
				        public void onClick(View clickedView)
				        {
				        	mSections.get(index).setCollapsed(!header.isCollapsed());
				        	PinnedGroupListAdapter.this.notifyDataSetChanged();
				        }
				    });
				}
				
			}
			else
			{
				// Rows of a collapsed section still count toward the list and are drawn with the
				// collapsed item view; collapsing swaps their layout rather than removing them.
				if(this.mIsCollapsible && header.isCollapsed())
				{
					view = getItemCollapsedView(mCursor, convertView, parent);
				}
				else
				{
					view = getItemView(mCursor, convertView, parent);
				}
			}
			
			return view;
		}
		else
		{
			return getItemView(mCursor, convertView, parent);
		}
	}
	
	/**
	 * convertView is not passed on in any of these four helpers, so each row is newly inflated by
	 * the subclass hook.
	 */
	protected View getGroupView(GroupSection section, Cursor cursor, View convertView, ViewGroup parent)	
	{		
		View view = newGroupView(mContext, section, cursor, parent);
		bindGroupView(view, section, cursor);
		return view;
	}
	
	protected View getGroupCollapsedView(GroupSection section, Cursor cursor, View convertView, ViewGroup parent)	
	{		
		View view = newGroupCollapsedView(mContext, section, cursor, parent);
		bindGroupCollapsedView(view, section, cursor);
		return view;
	}
	
	protected View getItemView(Cursor cursor, View convertView, ViewGroup parent)	
	{		
		View view = newItemView(mContext, cursor, parent);
		bindItemView(view, cursor);
		return view;
	}
	
	protected View getItemCollapsedView(Cursor cursor, View convertView, ViewGroup parent)	
	{		
		View view = newItemCollapsedView(mContext, cursor, parent);
		bindItemCollapsedView(view, cursor);
		return view;
	}
    
    /** Rebuilds the sections from the current cursor. */
    @Override
    public void updateItems(Cursor cursor)
    {	
    	// The argument is not read; sections come from mCursor, which changeCursor sets.
    	setupSections();
    }

    /** Gets the list position at which the given section starts. */
	@Override
	public int getPositionForSection(int sectionIndex)
	{
		// Gives -1 when no sections were built, as when the cursor was null at construction.
		return mSections != null ? mSections.get(sectionIndex).startIndex : -1;
	}

	/** Gets the section (group) for the given index in the list. */
	@Override
	public int getSectionForPosition(int position)
	{
		// Returns the first section whose range from its start up to the next start holds the
		// position. For starts 0, 2 and 5, position 3 fails the first range and matches the
		// second, giving 1. A position outside every earlier range falls to the last section, and
		// fewer than two sections gives 0.
		if(mSections.size() > 1)
		{
			for(int i = 0; i < mSections.size(); i++)
			{
				if(i + 1 == mSections.size())
					return i;
				
				GroupSection group = mSections.get(i+1);
				if (position >= mSections.get(i).startIndex && position < group.startIndex)
					return i;
			}
		}
		
		return 0;
	}

	/** Gets the sections (groups) */
	@Override
	public Object[] getSections()
	{
		return mSections.toArray();
	}
	
	@Override
	public int getGroupSectionCount()
	{
		return (mSections != null) ? mSections.size() : 0;
	}
	
	@Override
	public ArrayList<GroupSection> getGroupSections()
	{
		return mSections;
	}
	
	@Override
	public boolean hasStableIds()
	{
		return true;
	}
	
	/**
	 * getView calls a new method and then its bind method for each row kind, with the cursor
	 * already on that row.
	 */
	protected  abstract View newGroupView(Context context, GroupSection section, Cursor cursor, ViewGroup parent);
	protected  abstract View newGroupCollapsedView(Context context, GroupSection section, Cursor cursor, ViewGroup parent);
	protected  abstract void bindGroupView(View view, GroupSection section, Cursor cursor);
	protected  abstract void bindGroupCollapsedView(View view, GroupSection section, Cursor cursor);
	protected  abstract View newItemView(Context context, Cursor cursor, ViewGroup parent);
	protected  abstract View newItemCollapsedView(Context context, Cursor cursor, ViewGroup parent);
	protected  abstract void bindItemView(View view, Cursor cursor);
	protected  abstract void bindItemCollapsedView(View view, Cursor cursor);
}
