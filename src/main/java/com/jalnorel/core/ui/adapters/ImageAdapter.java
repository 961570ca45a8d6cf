/*
 * Shows a list of images, one per row, whose bytes come from a DataEntity by resource type and row
 * position. The String list only sets the row count through the base adapter. Each image is scaled
 * to the configured width, either from raw bytes or through the no-decode path, as the
 * decodeRawData flag chooses. The ImageView is then resized to the bitmap's proportions.
 */
package com.jalnorel.core.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.jalnorel.core.R;
import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.util.GraphicsUtils;

import java.util.List;

public class ImageAdapter extends ArrayAdapter<String>
{
	List<String> images;
	String type;
	boolean decode;
	Context context;
	int width, leftPadding, rightPadding;
	LayoutInflater inflater;
	DataEntity entity;
	
	/**
	 * resource and textViewResourceId only reach the base adapter; rows always inflate
	 * image_list_item.
	 */
	public ImageAdapter(Context context, int resource, int textViewResourceId, DataEntity entity, List<String> objects, int imageViewWidth, String resourceType, boolean decodeRawData)
	{
		super(context, resource, textViewResourceId, objects);
		this.entity = entity;
		this.context = context;
		this.images = objects;
		this.width = imageViewWidth;
		this.type = resourceType;
		this.decode = decodeRawData;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
		
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{		
		// Rows are reused when possible; a recycled row's old bitmap is cleared first, so a row
		// whose image fails to load shows none.
		if(convertView == null)
			convertView = inflater.inflate(R.layout.image_list_item, null);
		
		ImageView imageView = (ImageView)convertView.findViewById(R.id.image_item);
		Bitmap bitmap = null;
		
		// With a null parent or a layout lacking image_item, the row is returned without an image.
		if(parent != null && imageView != null)
		{
			imageView.setImageDrawable(null);
			try
			{
				// Any exception from fetching or scaling is caught below and leaves the cleared
				// row blank.
				byte[] bytes = entity.getResource(type, position);
				
				if(decode)
					bitmap = GraphicsUtils.scaleBitmapOnWidth(bytes, 0, bytes.length, width);
				else
					bitmap = GraphicsUtils.scaleBitmapOnWidthNoDecode(bytes, width);
				
				if(bitmap != null)
				{
					// The factor is the target width over the bitmap width, so the view width
					// comes back to the target and the height keeps the aspect ratio: a 200x100
					// bitmap with width 400 gives factor 2.0 and a 400x200 view.
					float scaleFactor = (float)width / (float)bitmap.getWidth();
					float iconWidth = scaleFactor * bitmap.getWidth();
					float iconHeight = scaleFactor * bitmap.getHeight();
					
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.width = (int)iconWidth;
					params.height = (int)iconHeight;
					imageView.setLayoutParams(params);
					imageView.setImageBitmap(bitmap);
					// FIT_XY fills the view, which already has the bitmap's proportions, so the
					// image is not distorted beyond integer truncation.
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return convertView;
	}
}
