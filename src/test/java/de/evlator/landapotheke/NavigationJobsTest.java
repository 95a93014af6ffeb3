package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.ui.Guidepost;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.navigation.Navigation;
import de.evlator.landapotheke.ui.navigation.NavigationBar;

import dalvodex.landapotheke.R;

/**
 * J03 main screen start, resume and new intent; J04 the start page; J05 the bottom bar and its
 * more bar; J40 the cure sections of the CURE guidepost. Each from the launched app against the
 * content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

	private ActivityController<MainActivity> aController;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	/** Stops the activity: the cart-info store's listener list is static and outlives the test. */
	@After
	public void tearDown() {
		if (aController != null) aController.pause().stop().destroy();
	}

	private MainActivity launch(final Intent pIntent) {
		aController = Robolectric.buildActivity(MainActivity.class, pIntent).setup();
		return aController.get();
	}

	/** J03: the start page on launch; a resume keeps the screen; a new intent's detail extras open the detail once. */
	@Test
	public void mainScreenStartsResumesAndOpensDetailOfNewIntent() {
		final MainActivity lActivity = launch(null);
		final ActivityController<MainActivity> lController = aController;
		TestSupport.waitFor(() -> tileCount(lActivity) > 0, 30000);
		assertEquals(Navigation.HOME, lActivity.getNavigation());
		assertEquals(1, lActivity.historyStack.size());
		assertEquals("Landapotheke 1/2024", tileText(lActivity, 0));

		click(lActivity, Navigation.ARTICLES);
		lController.pause().resume();
		assertEquals(Navigation.ARTICLES, lActivity.getNavigation());
		assertEquals("Artikel-Rubriken", topTitle(lActivity));

		final Intent lIntent = new Intent(lActivity, MainActivity.class);
		lIntent.putExtra("detailType", EntityDetailType.ARTICLE.ordinal()).putExtra("detailId", 3);
		lController.pause().newIntent(lIntent).resume();
		TestSupport.waitFor(() -> "Ringelblume für die Haut".equals(topTitle(lActivity)), 30000);
		assertTrue(ArticleJobsTest.shown(lActivity, "getarticle?id=3", "Ringelblume") || ArticleJobsTest.shown(lActivity, "getarticle?id=3&preview=true", "Ringelblume"));
		// the detail relabels the top entry and pushes none; the extras are used up
		assertEquals(2, lActivity.historyStack.size());
		assertTrue(!lActivity.getIntent().hasExtra("detailId"));
	}

	/** J04: the start page's tiles from the stand-in; a tap on each kind of tile opens it. */
	@Test
	public void startPageTilesOpenTheirItems() {
		final MainActivity lActivity = launch(null);
		TestSupport.waitFor(() -> tileCount(lActivity) > 0, 20000);
		assertEquals(7, ((RecyclerView) lActivity.findViewById(R.id.startpage_grid)).getAdapter().getItemCount());

		// magazine, article, recipe, topic, tip group: the title each detail shows, and a view of it
		final String[] lTitles = { "Landapotheke 1/2024", "Holunder gegen Erkältung", "Holunderblütensirup", "Hausmittel für den Winter", "Hausmittel-Tipps" };
		final int[] lViews = { R.id.magazine_detail_articles, R.id.web_view, R.id.web_view, R.id.special_detail_articles, R.id.view_grid };
		for (int i = 0; i < lTitles.length; i++) {
			click(lActivity, Navigation.HOME);
			TestSupport.waitFor(() -> tileCount(lActivity) > 0, 20000);
			final RecyclerView lGrid = lActivity.findViewById(R.id.startpage_grid);
			lGrid.scrollToPosition(i);
			TestSupport.settle(100);
			lGrid.getLayoutManager().findViewByPosition(i).performClick();
			final String lTitle = lTitles[i];
			TestSupport.waitFor(() -> lTitle.equals(topTitle(lActivity)), 20000);
			final ViewGroup lView = lActivity.getContentArea().findViewById(lViews[i]);
			if (lView instanceof android.webkit.WebView) {
				assertTrue(i == 1 ? ArticleJobsTest.shown(lActivity, "getarticle?id=1", "nie roh essen") : ArticleJobsTest.shown(lActivity, "getrecipedetail?id=1", "2 kg Zucker"));
			} else {
				TestSupport.waitFor(() -> lView.getChildCount() > 0, 20000);
			}
			assertEquals(2, lActivity.historyStack.size());
		}
	}

	/** J05: every Navigation item, in the bar or behind its more button, opens its screen or guidepost. */
	@Test
	public void everyNavigationItemOpensItsScreen() {
		final MainActivity lActivity = launch(null);
		TestSupport.settle(500);
		final NavigationBar lBar = lActivity.findViewById(R.id.navigation);
		final View lGuidepost = (View) lActivity.findViewById(R.id.guidepost).getParent();
		// what each screen holds, in the order of Navigation; 0 for a guidepost
		final int[] lScreens = { R.id.startpage_grid, R.id.list_view, 0, R.id.alphabet_list, 0, R.id.list_view,
				R.id.articlesections_grid, R.id.list_view, R.id.favorites_container, R.id.list_view, R.id.list_view,
				R.id.view_orders_orders, 0, R.id.scrollcontainer, R.id.text_video_footer };
		int lInMoreBar = 0;
		for (final Navigation lNavigation : Navigation.values()) {
			View lItem = find(lBar, lNavigation);
			if (lItem == null) {
				lBar.getChildAt(0).performClick();
				advance(1000);
				assertEquals(View.VISIBLE, lBar.getMoreView().getVisibility());
				lItem = find(lBar.getMoreBarContainer(), lNavigation);
				lInMoreBar++;
			}
			lItem.performClick();
			advance(1000);
			assertEquals(View.GONE, lBar.getMoreView().getVisibility());
			if (lNavigation.guidepost) {
				assertEquals(lNavigation.toString(), View.VISIBLE, lGuidepost.getVisibility());
			} else {
				assertEquals(View.GONE, lGuidepost.getVisibility());
				assertEquals(lNavigation, lActivity.getNavigation());
				assertEquals(lNavigation, lActivity.historyStack.peek().parameter);
				assertTrue(lNavigation.toString(), lActivity.getContentArea().findViewById(lScreens[lNavigation.ordinal()]) != null);
			}
		}
		// the more bar holds the items the narrow bar had no room for
		assertTrue(lInMoreBar > 0);
		assertEquals(lInMoreBar, lBar.getMoreBarContainer().getChildCount());
	}

	/** J40: a tap on a cure section's line of the CURE guidepost opens its article list; a line beyond the sections opens nothing. */
	@Test
	public void cureSectionsOpenTheirArticleLists() {
		// the cure sections are synced by the splash screen only
		final ActivityController<SplashActivity> lSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		final Intent[] lNext = new Intent[1];
		TestSupport.waitFor(() -> (lNext[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000);
		lSplash.pause().stop().destroy();
		final MainActivity lActivity = launch(lNext[0]);
		TestSupport.settle(500);

		click(lActivity, Navigation.CURES);
		tapGuidepostLine(lActivity, 1);
		// sections in id order: 21 Frühjahrskur, 22 Entgiftungskur (articles 2 and 4)
		TestSupport.waitFor(() -> ((ViewGroup) lActivity.findViewById(R.id.view_grid)).getChildCount() == 2, 20000);
		assertEquals("Entgiftungskur", topTitle(lActivity));
		assertEquals(View.GONE, ((View) lActivity.findViewById(R.id.guidepost).getParent()).getVisibility());
		final HistoryItem<?, ?> lTop = lActivity.historyStack.peek();
		assertEquals(HistoryItem.HistoryType.LIST_GUIDEPOST, lTop.type);
		final int lSize = lActivity.historyStack.size();

		// line 4 of 5 lies beyond the two sections: the list stays, an entry without a title is pushed
		click(lActivity, Navigation.CURES);
		tapGuidepostLine(lActivity, 4);
		assertEquals(lSize + 1, lActivity.historyStack.size());
		assertEquals(HistoryItem.HistoryType.LIST_GUIDEPOST, lActivity.historyStack.peek().type);
		assertEquals(2, ((ViewGroup) lActivity.findViewById(R.id.view_grid)).getChildCount());
	}

	static void click(final MainActivity pActivity, final Navigation pNavigation) {
		final NavigationBar lBar = pActivity.findViewById(R.id.navigation);
		View lItem = find(lBar, pNavigation);
		if (lItem == null) {
			lBar.getChildAt(0).performClick();
			advance(1000);
			lItem = find(lBar.getMoreBarContainer(), pNavigation);
		}
		lItem.performClick();
		advance(1000);
	}

	/** Taps the shown guidepost at the middle of a line, as Guidepost.dispatchTouchEvent maps it. */
	static void tapGuidepostLine(final MainActivity pActivity, final int pLine) {
		final Guidepost lGuidepost = pActivity.findViewById(R.id.guidepost);
		final float lScale = pActivity.getResources().getDisplayMetrics().density * lGuidepost.getHeight() / lGuidepost.getDrawable().getIntrinsicHeight();
		final float lY = (20f + 52f * (pLine + 0.5f)) * lScale;
		final long lTime = SystemClock.uptimeMillis();
		lGuidepost.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, 50, lY, 0));
		lGuidepost.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 50, MotionEvent.ACTION_UP, 50, lY, 0));
		advance(1000);
	}

	static void advance(final long pMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
	}

	static View find(final ViewGroup pGroup, final Navigation pNavigation) {
		for (int i = 0; i < pGroup.getChildCount(); i++) {
			if (pGroup.getChildAt(i).getTag(R.id.menuItemTag) == pNavigation) return pGroup.getChildAt(i);
		}
		return null;
	}

	static String topTitle(final MainActivity pActivity) {
		final TextView lTitle = pActivity.getContentArea().findViewById(R.id.navigation_top_title);
		// HistoryItem.setItemLabel joins the words with no-break spaces
		return lTitle == null ? null : lTitle.getText().toString().replace('\u00A0', ' ');
	}

	private static int tileCount(final MainActivity pActivity) {
		final ViewGroup lGrid = pActivity.findViewById(R.id.startpage_grid);
		return lGrid == null ? 0 : lGrid.getChildCount();
	}

	private static String tileText(final MainActivity pActivity, final int pIndex) {
		return ((TextView) ((ViewGroup) pActivity.findViewById(R.id.startpage_grid)).getChildAt(pIndex).findViewById(R.id.entity_text)).getText().toString();
	}
}
