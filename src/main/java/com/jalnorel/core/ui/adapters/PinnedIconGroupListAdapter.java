/*
 * Concrete grouped list adapter that inflates group and item rows from two layout descriptions and
 * fills them from the current cursor row. An icon can be read from the iconIndex column, either
 * decoded from the column text by Encode64 or loaded from the asset path that the column names.
 * Mapped text views show column strings and are hidden when the value is empty; mapped image views
 * get a drawable named from the column value. Section starts are row positions, and changeCursor
 * rebuilds the sections before notifying the CursorChangedListener.
 */
package com.jalnorel.core.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorel.core.R;
import com.jalnorel.core.lvi.Encode64;
import com.jalnorel.core.util.GraphicsUtils;

import java.io.InputStream;
import java.util.Locale;

public class PinnedIconGroupListAdapter extends PinnedGroupListAdapter
{
	// Defined by constructor
	Context context;
	/**
	 * Kept in step by reloadItems; the bind methods use the cursor they are handed.
	 */
	Cursor cursor;
	/**
	 * A negative iconIndex means rows have no icon. This groupIndex is separate from the base
	 * class's private copy, and only the base copy drives grouping.
	 */
	int groupIndex, iconIndex;
	boolean embeddedIcons;
	/**
	 * Both row layouts must contain this view, since every bind path, including the failure path,
	 * calls setVisibility on it.
	 */
	int iconView;
	PinnedGroupAdapterLayout groupLayout, itemLayout;
	LayoutInflater inflater;

	// Defined manually
	CursorChangedListener listener;
	HeaderTapListener headerTapListener;

	public PinnedIconGroupListAdapter(Context context, Cursor cursor, int iconIndex, int groupIndex, int iconView, PinnedGroupAdapterLayout groupLayout, PinnedGroupAdapterLayout itemLayout)
	{
		this(context, cursor, iconIndex, groupIndex, iconView, groupLayout, itemLayout, true, true, false);
	}
	
	public PinnedIconGroupListAdapter(Context context, Cursor cursor, int iconIndex, int groupIndex, int iconView, PinnedGroupAdapterLayout groupLayout, PinnedGroupAdapterLayout itemLayout, boolean embeddedIcons)
	{
		this(context, cursor, iconIndex, groupIndex, iconView, groupLayout, itemLayout, true, embeddedIcons, false);
	}

