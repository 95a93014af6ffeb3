package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.navigation.Navigation;

import dalvodex.landapotheke.R;

/**
 * J07: the article sections, a section's article list and an article detail with its tabs, from
 * the launched app against the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {

	private ActivityController<MainActivity> aController;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		if (aController != null) aController.pause().stop().destroy();
	}

	@Test
	public void sectionsListAndDetailWithTabs() {
		final ViewGroup lSections = openSections();
		final MainActivity lActivity = aController.get();
		// sections in descending id order
		assertEquals("Küche", text(lSections.getChildAt(0)));
		assertEquals("Gesundheit", text(lSections.getChildAt(2)));

		// section 11 holds articles 1, 4 and 5
		lSections.getChildAt(2).performClick();
		TestSupport.waitFor(() -> grid(lActivity) != null && grid(lActivity).getChildCount() == 3, 20000);
		assertEquals("Gesundheit", NavigationJobsTest.topTitle(lActivity));
		assertEquals(HistoryItem.HistoryType.LIST_ARTICLES, lActivity.historyStack.peek().type);
		final View lTile = find(grid(lActivity), "Holunder gegen Erkältung");
		// free through its free magazine: no buy marker
		assertEquals(View.GONE, lTile.findViewById(R.id.entity_buy).getVisibility());

		// the free article in full, with the tabs of what belongs to it
		lTile.performClick();
		// the detail's data comes after the page: its tabs and menu are set then
		waitForDetail(lActivity, 1);
		assertEquals("Holunder gegen Erkältung", NavigationJobsTest.topTitle(lActivity));
		assertTrue(shown(lActivity, "getarticle?id=1", "nie roh essen"));
		assertEquals(View.GONE, lActivity.findViewById(R.id.detail_tab_article).getVisibility());
		for (final int lTab : new int[] { R.id.detail_tab_recipe, R.id.detail_tab_expert, R.id.detail_tab_order, R.id.detail_tab_booktip }) {
			assertEquals(View.VISIBLE, lActivity.findViewById(lTab).getVisibility());
		} // rof
		assertTrue(lActivity.findViewById(R.id.navigation_top_favourite).getTag() instanceof de.evlator.landapotheke.data.Article);

		// the recipes tab lists the article's recipe under the article's name
		final int lSize = lActivity.historyStack.size();
		lActivity.findViewById(R.id.detail_tab_recipe).performClick();
		TestSupport.waitFor(() -> grid(lActivity) != null && grid(lActivity).getChildCount() == 1, 20000);
		assertEquals("Holunderblütensirup", text(grid(lActivity).getChildAt(0)));
		// same label as the detail: the list entry takes the detail's place
		assertEquals(lSize, lActivity.historyStack.size());
		assertEquals(HistoryItem.HistoryType.LIST_RECIPES, lActivity.historyStack.peek().type);

		// an article that is not free shows its preview and only the tabs it has
		lActivity.doHistoryBack(null);
		TestSupport.waitFor(() -> grid(lActivity) != null && grid(lActivity).getChildCount() == 3, 20000);
		final View lPaid = find(grid(lActivity), "Gut schlafen mit Kräutern");
		assertEquals(View.VISIBLE, lPaid.findViewById(R.id.entity_buy).getVisibility());
		lPaid.performClick();
		waitForDetail(lActivity, 4);
		assertEquals("Gut schlafen mit Kräutern", NavigationJobsTest.topTitle(lActivity));
		assertTrue(shown(lActivity, "getarticle?id=4&preview=true", "Jetzt freischalten"));
		assertEquals(View.VISIBLE, lActivity.findViewById(R.id.detail_tab_recipe).getVisibility());
		assertEquals(View.GONE, lActivity.findViewById(R.id.detail_tab_expert).getVisibility());
	}

	/** On a low screen the sections scroll; a relayout in place keeps where the user scrolled to. */
	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void sectionsKeepTheScrollPositionOnARelayout() {
		final ViewGroup lSections = openSections();
		final MainActivity lActivity = aController.get();
		TestSupport.settle(300);
		final View lScroll = lActivity.findViewById(R.id.scrollcontainer);
		// the sections open 30 dp down
		assertEquals(30, lScroll.getScrollY());

		// the user scrolls to the top; a tile asking for a new layout leaves the grid where it is
		lScroll.scrollTo(0, 0);
		lSections.getChildAt(0).requestLayout();
		TestSupport.settle(300);
		assertEquals(0, lScroll.getScrollY());
	}

	/** Launches the main screen and opens the article sections, all three of them shown. */
	private ViewGroup openSections() {
		aController = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.settle(500);
		NavigationJobsTest.click(aController.get(), Navigation.ARTICLES);
		final ViewGroup lSections = aController.get().findViewById(R.id.articlesections_grid);
		TestSupport.waitFor(() -> lSections.getChildCount() == 3, 30000);
		return lSections;
	}

	private static void waitForDetail(final MainActivity pActivity, final int pArticleId) {
		TestSupport.waitFor(() -> pActivity.findViewById(R.id.navigation_top_favourite).getTag() instanceof de.evlator.landapotheke.data.Article
				&& ((de.evlator.landapotheke.data.Article) pActivity.findViewById(R.id.navigation_top_favourite).getTag()).id == pArticleId, 20000);
	}

	/**
	 * Waits for what the app hands the web view: the unpacked page of the package, or the page's
	 * own address when the package is not had; true if either names the expected page.
	 */
	static boolean shown(final MainActivity pActivity, final String pUrl, final String pText) {
		final String[] lShown = new String[1];
		TestSupport.waitFor(() -> {
			final WebView lWebView = pActivity.findViewById(R.id.web_view);
			if (lWebView == null) return false;
			final ShadowWebView.LoadDataWithBaseURL lData = shadowOf(lWebView).getLastLoadDataWithBaseURL();
			lShown[0] = lData != null ? lData.data : shadowOf(lWebView).getLastLoadedUrl();
			return lShown[0] != null;
		}, 30000);
		return lShown[0].endsWith(pUrl) || lShown[0].contains(pText);
	}

	private static ViewGroup grid(final MainActivity pActivity) {
		return pActivity.getContentArea().findViewById(R.id.view_grid);
	}

	private static String text(final View pTile) {
		return ((TextView) pTile.findViewById(R.id.entity_text)).getText().toString();
	}

	private static View find(final ViewGroup pGroup, final String pText) {
		for (int i = 0; i < pGroup.getChildCount(); i++) {
			if (pText.equals(text(pGroup.getChildAt(i)))) return pGroup.getChildAt(i);
		}
		throw new AssertionError("no tile " + pText);
	}
}
