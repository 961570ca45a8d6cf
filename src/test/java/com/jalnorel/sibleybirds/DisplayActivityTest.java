/*
 * Robolectric tests of the species screen, the two comparison screens (the app's and the
 * library's), the full-screen picture and the info page, run on the sample archive in src/main/obb
 * with native graphics so bitmaps have real pixels. display() starts the app, writes the
 * MyLocation preference and opens DisplayActivity with IDS and a position; comparison() opens
 * either comparison screen with two positions. robinSounds names each sound by its first 64 bytes,
 * so the player's data source can be compared with the Song or the Call. retypeSounds rewrites the
 * delivered archive to change which tracks exist, and resetDataSources clears the global
 * DataSource state after each test.
 */
package com.jalnorel.sibleybirds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.jalnorel.core.AddListEntryActivity;
import com.jalnorel.core.DisplayImageActivity;
import com.jalnorel.core.DisplayInfoActivity;
import com.jalnorel.core.util.GlobalCodes;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.sibleybirds.util.LocalGlobalCodes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * One species, two species compared, a picture full screen and the info page.
 * The taxonomic list holds ids 3, 8, 6, 2, 7, 4, 5, 1 (Canada Goose ... Bald Eagle at 3 ... American Robin at 7).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayActivityTest
{
	/**
	 * An Index extra is a position in this list, not an id: position 3 is id 2, Bald Eagle, and
	 * the log intent from that screen carries Index 2.
	 */
	static final ArrayList<Integer> IDS = new ArrayList<>(Arrays.asList(3, 8, 6, 2, 7, 4, 5, 1));
	/** Background colours of the sample pictures and maps */
	static final int PICTURE = 0xFFF5F5F5, MAP = 0xFFDCEDC8;

	@After
	public void resetDataSources()
	{
		// robinSounds installs a static descriptor transform and registers media infos; resetting
		// keeps them from leaking into the next test.
		DataSource.reset();
	}

	/** Taps a row of a list and returns the intent the tap started. */
	static Intent tapRow(Activity activity, int listId, int position)
	{
		ListView list = activity.findViewById(listId);
		// The adapter's item id is passed along with the position, as a real tap would pass it;
		// the returned intent is the one given to startActivityForResult.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** DisplayActivity started as SearchFragment starts it, with the given location (MY_LOCATION_OFF = none). */
	static DisplayActivity display(int index, int location) throws Exception
	{
		MainActivity main = Sample.start();
		// commit writes the preference synchronously, so it is in place before DisplayActivity
		// reads it; location 1 is the one shown as California in the status test.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("MyLocation", location).commit();
		return Sample.open(DisplayActivity.class, new Intent(main, DisplayActivity.class)
				.putIntegerArrayListExtra("Indexes", IDS).putExtra("Index", index));
	}

	static String title(Activity activity)
	{
		return activity.getActionBar().getTitle().toString();
	}

	static String subtitle(Activity activity)
	{
		return activity.getActionBar().getSubtitle().toString();
	}

	static String text(Activity activity, int webViewId)
	{
		// The page is the HTML last passed to loadDataWithBaseURL.
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		Sample.idle();
	}

	static Bitmap bitmap(View view, int imageViewId)
	{
		// Expects a BitmapDrawable; any other drawable fails with ClassCastException.
		return ((BitmapDrawable) ((ImageView) view.findViewById(imageViewId)).getDrawable()).getBitmap();
	}

	static Bitmap row(ListView list, int position)
	{
		// A fresh row view comes from the adapter, so the bitmap is the one the adapter binds for
		// that position.
		return bitmap(list.getAdapter().getView(position, null, list), R.id.image_item);
	}

	@Test
	public void tappingASpeciesShowsItsPicturesMapAndText() throws Exception
	{
		MainActivity main = Sample.start();
		// Row 7 is American Robin: two pictures, the first scaled to 96 pixels wide, the second
		// filled with the picture background.
		DisplayActivity activity = Sample.open(DisplayActivity.class, tapRow(main, R.id.search_list, 7));
		assertEquals("American Robin", title(activity));
		ListView pictures = activity.findViewById(R.id.display_picture_list);
		assertEquals(2, pictures.getAdapter().getCount());
		assertEquals(96, row(pictures, 0).getWidth());
		assertEquals(PICTURE, row(pictures, 1).getPixel(0, 0));

		// The map button reuses the same list for a single range map.
		click(activity, R.id.display_map_imagebutton);
		assertEquals(1, pictures.getAdapter().getCount());
		assertEquals(MAP, row(pictures, 0).getPixel(0, 0));

		click(activity, R.id.display_text_imagebutton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.display_info).getVisibility());
		// No location chosen: the status token is removed
		String html = text(activity, R.id.display_info_webview);
		// Scientific name in italics, family in parentheses, then the description paragraph
		// directly, with no status paragraph between them.
		assertTrue(html, html.contains("<i>Turdus migratorius</i> (Thrushes)</p><p>A medium songbird."));
	}

	@Test
	public void textShowsTheStatusLineOfTheChosenLocation() throws Exception
	{
		// Bald Eagle in California: Jan-Mar 4, Apr-Oct 0, Nov-Dec 4
		String html = text(display(3, 1), R.id.display_info_webview);
		// The status paragraph sits between family and description: the location in bold, the
		// scale legend, then each month with its value from BirdStateData.
		assertTrue(html, html.contains("(Hawks, Eagles, and Kites)</p><p><b>California</b> (1 common to 5 accidental, "
				+ "0 absent): Jan 4, Feb 4, Mar 4, Apr 0, May 0, Jun 0, Jul 0, Aug 0, Sep 0, Oct 0, Nov 4, Dec 4</p><p>A large"));
	}

	/** Names data sources by their first bytes; American Robin's Song and Call (2.edf at 1124, 5968) can play. */
	static DataSource[] robinSounds() throws Exception
	{
		// Names a descriptor and offset by the 64 bytes found there, so a played sound is
		// identified by its content; the checked exception is rethrown unchecked because the
		// lambda cannot throw it.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			ByteBuffer head = ByteBuffer.allocate(64);
			try
			{
				new FileInputStream(fd).getChannel().read(head, offset);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			return Arrays.toString(head.array());
		});
		DataSource[] sounds = new DataSource[2];
		// The same 64 bytes are taken from the archive entry at each sound's start, so these names
		// equal the ones the transform makes when the player opens those offsets; each sound gets
		// a 3000 ms duration and no preparation delay.
		try (ZipFile zip = new ZipFile("src/main/obb/" + Sample.ARCHIVE))
		{
			byte[] data = zip.getInputStream(zip.getEntry("2.edf")).readAllBytes();
			int[] starts = {1124, 5968};
			for (int i = 0; i < 2; i++)
			{
				sounds[i] = DataSource.toDataSource(Arrays.toString(Arrays.copyOfRange(data, starts[i], starts[i] + 64)));
				ShadowMediaPlayer.addMediaInfo(sounds[i], new ShadowMediaPlayer.MediaInfo(3000, 0));
			}
		}
		return sounds;
	}

	@Test
	public void soundsPlayFromTheControllerAndTheTrackList() throws Exception
	{
		DataSource[] sounds = robinSounds();
		DisplayActivity activity = display(7, LocalGlobalCodes.MY_LOCATION_OFF);
		click(activity, R.id.display_media_imagebutton);
		ListView tracks = activity.findViewById(R.id.display_tracks_list);
		assertEquals("Call", tracks.getAdapter().getItem(1).toString());
		// The player that the screen's media controller drives.
		MediaPlayer player = activity.entity.getPlayer();

		// The pause button toggles, and the first press plays the first track, the Song.
		click(activity, R.id.media_controller_pause);
		assertTrue(player.isPlaying());
		assertEquals(sounds[0], shadowOf(player).getDataSource());

		// Tapping the Call switches the source and plays it; pausing and pressing again resumes
		// the Call, not the Song.
		tracks.performItemClick(null, 1, 1);
		Sample.idle();
		assertTrue(player.isPlaying());
		assertEquals(sounds[1], shadowOf(player).getDataSource());
		click(activity, R.id.media_controller_pause);
		assertFalse(player.isPlaying());
		click(activity, R.id.media_controller_pause);
		assertTrue(player.isPlaying());
		assertEquals(sounds[1], shadowOf(player).getDataSource());

		// Moving on stops the sound of the species left
		click(activity, R.id.display_prev_imagebutton);
		assertFalse(player.isPlaying());
	}

	@Test
	public void tappingAnotherTrackWhileOneIsPausedPlaysTheTappedTrack() throws Exception
	{
		// After play and pause, tapping the Call must load the Call instead of resuming the paused
		// Song.
		DataSource[] sounds = robinSounds();
		DisplayActivity activity = display(7, LocalGlobalCodes.MY_LOCATION_OFF);
		click(activity, R.id.display_media_imagebutton);
		click(activity, R.id.media_controller_pause);
		click(activity, R.id.media_controller_pause);
		((ListView) activity.findViewById(R.id.display_tracks_list)).performItemClick(null, 1, 1);
		Sample.idle();
		assertEquals(sounds[1], shadowOf(activity.entity.getPlayer()).getDataSource());
	}

	@Test
	public void previousAndNextStepThroughTheListAndStopAtItsEnds() throws Exception
	{
		// Position 6 is one from the end: the first next reaches position 7, the second stays
		// there, and eight presses back from 7 stop at position 0, Canada Goose.
		DisplayActivity activity = display(6, LocalGlobalCodes.MY_LOCATION_OFF);
		click(activity, R.id.display_next_imagebutton);
		click(activity, R.id.display_next_imagebutton);
		assertEquals("American Robin", title(activity));
		assertTrue(text(activity, R.id.display_info_webview).contains("<h2>American Robin</h2>"));
		for (int i = 0; i < 8; i++)
			click(activity, R.id.display_prev_imagebutton);
		assertEquals("Canada Goose", title(activity));
	}

	@Test
	public void menuOpensInfoPageAndLogAndHomeUnwinds() throws Exception
	{
		DisplayActivity activity = display(3, LocalGlobalCodes.MY_LOCATION_OFF);
		ShadowActivity shadow = shadowOf(activity);
		// The info menu opens DisplayInfoActivity on the page for the species' scientific name.
		shadow.clickMenuItem(R.id.menu_wikipedia);
		Intent info = shadow.getNextStartedActivityForResult().intent;
		DisplayInfoActivity page = Sample.open(DisplayInfoActivity.class, info);
		assertEquals("Bald Eagle", title(page));
		assertEquals("https://en.wikipedia.org/wiki/Haliaeetus_leucocephalus",
				shadowOf((WebView) page.findViewById(R.id.display_html_webview)).getLastLoadedUrl());
		shadow.clickMenuItem(R.id.menu_log);
		Intent log = shadow.getNextStartedActivityForResult().intent;
		assertEquals(AddListEntryActivity.class.getName(), log.getComponent().getClassName());
		assertEquals(2, log.getIntExtra("Index", -1));

		// A child that went home makes this screen go home too
		shadow.receiveResult(info, GlobalCodes.HOME_INTENT, null);
		assertTrue(activity.isFinishing());
		assertEquals(GlobalCodes.HOME_INTENT, shadow.getResultCode());

		// The home menu finishes with HOME_INTENT, so the parent unwinds as well.
		DisplayActivity other = display(0, LocalGlobalCodes.MY_LOCATION_OFF);
		shadowOf(other).clickMenuItem(R.id.menu_home);
		assertTrue(other.isFinishing());
		assertEquals(GlobalCodes.HOME_INTENT, shadowOf(other).getResultCode());
	}

	/** Compare mode on, the first row chosen, then the fourth: Canada Goose beside Bald Eagle. */
	static DisplayComparisonActivity compare(MainActivity main)
	{
		// In compare mode the first tap only picks Canada Goose at row 0; the tap on row 3 starts
		// the comparison with Bald Eagle.
		shadowOf(main).clickMenuItem(R.id.menu_compare_on);
		Sample.idle();
		((ListView) main.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
		return Sample.open(DisplayComparisonActivity.class, tapRow(main, R.id.search_list, 3));
	}

	@Test
	public void compareModeShowsBothSpecies() throws Exception
	{
		DisplayComparisonActivity activity = compare(Sample.start());
		// The title holds the first species and the subtitle the second, and each web view shows
		// its own species.
		assertEquals("Canada Goose / Bald Eagle", title(activity) + " / " + subtitle(activity));
		assertTrue(text(activity, R.id.display_comparison_info_webview1).contains("<h2>Canada Goose</h2>"));
		assertTrue(text(activity, R.id.display_comparison_info_webview2).contains("<h2>Bald Eagle</h2>"));
	}

	/** Rewrites the delivered archive with every sound's type renamed, so that no species has a track. */
	static void removeSounds(Context context) throws Exception
	{
		// "other" has five letters, like the type word it replaces, so the length prefix stays
		// valid.
		retypeSounds(context, "other");
	}

	/** Rewrites the delivered archive with every sound's type word (five letters) replaced by the given one. */
	static void retypeSounds(Context context, String type) throws Exception
	{
		// The output goes to the expansion file save path, replacing the delivered archive the app
		// reads. ISO-8859-1 maps each byte to one char and back unchanged; the pattern includes
		// the four-byte length 5, so the new word must also have five letters to keep entry
		// lengths and offsets. STORED entries need their size and CRC before putNextEntry.
		try (ZipFile zip = new ZipFile("src/main/obb/" + Sample.ARCHIVE);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(Helpers.getSaveFilePath(context), Sample.ARCHIVE))))
		{
			for (ZipEntry entry : Collections.list(zip.entries()))
			{
				byte[] data = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1)
						.replace("\0\0\0\5audio", "\0\0\0\5" + type).getBytes(StandardCharsets.ISO_8859_1);
				CRC32 crc = new CRC32();
				crc.update(data);
				ZipEntry copy = new ZipEntry(entry.getName());
				copy.setMethod(ZipEntry.STORED);
				copy.setSize(data.length);
				copy.setCrc(crc.getValue());
				out.putNextEntry(copy);
				out.write(data);
			}
		}
	}

	@Test
	public void comparingTwoSpeciesWithoutSoundsHidesTheAudioBarAndSwitchesViews() throws Exception
	{
		MainActivity main = Sample.start();
		// The archive is rewritten after start but before the comparison opens, so the comparison
		// reads the trackless archive.
		removeSounds(main);
		DisplayComparisonActivity activity = compare(main);
		// Without tracks the audio bar is gone, while the text and map buttons still switch
		// between the info and picture panes.
		assertEquals(View.GONE, activity.findViewById(R.id.display_audio_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.display_comparison_picture).getVisibility());
		click(activity, R.id.display_text_imagebutton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.display_comparison_info).getVisibility());
		click(activity, R.id.display_map_imagebutton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.display_comparison_picture).getVisibility());
	}

	/** A comparison screen (the app's or the library's) with the species at the two list positions. */
	static <T extends Activity> ActivityController<T> comparison(Class<T> screen, MainActivity main, int first, int second)
	{
		// setup runs create, start and resume; Index1 and Index2 are positions in IDS.
		ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(main, screen)
				.putIntegerArrayListExtra("Indexes", IDS).putExtra("Index1", first).putExtra("Index2", second)).setup();
		Sample.idle();
		return controller;
	}

	/** American Robin (Song, Call) beside Canada Goose, with the sounds bar shown. */
	static ActivityController<DisplayComparisonActivity> compareRobin(MainActivity main)
	{
		ActivityController<DisplayComparisonActivity> controller = comparison(DisplayComparisonActivity.class, main, 7, 0);
		// Shows the tracks lists so tracks can be tapped.
		click(controller.get(), R.id.display_media_imagebutton);
		return controller;
	}

	@Test
	public void comparisonSoundPausesWhileTheScreenIsLeftAndItsPlayerIsReleasedWithTheScreen() throws Exception
	{
		DataSource[] sounds = robinSounds();
		ActivityController<DisplayComparisonActivity> controller = compareRobin(Sample.start());
		MediaPlayer player = controller.get().player;
		tapTrack(controller.get(), R.id.display_tracks_list1, 0);
		assertTrue(player.isPlaying());
		assertEquals(sounds[0], shadowOf(player).getDataSource());

		// Leaving the screen pauses the sound, returning resumes it, and destroying the screen
		// releases the player, which reaches END.
		controller.pause();
		assertFalse(player.isPlaying());
		controller.resume();
		assertTrue(player.isPlaying());

		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void comparisonControllerLeavesATrackAloneWhileItPrepares() throws Exception
	{
		DataSource[] sounds = robinSounds();
		// The Call takes longer to prepare than the controller waits between two looks at the position.
		ShadowMediaPlayer.addMediaInfo(sounds[1], new ShadowMediaPlayer.MediaInfo(3000, 1500));
		DisplayComparisonActivity activity = compareRobin(Sample.start()).get();
		// As on a device, asking a preparing player for its position or duration puts it into its error state.
		shadowOf(activity.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		tapTrack(activity, R.id.display_tracks_list1, 0);
		assertTrue(activity.player.isPlaying());

		// Idling two seconds lets the Call finish preparing; it still plays afterwards, so the
		// controller did not query the player during preparation.
		tapTrack(activity, R.id.display_tracks_list1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.player.isPlaying());
		assertEquals(sounds[1], shadowOf(activity.player).getDataSource());
	}

	@Test
	public void pictureFullScreenMovesThroughItsItems() throws Exception
	{
		DisplayActivity display = display(7, LocalGlobalCodes.MY_LOCATION_OFF);
		DisplayImageActivity image = Sample.open(DisplayImageActivity.class, tapRow(display, R.id.display_picture_list, 1));
		assertEquals("Second view", subtitle(image));
		assertEquals(PICTURE, bitmap(image.getWindow().getDecorView(), R.id.display_image_view).getPixel(0, 0));
		click(image, R.id.display_prev_imagebutton);
		click(image, R.id.display_prev_imagebutton);
		assertEquals("American Robin: Adult", title(image) + ": " + subtitle(image));

		click(display, R.id.display_map_imagebutton);
		image = Sample.open(DisplayImageActivity.class, tapRow(display, R.id.display_picture_list, 0));
		click(image, R.id.display_next_imagebutton);
		assertEquals("Range map", subtitle(image));
		assertEquals(MAP, bitmap(image.getWindow().getDecorView(), R.id.display_image_view).getPixel(0, 0));
	}

	@Test
	public void archiveStringsAreReadInFullWhenTheStreamHandsThemOverInPieces() throws Exception
	{
		// A four-byte big-endian length of 5, then the five characters, split over two streams so
		// one read returns only "Ro"; readResourceString must keep reading to get all five,
		// leaving the trailing int 7 for readInt.
		byte[] first = { 0, 0, 0, 5, 'R', 'o' }, rest = { 'b', 'i', 'n', 0, 0, 0, 7 };
		DataInputStream in = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(rest)));
		assertEquals("Robin", StringUtils.readResourceString(in));
		assertEquals(7, in.readInt());
	}

	static MediaPlayer player(com.jalnorel.core.DisplayComparisonActivity activity) throws Exception
	{
		// The field is looked up on the runtime class and made accessible, so the test can reach
		// the library screen's player.
		java.lang.reflect.Field field = activity.getClass().getDeclaredField("player");
		field.setAccessible(true);
		return (MediaPlayer) field.get(activity);
	}

	static void tapTrack(Activity activity, int listId, int position)
	{
		((ListView) activity.findViewById(listId)).performItemClick(null, position, position);
		Sample.idle();
	}

	@Test
	public void libraryComparisonPlaysTheFirstListsSoundPausesWithTheScreenForgetsItOnMovingOnAndReleasesItsPlayer() throws Exception
	{
		// American Robin (2.edf) beside Canada Goose (1.edf)
		DataSource[] sounds = robinSounds();
		// Robin is in the first list and Goose in the second; tapping position 1 of the first list
		// plays the Call.
		ActivityController<com.jalnorel.core.DisplayComparisonActivity> controller = comparison(com.jalnorel.core.DisplayComparisonActivity.class, Sample.start(), 7, 0);
		com.jalnorel.core.DisplayComparisonActivity activity = controller.get();
		MediaPlayer player = player(activity);
		tapTrack(activity, R.id.display_tracks_list1, 1);
		assertEquals(sounds[1], shadowOf(player).getDataSource());
		assertTrue(activity.isPlaying());
		controller.pause();
		assertFalse(activity.isPlaying());
		controller.resume();
		assertTrue(activity.isPlaying());

		// Play after moving on has no track of the pair left to play
		click(activity, R.id.display_prev_imagebutton);
		// Play after moving back finds no track, so nothing plays.
		click(activity, R.id.media_controller_pause);
		assertFalse(activity.isPlaying());
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void libraryComparisonPlaysTheSecondListsVideo() throws Exception
	{
		DataSource[] sounds = robinSounds();
		MainActivity main = Sample.start();
		// Every sound becomes a video, so the Robin's first track, at position 7 in the second
		// list, plays through the video view; the test calls surfaceCreated itself with the view's
		// holder so playback can begin, and the source still carries the Song's bytes.
		retypeSounds(main, "video");
		com.jalnorel.core.DisplayComparisonActivity activity = comparison(com.jalnorel.core.DisplayComparisonActivity.class, main, 0, 7).get();
		tapTrack(activity, R.id.display_tracks_list2, 0);
		activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.display_video_view)).getHolder());
		Sample.idle();
		assertEquals(sounds[0], shadowOf(player(activity)).getDataSource());
		assertTrue(activity.isPlaying());
	}

	@Test
	public void libraryComparisonControllerLeavesASoundAloneWhileItIsPrepared() throws Exception
	{
		// The Song now takes 500 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(robinSounds()[0], new ShadowMediaPlayer.MediaInfo(3000, 500));
		com.jalnorel.core.DisplayComparisonActivity activity = comparison(com.jalnorel.core.DisplayComparisonActivity.class, Sample.start(), 0, 7).get();
		// As on a device, a call that the player's state does not allow ends its sound with an error
		shadowOf(player(activity)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The bar shows the position, and plays the stopped sound again, while it is prepared
		tapTrack(activity, R.id.display_tracks_list2, 0);
		click(activity, R.id.display_media_imagebutton);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.isPlaying());
		// Stop followed by play while the sound is preparing must still end with the sound
		// playing.
		click(activity, R.id.media_controller_stop);
		click(activity, R.id.media_controller_pause);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.isPlaying());
	}
}
