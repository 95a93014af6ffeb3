package de.evlator.landapotheke;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * What the list job tests share: MainActivity launched against the content stand-in, and finding
 * the rows, texts and dialogs a user sees.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ListsJobsBase {

	protected ActivityController<MainActivity> aController;
	protected MainActivity aActivity;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		aController = Robolectric.buildActivity(MainActivity.class).setup();
		aActivity = aController.get();
	}

	/**
	 * Closing the payment dialog and stopping the activity take both off the cart info store's
	 * static listener list, which the next test's store would otherwise tell.
	 */
	@After
	public void tearDown() {
		for (final Dialog lDialog : ShadowDialog.getShownDialogs()) lDialog.dismiss();
		TestSupport.settle(0);
		ShadowDialog.reset();
		aController.pause().stop().destroy();
	}

	void assertPaymentDialog(final String pName) {
		assertPaymentDialog(R.id.payment_title, pName);
	}

	void assertPaymentDialog(final int pViewId, final String pText) {
		final Dialog lDialog = ShadowDialog.getLatestDialog();
		assertTrue(lDialog != null && lDialog.isShowing());
		TestSupport.waitFor(() -> ((TextView) lDialog.findViewById(pViewId)).getText().toString().contains(pText), 30000);
	}

	/** Taps the bottom bar item and waits for the expected count of clickable rows. */
	List<View> navigate(final Navigation pNavigation, final Class<?> pType, final int pCount) {
		menuItem(aActivity.getWindow().getDecorView(), pNavigation).performClick();
		TestSupport.waitFor(() -> rows(aActivity.getContentArea(), pType).size() == pCount, 30000);
		return rows(aActivity.getContentArea(), pType);
	}

	static View menuItem(final View pView, final Navigation pNavigation) {
		if (pView.getTag(R.id.menuItemTag) == pNavigation) return pView;
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				final View lFound = menuItem(((ViewGroup) pView).getChildAt(i), pNavigation);
				if (lFound != null) return lFound;
			}
		}
		return null;
	}

	List<View> rows(final int pListId, final Class<?> pType) {
		final View lList = find(pListId);
		return lList == null ? new ArrayList<>() : rows(lList, pType);
	}

	/** Clickable views whose tag is an entity of the type. */
	static List<View> rows(final View pView, final Class<?> pType) {
		final List<View> lRows = new ArrayList<>();
		if (pType.isInstance(pView.getTag()) && pView.hasOnClickListeners() && !(pView.getTag() instanceof String)) lRows.add(pView);
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) lRows.addAll(rows(((ViewGroup) pView).getChildAt(i), pType));
		}
		return lRows;
	}

	static List<String> texts(final List<View> pRows) {
		final List<String> lTexts = new ArrayList<>();
		for (final View lRow : pRows) {
			final View lText = lRow.findViewById(R.id.entity_text);
			lTexts.add(lText == null ? null : ((TextView) lText).getText().toString());
		}
		return lTexts;
	}

	View find(final int pId) {
		return aActivity.getContentArea().findViewById(pId);
	}

	String text(final int pId) {
		final View lView = find(pId);
		return lView == null ? null : ((TextView) lView).getText().toString();
	}

	/** The top bar's label, its no-break spaces read as spaces. */
	String title() {
		return text(R.id.navigation_top_title).replace('\u00a0', ' ');
	}
}
