/*
 * Checks that the INFO guidepost's rows load local HTML pages with matching labels and screen
 * names, and that the offline notice is shown once per outage. It also checks that a server error
 * or a non-object answer ends in an error dialog or a null result, and that a download cut off
 * midway is fetched again in full. Each test starts the local test server first, then builds a
 * MainActivity and drives it through the static helpers of ServicesStartTrackingTest. Network
 * state is faked through the shadow ConnectivityManager, and dialogs are counted through
 * ShadowDialog.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.ui.WebView;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J39 the info pages from the INFO guidepost, J38 the offline and transfer-error notices, and a
 * download whose connection drops.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesInfoOfflineTest {

	/**
	 * The exact text the offline dialog must show; message() reads it from the dialog's
	 * android.R.id.message view.
	 */
	private static final String OFFLINE = "Ihre Internetverbindung scheint deaktiviert zu sein.";

	private Application aApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		// Robolectric creates the app's own Application subclass, so the cast holds and gives the
		// tests access to the app's methods.
		aApp = (Application) RuntimeEnvironment.getApplication();
	}

	@Test
	public void infoPagesFromTheGuidepost() {
		final MainActivity lMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		final FirebaseAnalytics lAnalytics = FirebaseAnalytics.getInstance(aApp);
		ServicesStartTrackingTest.tapGuidepost(lMain, Navigation.INFO, 0);
		// Row 0 of the INFO guidepost must load the prices page; row 2 further down loads the
		// imprint.
		assertEquals("file:///android_asset/html/preise.html", shadowOf((WebView) lMain.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("Preise", label(lMain));
		assertEquals("/landapotheke/Prices", lAnalytics.getCurrentScreen());

		ServicesStartTrackingTest.tapGuidepost(lMain, Navigation.INFO, 2);
		assertEquals("file:///android_asset/html/impressum.html", shadowOf((WebView) lMain.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("Impressum", label(lMain));
		assertEquals("/landapotheke/Imprint", lAnalytics.getCurrentScreen());
	}

	@Test
	public void offlineNoticeOncePerOutageAndHeldLists() {
		final MainActivity lMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		ServicesStartTrackingTest.click(lMain, Navigation.TIPS);
		TestSupport.waitFor(() -> shows(lMain.getWindow().getDecorView(), "Besser schlafen"), 30000);
		// Dialogs from earlier in the run stay in ShadowDialog's list, so later asserts count from
		// this baseline instead of from zero.
		final int lDialogs = ShadowDialog.getShownDialogs().size();

		// network down: the notice once, the list the device holds
		final ConnectivityManager lConnectivity = (ConnectivityManager) aApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be put back later, ending the outage.
		final android.net.NetworkInfo lOnline = lConnectivity.getActiveNetworkInfo();
		// No active network is what the app reads as offline.
		shadowOf(lConnectivity).setActiveNetworkInfo(null);
		ServicesStartTrackingTest.click(lMain, Navigation.EXPERTS);
		TestSupport.settle(500);
		// Exactly one new dialog is shown for the first request made while offline.
		assertEquals(lDialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(OFFLINE, message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		ServicesStartTrackingTest.click(lMain, Navigation.TIPS);
		TestSupport.settle(500);
		// With no network, the tips list still shows the entry loaded before the outage.
		assertTrue(shows(lMain.getWindow().getDecorView(), "Besser schlafen"));
		ServicesStartTrackingTest.click(lMain, Navigation.EXPERTS);
		TestSupport.settle(500);
		// A second offline request within the same outage adds no dialog; the count stays at
		// baseline plus one.
		assertEquals(lDialogs + 1, ShadowDialog.getShownDialogs().size());

		// back online a request is made; the next outage tells again
		shadowOf(lConnectivity).setActiveNetworkInfo(lOnline);
		ServicesStartTrackingTest.click(lMain, Navigation.ORDERS);
		// Two seconds give the online request time to go out, which ends the outage as far as the
		// notice is concerned.
		TestSupport.settle(2000);
		shadowOf(lConnectivity).setActiveNetworkInfo(null);
		ServicesStartTrackingTest.click(lMain, Navigation.MAGAZINES);
		TestSupport.settle(500);
		// The new outage brings a second notice, so the count is now baseline plus two.
		assertEquals(lDialogs + 2, ShadowDialog.getShownDialogs().size());
		assertEquals(OFFLINE, message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void serverErrorShowsTransferError() {
		// an item the server does not know (answers 404), opened as a link opens it
		final MainActivity lMain = Robolectric.buildActivity(MainActivity.class, new Intent(aApp, MainActivity.class)
				.putExtra("detailType", EntityDetailType.TIPGROUP.ordinal()).putExtra("detailId", 99)).setup().get();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 30000);
		assertEquals("Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es später erneut.", message(ShadowDialog.getLatestDialog()));

		// an answer that is no JSON object (the coupon check's list): the caller gets null instead of waiting on
		final JSONObject[] lResult = { new JSONObject() };
		// The call returns false here; the result arrives later through the callback.
		assertFalse(FileCache.getJSONData(lMain, "http://127.0.0.1:8089/checkCoupon?cnr=x", "x", new NetworkCallback<JSONObject>() {
			@Override
			public void onNetworkDown(Context pContext) {
			}

			@Override
			public void onResult(JSONObject pResult, boolean pIsHeader) {
				// lResult starts as a non-null object, so it can only become null through this
				// call, with a null result.
				lResult[0] = pResult;
			}
		}));
		TestSupport.waitFor(() -> lResult[0] == null, 20000);
	}

	@Test
	public void droppedDownloadIsFetchedAgainWhole() throws Exception {
		// a server whose first answer breaks off (reset) after part of the body, the second is whole
		try (ServerSocket lServer = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket lSocket = lServer.accept()) {
						final BufferedReader lIn = new BufferedReader(new InputStreamReader(lSocket.getInputStream(), StandardCharsets.ISO_8859_1));
						// Reads and drops the request's head up to the blank line; a connection
						// closed before that gives null, and the catch ends the thread.
						while (!lIn.readLine().isEmpty()) { /* the request's head */ }
						final OutputStream lOut = lSocket.getOutputStream();
						// Both answers announce 12 bytes. The first sends only 6 (["Holu), and the
						// second sends all 12 (["Holunder"]).
						lOut.write(("HTTP/1.1 200 OK\r\nContent-Length: 12\r\n\r\n" + (i == 0 ? "[\"Holu" : "[\"Holunder\"]")).getBytes(StandardCharsets.ISO_8859_1));
						lOut.flush();
						if (i == 0) {
							Thread.sleep(500);
							// A linger time of zero makes the close send a reset instead of a
							// normal end. The pause before it lets the client read the partial
							// body first.
							lSocket.setSoLinger(true, 0);
						}
					} catch (Exception e) {
						return;
					}
				}
			}).start();
			final String[] lResult = new String[1];
			NetworkManager.downloadJson(aApp, "http://127.0.0.1:" + lServer.getLocalPort() + "/gettips", new NetworkCallback<String>() {
				@Override
				public void onResult(String pResult, boolean pNotModified) {
					lResult[0] = String.valueOf(pResult);
				}

				@Override
				public void onNetworkDown(Context pContext) {
				}
			});
			TestSupport.waitFor(() -> lResult[0] != null, 30000);
			// Only the whole second body may reach the callback, never the cut one.
			assertEquals("[\"Holunder\"]", lResult[0]);
		}
	}

	private static String label(MainActivity pMain) {
		// Labels may contain non-breaking spaces; these are turned into plain spaces so they
		// compare with ordinary strings.
		return pMain.historyStack.peek().getItemLabel(pMain).replace('\u00a0', ' ');
	}

	private static String message(Dialog pDialog) {
		return ((TextView) pDialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static boolean shows(View pView, String pText) {
		// isShown also needs every ancestor to be visible, so text in a hidden screen does not
		// count.
		if (pView instanceof TextView && pView.isShown() && pText.equals(((TextView) pView).getText().toString())) return true;
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				// Searches depth first and stops at the first match.
				if (shows(((ViewGroup) pView).getChildAt(i), pText)) return true;
			}
		}
		return false;
	}
}
