/*
 * Exercises the tips screens of the launched MainActivity: the list of tip groups, one group's
 * grid of tips, and the paged detail of a tip. The detail keeps two page views, flip and flop.
 * page() returns the visible one, or null while both are visible, so every wait on page() != null
 * also waits for a slide to end. Tips are opened by tapping grid tiles or by id through
 * showDetailView. Free tips must show their whole text without a buy button, while paid ones show
 * a preview and lead to the payment dialog.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.data.TipGroup;
import de.evlator.landapotheke.ui.TextViewPreview;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J10 tip groups, a group's tip grid and a tip's detail with paging; J11 a tip opened by its id.
 * From the launched MainActivity against the content stand-in.
 */
public class ListsTipsTest extends ListsJobsBase {

	@Test
	public void tipGroupsGridAndDetailWithPaging() {
		final List<View> lGroups = navigate(Navigation.TIPS, TipGroup.class, 3);
		assertEquals("Tipps", title());
		assertEquals("[Hausmittel-Tipps, Pflege für die Haut, Besser schlafen]", texts(lGroups).toString());

		lGroups.get(0).performClick();
		TestSupport.waitFor(() -> rows(aActivity.getContentArea(), Tip.class).size() == 3, 30000);
		assertEquals("Hausmittel-Tipps", title());
		assertEquals("[Zwiebelsäckchen, Heiße Zitrone, Fußbad mit Senfmehl]", texts(rows(aActivity.getContentArea(), Tip.class)).toString());

		// tapped once the tile shows it free (while undetermined the payment dialog decides)
		TestSupport.waitFor(() -> rows(aActivity.getContentArea(), Tip.class).get(0).findViewById(R.id.entity_buy).getVisibility() == View.GONE, 30000);
		// The first tile is tapped only after its buy marker is GONE, so the tip opens as free
		// instead of going through the payment dialog.
		rows(aActivity.getContentArea(), Tip.class).get(0).performClick();
		TestSupport.waitFor(() -> find(R.id.gallery_swipe_container) != null, 30000);
		// The title numbers the tip within its group, here the first of three.
		assertEquals("Tipp 1/3: Zwiebelsäckchen", title());
		View lPage = page();
		assertEquals("Eine gehackte Zwiebel in ein Tuch wickeln und aufs Ohr legen.", ((TextView) lPage.findViewById(R.id.entity_description)).getText().toString());
		// free (its special is free): no preview, no buy button
		assertEquals(View.GONE, lPage.findViewById(R.id.buy_article_button).getVisibility());
		// The group has three tips, so the slide buttons are shown.
		assertEquals(View.VISIBLE, lPage.findViewById(R.id.tip_detail_right_slide).getVisibility());

		// the slide buttons page on and back, wrapping at either end
		lPage.findViewById(R.id.tip_detail_right_slide).performClick();
		TestSupport.waitFor(() -> "Tipp 2/3: Heiße Zitrone".equals(title()), 30000);
		assertEquals("Heiße Zitrone", ((TextView) page().findViewById(R.id.entity_text)).getText().toString());
		// slideWhenSettled is used because the previous slide may still leave both pages visible.
		slideWhenSettled(R.id.tip_detail_left_slide);
		TestSupport.waitFor(() -> "Tipp 1/3: Zwiebelsäckchen".equals(title()), 30000);
		// Sliding left from the first tip wraps round to the last, tip 3 of 3.
		slideWhenSettled(R.id.tip_detail_left_slide);
		TestSupport.waitFor(() -> "Tipp 3/3: Fußbad mit Senfmehl".equals(title()), 30000);

		// a swipe to the left shows the next tip
		TestSupport.waitFor(() -> page() != null, 30000);
		final View lContainer = find(R.id.gallery_swipe_container);
		// All three events share one down time, and their event times step by 30 ms.
		final long lDown = SystemClock.uptimeMillis();
		lContainer.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown, MotionEvent.ACTION_DOWN, 300, 200, 0));
		lContainer.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + 30, MotionEvent.ACTION_MOVE, 200, 200, 0));
		// The finger moves from x 300 to 50 at a fixed y, a leftward drag of 250 pixels; from tip
		// 3 the next tip wraps round to tip 1.
		lContainer.dispatchTouchEvent(MotionEvent.obtain(lDown, lDown + 60, MotionEvent.ACTION_UP, 50, 200, 0));
		TestSupport.waitFor(() -> "Tipp 1/3: Zwiebelsäckchen".equals(title()), 30000);
	}

	@Test
	public void tipNotFreeInGridOpensPaymentDialog() {
		navigate(Navigation.TIPS, TipGroup.class, 3).get(1).performClick();
		// The second group holds two tips.
		TestSupport.waitFor(() -> rows(aActivity.getContentArea(), Tip.class).size() == 2, 30000);
		TestSupport.waitFor(() -> rows(aActivity.getContentArea(), Tip.class).get(0).findViewById(R.id.entity_buy).getVisibility() == View.VISIBLE, 30000);

		rows(aActivity.getContentArea(), Tip.class).get(0).performClick();
		assertPaymentDialog("Quarkmaske");
		// No gallery container means the paid tip's detail was not opened behind the dialog.
		assertNull(find(R.id.gallery_swipe_container));
	}

	@Test
	public void tipOpenedByIdShowsPreviewAndBuyButton() {
		// Opened by id, the tip stands alone rather than inside its group's pages.
		aActivity.showDetailView(EntityDetailType.TIP, 4);
		TestSupport.waitFor(() -> page() != null && page().findViewById(R.id.buy_article_button).getVisibility() == View.VISIBLE, 30000);
		assertEquals("Quarkmaske", title());
		final View lPage = page();
		assertEquals("Quarkmaske", ((TextView) lPage.findViewById(R.id.entity_text)).getText().toString());
		// The description is a TextViewPreview, and only its start is compared.
		assertTrue(((TextViewPreview) lPage.findViewById(R.id.entity_description)).getText().toString().startsWith("Magerquark"));
		// a single tip: no slide buttons
		assertEquals(View.GONE, lPage.findViewById(R.id.tip_detail_left_slide).getVisibility());
		assertEquals(View.GONE, lPage.findViewById(R.id.tip_detail_right_slide).getVisibility());

		lPage.findViewById(R.id.buy_article_button).performClick();
		assertPaymentDialog("Quarkmaske");
	}

	@Test
	public void freeTipOpenedByIdShowsWholeOnceItsFreeStateIsKnown() {
		aActivity.showDetailView(EntityDetailType.TIP, 1);
		TestSupport.waitFor(() -> page() != null && "Zwiebelsäckchen".equals(((TextView) page().findViewById(R.id.entity_text)).getText().toString()), 30000);
		TestSupport.waitFor(() -> page().findViewById(R.id.buy_article_button).getVisibility() == View.GONE, 30000);
		// A null shader on the description's paint is taken as the whole text being shown rather
		// than a faded preview.
		assertNull(((TextViewPreview) page().findViewById(R.id.entity_description)).getPaint().getShader());
	}

	@Test
	public void tipOpenedByUnknownIdShowsNothing() {
		aActivity.showDetailView(EntityDetailType.TIP, 99);
		// There is no condition to wait for, so the test lets 3 seconds pass and then checks that
		// nothing opened.
		TestSupport.settle(3000);
		assertNull(find(R.id.gallery_swipe_container));
	}

	/** The visible one of the two detail pages. */
	private View page() {
		final View lFlip = find(R.id.gallery_detail_flip), lFlop = find(R.id.gallery_detail_flop);
		// The flop view is only read once flip exists, so both pages are expected to be present
		// together.
		if (lFlip == null) return null;
		// Both pages are visible while a slide is running, and then there is no single visible
		// page.
		if (lFlip.getVisibility() == View.VISIBLE && lFlop.getVisibility() == View.VISIBLE) return null;
		return lFlip.getVisibility() == View.VISIBLE ? lFlip : lFlop;
	}

	/** Taps a slide button of the visible page once the last slide has ended. */
	private void slideWhenSettled(final int pButton) {
		TestSupport.waitFor(() -> page() != null, 30000);
		// page() is read again after the wait, when it is known to be non-null.
		page().findViewById(pButton).performClick();
	}
}
