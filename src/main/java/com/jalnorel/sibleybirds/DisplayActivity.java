package com.jalnorel.sibleybirds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.jalnorel.core.AddListEntryActivity;
import com.jalnorel.core.DisplayImageActivity;
import com.jalnorel.core.DisplayInfoActivity;
import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.data.MediaEntity;
import com.jalnorel.core.ui.ExtendedMediaController;
import com.jalnorel.core.ui.ThemeActivity;
import com.jalnorel.core.ui.adapters.IconArrayAdapter;
import com.jalnorel.core.ui.adapters.ImageAdapter;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.GraphicsUtils;
import com.jalnorel.core.util.OnAudioChangeListener;
import com.jalnorel.core.util.OnViewFlipListener;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.util.SwipeGestureDetector;
import com.jalnorel.sibleybirds.data.BirdStateData;
import com.jalnorel.sibleybirds.util.DataUtils;
import com.jalnorel.sibleybirds.util.LocationRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One species of a list: its pictures, maps, text and sounds, with previous and next through the
 * list it was opened from. The single-species counterpart of DisplayComparisonActivity.
 */
public class DisplayActivity extends ThemeActivity implements View.OnClickListener
{
	/**
	 * Saved by name and read back with valueOf, so renaming a constant breaks restoring saved
	 * state.
	 */
	enum ViewMode
	{
		PICTURES,
		MAP,
		INFO
	}

	Context context;

	GestureDetector swipeDetector;
	View.OnTouchListener gestureListener;

	ViewFlipper flipper;

	/**
	 * Master ids of the list; index is the position shown in it.
	 */
	ArrayList<Integer> entityIds;
	int index;

	DataEntity entity;

	ViewMode mode = ViewMode.PICTURES;

	/**
	 * Whether the sounds panel is open. refreshController shows the controller only while it is.
	 */
	boolean audioVisible = false;

	/**
	 * 0 until the picture list has been laid out.
	 */
	int pictureWidth;

	ExtendedMediaController mediaController;

