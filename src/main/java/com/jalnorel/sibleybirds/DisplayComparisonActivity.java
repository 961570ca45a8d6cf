/*
 * Shows two entities side by side, each with a picture or map list, an HTML info page and a list
 * of audio and video tracks, all played through one shared MediaPlayer. onCreate reads an id list
 * and two positions from the saved state or the intent extras, then loadDisplay binds the buttons
 * and calls loadEntityComparison. That method rebuilds both entities, their web views and their
 * track lists, then posts switchView so the image lists are built once the picture list has a
 * width. Swipes and the prev/next buttons move only the first position; the second stays fixed.
 * The activity is also the controller's player control: startMedia leads to prepareMedia and
 * prepareAsync, and onPrepared hands playback to the controller, while isPrepared and isPreparing
 * gate position queries.
 */
package com.jalnorel.sibleybirds;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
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
import com.jalnorel.core.util.OnViewFlipListener;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.util.SwipeGestureDetector;
import com.jalnorel.core.zip.ZipResourceFile;
import com.jalnorel.sibleybirds.data.BirdStateData;
import com.jalnorel.sibleybirds.util.DataUtils;
import com.jalnorel.sibleybirds.util.LocationRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DisplayComparisonActivity extends ThemeActivity implements View.OnClickListener, 
		SurfaceHolder.Callback, ExtendedMediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener, 
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The panel on screen; it is saved by name in onSaveInstanceState and read back with valueOf,
	 * so renaming a constant breaks restoring older saved state.
	 */
	enum ViewMode {PICTURES, MAP, INFO, VIDEO};
	/**
	 * Which image type the two picture lists hold now, so switchView reloads them only when moving
	 * between pictures and maps; NONE forces a rebuild after a new pair is loaded.
	 */
	enum PicturesMode {NONE, PICTURES, MAPS};
	ViewMode mode = ViewMode.PICTURES;
	PicturesMode picturesMode = PicturesMode.NONE;
	/**
	 * Mirrors whether the audio bar layout is shown; toggleAudio flips it and updateViewDrawables
	 * uses it to highlight the media button.
	 */
	boolean audioVisible = false;
	
	/**
	 * Positions in entityIds of the two compared entities; navigation changes only firstIndex, so
	 * both may point at the same id.
	 */
	int firstIndex, secondIndex;
	
	/**
	 * Entity ids supplied under the "Indexes" key; both indexes must fall inside it, or the get
	 * calls throw.
	 */
	ArrayList<Integer> entityIds;
	/**
	 * Stays null until the first video is requested; startVideo uses null to decide whether to
	 * register the surface callback or to prepare right away.
	 */
	SurfaceHolder holder;
	SurfaceView surface;
	/**
	 * The track being played; isCurrentMedia1 picks whether prepareMedia opens the first or the
	 * second entity's resource file.
	 */
	MediaEntity currentMedia;
	boolean isCurrentMedia1;
	
	DataEntity entity1, entity2;
	ViewFlipper flipper;
	ListView picListView1, picListView2;

	/**
	 * Forwards touches on the first picture list to swipeDetector, so swipes work over the list as
	 * well as over the activity.
	 */
	View.OnTouchListener gestureListener;
	GestureDetector swipeDetector;
	float deltaX = 0, deltaY = 0;
	
	Context context;
	/**
	 * Filled once in onCreate before the orientation check reads it.
	 */
	DisplayMetrics metrics;
	boolean isLandscape = false;
	
	/**
	 * Audio tracks first, then videos, for each entity; the list adapters and the click handlers
	 * index these lists by the same position.
	 */
	final List<MediaEntity> tracks1 = new ArrayList<MediaEntity>(), tracks2 = new ArrayList<MediaEntity>();
	
	/**
	 * One player shared by the tracks of both entities; it becomes null after release, and every
	 * control method checks for that.
	 */
	MediaPlayer player;
	ExtendedMediaController mediaController;
	
	/**
	 * Descriptor of the resource file now fed to the player; it is closed before a new one is
	 * opened, and on completion and on error.
	 */
	AssetFileDescriptor fileDescriptor;
	/**
	 * isPrepared runs from just before prepareAsync until stop; isPreparing runs from prepareMedia
	 * until onPrepared; isVideo makes onPrepared resize the surface; isRepeat carries over to each
	 * new track; wasPlaying carries the play state from onPause to onResume.
	 */
	boolean isPrepared, isPreparing, isVideo, isRepeat, wasPlaying;
	/**
	 * Measured width of the first picture list, passed to both image adapters; it stays 0 until
	 * the runnable posted by loadEntityComparison runs.
	 */
	int pictureWidth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.display_comparison);
		
		context = this;
		
		metrics = new DisplayMetrics();
	    // Metrics must be filled before initialiseOrientationLayout reads them.
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		
		initialiseOrientationLayout();
		// The swipe detector has to exist before any touch reaches onTouchEvent, which calls it
		// without a null check.
		initialiseSwipeDetector();

		// Player and controller are created before loading, because loadEntityComparison attaches
		// the controller and resets it.
		player = new MediaPlayer();
		mediaController = new ExtendedMediaController(this);
		
		// On first launch the intent extras stand in for the saved bundle, so both paths read the
		// same keys.
		if (savedInstanceState == null && getIntent() != null && getIntent().getExtras() != null)
	    	savedInstanceState = getIntent().getExtras();
		// All three keys are needed; if any is missing nothing loads, the entities stay null and
		// the screen stays empty.
		if (savedInstanceState != null && savedInstanceState.containsKey("Indexes") && 
				savedInstanceState.containsKey("Index1") && savedInstanceState.containsKey("Index2")) {
			
			entityIds = savedInstanceState.getIntegerArrayList("Indexes");
			firstIndex = savedInstanceState.getInt("Index1");
			secondIndex = savedInstanceState.getInt("Index2");
			try {			
				// Load failures are printed and the activity stays open with whatever was built so
				// far.
				loadDisplay();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initialiseOrientationLayout() {
		// Only a strictly wider screen counts as landscape; a square screen counts as portrait.
		isLandscape = (metrics.widthPixels > metrics.heightPixels);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Entity-level audio is paused apart from the activity's own player, which is handled
		// next.
		if (entity1 != null) entity1.pauseAudio();
		if (entity2 != null) entity2.pauseAudio();
		// The tracks play through the activity's own player: it pauses too, and plays on in onResume.
		wasPlaying = isPlaying();
		// wasPlaying is read before the toggle, so onResume toggles back only if a track was
		// playing when the activity paused.
		if (wasPlaying) mediaController.doPauseResume();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (wasPlaying) mediaController.doPauseResume();
	}

	@Override
	protected void onDestroy() {
		// After release the player is null, so the control methods below fall back to their
		// defaults.
		release();
		super.onDestroy();
	}

	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.display, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try {
		    // Items change only once both entities are loaded; the video item is always hidden
		    // here, and the Wikipedia and group items follow boolean resources.
		    if (entity1 != null && entity2 != null) {
		    	updateMenuItem(menu, R.id.menu_video, false);
		    	updateMenuItem(menu, R.id.menu_wikipedia, getResources().getBoolean(R.bool.show_wikipedia));
		    	updateMenuItem(menu, R.id.menu_group, getResources().getBoolean(R.bool.show_groups));
		    }
		}
		catch (Exception e) {}
	
		// Any failure above is ignored, so the menu is still shown with its default items.
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    if (item.getItemId() == R.id.menu_wikipedia) {
        	Bundle bundle = new Bundle();
        	// The info and log screens get only the first entity's id.
        	bundle.putInt("Index", entityIds.get(firstIndex));
        	
        	Intent intent = new Intent(context, DisplayInfoActivity.class);
			intent.putExtras(bundle);
			// Started with HOME_INTENT so that onActivityResult can pass a home result back up the
			// chain.
			startActivityForResult(intent, GlobalCodes.HOME_INTENT);
	    }
	    else if (item.getItemId() == R.id.menu_log) {
			Bundle bundle = new Bundle();
			bundle.putInt("Index", entityIds.get(firstIndex));
			
			Intent intent = new Intent(context, AddListEntryActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, GlobalCodes.HOME_INTENT);
	    }
	    else if (item.getItemId() == R.id.menu_group) {
	    	
	    }
	    else if (item.getItemId() == R.id.menu_home) {
	    	// Setting the HOME_INTENT result lets the caller finish too, unwinding back to the
	    	// home screen; the up arrow below only closes this screen.
	    	setResult(GlobalCodes.HOME_INTENT);
	    	finish();
	    }
		else if (item.getItemId() == android.R.id.home) {
			finish();
		}
	    
	    return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A child that ended with HOME_INTENT makes this screen end with the same result, so the
		// unwinding carries on past it.
		if (requestCode == GlobalCodes.HOME_INTENT && resultCode == GlobalCodes.HOME_INTENT) {
			setResult(GlobalCodes.HOME_INTENT);
			finish();				
    	}
	    super.onActivityResult(requestCode, resultCode, intent);
	}
	
	
	/* SWIPE GESTURE DETECTION */	
	private void initialiseSwipeDetector() {
		// The flipper is given to the detector, which reports flips through the listener set
		// below.
		flipper = (ViewFlipper)findViewById(R.id.display_viewflipper);
		SwipeGestureDetector listener = new SwipeGestureDetector(this, flipper);
		// A flip backward or forward moves only firstIndex; load errors are swallowed so a failing
		// entity cannot crash the gesture.
		listener.setOnViewFlipListener(new OnViewFlipListener () {

			/* (non-Javadoc)
			 * @see com.jalnorel.core.util.OnViewFlipListener#onFlipPrevious()
			 */
			@Override
			public void onFlipPrevious() {
				try {
					loadPreviousEntity();
				}
				catch (Exception e) {}
			}

			/* (non-Javadoc)
			 * @see com.jalnorel.core.util.OnViewFlipListener#onFlipNext()
			 */
			@Override
			public void onFlipNext() {
				try {
					loadNextEntity();
				}
				catch (Exception e) {}				
			}
		});
		swipeDetector = new GestureDetector(listener);
        // Returns true only when the detector used the event, so ordinary list scrolling still
        // gets the touches it needs.
        gestureListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            if (swipeDetector.onTouchEvent(event)) {
					return true;
				}		
	            return false;
	        }
	    };
	    // Only the first picture list gets this listener; the rest of the screen reaches the
	    // detector through onTouchEvent.
	    ListView picList = (ListView)findViewById(R.id.display_comparison_picture_list1);
	    picList.setOnTouchListener(gestureListener);
	}
	
	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The three entity keys are the ones onCreate checks; Mode is read back only in
		// onRestoreInstanceState.
		outState.putIntegerArrayList("Indexes", entityIds);
		outState.putInt("Index1", firstIndex);
		outState.putInt("Index2", secondIndex);
		outState.putString("Mode", mode.toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onCreate, which has already read the indexes from the same
		// bundle; the new value here is the mode.
		entityIds = savedInstanceState.getIntegerArrayList("Indexes");		
		firstIndex = savedInstanceState.getInt("Index1");
		secondIndex = savedInstanceState.getInt("Index2");
		mode = ViewMode.valueOf(savedInstanceState.getString("Mode"));
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if (swipeDetector.onTouchEvent(event)) {
			return true;
		}		
	    return false;
	}
	
	/**
	 * Loads the display for the current pair of entities
	 * @throws Exception 
	 */
	private void loadDisplay() throws Exception {
		// Buttons are bound before the entities load, so they respond even when loading fails;
		// only SQLException is caught here, and other errors reach onCreate.
		try {
			bindControls();
			loadEntityComparison(entityIds.get(firstIndex), entityIds.get(secondIndex));
		}
		catch (SQLException e) {
			e.printStackTrace();
		}		
	}
	
	private void bindControls() {
		ImageView button = (ImageView)findViewById(R.id.display_pics_imagebutton);
		if (button != null) button.setOnClickListener(this);
		button = (ImageView)findViewById(R.id.display_map_imagebutton);
		if (button != null) button.setOnClickListener(this);
		button = (ImageView)findViewById(R.id.display_text_imagebutton);
		if (button != null) button.setOnClickListener(this);
		button = (ImageView)findViewById(R.id.display_media_imagebutton);
		// The media and genus buttons are shown only when their boolean resources are true.
		if (button != null) {
			button.setOnClickListener(this);
			button.setVisibility(getResources().getBoolean(R.bool.has_media) ? View.VISIBLE : View.GONE);
		}
		button = (ImageView)findViewById(R.id.display_genus_imagebutton);
		if (button != null) {
			button.setOnClickListener(this);
			button.setVisibility(getResources().getBoolean(R.bool.has_genus) ? View.VISIBLE : View.GONE);
		}
		button = (ImageView)findViewById(R.id.display_prev_imagebutton);
		if (button != null) button.setOnClickListener(this);
		button = (ImageView)findViewById(R.id.display_next_imagebutton);
		if (button != null) button.setOnClickListener(this);
	}

	/**
	 * @throws Exception 
	 */
	private void loadNextEntity() throws Exception {
		// Stops at the last id; with five ids and firstIndex 4 nothing happens, and secondIndex
		// never changes.
		if (firstIndex < entityIds.size() - 1) {
			firstIndex++;
			loadEntityComparison(entityIds.get(firstIndex), entityIds.get(secondIndex));
		}		
	}

	/**
	 * @throws Exception 
	 */
	private void loadPreviousEntity() throws Exception {
		// Stops at the first id, so firstIndex never goes below 0.
		if (firstIndex > 0) {
			firstIndex--;
			loadEntityComparison(entityIds.get(firstIndex), entityIds.get(secondIndex));
		}		
	}
	
	
	/**
	 * 
	 * @param id1
	 * @param id2
	 * @throws Exception 
	 */
	private void loadEntityComparison(int id1, int id2) throws Exception {
		// Location and language are read again on each load, so changes made elsewhere show up on
		// the next navigation.
		LocationRecord location = DataUtils.getLocationRecord(this);
		LanguageRecord language = com.jalnorel.core.util.DataUtils.getLanguageRecord(this);
		// The entities are built with just the current language name, which then supplies the
		// title and the subtitle.
		ArrayList<String> languageNames = StringUtils.getArray(new String [] {language.getName()});
		
		try {
			// Audio that is still playing is stopped and the controller reset before the entities
			// are replaced; failures are ignored so the load goes on.
			if (entity1 != null) {
				if (entity1.isPlaying()) entity1.stopAudio();
				if (mediaController != null) mediaController.reset();
			}
			if (entity2 != null) {
				if (entity2.isPlaying()) entity2.stopAudio();
				if (mediaController != null) mediaController.reset();
			}
			// Setting NONE makes the next switchView rebuild the image lists for the new pair.
			picturesMode = PicturesMode.NONE;
		}
		catch (Exception e) {} // NOPMD

		// Both entities are rebuilt even when only the first index moved.
		entity1 = new DataEntity(this, id1, languageNames);
		entity2 = new DataEntity(this, id2, languageNames);
		
		getSupportActionBar().setTitle(entity1.getValue(language.getName()));
		getSupportActionBar().setSubtitle(entity2.getValue(language.getName()));
		
		WebView webView = (WebView)findViewById(R.id.display_comparison_info_webview1);
		// Resource "T" number 0 holds the entity's info HTML.
		String html = new String(entity1.getResource("T", 0));
		
		// An empty page hides this entity's web view instead of showing a blank one.
		if (!TextUtils.isEmpty(html)) {
			/* Retrieve latest data for this entity */
			if (location != null) {
				BirdStateData stateData = DataUtils.getStateData(this, location, entity1);
				if (stateData != null) {
					// The placeholder token in the entity's HTML is replaced with a status line
					// for the current location. When a location exists but has no state data, the
					// token is removed, as without a location.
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
			
			// The assets base URL lets relative links in the HTML resolve to files under the html
			// assets folder.
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null);		
			webView.setVisibility(View.VISIBLE);
		}
		else {
			webView.setVisibility(View.GONE);
		}

		/* Entity 2 */
		webView = (WebView)findViewById(R.id.display_comparison_info_webview2);
		// The second entity's page goes through the same steps as the first.
		html = new String(entity2.getResource("T", 0));
		
		if (!TextUtils.isEmpty(html)) {
			/* Retrieve latest data for this entity */
			if (location != null) {
				BirdStateData stateData = DataUtils.getStateData(this, location, entity2);
				if (stateData != null) {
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
			webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "utf-8", null);
			webView.setVisibility(View.VISIBLE);
		}
		else {
			webView.setVisibility(View.GONE);
		}
		
		/* Generate tracks list */
	    tracks1.clear();
	    // Audio IDs run 0..n-1, then videos are numbered again from 0, so ID is a number within
	    // its type; two audios and one video give IDs 0, 1, 0. startVideo looks videos up by that
	    // number.
	    List<MediaEntity> list = entity1.getResources("A");
	    for (int i = 0; i < list.size(); i++) {
	    	list.get(i).ID = i;
	    }	    	
	    tracks1.addAll(list);
	    
	    list = entity1.getResources("Video");
	    for (int i = 0; i < list.size(); i++) {
	    	list.get(i).ID = i;
	    }
	    tracks1.addAll(list);

	    // Icons match tracks1 by position: the audio icon when Type is "A" in any case, the video
	    // icon otherwise.
	    int [] icons = new int [tracks1.size()];
	    for (int i = 0; i < tracks1.size(); i++) {
	    	icons[i] = tracks1.get(i).Type.equalsIgnoreCase("A") ? R.drawable.ic_audio : R.drawable.ic_video;
	    }	    
        
	    IconArrayAdapter<MediaEntity> adapter = new IconArrayAdapter<MediaEntity>(this, 
	    		R.layout.simple_icon_list_item, R.id.text, R.id.icon, tracks1, icons);
	    ListView listView = (ListView)findViewById(R.id.display_tracks_list1);
	    listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				try  {
					// The click position indexes tracks1 directly, since the adapter was built
					// from that list.
					startMedia(entity1, tracks1.get(position));
				}
				catch (Exception e) {} // NOPMD
			}
		});
	    
		// The second entity's tracks are built and wired the same way as the first.
		tracks2.clear();
		list = entity2.getResources("A");
		for (int i = 0; i < list.size(); i++) {
	    	list.get(i).ID = i;
	    }	    	
	    tracks2.addAll(list);
	    
	    list = entity2.getResources("Video");
	    for (int i = 0; i < list.size(); i++) {
	    	list.get(i).ID = i;
	    }
	    tracks2.addAll(list);

	    icons = new int [tracks2.size()];
	    for (int i = 0; i < tracks2.size(); i++) {
	    	icons[i] = tracks2.get(i).Type.equalsIgnoreCase("A") ? R.drawable.ic_audio : R.drawable.ic_video;
	    }	    
        
	    adapter = new IconArrayAdapter<MediaEntity>(this, 
	    		R.layout.simple_icon_list_item, R.id.text, R.id.icon, tracks2, icons);
	    listView = (ListView)findViewById(R.id.display_tracks_list2);
	    listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				try {
					startMedia(entity2, tracks2.get(position));
				}
				catch (Exception e) {} // NOPMD
			}
		});
		
		// The controller is attached when either entity has a track; otherwise the audio bar is
		// hidden and its flag cleared.
		if (tracks1.size() > 0 || tracks2.size() > 0) {
			mediaController.setMediaPlayer(this);
	    	mediaController.setAnchorView((ViewGroup)findViewById(R.id.display_audio_layout));  
		}
		else {
	    	findViewById(R.id.display_audio_layout).setVisibility(View.GONE);
	    	audioVisible = false;
		}

		/* Retrieve the width of the ListView */
		final ListView picList = (ListView)findViewById(R.id.display_comparison_picture_list1); 
		// Posting waits until the list has been laid out, so getWidth returns its real width
		// instead of 0, and switchView then builds the image lists at that width.
		picList.post(new Runnable() {
			
			@Override
			public void run() {
				pictureWidth = picList.getWidth();
				switchView(mode);		
			}
		});
		
		// Makes onPrepareOptionsMenu run again now that both entities exist.
		invalidateOptionsMenu();
	}
	
	/**
	 * Load pictures list
	 */
    private void loadPicturesList() {
    	// Resources "I" hold the images; picturesMode is set only after both lists are built.
    	loadImagesList(entity1.getResources("I"), entity2.getResources("I"), "I");
    	picturesMode = PicturesMode.PICTURES;
    }
    
	/**
	 * Load map list
	 */
    private void loadMapsList() {
    	// Resources "M" hold the maps; the same list views are reused, so pictures and maps
    	// replace each other.
    	loadImagesList(entity1.getResources("M"), entity2.getResources("M"), "M");
    	picturesMode = PicturesMode.MAPS;
    }

    /**
     * Generic pictures and maps load method
     * @param imageList1
     * @param imageList2
     * @param type
     */
	private void loadImagesList(List<MediaEntity> imageList1, List<MediaEntity> imageList2, final String type) {
		/* First entity */
		ArrayList<String> pictures_list = new ArrayList<String>();
		// The adapter receives resource names, which it looks up in entity1 by the given type.
		for (int i = 0; i < imageList1.size(); i++) {
			MediaEntity resource = imageList1.get(i);
			pictures_list.add(resource.Name);
		}
	    
	    picListView1 = (ListView)findViewById(R.id.display_comparison_picture_list1); 
	    // The old adapter is cleared before being replaced; a failure there is ignored.
	    if (picListView1.getAdapter() != null) {
	    	try {
	    		((ImageAdapter)picListView1.getAdapter()).clear();
	    	}
	    	catch (Exception e) {} // NOPMD
	    }
	    
	    boolean decode = getResources().getBoolean(R.bool.decode_images);
	    // Each adapter gets its own entity, names, the measured pictureWidth and the decode flag
	    // from resources.
	    ImageAdapter adapter = new ImageAdapter(this, R.id.display_comparison_picture_list1, 
	    	0, entity1, pictures_list, pictureWidth, type, decode);
		picListView1.setAdapter(adapter);
		picListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		    	// The image screen gets the first entity's id, the tapped position under "I" and
		    	// the resource type.
		    	Bundle bundle = new Bundle();
		    	bundle.putInt("Index", entityIds.get(firstIndex));		    	
		    	bundle.putInt("I", position);
		    	bundle.putString("Type", type);
		    	Intent intent = new Intent(context, DisplayImageActivity.class);
		    	intent.putExtras(bundle);
				startActivityForResult(intent, GlobalCodes.HOME_INTENT);
			}
		});
	    
		/* Second entity */
	    pictures_list = new ArrayList<String>();
		// The second list is built the same way against entity2.
		for (int i = 0; i < imageList2.size(); i++) {
			MediaEntity resource = imageList2.get(i);
			pictures_list.add(resource.Name);
		}
	    
	    picListView2 = (ListView)findViewById(R.id.display_comparison_picture_list2); 
	    if (picListView2.getAdapter() != null) {
	    	try {
	    		((ImageAdapter)picListView2.getAdapter()).clear();
	    	}
	    	catch (Exception e) {} // NOPMD
	    }
	    
	    adapter = new ImageAdapter(this, R.id.display_comparison_picture_list2, 
		    	0, entity2, pictures_list, pictureWidth, type, decode);
		picListView2.setAdapter(adapter);
		picListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
		    	Bundle bundle = new Bundle();
		    	// The second list opens images of the entity at secondIndex.
		    	bundle.putInt("Index", entityIds.get(secondIndex));		    	
		    	bundle.putInt("I", position);
		    	bundle.putString("Type", type);
		    	Intent intent = new Intent(context, DisplayImageActivity.class);
		    	intent.putExtras(bundle);
				startActivityForResult(intent, GlobalCodes.HOME_INTENT);
			}
		});

	}
    
    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
	@Override
	public void onClick(View view) {
		// Pictures, map and info go through switchView; the media button toggles the audio bar;
		// prev and next move the first entity.
		if (view.getId() == R.id.display_pics_imagebutton) {
			switchView(ViewMode.PICTURES);
		}
		else if (view.getId() == R.id.display_map_imagebutton) {
			switchView(ViewMode.MAP);
		}
		else if (view.getId() == R.id.display_text_imagebutton) {
			switchView(ViewMode.INFO);
		}
		else if (view.getId() == R.id.display_media_imagebutton) {
			toggleAudio();
		}
		else if (view.getId() == R.id.display_prev_imagebutton) {
			try {
				loadPreviousEntity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (view.getId() == R.id.display_next_imagebutton) {
			try {
				loadNextEntity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Switches between the pictures, map, info and video views
	 * @param viewMode the view to show
	 */
	private void switchView(ViewMode viewMode) {
		LinearLayout picturesLayout = (LinearLayout)findViewById(R.id.display_comparison_picture);
		LinearLayout infoLayout = (LinearLayout)findViewById(R.id.display_comparison_info);
		SurfaceView video = (SurfaceView)findViewById(R.id.display_video_view);
		if (viewMode == ViewMode.PICTURES) {
			// Image lists reload only when the wanted type differs from the loaded one, so going
			// pictures, info, pictures reuses the first lists.
			if (picturesMode != PicturesMode.PICTURES) loadPicturesList();
			picturesLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.GONE);
			video.setVisibility(View.GONE);
			// Each non-video panel calls stopVideo, so leaving the video view ends its playback.
			stopVideo();
			mode = ViewMode.PICTURES;
		}
		else if (viewMode == ViewMode.MAP) {
			if (picturesMode != PicturesMode.MAPS) loadMapsList();
			picturesLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.GONE);
			video.setVisibility(View.GONE);
			stopVideo();
			mode = ViewMode.MAP;
		}
		else if (viewMode == ViewMode.INFO) {
			infoLayout.setVisibility(View.VISIBLE);
			picturesLayout.setVisibility(View.GONE);
			video.setVisibility(View.GONE);
			stopVideo();
			mode = ViewMode.INFO;
		}
		else if (viewMode == ViewMode.VIDEO) {
			// Choosing video only changes visibility; startVideo does the preparing.
			video.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.GONE);
			picturesLayout.setVisibility(View.GONE);
			mode = ViewMode.VIDEO;
		}
		
		// The button images and the menu are refreshed after each switch.
		updateViewDrawables();
		invalidateOptionsMenu();		
	}
	
	/**
	 * Toggle the audio bar visibility
	 */
	private void toggleAudio() {
		// Hiding the bar while a video is shown also stops it and falls back to the pictures
		// panel.
		audioVisible = !audioVisible;
		findViewById(R.id.display_audio_layout).setVisibility(audioVisible ? View.VISIBLE : View.GONE);
	    if (mediaController != null) {
	    	if (audioVisible) 
	    		mediaController.show(0);
	    	else {		    	
	    		mediaController.hide();
	    		if (mode == ViewMode.VIDEO) {
	    			stopVideo();
	    			switchView(ViewMode.PICTURES);
	    		}
	    	}
	    }
	    updateViewDrawables();
	}

	private void startVideo(DataEntity entity, int trackID) {
		// Videos are found by type and by the per-type number assigned in loadEntityComparison.
		currentMedia = entity.getResources().findByTypeAndNumber("Video", trackID);
		isCurrentMedia1 = entity.equals(entity1);
		switchView(ViewMode.VIDEO);
		surface = (SurfaceView)findViewById(R.id.display_video_view);
		// The first video registers the surface callback and waits for surfaceCreated to prepare;
		// later videos prepare at once since the holder is already set.
		if (this.holder == null) {
		    this.holder = surface.getHolder();
		    holder.addCallback(this);
		}
		else {
			prepare();
		}
	}
	

	private void stopVideo() {
		mediaController.stop();
	}
	
	private void updateViewDrawables() {
		ImageView button = (ImageView)findViewById(R.id.display_pics_imagebutton);
		if (button != null) {
			// Each drawable is marked selected when its panel is showing and enabled when the
			// resource exists.
			button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_picture, mode == ViewMode.PICTURES, true));			
		}
		button = (ImageView)findViewById(R.id.display_map_imagebutton);
		if (button != null) {		
			boolean hasMap = false;
			try {
				// An error leaves hasMap false, which hides the map button.
				hasMap = entity1.hasResource("M") || entity2.hasResource("M");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_map, mode == ViewMode.MAP, hasMap));
			button.setVisibility(hasMap ? View.VISIBLE : View.GONE);
		}
		button = (ImageView)findViewById(R.id.display_text_imagebutton);
		if (button != null) {		
			boolean hasText = false;
			try {
				// An error leaves hasText false, which hides the text button.
				hasText = entity1.hasResource("T") || entity2.hasResource("T");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		    button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_text, mode == ViewMode.INFO, hasText));
		    button.setVisibility(hasText ? View.VISIBLE : View.GONE);
		}
		button = (ImageView)findViewById(R.id.display_media_imagebutton);
		if (button != null) {
			// The media button always stays visible; its drawable shows whether the bar is open
			// and whether any track exists.
			boolean hasMedia = 
					entity1.hasResource("A") || entity1.hasResource("Video") ||
					entity2.hasResource("A")  || entity2.hasResource("Video");			
			button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_media, audioVisible, hasMedia));
		}
	}
    
    /**
     * @param menu
     * @param id
     * @param visible
     */
    private void updateMenuItem(Menu menu, int id, boolean visible) {
    	// A menu without this item is left alone.
    	if (menu.findItem(id) != null) menu.findItem(id).setVisible(visible);
    }

	/**
	 * Generic audio / video start method
	 * @param entity
	 * @param media
	 */
	private void startMedia(DataEntity entity, MediaEntity media) {
	    // An audio track first leaves the video panel, then prepares; any other type is sent to
	    // startVideo with its per-type ID.
	    if (media.Type.equalsIgnoreCase("A")) {
	    	if (mode == ViewMode.VIDEO) switchView(ViewMode.PICTURES);		    	
		    this.currentMedia = media;
	    	isCurrentMedia1 = entity.equals(entity1);
	    	prepareMedia();
	    }
	    else {
	    	startVideo(entity, media.ID);
	    }
	}
	
	private void prepareMedia() {
		// Needs both entities and a chosen track; otherwise nothing is prepared.
		if (entity1 == null || entity2 == null || currentMedia == null) return;
		try {
			isVideo = currentMedia.Type.equalsIgnoreCase("Video");
    		// The resource archive is opened on each call.
    		ZipResourceFile resourceFile = new ZipResourceFile(com.jalnorel.core.util.DataUtils.getResourceLocation(this));
    		// The player is reset before a new data source is set, because MediaPlayer only
    		// accepts setDataSource in its idle state; once reset, it lets go of the descriptor of
    		// the track before, which is closed. Position and duration wait for onPrepared.
    		isPreparing = true;
    		player.reset();
    		if (fileDescriptor != null) fileDescriptor.close();
    		// The track lives inside the entity's file entry: with a start offset of 1000, Start
    		// 200 and Length 50, the player reads bytes 1200 to 1249.
    		fileDescriptor = resourceFile.getAssetFileDescriptor(isCurrentMedia1 ? 
    				entity1.getEntry().getFile() + ".edf" : entity2.getEntry().getFile() + ".edf");
			// Only video gets the surface holder as display.
			if (isVideo) player.setDisplay(holder);
			
			player.setDataSource(fileDescriptor.getFileDescriptor(), 
					fileDescriptor.getStartOffset() + currentMedia.Start, currentMedia.Length);
			// Reset clears looping, so each new track takes the repeat setting again.
			player.setLooping(isRepeat);

			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		    
			// Warns when the music stream volume is at 1 or below.
			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (audio != null) {
				int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (volume <= 1) {
				    Toast.makeText(this, "Please turn your volume up", Toast.LENGTH_LONG).show();
				}
			}
			
			// isPrepared is set before prepareAsync returns, so the controller counts the player as
			// ready while it prepares; isPreparing keeps getCurrentPosition and getDuration off it.
			isPrepared = true;
			player.prepareAsync();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void release() {
		// Stops and frees the player, then sets it to null so later calls skip it.
		if (player != null) {
			stop();
	        player.release();
	        player = null;
		}
	}


	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 * Player instance created in onCreate(). When surface is available for the video
	 * we can then launch it
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    // Prepares the video that startVideo selected once the surface exists to draw on.
	    if(player != null && holder != null) {
	        prepare();
	    }
	}
	
	/* (non-Javadoc)
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#canPause()
	 */
	@Override
	public boolean canPause() {
		// Pause and seeking are allowed at all times.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#canSeekBackward()
	 */
	@Override
	public boolean canSeekBackward() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#canSeekForward()
	 */
	@Override
	public boolean canSeekForward() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#isRepeat()
	 */
	@Override
	public boolean isRepeat() {
		return isRepeat;
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#toggleRepeat()
	 */
	@Override
	public void toggleRepeat() {
		// The flag flips only while a player exists; prepareMedia applies it again to each new
		// track.
		if (player != null) {
			isRepeat = !isRepeat;
	        player.setLooping(isRepeat);
		}
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#isReady()
	 */
	@Override
	public boolean isReady() {
		// Reports the isPrepared flag, so the controller sees a ready player even while preparing.
		if (player == null) {
			return false;
		}
		return isPrepared;
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#getBufferPercentage()
	 */
	@Override
	public int getBufferPercentage() {
		// Tracks come from a local file, so no buffering is reported.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#getCurrentPosition()
	 */
	@Override
	public int getCurrentPosition() {
    	// Returns 0 while preparing or after stop, when asking the player could throw.
    	if (player != null && isPrepared && !isPreparing) {
    		return player.getCurrentPosition();
    	}
    	return 0;
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#getDuration()
	 */
	@Override
	public int getDuration() {
    	// Same gate as getCurrentPosition.
    	if (player != null && isPrepared && !isPreparing) {
    		return player.getDuration();
    	}
    	return 0;
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#isPlaying()
	 */
	@Override
	public boolean isPlaying() {
		if (player != null) {
			return player.isPlaying();
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#pause()
	 */
	@Override
	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#prepare()
	 */
	@Override
	public void prepare() {
		prepareMedia();
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#seekTo(int)
	 */
	@Override
	public void seekTo(int pos) {
    	if (player != null) {
    		player.seekTo(pos);
    	}
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#start()
	 */
	@Override
	public void start() {
    	if (player != null) {
    		player.start();
    	}
	}

	/* (non-Javadoc)
	 * @see com.jalnorel.core.ui.ExtendedMediaController.MediaPlayerControl#stop()
	 */
	@Override
	public void stop() {
		// stop then reset returns the player to idle so a new data source can be set;
		// IllegalStateException in other states is ignored.
		try {
	        if (player != null) {
	            player.stop();
	            player.reset();
	            isPrepared = false;
	        }
		}
		catch (Exception e) {} // NOPMD
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Cleared first so position and duration queries work from here on.
		isPreparing = false;
		if (isVideo) {
			// The video is fitted to the screen minus the action bar: a 640x360 video (1.78) on a
			// 1080x1500 area (0.72) is wider, so it gets width 1080 and height 1080/1.78, which is
			// 607.
			float videoProportion = (float)player.getVideoWidth() / (float)player.getVideoHeight();  
			int sw = getWindowManager().getDefaultDisplay().getWidth();  
			int sh = getWindowManager().getDefaultDisplay().getHeight() - getSupportActionBar().getHeight();

			float screenProportion = (float)sw / (float)sh;
			
			ViewGroup.LayoutParams lp = surface.getLayoutParams();
			
			
			if (videoProportion > screenProportion) {
				lp.width = sw;  
				lp.height = (int)((float)sw/videoProportion);   
			}
			else {
				lp.width = (int)(videoProportion * (float)sh);  
				lp.height = sh;
			}
			surface.setLayoutParams(lp);
		}
		player.setVolume(1.0f, 1.0f);
		// Playback starts through the controller, not by calling the player directly.
		mediaController.doPauseResume();
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// While looping, MediaPlayer does not call completion, so the repeat setting keeps the
			// track alive.
			fileDescriptor.close();
		    stop();
		} catch (Exception e) {}
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			fileDescriptor.close();
		    stop();
		} catch (Exception e) {}
		// Returning false makes MediaPlayer call onCompletion as well.
		return false;
	}
}
