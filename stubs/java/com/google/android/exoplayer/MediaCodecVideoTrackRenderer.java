// Stands in for ExoPlayer r1 (com.google.android.exoplayer.MediaCodecVideoTrackRenderer), a
// renderer not rebuilt here. It decodes nothing: it holds the surface it is given and tells the
// video size from the track format.
package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.source.DefaultSampleSource;

/**
 * Renders the stream's first video track. The DRM session manager, scaling mode, joining time,
 * frame release helper and dropped frame count are taken and not used, as nothing is decoded.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer
{
	/**
	 * Receives the renderer's events on its event handler.
	 */
	public interface EventListener
	{
		void onVideoSizeChanged(int pWidth, int pHeight, float pPixelWidthHeightRatio);
	}


	private final Handler		aEventHandler;
	private final EventListener	aEventListener;
	private Surface				aSurface;


	public MediaCodecVideoTrackRenderer(DefaultSampleSource pSource, Object pDrmSessionManager, boolean pPlayClearSamplesWithoutKeys,
			int pVideoScalingMode, long pAllowedJoiningTimeMs, Object pFrameReleaseTimeHelper, Handler pEventHandler,
			EventListener pEventListener, int pMaxDroppedFrameCountToNotify)
	{
		super(pSource, "video/");
		aEventHandler = pEventHandler;
		aEventListener = pEventListener;
	}


	/**
	 * The surface is held and never drawn on. Null clears it.
	 */
	public synchronized void setSurface(Surface pSurface)
	{
		aSurface = pSurface;
	}


	/**
	 * Tells the listener the track's size, with the pixel aspect ratio where the format has one.
	 */
	@Override
	protected void onTrackFormat(MediaFormat pFormat)
	{
		if (aEventHandler == null || aEventListener == null || !pFormat.containsKey(MediaFormat.KEY_WIDTH)
				|| !pFormat.containsKey(MediaFormat.KEY_HEIGHT))
			return;
		final int aWidth = pFormat.getInteger(MediaFormat.KEY_WIDTH);
		final int aHeight = pFormat.getInteger(MediaFormat.KEY_HEIGHT);
		final float aRatio = pFormat.containsKey(MediaFormat.KEY_PIXEL_ASPECT_RATIO_WIDTH) && pFormat.containsKey(MediaFormat.KEY_PIXEL_ASPECT_RATIO_HEIGHT)
				? (float) pFormat.getInteger(MediaFormat.KEY_PIXEL_ASPECT_RATIO_WIDTH) / pFormat.getInteger(MediaFormat.KEY_PIXEL_ASPECT_RATIO_HEIGHT) : 1f;
		aEventHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				aEventListener.onVideoSizeChanged(aWidth, aHeight, aRatio);
			}
		});
	}
}
