package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.navigation.Navigation;

import dalvodex.landapotheke.R;

/**
 * J28 back through the history, J29 the swipes, and the history's rule of replacing an equal or
 * equally labelled top entry; from the launched app against the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	private ActivityController<MainActivity> aController;
	private MainActivity aActivity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		aController = Robolectric.buildActivity(MainActivity.class).setup();
		aActivity = aController.get();
		TestSupport.settle(500);
	}

	@After
	public void tearDown() {
		aController.pause().stop().destroy();
	}

	/** J28: the top bar's arrow and the system back walk the history down to the start page, then leave. */
	@Test
	public void backThroughTheHistory() {
		NavigationJobsTest.click(aActivity, Navigation.ARTICLES);
		final ViewGroup lSections = aActivity.findViewById(R.id.articlesections_grid);
		TestSupport.waitFor(() -> lSections.getChildCount() == 3, 30000);
		lSections.getChildAt(2).performClick();
		TestSupport.waitFor(() -> grid() != null && grid().getChildCount() == 3, 20000);
		grid().getChildAt(0).performClick();
		// the detail's data has come (its menu is set), so nothing relabels the list after the back
		TestSupport.waitFor(() -> aActivity.findViewById(R.id.web_view) != null && aActivity.historyStack.size() == 4
				&& aActivity.findViewById(R.id.navigation_top_favourite).getTag() instanceof de.evlator.landapotheke.data.Article, 20000);
		assertTrue(aActivity.findViewById(R.id.navigation_top_arrow_back).isEnabled());

		aActivity.findViewById(R.id.navigation_top_arrow_back).performClick();
		TestSupport.waitFor(() -> grid() != null && grid().getChildCount() == 3, 20000);
		assertEquals("Gesundheit", NavigationJobsTest.topTitle(aActivity));
		assertEquals(3, aActivity.historyStack.size());

		aActivity.onBackPressed();
		TestSupport.waitFor(() -> aActivity.findViewById(R.id.articlesections_grid) != null, 20000);
		assertEquals("Artikel-Rubriken", NavigationJobsTest.topTitle(aActivity));
		aActivity.onBackPressed();
		TestSupport.waitFor(() -> aActivity.findViewById(R.id.startpage_grid) != null, 20000);
		assertEquals(Navigation.HOME, aActivity.getNavigation());
		assertFalse(aActivity.isFinishing());

		// one entry left: the system's back leaves the app
		aActivity.onBackPressed();
		assertTrue(aActivity.isFinishing());
	}

	/** J29: a swipe down closes the guidepost; swipes page through a tip group's tips, wrapping round. */
	@Test
	public void swipes() {
		NavigationJobsTest.click(aActivity, Navigation.CURES);
		final View lGuidepost = aActivity.findViewById(R.id.guidepost);
		assertEquals(View.VISIBLE, ((View) lGuidepost.getParent()).getVisibility());
		swipe(lGuidepost, 0, 300);
		NavigationJobsTest.advance(1000);
		assertEquals(View.GONE, ((View) lGuidepost.getParent()).getVisibility());

		// tip group 1 holds three tips
		NavigationJobsTest.click(aActivity, Navigation.TIPS);
		final ViewGroup lGroups = aActivity.findViewById(R.id.list_view);
		TestSupport.waitFor(() -> lGroups.getChildCount() == 3, 20000);
		lGroups.getChildAt(0).performClick();
		TestSupport.waitFor(() -> grid() != null && grid().getChildCount() == 3, 20000);
		// tapped once the tile shows it free (while undetermined the payment dialog decides)
		TestSupport.waitFor(() -> grid().getChildAt(0).findViewById(R.id.entity_buy).getVisibility() == View.GONE, 30000);
		grid().getChildAt(0).performClick();
		TestSupport.waitFor(() -> aActivity.findViewById(R.id.gallery_swipe_container) != null
				&& "Tipp 1/3: Zwiebelsäckchen".equals(NavigationJobsTest.topTitle(aActivity)), 20000);
		final int lSize = aActivity.historyStack.size();

		final View lContainer = aActivity.findViewById(R.id.gallery_swipe_container);
		swipe(lContainer, -300, 0);
		NavigationJobsTest.advance(2000);
		assertEquals("Tipp 2/3: Heiße Zitrone", NavigationJobsTest.topTitle(aActivity));
		swipe(lContainer, 300, 0);
		NavigationJobsTest.advance(2000);
		swipe(lContainer, 300, 0);
		NavigationJobsTest.advance(2000);
		assertEquals("Tipp 3/3: Fußbad mit Senfmehl", NavigationJobsTest.topTitle(aActivity));
		// each tip page replaces the tip entry before it
		assertEquals(lSize, aActivity.historyStack.size());
	}

	/** The history replaces an equal top entry or one with the same label, and stacks any other. */
	@Test
	public void pushReplacesEqualOrEquallyLabelledTop() {
		assertEquals(1, aActivity.historyStack.size());
		aActivity.pushHistoryItem(new HistoryItem<Navigation, Void>(HistoryItem.HistoryType.NAVIGATION, Navigation.ARTICLES));
		aActivity.pushHistoryItem(new HistoryItem<Navigation, Void>(HistoryItem.HistoryType.NAVIGATION, Navigation.ARTICLES));
		assertEquals(2, aActivity.historyStack.size());

		final HistoryItem<EntityFilter, Void> lSameLabel = new HistoryItem<EntityFilter, Void>(HistoryItem.HistoryType.LIST_ARTICLES,
				new EntityFilter("categoryId", "11"), aActivity.getString(Navigation.ARTICLES.labelResId));
		aActivity.pushHistoryItem(lSameLabel);
		assertEquals(2, aActivity.historyStack.size());
		assertEquals(lSameLabel, aActivity.historyStack.peek());

		aActivity.pushHistoryItem(new HistoryItem<EntityFilter, Void>(HistoryItem.HistoryType.LIST_ARTICLES, new EntityFilter("categoryId", "12"), "Garten"));
		assertEquals(3, aActivity.historyStack.size());
	}

	private ViewGroup grid() {
		return aActivity.getContentArea().findViewById(R.id.view_grid);
	}

	/** A quick fling over the view by the given distance. */
	private static void swipe(final View pView, final float pDx, final float pDy) {
		final long lTime = SystemClock.uptimeMillis();
		final float lX = 150, lY = 100;
		pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, lX, lY, 0));
		for (int i = 1; i <= 3; i++) {
			pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 10 * i, MotionEvent.ACTION_MOVE, lX + pDx * i / 3, lY + pDy * i / 3, 0));
		}
		pView.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 40, MotionEvent.ACTION_UP, lX + pDx, lY + pDy, 0));
	}
}