	/**
	 * Cleared and refilled for each species. The tracks adapter and the media button check both
	 * use this list.
	 */
	final List<MediaEntity> tracks = new ArrayList<MediaEntity>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.display);

		// The anonymous listeners build their intents with this.
		context = this;

		// Must follow setContentView, since it looks up views.
		initialiseSwipeDetector();

		mediaController = new ExtendedMediaController(this);

		// Saved state wins over the launching intent's extras. "Indexes" holds the list's Master
		// ids and "Index" the position shown.
		Bundle b = savedInstanceState;
		if (b == null && getIntent() != null && getIntent().getExtras() != null)
			b = getIntent().getExtras();

		// Without both keys nothing is loaded and entity stays null. onPrepareOptionsMenu checks
		// for that.
		if (b != null && b.containsKey("Indexes") && b.containsKey("Index"))
		{
			entityIds = b.getIntegerArrayList("Indexes");
			index = b.getInt("Index");

			// The name must be a ViewMode constant; valueOf throws otherwise, outside the try
			// below.
			if (b.containsKey("Mode"))
				mode = ViewMode.valueOf(b.getString("Mode"));

			// A failed load is only printed, and the screen stays unfilled.
			try
			{
				bindControls();

				loadEntity(entityIds.get(index));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Sound stops when the screen leaves the foreground.
		if (entity != null)
			entity.pauseAudio();

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.display, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (entity != null)
		{
			// The video item is always hidden. Wikipedia and groups follow resource flags, and
			// only once a species is loaded.
			updateMenuItem(menu, R.id.menu_video, false);
			updateMenuItem(menu, R.id.menu_wikipedia, getResources().getBoolean(R.bool.show_wikipedia));
			updateMenuItem(menu, R.id.menu_group, getResources().getBoolean(R.bool.show_groups));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_wikipedia)
		{
			Bundle bundle = new Bundle();
			// Here "Index" carries the Master id, not a list position as in this activity's own
			// state.
			bundle.putInt("Index", entityIds.get(index));
			Intent intent = new Intent(context, DisplayInfoActivity.class);
			intent.putExtras(bundle);

			// Started with HOME_INTENT as the request code, so onActivityResult recognises a home
			// result from it.
			startActivityForResult(intent, GlobalCodes.HOME_INTENT);
		}
		else if (item.getItemId() == R.id.menu_log)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("Index", entityIds.get(index));
			Intent intent = new Intent(context, AddListEntryActivity.class);
			intent.putExtras(bundle);

			startActivityForResult(intent, GlobalCodes.HOME_INTENT);
		}
		else if (item.getItemId() == R.id.menu_home)
		{
			// Tells the caller to close as well, so the whole stack unwinds to home.
			setResult(GlobalCodes.HOME_INTENT);
			finish();
		}
		else if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result code 930 from a child activity means "go home", so it is passed up the chain and
		// this activity closes.
		if (requestCode == GlobalCodes.HOME_INTENT && resultCode == GlobalCodes.HOME_INTENT)
		{
			setResult(GlobalCodes.HOME_INTENT);
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Same keys that onCreate reads back.
		outState.putIntegerArrayList("Indexes", entityIds);
		outState.putInt("Index", index);
		outState.putString("Mode", mode.toString());

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches that no child consumes reach the swipe detector.
		return swipeDetector.onTouchEvent(event);
	}

	private void initialiseSwipeDetector()
	{
		flipper = (ViewFlipper) findViewById(R.id.display_viewflipper);

		SwipeGestureDetector detector = new SwipeGestureDetector(this, flipper);
		detector.setOnViewFlipListener(new OnViewFlipListener()
		{
			@Override
			public void onFlipPrevious()
			{
				loadPreviousEntity();
			}

			@Override
			public void onFlipNext()
			{
				loadNextEntity();
			}
		});

		swipeDetector = new GestureDetector(detector);
		gestureListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return swipeDetector.onTouchEvent(event);
			}
		};

		// The picture list covers most of the screen, so it forwards its touches to the detector.
		findViewById(R.id.display_picture_list).setOnTouchListener(gestureListener);
	}

	private void bindControls()
	{
		ImageView button = (ImageView) findViewById(R.id.display_pics_imagebutton);
		button.setOnClickListener(this);

		button = (ImageView) findViewById(R.id.display_map_imagebutton);
		button.setOnClickListener(this);

		button = (ImageView) findViewById(R.id.display_text_imagebutton);
		button.setOnClickListener(this);

		button = (ImageView) findViewById(R.id.display_media_imagebutton);
		button.setOnClickListener(this);
		// The button is shown only when the build has media. A click also needs tracks, as onClick
		// checks.
		button.setVisibility(getResources().getBoolean(R.bool.has_media) ? View.VISIBLE : View.GONE);

		button = (ImageView) findViewById(R.id.display_prev_imagebutton);
		button.setOnClickListener(this);

		button = (ImageView) findViewById(R.id.display_next_imagebutton);
		button.setOnClickListener(this);
	}

	/**
	 * Steps to the next species of the list; stepping stops at the end of the list.
	 */
	private void loadNextEntity()
	{
		// At the end nothing happens; with 5 ids and index 4, index stays 4.
		if (index < entityIds.size() - 1)
		{
			index++;

			try
			{
				loadEntity(entityIds.get(index));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps to the previous species of the list; stepping stops at the start of the list.
	 */
	private void loadPreviousEntity()
	{
		if (index > 0)
		{
			index--;

			try
			{
				loadEntity(entityIds.get(index));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the species with the given Master id: its name in the chosen language as title, its
	 * text with the status line of the chosen location, its sounds and its pictures or maps.
	 */
	private void loadEntity(int id) throws Exception
	{
		// May be null, which drops the status line below.
		LocationRecord location = DataUtils.getLocationRecord(this);
		LanguageRecord language = com.jalnorel.core.util.DataUtils.getLanguageRecord(this);

		// Audio of the outgoing species is stopped before it is replaced.
		if (entity != null)
		{
			// Stopping before the entity is replaced keeps the old species from playing on, and
			// the controller is reset for the new one.
			if (entity.isPlaying())
				entity.stopAudio();

			mediaController.reset();
		}

		entity = new DataEntity(this, id, StringUtils.getArray(new String[] {language.getName()}));

		// The title is the species' value under the chosen language's name.
		getSupportActionBar().setTitle(entity.getValue(language.getName()));

		WebView webView = (WebView) findViewById(R.id.display_info_webview);
		byte[] text = entity.getResource("T", 0);
		// Missing text becomes empty, which hides the web view. The bytes are decoded with the
		// platform default charset.
		String html = text != null ? new String(text) : "";

		if (!TextUtils.isEmpty(html))
		{
			// The placeholder token in the text becomes the status line of the chosen location, as
			// in the comparison screen. Without a location, or without state data for this species
			// there, it is removed.
			if (location != null)
			{
				BirdStateData stateData = DataUtils.getStateData(this, location, entity);
				if (stateData != null)
				{
					// The format string takes the location name, then the twelve months from
					// January to December in order. Locale.ENGLISH keeps the numbers' format
					// independent of the device locale.
					html = html.replace("AABBCCDDEEFFGGHHIIJJKKLL", String.format(Locale.ENGLISH,
							getString(R.string.display_status),
							location.getName(),
							stateData.Jan, stateData.Feb, stateData.Mar,
							stateData.Apr, stateData.May, stateData.Jun,
							stateData.Jul, stateData.Aug, stateData.Sep,
							stateData.Oct, stateData.Nov, stateData.Dec));
				}
			}
			// Without a status line, the token is removed.
			html = html.replace("AABBCCDDEEFFGGHHIIJJKKLL", "");

			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			// Relative links and images in the text resolve under the assets' html folder.
			webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null);
			webView.setVisibility(View.VISIBLE);
		}
		else
			webView.setVisibility(View.GONE);

		tracks.clear();
		tracks.addAll(entity.getResources("A"));

		int[] icons = new int[tracks.size()];
		for (int i = 0; i < tracks.size(); i++)
			icons[i] = R.drawable.ic_audio;

		ListView list = (ListView) findViewById(R.id.display_tracks_list);
		list.setAdapter(new IconArrayAdapter<MediaEntity>(this, R.layout.simple_icon_list_item, R.id.text, R.id.icon, tracks, icons));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row position is the index into tracks, which playAudio takes.
				startAudio(position);
			}
		});

		// The species itself is the player the controller drives; with no sounds the panel is
		// hidden.
		if (tracks.size() > 0)
		{
			mediaController.setMediaPlayer(entity);
			mediaController.setAnchorView((ViewGroup) findViewById(R.id.display_controller_layout));

			// A track starts once the entity's player has prepared it, so the controller is
			// refreshed on the entity's own playback events.
			entity.setOnAudioChangeListener(new OnAudioChangeListener()
			{
				@Override
				public void onStart(int itemid)
				{
					refreshController();
				}

				@Override
				public void onPause(int itemid)
				{
					refreshController();
				}

				@Override
				public void onResume(int itemid)
				{
					refreshController();
				}

				@Override
				public void onFinish(int itemid)
				{
					refreshController();
				}

				@Override
				public void onRepeatChanged(int itemid)
				{
					refreshController();
				}
			});
		}
		else
		{
			// With sounds, the panel keeps its open or closed state from the previous species.
			findViewById(R.id.display_audio_layout).setVisibility(View.GONE);

			audioVisible = false;
		}

		final ListView picList = (ListView) findViewById(R.id.display_picture_list);

		// The picture width is only known once the list has been laid out
		picList.post(new Runnable()
		{
			@Override
			public void run()
			{
				pictureWidth = picList.getWidth();

				// Reloads the list for the current mode, so the new species' pictures or maps
				// replace the old ones.
				switchView(mode);
			}
		});

		// Runs onPrepareOptionsMenu again now that entity is set.
		invalidateOptionsMenu();
	}

	/**
	 * Plays the sound at the given position among the species' sounds, as the audio dialog does;
	 * a paused sound resumes. A resumed sound reports onResume before it plays again, so the
	 * controller is refreshed once more here.
	 */
	private void startAudio(int position)
	{
		try
		{
			entity.playAudio(position);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		refreshController();
	}

	/**
	 * Shows the controller again while the sounds panel is open, so its play/pause button and
	 * position follow the entity's player.
	 */
	private void refreshController()
	{
		if (audioVisible)
			mediaController.show(0);
	}

	/**
	 * Fills the picture list with the species' pictures ("I") or maps ("M"); a tap opens the item
	 * full screen.
	 */
	private void loadImagesList(final String type)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (MediaEntity image : entity.getResources(type))
			names.add(image.Name);

		ListView picList = (ListView) findViewById(R.id.display_picture_list);
		picList.setAdapter(new ImageAdapter(this, R.layout.image_list_item, 0, entity, names, pictureWidth, type,
				getResources().getBoolean(R.bool.decode_images)));
		picList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle bundle = new Bundle();
				// The Master id, plus the tapped item's position and its type, pictures or maps.
				bundle.putInt("Index", entityIds.get(index));
				bundle.putInt("I", position);
				bundle.putString("Type", type);

				Intent intent = new Intent(context, DisplayImageActivity.class);
				intent.putExtras(bundle);

				startActivityForResult(intent, GlobalCodes.HOME_INTENT);
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.display_pics_imagebutton)
			switchView(ViewMode.PICTURES);
		else if (v.getId() == R.id.display_map_imagebutton)
			switchView(ViewMode.MAP);
		else if (v.getId() == R.id.display_text_imagebutton)
			switchView(ViewMode.INFO);
		else if (v.getId() == R.id.display_media_imagebutton && tracks.size() > 0)
			toggleAudio();
		else if (v.getId() == R.id.display_prev_imagebutton)
			loadPreviousEntity();
		else if (v.getId() == R.id.display_next_imagebutton)
			loadNextEntity();
	}

	/**
	 * Shows the pictures, the maps or the text.
	 */
	private void switchView(ViewMode newMode)
	{
		LinearLayout picturesLayout = (LinearLayout) findViewById(R.id.display_picture);
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.display_info);

		// INFO loads nothing here; loadEntity already filled the web view.
		if (newMode == ViewMode.PICTURES)
			loadImagesList("I");
		else if (newMode == ViewMode.MAP)
			loadImagesList("M");

		picturesLayout.setVisibility(newMode == ViewMode.INFO ? View.GONE : View.VISIBLE);
		infoLayout.setVisibility(newMode == ViewMode.INFO ? View.VISIBLE : View.GONE);

		// Set after the switch, so saved state and button drawables follow the new mode.
		mode = newMode;

		updateViewDrawables();
	}

	/**
	 * Shows or hides the sounds panel with its media controller.
	 */
	private void toggleAudio()
	{
		audioVisible = !audioVisible;

		findViewById(R.id.display_audio_layout).setVisibility(audioVisible ? View.VISIBLE : View.GONE);

		if (audioVisible)
			mediaController.show(0);
		else
			mediaController.hide();

		updateViewDrawables();
	}

	/**
	 * Marks the button of the current view and greys out, or hides, those the species has nothing
	 * for.
	 */
	private void updateViewDrawables()
	{
		ImageView button = (ImageView) findViewById(R.id.display_pics_imagebutton);
		// Pictures are always enabled. Maps and text are hidden when the species has none.
		button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_picture, mode == ViewMode.PICTURES, true));

		boolean hasResource = entity.hasResource("M");
		button = (ImageView) findViewById(R.id.display_map_imagebutton);
		button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_map, mode == ViewMode.MAP, hasResource));
		button.setVisibility(hasResource ? View.VISIBLE : View.GONE);

		hasResource = entity.hasResource("T");
		button = (ImageView) findViewById(R.id.display_text_imagebutton);
		button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_text, mode == ViewMode.INFO, hasResource));
		button.setVisibility(hasResource ? View.VISIBLE : View.GONE);

		button = (ImageView) findViewById(R.id.display_media_imagebutton);
		// Only the media drawable changes here; the button's visibility comes from bindControls.
		button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_media, audioVisible, entity.hasResource("A")));
	}

	private void updateMenuItem(Menu menu, int menuItemResId, boolean visible)
	{
		// The item may be absent from the inflated menu.
		if (menu.findItem(menuItemResId) != null)
			menu.findItem(menuItemResId).setVisible(visible);
	}
}
