/*
 * Loads one record's column values from the Master table and its list of media resources from the
 * resource archive, then plays the record's audio resources through one MediaPlayer. The
 * constructor looks up the record's DataMapEntry, queries the requested columns and parses the
 * resource index stored at the entry's offset; if that parse fails, construction throws.
 * getResource and playAudio each reopen the archive and use a MediaEntity's Start and Length to
 * reach its bytes. The paused flag, current index and repeat flag link playAudio, pauseAudio,
 * resumeAudio and stopAudio, and the listener is told of each change.
 */
package com.jalnorel.core.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;

import com.jalnorel.core.ui.ExtendedMediaController;
import com.jalnorel.core.util.DataUtils;
import com.jalnorel.core.util.MediaVector;
import com.jalnorel.core.util.OnAudioChangeListener;
import com.jalnorel.core.util.StringUtils;
import com.jalnorel.core.zip.ZipResourceFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs queries against the database
 */
public class DataEntity implements ExtendedMediaController.MediaPlayerControl {

	private int id;
	/**
	 * Created once per entity and reused for every track; stopAudio resets it before a new source
	 * is set, and finalize releases it.
	 */
	private final MediaPlayer player = new MediaPlayer();
	/**
	 * Says which ".edf" archive entry holds this record's resource index and the byte offset of
	 * that index within it.
	 */
	private DataMapEntry entry;
	private MediaVector resources;
	/**
	 * Maps each requested column name to its text, with null or empty database values stored as
	 * "(Unknown)".
	 */
	private Hashtable<String, String> values;
	private Context mContext;
	/**
	 * Number of the audio resource last chosen; playAudio() with no argument, pauseAudio,
	 * resumeAudio and stopAudio all use it.
	 */
	private int currentAudioIndex = 0;
	/**
	 * True only from a pauseAudio until a resume, stop, completion or error; lets playAudio resume
	 * instead of reloading.
	 */
	private boolean isPaused = false; 
	private boolean repeatAudio = false;
	private boolean current = false;
	public OnAudioChangeListener audioChangeListener;

	public MediaPlayer getPlayer() {
		return player;
	}
	
	public DataMapEntry getEntry() {
		return entry;
	}

	public MediaVector getResources() {
		return resources;
	}
	
	/**
	 * Types are stored as the codes from convertType, so audio is matched with "A" rather than
	 * "audio".
	 */
	public boolean hasResource(String type) {
		if (resources == null || resources.size() == 0)
			return false;
		
		for(MediaEntity resource: resources)
			if (resource.Type.equalsIgnoreCase(type))
				return true;

		return false;
	}

	public boolean isRepeatAudio() {
		return repeatAudio;
	}

