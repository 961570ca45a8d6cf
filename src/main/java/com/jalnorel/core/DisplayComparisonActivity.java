/*
 * Shows two data entities side by side, taken from a list of ids passed in as "Indexes" with the
 * positions "Index1" and "Index2". Swipes and the previous/next buttons move only the first
 * position, and each move rebuilds both sides through loadEntityComparison. The pane buttons
 * switch between pictures, maps, text and video. Each entity's audio and video tracks are listed,
 * and a tapped track plays through one MediaPlayer that reads a byte range of an expansion zip.
 * The activity is also the player control behind its ExtendedMediaController, and isPrepared
 * decides when playback calls may reach the player.
 */
package com.jalnorel.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.SQLException;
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
import android.widget.ViewFlipper;

import com.jalnorel.core.data.DataEntity;
import com.jalnorel.core.data.LanguageRecord;
import com.jalnorel.core.data.MediaEntity;
import com.jalnorel.core.ui.ExtendedMediaController;
import com.jalnorel.core.ui.ThemeActivity;
import com.jalnorel.core.ui.adapters.IconArrayAdapter;
import com.jalnorel.core.ui.adapters.ImageAdapter;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.GraphicsUtils;
import com.jalnorel.core.util.OnViewFlipListener;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.util.SwipeGestureDetector;
import com.jalnorel.core.zip.ZipResourceFile;

import java.util.ArrayList;
import java.util.List;

