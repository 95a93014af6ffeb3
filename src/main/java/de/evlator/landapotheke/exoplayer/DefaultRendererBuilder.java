/*
 * DefaultRendererBuilder builds one video renderer and one audio renderer that share a single
 * sample source reading the given URI, then hands them to the player through the callback.
 * Renderer events are delivered to the player on its main handler.
 */
package de.evlator.landapotheke.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.source.DefaultSampleSource;
import com.google.android.exoplayer.source.FrameworkSampleExtractor;

/**
 * A {@link VideoPlayer.RendererBuilder} for streams that can be read using a {@link FrameworkSampleExtractor}.
 */
public class DefaultRendererBuilder implements VideoPlayer.RendererBuilder {

    private final Context context;
    private final Uri uri;
    private final TextView debugTextView;

    public DefaultRendererBuilder(Context context, Uri uri, TextView debugTextView) {
        this.context = context;
        this.uri = uri;
        this.debugTextView = debugTextView;
    }

    @Override
    public void buildRenderers(VideoPlayer player, VideoPlayer.RendererBuilderCallback callback) {
        // Build the video and audio renderers.
        DefaultSampleSource sampleSource = new DefaultSampleSource(
                new FrameworkSampleExtractor(context, uri, null), 2);
        // There is no DRM session manager here. Frames scale to fit the surface, joining may take
        // up to 5000 ms, and the player is notified after 50 dropped frames.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                null, true, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null,
                player.getMainHandler(), player, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                null, true, player.getMainHandler(), player);

        // Invoke the callback.
        TrackRenderer[] renderers = new TrackRenderer[5];
        // Slots 0 and 1 hold the video and audio renderers, and the other three slots stay null.
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        callback.onRenderers(null, null, renderers);
    }
}
