/*
 * Turns a cursor into a list of groups, one list row for each run of consecutive rows that share
 * the group column. Each group is drawn as a header followed by a flow of fixed-width tiles, and
 * each tile's icon shows a placeholder until a bitmap is loaded for its row id. loadItems copies
 * the cursor into ResourceImageItem objects, and getCount and getView work only from that copy, so
 * changeCursor has to rebuild it. In multiple-choice mode each tile has a checkbox whose state is
 * kept in its group's Checked list and reported with a flat index across all groups. In
 * single-choice mode tiles report taps, and headers toggle collapse and redraw through
 * notifyDataSetChanged.
 */
package com.jalnorel.core.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalnorel.core.R;
import com.jalnorel.core.ui.FlowLayout;
import com.jalnorel.core.util.GraphicsUtils;
import com.jalnorel.core.util.ResourceImageLoader;

import java.util.ArrayList;
import java.util.Locale;

public class PinnedResourceImageAdapter extends PinnedGroupListAdapter implements SectionIndexer {
	private LayoutInflater inflater;
	private PinnedGroupAdapterLayout groupLayout;
	private PinnedGroupAdapterLayout itemLayout;
	private int iconView;
	private int checkView;
	private RootListAdapter.ItemCheckedListener checkListener;
	private RootListAdapter.ItemTapListener tapListener;
	RootListAdapter.CursorChangedListener cursorListener;
	/**
	 * Cursor column that holds the group value; consecutive rows are compared on this column to
	 * decide where one group ends.
	 */
	private int groupIndex;
	private int containerView;
	private int placeholderResource;
	private ArrayList<ResourceImageItem> items;
	private String resourceType;
	/**
	 * Column index of _id, looked up again on every load; each tile's id is read from it.
	 */
	private int idIndex;
	/**
	 * Applied to each tile's width, to its text views' width, and to both the width and height of
	 * its icon, so icons come out square.
	 */
	private int width;
	private ResourceImageLoader loader;
	/**
	 * Holds checkboxes checked since the last clearCheckedItems. Boxes are added only when they
	 * become checked, and clearing walks this list to uncheck the boxes on screen.
	 */
	private ArrayList<CompoundButton> checkedViews = new ArrayList<CompoundButton>();

	/**
	 * Items are loaded here, which walks the cursor and leaves it past its last row. The image
	 * loader is given the same width as the tiles.
	 */
	public PinnedResourceImageAdapter(Context context, Cursor c, int groupIndex, int containerView, int iconView, int checkView, int placeholderResource, PinnedGroupAdapterLayout groupLayout, PinnedGroupAdapterLayout itemLayout, int width, boolean collapsible, String resourceType, boolean multipleChoice) {
		super(context, c, groupIndex, groupLayout, itemLayout, true, collapsible, multipleChoice);

		this.width = width;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.groupIndex = groupIndex;
		this.containerView = containerView;
		this.iconView = iconView;
		this.checkView = checkView;
		this.placeholderResource = placeholderResource;
		this.groupLayout = groupLayout;
		this.itemLayout = itemLayout;
		this.resourceType = resourceType;

		this.loader = new ResourceImageLoader(context, width);
		
		loadItems(c);
	}

	/**
	 * Shorter form with collapsible groups turned on and multiple choice turned off.
	 */
	public PinnedResourceImageAdapter(Context context, Cursor c, int groupIndex, int containerView, int iconView, int checkView, int placeholderResource, PinnedGroupAdapterLayout groupLayout, PinnedGroupAdapterLayout itemLayout, int width, String resourceType) {
		this(context, c, groupIndex, containerView, iconView, checkView, placeholderResource, groupLayout, itemLayout, width, true, resourceType, false);
	}
	
	@Override
	protected void bindGroupCollapsedView(View collapsedView, GroupSection group, Cursor cursor) { }

