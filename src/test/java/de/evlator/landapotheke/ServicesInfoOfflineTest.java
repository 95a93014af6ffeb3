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
import de.evlator.landapotheke.ui.WebView;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J39 the info pages from the INFO guidepost, J38 the offline and transfer-error notices.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesInfoOfflineTest {

	private static final String OFFLINE = "Ihre Internetverbindung scheint deaktiviert zu sein.";

	private Application aApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		aApp = (Application) RuntimeEnvironment.getApplication();
	}

	@Test
	public void infoPagesFromTheGuidepost() {
		final MainActivity lMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		final FirebaseAnalytics lAnalytics = FirebaseAnalytics.getInstance(aApp);
		ServicesStartTrackingTest.tapGuidepost(lMain, Navigation.INFO, 0);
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
		final int lDialogs = ShadowDialog.getShownDialogs().size();

		// network down: the notice once, the list the device holds
		final ConnectivityManager lConnectivity = (ConnectivityManager) aApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo lOnline = lConnectivity.getActiveNetworkInfo();
		shadowOf(lConnectivity).setActiveNetworkInfo(null);
		ServicesStartTrackingTest.click(lMain, Navigation.EXPERTS);
		TestSupport.settle(500);
		assertEquals(lDialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(OFFLINE, message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		ServicesStartTrackingTest.click(lMain, Navigation.TIPS);
		TestSupport.settle(500);
		assertTrue(shows(lMain.getWindow().getDecorView(), "Besser schlafen"));
		ServicesStartTrackingTest.click(lMain, Navigation.EXPERTS);
		TestSupport.settle(500);
		assertEquals(lDialogs + 1, ShadowDialog.getShownDialogs().size());

		// back online a request is made; the next outage tells again
		shadowOf(lConnectivity).setActiveNetworkInfo(lOnline);
		ServicesStartTrackingTest.click(lMain, Navigation.ORDERS);
		TestSupport.settle(2000);
		shadowOf(lConnectivity).setActiveNetworkInfo(null);
		ServicesStartTrackingTest.click(lMain, Navigation.MAGAZINES);
		TestSupport.settle(500);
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
		assertFalse(FileCache.getJSONData(lMain, "http://127.0.0.1:8089/checkCoupon?cnr=x", "x", new NetworkCallback<JSONObject>() {
			@Override
			public void onNetworkDown(Context pContext) {
			}

			@Override
			public void onResult(JSONObject pResult, boolean pIsHeader) {
				lResult[0] = pResult;
			}
		}));
		TestSupport.waitFor(() -> lResult[0] == null, 20000);
	}

	private static String label(MainActivity pMain) {
		return pMain.historyStack.peek().getItemLabel(pMain).replace('\u00a0', ' ');
	}

	private static String message(Dialog pDialog) {
		return ((TextView) pDialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static boolean shows(View pView, String pText) {
		if (pView instanceof TextView && pView.isShown() && pText.equals(((TextView) pView).getText().toString())) return true;
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				if (shows(((ViewGroup) pView).getChildAt(i), pText)) return true;
			}
		}
		return false;
	}
}
