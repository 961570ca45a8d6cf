/*
 * Shows TwoLineListEntry objects, writing each entry's name and info into a row's text1 and text2
 * views. The row layout is chosen by the multiple-choice flag when a row is first inflated, and
 * recycled rows are filled in again without being inflated again.
 */
package com.jalnorel.core.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnorel.core.R;

import java.util.List;

public class TwoLineArrayAdapter extends ArrayAdapter<TwoLineListEntry> {
	List<TwoLineListEntry> entries;
	Activity activity;
    /**
     * Read only when a new row is inflated, so changing it affects rows created afterwards, not
     * recycled ones.
     */
    boolean isMultipleChoice = false;

    public TwoLineArrayAdapter(Context context, Activity activity, int resource, int textViewResourceId, List<TwoLineListEntry> objects) {
        super(context, resource, textViewResourceId, objects);
        this.activity = activity;
        this.entries = objects;
    }
    
    public void setMultipleChoice(boolean multipleChoice) {
    	this.isMultipleChoice = multipleChoice;
    }
    
    public boolean isMultipleChoice() {
    	return isMultipleChoice;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TwoLineListEntry entry = entries.get(position);

        View view;

        // A recycled view keeps the layout it was inflated with; only its two texts are replaced.
        if(convertView == null) {
            view = createView(parent, entry);
        } else {
            view = convertView;
        }

		// Both layouts must contain views with the ids text1 and text2.
		TextView text1 = (TextView)view.findViewById(R.id.text1);
		text1.setText(entry.name);

		TextView text2 = (TextView)view.findViewById(R.id.text2);
		text2.setText(entry.info);

        return view;
    }

    private View createView(ViewGroup parent, TwoLineListEntry entry) {
        View view;

        if (isMultipleChoice) {
            view = activity.getLayoutInflater().inflate(R.layout.two_line_list_item_multiple_choice, parent, false);
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.two_line_list_item, parent, false);
        }

        return view;
    }
}
