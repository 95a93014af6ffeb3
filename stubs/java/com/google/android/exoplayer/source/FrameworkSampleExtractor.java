// Stands in for ExoPlayer r1 (com.google.android.exoplayer.source.FrameworkSampleExtractor), a
// renderer not rebuilt here. It reads the stream's track formats through the framework's
// MediaExtractor and reads no samples.
package com.google.android.exoplayer.source;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/**
 * Opens a stream with {@link MediaExtractor} and tells the format of each of its tracks.
 */
public final class FrameworkSampleExtractor
{
	private final Context				aContext;
	private final Uri					aUri;
	private final Map<String, String>	aHeaders;
	private MediaExtractor				aExtractor;


	/**
	 * @param pHeaders Request headers for the stream, or null
	 */
	public FrameworkSampleExtractor(Context pContext, Uri pUri, Map<String, String> pHeaders)
	{
		aContext = pContext;
		aUri = pUri;
		aHeaders = pHeaders;
	}


	/**
	 * Opens the stream and returns the format of every track. Blocks while the stream is read,
	 * so it must not run on the main thread.
	 *
	 * @throws IOException if the stream cannot be opened
	 */
	public synchronized MediaFormat[] prepare() throws IOException
	{
		aExtractor = new MediaExtractor();
		aExtractor.setDataSource(aContext, aUri, aHeaders);
		final MediaFormat[] aFormats = new MediaFormat[aExtractor.getTrackCount()];
		for (int i = 0; i < aFormats.length; i++)
			aFormats[i] = aExtractor.getTrackFormat(i);
		return aFormats;
	}


	/**
	 * Closes the stream. Harmless before {@link #prepare()} and when repeated.
	 */
	public synchronized void release()
	{
		if (aExtractor != null)
			aExtractor.release();
		aExtractor = null;
	}
}
