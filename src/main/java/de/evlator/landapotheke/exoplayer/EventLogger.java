/*
 * Logs one playback session: startSession records the start time, and the state, preparation,
 * error and session-end entries carry the seconds elapsed since then. One object serves as the
 * player's listener, info listener and internal error listener.
 */
package de.evlator.landapotheke.exoplayer;

import android.os.SystemClock;

import de.evlator.util.Log;

import java.util.Locale;

/**
 * Logs a playback session and the player's events, each with the seconds since the session
 * started.
 */
public class EventLogger implements VideoPlayer.Listener, VideoPlayer.InfoListener, VideoPlayer.InternalErrorListener
{
	/**
	 * Set by startSession; until then it is 0, so session times count from boot.
	 */
	private long	aSessionStartMs;


	public void startSession()
	{
		aSessionStartMs = SystemClock.elapsedRealtime();
		Log.d(this, "start [0]");
	}


	public void endSession()
	{
		Log.d(this, "end [" + getSessionTime() + "]");
	}


	@Override // VideoPlayer.Listener implementation
	public void onStateChanged(boolean pPlayWhenReady, int pPlaybackState)
	{
		Log.d(this, "state [" + getSessionTime() + ", " + pPlayWhenReady + ", " + getStateString(pPlaybackState) + "]");
	}


	@Override // VideoPlayer.Listener implementation
	public void onError(Exception pException)
	{
		Log.e(this, "playerFailed [" + getSessionTime() + "]");
		// The summary line comes first, then the exception itself as its own entry.
		Log.e(this, pException);
	}


	@Override // VideoPlayer.Listener implementation
	public void onVideoSizeChanged(int pWidth, int pHeight, float pPixelWidthHeightRatio)
	{
		Log.d(this, "videoSizeChanged [" + pWidth + ", " + pHeight + ", " + pPixelWidthHeightRatio + "]");
	}


	@Override // VideoPlayer.InfoListener implementation
	public void onPrepared(long pDurationMs, long pPrepareTimeMs)
	{
		Log.d(this, "prepared [" + getSessionTime() + ", duration " + pDurationMs + " ms, took " + pPrepareTimeMs + " ms]");
	}


	@Override // VideoPlayer.InternalErrorListener implementation
	public void onRendererInitializationError(Exception pException)
	{
		Log.e(this, "rendererInitError [" + getSessionTime() + "]");
		Log.e(this, pException);
	}


	private String getSessionTime()
	{
		// Locale.US keeps a dot as the decimal mark on any device; e.g. a start at 10000 ms and a
		// call at 12340 ms give "2.34".
		return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - aSessionStartMs) / 1000f);
	}


	private static String getStateString(int pState)
	{
		// Any value outside the five player states is logged as "?".
		switch (pState)
		{
			case VideoPlayer.STATE_IDLE:
				return "I";
			case VideoPlayer.STATE_PREPARING:
				return "P";
			case VideoPlayer.STATE_BUFFERING:
				return "B";
			case VideoPlayer.STATE_READY:
				return "R";
			case VideoPlayer.STATE_ENDED:
				return "E";
			default:
				return "?";
		}
	}
}
