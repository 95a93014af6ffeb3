package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.analytics.FirebaseAnalytics;

import dalvodex.landapotheke.R;
import de.evlator.gcm.GcmBroadcastReceiver;
import de.evlator.gcm.GcmIntentService;
import de.evlator.landapotheke.data.EntityDetailType;

/**
 * J32 deep links through LinkReceiverActivity, J33 push through the GCM receiver and service.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesPushLinksTest {

	private Application aApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		aApp = (Application) RuntimeEnvironment.getApplication();
	}

	@Test
	public void deepLinksOpenTheItem() {
		Intent lMainIntent = link("pitlandapotheke://article/1");
		assertEquals(MainActivity.class.getName(), lMainIntent.getComponent().getClassName());
		assertEquals(EntityDetailType.ARTICLE.ordinal(), lMainIntent.getIntExtra("detailType", -1));
		assertEquals(1, lMainIntent.getIntExtra("detailId", 0));
		final MainActivity lMain = Robolectric.buildActivity(MainActivity.class, lMainIntent).setup().get();
		TestSupport.waitFor(() -> "Holunder gegen Erkältung".equals(lMain.historyStack.peek().getItemLabel(lMain).replace('\u00a0', ' ')), 30000);
		assertTrue(FirebaseAnalytics.getInstance(aApp).getCurrentScreen().matches("/landapotheke/Article(Preview)?/1"));

		lMainIntent = link("https://mobile.app.example/show/recipe/2");
		assertEquals(EntityDetailType.RECIPE.ordinal(), lMainIntent.getIntExtra("detailType", -1));
		assertEquals(2, lMainIntent.getIntExtra("detailId", 0));

		// a wrong host, path, type or id opens nothing
		for (String lUri : new String[] { "https://other.example/show/article/1", "https://mobile.app.example/article/1",
				"pitlandapotheke://unknown/1", "pitlandapotheke://other/1", "pitlandapotheke://article/0", "pitlandapotheke://article/x" }) {
			assertNull(lUri, link(lUri));
		}
	}

	@Test
	public void pushPostsNotification() {
		final NotificationManager lManager = (NotificationManager) aApp.getSystemService(Context.NOTIFICATION_SERVICE);
		push(message().putExtra("MessageText", "Die neue Ausgabe ist da").putExtra("imageUrl", "http://127.0.0.1:8089/images/heft.png"));
		TestSupport.waitFor(() -> shadowOf(lManager).getAllNotifications().size() == 1, 30000);
		final Notification lNote = shadowOf(lManager).getAllNotifications().get(0);
		assertEquals("Landapotheke", lNote.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Die neue Ausgabe ist da", lNote.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(lNote.extras.get(Notification.EXTRA_PICTURE)); // the image from the content stand-in
		assertEquals(Uri.parse("android.resource://dalvodex.landapotheke/" + R.raw.gcm), lNote.sound);
		final Intent lTap = shadowOf(lNote.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), lTap.getComponent().getClassName());

		// without text nothing is posted; an image that can't be had leaves the text alone
		push(message().putExtra("imageUrl", "http://127.0.0.1:8089/images/heft.png"));
		push(message().putExtra("MessageText", "Nur Text").putExtra("imageUrl", "http://127.0.0.1:8089/images/fehlt.png"));
		TestSupport.waitFor(() -> shadowOf(lManager).getAllNotifications().size() == 2, 30000);
		TestSupport.settle(500);
		final List<Notification> lAll = shadowOf(lManager).getAllNotifications();
		assertEquals(2, lAll.size());
	}

	private static Intent message() {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("dalvodex.landapotheke");
	}

	/**
	 * Delivers the message as the system does: to the manifest's receiver (Robolectric does not
	 * deliver to one that asks a permission of its sender, so it is called with the app context, in
	 * an ordered broadcast as GCM sends it), then runs the service it starts.
	 */
	private void push(Intent pMessage) {
		// a message a second: the notification id is the clock's second
		final long lSecond = System.currentTimeMillis() / 1000;
		TestSupport.waitFor(() -> System.currentTimeMillis() / 1000 != lSecond, 5000);
		final GcmBroadcastReceiver lReceiver = new GcmBroadcastReceiver();
		lReceiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0));
		lReceiver.onReceive(aApp, pMessage);
		assertEquals(Activity.RESULT_OK, lReceiver.getResultCode());
		final Intent lService = shadowOf(aApp).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), lService.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, lService).create().startCommand(0, 1);
	}

	/**
	 * Opens the link as the browser does; returns what LinkReceiverActivity started, if anything.
	 */
	private Intent link(String pUri) {
		final LinkReceiverActivity lLink = Robolectric.buildActivity(LinkReceiverActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(pUri))).create().get();
		assertTrue(lLink.isFinishing());
		return shadowOf(aApp).getNextStartedActivity();
	}
}
