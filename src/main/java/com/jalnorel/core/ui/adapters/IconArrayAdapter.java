/*
 * Adapts a list of objects to rows that pair each object's string form with an icon. The icon
 * comes from either drawable resource ids or asset file paths, depending on which constructor was
 * used. getView and getDropDownView both go through createView and differ only in the layout they
 * inflate. The drop-down layout starts equal to the row layout and can be replaced later. Icons
 * are matched to items by position, so an icon array is used only when its length equals the item
 * count.
 */
package com.jalnorel.core.ui.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class IconArrayAdapter<T> extends ArrayAdapter<T>
{
	Context _context;
	int _resource;
	int _dropDownResource;
	int _textResource, _iconResource;
	LayoutInflater _inflater;
	List<T> _objects;
	/**
	 * Only one of these two icon arrays is set, by whichever constructor ran; the other stays
	 * null.
	 */
	int[] _resourceIcons;
	String[] _assetIcons;
	
	public IconArrayAdapter(Context context, int resource, int textViewResourceId, int iconViewResourceId, List<T> objects, int[] resourceIcons)
	{
		// The base adapter also receives the text view id, but getView and getDropDownView below
		// replace its own row creation.
		super(context, resource, textViewResourceId, objects);
		_context = context;
		_resource = resource;
		_dropDownResource = resource;
		_textResource = textViewResourceId;
		_iconResource = iconViewResourceId;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_objects = objects;
		_resourceIcons = resourceIcons;
	}
	
	public IconArrayAdapter(Context context, int resource, int textViewResourceId, int imageViewResourceId, List<T> objects, String[] assetIcons)
	{
		super(context, resource, textViewResourceId, objects);
		_context = context;
		_resource = resource;
		_dropDownResource = resource;
		_textResource = textViewResourceId;
		_iconResource = imageViewResourceId;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_objects = objects;
		_assetIcons = assetIcons;
	}
	
	@Override
	public void setDropDownViewResource(int resource)
	{
		// The base implementation is not called, so the base adapter never learns this layout;
		// getDropDownView inflates it itself, and until this is called it inflates the row layout.
		_dropDownResource = resource;
	}
	
	/**
	 * Inflates a new row on every call, without reusing convertView. The text comes from
	 * String.valueOf on the item, so a null item shows "null"; the icon is set after that.
	 */
	private View createView(int position, int resource, View convertView, ViewGroup parent)
	{
		View view = _inflater.inflate(resource, parent, false);
		
		TextView tv = (TextView)view.findViewById(_textResource);
		ImageView iv = (ImageView)view.findViewById(_iconResource);
		
		tv.setText(String.valueOf(this._objects.get(position)));
		
		try
		{
			// Asset icons are tried first. With 3 items, an asset array of length 2 is skipped and
			// the resource array is checked next; if neither length matches, the icon stays as the
			// layout defines it.
			if(this._assetIcons != null && this._assetIcons.length == this._objects.size())
			{
				InputStream stream = _context.getAssets().open(this._assetIcons[position]);
				iv.setImageBitmap(BitmapFactory.decodeStream(stream));
				stream.close();
			}
			else if(this._resourceIcons != null && this._resourceIcons.length == this._objects.size())
				iv.setImageResource(this._resourceIcons[position]);
		}
		catch (IOException e)
		{
			// A missing or unreadable asset is only logged, and the row is still returned with its
			// text.
			e.printStackTrace();
		}
		
		return view;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createView(position, _resource, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createView(position, _dropDownResource, convertView, parent);
	}
}
