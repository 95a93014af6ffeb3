/*
 * Tests buying, subscriptions, coupon redemption and the free or paid state of lists, starting
 * from the app's launcher. startApp runs SplashActivity until it starts MainActivity, then builds
 * MainActivity from that intent. The private helpers find views by predicate, wait for rows and
 * dialogs while the main looper clock advances, and fill in the input dialog. Purchases fail with
 * billing unavailable unless PaidSwitch marks a sku as owned. tearDown clears PaidSwitch so
 * ownership does not leak into the next test.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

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

import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.Order;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.landapotheke.ui.Guidepost;
import de.evlator.landapotheke.ui.navigation.Navigation;
import de.evlator.libPayment.googlePlay.PaidSwitch;

import dalvodex.landapotheke.R;

/**
 * Buying, subscriptions, coupons and the free/paid state (J34-J37), from the app's start against
 * the content stand-in; the billing stand-in answers unpaid unless a test sets it paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

	/**
	 * This is the toast text a purchase attempt ends with when billing is unavailable, as it is in
	 * these tests.
	 */
	private static final String FAILED = "Der Kaufvorgang ist fehlgeschlagen (BILLING_UNAVAILABLE)";
	/**
	 * This is the toast shown when a subscription number is rejected.
	 */
	private static final String INVALID_ABO = "Eingabe ungültig. Bitte überprüfen Sie ihre Abo-Nummer";

	/**
	 * startMain sets this, and freeAndPaidStateInLists pauses, stops and resumes it.
	 */
	private ActivityController<MainActivity> aMain;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		PaidSwitch.clear();
	}

	private MainActivity startMain() {
		aMain = startApp();
		return aMain.get();
	}

	/** Starts the app from its launcher: SplashActivity updates the store, then MainActivity. */
	static ActivityController<MainActivity> startApp() {
		// The intent that SplashActivity starts is caught from the shadow application and reused,
		// so MainActivity gets exactly what the splash screen passed on.
		final ActivityController<SplashActivity> lSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		final Intent[] lNext = new Intent[1];
		// Startup can take long, so the wait allows up to 180 seconds.
		TestSupport.waitFor(() -> (lNext[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 180000);
		// The splash screen is torn down before MainActivity is built, so only one activity stays
		// alive.
		lSplash.pause().stop().destroy();
		final ActivityController<MainActivity> lMain = Robolectric.buildActivity(MainActivity.class, lNext[0]).setup();
		TestSupport.settle(500);
		return lMain;
	}

	/**
	 * The search is depth-first in child order and includes the root itself. It returns the first
	 * view that matches, or null when none does.
	 */
	private static View find(View pRoot, Predicate<View> pTest) {
		if (pTest.test(pRoot)) return pRoot;
		if (pRoot instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pRoot).getChildCount(); i++) {
				final View lFound = find(((ViewGroup) pRoot).getChildAt(i), pTest);
				if (lFound != null) return lFound;
			}
		}
		return null;
	}

	/**
	 * Waits for the row of the content area whose tag is the entity of that class and id; the
	 * clock moves on meanwhile, so that grids get their layout frame.
	 */
	private static View row(MainActivity pMain, Class<?> pClass, int pId) {
		final View[] lRow = new View[1];
		TestSupport.waitFor(() -> {
			// Each poll advances the main looper clock by 20 ms, so grid rows get laid out;
			// without this the rows may never appear.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// A row matches when its tag is an instance of the class and its entity id equals pId.
			return (lRow[0] = find(pMain.findViewById(R.id.content_area),
					v -> pClass.isInstance(v.getTag()) && ((Entity<?>) v.getTag()).id == pId)) != null;
		}, 90000);
		return lRow[0];
	}

	private static void navigate(MainActivity pMain, Navigation pNavigation) {
		// The navigation handler is called directly with the view tagged for that item, instead of
		// performing a click on it.
		pMain.onNavigationItemClick(find(pMain.getWindow().getDecorView(), v -> v.getTag(R.id.menuItemTag) == pNavigation));
		TestSupport.settle(200);
	}

	/** Waits for a new payment dialog to show its buttons (the cart info arrived). */
	private static Dialog paymentDialog(Dialog pBefore) {
		final Dialog[] lDialog = new Dialog[1];
		// The dialog must differ from pBefore, so a dialog still open from an earlier step is not
		// returned. A GONE progress view means the cart info has arrived.
		TestSupport.waitFor(() -> (lDialog[0] = ShadowDialog.getLatestDialog()) != pBefore && lDialog[0] != null
				&& lDialog[0].findViewById(R.id.payment_progress).getVisibility() == View.GONE, 90000);
		return lDialog[0];
	}

	private static String text(Dialog pDialog, int pId) {
		final View lView = pDialog.findViewById(pId);
		// A hidden view gives null, so assertNotNull on this also checks that the button is shown.
		return lView.getVisibility() == View.VISIBLE ? ((TextView) lView).getText().toString() : null;
	}

	/** Types into the latest input dialog and taps OK, then waits for the answer. */
	private static Dialog input(String pText) {
		final Dialog lInput = ShadowDialog.getLatestDialog();
		((EditText) lInput.findViewById(R.id.input_text)).setText(pText);
		// The toast count is taken before the click. The wait then ends on the first of three
		// outcomes: a new toast, a closed dialog, or a shown redirect button.
		final int lToasts = ShadowToast.shownToastCount();
		lInput.findViewById(R.id.input_button_ok).performClick();
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > lToasts || !lInput.isShowing()
				|| lInput.findViewById(R.id.input_redirect).getVisibility() == View.VISIBLE, 90000);
		return lInput;
	}

	/**
	 * Opens an article as a list tap or a link does (MainActivity.showDetailView) and taps the buy
	 * link of its preview page (WebView hands it to its client; Robolectric draws no page).
	 */
	private static void buyArticle(MainActivity pMain, int pArticleId) {
		pMain.showDetailView(EntityDetailType.ARTICLE, pArticleId);
		TestSupport.waitFor(() -> pMain.findViewById(R.id.web_view) != null, 90000);
		final WebView lWeb = (WebView) pMain.findViewById(R.id.web_view);
		// The WebViewClient is handed the payment link directly, as a tap on the preview page
		// would do.
		shadowOf(lWeb).getWebViewClient().shouldOverrideUrlLoading(lWeb, "pit://showPaymentDialog/");
	}

	@Test
	public void buyingAnItem() {
		final MainActivity lMain = startMain();
		buyArticle(lMain, 4);
		// Passing null accepts any dialog, since none was open before.
		final Dialog lDialog = paymentDialog(null);
		assertEquals("Gut schlafen mit Kräutern ist Teil des Specials Heilpflanzen im Garten und der Ausgabe Landapotheke 3/2024", text(lDialog, R.id.payment_title));
		assertEquals("Special Heilpflanzen im Garten für 0,89 € kaufen", text(lDialog, R.id.payment_button_buy_special));
		assertEquals("Ausgabe Landapotheke 3/2024 für 4,49 € kaufen", text(lDialog, R.id.payment_button_buy_magazine));
		assertNotNull(text(lDialog, R.id.payment_button_buy_subscription));
		assertNotNull(text(lDialog, R.id.payment_button_buy_discounted_subscription));
		assertNotNull(text(lDialog, R.id.payment_button_redeem_coupon));

		lDialog.findViewById(R.id.payment_button_buy_special).performClick();
		TestSupport.waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()), 60000);
		// A failed purchase shows a second toast with the error code, and both texts are checked.
		assertTrue(ShadowToast.showedToast("Der Kaufvorgang ist fehlgeschlagen. Fehler: BILLING_UNAVAILABLE"));
		// The dialog stays open after the failure, so the test cancels it itself.
		assertTrue(lDialog.isShowing());
		lDialog.cancel();

		// a free order (its own flag) opens at once, with no dialog
		navigate(lMain, Navigation.ORDERS);
		// Order 5 is free by its own flag.
		row(lMain, Order.class, 5).performClick();
		TestSupport.waitFor(() -> lMain.findViewById(R.id.web_view) != null, 90000);
		assertEquals("http://127.0.0.1:8089/getorder?id=5", shadowOf((WebView) lMain.findViewById(R.id.web_view)).getLastLoadedUrl());
		// The latest dialog is still the cancelled one, which proves opening the free order
		// created no new dialog.
		assertSame(lDialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void cartInfoFailureClosesTheDialog() {
		final MainActivity lMain = startMain();
		// an outdated link to an article the stand-in does not know
		buyArticle(lMain, 99);
		final Dialog lDialog = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> !lDialog.isShowing(), 90000);
		assertEquals("Informationen konnten nicht geladen werden", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void subscriptionFromInfo() {
		final MainActivity lMain = startMain();
		navigate(lMain, Navigation.INFO);
		final Guidepost lGuidepost = (Guidepost) lMain.findViewById(R.id.guidepost);
		// The guidepost must have a drawable and a height before a line position can be scaled.
		TestSupport.waitFor(() -> lGuidepost.getDrawable() != null && lGuidepost.getHeight() > 0, 60000);
		// The scale maps the drawable's intrinsic units to view pixels as density times view
		// height divided by intrinsic height.
		final float lScale = lMain.getResources().getDisplayMetrics().density * lGuidepost.getHeight() / lGuidepost.getDrawable().getIntrinsicHeight();
		final float lY = (20f + 52f * 1.5f) * lScale;
		final long lNow = SystemClock.uptimeMillis();
		lGuidepost.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 50, lY, 0));
		lGuidepost.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 50, lY, 0));
		final Dialog lDialog = ShadowDialog.getLatestDialog();
		// The dialog is checked at once, with no waiting, so the tap must open it synchronously.
		assertTrue(lDialog.isShowing());
		assertNotNull(lDialog.findViewById(R.id.payment_button_buy_subscription));

		lDialog.findViewById(R.id.payment_button_buy_subscription).performClick();
		TestSupport.waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()), 60000);

		lDialog.findViewById(R.id.payment_button_buy_discounted_subscription).performClick();
		final Dialog lInput = ShadowDialog.getLatestDialog();
		assertEquals("Bitte geben Sie Ihre Abo-Nummer ein:", ((TextView) lInput.findViewById(R.id.input_title)).getText().toString());
		input("");
		assertEquals(INVALID_ABO, ShadowToast.getTextOfLatestToast());
		input("0815");
		assertEquals(INVALID_ABO, ShadowToast.getTextOfLatestToast());
		// After two rejected numbers the input dialog is still open for another try.
		assertTrue(lInput.isShowing());
		// Toasts are reset so the coming wait for FAILED cannot match the earlier failure from the
		// subscription button.
		ShadowToast.reset();
		input("4711");
		TestSupport.waitFor(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()), 60000);
		// An accepted number starts the purchase and closes the input dialog.
		assertFalse(lInput.isShowing());
	}

	@Test
	public void redeemingCoupons() {
		final MainActivity lMain = startMain();
		final CartInfoStore lStore = de.evlator.landapotheke.model.AdapterFactory.getInstance(lMain).getCartInfoStore();
		// the item's own topic: unlocked, and the item opens at once
		buyArticle(lMain, 4);
		// The preview web view is kept so the test can tell whether the article was loaded anew.
		final View lPreview = lMain.findViewById(R.id.web_view);
		Dialog lDialog = paymentDialog(null);
		lDialog.findViewById(R.id.payment_button_redeem_coupon).performClick();
		Dialog lInput = input("THEMA2024");
		// The test waits until the latest dialog has closed, which shows the coupon was accepted.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 60000);
		assertFalse(lDialog.isShowing());
		assertFalse(lInput.isShowing());
		assertTrue(lStore.isFreeSpecial(lMain, 2, null, null));
		// The topic coupon freed special 2 only; the article's magazine 3 stays paid.
		assertFalse(lStore.isFreeMagazine(lMain, 3, null, null));
		// shown anew, no longer as a preview
		assertNotSame(lPreview, lMain.findViewById(R.id.web_view));
		assertTrue(lStore.isFreeArticle(lMain, 4, null, null));

		navigate(lMain, Navigation.ORDERS);
		row(lMain, Order.class, 2).performClick();
		// The old dialog is passed so that only a newly opened payment dialog is accepted.
		lDialog = paymentDialog(lDialog);
		lDialog.findViewById(R.id.payment_button_redeem_coupon).performClick();
		input("");
		assertEquals("Ihre Eingabe ist ungültig", ShadowToast.getTextOfLatestToast());
		input("FALSCH");
		// An empty input and an unknown coupon produce different toasts.
		assertEquals("Der Gutschein ist leider ungültig.", ShadowToast.getTextOfLatestToast());
		// another magazine's coupon: unlocked and offered
		lInput = input("HEFT2024");
		assertEquals("Das Coupon hat die Ausgabe Landapotheke 3/2024 freigeschalten. Klicken Sie auf Weiter, um zu der Ausgabe zu gelangen.",
				((TextView) lInput.findViewById(R.id.input_title)).getText().toString());
		assertTrue(lStore.isFreeMagazine(lMain, 3, null, null));
		lInput.findViewById(R.id.input_button_redirect).performClick();
		// Following the redirect also closes the payment dialog.
		assertFalse(lDialog.isShowing());

		// a test period: everything free, the item opens at once
		navigate(lMain, Navigation.ORDERS);
		row(lMain, Order.class, 2).performClick();
		lDialog = paymentDialog(lDialog);
		lDialog.findViewById(R.id.payment_button_redeem_coupon).performClick();
		input("TEST30");
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 60000);
		assertFalse(lDialog.isShowing());
		// The test period frees both the order and an unrelated article.
		assertTrue(lStore.isFreeOrder(lMain, 2, null, null) && lStore.isFreeArticle(lMain, 5, null, null));
	}

	private static int arrow(MainActivity pMain, int pOrderId) {
		// getCreatedFromResId identifies which drawable the row's arrow shows: the green arrow for
		// a free order, the info button for a paid one.
		return shadowOf(((ImageView) row(pMain, Order.class, pOrderId).findViewById(R.id.entity_arrow)).getDrawable()).getCreatedFromResId();
	}

	private static int marker(MainActivity pMain, int pMagazineId) {
		// The magazine row's buy marker is VISIBLE while the magazine is paid and GONE once it is
		// free.
		return row(pMain, de.evlator.landapotheke.data.Magazine.class, pMagazineId).findViewById(R.id.item_magazine_buy).getVisibility();
	}

	@Test
	public void freeAndPaidStateInLists() {
		final MainActivity lMain = startMain();
		navigate(lMain, Navigation.MAGAZINES);
		// The markers are read after magazine 1's marker turns GONE, which shows the free states
		// have been decided.
		TestSupport.waitFor(() -> marker(lMain, 1) == View.GONE, 90000);
		assertEquals(View.VISIBLE, marker(lMain, 2));
		navigate(lMain, Navigation.ORDERS);
		TestSupport.waitFor(() -> arrow(lMain, 1) == R.drawable.arrow_right_green && arrow(lMain, 5) == R.drawable.arrow_right_green, 90000);
		assertEquals(R.drawable.button_info, arrow(lMain, 2));

		// paid (test code only): the store reports the purchase when the app comes up again
		PaidSwitch.own(CartInfoStore.getMagazineSku(2));
		// The activity is stopped and started again so the store picks up the newly owned magazine
		// when the app comes back. lMain is the same instance, so the checks continue on it.
		aMain.pause().stop();
		aMain.start().resume();
		TestSupport.waitFor(() -> arrow(lMain, 2) == R.drawable.arrow_right_green, 90000);
		navigate(lMain, Navigation.MAGAZINES);
		TestSupport.waitFor(() -> marker(lMain, 2) == View.GONE, 90000);
		// Magazine 3 stays paid, because owning magazine 2 frees only that magazine.
		assertEquals(View.VISIBLE, marker(lMain, 3));
	}
}
