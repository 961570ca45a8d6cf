package com.jalnorel.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.data.MediaEntity;
import com.jalnorel.core.ui.HomeMenuActivity;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.GraphicsUtils;
import com.jalnorel.core.util.OnViewFlipListener;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.util.SwipeGestureDetector;

import java.util.List;

/**
 * One picture ("I") or map ("M") of a species full screen. Previous and next, by button or swipe,
 * move through that species' items of the same type.
 */
public class DisplayImageActivity extends HomeMenuActivity implements View.OnClickListener
{
	/**
	 * Gets the touches that no view consumed, through onTouchEvent.
	 */
	GestureDetector swipeDetector;

	int entityId;
	/**
	 * Index into items, from 0 to items.size() - 1.
	 */
	int position;
	String type;

	DataEntity entity;
	List<MediaEntity> items;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.display_image);

		// Extras: "Index" is the entity id, "I" the position within the type's items, "Type" the
		// type. Saved state wins over the extras.
		Bundle b = savedInstanceState;
		// Saved state comes first, so the shown item survives recreation. The extras only give the
		// starting item.
		if (b == null)
			b = getIntent().getExtras();

		entityId = b.getInt("Index");
		position = b.getInt("I");
		type = b.getString("Type");

		initialiseSwipeDetector();

		findViewById(R.id.display_prev_imagebutton).setOnClickListener(this);
		findViewById(R.id.display_next_imagebutton).setOnClickListener(this);

		// If loading fails, the screen has no image or title and items may stay null, which the
		// stepping methods check.
		try
		{
			LanguageRecord language = DataUtils.getLanguageRecord(this);

			// Only the name column of the chosen language is requested.
			entity = new DataEntity(this, entityId, StringUtils.getArray(new String[] {language.getName()}));
			items = entity.getResources(type);

			getSupportActionBar().setTitle(entity.getValue(language.getName()));

			loadImage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The keys match the extras, so onCreate reads either bundle the same way.
		outState.putInt("Index", entityId);
		outState.putInt("I", position);
		outState.putString("Type", type);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The Activity only receives touches its views did not consume.
		return swipeDetector.onTouchEvent(event);
	}

	private void initialiseSwipeDetector()
	{
		SwipeGestureDetector detector = new SwipeGestureDetector(this, (ViewFlipper) findViewById(R.id.display_viewflipper));
		detector.setOnViewFlipListener(new OnViewFlipListener()
		{
			@Override
			public void onFlipPrevious()
			{
				loadPreviousImage();
			}

			@Override
			public void onFlipNext()
			{
				loadNextImage();
			}
		});

		swipeDetector = new GestureDetector(detector);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.display_prev_imagebutton)
			loadPreviousImage();
		else if (v.getId() == R.id.display_next_imagebutton)
			loadNextImage();
	}

	/**
	 * Steps to the next item; stepping stops at the last one.
	 */
	private void loadNextImage()
	{
		// Items is null when loading failed in onCreate. The position changes only within bounds.
		if (items != null && position < items.size() - 1)
		{
			// The position moves before loading, so a failed load keeps the new position while the
			// old picture stays shown.
			position++;

			try
			{
				loadImage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps to the previous item; stepping stops at the first one.
	 */
	private void loadPreviousImage()
	{
		if (items != null && position > 0)
		{
			position--;

			try
			{
				loadImage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the item at the current position, scaled to the screen width, with its name as
	 * subtitle.
	 */
	private void loadImage() throws Exception
	{
		byte[] bytes = entity.getResource(type, position);

		DisplayMetrics metrics = new DisplayMetrics();
		// The picture is scaled to the screen width in pixels.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		Bitmap bitmap;
		// A resource flag chooses which of the two scaling paths is used.
		if (getResources().getBoolean(R.bool.decode_images))
			bitmap = GraphicsUtils.scaleBitmapOnWidth(bytes, 0, bytes.length, metrics.widthPixels);
		else
			bitmap = GraphicsUtils.scaleBitmapOnWidthNoDecode(bytes, metrics.widthPixels);

		((ImageView) findViewById(R.id.display_image_view)).setImageBitmap(bitmap);

		// The position must index both the resources and items.
		getSupportActionBar().setSubtitle(items.get(position).Name);
	}
}
