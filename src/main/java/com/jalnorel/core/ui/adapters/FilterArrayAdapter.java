package com.jalnorel.core.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.jalnorel.core.util.ArrayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class extends the ArrayAdapter class and adds functionality to filter items that contain new text
 */
public class FilterArrayAdapter extends ArrayAdapter<ArrayItem> {

	/**
	 * The resource ID for the layout file containing the TextView to use
	 */
	private int resource;
	
	/**
	 * The resource ID for the TextView within the base resource used to display the item string
	 */
	private int textResource;

	/**
	 * Filter object used to restrict the data
	 */
	private Filter filter;
	
	/**
	 * Array to hold the data objects
	 */
	private List<ArrayItem> objects;
	
	/**
	 * The same list is shared with ArrayAdapter, so clear and add in publishResults change this
	 * list too.
	 */
	public FilterArrayAdapter(Context context, int resource,
			int textResource, List<ArrayItem> objects) {
		super(context, resource, textResource, objects);
		this.resource = resource;
		this.textResource = textResource;
		this.objects = objects;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getCount()
	 */
	public int getCount() {
		// Counts the shared list, which publishResults replaces with the filtered items.
		return objects.size();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	public ArrayItem getItem(int index) {
		return objects.get(index);
	}
	
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		// getId must exist on every item; it is used as the row id.
		return objects.get(position).getId();
	}

	/** {@inheritDoc} */
	public View getView(int position, View v, ViewGroup parent) {
		View view;
		TextView text;

		if (v == null) {
			Context context = this.getContext();
			LayoutInflater inflater =  LayoutInflater.from(context);
			view = inflater.inflate(resource, null);
		} else {
			view = v;
		}
		
		text = (TextView) view.findViewById(textResource);

		// Assumes the layout holds textResource; otherwise text is null and this throws.
		text.setText(getItem(position).getCaption());

		return view;
	}

    /**
     * <p>An array filter constrains the content of the array adapter to
     * the items whose text contains the supplied text, ignoring case.</p>
     */
    public Filter getFilter() {
        if (filter == null) {
            // Snapshot of the full list taken on the first call and kept after that; items added
            // later are never filtered.
            filter = new AppFilter<ArrayItem>(objects);
        }
        return filter;
    }

    /**
     * <p>An array filter constrains the content of the array adapter to
     * the items whose text contains the supplied text, ignoring case.</p>
     */
    private class AppFilter<T> extends Filter {

        private ArrayList<T> sourceObjects = new ArrayList<T>();

        public AppFilter(List<T> objects) {
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            // Lower-cased in the English locale on both sides, so matching ignores case. For
            // example, "ab" matches "CAB".
            String prefix = chars != null ? chars.toString().toLowerCase(Locale.ENGLISH) : null;

            final FilterResults results = new FilterResults();
            if (prefix != null && prefix.length() > 0) {
                final ArrayList<Object> values = new ArrayList<Object>();

                for (Object value : sourceObjects) {
                    // Matches on toString(), not on getCaption().
                    final String valueText = value.toString().toLowerCase(Locale.ENGLISH);
                    if (valueText.contains(prefix)) {
                        // This is a substring match anywhere in the text, not only at the start.
                        values.add(value);
                    }
                }

                results.count = values.size();
                results.values = values;
            } else {
                synchronized (this) {
                    // With an empty constraint the snapshot itself is returned, which restores the
                    // full list.
                    results.values = sourceObjects;
                    results.count = sourceObjects.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            ArrayList<Object> newValues = (ArrayList<Object>) results.values;
            notifyDataSetChanged();
            // Clears the shared list, then refills it one item at a time from the filter results.
            clear();
            for (int i = 0; i < newValues.size(); i++) {
                add((ArrayItem) newValues.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

}
