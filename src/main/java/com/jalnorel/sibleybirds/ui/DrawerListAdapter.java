/*
 * Fills the navigation drawer from three parallel resource arrays: menu titles, optional subtitles
 * and icons. The constructor reads them once, along with the saved location and language
 * preferences. getView builds each row and swaps the subtitle placeholders "language" and
 * "location" for those saved values.
 */
package com.jalnorel.sibleybirds.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnorel.core.data.PreferenceHelper;
import com.jalnorel.sibleybirds.R;
import com.jalnorel.sibleybirds.util.DataUtils;
import com.jalnorel.sibleybirds.util.LocalGlobalCodes;

public class DrawerListAdapter extends BaseAdapter
{
    /**
     * _items, _sub and _icons are read at the same position. Only _items sets getCount, so the
     * subtitle and icon arrays must be at least as long as it.
     */
    private String[] _items;
    private String[] _sub;
    private TypedArray _icons;
    private LayoutInflater _inflater;

    private String _location;
    private String _language = LocalGlobalCodes.MY_LANGUAGE_ENGLISH;

    public DrawerListAdapter(Activity activity)
    {
        if (activity == null || activity.isFinishing()) return;

        _items = activity.getResources().getStringArray(R.array.drawer_menu);
        _sub = activity.getResources().getStringArray(R.array.drawer_menu_sub);
        _icons = activity.getResources().obtainTypedArray(R.array.drawer_menu_icon);

        _inflater = activity.getLayoutInflater();

        // If the preference read throws, the value stays at the off sentinel. MY_LOCATION_OFF (-4)
        // and any other value below MY_LOCATION_MANUAL (-1), such as -2, show "Off"; -1 or higher
        // shows the name from DataUtils.getLocationRecord.
        int location = LocalGlobalCodes.MY_LOCATION_OFF;
        try { location = PreferenceHelper.getPreferences(activity).getInt("MyLocation", LocalGlobalCodes.MY_LOCATION_OFF); } catch (Exception ex) { }
        if (location == LocalGlobalCodes.MY_LOCATION_OFF) _location = "Off";
        else if (location >= LocalGlobalCodes.MY_LOCATION_MANUAL) _location = DataUtils.getLocationRecord(activity).getName();
        else _location = "Off";

        // An empty or absent language preference keeps the English default.
        String language = PreferenceHelper.getPreferences(activity).getString("MyLanguage", "");
        if (!TextUtils.isEmpty(language)) _language = language;
    }

    @Override
    public int getCount()
    {
        return _items.length;
    }

    @Override
    public Object getItem(int position)
    {
        return _items[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call and convertView is never reused. An icon entry
        // with no resource id passes 0.
        View view = _inflater.inflate(R.layout.twoline_icon_list_item, null);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(_icons.getResourceId(position, 0));
        ((TextView) view.findViewById(R.id.text1)).setText(_items[position]);

        TextView tv = view.findViewById(R.id.text2);
        // An empty subtitle hides the second line with GONE so it takes no space.
        if (!TextUtils.isEmpty(_sub[position]))
        {
            if (_sub[position].equalsIgnoreCase("language")) tv.setText(_language);
            else if (_sub[position].equalsIgnoreCase("location")) tv.setText(_location);
            else tv.setText(_sub[position]);
            tv.setVisibility(View.VISIBLE);
        }
        else tv.setVisibility(View.GONE);

        return view;
    }
}
