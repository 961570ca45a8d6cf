package com.jalnorel.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.jalnorel.core.R;
import com.jalnorel.core.ui.adapters.TwoLineArrayAdapter;
import com.jalnorel.core.ui.adapters.TwoLineListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * ListPreference whose dialog rows show each entry with a subtitle below it. Entries, values and
 * subtitles are parallel arrays; the value is stored as by ListPreference.
 */
public class TwoLineListPreference extends ListPreference
{
	private CharSequence[] mEntriesSubtitles;
	/**
	 * -1 means no row is chosen. findIndexOfValue also returns -1 when the stored value is not
	 * among the entry values.
	 */
	private int mClickedIndex = -1;

	public TwoLineListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Sets the subtitles, one per entry
	 * @param entriesSubtitlesResId The id of a string array
	 */
	public void setEntriesSubtitles(int entriesSubtitlesResId)
	{
		// Must be called before the dialog opens, with at least as many items as there are
		// entries.
		mEntriesSubtitles = getContext().getResources().getTextArray(entriesSubtitlesResId);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// Entries, values and subtitles share one index, so values and subtitles need at least
		// entries.length items.
		CharSequence[] entries = getEntries();
		CharSequence[] values = getEntryValues();
		List<TwoLineListEntry> rows = new ArrayList<TwoLineListEntry>();

		// The rows are neither list entries nor entities, so they carry no entry type.
		for (int i = 0; i < entries.length; i++)
			rows.add(new TwoLineListEntry(i, values[i].toString(), null, entries[i].toString(), mEntriesSubtitles[i].toString()));

		// The preference was inflated with the activity as its context.
		TwoLineArrayAdapter adapter = new TwoLineArrayAdapter(getContext(), (Activity) getContext(),
				R.layout.two_line_list_item, R.id.text1, rows);

		mClickedIndex = findIndexOfValue(getValue());

		// As in ListPreference, tapping a row chooses it and closes the dialog.
		builder.setSingleChoiceItems(adapter, mClickedIndex, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				mClickedIndex = which;
				// Reporting the positive button makes the dialog close with a positive result, so
				// onDialogClosed stores the tapped row.
				TwoLineListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		// No OK button, since a tap already commits the choice.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// A cancelled dialog, or one with no row chosen, leaves the stored value unchanged.
		if (positiveResult && mClickedIndex >= 0)
		{
			String value = getEntryValues()[mClickedIndex].toString();

			// The change listener can veto the new value.
			if (callChangeListener(value))
				setValue(value);
		}
	}
}
