// Stands in for ExoPlayer r1 (com.google.android.exoplayer.TrackRenderer), a renderer not rebuilt
// here. It decodes nothing: it holds its sample source and track format, and its position runs
// with the clock while it is started.
package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.SystemClock;

import com.google.android.exoplayer.source.DefaultSampleSource;

import java.io.IOException;

/**
 * Renders the first track of its sample source whose MIME type starts with the given prefix.
 * Positions and durations are in microseconds; -1 means unknown.
 */
public abstract class TrackRenderer
{
	private final DefaultSampleSource	aSource;
	private final String				aMimePrefix;
	private MediaFormat					aFormat;
	private long						aDurationUs		= -1;
	private boolean						aPrepared;
	private long						aPositionUs;
	// clock time when started, -1 while stopped
	private long						aStartedAtMs	= -1;


	protected TrackRenderer(DefaultSampleSource pSource, String pMimePrefix)
	{
		aSource = pSource;
		aMimePrefix = pMimePrefix;
	}


	/**
	 * Reads the track formats from the sample source and picks this renderer's track. Blocks while
	 * the stream is opened.
	 *
	 * @throws IOException if the stream cannot be opened
	 */
	public final void prepare() throws IOException
	{
		MediaFormat aTrack = null;
		for (MediaFormat aCandidate : aSource.prepare())
		{
			final String aMime = aCandidate.getString(MediaFormat.KEY_MIME);
			if (aMime != null && aMime.startsWith(aMimePrefix))
			{
				aTrack = aCandidate;
				break;
			}
		}
		synchronized (this)
		{
			aFormat = aTrack;
			aDurationUs = aTrack != null && aTrack.containsKey(MediaFormat.KEY_DURATION) ? aTrack.getLong(MediaFormat.KEY_DURATION) : -1;
			aPrepared = true;
		}
		if (aTrack != null)
			onTrackFormat(aTrack);
	}


	/**
	 * Called once prepared, with the format of this renderer's track.
	 */
	protected void onTrackFormat(MediaFormat pFormat)
	{
	}


	/**
	 * @return true once prepared, if the stream has a track for this renderer
	 */
	public synchronized boolean hasTrack()
	{
		return aFormat != null;
	}


	public synchronized long getDurationUs()
	{
		return aDurationUs;
	}


	/**
	 * Nothing is loaded ahead: once prepared the renderer holds its whole track.
	 */
	public synchronized long getBufferedPositionUs()
	{
		return aPrepared ? aDurationUs : 0;
	}


	/**
	 * The position runs with the clock while started and stops at the end of the track.
	 */
	public synchronized long getCurrentPositionUs()
	{
		long aPosition = aPositionUs;
		if (aStartedAtMs >= 0)
			aPosition += (SystemClock.elapsedRealtime() - aStartedAtMs) * 1000;
		return aDurationUs >= 0 ? Math.min(aPosition, aDurationUs) : aPosition;
	}


	public synchronized void start()
	{
		if (aStartedAtMs < 0)
			aStartedAtMs = SystemClock.elapsedRealtime();
	}


	public synchronized void stop()
	{
		aPositionUs = getCurrentPositionUs();
		aStartedAtMs = -1;
	}


	public synchronized void seekTo(long pPositionUs)
	{
		aPositionUs = pPositionUs;
		if (aStartedAtMs >= 0)
			aStartedAtMs = SystemClock.elapsedRealtime();
	}


	/**
	 * Stops the renderer and lets go of its sample source. Call it once.
	 */
	public void release()
	{
		stop();
		aSource.release();
	}
}
