/*
 * Checks the app's start-up, tracking and its switch on the privacy page, and the rating
 * invitation shown on the fifth start. Application.onCreate runs before each test, so setUp only
 * starts the test server and gets the application and its FirebaseAnalytics instance. Screens are
 * checked through the analytics current screen, and events through the logged events. The helpers
 * click and tapGuidepost find bottom-bar items by their navigation tag. They then idle the main
 * looper so the posted work runs. The other test classes call these helpers too.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.Security;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.payment.PaymentHelper;
import de.evlator.landapotheke.ui.Guidepost;
import de.evlator.landapotheke.ui.WebView;
import de.evlator.landapotheke.ui.navigation.Navigation;
import de.evlator.util.FileManager;

/**
 * J01 the app's start, J30 tracking and its switch on the privacy page, J31 the rating invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesStartTrackingTest {

	private Application aApp;
	/**
	 * Screens and events are read back from this instance through getCurrentScreen and
	 * getLoggedEvents.
	 */
	private FirebaseAnalytics aAnalytics;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		aApp = (Application) RuntimeEnvironment.getApplication();
		aAnalytics = FirebaseAnalytics.getInstance(aApp);
	}

	@Test
	public void appStartRunsWholeInit() {
		// Application.onCreate ran before the test, as the host starts the app
		assertEquals("Conscrypt", Security.getProviders()[0].getName());
		// The file manager's root directory must exist once start-up is done.
		assertTrue(FileManager.getInstance().getRoot().isDirectory());
		// One onCreate has run, so the start counter is exactly 1.
		assertEquals(1, aApp.getSharedPreferences("settings", 0).getInt("property_app_start", 0));
		assertNull(ShadowToast.getTextOfLatestToast()); // the store opened: no "database_open_failed"
		assertTrue(aApp.isTrackingEnabled());
		assertTrue(aAnalytics.isAnalyticsCollectionEnabled());

		// billing: onAppInit was reached, the first started activity connects, the last stopped one leaves
		final ActivityController<MainActivity> lMain = Robolectric.buildActivity(MainActivity.class).setup();
		// Setting up the first activity connects billing.
		assertTrue(PaymentHelper.isPaymentReady());
		lMain.pause().stop();
		// Stopping the only started activity disconnects it again.
		assertFalse(PaymentHelper.isPaymentReady());
	}

	@Test
	public void trackingFollowsThePrivacySwitch() {
		final MainActivity lMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the start page's own page view is recorded, so it cannot overwrite the
		// screen checked next.
		TestSupport.waitFor(() -> "/landapotheke/StartPage".equals(aAnalytics.getCurrentScreen()), 30000);

		tapGuidepost(lMain, Navigation.INFO, 3);
		assertEquals("/landapotheke/Privacy", aAnalytics.getCurrentScreen());
		final WebView lWeb = lMain.findViewById(R.id.web_view);
		final ShadowWebView lShadow = shadowOf(lWeb);
		assertEquals("file:///android_asset/html/privacy.html", lShadow.getLastLoadedUrl());

		// the page has loaded: the slider is injected and set to the current state
		lShadow.getWebViewClient().onPageFinished(lWeb, "file:///android_asset/html/privacy.html");
		String lScript = lShadow.getLastLoadedUrl();
		assertTrue(lScript, lScript.contains("id=\"trackingCheckbox\"") && lScript.contains("pit://setTrackingStatus/0"));
		// Tracking is on, so the script ends by setting the slider to 1.
		assertTrue(lScript, lScript.endsWith("setTrackingStatus(1);}catch(e){}})();"));

		// switched off: remembered, analytics collection off, page views no longer reach it
		assertTrue(lShadow.getWebViewClient().shouldOverrideUrlLoading(lWeb, "pit://setTrackingStatus/0"));
		assertFalse(aApp.getSharedPreferences("activity", 0).getBoolean("tracking", true));
		assertFalse(aAnalytics.isAnalyticsCollectionEnabled());
		lShadow.getWebViewClient().onPageFinished(lWeb, "file:///android_asset/html/privacy.html");
		assertTrue(lShadow.getLastLoadedUrl().endsWith("setTrackingStatus(0);}catch(e){}})();"));
		click(lMain, Navigation.TIPS);
		// While tracking is off, opening tips records no page view, so the screen is still the
		// privacy page.
		assertEquals("/landapotheke/Privacy", aAnalytics.getCurrentScreen());

		// switched on again
		lShadow.getWebViewClient().shouldOverrideUrlLoading(lWeb, "pit://setTrackingStatus/1");
		assertTrue(aApp.getSharedPreferences("activity", 0).getBoolean("tracking", false));
		assertTrue(aAnalytics.isAnalyticsCollectionEnabled());
		click(lMain, Navigation.EXPERTS);
		assertEquals("/landapotheke/ExpertList", aAnalytics.getCurrentScreen());

		// a page view without an activity is only logged
		Application.trackPageView(null, "Widget", null);
		// With a null activity no screen is set, so the last one stays.
		assertEquals("/landapotheke/ExpertList", aAnalytics.getCurrentScreen());
	}

	@Test
	public void ratingInvitationAfterFifthStart() {
		// The counter is set to 4, so the next onCreate counts the fifth start.
		aApp.getSharedPreferences("settings", 0).edit().putInt("property_app_start", 4).commit();
		aApp.onCreate(); // the fifth start of the app
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent lNext = shadowOf(aApp).getNextStartedActivity();
		assertEquals(RatingInvitationActivity.class.getName(), lNext.getComponent().getClassName());

		final RatingInvitationActivity lRating = Robolectric.buildActivity(RatingInvitationActivity.class, lNext).setup().get();
		assertEquals("/landapotheke/RatingInfoView", aAnalytics.getCurrentScreen());
		lRating.findViewById(R.id.popupdialog_button_yes).performClick();
		lNext = shadowOf(aApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lNext.getAction());
		assertEquals("market://details?id=dalvodex.landapotheke", lNext.getDataString());
		assertTrue(lRating.isFinishing());
		// The two events, in order, as events() formats them.
		assertEquals("[Show_Rating_Hint/Layer, Click/Yes_Rate_App]", events());

		// shown once: the sixth start invites no more
		aApp.onCreate();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The invitation is shown once, so after the sixth start no activity is started.
		assertNull(shadowOf(aApp).getNextStartedActivity());

		// "no" closes it without leaving the app
		final RatingInvitationActivity lNo = Robolectric.buildActivity(RatingInvitationActivity.class).setup().get();
		lNo.findViewById(R.id.popupdialog_button_no).performClick();
		assertTrue(lNo.isFinishing());
		assertNull(shadowOf(aApp).getNextStartedActivity());
		assertTrue(events().endsWith("Click/No_Thanks]"));

		// asked from the application context, it opens in a task of its own
		RatingInvitationActivity.startActivity(aApp);
		lNext = shadowOf(aApp).getNextStartedActivity();
		assertEquals(RatingInvitationActivity.class.getName(), lNext.getComponent().getClassName());
		// A non-activity context can only start an activity in a new task, so the flag must be
		// set.
		assertTrue((lNext.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	private String events() {
		final StringBuilder lOut = new StringBuilder("[");
		for (Pair<String, Bundle> lEvent : aAnalytics.getLoggedEvents()) {
			if (lOut.length() > 1) lOut.append(", ");
			// Each event is written as action/label from its bundle, joined with a comma and a
			// space.
			lOut.append(lEvent.second.getString("pit_ga_action")).append('/').append(lEvent.second.getString("pit_ga_label"));
		}
		return lOut.append(']').toString();
	}

	/**
	 * Taps the bottom-bar item that carries the navigation.
	 */
	static void click(MainActivity pMain, Navigation pNavigation) {
		// Searches the whole window from the decor view, so the item is found wherever the bar
		// sits in the layout.
		final View lItem = find(pMain.getWindow().getDecorView(), pNavigation);
		assertTrue(pNavigation + " item", lItem != null);
		lItem.performClick();
		// Idling one second of looper time runs the work the click posted, including delayed work,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Opens the guidepost through its bottom-bar item and taps its row as a finger would.
	 */
	static void tapGuidepost(MainActivity pMain, Navigation pNavigation, int pRow) {
		click(pMain, pNavigation);
		final Guidepost lPost = pMain.findViewById(R.id.guidepost);
		// Turns drawable units into view pixels: the screen density times the view's height
		// divided by the drawable's own height.
		final float lScale = pMain.getResources().getDisplayMetrics().density * lPost.getHeight() / lPost.getDrawable().getIntrinsicHeight();
		// The row's middle, in drawable units, is 20 + 52 × (row + 0.5). Row 0 gives 46 and row 3
		// gives 202, each times the scale; x is the view's horizontal middle.
		final float lY = (20 + 52 * (pRow + 0.5f)) * lScale, lX = lPost.getWidth() / 2f;
		final long lNow = SystemClock.uptimeMillis();
		lPost.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, lX, lY, 0));
		// Down and up at the same point, 50 ms apart, make a tap and not a drag.
		lPost.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, lX, lY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static View find(View pView, Navigation pNavigation) {
		// Tags are compared by identity, which works because Navigation values are enum constants;
		// the first match found depth first is returned.
		if (pView.getTag(R.id.menuItemTag) == pNavigation) return pView;
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				final View lFound = find(((ViewGroup) pView).getChildAt(i), pNavigation);
				if (lFound != null) return lFound;
			}
		}
		return null;
	}
}
