package de.evlator.landapotheke.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import dalvodex.landapotheke.R;

/**
 * Playback controls for a {@link MediaPlayerControl}: play and pause, skip buttons where the player
 * allows them, a seek bar with position and duration, a full-screen toggle and a spinner while the
 * player is not ready. Placed into a view group with {@link #setControllerView(View)}; while
 * attached it reads the player once a second and remembers the last position it saw.
 */
public class VideoControllerViewMediaEverywhere extends FrameLayout
{
	/**
	 * The player the controls drive. Times are in milliseconds.
	 */
	public interface MediaPlayerControl
	{
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pMilliseconds);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		void toggleFullScreen();

		boolean isFullScreen();

		/** The controls are in use: they must not be hidden. */
		void stopDelayedHide();

		/** The controls were used: hide them after the usual delay. */
		void pingDelayedHide();
	}


	private static final int	SEEK_BAR_MAX		= 1000;
	private static final int	SKIP_BACK_MS		= 5000;
	private static final int	SKIP_FORWARD_MS		= 15000;
	private static final int	UPDATE_INTERVAL_MS	= 1000;

	private MediaPlayerControl	aPlayer;
	private final ImageButton	aPauseButton;
	private final ImageButton	aRewButton;
	private final ImageButton	aFfwdButton;
	private final ImageButton	aFullScreenButton;
	private final SeekBar		aSeekBar;
	private final TextView		aCurrentTime;
	private final TextView		aEndTime;
	private final View			aLoading;
	private int					aCurrentPlayerPosition;
	// true while the user drags the seek bar, so updates leave it alone
	private boolean				aDragging;

	private final Runnable		aUpdater			= new Runnable()
	{
		@Override
		public void run()
		{
			update();
			postDelayed(this, UPDATE_INTERVAL_MS);
		}
	};


	public VideoControllerViewMediaEverywhere(Context pContext)
	{
		super(pContext);
		LayoutInflater.from(pContext).inflate(R.layout.video_controller, this, true);
		aPauseButton = (ImageButton) findViewById(R.id.controller_pause);
		aRewButton = (ImageButton) findViewById(R.id.controller_rew);
		aFfwdButton = (ImageButton) findViewById(R.id.controller_ffwd);
		aFullScreenButton = (ImageButton) findViewById(R.id.controller_fullscreen);
		aSeekBar = (SeekBar) findViewById(R.id.controller_progress);
		aCurrentTime = (TextView) findViewById(R.id.controller_time_current);
		aEndTime = (TextView) findViewById(R.id.controller_time);
		aLoading = findViewById(R.id.controller_loading);

		final View.OnClickListener aClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				if (aPlayer == null)
					return;
				if (pView == aPauseButton)
				{
					if (aPlayer.isPlaying())
						aPlayer.pause();
					else
						aPlayer.start();
				}
				else if (pView == aRewButton)
					aPlayer.seekTo(aPlayer.getCurrentPosition() - SKIP_BACK_MS);
				else if (pView == aFfwdButton)
					aPlayer.seekTo(aPlayer.getCurrentPosition() + SKIP_FORWARD_MS);
				else if (pView == aFullScreenButton)
					aPlayer.toggleFullScreen();
				update();
				aPlayer.pingDelayedHide();
			}
		};
		aPauseButton.setOnClickListener(aClickListener);
		aRewButton.setOnClickListener(aClickListener);
		aFfwdButton.setOnClickListener(aClickListener);
		aFullScreenButton.setOnClickListener(aClickListener);

		aSeekBar.setMax(SEEK_BAR_MAX);
		aSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar pSeekBar)
			{
				aDragging = true;
				if (aPlayer != null)
					aPlayer.stopDelayedHide();
			}

			@Override
			public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser)
			{
				// Only the user's moves seek; the updates set the bar too.
				if (!pFromUser || aPlayer == null)
					return;
				final int aPosition = (int) ((long) aPlayer.getDuration() * pProgress / SEEK_BAR_MAX);
				aPlayer.seekTo(aPosition);
				aCurrentTime.setText(formatTime(aPosition));
			}

			@Override
			public void onStopTrackingTouch(SeekBar pSeekBar)
			{
				aDragging = false;
				update();
				if (aPlayer != null)
					aPlayer.pingDelayedHide();
			}
		});
	}


	public void setMediaPlayer(MediaPlayerControl pPlayer)
	{
		aPlayer = pPlayer;
		update();
	}


	/**
	 * Puts the controls into the given view group, leaving the one they were in.
	 */
	public void setControllerView(View pView)
	{
		if (getParent() == pView)
			return;
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
		((ViewGroup) pView).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}


	/**
	 * The last position read from a player with a known duration, so it outlives the player.
	 */
	public int getCurrentPlayerPosition()
	{
		return aCurrentPlayerPosition;
	}


	/**
	 * Shows the spinner until the player is ready.
	 */
	public void toggleProgress(boolean pReady)
	{
		aLoading.setVisibility(pReady ? View.GONE : View.VISIBLE);
		update();
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		removeCallbacks(aUpdater);
		post(aUpdater);
	}


	@Override
	protected void onDetachedFromWindow()
	{
		removeCallbacks(aUpdater);
		super.onDetachedFromWindow();
	}


	/**
	 * Reads the player into the controls. A player without a known duration (not ready, or
	 * released) reports 0, and the last position is kept.
	 */
	private void update()
	{
		if (aPlayer == null)
			return;
		final int aDuration = aPlayer.getDuration();
		if (aDuration > 0 && !aDragging)
		{
			aCurrentPlayerPosition = aPlayer.getCurrentPosition();
			aSeekBar.setProgress((int) ((long) aCurrentPlayerPosition * SEEK_BAR_MAX / aDuration));
			aSeekBar.setSecondaryProgress(aPlayer.getBufferPercentage() * SEEK_BAR_MAX / 100);
			aCurrentTime.setText(formatTime(aCurrentPlayerPosition));
		}
		aEndTime.setText(formatTime(aDuration));
		aPauseButton.setImageResource(aPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		aPauseButton.setEnabled(aPlayer.canPause());
		aRewButton.setVisibility(aPlayer.canSeekBackward() ? View.VISIBLE : View.GONE);
		aFfwdButton.setVisibility(aPlayer.canSeekForward() ? View.VISIBLE : View.GONE);
		aFullScreenButton.setSelected(aPlayer.isFullScreen());
	}


	/**
	 * e.g. 75000 gives "1:15", 3675000 gives "1:01:15".
	 */
	private static String formatTime(int pMilliseconds)
	{
		final int aSeconds = pMilliseconds / 1000;
		if (aSeconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", aSeconds / 3600, aSeconds / 60 % 60, aSeconds % 60);
		return String.format(Locale.US, "%d:%02d", aSeconds / 60, aSeconds % 60);
	}
}
