/*
 * Drives MainActivity through Robolectric to share one expert's detail page. setUp starts the
 * content server, builds the adapter factory, clears FileProvider's cached roots, opens the
 * experts list and taps a named expert until the top bar's share button shows with an Expert in
 * its tag. Each test registers target apps with the shadow package manager through installApp.
 * tapShare then opens the share panel, taps a target by its tag, waits for the share to settle and
 * returns the next started intent that is not Robolectric's permission screen. The tests cover the
 * e-mail chooser, the Twitter overlay and the Facebook page, the storage permission flow with its
 * rationale dialog, and the stops when no app matches or the device is offline.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.Expert;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J24: sharing an expert's detail by e-mail, Twitter and Facebook, and where a share stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	/**
	 * The mail body and the tweet end with this link after a blank line, and Facebook receives it
	 * as its u parameter.
	 */
	private static final String LINK = "http://mobile.app-share.example/show/expert/1";
	/**
	 * The default share text: prefilled in the Twitter overlay, sent as Facebook's quote parameter
	 * and placed first in the mail body.
	 */
	private static final String TEXT = "Diesen lesenswerten Artikel aus der Kräuterstube möchte ich gerne mit euch teilen!";

	/**
	 * Kept so that tearDown can take the same activity through pause, stop and destroy.
	 */
	private ActivityController<MainActivity> aController;
	private MainActivity aActivity;

	@Before
	public void setUp() throws Exception {
		// Starts a server only if nothing answers on its port yet, so repeated setUp calls share
		// one server.
		TestSupport.startServer();
		// SplashActivity makes the adapter factory before MainActivity starts; made after, its
		// CartInfoStore tells the started activity, which asks the factory being made (endless).
		AdapterFactory.getInstance(RuntimeEnvironment.getApplication());
		// FileProvider keeps the roots it read, which name the last test's folders.
		final java.lang.reflect.Field lCache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		// The field is private and static, so access is opened and get(null) reads it without an
		// instance.
		lCache.setAccessible(true);
		((java.util.Map<?, ?>) lCache.get(null)).clear();
		// setup() runs create, start and resume, so the views exist before the bottom bar is
		// searched.
		aController = Robolectric.buildActivity(MainActivity.class).setup();
		aActivity = aController.get();
		// Lets the first posted work and downloads run before the navigation item is looked up.
		TestSupport.settle(500);
		tapNavigation(Navigation.EXPERTS);
		// The experts list loads in the background, so the content area is searched repeatedly for
		// a row whose Expert has this name, for up to 30 s.
		TestSupport.waitFor(() -> row("Dr. Anna Berger") != null, 30000);
		row("Dr. Anna Berger").performClick();
		// Opening the detail makes the share button visible, and the assertion checks that the
		// button carries the shown Expert.
		TestSupport.waitFor(() -> share().getVisibility() == View.VISIBLE, 30000);
		assertTrue(share().getTag() instanceof Expert);
	}

	/**
	 * A started activity stays among CartInfoStore's static listeners for the next test.
	 */
	@After
	public void tearDown() {
		// Runs the remaining lifecycle steps in order so the activity is taken down before the
		// next test starts.
		aController.pause().stop().destroy();
	}

	/**
	 * Registers one app for each of the three target intents and grants storage first, so no share
	 * stops for a missing app or a missing permission.
	 */
	@Test
	public void shareByMailTwitterAndFacebook() throws Exception {
		installApp(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
		installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet")));
		installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php")));
		// Granted before the first tap, so the e-mail share runs without the permission request
		// that the second test covers.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// e-mail: a chooser around the mail intent with subject, text, link and the share picture
		final Intent lChooser = tapShare("share_email");
		// The mail intent is wrapped in a chooser, and the inner intent travels as EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, lChooser.getAction());
		final Intent lMail = lChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", lMail.getType());
		assertEquals("Das habe ich interessantes bei der Kräuterstube gefunden.", lMail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is TEXT, two newlines, then LINK. The second test relies on this layout when it
		// cuts off TEXT.length() + 2 characters.
		assertEquals(TEXT + "\n\n" + LINK, lMail.getStringExtra(Intent.EXTRA_TEXT));
		// The picture arrives as a content URI and is read back through the ContentResolver. This
		// works only if FileProvider resolves it, which is why setUp clears the cached roots.
		final Uri lPicture = lMail.getParcelableExtra(Intent.EXTRA_STREAM);
		final Bitmap lBitmap;
		try (InputStream lIn = aActivity.getContentResolver().openInputStream(lPicture)) {
			lBitmap = BitmapFactory.decodeStream(lIn);
		}
		// the 96x72 image scaled to 640x480, the name and the text below it
		assertEquals(640, lBitmap.getWidth());
		// 96x72 scaled to a width of 640 gives 72 * 640 / 96 = 480 in height, so more than 30
		// pixels beyond that must come from the name and text drawn below.
		assertTrue(lBitmap.getHeight() > 480 + 30);
		// The progress bar shown while the picture is built must be hidden once the chooser has
		// started.
		assertEquals(View.GONE, aActivity.findViewById(R.id.progressbar).getVisibility());

		// Twitter: the overlay with the text to edit, sent to the tweet page
		assertNull(tapShare("share_twitter"));
		final EditText lInput = aActivity.findViewById(R.id.shareview_input);
		assertEquals(TEXT, lInput.getText().toString());
		assertEquals(LINK, ((android.widget.TextView) aActivity.findViewById(R.id.shareview_link)).getText().toString());
		// Replacing the default text checks that the tweet takes what the user typed.
		lInput.setText("Sehr lesenswert");
		aActivity.findViewById(R.id.shareview_submit).performClick();
		// Submitting starts the tweet page later, so the started intent is polled for.
		final Intent lTweet = waitForStarted();
		assertEquals(Intent.ACTION_VIEW, lTweet.getAction());
		assertEquals("twitter.com", lTweet.getData().getHost());
		// The text query parameter holds the edited text, a blank line and the link.
		assertEquals("Sehr lesenswert\n\n" + LINK, lTweet.getData().getQueryParameter("text"));
		// After submitting, the overlay is gone and its input can no longer be found.
		assertNull(aActivity.findViewById(R.id.shareview_input));

		// Facebook: its share page with the link and the text
		final Intent lFacebook = tapShare("share_facebook");
		assertEquals("www.facebook.com", lFacebook.getData().getHost());
		assertEquals(LINK, lFacebook.getData().getQueryParameter("u"));
		assertEquals(TEXT, lFacebook.getData().getQueryParameter("quote"));
	}

	/**
	 * Without the storage grant, the e-mail share asks for it. A denial ends the share with
	 * nothing started. When a rationale is due, the popup's yes button asks again with the same
	 * request code, and a grant lets the share go on to the chooser.
	 */
	@Test
	public void storagePermissionIsAskedForAndTheShareGoesOnOnceGranted() throws Exception {
		installApp(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));

		// denied: asked for, nothing shared, the progress goes away
		assertNull(tapShare("share_email"));
		// Only the storage permission is requested. Its request code is kept so the result can be
		// delivered the way the system would.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(aActivity).getLastRequestedPermission().requestedPermissions[0]);
		final int lCode = shadowOf(aActivity).getLastRequestedPermission().requestCode;
		// Robolectric does not answer a permission request by itself, so the test calls the
		// callback with a denial.
		aActivity.onRequestPermissionsResult(lCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(View.GONE, aActivity.findViewById(R.id.progressbar).getVisibility());
		// nextStarted skips Robolectric's permission screen, so null here means no share target
		// was started.
		assertNull(nextStarted());

		// the system wants a rationale: yes asks again, and the grant shares
		shadowOf(aActivity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		assertNull(tapShare("share_email"));
		final Dialog lRationale = ShadowDialog.getLatestDialog();
		assertEquals(aActivity.getString(R.string.textExplanationNeedPermissionWriteStorage),
				((android.widget.TextView) lRationale.findViewById(R.id.popupdialog_message)).getText().toString());
		lRationale.findViewById(R.id.popupdialog_button_yes).performClick();
		// The yes button requests again with the code of the first request.
		assertEquals(lCode, shadowOf(aActivity).getLastRequestedPermission().requestCode);
		// The grant is recorded in the shadow application as well as passed to the callback, so a
		// permission check now succeeds.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		aActivity.onRequestPermissionsResult(lCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// The share resumes after the grant and starts its chooser later, so it is polled for.
		final Intent lChooser = waitForStarted();
		// The mail text after TEXT and its two newlines must be the link, so the resumed share
		// builds the same body as the first test.
		assertEquals(LINK, ((Intent) lChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).substring(TEXT.length() + 2));
	}

	/**
	 * No app is installed here, so nothing resolves the mail intent. The second part then switches
	 * the network off.
	 */
	@Test
	public void offlineOrWithoutAnAppNothingIsShared() throws Exception {
		// no app takes the type: the share stops
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission is granted but no app takes message/rfc822, so the share stops with
		// nothing started.
		assertNull(tapShare("share_email"));
		assertEquals(View.GONE, aActivity.findViewById(R.id.progressbar).getVisibility());

		// offline: the network notice and no share panel
		final ConnectivityManager lConnectivity = (ConnectivityManager) aActivity.getSystemService(ConnectivityManager.class);
		// A null active network makes the app treat the device as offline.
		shadowOf(lConnectivity).setActiveNetworkInfo(null);
		// The share button is tapped directly, because offline it shows a notice instead of the
		// share panel.
		share().performClick();
		// Gives the notice dialog time to be posted and shown before it is read.
		TestSupport.settle(300);
		final Dialog lNotice = ShadowDialog.getLatestDialog();
		assertTrue(lNotice.isShowing());
		assertEquals("Ihre Internetverbindung scheint deaktiviert zu sein.", shadowOf((android.app.AlertDialog) lNotice).getMessage().toString());
		assertNull(nextStarted());
	}

	/**
	 * The top bar's share button. setUp waits for it to become visible, and its tag holds the
	 * shown Expert.
	 */
	private View share() {
		return aActivity.findViewById(R.id.navigation_top_share);
	}

	/**
	 * Opens the share panel, taps a target and returns the intent the share started, if any.
	 */
	private Intent tapShare(String pTag) {
		// The last permission request and the latest dialog are noted before the tap, so the wait
		// below can tell a new request or dialog from an old one.
		final Object lAsked = shadowOf(aActivity).getLastRequestedPermission();
		final Dialog lDialog = ShadowDialog.getLatestDialog();
		share().performClick();
		// Targets are found by their view tag in the share panel, for example "share_email".
		aActivity.findViewById(R.id.navigation_top_share_guidepost).findViewWithTag(pTag).performClick();
		// the share ends with the progress hidden, unless it waits for the permission
		TestSupport.waitFor(() -> aActivity.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE
				|| shadowOf(aActivity).getLastRequestedPermission() != lAsked || ShadowDialog.getLatestDialog() != lDialog, 30000);
		// Lets posted work after the share finish, so any started intent is recorded before it is
		// read.
		TestSupport.settle(300);
		// Null when the share started nothing, for example while it waits for a permission or when
		// it stopped.
		return nextStarted();
	}

	/**
	 * The intent is kept in a one-element array because the lambda can only write through an
	 * effectively final holder.
	 */
	private Intent waitForStarted() {
		final Intent[] lStarted = new Intent[1];
		TestSupport.waitFor(() -> (lStarted[0] = nextStarted()) != null, 30000);
		return lStarted[0];
	}

	/**
	 * The next activity the app started, passing over Robolectric's permission screen.
	 */
	private static Intent nextStarted() {
		Intent lIntent;
		// The app may start Robolectric's permission request activity first. Those intents are
		// dropped and the next one is taken, and null ends the loop when none is left.
		do {
			lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (lIntent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(lIntent.getAction()));
		return lIntent;
	}

	/**
	 * Registers a fake activity that resolves exactly this intent, so the app finds an app for it.
	 * The package name is built from the intent's action.
	 */
	private static void installApp(Intent pIntent) {
		final ResolveInfo lInfo = new ResolveInfo();
		lInfo.activityInfo = new ActivityInfo();
		lInfo.activityInfo.packageName = "app.for." + pIntent.getAction();
		lInfo.activityInfo.name = "Target";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pIntent, lInfo);
	}

	private void tapNavigation(Navigation pNavigation) {
		// Searches the whole window for the bottom bar item whose menuItemTag equals the
		// Navigation value.
		final View lItem = find(aActivity.getWindow().getDecorView(), v -> pNavigation.equals(v.getTag(R.id.menuItemTag)));
		// Fails with a clear assertion when no item carries that Navigation.
		assertNotNull(lItem);
		lItem.performClick();
	}

	private View row(String pName) {
		// Matches the Expert in the view tag by its name field. Null means the list does not show
		// that expert yet, and setUp polls on this.
		return find(aActivity.findViewById(R.id.content_area), v -> v.getTag() instanceof Expert && pName.equals(((Expert) v.getTag()).name));
	}

	/**
	 * Depth-first search: the view itself first, then each child in order. Returns the first match
	 * or null.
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
