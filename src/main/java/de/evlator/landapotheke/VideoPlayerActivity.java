/*
 * Plays one video full screen from a URL that createStreamIntent puts into the intent. onResume
 * builds and prepares the player; onPause, onStop and onDestroy hand it to the application's video
 * handler, so each resume builds a new player. The activity serves as the controller's
 * MediaPlayerControl. The VideoPlayer.Listener callbacks drive the loading spinner, the curtain
 * and a network-down dialog. The playback position is saved into the intent and the instance
 * bundle, so a new player seeks back to it. SystemUiHider shows the controls on tap and hides them
 * again after 3 s.
 */
package de.evlator.landapotheke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.VideoSurfaceView;

import de.evlator.landapotheke.exoplayer.DefaultRendererBuilder;
import de.evlator.landapotheke.exoplayer.EventLogger;
import de.evlator.landapotheke.exoplayer.UnsupportedDrmException;
import de.evlator.landapotheke.exoplayer.VideoPlayer;
import de.evlator.landapotheke.exoplayer.util.SystemUiHider;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.ui.VideoControllerViewMediaEverywhere;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

public class VideoPlayerActivity extends Activity implements
        VideoControllerViewMediaEverywhere.MediaPlayerControl, SurfaceHolder.Callback, VideoPlayer.Listener
{
    // video path intent extra
    private static final String EXTRA_VIDEO_PATH = "extra_video_path";
    // current video playback position intent extra - will also be used to restore the player state
    private static final String EXTRA_PLAYER_POSITION = "extra_player_position";
    // video title
    private static final String EXTRA_VIDEO_TITLE = "extra_video_title";

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean TOGGLE_ON_CLICK = false;
    /**
     * Passed to SystemUiHider.getInstance in onCreate.
     */
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;

    /**
     * Start position read from the intent in preparePlayer and passed to the new player's seekTo.
     * It is not updated during playback.
     */
    int aCurrentPlayerPosition;
    private SystemUiHider mSystemUiHider;
    private VideoPlayer aPlayer;
    /**
     * Set when a player is built or after an error; preparePlayer calls prepare only while it is
     * set and then clears it.
     */
    private boolean aPlayerNeedsPrepare;
    private Dialog aErrorDialog;
    VideoControllerViewMediaEverywhere aVideoController;
    private EventLogger aEventLogger;
    private VideoSurfaceView aSurfaceView;

    private TextView aTitleView;
    private View aProgress;

    // covers the surface until the video size is known
    private View aCurtain;
    private String aVideoPath;
    /**
     * Last state forwarded to the controller. Starting at -1, the first reported state counts as a
     * change.
     */
    private int aOldPlaybackState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(this, "onCreate(...) bundle: " + (savedInstanceState != null ? savedInstanceState.toString() : "no bundle found"));
        // A new process brings the original intent back, so the saved position is put into it.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PLAYER_POSITION))
            getIntent().putExtra(EXTRA_PLAYER_POSITION, savedInstanceState.getInt(EXTRA_PLAYER_POSITION));
        setContentView(R.layout.video_player);
        aTitleView = (TextView)findViewById(R.id.navigation_top_title);
        final View topNavBar = findViewById(R.id.nav_top_player);
        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.videoView);
        mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
        mSystemUiHider.setup();
        // The controls and the top bar follow the system UI. Each time they appear, the 3 s hide
        // timer restarts.
        mSystemUiHider
                .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener()
                {
                    @Override
                    public void onVisibilityChange(boolean visible)
                    {
                        controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                        topNavBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                        if (visible && AUTO_HIDE)
                        {
                            delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        }
                    }
                });
        // A tap only shows the UI; hiding comes from the timer started in the visibility listener.
        contentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mSystemUiHider.show();
            }
        });
        // Touching the controller restarts the hide timer, so the controls stay up while in use.
        findViewById(R.id.media_controller).setOnTouchListener(mDelayHideTouchListener);
        // The surface callbacks registered here hand the surface to the player whenever it is
        // created or destroyed.
        aSurfaceView = (VideoSurfaceView)contentView;
        aSurfaceView.getHolder().addCallback(this);

        aCurtain = findViewById(R.id.curtainView);

        // Created here without a player; preparePlayer attaches this activity and the controller
        // view.
        aVideoController = new VideoControllerViewMediaEverywhere(this);
        aProgress = findViewById(R.id.progressbar);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d(this, "onStart()");
        // Hides the system UI and controls one second after the activity becomes visible.
        delayedHide(1000);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The spinner stays until onStateChanged reports the ready state.
        showProgress(true);
        Log.d(this, "onResume()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onPause releases and clears the player, so after a pause this builds a new one. The else
        // branch only resumes playback.
        if (aPlayer == null) preparePlayer();
        else start();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(this, "onPause()");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pauses first, then hands the player off; onResume builds a new one.
        pause();
        releasePlayer();
    }

    @Override
    protected void onStop()
    {
        Log.d(this, "onStop(...)");
        // Also released here and in onDestroy.
        releasePlayer();
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Dismissed so the dialog does not outlive the activity.
        if (aErrorDialog != null) aErrorDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        Log.d(this, "onSaveInstanceState(...)");

        Intent intent = getIntent();

        // The position goes into the activity's own intent, because preparePlayer reads it from
        // there, and into the bundle, which onCreate copies back after the process was killed. It
        // is the controller's last position, not the player's.
        if (intent.hasExtra(EXTRA_VIDEO_PATH))
        {
            intent.putExtra(EXTRA_PLAYER_POSITION, getCurrentPlayerPosition());
            bundle.putInt(EXTRA_PLAYER_POSITION, getCurrentPlayerPosition());
        }
        else intent.removeExtra(EXTRA_PLAYER_POSITION);
    }

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mSystemUiHider.hide();
        }
    };

    private void delayedHide(int delayMillis)
    {
        // Cancelling first means only the latest request counts. A 3000 ms request at 0 s followed
        // by another at 2 s hides the UI at 5 s.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }


    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (AUTO_HIDE) delayedHide(AUTO_HIDE_DELAY_MILLIS);
            // Returns false so the controller still receives and handles the touch.
            return false;
        }
    };


    /**
     * Creates a new Player Activity Intent using the specified full screen media.
     *
     * @param context The current context.
     * @return The constructed intent.
     */
    public static Intent createStreamIntent(Context context, String mediaURI, String title)
    {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // Explicitly set the package for the intent.
        intent.setPackage(context.getPackageName());
        // Null arguments are left out. preparePlayer then returns without building a player, and
        // no title is set.
        if (mediaURI != null) intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_PATH, mediaURI);
        if (title != null) intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_TITLE, title);
        return intent;
    }

    // MediaPlayerControl implementation
    @Override
    public void start()
    {
        // start and pause only set playWhenReady. The player starts or stops once it is able to;
        // without a player they do nothing.
        if (aPlayer != null) aPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause()
    {
        if (aPlayer != null) aPlayer.setPlayWhenReady(false);
    }

    @Override
    public int getDuration()
    {
        // A duration of -1 from the player is reported as 0. Otherwise the long value is cast to
        // int for the controller.
        return aPlayer != null && aPlayer.getDuration() != -1L ? (int) aPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition()
    {
        return aPlayer != null && aPlayer.getCurrentPosition() != -1L ? (int) aPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pMilliseconds)
    {
        if (aPlayer == null) return;
        // Clamps to 0 through the duration. With a 60000 ms duration, 75000 becomes 60000 and -200
        // becomes 0; with an unknown duration every seek goes to 0.
        long pos = (aPlayer.getDuration() == -1L) ? 0 : Math.min(Math.max(0, pMilliseconds), getDuration());
        Log.d(this, "seekTo(...) pos: " + pos);
        aPlayer.seekTo(pos);
        // The spinner is shown until the player reports ready again.
        showProgress(true);
    }

    @Override
    public boolean isPlaying()
    {
        // Reports whether playback is requested, not whether frames are moving, so it is true
        // while buffering.
        return aPlayer != null ? aPlayer.getPlayWhenReady() : false;
    }

    @Override
    public int getBufferPercentage()
    {
        return aPlayer != null ? aPlayer.getBufferedPercentage() : 0;
    }

    private int getCurrentPlayerPosition()
    {
        // The position comes from the controller, not from the player.
        return aVideoController != null ? aVideoController.getCurrentPlayerPosition() : 0;
    }

    @Override
    public boolean canPause()
    {
        return true;
    }

    @Override
    public boolean canSeekBackward()
    {
        return false;
    }

    @Override
    public boolean canSeekForward()
    {
        return false;
    }

    /**
     * Does nothing; isFullScreen always reports true.
     */
    @Override
    public void toggleFullScreen()
    {
    }

    @Override
    public boolean isFullScreen()
    {
        return true;
    }

    // Various
    @Override
    public void stopDelayedHide()
    {
        // Called by the controller to keep the UI visible; pingDelayedHide restarts the 3 s timer.
        mHideHandler.removeCallbacks(mHideRunnable);
    }

    @Override
    public void pingDelayedHide()
    {
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
    }

    private VideoPlayer.RendererBuilder getRendererBuilder()
    {
        if (aVideoPath == null || aVideoPath.isEmpty()) return null;
        // Returns null when no path is set.
        return new DefaultRendererBuilder(this, Uri.parse(aVideoPath), null);
    }

    private void preparePlayer()
    {
        // Without a video path no player is built, and the controller never gets a media player.
        String url = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        if (url == null || url.isEmpty()) return;

        String title = getIntent().getStringExtra(EXTRA_VIDEO_TITLE);
        if (this.aTitleView != null && title != null) this.aTitleView.setText(title);
        aVideoPath = url;
        if (aPlayer == null)
        {
            if (aVideoPath == null || aVideoPath.isEmpty()) return;
            // On a new player: add listeners, seek to the saved position before prepare, and set
            // the prepare flag.
            aPlayer = new VideoPlayer(getRendererBuilder());
            aPlayer.addListener(this);

            // Defaults to 0 when no position was saved.
            aCurrentPlayerPosition = getIntent().getIntExtra(EXTRA_PLAYER_POSITION, 0);
            Log.d(this, "savedPlayerCurrentPosition: " + aCurrentPlayerPosition);
            aPlayer.seekTo(aCurrentPlayerPosition);
            aPlayerNeedsPrepare = true;

            aEventLogger = new EventLogger();
            aEventLogger.startSession();
            aPlayer.addListener(aEventLogger);
            aPlayer.setInfoListener(aEventLogger);
            aPlayer.setInternalErrorListener(aEventLogger);
        }
        if (aPlayerNeedsPrepare)
        {
            aPlayer.prepare();
            aPlayerNeedsPrepare = false;
        }
        // If the surface is not ready yet, surfaceCreated hands it over later.
        aPlayer.setSurface(aSurfaceView.getHolder().getSurface());
        // Starts playback as soon as the player is ready.
        aPlayer.setPlayWhenReady(true);

        // Reattached each time, since a new player is built after every pause.
        aVideoController.setMediaPlayer(this);
        aVideoController.setControllerView(findViewById(R.id.media_controller));
    }

    private synchronized void releasePlayer()
    {
        // The handler receives the player, and the reference is cleared so onResume builds a new
        // one. The logger session ends with it.
        Application.getVideoHandler(this).releasePlayer(aPlayer);
        aPlayer = null;
        if (aEventLogger != null)
        {
            aEventLogger.endSession();
            aEventLogger = null;
        }
    }

    @Override // VideoPlayer.Listener implementation
    public void onStateChanged(boolean pPlayWhenReady, int pPlaybackState)
    {
        // 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended
        if (pPlaybackState != VideoPlayer.STATE_READY && pPlaybackState != VideoPlayer.STATE_ENDED) showProgress(true);
        else if (pPlaybackState == VideoPlayer.STATE_READY) showProgress(false);

        // Used only for the state log line.
        String text = "playWhenReady=" + pPlayWhenReady + ", playbackState=";
        switch (pPlaybackState)
        {
            case VideoPlayer.STATE_ENDED:
                text += "ended";
                break;
            case VideoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case VideoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case VideoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            case VideoPlayer.STATE_READY:
            {
                text += "ready";
                break;
            }
            default:
                text += "unknown";
                break;
        }
        // An end reported while offline and more than 1 s short of a known duration counts as a
        // dropped connection. For example, a 120000 ms duration ended at 90000 ms opens the
        // dialog.
        if (pPlaybackState == VideoPlayer.STATE_ENDED && !NetworkManager.isNetworkUp(this) && getDuration() > 0 && getCurrentPosition() < getDuration() - 1000)
        {
            Log.e(this, "State: ended before reaching the end of the MediaFile!, Duration: " + getDuration() + ", CurrentPos: " + getCurrentPosition());
            onNetworkDown();
        }
        Log.d(this, "playerstate: " + text);
        // The controller hears only changes, and its progress toggle is on only in the ready
        // state.
        if (aOldPlaybackState != pPlaybackState)
        {
            aOldPlaybackState = pPlaybackState;
            aVideoController.toggleProgress(pPlaybackState == VideoPlayer.STATE_READY);
        }
    }

    @Override // VideoPlayer.Listener implementation
    public void onError(Exception e)
    {
        Log.e(this, e.getMessage());
        // Offline errors open the network dialog; DRM errors show a toast naming the reason; other
        // errors are only logged.
        if (!NetworkManager.isNetworkUp(this)) onNetworkDown();
        else if (e instanceof UnsupportedDrmException)
        {
            // Special case DRM failures.
            UnsupportedDrmException unsupportedDrmException = (UnsupportedDrmException) e;
            int stringId = unsupportedDrmException.reason == UnsupportedDrmException.REASON_NO_DRM ?  R.string.drm_error_not_supported
                    : unsupportedDrmException.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ?  R.string.drm_error_unsupported_scheme
                    : R.string.drm_error_unknown;
            Toast.makeText(getApplicationContext(), stringId, Toast.LENGTH_LONG).show();
        }
        // Set on every error, so the next preparePlayer with the same player prepares it again.
        aPlayerNeedsPrepare = true;
    }

    @Override // VideoPlayer.Listener implementation
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio)
    {
        // A 1280×720 video with pixel ratio 1 gives 1.777; a height of 0 gives 1.
        aSurfaceView.setVideoWidthHeightRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        // hide the curtain once the video size is known
        if (aCurtain != null && aCurtain.getVisibility() != View.GONE) aCurtain.setVisibility(View.GONE);
    }

    @Override // SurfaceHolder.Callback implementation
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Hands the new surface to a player that was built before the surface existed.
        if (aPlayer != null) aPlayer.setSurface(holder.getSurface());
    }

    @Override // SurfaceHolder.Callback implementation
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    // SurfaceHolder.Callback implementation
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Detaches the player from the surface before it goes away.
        if (aPlayer != null) aPlayer.blockingClearSurface();
    }

    /**
     * Click handler taking a View; behaves like the back button.
     */
    public void doHistoryBack(View view)
    {
        onBackPressed();
    }

    private void showProgress(boolean pFlag)
    {
        if (aProgress != null) aProgress.setVisibility(pFlag ? View.VISIBLE : View.GONE);
    }

    public void onNetworkDown()
    {
        // Opens one dialog at a time and sets the application's network-down flag. Unlike in the
        // splash screen, that flag is not checked first.
        if (aErrorDialog != null) return;
        aErrorDialog = new AlertDialog.Builder(this).setTitle("Benachrichtigung").setMessage("Ihre Internetverbindung scheint deaktiviert zu sein.").setPositiveButton("OK", null).create();
        aErrorDialog.setOnDismissListener(new Dialog.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                aErrorDialog = null;
            }
        });
        aErrorDialog.show();
        ((Application)getApplication()).setNetworkDownIsKnown(true);
    }
}
