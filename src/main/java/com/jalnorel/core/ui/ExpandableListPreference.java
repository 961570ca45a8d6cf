package com.jalnorel.core.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.jalnorel.core.R;
import com.jalnorel.core.ui.adapters.ExpandableDataListAdapter;
import com.jalnorel.core.util.ExpandableData;
import com.jalnorel.core.util.ExpandableData.ExpandableDataGroup;
import com.jalnorel.core.util.ExpandableData.ExpandableDataItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Preference whose dialog shows grouped choices in an expandable list, in one of the choice
 * modes of ExpandableDataListAdapter. The selection is stored as one string: an entry
 * "groupCode.itemCode" per selected item, joined by SEPARATOR, e.g. "Shape.Long;Color.Red".
 * The summary lists the selected names, or the XML summary when nothing is selected.
 */
public class ExpandableListPreference extends DialogPreference
{
	/**
	 * Joins the stored entries. Readers split the stored string on it with String.split, so it is
	 * a regular expression as well as text; ";" means itself in both. Codes must not contain it
	 * (nor ".", which separates group and item code).
	 */
	public static final String SEPARATOR = ";";

	private ExpandableData mData;
	/**
	 * Single choice unless setChoiceMode is called before the dialog opens.
	 */
	private int mChoiceMode = ExpandableDataListAdapter.CHOICE_MODE_SINGLE;
	private CharSequence mEmptySummary;

	public ExpandableListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The XML summary is kept before updateSummary overwrites it, so an empty selection can
		// show it again.
		mEmptySummary = getSummary();
	}

	/**
	 * Sets the choice mode of the list, one of ExpandableDataListAdapter.CHOICE_MODE_*
	 */
	public void setChoiceMode(int choiceMode)
	{
		mChoiceMode = choiceMode;
	}

	/**
	 * Sets the choices; the stored selection is marked in them and shown in the summary
	 */
	public void setData(ExpandableData data)
	{
		mData = data;
		// The selection is restored before updateSummary, which reads the selected flags.
		restoreSelection();
		updateSummary();
	}

	@Override
	protected View onCreateDialogView()
	{
		// Choices changed in a cancelled dialog are dropped: every dialog starts from the stored
		// selection.
		restoreSelection();

		ExpandableDataListAdapter adapter = new ExpandableDataListAdapter(getContext(), mData,
				R.layout.expandable_list_group_item, R.layout.expandable_list_child_item);
		adapter.setChoiceMode(mChoiceMode);

		ExpandableListView listView = new ExpandableListView(getContext());
		listView.setAdapter(adapter);

		return listView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (!positiveResult)
			return;

		// An empty selection stores "".
		String value = TextUtils.join(SEPARATOR, getSelectedEntries());

		// A listener may veto the change. Then nothing is stored and the summary stays, while the
		// marks stay until the next dialog restores them.
		if (callChangeListener(value))
		{
			persistString(value);
			updateSummary();
		}
	}

	/**
	 * Marks as selected exactly the items whose entry is in the stored value
	 */
	private void restoreSelection()
	{
		// Without data there is nothing to mark; setData calls this again.
		if (mData == null || mData.getGroups() == null)
			return;

		String value = getPersistedString("");
		// "" splits to [""], which matches no entry, so nothing is selected. Duplicate entries
		// collapse in the set.
		Set<String> stored = new HashSet<String>(Arrays.asList(value.split(SEPARATOR)));

		for (ExpandableDataGroup group : mData.getGroups())
		{
			for (ExpandableDataItem item : group.getItems())
				item.setSelected(stored.contains(group.getCode() + "." + item.getCode()));
		}
	}

	/**
	 * Returns "groupCode.itemCode" for every selected item, in list order
	 */
	private List<String> getSelectedEntries()
	{
		List<String> entries = new ArrayList<String>();

		if (mData == null || mData.getGroups() == null)
			return entries;

		for (ExpandableDataGroup group : mData.getGroups())
		{
			for (ExpandableDataItem item : group.getItems())
			{
				if (item.isSelected())
					entries.add(group.getCode() + "." + item.getCode());
			}
		}

		return entries;
	}

	private void updateSummary()
	{
		List<String> names = new ArrayList<String>();

		if (mData != null && mData.getGroups() != null)
		{
			for (ExpandableDataGroup group : mData.getGroups())
			{
				for (ExpandableDataItem item : group.getItems())
				{
					if (item.isSelected())
						names.add(item.getName());
				}
			}
		}

		setSummary(names.isEmpty() ? mEmptySummary : TextUtils.join(", ", names));
	}
}
