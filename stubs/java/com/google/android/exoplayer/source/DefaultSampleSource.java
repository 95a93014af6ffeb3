// Stands in for ExoPlayer r1 (com.google.android.exoplayer.source.DefaultSampleSource), a
// renderer not rebuilt here. It hands the extractor's track formats to its renderers and reads no
// samples.
package com.google.android.exoplayer.source;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * One extractor shared by a fixed number of renderers. The extractor is prepared once and released
 * when the last renderer releases the source.
 */
public final class DefaultSampleSource
{
	private final FrameworkSampleExtractor	aExtractor;
	private int								aRenderersLeft;
	private MediaFormat[]					aFormats;


	/**
	 * @param pDownstreamRendererCount How many renderers read from this source
	 */
	public DefaultSampleSource(FrameworkSampleExtractor pExtractor, int pDownstreamRendererCount)
	{
		aExtractor = pExtractor;
		aRenderersLeft = pDownstreamRendererCount;
	}


	/**
	 * Returns the formats of the stream's tracks, preparing the extractor on the first call.
	 *
	 * @throws IOException if the stream cannot be opened
	 */
	public synchronized MediaFormat[] prepare() throws IOException
	{
		if (aFormats == null)
			aFormats = aExtractor.prepare();
		return aFormats;
	}


	/**
	 * Called once by each renderer. The last call releases the extractor.
	 */
	public synchronized void release()
	{
		if (--aRenderersLeft == 0)
			aExtractor.release();
	}
}
