package com.jalnorel.core.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnorel.core.R;

import java.util.Locale;

/**
 * Media control bar in the manner of MediaController, with stop, repeat and lazy preparation:
 * play/pause, stop and repeat buttons, the position, a seek bar and the duration. It is placed
 * into the screen's own audio bar with setAnchorView and drives a MediaPlayerControl.
 */
public class ExtendedMediaController extends LinearLayout
{
	private MediaPlayerControl mPlayer;
	private ImageButton mPauseButton;
	private ToggleButton mRepeatButton;
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;

	/**
	 * Refreshes the position while the player plays and the bar is shown; when playback has ended
	 * it refreshes the play/pause button once and stops.
	 */
	private final Runnable mShowProgress = new Runnable()
	{
		@Override
		public void run()
		{
			int position = setProgress();

			// Stops when the bar is hidden or playback ended. The delay aims the next tick at the
			// next whole second, e.g. at 2350 ms it waits 650 ms.
			if (getVisibility() == VISIBLE && mPlayer.isPlaying())
				postDelayed(mShowProgress, 1000 - (position % 1000));
			else
				updatePausePlay();
		}
	};

	public ExtendedMediaController(Context context)
	{
		super(context);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setVisibility(GONE);

		LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);

		mPauseButton = (ImageButton) findViewById(R.id.media_controller_pause);
		mPauseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doPauseResume();
			}
		});

		findViewById(R.id.media_controller_stop).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				stop();
			}
		});

		mRepeatButton = (ToggleButton) findViewById(R.id.media_controller_repeat);
		mRepeatButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPlayer.toggleRepeat();
				// The player may refuse the change, so the button shows the player's state.
				mRepeatButton.setChecked(mPlayer.isRepeat());
			}
		});

		mCurrentTime = (TextView) findViewById(R.id.media_controller_time_current);
		mEndTime = (TextView) findViewById(R.id.media_controller_time);

		mProgress = (SeekBar) findViewById(R.id.media_controller_progress);
		// The bar works in thousandths of the duration, 0 to 1000.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// setProgress() moves the bar too, and those changes must not seek.
				if (!fromUser)
					return;

				// Long arithmetic: duration * 1000 overflows int past about 35.8 minutes. For
				// example, 40 min = 2,400,000 ms at 500 gives 1,200,000 ms.
				int position = (int) ((long) mPlayer.getDuration() * progress / 1000L);
				mPlayer.seekTo(position);
				mCurrentTime.setText(formatTime(position));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// The refresh pauses while dragging so it does not move the thumb under the
				// finger; onStopTrackingTouch restarts it.
				removeCallbacks(mShowProgress);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				post(mShowProgress);
			}
		});

		// The bar starts blank until media is set.
		reset();
	}

	public void setMediaPlayer(MediaPlayerControl player)
	{
		mPlayer = player;
		updatePausePlay();
		// The player must be non-null here.
		mRepeatButton.setChecked(mPlayer.isRepeat());
	}

	/**
	 * Places the bar into the given view group, at full width; a bar already placed elsewhere is
	 * moved
	 */
	public void setAnchorView(ViewGroup anchor)
	{
		// A view can have only one parent; addView throws if it still has one.
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);

		anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the bar until hide()
	 * @param timeout The callers' only value, 0, keeps the bar shown until hide()
	 */
	public void show(int timeout)
	{
		// A screen without media never sets a player; there is nothing to show then.
		if (mPlayer == null)
			return;

		setVisibility(VISIBLE);

		// While not playing, the button stays enabled so playback can start even if pausing is
		// unsupported.
		mPauseButton.setEnabled(mPlayer.canPause() || !mPlayer.isPlaying());
		mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
		mRepeatButton.setChecked(mPlayer.isRepeat());
		updatePausePlay();
		post(mShowProgress);
	}

	public void hide()
	{
		// The refresh loop ends here, as well as through its own visibility check.
		removeCallbacks(mShowProgress);
		setVisibility(GONE);
	}

	/**
	 * Clears the display for new media: position and duration zero, the play icon shown
	 */
	public void reset()
	{
		removeCallbacks(mShowProgress);
		mProgress.setProgress(0);
		mProgress.setSecondaryProgress(0);
		mCurrentTime.setText(formatTime(0));
		mEndTime.setText(formatTime(0));
		mPauseButton.setImageResource(R.drawable.ic_media_play);
	}

	/**
	 * Stops the player, if a screen with media set one, and resets the display
	 */
	public void stop()
	{
		if (mPlayer != null)
			mPlayer.stop();

		reset();
	}

	/**
	 * Pauses a playing player, otherwise starts it. A player that is not ready is prepared first:
	 * one that becomes ready prepares asynchronously and calls doPauseResume again once prepared,
	 * which then starts it; one that stays unready prepares as it starts, so it is started at once.
	 */
	public void doPauseResume()
	{
		// Unlike show() and stop(), this requires a player to be set.
		if (mPlayer.isPlaying())
			mPlayer.pause();
		else if (mPlayer.isReady())
			mPlayer.start();
		else
		{
			mPlayer.prepare();

			if (!mPlayer.isReady())
				mPlayer.start();
		}

		updatePausePlay();
		// Removing the callback before posting keeps one refresh loop running, not two.
		removeCallbacks(mShowProgress);
		post(mShowProgress);
	}

	/**
	 * Shows the pause icon while playing and the play icon otherwise
	 */
	private void updatePausePlay()
	{
		boolean playing = mPlayer != null && mPlayer.isPlaying();
		mPauseButton.setImageResource(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
	}

	/**
	 * Shows the player's position and duration
	 * @return The position in milliseconds
	 */
	private int setProgress()
	{
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();

		// A duration of 0 or less shows 0, which avoids division by zero. The long keeps 1000 *
		// position from overflowing.
		mProgress.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
		// The buffer percentage (0–100) is scaled to the bar's 0–1000 range.
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		mCurrentTime.setText(formatTime(position));
		mEndTime.setText(formatTime(duration));

		return position;
	}

	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour on
	 */
	private static String formatTime(int millis)
	{
		int seconds = millis / 1000;
		int hours = seconds / 3600;

		// For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
		if (hours > 0)
			return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);

		return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * What the controller drives: the media player of a screen or of an entity.
	 */
	public interface MediaPlayerControl
	{
		boolean isReady();
		void prepare();
		void start();
		void stop();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int pos);
		boolean isPlaying();
		int getBufferPercentage();
		boolean isRepeat();
		void toggleRepeat();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
	}
}
