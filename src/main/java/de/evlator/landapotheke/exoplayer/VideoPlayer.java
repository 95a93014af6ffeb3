package de.evlator.landapotheke.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a stream through the renderers its RendererBuilder makes. The renderers are prepared on a
 * playback thread of their own; listeners are told on the main thread. Playback states: 1 idle,
 * 2 preparing, 3 buffering, 4 ready, 5 ended. Times are in milliseconds, -1 meaning unknown.
 * {@link #release()} may be called from any thread.
 */
public class VideoPlayer implements MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener
{
	/**
	 * Builds the renderers for a player and hands them to the callback.
	 */
	public interface RendererBuilder
	{
		void buildRenderers(VideoPlayer pPlayer, RendererBuilderCallback pCallback);
	}

	/**
	 * Takes the built renderers. The builder may also name each renderer's tracks and the sources
	 * they come from; this player plays the first track of each renderer and does not use them.
	 */
	public interface RendererBuilderCallback
	{
		void onRenderers(String[][] pTrackNames, Object[] pTrackSources, TrackRenderer[] pRenderers);
	}

	/**
	 * Told of state changes, errors and the video size.
	 */
	public interface Listener
	{
		void onStateChanged(boolean pPlayWhenReady, int pPlaybackState);

		void onError(Exception pException);

		void onVideoSizeChanged(int pWidth, int pHeight, float pPixelWidthHeightRatio);
	}

	/**
	 * Told what preparing found.
	 */
	public interface InfoListener
	{
		void onPrepared(long pDurationMs, long pPrepareTimeMs);
	}

	/**
	 * Told of a renderer failure before the listeners get it as a player error.
	 */
	public interface InternalErrorListener
	{
		void onRendererInitializationError(Exception pException);
	}


	public static final int						STATE_IDLE		= 1;
	public static final int						STATE_PREPARING	= 2;
	public static final int						STATE_BUFFERING	= 3;
	public static final int						STATE_READY		= 4;
	public static final int						STATE_ENDED		= 5;

	private final RendererBuilder				aRendererBuilder;
	private final Handler						aMainHandler	= new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<Listener>	aListeners		= new CopyOnWriteArrayList<Listener>();
	private InfoListener						aInfoListener;
	private InternalErrorListener				aInternalErrorListener;
	private HandlerThread						aPlaybackThread;

	private TrackRenderer[]						aRenderers;
	// the renderer whose track is longest; it gives position and duration
	private TrackRenderer						aClockRenderer;
	private MediaCodecVideoTrackRenderer		aVideoRenderer;
	private Surface								aSurface;
	private int									aState			= STATE_IDLE;
	private boolean								aPlayWhenReady;
	// the position to start at, until the renderers are prepared
	private long								aStartPositionMs;
	private boolean								aReleased;

	private final Runnable						aEndCheck		= new Runnable()
	{
		@Override
		public void run()
		{
			checkEnded();
		}
	};


	public VideoPlayer(RendererBuilder pRendererBuilder)
	{
		aRendererBuilder = pRendererBuilder;
	}


	public void addListener(Listener pListener)
	{
		aListeners.addIfAbsent(pListener);
	}


	public void removeListener(Listener pListener)
	{
		aListeners.remove(pListener);
	}


	public void setInfoListener(InfoListener pListener)
	{
		aInfoListener = pListener;
	}


	public void setInternalErrorListener(InternalErrorListener pListener)
	{
		aInternalErrorListener = pListener;
	}


	/**
	 * The handler renderers post their events to.
	 */
	Handler getMainHandler()
	{
		return aMainHandler;
	}


	/**
	 * Builds the renderers and prepares them on the playback thread: the state goes to preparing,
	 * then buffering and ready, or back to idle with an error. Calling it again rebuilds the
	 * renderers.
	 */
	public synchronized void prepare()
	{
		if (aReleased)
			return;
		releaseRenderers();
		setState(STATE_PREPARING);
		aRendererBuilder.buildRenderers(this, new RendererBuilderCallback()
		{
			@Override
			public void onRenderers(String[][] pTrackNames, Object[] pTrackSources, TrackRenderer[] pRenderers)
			{
				onRenderersBuilt(pRenderers);
			}
		});
	}


	private synchronized void onRenderersBuilt(final TrackRenderer[] pRenderers)
	{
		if (aReleased)
			return;
		aRenderers = pRenderers;
		for (TrackRenderer aRenderer : pRenderers)
			if (aRenderer instanceof MediaCodecVideoTrackRenderer)
				aVideoRenderer = (MediaCodecVideoTrackRenderer) aRenderer;
		if (aVideoRenderer != null)
			aVideoRenderer.setSurface(aSurface);
		if (aPlaybackThread == null)
		{
			aPlaybackThread = new HandlerThread("VideoPlayer");
			aPlaybackThread.start();
		}
		new Handler(aPlaybackThread.getLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				prepareRenderers(pRenderers);
			}
		});
	}


	/**
	 * Runs on the playback thread, without holding the player, since opening the stream blocks.
	 */
	private void prepareRenderers(final TrackRenderer[] pRenderers)
	{
		final long aStartMs = SystemClock.elapsedRealtime();
		Exception aFailure = null;
		try
		{
			boolean aAnyTrack = false;
			for (TrackRenderer aRenderer : pRenderers)
			{
				if (aRenderer == null)
					continue;
				aRenderer.prepare();
				aAnyTrack |= aRenderer.hasTrack();
			}
			if (!aAnyTrack)
				throw new IOException("The stream has no track to play");
		}
		catch (Exception aException)
		{
			aFailure = aException;
		}
		final Exception aError = aFailure;
		final long aPrepareTimeMs = SystemClock.elapsedRealtime() - aStartMs;
		aMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (aError == null)
					onRenderersPrepared(pRenderers, aPrepareTimeMs);
				else
					onRenderersFailed(pRenderers, aError);
			}
		});
	}


	private void onRenderersPrepared(TrackRenderer[] pRenderers, long pPrepareTimeMs)
	{
		synchronized (this)
		{
			if (aReleased || pRenderers != aRenderers)
				return;
			for (TrackRenderer aRenderer : pRenderers)
				if (aRenderer != null && aRenderer.hasTrack() && (aClockRenderer == null || aRenderer.getDurationUs() > aClockRenderer.getDurationUs()))
					aClockRenderer = aRenderer;
			seekRenderers(aStartPositionMs);
		}
		if (aInfoListener != null)
			aInfoListener.onPrepared(getDuration(), pPrepareTimeMs);
		onBuffered();
	}


	private void onRenderersFailed(TrackRenderer[] pRenderers, Exception pError)
	{
		synchronized (this)
		{
			if (aReleased || pRenderers != aRenderers)
				return;
			releaseRenderers();
		}
		if (aInternalErrorListener != null)
			aInternalErrorListener.onRendererInitializationError(pError);
		for (Listener aListener : aListeners)
			aListener.onError(pError);
		setState(STATE_IDLE);
	}


	/**
	 * Nothing is loaded ahead, so buffering ends at once: the state goes to buffering and then to
	 * ready, and the renderers start if play is wanted.
	 */
	private void onBuffered()
	{
		setState(STATE_BUFFERING);
		updateRenderers();
		setState(STATE_READY);
		updateRenderers();
	}


	/**
	 * Starts or stops the renderers to match play-when-ready and the state, and watches for the end.
	 */
	private synchronized void updateRenderers()
	{
		if (aReleased || aRenderers == null)
			return;
		aMainHandler.removeCallbacks(aEndCheck);
		final boolean aRun = aPlayWhenReady && aState == STATE_READY;
		for (TrackRenderer aRenderer : aRenderers)
		{
			if (aRenderer == null)
				continue;
			if (aRun)
				aRenderer.start();
			else
				aRenderer.stop();
		}
		if (aRun)
			aMainHandler.post(aEndCheck);
	}


	/**
	 * Ends playback once the position reaches a known duration, else checks again when it should.
	 */
	private void checkEnded()
	{
		final long aLeftMs;
		synchronized (this)
		{
			if (aReleased || aState != STATE_READY || !aPlayWhenReady)
				return;
			final long aDurationMs = getDuration();
			if (aDurationMs < 0)
				return;
			aLeftMs = aDurationMs - getCurrentPosition();
			if (aLeftMs > 0)
			{
				aMainHandler.postDelayed(aEndCheck, aLeftMs);
				return;
			}
		}
		setState(STATE_ENDED);
		updateRenderers();
	}


	private void seekRenderers(long pPositionMs)
	{
		for (TrackRenderer aRenderer : aRenderers)
			if (aRenderer != null)
				aRenderer.seekTo(pPositionMs * 1000);
	}


	/**
	 * Before preparing, sets where playback starts. Afterwards moves the renderers there, passing
	 * through buffering to ready.
	 */
	public void seekTo(long pPositionMs)
	{
		synchronized (this)
		{
			if (aReleased)
				return;
			if (aClockRenderer == null)
			{
				aStartPositionMs = pPositionMs;
				return;
			}
			seekRenderers(pPositionMs);
		}
		onBuffered();
	}


	/**
	 * The surface is handed to the video renderer. Null clears it.
	 */
	public synchronized void setSurface(Surface pSurface)
	{
		aSurface = pSurface;
		if (aVideoRenderer != null)
			aVideoRenderer.setSurface(pSurface);
	}


	/**
	 * Clears the surface; the video renderer no longer holds it when this returns.
	 */
	public void blockingClearSurface()
	{
		setSurface(null);
	}


	public void setPlayWhenReady(boolean pPlayWhenReady)
	{
		final int aCurrentState;
		synchronized (this)
		{
			if (aReleased || aPlayWhenReady == pPlayWhenReady)
				return;
			aPlayWhenReady = pPlayWhenReady;
			updateRenderers();
			aCurrentState = aState;
		}
		for (Listener aListener : aListeners)
			aListener.onStateChanged(pPlayWhenReady, aCurrentState);
	}


	public synchronized boolean getPlayWhenReady()
	{
		return aPlayWhenReady;
	}


	public synchronized long getDuration()
	{
		return aClockRenderer != null && aClockRenderer.getDurationUs() >= 0 ? aClockRenderer.getDurationUs() / 1000 : -1;
	}


	public synchronized long getCurrentPosition()
	{
		return aClockRenderer != null ? aClockRenderer.getCurrentPositionUs() / 1000 : aStartPositionMs;
	}


	/**
	 * How much of the duration is buffered, 0 to 100; 0 while the duration is unknown.
	 */
	public synchronized int getBufferedPercentage()
	{
		final long aDurationMs = getDuration();
		if (aDurationMs <= 0)
			return 0;
		return (int) Math.min(100, aClockRenderer.getBufferedPositionUs() / 1000 * 100 / aDurationMs);
	}


	/**
	 * Stops playback and frees the renderers and the playback thread; the listeners are not told.
	 * The player cannot be used again. Safe to call from any thread.
	 */
	public synchronized void release()
	{
		if (aReleased)
			return;
		aReleased = true;
		aMainHandler.removeCallbacksAndMessages(null);
		releaseRenderers();
		aSurface = null;
		if (aPlaybackThread != null)
			aPlaybackThread.quit();
		aState = STATE_IDLE;
	}


	private synchronized void releaseRenderers()
	{
		if (aRenderers != null)
			for (TrackRenderer aRenderer : aRenderers)
				if (aRenderer != null)
					aRenderer.release();
		aRenderers = null;
		aClockRenderer = null;
		aVideoRenderer = null;
	}


	private void setState(int pState)
	{
		final boolean aPlay;
		synchronized (this)
		{
			if (aReleased || aState == pState)
				return;
			aState = pState;
			aPlay = aPlayWhenReady;
		}
		for (Listener aListener : aListeners)
			aListener.onStateChanged(aPlay, pState);
	}


	/**
	 * From the video renderer, on the main thread.
	 */
	@Override
	public void onVideoSizeChanged(int pWidth, int pHeight, float pPixelWidthHeightRatio)
	{
		synchronized (this)
		{
			if (aReleased)
				return;
		}
		for (Listener aListener : aListeners)
			aListener.onVideoSizeChanged(pWidth, pHeight, pPixelWidthHeightRatio);
	}
}