	public void setRepeatAudio(boolean repeatAudio) {
		this.repeatAudio = repeatAudio;

		if (player != null) {
			// Applied to the player at once so a track that is already playing changes too.
			player.setLooping(repeatAudio);

			if (audioChangeListener != null)
				audioChangeListener.onRepeatChanged(currentAudioIndex);
		}
	}
	
	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}	

	public int getId() {
		return id;
	}

	/**
	 * Retrieves an attribute in the database
	 * @param column Column to retrieve
	 */
	public String getValue(String column) {
		// Returns null for a column that was not requested in the constructor.
		return values.get(column);
	}

	public void setOnAudioChangeListener(OnAudioChangeListener audioChangeListener) {
		this.audioChangeListener = audioChangeListener;
	}	

	//Releases the media player when finalised
	protected void finalize( ) throws Throwable
	{
		if (player != null)
			player.release();

		super.finalize();
	}	
	
	/**
	 * Opens the download record
	 */
	private File openRecord() throws Exception {
		return new File(DataUtils.getResourceLocation(mContext));
	}	
	
	/**
	 * Opens the download record for the media file
	 */
	private boolean openMediaRecord() {
		try { 
			File file = openRecord();
			
			if (!file.exists())
				return false;
			
			ZipResourceFile zipFile = new ZipResourceFile(DataUtils.getResourceLocation(mContext));
			// Opens the entry named after the map entry's file number; for example, file 3 with
			// offset 120 reads "3.edf" after skipping 120 bytes.
			DataInputStream data = new DataInputStream(zipFile.getInputStream(entry.getFile() + ".edf"));
			
			resources = new MediaVector();
    		data.skipBytes(entry.getOffset());
    		
			// The index is an int count, then for each resource a name string, a type string, and
			// start and length ints.
			int count = data.readInt();
			
			for(int i=0; i<count; i++) {
				String name = StringUtils.readResourceString(data);
				String type = convertType(StringUtils.readResourceString(data));
				
				// The loop counter becomes the ID, and the two ints are read left to right as
				// start and then length.
				resources.add(new MediaEntity(i, name, type, data.readInt(), data.readInt()));
			}
			
			data.close();
			
			return true;
		}
		catch(Exception e) {
			// Any read failure, including a truncated index, returns false, so the constructor
			// throws its "missing or corrupt" message.
			return false;
		}
	}
	
	public static String convertType(String mediaType) {
		// Known names match without regard to case, so "Audio" becomes "A"; any other name is
		// returned unchanged.
		if (mediaType.equalsIgnoreCase("image"))
			return "I";		
		else if (mediaType.equalsIgnoreCase("map"))
			return "M";
		else if (mediaType.equalsIgnoreCase("audio"))
			return "A";
		else if (mediaType.equalsIgnoreCase("text"))
			return "T";		
		
		return mediaType;
	}
	
	public DataEntity(Context context, int id, List<String> names) throws Exception {
		mContext = context;

		// Check external storage is mounted
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			throw new Exception("No SD card was found, the SD card has not been initialised or the SD card is attached in mass-storage mode and cannot be accessed. Please ensure the SD card is available, intialised and is not in mass-storage mode. Please restart the application.");

		entry = DataUtils.getDataMap(context).find(id);
		values = new Hashtable<String, String>();		
		
		if (names != null) {
			// Join columns
			String columns = StringUtils.join(names, ",");
			
			// _id comes first, so cursor column i holds names.get(i - 1); with names
			// ["Name","Family"], column 2 is stored under "Family".
			Cursor c = DataUtils.getGlobalDatabaseHelper(context).getDatabase().rawQuery("SELECT _id, " + columns + " FROM Master WHERE _id = " + id, null);
	
			// Move to first row
			c.moveToFirst();
			this.id = c.getInt(0);
			
			for(int i=1; i < c.getColumnCount(); i++) {
				String value = c.getString(i);
				
				if (value == null || value.equals(""))
					value = "(Unknown)";
				
				values.put(names.get(i - 1), value);
			}
			
			c.close();
		}
		else {
			// Get ID only
			Cursor c = DataUtils.getGlobalDatabaseHelper(context).getDatabase().rawQuery("SELECT _id FROM Master WHERE _id = " + id, null);
	
			// Move to first row
			c.moveToFirst();
			this.id = c.getInt(0);
			
			c.close();
		}
		
		// A record without a readable resource index cannot be built.
		if (!openMediaRecord())
			throw new Exception("Could not open the resource file for the selected item. The file is either missing or corrupt. Please ensure the file: '" + DataUtils.getResourceLocation(mContext) + entry.getFile() + ".edf' exists. If the file exists it is probably corrupt - in which case, please re-download and replace the file.");
	}

	/**
	 * Retrieves a file contained in the download
	 * @param type Resource type
	 * @param tag Resource tag
	 */
	public byte[] getResource(String type, int tag) throws Exception {
		// Open the download
		File file = openRecord();

		// Returns null rather than throwing when the archive is unreadable, the resource is absent
		// or an IOException occurs.
		if (!file.canRead())
			return null;

		try {
			MediaEntity entity = resources.findByTypeAndNumber(type, tag);
			
			if (entity == null)
				return null;
			
			ZipResourceFile zipFile = new ZipResourceFile(DataUtils.getResourceLocation(mContext));
			DataInputStream input = new DataInputStream(zipFile.getInputStream(entry.getFile() + ".edf"));
			
			byte[] buffer;
			buffer = new byte[entity.Length];
			
			// Start counts from the beginning of the ".edf" entry; with Start 4096 and Length
			// 2048, bytes 4096 to 6143 are copied.
			input.skipBytes(entity.Start);
			input.readFully(buffer, 0, entity.Length);
			input.close();			
			
			// Return the buffer
			return buffer;
		}
		catch(IOException e) {
			return null;
		}
	}

	public List<MediaEntity> getResources(String type) {
		// Returns a new list in index order, empty when no resource matches.
		List<MediaEntity> files = new ArrayList<MediaEntity>();

		for (int i=0; i < resources.size(); i++)
			if (resources.get(i).Type.equalsIgnoreCase(type))
				files.add(resources.get(i));

		return files;
	}

	public void playAudio() throws Exception {
		playAudio(currentAudioIndex);
	}

	/**
	 * Only stores the index; nothing plays until playAudio() is called.
	 */
	public void setCurrentAudio(int currentAudioIndex) {
		this.currentAudioIndex = currentAudioIndex; 
	}

	/**
	 * Plays the selected audio file
	 * @param index Index of the audio file to play
	 */
	public void playAudio(final int index) throws Exception {		
		//Begin sound from paused state by resuming if this audio file is the paused one.
		if (player != null && isPaused && index == currentAudioIndex) {
			// Resuming keeps the paused position, but only when the same index was paused.
			isPaused = false;

			if (audioChangeListener != null)
				audioChangeListener.onResume(index);

			player.start();
			
			return;
		}

		// Open the download
		File file = openRecord();

		if (!file.canRead())
			return;

		try {
			// The index is stored before loading, so later callbacks report it even if loading
			// fails.
			currentAudioIndex = index;
			
			// Get the media entity
			final MediaEntity entity = resources.findByTypeAndNumber("A", index);

			// Get the audio file
			ZipResourceFile zipFile = new ZipResourceFile(DataUtils.getResourceLocation(mContext));

			// Stop any existing audio before setting the new source
			stopAudio();

			// Set the file
			final AssetFileDescriptor afd = zipFile.getAssetFileDescriptor(entry.getFile() + ".edf");

			try {
				// The source is the archive file narrowed to one resource: the entry's start in
				// the file plus Start, for Length bytes.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + entity.Start, entity.Length);				
				// The player keeps its own handle on the source, so the descriptor can close now.
				afd.close();

				// Bind events
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override public void onPrepared(MediaPlayer player) {
						// Applies the current repeat flag to the newly prepared track before it
						// starts.
						player.setLooping(repeatAudio);
						player.start();

						if (audioChangeListener != null)
							audioChangeListener.onStart(index);
					}
				});

				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override public void onCompletion(MediaPlayer player) {
						try {
							if (audioChangeListener != null)
								audioChangeListener.onFinish(index);

							// Clearing the flag and resetting the player makes the next playAudio
							// load the track again instead of resuming it.
							isPaused = false;

							// Tidy up player
							afd.close();
							stopAudio();
						}
						catch(Exception e) { }
					}
				});	

				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override public boolean onError(MediaPlayer mp, int what, int extra) {
						try { 
							isPaused = false;

							// Tidy up player
							afd.close();
							stopAudio();
						}
						catch(Exception e) { }
						// Returning false lets MediaPlayer go on to call the completion listener
						// as well.
						return false;
					}
				});

				// Prepare the player
				player.prepare();
			}
			catch(Exception e) {
				// Load errors are only printed; the caller gets no exception and onStart is not
				// called.
				e.printStackTrace();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseAudio() {
		// Acts only while the player is playing, so a second pause does nothing.
		if (player != null && player.isPlaying()) {
			isPaused = true; 

			if (audioChangeListener != null)
				audioChangeListener.onPause(currentAudioIndex);

			player.pause();
		}
	}

	public void resumeAudio() {
		// Starts whenever the player is not playing, without checking isPaused.
		if (player != null && !player.isPlaying()) {
			isPaused = false;

			if (audioChangeListener != null)
				audioChangeListener.onResume(currentAudioIndex);

			player.start();
		}
	}

	public void stopAudio() {
		if (player != null) {
			// stop followed by reset puts the player back in its idle state so a new data source
			// can be set; onFinish is always sent for currentAudioIndex.
			player.stop();
			player.reset();

			isPaused = false;

			if (audioChangeListener != null)
				audioChangeListener.onFinish(currentAudioIndex);
		}
	}

	@Override
	public boolean isReady() {
		// Always false, and prepare below does nothing.
		return false;
	}

	@Override
	public void prepare() {
	}

	@Override
	public void start() {
		try {
			// The interface method cannot throw, so playAudio's exceptions are dropped here.
			playAudio();
		}
		catch(Exception e) {
		}
	}

	@Override
	public void stop() {
		try { 
			stopAudio();
		}
		catch(Exception e) {
		}
	}

	@Override
	public void pause() {
		pauseAudio();
	}

	@Override
	public int getDuration() {
		// Duration and position are read only while playing; while paused or stopped both report
		// 0.
		if (player != null && player.isPlaying())
			return player.getDuration();

		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (player != null && player.isPlaying())
			return player.getCurrentPosition();

		return 0;

	}

	@Override
	public void seekTo(int i) {
		// Position is in milliseconds, as MediaPlayer takes it.
		if (player != null)
			player.seekTo(i);
	}

	@Override
	public boolean isPlaying() {
		if (player != null)
			return player.isPlaying();

		return false;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean isRepeat() {
		return repeatAudio;
	}

	@Override
	public void toggleRepeat() {
		// Goes through setRepeatAudio so the player's looping and the listener are updated too.
		setRepeatAudio(! repeatAudio);
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}
}
