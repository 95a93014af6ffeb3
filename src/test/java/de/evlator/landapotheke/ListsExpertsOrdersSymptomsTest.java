/*
 * Drives the experts, orders and symptoms lists from the bottom bar through
 * ListsJobsBase.navigate, which taps the menu item and waits for an exact count of clickable
 * entity rows. Each test then checks the row texts and the top title, and what tapping a row
 * opens. It checks that the list adapter resets a reused row's colour and that free orders open a
 * detail while another order opens the payment dialog. It also checks that the symptoms' letter
 * bar scrolls only for letters that have a symptom. Free states come from the cart info store,
 * which the order test polls before tapping.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Expert;
import de.evlator.landapotheke.data.Order;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Symptom;
import de.evlator.landapotheke.data.TipGroup;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J12 experts, J13 orders and book tips, J14 symptoms A to Z: from the bottom bar of the launched
 * MainActivity against the content stand-in.
 */
public class ListsExpertsOrdersSymptomsTest extends ListsJobsBase {

	@Test
	public void expertsListAndDetail() {
		final List<View> lRows = navigate(Navigation.EXPERTS, Expert.class, 2);
		assertEquals("Experten", title());
		assertEquals("[Dr. Anna Berger, Markus Huber]", texts(lRows).toString());

		// a row that showed a known expert, reused for one not known, takes the plain colour again
		final AbstractAdapterEntityView lList = (AbstractAdapterEntityView) find(R.id.list_view);
		final TextView lText = lRows.get(0).findViewById(R.id.entity_text);
		((Expert) lRows.get(0).getTag()).isKnown = true;
		lList.getAdapter().getView(0, lRows.get(0), lList);
		assertEquals(aActivity.getColor(R.color.textcolor_item_known), lText.getCurrentTextColor());
		// Rebinding position 1 into the same row must reset the colour to text_dark; otherwise a
		// reused row would keep the known colour.
		lList.getAdapter().getView(1, lRows.get(0), lList);
		assertEquals("Markus Huber", lText.getText().toString());
		assertEquals(aActivity.getColor(R.color.text_dark), lText.getCurrentTextColor());
		// Binds position 0 back so the row shows the first expert again before the tap below.
		lList.getAdapter().getView(0, lRows.get(0), lList);

		lRows.get(0).performClick();
		TestSupport.waitFor(() -> "Dr. Anna Berger".equals(title()) && find(R.id.detail_tab_article).getVisibility() == View.VISIBLE, 30000);
		// An expert's detail shows the article tab but hides the recipe tab.
		assertEquals(View.GONE, find(R.id.detail_tab_recipe).getVisibility());
		final WebView lWeb = (WebView) find(R.id.web_view);
		TestSupport.waitFor(() -> "http://127.0.0.1:8089/getexpert?id=1".equals(shadowOf(lWeb).getLastLoadedUrl()), 30000);
	}

	@Test
	public void ordersAndBooktipsListAndDetail() {
		// The five rows span both sections, three orders then two book tips, so index 2 is
		// Ringelblumen-Creme and index 3 the first book tip.
		final List<View> lRows = navigate(Navigation.ORDERS, Order.class, 5);
		assertEquals("[Holunder-Elixier 200 ml, Ingwer-Kapseln, Ringelblumen-Creme]", texts(rows(R.id.view_orders_orders, Order.class)).toString());
		assertEquals("[Buch: Heilkräuter aus dem Bauerngarten, Buch: Natürlich schön]", texts(rows(R.id.view_orders_booktips, Order.class)).toString());

		// a free order (once the store knows it): its detail with the article tab only
		TestSupport.waitFor(() -> isFreeOrder(5) && isFreeOrder(3), 30000);
		lRows.get(2).performClick();
		TestSupport.waitFor(() -> "Ringelblumen-Creme".equals(title()) && find(R.id.detail_tab_article) != null
				&& find(R.id.detail_tab_article).getVisibility() == View.VISIBLE, 30000);
		assertEquals(View.GONE, find(R.id.detail_tab_booktip).getVisibility());
		final WebView lWeb = (WebView) find(R.id.web_view);
		TestSupport.waitFor(() -> "http://127.0.0.1:8089/getorder?id=5".equals(shadowOf(lWeb).getLastLoadedUrl()), 30000);

		// a book tip of a free magazine
		navigate(Navigation.ORDERS, Order.class, 5).get(3).performClick();
		TestSupport.waitFor(() -> "Buch: Heilkräuter aus dem Bauerngarten".equals(title()), 30000);
	}

	@Test
	public void orderNotFreeOpensPaymentDialog() {
		// Ingwer-Kapseln is not free, so the payment dialog opens and the title stays on the
		// list's Bestellen.
		navigate(Navigation.ORDERS, Order.class, 5).get(1).performClick();
		assertPaymentDialog("Ingwer-Kapseln");
		assertEquals("Bestellen", title());
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void symptomsLetterBarAndDetail() {
		final List<View> lRows = navigate(Navigation.SYMPTOMS, Symptom.class, 4);
		assertEquals("Beschwerden", title());
		assertEquals("[Erkältung, Hautpflege, Kopfschmerzen, Schlafstörungen]", texts(lRows).toString());
		assertEquals("E", ((TextView) lRows.get(0).findViewById(R.id.entity_header)).getText().toString());

		// a letter with a symptom scrolls to it, one without leaves the list where it is
		final ScrollView lScroll = (ScrollView) find(R.id.list_view_scrollview);
		final ViewGroup lLetters = (ViewGroup) find(R.id.alphabet_list);
		// The letter bar holds one child per letter from A, so 'K' - 'A' = 10 selects K, whose
		// symptom Kopfschmerzen is row 2.
		lLetters.getChildAt('K' - 'A').performClick();
		frame(lScroll);
		final int lScrollY = lScroll.getScrollY();
		assertTrue(lScrollY > 0);
		// The scroll target is the row's y capped at the largest scroll, content height minus view
		// height; a row at 300 with a limit of 250 gives 250.
		assertEquals(Math.min((int) lRows.get(2).getY(), lScroll.getChildAt(0).getHeight() - lScroll.getHeight()), lScrollY);
		// A has no symptom, so the position must stay where K left it.
		lLetters.getChildAt('A' - 'A').performClick();
		frame(lScroll);
		assertEquals(lScrollY, lScroll.getScrollY());

		lRows.get(0).performClick();
		// The single tip group row shows that the symptom's detail has loaded.
		TestSupport.waitFor(() -> rows(R.id.symptom_detail_tipgroups, TipGroup.class).size() == 1, 30000);
		assertEquals("Erkältung", title());
		assertEquals("[Holunder gegen Erkältung, Ingwer – die scharfe Wurzel]", texts(rows(R.id.symptom_detail_articles, Article.class)).toString());
		assertEquals("[Holunderblütensirup, Ingwertee mit Zitrone, Zitronen-Honig-Bonbons]", texts(rows(R.id.symptom_detail_recipes, Recipe.class)).toString());
	}

	private boolean isFreeOrder(final int pId) {
		return AdapterFactory.getInstance(aActivity).getCartInfoStore().isFreeOrder(aActivity, pId, null, null);
	}

	/** Lets the smooth scroll run out and applies it as the next frame's draw would. */
	private static void frame(final ScrollView pScroll) {
		// Advances the main looper's clock by a second so the smooth scroll's time runs out.
		// computeScroll then moves scrollY to the scroller's position, as the next frame's draw
		// would.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pScroll.computeScroll();
	}
}