	public PinnedIconGroupListAdapter(Context context, Cursor cursor, int iconIndex, int groupIndex, int iconView, PinnedGroupAdapterLayout groupLayout, PinnedGroupAdapterLayout itemLayout, boolean showSectionTotals, boolean embeddedIcons, boolean isCollapasible)
	{
		// Passing false makes section starts row positions, which the header-tap callback reports.
		super(context, cursor, groupIndex, groupLayout, itemLayout, false, showSectionTotals, isCollapasible);
		this.context = context;
		this.cursor = cursor;
		this.groupIndex = groupIndex;
		this.iconIndex = iconIndex;
		this.iconView = iconView;
		this.groupLayout = groupLayout;
		this.itemLayout = itemLayout;
		this.embeddedIcons = embeddedIcons;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void changeCursor(Cursor cursor)
	{
		// Order matters: the base swaps cursors first, so updateItems rebuilds sections from the
		// new cursor, and the listener is told only after the sections are ready.
		super.changeCursor(cursor);	
		this.reloadItems(cursor);
		if(this.listener != null)
			this.listener.cursorChanged();
	}

	private void reloadItems(Cursor cursor)
	{
		this.cursor = cursor;
		this.updateItems(cursor);
	}

	@Override
	protected View newGroupView(Context context, GroupSection section, Cursor cursor, ViewGroup parent)
	{
		final View view;
		
		// Multiple choice is read at inflation, and every row is inflated again when drawn, so
		// toggling it shows on the next redraw.
		if(this.isMultipleChoice())
			view = inflater.inflate(groupLayout.ItemMultiLayout, null);
		else
			view = inflater.inflate(groupLayout.ItemLayout, null);

		return view;
	}

	@Override
	protected View newGroupCollapsedView(Context context, GroupSection section, Cursor cursor, ViewGroup parent)
	{
		final View view = inflater.inflate(groupLayout.ItemCollapsedLayout, null);
		return view;
	}


	@Override
	protected void bindGroupView(final View view, final GroupSection section, Cursor cursor)
	{
		final ImageView icon = (ImageView)view.findViewById(iconView);
		
		try
		{
			// A negative iconIndex hides the icon. In embedded mode an empty value also hides it;
			// in asset mode the value is opened as an asset path, and a failure hides the icon
			// through the catch.
			if(iconIndex > -1)
			{
				String imageName = cursor.getString(iconIndex);
				if(this.embeddedIcons)
				{
					byte[] data = null;
					if(!TextUtils.isEmpty(imageName))
						data = Encode64.decode(cursor.getString(iconIndex));
					
					if(data != null)
					{
						icon.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
						icon.setVisibility(View.VISIBLE);
					}
					else
					{
						icon.setVisibility(View.GONE);
					}
				}
				else
				{
					InputStream stream = context.getAssets().open(imageName);
					icon.setImageBitmap(BitmapFactory.decodeStream(stream));
					stream.close();
					icon.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			icon.setVisibility(View.GONE);
			e.printStackTrace();
		}
		
		// associate labels etc. with fields from SQL data; sets as Gone if no data
		for(int i = 0; i < groupLayout.To.length; i++)
		{
			View toView = view.findViewById(groupLayout.To[i]);
			
			if(toView instanceof TextView)
			{
				// A TextView whose column value is null or empty is hidden rather than left
				// showing stale text.
				if(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(groupLayout.From[i]))))
					toView.setVisibility(View.GONE);
				else
				{
					((TextView)toView).setText(cursor.getString(cursor.getColumnIndex(groupLayout.From[i])));
					toView.setVisibility(View.VISIBLE);
				}
			}
			else if(toView instanceof ImageView)
			{
				try
				{
					// The drawable name is built from the column value: a value of 3 gives
					// "status_l_3". Any lookup failure hides the view.
					Drawable d = GraphicsUtils.getDrawable(toView.getContext(), String.format(Locale.ENGLISH, "status_l_%s", cursor.getString(cursor.getColumnIndex(groupLayout.From[i]))));
					((ImageView)toView).setImageDrawable(d);
					toView.setVisibility(View.VISIBLE);
				}
				catch(Exception e){toView.setVisibility(View.GONE);}
			}
		}

		// Shows the row count that setupSections stored for the section, if the layout has a view
		// with id count.
		TextView countView = ((TextView)view.findViewById(R.id.count));
		
		if(countView != null)
			countView.setText(String.valueOf(section.count));
		
		// The tap reports 0 and the section's first row position. The layout must then contain a
		// view with id text, which is used without a null check.
		if(headerTapListener != null)
		{
			View v = view.findViewById(R.id.text);
			v.setOnClickListener(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							headerTapListener.headerTapped(0, section.getStartIndex());	
						}
					}
					);
		}
	}
	
	@Override
	protected void bindGroupCollapsedView(final View view, final GroupSection section, Cursor cursor)
	{
		// associate labels with fields from SQL data
		for(int i = 0; i < groupLayout.To.length; i++)
		{
			// Every mapped view is cast to TextView here, so the collapsed group layout must use
			// TextViews for all the To ids it contains.
			TextView toView = (TextView)view.findViewById(groupLayout.To[i]);
			
			if(toView != null)
			{
				// Unlike the full group view, empty values are set as text instead of hiding the
				// view.
				toView.setText(cursor.getString(cursor.getColumnIndex(groupLayout.From[i])));
			}
		}

		TextView countView = ((TextView)view.findViewById(R.id.count));
		
		if(countView != null)
			countView.setText(String.valueOf(section.count));
	}

	@Override
	protected View newItemView(Context context, Cursor cursor, ViewGroup parent)
	{
		final View view;
		
		if(this.isMultipleChoice())
			view = inflater.inflate(itemLayout.ItemMultiLayout, null);
		else
			view = inflater.inflate(itemLayout.ItemLayout, null);

		return view;
	}
	
	@Override
	protected View newItemCollapsedView(Context context, Cursor cursor, ViewGroup parent)
	{
		final View view = inflater.inflate(itemLayout.ItemCollapsedLayout, null);
		return view;
	}

	@Override
	protected void bindItemView(View view, Cursor cursor)
	{
		// Follows the same icon and field rules as bindGroupView, without the count or header tap,
		// and failures are not logged.
		final ImageView icon = (ImageView)view.findViewById(iconView);
		
		try
		{
			if(iconIndex > -1)
			{
				String imageName = cursor.getString(iconIndex);
				if(embeddedIcons)
				{
					byte[] data = null;
					if(!TextUtils.isEmpty(imageName))
						data = Encode64.decode(cursor.getString(iconIndex));
					
					if(data != null)
					{
						icon.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
						icon.setVisibility(View.VISIBLE);
					}
					else
					{
						icon.setVisibility(View.GONE);
					}
				}
				else
				{
					InputStream stream = context.getAssets().open(imageName);
					icon.setImageBitmap(BitmapFactory.decodeStream(stream));
					stream.close();
					icon.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
		}
		catch(Exception e)
		{
			icon.setVisibility(View.GONE);
		}
		
		// associate labels etc. with fields from SQL data; sets as Gone if no data
		for(int i = 0; i < itemLayout.To.length; i++)
		{
			View toView = view.findViewById(itemLayout.To[i]);
			
			if(toView instanceof TextView)
			{
				if(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(itemLayout.From[i]))))
					toView.setVisibility(View.GONE);
				else
				{
					((TextView)toView).setText(cursor.getString(cursor.getColumnIndex(itemLayout.From[i])));
					toView.setVisibility(View.VISIBLE);
				}
			}
			else if(toView instanceof ImageView)
			{
				try
				{
					Drawable d = GraphicsUtils.getDrawable(toView.getContext(), String.format(Locale.ENGLISH, "status_l_%s", cursor.getString(cursor.getColumnIndex(itemLayout.From[i]))));
					((ImageView)toView).setImageDrawable(d);
					toView.setVisibility(View.VISIBLE);
				}
				catch(Exception e){toView.setVisibility(View.GONE);}
			}
		}
	}
	
	/**
	 * Collapsed item rows are inflated but receive no data.
	 */
	@Override
	protected void bindItemCollapsedView(View view, Cursor cursor)
	{
	}
	
	/**
	 * Checked items, item-check listeners and item-tap listeners are not tracked by this adapter;
	 * these calls do nothing.
	 */
	@Override
	public void clearCheckedItems()
	{
	}
	
	@Override
	public void setItemCheckedListener(ItemCheckedListener listener)
	{
	}
	
	@Override
	public void setHeaderTapListener(HeaderTapListener listener)
	{
		this.headerTapListener = listener;
	}
	
	@Override
	public void setItemTapListener(ItemTapListener listener)
	{
	}
	
	@Override
	public void setCursorChangedListener(CursorChangedListener listener)
	{
		// Called from changeCursor after the sections are rebuilt for the new cursor.
		this.listener = listener;
	}
}
