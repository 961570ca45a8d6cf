/*
 * Binds an ExpandableData model of groups and items to an expandable list and keeps each item's
 * selected flag in step with check clicks. Group rows show the group's text and, depending on the
 * choice mode, a summary of the names of its selected items. Child rows are CheckedTextViews
 * tagged with their group and item codes. A click on a child toggles it, updateSelection rewrites
 * the selected flags under the current choice mode and notifies the listener, and
 * notifyDataSetChanged then redraws the group rows so their summaries follow the model.
 */
package com.jalnorel.core.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorel.core.R;
import com.jalnorel.core.util.ExpandableData;
import com.jalnorel.core.util.ExpandableData.ExpandableDataGroup;
import com.jalnorel.core.util.ExpandableData.ExpandableDataItem;
import com.jalnorel.core.util.GraphicsUtils;
import com.jalnorel.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExpandableDataListAdapter extends BaseExpandableListAdapter implements View.OnClickListener
{

	/**
	 * Values for setChoiceMode: SINGLE keeps one selected item across all groups, GROUP keeps one
	 * per group, and MULTIPLE allows any number.
	 */
	public static int CHOICE_MODE_SINGLE = 1;
	public static int CHOICE_MODE_GROUP = 2;
	public static int CHOICE_MODE_MULTIPLE = 3;

	// Context object
	private Context mContext;

	// Listener object
	private ExpandableDataListAdapterListener mListener;

	/**
	 * Holds the groups and items; updateSelection changes the items' selected flags in place.
	 */
	private ExpandableData mData;

	// Selection mode of the list
	private int mChoiceMode = CHOICE_MODE_SINGLE;
	/**
	 * These are the layouts inflated for group rows and child rows; the child layout's text1 view
	 * is cast to CheckedTextView.
	 */
	private int mGroupLayout;
	private int mChildLayout;

	public ExpandableDataListAdapter(Context context, ExpandableData data, int groupLayout, int childLayout)
	{
		mContext = context;
		mData = data;
		mGroupLayout = groupLayout;
		mChildLayout = childLayout;
	}

	public int getChoiceMode()
	{
		return mChoiceMode;
	}

	public void setChoiceMode(int choiceMode)
	{
		this.mChoiceMode = choiceMode;
	}

	public void setListener(ExpandableDataListAdapterListener listener)
	{
		this.mListener = listener;
	}

	@Override
	public int getGroupCount()
	{
		// Gives zero when there is no data or no group list, so the list shows no rows.
		return (mData != null && mData.getGroups() != null ? mData.getGroups().size() : 0);
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return (mData != null && mData.getGroups() != null ? mData.getGroups().get(groupPosition)
				.getItems().size() : 0);
	}

	@Override
	public ExpandableDataGroup getGroup(int groupPosition)
	{
		return mData.getGroups().get(groupPosition);
	}

	@Override
	public ExpandableDataItem getChild(int groupPosition, int childPosition)
	{
		return (mData != null && mData.getGroups() != null ? mData.getGroups()
				.get(groupPosition).getItems().get(childPosition) : null);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Positions serve as ids, which is consistent with hasStableIds returning false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		View v = convertView;

		// Only a null convertView is inflated; a recycled row is reused, and its fields are reset
		// below for the new group.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (vi != null)
			{
				v = vi.inflate(mGroupLayout, null);
			}
		}

		if (v != null)
		{
			ExpandableDataGroup group = getGroup(groupPosition);

			// A recycled view's banner is cleared when the new group has none.
			ImageView imageView = (ImageView) v.findViewById(R.id.banner);
			if (!TextUtils.isEmpty(group.getBanner()))
			{
				imageView.setImageDrawable(GraphicsUtils.getDrawable(mContext, group.getBanner()));
			}
			else if (imageView != null)
			{
				imageView.setImageDrawable(null);
			}

			TextView tv;
			tv = (TextView) v.findViewById(R.id.text1);
			if (tv != null)
			{
				tv.setText(group.toString());
			}
			tv = (TextView) v.findViewById(R.id.text2);
			if (tv != null)
			{
				String result = "";
				// Hiding text2 first means that in single choice mode, where neither branch below
				// runs, no summary is shown.
				tv.setText(null);
				tv.setVisibility(View.GONE);

				if (getChoiceMode() == CHOICE_MODE_GROUP)
				{
					// If several items are selected, the last one in list order wins; for example,
					// if b and d are selected, d is shown.
					for (ExpandableDataItem item : group.getItems())
					{
						if (item.isSelected())
						{
							result = item.getName();
						}
					}
					if (!TextUtils.isEmpty(result))
					{
						tv.setText(String.format(Locale.ENGLISH, "%s", result));
						tv.setVisibility(View.VISIBLE);
					}
					else
					{
						tv.setText(null);
						tv.setVisibility(View.GONE);
					}
				}
				else if (getChoiceMode() == CHOICE_MODE_MULTIPLE)
				{
					// All selected names are joined with ", "; for example, selected items x and z
					// show "x, z".
					List<String> items = new ArrayList<String>();
					for (ExpandableDataItem item : group.getItems())
					{
						if (item.isSelected())
						{
							items.add(item.getName());
						}
					}
					if (items.size() > 0)
					{
						tv.setText(String.format(Locale.ENGLISH, "%s", StringUtils.join(items, ", ")));
						tv.setVisibility(View.VISIBLE);
					}
					else
					{
						tv.setText(null);
						tv.setVisibility(View.GONE);
					}
				}
			}
		}

		return v;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent)
	{
		View v = convertView;

		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (vi != null)
			{
				v = vi.inflate(mChildLayout, null);
			}
		}

		if (v != null)
		{
            final CheckedTextView tv = (CheckedTextView) v.findViewById(R.id.text1);
			if (tv != null)
			{
				// The row is refilled from the model on each call, so a recycled view shows this
				// child's text and checked state.
				tv.setText(getChild(groupPosition, childPosition).toString());
				tv.setChecked(getChild(groupPosition, childPosition).isSelected());
                // The tag is groupCode.itemCode, for example "G1.C2"; updateSelection uses it to
                // find this group's other rows in the parent.
                tv.setTag(String.format(Locale.ENGLISH, "%s.%s", getGroup(groupPosition).getCode(), getChild(groupPosition, childPosition).getCode()));

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The view is toggled first so that updateSelection reads the new checked
                        // state from it.
                        tv.toggle();
                        updateSelection(parent, tv, groupPosition, childPosition);

                        // Update the adapter because the text field above the item will be updated
                        notifyDataSetChanged();
                    }
                });
			}
		}

		return v;
	}

    private void updateSelection(ViewGroup parent, CheckedTextView ctv, int groupPosition, int childPosition) {
        if (ctv == null) {
            return;
        }

        // In single mode, clearing every item first makes the clicked item the only possible
        // selection in the whole list.
        if (mChoiceMode == CHOICE_MODE_SINGLE)
        {
            // Clear the selection from all items in all groups
            for (ExpandableDataGroup group : mData.getGroups())
            {
                for (ExpandableDataItem item : group.getItems())
                {
                    item.setSelected(false);
                }
            }
            // The clicked item was selected, so set it to be selected.
            // (If the item was deselected, then everything in the list will now be unselected.)
            ExpandableDataItem item = getChild(groupPosition, childPosition);
            item.setSelected(ctv.isChecked());
        }
        else if (mChoiceMode == CHOICE_MODE_GROUP)
        {
            ExpandableDataGroup group = getGroup(groupPosition);

            // Clear all selected items in the group
            for (ExpandableDataItem item : group.getItems())
            {
                // Only rows currently attached to parent can be found by their tag. The clicked
                // view is skipped because it already holds its new state. For example, if group A
                // has x checked and y is clicked, the view tagged A.x is unchecked, both flags are
                // cleared, and then y is set to true.
                final CheckedTextView tvo = (CheckedTextView) parent.findViewWithTag(String.format(Locale.ENGLISH, "%s.%s", group.getCode(), item.getCode()));
                if (tvo != null && tvo != ctv)
                {
                    tvo.setChecked(false);
                }
                item.setSelected(false);
            }

            // The clicked item was selected, so set it to be selected.
            // (If the item was deselected, then everything in the group will now be unselected.)
            ExpandableDataItem item = getChild(groupPosition, childPosition);
            item.setSelected(ctv.isChecked());
        }
        else if (mChoiceMode == CHOICE_MODE_MULTIPLE)
        {
            // Just set the item based on the click
            ExpandableDataItem item = getChild(groupPosition, childPosition);
            // In multiple mode, the flags of the other items are left as they are.
            item.setSelected(ctv.isChecked());
        }

        // Call the listener
        if (mListener != null)
        {
            // The listener runs after the model has changed and before the click handler calls
            // notifyDataSetChanged.
            mListener.onSelectionChanged();
        }
    }

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

    @Override
    public void onClick(View v) {

    }

    /**
     * The listener is fired after each child click changes the selection flags. It takes no
     * arguments, because the new state is held in the ExpandableData items.
     */
    public interface ExpandableDataListAdapterListener
	{
		void onSelectionChanged();
	}
}
