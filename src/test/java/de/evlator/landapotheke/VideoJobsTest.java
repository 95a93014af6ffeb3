/*
 * Checks video playback across two activities. MainActivity's start page video tile and its video
 * list each start VideoPlayerActivity with the video's path and title as extras.
 * VideoPlayerActivity plays, pauses, seeks and hides its controls, and it keeps its position
 * across a stop and a restore from saved state. Playback rests on ShadowMediaExtractor: a track
 * registered for the URL gives a 60 s duration, while a URL without a track makes the player fail,
 * which shows the offline notice when the network is off. The player's private fields are read by
 * reflection to confirm that leaving releases it.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.StartPageEntity;
import de.evlator.landapotheke.data.Video;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J26: a video from the video list and from the start page opens the player; J27: playback.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

	/**
	 * Path of the first video. playback registers a track for it, and the start page tile must
	 * start the player with it.
	 */
	private static final String URL = "http://127.0.0.1:8089/videos/1.mp4";

	@Before
	public void setUp() throws Exception {
		// Starts a server only if none answers on its port yet.
		TestSupport.startServer();
		// as SplashActivity does before MainActivity starts (see ShareJobsTest)
		AdapterFactory.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Opens the player from a start page tile and from the video list, and checks the path and
	 * title each one passes.
	 */
	@Test
	public void videoListAndStartPageTileOpenThePlayer() {
		// Built directly, without the splash screen, so the start page loads while the test waits.
		final ActivityController<MainActivity> lController = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity lActivity = lController.get();
		// The start page loads in the background. Any view tagged with a StartPageEntity means the
		// content has arrived.
		TestSupport.waitFor(() -> find(lActivity.findViewById(R.id.content_area), v -> v.getTag() instanceof StartPageEntity) != null, 30000);

		// the start page's video tile: the video list is asked for the video with the tile's id
		final androidx.recyclerview.widget.RecyclerView lGrid = lActivity.findViewById(R.id.startpage_grid);
		// RecyclerView creates views only for positions in its viewport. Each position is
		// therefore scrolled to, and the grid is measured and laid out at 480x800 before it is
		// searched for a tile whose entity type is "video".
		View lTile = null;
		for (int i = 0; lTile == null && i < lGrid.getAdapter().getItemCount(); i++) {
			lGrid.scrollToPosition(i);
			lGrid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			lGrid.layout(0, 0, 480, 800);
			lTile = find(lGrid, v -> v.getTag() instanceof StartPageEntity && "video".equals(((StartPageEntity) v.getTag()).type));
		}
		assertNotNull(lTile);
		lTile.performClick();
		// The tile starts the player after the video list lookup, so the started intent is polled
		// for.
		Intent lPlayer = waitForStarted();
		assertEquals(VideoPlayerActivity.class.getName(), lPlayer.getComponent().getClassName());
		assertEquals(URL, lPlayer.getStringExtra("extra_video_path"));
		assertEquals("Holunderblüten ernten", lPlayer.getStringExtra("extra_video_title"));

		// the video list: a tap on the second video
		tap(lActivity, Navigation.PLAYER);
		// Rows carry their Video in the tag. The list is polled until the row with id 2 is shown.
		TestSupport.waitFor(() -> find(lActivity.findViewById(R.id.content_area), v -> v.getTag() instanceof Video && ((Video) v.getTag()).id == 2) != null, 30000);
		find(lActivity.findViewById(R.id.content_area), v -> v.getTag() instanceof Video && ((Video) v.getTag()).id == 2).performClick();
		lPlayer = waitForStarted();
		assertEquals("http://127.0.0.1:8089/videos/2.mp4", lPlayer.getStringExtra("extra_video_path"));
		assertEquals("Ingwertee zubereiten", lPlayer.getStringExtra("extra_video_title"));
		// Taken down here because this class has no tearDown.
		lController.pause().stop().destroy();
	}

	/**
	 * Runs one player through its states with the main looper driven by hand. Each step starts
	 * from the position the previous step left.
	 */
	@Test
	public void playback() throws Exception {
		// Registers a video track without sample bytes for the URL, so the player's extractor
		// finds a stream of the format below.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL), null), videoFormat(), new byte[0]);
		final ActivityController<VideoPlayerActivity> lController = Robolectric.buildActivity(VideoPlayerActivity.class,
				VideoPlayerActivity.createStreamIntent(RuntimeEnvironment.getApplication(), URL, "Holunderblüten ernten")).setup();
		final VideoPlayerActivity lActivity = lController.get();
		assertEquals("Holunderblüten ernten", ((TextView) lActivity.findViewById(R.id.navigation_top_title)).getText().toString());
		assertNotNull(lActivity.findViewById(R.id.controller_pause));
		// The progress bar hides once the player is prepared; only then is the duration known.
		TestSupport.waitFor(() -> lActivity.findViewById(R.id.progressbar).getVisibility() == View.GONE, 30000);
		// 60000 ms follows from the KEY_DURATION of 60,000,000 microseconds in videoFormat.
		assertEquals(60000, lActivity.getDuration());

		// playing moves the position, pause holds it, seeking to the middle of the bar goes to 30 s
		idleFor(3);
		final int lPlayed = lActivity.getCurrentPosition();
		assertTrue("played " + lPlayed, lPlayed >= 2000);
		lActivity.findViewById(R.id.controller_pause).performClick();
		idleFor(3);
		// While paused, the position must not move over another three seconds.
		assertEquals(lPlayed, lActivity.getCurrentPosition());
		final SeekBar lBar = lActivity.findViewById(R.id.controller_progress);
		// The listener is called directly with fromUser true, as a drag would call it. The
		// position then has to reach 30000 ms, half of the 60000 ms duration.
		shadowOf(lBar).getOnSeekBarChangeListener().onProgressChanged(lBar, 500, true);
		TestSupport.waitFor(() -> lActivity.getCurrentPosition() == 30000, 30000);

		// the controls hide after a while and come back on a touch
		idleFor(3);
		assertEquals(View.GONE, lActivity.findViewById(R.id.fullscreen_content_controls).getVisibility());
		assertEquals(View.GONE, lActivity.findViewById(R.id.nav_top_player).getVisibility());
		// A click on the video surface brings the controls back, and one idle runs the posted
		// change.
		lActivity.findViewById(R.id.videoView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, lActivity.findViewById(R.id.fullscreen_content_controls).getVisibility());

		// leaving releases the player and keeps the position in the activity's intent
		final Object lPlayer = field(lActivity, "aPlayer");
		final android.os.Bundle lSaved = new android.os.Bundle();
		// Pause, then saveInstanceState into lSaved, then stop; the bundle is used below to
		// restore.
		lController.pause().saveInstanceState(lSaved).stop();
		TestSupport.waitFor(() -> (Boolean) field(lPlayer, "aReleased"), 30000);
		// Besides the bundle, the position is written into the activity's own intent extra.
		assertEquals(30000, lActivity.getIntent().getIntExtra("extra_player_position", -1));
		lController.destroy();

		// the process was killed: the player comes back with the original intent and the saved state
		final ActivityController<VideoPlayerActivity> lRestored = Robolectric.buildActivity(VideoPlayerActivity.class,
				VideoPlayerActivity.createStreamIntent(RuntimeEnvironment.getApplication(), URL, "Holunderblüten ernten")).setup(lSaved);
		assertTrue("at " + lRestored.get().getCurrentPosition(), lRestored.get().getCurrentPosition() >= 30000);
		lRestored.pause().stop().destroy();
	}

	/**
	 * A URL with no track fails and shows the offline notice while the network is off. A null URL
	 * leaves the player unprepared.
	 */
	@Test
	public void offlineErrorShowsTheNoticeAndNoUrlKeepsTheProgress() {
		// no track for this URL: the player fails while offline
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		final ActivityController<VideoPlayerActivity> lController = Robolectric.buildActivity(VideoPlayerActivity.class,
				VideoPlayerActivity.createStreamIntent(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8089/videos/9.mp4", "Kein Video")).setup();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 30000);
		assertEquals("Ihre Internetverbindung scheint deaktiviert zu sein.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		lController.pause().stop().destroy();

		// Null path and title: nothing is prepared, so the progress stays visible and the duration
		// stays 0.
		final ActivityController<VideoPlayerActivity> lNoUrl = Robolectric.buildActivity(VideoPlayerActivity.class,
				VideoPlayerActivity.createStreamIntent(RuntimeEnvironment.getApplication(), null, null)).setup();
		// Gives the player half a second to act before checking that it did not.
		TestSupport.settle(500);
		assertEquals(View.VISIBLE, lNoUrl.get().findViewById(R.id.progressbar).getVisibility());
		assertEquals(0, lNoUrl.get().getDuration());
		lNoUrl.pause().stop().destroy();
	}

	/**
	 * Format of the shadow track: H.264 at 640x360. KEY_DURATION is given in microseconds.
	 */
	private static MediaFormat videoFormat() {
		final MediaFormat lFormat = MediaFormat.createVideoFormat("video/avc", 640, 360);
		lFormat.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
		return lFormat;
	}

	/**
	 * Lets the given seconds pass on the main looper in steps, as the controller re-reads each second.
	 */
	private static void idleFor(int pSeconds) {
		// pSeconds * 10 steps of 100 ms. For example, 3 s becomes 30 idleFor calls, so work posted
		// for each second runs in turn.
		for (int i = 0; i < pSeconds * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Walks up the class chain to the first class that declares the name, so private fields of a
	 * superclass are found as well.
	 */
	private static Object field(Object pObject, String pName) {
		try {
			Class<?> lClass = pObject.getClass();
			while (!java.util.Arrays.stream(lClass.getDeclaredFields()).anyMatch(f -> f.getName().equals(pName))) lClass = lClass.getSuperclass();
			final java.lang.reflect.Field lField = lClass.getDeclaredField(pName);
			lField.setAccessible(true);
			return lField.get(pObject);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Unlike ShareJobsTest's version, this returns the next started intent as it is, without
	 * skipping permission screens.
	 */
	private static Intent waitForStarted() {
		final Intent[] lStarted = new Intent[1];
		TestSupport.waitFor(() -> (lStarted[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
		return lStarted[0];
	}

	/**
	 * Clicks the item whose menuItemTag holds the Navigation value, searching the whole window.
	 */
	private static void tap(MainActivity pActivity, Navigation pNavigation) {
		find(pActivity.getWindow().getDecorView(), v -> pNavigation.equals(v.getTag(R.id.menuItemTag))).performClick();
	}

	/**
	 * Depth-first search: the view first, then each child in order. Returns the first match or
	 * null.
	 */
	private static View find(View pView, java.util.function.Predicate<View> pWanted) {
		if (pWanted.test(pView)) return pView;
		if (pView instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				final View lFound = find(((ViewGroup) pView).getChildAt(i), pWanted);
				if (lFound != null) return lFound;
			}
		return null;
	}
}
