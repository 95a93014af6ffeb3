package de.evlator.landapotheke;

import static de.evlator.landapotheke.DetailRecipesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Symptom;
import de.evlator.landapotheke.model.PagesAdapter;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J25: the image gallery a detail page's link opens.
 */
public class DetailGalleryTest extends DetailJobsBase {

	private ActivityController<GalleryActivity> aGallery;

	/** Stops the gallery too, so that the store's static listener list lets go of it. */
	@Override
	public void stop() {
		if (aGallery != null) aGallery.pause().stop().destroy();
		super.stop();
	}

	/** Opens the recipe from the Erkältung grid, taps its page's gallery link and starts the gallery it asks for. */
	private GalleryActivity gallery(String pRecipe, String pLink) {
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 0);
		waitNames(aMain, Symptom.class, 3);
		tap(aMain, Symptom.class, "Erkältung");
		waitNames(aMain, Recipe.class, 3);
		tap(aMain, Recipe.class, pRecipe);
		waitTitle(aMain, pRecipe);
		final WebView lWeb = web(aMain);
		TestSupport.waitFor(() -> lWeb.getTag() instanceof PagesAdapter && !((PagesAdapter) lWeb.getTag()).isEmpty(), 20000);
		assertTrue(shadowOf(lWeb).getWebViewClient().shouldOverrideUrlLoading(lWeb, pLink));
		final Intent lIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(pRecipe, lIntent.getStringExtra("title_nav_top"));
		aGallery = Robolectric.buildActivity(GalleryActivity.class, lIntent).setup();
		TestSupport.settle(300);
		return aGallery.get();
	}

	/** The side of the flip/flop pair that is shown. */
	private static View shown(GalleryActivity pGallery) {
		final View lFlip = pGallery.findViewById(R.id.gallery_detail_flip);
		return lFlip.isShown() ? lFlip : pGallery.findViewById(R.id.gallery_detail_flop);
	}

	private static String pageText(GalleryActivity pGallery) {
		return ((TextView) shown(pGallery).findViewById(R.id.gallery_detail_text)).getText().toString();
	}

	private static void slide(GalleryActivity pGallery) {
		pGallery.findViewById(R.id.gallery_detail_right_slide).performClick();
		TestSupport.settle(1500);
	}

	@Test
	public void galleryPagesFromTheLinkedPage() {
		final GalleryActivity lGallery = gallery("Holunderblütensirup", "pit://showGallery/1/112");
		assertEquals("Holunderblütensirup", title(lGallery));
		assertEquals("Sirup abfüllen", pageText(lGallery));
		assertTrue(shown(lGallery).findViewById(R.id.gallery_detail_image).isShown());
		slide(lGallery);
		assertEquals("Dolden ansetzen", pageText(lGallery));
		slide(lGallery);
		assertEquals("Sirup abfüllen", pageText(lGallery));
		assertFalse(shown(lGallery).findViewById(R.id.gallery_detail_preview_overlay).isShown());

		// back while a slide still runs
		lGallery.findViewById(R.id.gallery_detail_right_slide).performClick();
		lGallery.onBackPressed();
		TestSupport.settle(1500);
		assertTrue(lGallery.isFinishing());
		assertEquals(null, Application.getPagesAdapter(lGallery));
	}

	@Test
	public void previewGalleryLocksPagesAfterTwo() {
		// a preview: the first two pages shown are open, without their text; the third is locked
		final GalleryActivity lGallery = gallery("Zitronen-Honig-Bonbons", "pit://showGallery/1/613");
		assertFalse(shown(lGallery).findViewById(R.id.gallery_detail_preview_overlay).isShown());
		assertFalse(shown(lGallery).findViewById(R.id.gallery_detail_text).isShown());
		slide(lGallery);
		assertFalse(shown(lGallery).findViewById(R.id.gallery_detail_preview_overlay).isShown());
		slide(lGallery);
		final View lOverlay = shown(lGallery).findViewById(R.id.gallery_detail_preview_overlay);
		assertTrue(lOverlay.isShown());
		assertEquals("Vorschau – zum Kaufen tippen", ((TextView) lOverlay).getText().toString());

		// a tap on the overlay opens the payment dialog for the recipe
		final long lNow = SystemClock.uptimeMillis();
		lOverlay.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 50, 50, 0));
		lOverlay.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		// the tap is confirmed once the double-tap time has passed on the main looper's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
		TestSupport.waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.startsWith("Zitronen-Honig-Bonbons ist Teil der Ausgabe Landapotheke 2/2024|Ausgabe Landapotheke 2/2024 für 4,49 € kaufen|"), 20000);
	}
}