	@Override
	protected View newGroupCollapsedView(Context context, GroupSection group, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindGroupView(View groupView, GroupSection group, Cursor cursor) { }

	@Override
	protected View newGroupView(Context context, GroupSection group, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindItemCollapsedView(View collapsedView, Cursor cursor) { }

	@Override
	protected View newItemCollapsedView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindItemView(View itemView, Cursor cursor) { }

	@Override
	protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
		return null;
	}

	@Override
	public void setHeaderTapListener(RootListAdapter.HeaderTapListener listener) { }

	@Override
	public void setItemCheckedListener(RootListAdapter.ItemCheckedListener listener) {
		this.checkListener = listener;
	}

	@Override
	public void setItemTapListener(RootListAdapter.ItemTapListener listener) {
		this.tapListener = listener;
	}
	
	@Override
	public void setCursorChangedListener(RootListAdapter.CursorChangedListener listener) {
		this.cursorListener = listener;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// The superclass takes the new cursor first, then the items are rebuilt from it.
		// Rebuilding creates new ResourceImageItem objects, so per-group checked and collapsed
		// state is discarded.
		super.changeCursor(cursor);
		
		reloadItems(cursor);
	}
	
	/**
	 * The cursor listener is called only after loadItems and updateItems have both run, so it sees
	 * the new data.
	 */
	private void reloadItems(Cursor c) {
		loadItems(c);
		updateItems(c);
		
		if (cursorListener != null)
			cursorListener.cursorChanged();
	}

	private void loadItems(Cursor c) {
		// Groups are built from runs of consecutive rows with the same group value, compared with
		// TextUtils.equals so that two nulls count as equal. Rows with groups A, A, B, A give
		// three items of sizes 2, 1 and 1. An empty cursor gives no items.
		items = new ArrayList<ResourceImageItem>();
		idIndex = c.getColumnIndex("_id");

		c.moveToFirst();

		while (!c.isAfterLast()) {
			ArrayList<ResourceImageItemValueSet> values = new ArrayList<ResourceImageItemValueSet>();
			ArrayList<Integer> ids = new ArrayList<Integer>();

			String group = c.getString(groupIndex);
			String current = group;

			while (TextUtils.equals(current, group)) {
				ResourceImageItemValueSet valueSet = new ResourceImageItemValueSet(group);

				// Each row becomes a value set that pairs every view id in itemLayout.To with the
				// string from the From column at the same position.
				for (int j = 0; j < itemLayout.To.length; j++) {
					valueSet.Views.add(itemLayout.To[j]);
					valueSet.Values.add(c.getString(c.getColumnIndex(itemLayout.From[j])));
				}

				values.add(valueSet);
				ids.add(c.getInt(idIndex));

				c.moveToNext();

				// This break ends the run at the end of the cursor before the group column of a
				// missing row is read. The outer isAfterLast check then ends loading.
				if (c.isAfterLast())
					break;

				current = c.getString(groupIndex);
			}

			// The collapsible flag is passed as the starting collapsed state, so every group
			// starts collapsed when collapsing is enabled.
			items.add(new ResourceImageItem(group, values, ids, this.isCollapsible()));
		}
	}

	@Override
	public int getCount() {
		// One list row per group, not one per cursor row.
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused: every call inflates a fresh group and starts a new image load
		// for each of its tiles.
		return buildItemView(parent, position);
	}

	@Override
	public void clearCheckedItems() {
		// Resets the stored state of every tile, then unchecks the remembered boxes.
		// setChecked(false) on a box that is still checked runs its change listener, so the
		// checked listener is also told about that box with false.
		for (int i = 0; i < items.size(); i++) {
			ResourceImageItem item = items.get(i);
			
			for (int j = 0; j < item.Checked.size(); j++) {
				item.Checked.set(j, false);
			}
		}
		
		if(checkedViews != null) {
			for(CompoundButton checkbox: checkedViews) {
				checkbox.setChecked(false);
			}
			
			checkedViews.clear();
		}
	}
	
	// Build view of item for specified position
	private View buildItemView(ViewGroup parent, int position) {
		// Multiple-choice mode always shows the full group with checkboxes and ignores Collapsed.
		// Single-choice mode shows either the header alone or the full group.
		final ResourceImageItem item = items.get(position);

		// Multiple choice build of view
		if(this.isMultipleChoice()) {
			RelativeLayout layout = (RelativeLayout) inflater.inflate(groupLayout.ItemMultiLayout, parent, false);
	
			// Add values to group header
			for (int j = 0; j < groupLayout.To.length; j++) {
				// Every view listed in groupLayout.To receives the group name.
				TextView header = (TextView) layout.findViewById(groupLayout.To[j]);
				header.setText(item.Group);
			}
	
			// Set count to item count
			TextView count = (TextView) layout.findViewById(R.id.count);
			// The count view is optional in the layout; when it is present it shows how many tiles
			// the group holds.
			if (count != null) {
				count.setText(String.valueOf(item.Ids.size()));
			}
	
			// Find container for child items in group
			FlowLayout container = (FlowLayout) layout.findViewById(containerView);
	
			// Add each item to group container
			for (int x = 0; x < item.Ids.size(); x++) {
				RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(this.itemLayout.ItemMultiLayout, container, false);
				// The row id is stored as the tile's tag and the checkbox's tag, and listeners
				// read it back from there.
				itemLayout.setTag(item.Ids.get(x));	
	
				// Set width of container to width parameter
				ViewGroup.LayoutParams layoutParams = itemLayout.getLayoutParams();
				layoutParams.width = width;
				itemLayout.setLayoutParams(layoutParams);
	
				// Add child item values to container
				for (int y = 0; y < item.ValueSets.get(x).Views.size(); y++) {
					View value = itemLayout.findViewById(item.ValueSets.get(x).Views.get(y));
	
					if (value instanceof TextView) {
						((TextView) value).setText(item.ValueSets.get(x).Values.get(y));
	
						ViewGroup.LayoutParams valueLayoutParams = value.getLayoutParams();
						valueLayoutParams.width = width;
						value.setLayoutParams(valueLayoutParams);
					} else if (value instanceof ImageView) {
						Drawable image;
						try {
							// The drawable name is a fixed prefix followed by the column value. If
							// the lookup throws, the view is hidden instead.
							image = GraphicsUtils.getDrawable(parent.getContext(), String.format(Locale.ENGLISH, "status_g_%s", item.ValueSets.get(x).Values.get(y)));
							((ImageView) value).setImageDrawable(image);
							value.setVisibility(View.VISIBLE);
						} catch (Exception ex) {
							value.setVisibility(View.GONE);
						}
					}
				}
	
				// Container must contain a checkbox with ID checkView
				final CheckBox withCheck = (CheckBox) itemLayout.findViewById(checkView);
				// The state is restored before the listener is attached, so restoring it neither
				// reports a change nor adds the box to checkedViews.
				withCheck.setTag(item.Ids.get(x));
	
				// Set checked state of checkbox
				withCheck.setChecked(item.Checked.get(x));
	
				// Add listener to follow checked state of checkbox and inform listener
				withCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton view, boolean checked) {
						if(checked && !checkedViews.contains(view)) {
							checkedViews.add(view);
						}
						
						// The id read back from the tag gives the position in Ids, and therefore
						// the Checked slot to update. The listener receives the flat index across
						// all groups.
						int id = Integer.valueOf(view.getTag().toString());
						int index = item.Ids.indexOf(id);
	
						item.Checked.set(index, checked);
	
						if (checkListener != null)
							checkListener.itemCheckedChanged(id, getIndexById(position, id), checked);
					}
				});
				
				// Add listener to follow clicks on container and toggle checked state		
				itemLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// A tap anywhere on the tile toggles the box, which runs the change
						// listener above.
						withCheck.toggle();
					}
				});
	
				// Find image view and set width/height to width parameter
				final ImageView image = (ImageView) itemLayout.findViewById(iconView);
	
				ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
				imageLayoutParams.width = width;
				imageLayoutParams.height = width;
				image.setLayoutParams(imageLayoutParams);
	
				// The placeholder stays until the loader calls imageLoaded; on imageFailed nothing
				// changes, so the placeholder remains.
				image.setImageResource(placeholderResource);
				
				loader.loadImage(item.Ids.get(x), resourceType, new ResourceImageLoader.ResourceImageLoaderUpdatedListener() {
					
					@Override
					public void imageLoaded(Bitmap loaded) {
						image.setImageBitmap(loaded);
					}
					
					@Override
					public void imageFailed(int id) {
						
					}
				});
	
				// Add container to result group container
				container.addView(itemLayout);
			}
			
			return layout;
		} else {
			// Single choice build of view
			// Check to see if group should be collapsable and is collapsed
			if(this.isCollapsible() && item.Collapsed) {
				// Group is collapsable and is collapsed, only show header
				RelativeLayout layout = (RelativeLayout) inflater.inflate(groupLayout.ItemCollapsedLayout, parent, false);
	
				// Add values to group header
				for (int j = 0; j < groupLayout.To.length; j++) {
					TextView header = (TextView) layout.findViewById(groupLayout.To[j]);
					header.setText(item.Group);
				}
	
				// Set count to item count
				TextView count = (TextView) layout.findViewById(R.id.count);
				if(count != null) {
					count.setText(String.valueOf(item.Ids.size()));
				}
				
				// Add listener to group header to expand collapsed group
				layout.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Only this group's flag changes; notifyDataSetChanged makes the list call
						// getView again, which then takes the expanded branch.
						item.Collapsed = false;
						notifyDataSetChanged();
					}
				});
	
				return layout;
			} else {
				// Group is not collapsable or is expanded, show full group
				RelativeLayout layout = (RelativeLayout) inflater.inflate(groupLayout.ItemLayout, parent, false);
	
				// Add values to group header
				for (int j = 0; j < groupLayout.To.length; j++) {
					TextView header = (TextView) layout.findViewById(groupLayout.To[j]);
					header.setText(item.Group);
				}
	
				// Set count to item count
				TextView count = (TextView) layout.findViewById(R.id.count);
				if(count != null) {
					count.setText(String.valueOf(item.Ids.size()));
				}
				
				// Add listener to group header to collapse group
				layout.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The mirror of expanding: the next getView for this position inflates the
						// collapsed header only.
						item.Collapsed = true;
						notifyDataSetChanged();
					}
				});
	
				// Find container for child items in group
				FlowLayout container = (FlowLayout) layout.findViewById(containerView);
	
				// Add each item to group container
				for (int x = 0; x < item.Ids.size(); x++) {
					// Same tile building as in multiple-choice mode, except there is no checkbox
					// and a tap is reported instead of toggling.
					ViewGroup itemLayout = (ViewGroup) inflater.inflate(this.itemLayout.ItemLayout, container, false);
					itemLayout.setTag(item.Ids.get(x));	
	
					// Set width of container to width parameter
					ViewGroup.LayoutParams layoutParams = itemLayout.getLayoutParams();
					layoutParams.width = width;
					itemLayout.setLayoutParams(layoutParams);
	
					// Add child item values to container
					for (int y = 0; y < item.ValueSets.get(x).Views.size(); y++) {
						View value = itemLayout.findViewById(item.ValueSets.get(x).Views.get(y));
	
						if (value instanceof TextView) {
							((TextView) value).setText(item.ValueSets.get(x).Values.get(y));
	
							ViewGroup.LayoutParams valueLayoutParams = value.getLayoutParams();
							valueLayoutParams.width = width;
							value.setLayoutParams(valueLayoutParams);
						} else if (value instanceof ImageView) {
							Drawable image;
							try {
								image = GraphicsUtils.getDrawable(parent.getContext(), String.format(Locale.ENGLISH, "status_g_%s", item.ValueSets.get(x).Values.get(y)));
								((ImageView) value).setImageDrawable(image);
								value.setVisibility(View.VISIBLE);
							} catch (Exception ex) {
								value.setVisibility(View.GONE);
							}
						}
					}
	
					// Find image view and set width/height to width parameter
					final ImageView image = (ImageView) itemLayout.findViewById(iconView);
	
					ViewGroup.LayoutParams imageLayoutParams = image.getLayoutParams();
					imageLayoutParams.width = width;
					imageLayoutParams.height = width;
					image.setLayoutParams(imageLayoutParams);
	
					image.setImageResource(placeholderResource);
					image.setTag(item.Ids.get(x));
					
					// Add listener to follow clicks on container, call listener if found
					itemLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (tapListener != null) {
								// A tap is reported only when a listener is set, with the id from
								// the tile's tag and its flat index.
								int id = Integer.valueOf(view.getTag().toString());
								tapListener.itemTapped(id, getIndexById(position, id));
							}
						}
					});
					
					loader.loadImage(item.Ids.get(x), resourceType, new ResourceImageLoader.ResourceImageLoaderUpdatedListener() {
						
						@Override
						public void imageLoaded(Bitmap loaded) {
							image.setImageBitmap(loaded);
						}
						
						@Override
						public void imageFailed(int id) {
							
						}
					});
	
					// Add container to result group container
					container.addView(itemLayout);
				}
	
				return layout;	
			}
		}
	}

	// Get index of item by groupPosition and id value
	private int getIndexById(int groupPosition, int id) {
		// Adds the sizes of all groups before groupPosition, then the id's position inside that
		// group. With group sizes 3, 2 and 4, an id at position 1 of group 2 gives 3 + 2 + 1 = 6.
		// If the id is not in that group, indexOf adds -1.
		int index = 0;

		for (int x = 0; x < items.size(); x++) {
			if (x == groupPosition) {
				index += items.get(x).Ids.indexOf(id);
				break;
			} else {
				index += items.get(x).Ids.size();
			}
		}

		return index;
	}
}