public class DisplayComparisonActivity extends ThemeActivity implements View.OnClickListener, SurfaceHolder.Callback,
	ExtendedMediaController.MediaPlayerControl 
{
    /**
     * The pane being shown. It is saved and restored by constant name under "Mode", so renaming a
     * constant changes what valueOf accepts on restore.
     */
    enum ViewMode
    {
    	PICTURES,
    	MAP,
    	INFO,
    	VIDEO
    }
    
    /**
     * The image set the two picture lists hold now, so switchView reloads them only when moving
     * between pictures and maps. NONE, set for each new pair, forces a reload.
     */
    enum PicturesMode
    {
    	NONE,
    	PICTURES,
    	MAPS
    }
    
	Context context;

	/**
	 * Fed by both the activity's own touch events and the first picture list's touch listener.
	 */
	GestureDetector swipeDetector;
	View.OnTouchListener gestureListener;
	
	ViewFlipper flipper;
	
	DisplayMetrics metrics;
	
	/**
	 * Ordered entity ids; firstIndex and secondIndex are positions in it, not ids. For example,
	 * with [7, 12, 30], firstIndex 1 and secondIndex 2 compare 12 with 30.
	 */
	ArrayList<Integer> entityIds;
	int firstIndex, secondIndex;
	
	DataEntity entity1;
	DataEntity entity2;
	
    ViewMode mode = ViewMode.PICTURES;
    PicturesMode picturesMode = PicturesMode.NONE;

	/**
	 * Whether the audio panel and controller are shown; flipped by the media button and cleared
	 * when neither entity has tracks.
	 */
	boolean audioVisible = false;
	
	float deltaX = 0, deltaY = 0;
	
	/**
	 * Set once in onCreate from the display metrics, and true only when the width is greater than
	 * the height.
	 */
	boolean isLandscape = false;
	
	/**
	 * Width of the first picture list measured after layout and handed to both image adapters; 0
	 * until the posted runnable has run.
	 */
	int pictureWidth;
	
	MediaPlayer player;
	ExtendedMediaController mediaController;

	/**
	 * Mirrors the player's looping flag.
	 */
	boolean isRepeat;
	/**
	 * True from onPrepared until the next stop(), which resets the player.
	 */
	boolean isPrepared;
	/**
	 * Carries the playing state from onPause to onResume.
	 */
	boolean wasPlaying;
	
	/**
	 * Stays null until the first video starts; startVideo uses that to choose between waiting for
	 * surfaceCreated and preparing at once.
	 */
	SurfaceHolder holder;
    SurfaceView surface;
    
    /**
     * The track prepareMedia plays; isCurrentMedia1 chooses whose file it is read from.
     */
    MediaEntity currentMedia;
    boolean isCurrentMedia1;
    
    /**
     * Audio tracks then video tracks for each side. Each list position is the row position in its
     * track list, and the lists are final so the click listeners see the refilled contents.
     */
    final List<MediaEntity> tracks1 = new ArrayList<MediaEntity>();
    final List<MediaEntity> tracks2 = new ArrayList<MediaEntity>();
    
	ListView picListView1;
	ListView picListView2;
    
	/**
	 * Loads nothing unless all three keys are present, and then entity1 and entity2 stay null.
	 * Exceptions from loadDisplay are printed, which can leave the screen partly built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(R.layout.display_comparison);
		
		context = this;
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Both initialisers need the content view set above; the swipe setup looks up views in it.
		initialiseOrientationLayout();
		initialiseSwipeDetector();
		
		// One player serves every track for the activity's lifetime; stop() resets it between
		// tracks and release() frees it in onDestroy.
		player = new MediaPlayer();
		
		mediaController = new ExtendedMediaController(this);
		
	    Bundle b = savedInstanceState;
	    if (b == null) 
		{
			if (getIntent() != null && getIntent().getExtras() != null) 
				b = getIntent().getExtras();
		}
	    
		// A saved state is preferred over the launching intent, so a recreated activity reopens
		// the pair it last showed.
		if (b != null && b.containsKey("Indexes") && b.containsKey("Index1") && b.containsKey("Index2")) 
		{
			entityIds = b.getIntegerArrayList("Indexes");
			
	    	firstIndex = b.getInt("Index1");
	    	secondIndex = b.getInt("Index2");
	    	
	    	try
	    	{
				loadDisplay();
			} 
	    	catch (Exception e) 
	    	{
				e.printStackTrace();
			}
		}
	}
	
	private void initialiseOrientationLayout()
	{
		if (metrics.widthPixels > metrics.heightPixels)
			isLandscape = true;
	}

	@Override
	protected void onPause()
	{
		// Each entity's own audio is paused as well as the shared player.
		if (entity1 != null)
			entity1.pauseAudio();
		
		if (entity2 != null)
			entity2.pauseAudio();
		
		// The tracks play through the activity's own player: it pauses too, and plays on in onResume.
		wasPlaying = isPlaying();
		if (wasPlaying)
			mediaController.doPauseResume();
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (wasPlaying)
			mediaController.doPauseResume();
	}
	
	@Override
	protected void onDestroy()
	{
		// After release the player is null, so the control methods below fall back to their
		// defaults.
		release();
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.display, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Items are adjusted only once both entities exist. Video is always hidden, and the
		// wikipedia and group items follow resource flags; failures are ignored.
		if (entity1 != null && entity2 != null)
		{
			try
			{
				updateMenuItem(menu, R.id.menu_video, false);
				
				updateMenuItem(menu, R.id.menu_wikipedia, getResources().getBoolean(R.bool.show_wikipedia));
				updateMenuItem(menu, R.id.menu_group, getResources().getBoolean(R.bool.show_groups));
			}
			catch (Exception ex)
			{
				
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		if (item.getItemId() == R.id.menu_wikipedia) 
		{
			
			Bundle bundle = new Bundle();
			bundle.putInt("Index", entityIds.get(firstIndex));
			Intent intent = new Intent(context, DisplayInfoActivity.class);
			intent.putExtras(bundle);
			
			startActivityForResult(intent, GlobalCodes.HOME_INTENT);
		} 
		else if (item.getItemId() == R.id.menu_log) 
		{
			Bundle bundle = new Bundle();
			bundle.putInt("Index", entityIds.get(firstIndex));
			Intent intent = new Intent(context, AddListEntryActivity.class);
			intent.putExtras(bundle);
			
			startActivityForResult(intent, GlobalCodes.HOME_INTENT);
		}
		else if (item.getItemId() == R.id.menu_group) 
		{
			
		}
		else if (item.getItemId() == R.id.menu_home) 
		{
			// Returning HOME_INTENT makes each caller in the chain close in turn, back to the home
			// screen.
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
		// When a screen opened from here asks to go home, this one passes the same result up and
		// closes.
		if (requestCode == GlobalCodes.HOME_INTENT && resultCode == GlobalCodes.HOME_INTENT) 
		{
			setResult(GlobalCodes.HOME_INTENT);
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Each swipe moves the first entity by one; failures while loading are ignored so a swipe
	 * never crashes the screen.
	 */
	private void initialiseSwipeDetector()
	{
		flipper = (ViewFlipper) findViewById(R.id.display_viewflipper);
		
		SwipeGestureDetector detector = new SwipeGestureDetector(this, flipper);
		detector.setOnViewFlipListener(new OnViewFlipListener()
        {
            @Override
            public void onFlipPrevious()
            {
                try
				{
                	loadPreviousEntity();
                }
				catch (Exception e)
				{
					
				}
            }
            
            @Override
            public void onFlipNext()
            {
            	try 
            	{
					loadNextEntity();
				}
            	catch (Exception e) 
				{
					
				}
            }
        });
		
		swipeDetector = new GestureDetector(detector);
		gestureListener = new View.OnTouchListener()
		{
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returns the detector's verdict, so touches it does not take still scroll the
                // list.
                if (swipeDetector.onTouchEvent(event))
                    return true;
                else
                    return false;
            }
        };

        // The activity's onTouchEvent only sees touches no view consumed, so the scrolling list
        // needs its own listener for swipes.
        final ListView list = (ListView) findViewById(R.id.display_comparison_picture_list1);
        list.setOnTouchListener(gestureListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Only the id list, both positions and the pane are kept; the playing track and audio
		// panel state are not.
		outState.putIntegerArrayList("Indexes", entityIds);
		
	    outState.putInt("Index1", firstIndex);
	    outState.putInt("Index2", secondIndex);
	    
	    outState.putString("Mode", mode.toString()); 

		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// onCreate has already loaded the pair from this bundle. The mode set here is read by the
		// switchView that loadEntityComparison posts, which runs only after layout.
		entityIds = savedInstanceState.getIntegerArrayList("Indexes");
		
	    firstIndex = savedInstanceState.getInt("Index1");
	    secondIndex = savedInstanceState.getInt("Index2");

	    mode = ViewMode.valueOf(savedInstanceState.getString("Mode"));
	    
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (swipeDetector.onTouchEvent(event))
            return true;
		
        return false;
	}
	
	/**
	 * Database errors are printed and swallowed here; any other failure reaches onCreate.
	 */
	private void loadDisplay() throws Exception
	{
		try
		{
			bindControls();
			
			loadEntityComparison(entityIds.get(firstIndex), entityIds.get(secondIndex));
		}
		catch (SQLException sqe)
		{
			sqe.printStackTrace();
		}
	}
	
	/**
	 * Each button is optional in the layout, so a missing one is skipped. The media and genus
	 * buttons also take their visibility from resource flags.
	 */
	private void bindControls()
    {
		ImageView button = (ImageView) findViewById(R.id.display_pics_imagebutton);
        if (button != null)
        	button.setOnClickListener(this);
        
        button = (ImageView) findViewById(R.id.display_map_imagebutton);
        if (button != null)
        	button.setOnClickListener(this);
        
        button = (ImageView) findViewById(R.id.display_text_imagebutton);
        if (button != null)
        	button.setOnClickListener(this);
        
        button = (ImageView) findViewById(R.id.display_media_imagebutton);
        if (button != null)
        {
        	button.setOnClickListener(this);
        	
        	button.setVisibility(getResources().getBoolean(R.bool.has_media) ? View.VISIBLE : View.GONE);
        }

        button = (ImageView) findViewById(R.id.display_genus_imagebutton);
        if (button != null)
        {
        	button.setOnClickListener(this);
        	button.setVisibility(getResources().getBoolean(R.bool.has_genus) ? View.VISIBLE : View.GONE);
        }
        
        button = (ImageView) findViewById(R.id.display_prev_imagebutton);
        if (button != null)
        	button.setOnClickListener(this);
        
        button = (ImageView) findViewById(R.id.display_next_imagebutton);
        if (button != null)
        	button.setOnClickListener(this);
    }
	
	/**
	 * Only the first position moves, and it stops at the end of the list with no wrap. With three
	 * ids and firstIndex 2 nothing happens. secondIndex stays fixed, so both sides can show the
	 * same entity.
	 */
	private void loadNextEntity() throws Exception
	{
		if (firstIndex < entityIds.size() - 1)
		{
			firstIndex++;
			
			loadEntityComparison(entityIds.get(firstIndex), entityIds.get(secondIndex));
		}
	}
	
	private void loadPreviousEntity() throws Exception
	{
		// Stops at position 0 with no wrap.
		if (firstIndex > 0)
		{
			firstIndex--;
			
			loadEntityComparison(entityIds.get(firstIndex), entityIds.get(secondIndex));
		}
	}
	
	/**
	 * Rebuilds the whole comparison: stops the old pair's audio, forgets its track, loads both
	 * entities in the current language, fills titles, text panes and track lists, then re-applies
	 * the current pane once the picture list has a width.
	 */
	private void loadEntityComparison(int id1, int id2) throws Exception
	{
		LanguageRecord lang = DataUtils.getLanguageRecord(this);
		
		// Entities are loaded with values for the current language only, and the action bar title
		// and subtitle are the two names in that language.
		ArrayList<String> langs = StringUtils.getArray(new String[]{lang.getName()});
		
		try
		{
			// The controller is reset once for each old entity that exists, so a fresh pair starts
			// with an idle controller.
			if (entity1 != null) 
			{
				if (entity1.isPlaying())
					entity1.stopAudio();
			
				if (mediaController != null)
					mediaController.reset();
			}
			
			if (entity2 != null) 
			{
				if (entity2.isPlaying())
					entity2.stopAudio();
			
				if (mediaController != null)
					mediaController.reset();
			}
			
			// The outgoing pair's track is forgotten, so that play cannot read it from the new
			// pair's files.
			currentMedia = null;
			
			// Forces switchView to rebuild the image lists for the new pair.
			picturesMode = PicturesMode.NONE;
		}
		catch (Exception ex)
		{
			
		}
		
		entity1 = new DataEntity(this, id1, langs);
		entity2 = new DataEntity(this, id2, langs);
		
		getSupportActionBar().setTitle(entity1.getValue(lang.getName()));
		getSupportActionBar().setSubtitle(entity2.getValue(lang.getName()));
		
		WebView webView = (WebView) findViewById(R.id.display_comparison_info_webview1);
        // Text resource 0 is decoded with the platform's default charset. An empty result hides
        // the pane, and the base URL makes relative links resolve into the assets html folder.
        String info = new String(entity1.getResource("T", 0));
        if (!TextUtils.isEmpty(info))
        {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.loadDataWithBaseURL("file:///android_asset/html/", info, "text/html", "utf-8", null);
            webView.setVisibility(View.VISIBLE);
        }
        else
        	webView.setVisibility(View.GONE);
        
        webView = (WebView) findViewById(R.id.display_comparison_info_webview2);
        info = new String(entity2.getResource("T", 0));
        if (!TextUtils.isEmpty(info))
        {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.loadDataWithBaseURL("file:///android_asset/html/", info, "text/html", "utf-8", null);
            webView.setVisibility(View.VISIBLE);
        }
        else
        	webView.setVisibility(View.GONE);
        
        
        tracks1.clear();
        
        // IDs are numbered within each type, not across the whole list. An entity with two audio
        // tracks and one video gets [A0, A1, Video0], and startVideo looks the video up by that
        // per-type number.
        List<MediaEntity> audios = entity1.getResources("A");
        for (int i = 0; i < audios.size(); i++)
        	audios.get(i).ID = i;
        
        tracks1.addAll(audios);
        
        List<MediaEntity> videos = entity1.getResources("Video");
        for (int i = 0; i < videos.size(); i++)
        	videos.get(i).ID = i;
        
        tracks1.addAll(videos);
        
        // Icons run parallel to tracks1, audio or video by each track's type.
        int[] icons = new int[tracks1.size()];
        
        for (int i = 0; i < tracks1.size(); i++)
        	icons[i] = tracks1.get(i).Type.equalsIgnoreCase("A") ? R.drawable.ic_audio : R.drawable.ic_video;
        
        IconArrayAdapter<MediaEntity> mediaAdapter1 = new IconArrayAdapter<MediaEntity>(this, R.layout.simple_icon_list_item, R.id.text, R.id.icon, tracks1, icons);
        ListView list = (ListView) findViewById(R.id.display_tracks_list1);
        list.setAdapter(mediaAdapter1);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
            {
        		try
        		{
        			// The adapter is built from tracks1 itself, so the row position is the list
        			// index.
        			startMedia(tracks1.get(position));
        		}
        		catch (Exception ex)
        		{
        			
        		}
        	}
        });
        
        
        tracks2.clear();
        
        audios = entity2.getResources("A");
        for (int i = 0; i < audios.size(); i++)
        	audios.get(i).ID = i;
        
        tracks2.addAll(audios);
        
        videos = entity2.getResources("Video");
        for (int i = 0; i < videos.size(); i++)
        	videos.get(i).ID = i;
        
        tracks2.addAll(videos);
        
        icons = new int[tracks2.size()];
        
        for (int i = 0; i < tracks2.size(); i++)
        	icons[i] = tracks2.get(i).Type.equalsIgnoreCase("A") ? R.drawable.ic_audio : R.drawable.ic_video;
        
        IconArrayAdapter<MediaEntity> mediaAdapter2 = new IconArrayAdapter<MediaEntity>(this, R.layout.simple_icon_list_item, R.id.text, R.id.icon, tracks2, icons);
        list = (ListView) findViewById(R.id.display_tracks_list2);
        list.setAdapter(mediaAdapter2);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
            {
        		try
        		{
        			startMedia(tracks2.get(position));
        		}
        		catch (Exception ex)
        		{
        			
        		}
        	}
        });
        
        // The controller is bound to this activity only when some side has tracks. Otherwise the
        // panel is hidden and audioVisible cleared; with tracks the panel keeps its current
        // visibility.
        if (tracks1.size() > 0 || tracks2.size() > 0)
        {
	        mediaController.setMediaPlayer(this);
	        mediaController.setAnchorView((ViewGroup) findViewById(R.id.display_audio_layout));
        }
        else
        {
        	findViewById(R.id.display_audio_layout).setVisibility(View.GONE);
        	
        	audioVisible = false;
        }

        final ListView picList = (ListView) findViewById(R.id.display_comparison_picture_list1);
        
        // The picture width is only known once the list has been laid out
        picList.post(new Runnable() 
        {
        	public void run() 
        	{
        		pictureWidth = picList.getWidth();
        		
        		// Re-applies the last pane to the new pair; with picturesMode at NONE the image
        		// lists are rebuilt at the measured width.
        		switchView(mode);
        	}
        });
        
        // Reruns onPrepareOptionsMenu now that both entities exist.
        invalidateOptionsMenu();
	}
	
	private void loadPicturesList()
	{
        loadImagesList(entity1.getResources("I"), entity2.getResources("I"), "I");
        
        // Marked only after a load that did not throw, so a failed load is retried on the next
        // switch.
        picturesMode = PicturesMode.PICTURES;
	}
	
	private void loadMapsList()
	{
        loadImagesList(entity1.getResources("M"), entity2.getResources("M"), "M");
        
        picturesMode = PicturesMode.MAPS;
	}
	
	/**
	 * Builds each side's image list from that entity's images of the given type: names come from
	 * each image's Name, any old adapter is cleared with failures ignored, and a new ImageAdapter
	 * gets the entity, names, width and type. A tapped row opens DisplayImageActivity for that
	 * side's entity, with the row position and type.
	 */
	private void loadImagesList(List<MediaEntity> images1, List<MediaEntity> images2, final String type)
	{
		ArrayList<String> names = new ArrayList<String>();
    	
        for (int i = 0; i < images1.size(); i++)
        	names.add(images1.get(i).Name);

        picListView1 = (ListView) findViewById(R.id.display_comparison_picture_list1);

        if (picListView1.getAdapter() != null)
        {
        	try
        	{
        		((ImageAdapter)picListView1.getAdapter()).clear();
        	}
        	catch (Exception ex)
        	{
        		
        	}
        }
        
        // A resource flag passed to both adapters.
        boolean decodeImages = getResources().getBoolean(R.bool.decode_images);
        
        ImageAdapter adapter = new ImageAdapter(this, R.id.display_comparison_picture_list1, 0, entity1, names, pictureWidth, type, decodeImages);
        picListView1.setAdapter(adapter);
        
        picListView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
            {
        		Bundle bundle = new Bundle();
    			// The first list always belongs to the entity at firstIndex, even after swipes,
    			// since the lists are rebuilt with each new pair.
    			bundle.putInt("Index", entityIds.get(firstIndex));
    			bundle.putInt("I", position);
    			bundle.putString("Type", type);
    			
    			Intent intent = new Intent(context, DisplayImageActivity.class);
    			intent.putExtras(bundle);
    			
    			startActivityForResult(intent, GlobalCodes.HOME_INTENT);
        	}
        });
        
        names = new ArrayList<String>();
    	
        for (int i = 0; i < images2.size(); i++)
        	names.add(images2.get(i).Name);

        picListView2 = (ListView) findViewById(R.id.display_comparison_picture_list2);

        if (picListView2.getAdapter() != null)
        {
        	try
        	{
        		((ImageAdapter)picListView2.getAdapter()).clear();
        	}
        	catch (Exception ex)
        	{
        		
        	}
        }
        
        
        adapter = new ImageAdapter(this, R.id.display_comparison_picture_list2, 0, entity2, names, pictureWidth, type, decodeImages);
        picListView2.setAdapter(adapter);
        
        picListView2.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) 
            {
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
	
	@Override
	public void onClick(View v) 
	{
		// Pane buttons switch views, the media button toggles the audio panel, and prev/next step
		// the first entity with failures printed.
		if (v.getId() == R.id.display_pics_imagebutton)
        	switchView(ViewMode.PICTURES);
        else if (v.getId() == R.id.display_map_imagebutton)
        	switchView(ViewMode.MAP);
        else if (v.getId() == R.id.display_text_imagebutton)
        	switchView(ViewMode.INFO);
        else if (v.getId() == R.id.display_media_imagebutton)
        	toggleAudio();
        else if (v.getId() == R.id.display_prev_imagebutton)
        {
        	try 
        	{
				loadPreviousEntity();
			} 
        	catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
        else if (v.getId() == R.id.display_next_imagebutton)
        {
        	try 
        	{
				loadNextEntity();
			} 
        	catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Pictures and maps reload the image lists only when the other set is loaded, share one
	 * layout, and stop any video. Info shows the text panes and also stops video. Video mode shows
	 * only the surface and leaves playback running. The icons are redrawn after mode is set so the
	 * new pane is highlighted.
	 */
	private void switchView(ViewMode newMode)
	{
		LinearLayout picturesLayout = (LinearLayout) findViewById(R.id.display_comparison_picture);
        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.display_comparison_info);
        SurfaceView videoView = (SurfaceView) findViewById(R.id.display_video_view);
        
        if (newMode == ViewMode.PICTURES)
        {
        	if (picturesMode != PicturesMode.PICTURES)
        		loadPicturesList();
        	
            picturesLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            
            stopVideo();
            
            mode = ViewMode.PICTURES;
        }
        else if (newMode == ViewMode.MAP)
        {
        	if (picturesMode != PicturesMode.MAPS)
        		loadMapsList();
        	
            picturesLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            
            stopVideo();
            
            mode = ViewMode.MAP;
        }
        else if (newMode == ViewMode.INFO)
        {
            infoLayout.setVisibility(View.VISIBLE);
            picturesLayout.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            
            stopVideo();
            
            mode = ViewMode.INFO;
        }
        else if (newMode == ViewMode.VIDEO)
        {
            videoView.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            picturesLayout.setVisibility(View.GONE);

            mode = ViewMode.VIDEO;
        }

		updateViewDrawables();
		
		invalidateOptionsMenu();
	}
	
	
	
	/**
	 * Showing the panel shows the controller with timeout 0. Hiding it also stops a running video
	 * and falls back to the pictures pane.
	 */
	private void toggleAudio()
	{
		audioVisible = !audioVisible;
		
		findViewById(R.id.display_audio_layout).setVisibility(audioVisible ? View.VISIBLE : View.GONE);
		
		if (mediaController != null)
		{
			if (audioVisible)
				mediaController.show(0);
			else
			{
				mediaController.hide();
				
				if (mode == ViewMode.VIDEO)
				{
					stopVideo();
					
					switchView(ViewMode.PICTURES);
				}
			}
		}
		
		updateViewDrawables();
	}
	
	/**
	 * Finds the video by its number within type "Video" for the entity whose list held it, then
	 * shows the video pane. The first time, this activity is registered as the surface callback
	 * and preparation waits for surfaceCreated; later the surface already exists and preparation
	 * starts at once.
	 */
	private void startVideo(DataEntity entity, int index)
	{
		currentMedia = entity.getResources().findByTypeAndNumber("Video", index);
		isCurrentMedia1 = entity.equals(entity1);
		
		switchView(ViewMode.VIDEO);

        surface = (SurfaceView) findViewById(R.id.display_video_view);
        
		// The first time, playback is prepared once the surface has been created
		if (holder == null)
		{
			holder = surface.getHolder();
			holder.addCallback(this);
		}
		else
			prepare();
	}
	
	/**
	 * Stopping is delegated to the media controller.
	 */
	private void stopVideo()
	{
		mediaController.stop();
	}
	
	/**
	 * Redraws the pane icons from the current mode, and hides the map and text buttons when
	 * neither entity has that type of resource. The media icon stays visible and follows
	 * audioVisible and whether any audio or video exists on either side.
	 */
	private void updateViewDrawables()
	{
		ImageView button;
		
		button = (ImageView) findViewById(R.id.display_pics_imagebutton);
        if (button != null)
        	button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_picture, mode == ViewMode.PICTURES, true));
  
        boolean hasResource = false;
        
        button = (ImageView) findViewById(R.id.display_map_imagebutton);
        if (button != null)
        {
        	hasResource = false;
        	
        	try
        	{
        		hasResource = entity1.hasResource("M") || entity2.hasResource("M"); 
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
        	button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_map, mode == ViewMode.MAP, hasResource));
        	
        	button.setVisibility(hasResource ? View.VISIBLE : View.GONE);
        }
        
        button = (ImageView) findViewById(R.id.display_text_imagebutton);
        if (button != null)
        {
        	hasResource = false;
        	
        	try
        	{
        		hasResource = entity1.hasResource("T") || entity2.hasResource("T"); 
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
        	button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_text, mode == ViewMode.INFO, hasResource));
        	button.setVisibility(hasResource ? View.VISIBLE : View.GONE);
        }
        
        button = (ImageView) findViewById(R.id.display_media_imagebutton);
        if (button != null)
        {
        	hasResource = entity1.hasResource("A") || entity1.hasResource("Video") || entity2.hasResource("A") || entity2.hasResource("Video");
        	
        	button.setImageDrawable(GraphicsUtils.getDrawable(this, R.drawable.ic_media, audioVisible, hasResource));
        }
	}
	
	/**
	 * A menu without the item is left unchanged.
	 */
	private void updateMenuItem(Menu menu, int menuItemResId, boolean visible)
	{
		if (menu.findItem(menuItemResId) != null)
			menu.findItem(menuItemResId).setVisible(visible);
	}
	
	/**
	 * An audio track leaves the video pane first and plays at once. A video track goes through
	 * startVideo with its per-type ID, on whichever side's list contains it.
	 */
	private void startMedia(final MediaEntity media)
	{
		if (media.Type.equalsIgnoreCase("A"))
		{
			//start audio
			if (mode == ViewMode.VIDEO)
				switchView(ViewMode.PICTURES);
		
			currentMedia = media;
			isCurrentMedia1 = tracks1.contains(media);
			
			prepareMedia();
		}
		else
			startVideo(tracks1.contains(media) ? entity1 : entity2, media.ID);
	}
	
	/**
	 * Returns early without a pair or a current track. Otherwise it opens the expansion zip,
	 * resets the player, and sets as data source only this track's byte range inside the entity's
	 * ".edf" entry. For example, an entry starting at offset 1000 with Start 200 and Length 5000
	 * plays bytes 1200 to 6199. Preparation runs asynchronously and playback begins in onPrepared.
	 */
	private void prepareMedia()
	{
		if (entity1 == null || entity2 == null || currentMedia == null)
			return;
		
        try
        {
        	final boolean isVideo = currentMedia.Type.equalsIgnoreCase("Video");
        	
			final ZipResourceFile expansionFile = new ZipResourceFile(DataUtils.getResourceLocation(this));

	        // The player must be reset before it accepts a new data source, and stop() also clears
	        // isPrepared.
	        stop();
	        stopVideo();
	        
	        final AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(((isCurrentMedia1 ? entity1 : entity2).getEntry().getFile() + ".edf"));
            // A video is drawn onto the surface holder set up by startVideo.
            if (isVideo)
            	player.setDisplay(holder);
            
            player.setDataSource(afd.getFileDescriptor(), 
            		 afd.getStartOffset() + currentMedia.Start, 
            		 currentMedia.Length);
            // The player keeps its own handle on the source, so the descriptor can close now.
            afd.close();
            
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
            	public void onPrepared(MediaPlayer mp) 
            	{
            		if (isVideo)
            		{
            			// Fits the video inside the surface without distortion. A 1280x720 video
            			// (1.78) in a 1000x800 surface (1.25) is wider, giving 1000x562; in a
            			// 1000x400 surface (2.5) it is narrower, giving 711x400.
            			float videoProportion = (float) player.getVideoWidth() / (float) player.getVideoHeight();
            			
            			int screenWidth = surface.getWidth();
            			int screenHeight = surface.getHeight();
            			
            			float screenProportion = (float)screenWidth/(float)screenHeight;

            			ViewGroup.LayoutParams lp = surface.getLayoutParams();
            			if(videoProportion > screenProportion)
            			{
            				lp.width = screenWidth;
            				lp.height = (int) ((float)screenWidth / videoProportion);
            			}
            			else
            			{
            				lp.width = (int) (videoProportion * (float)screenHeight);
            				lp.height = screenHeight;
            			}
            			
            			surface.setLayoutParams(lp);
            		}
            		
            		player.setVolume(1.0f, 1.0f);
            		
            		// Raised before the controller is asked to play, so a call back into start()
            		// reaches the player.
            		isPrepared = true;
            		
            		mediaController.doPauseResume();
            	};
            });
            
            // At the end of a track the descriptor is closed and the player reset to idle;
            // failures are ignored.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					try
					{
						afd.close();
			        	
			        	stop();
		        	}
		        	catch (Exception ex)
		        	{
		        		
		        	}
				}
			});
            
            // Returning false means the error is not treated as handled, so the player also
            // reports completion.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) 
				{
					try
					{
						afd.close();
			        	
			        	stop();
		        	}
		        	catch (Exception ex)
		        	{
		        		
		        	}
					
					return false;
				}
			});
			
			// isPrepared is raised only once prepareAsync has finished, so getCurrentPosition,
			// getDuration and start leave the player alone while preparation is still in flight.
            player.prepareAsync();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Stops before releasing, and then nulls the player so every later control call sees no
	 * player.
	 */
	private void release()
	{
		if (player != null)
		{
			stop();
			player.release();
			player = null;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{

	}

	/**
	 * Prepares the current track once the video surface exists. The callback stays registered, so
	 * each re-creation prepares again, and with no current track prepareMedia just returns.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
			
        if (player != null && holder != null) 
        	prepare();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{

	}
	
	@Override
	public boolean isRepeat()
	{
		return isRepeat;
	}
	
	/**
	 * The flag changes only when there is a player, and looping is applied to it straight away.
	 */
	@Override
	public void toggleRepeat()
	{
		if (player != null)
		{
			isRepeat = !isRepeat;
			player.setLooping(isRepeat);
		}
	}

	/**
	 * Tells the controller whether preparation has finished.
	 */
	@Override
	public boolean isReady()
	{
		if (player == null)
			return false;
		
		return isPrepared;
	}
	
	@Override
	public boolean canPause() 
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward() 
	{
		return true;
	}

	/**
	 * The controller gets no buffering progress.
	 */
	@Override   
	public int getBufferPercentage() 
	{
	    return 0;   
	}

	/**
	 * Reads 0 until preparation has finished, so the controller never queries an unprepared
	 * player.
	 */
	@Override
	public int getCurrentPosition() 
	{
		if (player != null && isPrepared)
			return player.getCurrentPosition();
		
		return 0;
	}

	/**
	 * 0 until prepared, as with getCurrentPosition.
	 */
	@Override
	public int getDuration() 
	{
		if (player != null && isPrepared)
			return player.getDuration();
		
		return 0;
	}

	@Override
	public boolean isPlaying() 
	{
		if (player != null)
			return player.isPlaying();
		
		return false;
	}

	@Override  
	public void pause() 
	{
		if (player != null)
			player.pause();
	}
	
	/**
	 * Prepares whatever currentMedia is now.
	 */
	@Override  
	public void prepare() 
	{
		prepareMedia();
	}

	@Override
	public void seekTo(int pos) 
	{
        if (player != null) 
            player.seekTo(pos);
	}

	@Override
	public void start() 
	{
		// A player still preparing is started by onPrepared.
        if (player != null && isPrepared) 
            player.start();
	}  

	/**
	 * Stop followed by reset returns the player to idle, ready for a new data source. Exceptions
	 * are ignored so this can be called in any player state.
	 */
	@Override
	public void stop() 
	{  
		try
		{
	        if (player != null) 
	        {
	            player.stop();
	            player.reset();
	            
	            isPrepared = false;
	        }
		}
		catch (Exception ex)
		{
			
		}
	}
}
