// Stands in for ExoPlayer r1 (com.google.android.exoplayer.MediaCodecAudioTrackRenderer), a
// renderer not rebuilt here. It decodes and plays nothing; its position runs with the clock.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.source.DefaultSampleSource;

/**
 * Renders the stream's first audio track. The DRM session manager is taken and not used, as
 * nothing is decoded.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer
{
	/**
	 * Receives the renderer's events. Playing nothing, it has none to tell.
	 */
	public interface EventListener
	{
	}


	public MediaCodecAudioTrackRenderer(DefaultSampleSource pSource, Object pDrmSessionManager, boolean pPlayClearSamplesWithoutKeys,
			Handler pEventHandler, EventListener pEventListener)
	{
		super(pSource, "audio/");
	}
}
