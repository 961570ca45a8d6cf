/*
 * Makes a ListPreference whose dialog shows checkable rows with optional icons and stores several
 * chosen entry values as one string joined by ITEM_SEPARATOR. When the dialog is built,
 * restoreCheckedEntries parses the stored value into the boolean array mClickedDialogEntryIndices;
 * the adapter's rows read that array and toggle it on tap. onDialogClosed joins the checked values
 * back into a string, but only when the OK or Clear button set save. parseStoredValue and
 * getEntriesList turn a stored string back into values or into a comma-separated list of display
 * labels.
 */
package com.jalnorel.core.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalnorel.core.R;

public class MultiSelectIconListPreference extends ListPreference {
    private boolean[] mClickedDialogEntryIndices;
    private MultiSelectIconListPreferenceScreenAdapter iconListPreferenceAdapter = null;

    private int[] entryIcons = null;
    private CharSequence[] entries;
    private CharSequence[] entryValues;

    private boolean save = false;

    public static final String ITEM_SEPARATOR = "=S=";

    private LayoutInflater inflater;

    public MultiSelectIconListPreference(Context context) {
        this(context, null);
    }

    public MultiSelectIconListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * An entryIcons attribute of -1 means none was given, so entryIcons stays null and each row
     * hides its image.
     */
    public MultiSelectIconListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconListPreference, defStyle, 0);
        int icons = a.getResourceId(R.styleable.IconListPreference_entryIcons, -1);
        if (icons != -1) {
            setEntryIcons(icons);
        }
        inflater = LayoutInflater.from(getContext());
        a.recycle();
    }

    /**
     * Replacing the entries resets every selection to unchecked; restoreCheckedEntries rebuilds
     * the array from the stored value when a dialog opens anyway.
     */
    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);

        // Create list of boolean to keep which item is selected
        mClickedDialogEntryIndices = new boolean[entries.length];
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
    }

    public void setEntryIcons(int[] entryIcons) {
        this.entryIcons = entryIcons;
    }

    /**
     * Reads a typed array of drawables in the same order as the entries, since a row's position
     * indexes both; items that are not resources become -1.
     */
    public void setEntryIcons(int entryIconsRedId) {
        TypedArray a = getContext().getResources().obtainTypedArray(entryIconsRedId);
        int[] icons = new int[a.length()];
        for (int i = 0; i < a.length(); i++) {
            icons[i] = a.getResourceId(i, -1);
        }
        this.setEntryIcons(icons);
        a.recycle();
    }

    /**
     * The custom adapter replaces the standard list and gets a null listener, so taps are handled
     * by each row's own click listener; the checked array is restored here, before any row is
     * drawn.
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        entries = getEntries();
        entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        iconListPreferenceAdapter = new MultiSelectIconListPreferenceScreenAdapter(getContext());

        // Set Adapter
        builder.setAdapter(iconListPreferenceAdapter, null);

        restoreCheckedEntries();

        builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                save = true;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                save = false;
            }
        });

        // if they want to clear the selections.
        builder.setNeutralButton(R.string.clear, new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                save = true;

                for (int i = 0; i < mClickedDialogEntryIndices.length; i++)
                    mClickedDialogEntryIndices[i] = false;
            }
        });
    }

    /**
     * Null or an empty value gives null; otherwise the value is split on "=S=", which has no regex
     * metacharacters, so "a=S=c" gives ["a", "c"]. The cast means a non-null value must be a
     * String.
     */
    public static String[] parseStoredValue(CharSequence val) {
        if ("".equals(val) || val == null) {
            return null;
        } else {
            return ((String) val).split(ITEM_SEPARATOR);
        }
    }

    /**
     * Each stored value is trimmed and matched to its first equal entry value; values not in
     * entryValues are skipped and repeats just set the same flag again.
     */
    private void restoreCheckedEntries() {
        CharSequence[] entryValues = getEntryValues();
        mClickedDialogEntryIndices = new boolean[entryValues.length]; // Reset all
        String[] vals = parseStoredValue(getValue());

        if (vals != null) {
            for (int j = 0; j < vals.length; j++) {
                String val = vals[j].trim();
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    if (entry.equals(val)) {
                        mClickedDialogEntryIndices[i] = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * positiveResult is ignored; save decides. With values a, b, c and indexes 0 and 2 checked,
     * the buffer is "a=S=c=S=" and the trailing separator is cut to give "a=S=c"; nothing checked
     * stores "". setValue runs before callChangeListener, whose return value is not used.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();

        if (save && entryValues != null) {
            StringBuffer value = new StringBuffer();
            for (int j = 0; j < entryValues.length; j++) {
                if (mClickedDialogEntryIndices[j]) {
                    value.append(entryValues[j]).append(ITEM_SEPARATOR);
                }
            }

            String strValue = value.toString();

            if (strValue.length() > 0)
                strValue = strValue.substring(0, strValue.length() - ITEM_SEPARATOR.length());

            setValue(strValue);

            callChangeListener(strValue);
        }

        // The next dialog saves only if one of its own buttons says so.
        save = false;
    }

    /**
     * Gives labels in stored order, so "c=S=a" with labels Alpha and Gamma gives "Gamma, Alpha".
     * defaultValue comes back for a null or empty value or missing arrays, but if no stored value
     * matches, the result is "".
     */
    public String getEntriesList(String value, String defaultValue) {
        CharSequence[] values = getEntryValues();
        CharSequence[] entries = getEntries();

        if (value == null || values == null || entries == null)
            return defaultValue;

        String[] presets = MultiSelectIconListPreference.parseStoredValue(value);

        if (presets == null)
            return defaultValue;

        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < presets.length; i++) {
            for (int j = 0; j < values.length; j++) {
                if (presets[i].equals(values[j])) {
                    ret.append(entries[j]).append(", ");
                }
            }
        }

        // Removes the trailing ", " left after the last label.
        if (ret.length() > 2)
            ret.delete(ret.length() - 2, ret.length());

        return ret.toString();
    }

    /**
     * Rows are indexed by position into getEntries, the checked array and entryIcons; getItem is
     * unused and returns null, and the item id is the position.
     */
    private class MultiSelectIconListPreferenceScreenAdapter extends BaseAdapter {

        public MultiSelectIconListPreferenceScreenAdapter(Context context) {

        }

        public int getCount() {
            return getEntries().length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call rather than reusing convertView, and the ListView's
         * checked state is copied from the shared array.
         */
        @SuppressLint("ViewHolder")
        public View getView(final int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.preference_icon_multiselect_list_item, parent, false);

            ((ListView) parent).setItemChecked(position, mClickedDialogEntryIndices[position]);

            CustomHolder viewHolder = new CustomHolder(convertView, position);
            convertView.setTag(viewHolder);
            return convertView;
        }

        /**
         * entryIcons is indexed by position, so when set it must be at least as long as the
         * entries.
         */
        class CustomHolder {

            CustomHolder(View convertView, final int position) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);

                if (entryIcons != null) {
                    imageView.setImageResource(entryIcons[position]);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }

                final CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.text);
                textView.setText(getEntries()[position]);
                textView.setChecked(mClickedDialogEntryIndices[position]);

                // The label is toggled first and its new state is written to the array, which is
                // what onDialogClosed reads when it builds the saved value.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        textView.toggle();
                        mClickedDialogEntryIndices[position] = textView.isChecked();
                    }
                });
            }

        }
    }
}
