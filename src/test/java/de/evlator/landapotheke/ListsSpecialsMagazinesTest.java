/*
 * Drives the launched MainActivity through the specials, free content and magazines screens and
 * checks the rows, titles, detail sections and buy markers each one shows. Each test navigates
 * with the inherited helpers, taps a row, then polls with TestSupport.waitFor, because detail
 * lists and the free or paid state arrive some time after the click. A free item is recognised by
 * its buy marker being GONE and a header tap creating no dialog at all. A paid item is recognised
 * by the payment dialog its header opens. describe and collect turn the latest dialog into text,
 * so that a dialog that never appeared compares as null.
 */
package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Magazine;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Special;
import de.evlator.landapotheke.data.TipGroup;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.model.MagazineDetailAdapter;
import de.evlator.landapotheke.model.SpecialDetailAdapter;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J06 specials, J08 free content, J09 magazines: from the bottom bar of the launched MainActivity
 * against the content stand-in.
 */
public class ListsSpecialsMagazinesTest extends ListsJobsBase {

	@Test
	public void specialsListAndDetail() {
		// Two specials are expected, and their order in the list is part of what the next
		// assertion checks.
		final List<View> lRows = navigate(Navigation.SPECIALS, Special.class, 2);
		assertEquals("Specials", title());
		assertEquals("[Hausmittel für den Winter, Heilpflanzen im Garten]", texts(lRows).toString());

		lRows.get(0).performClick();
		// The detail fills in after the click, so the test waits until the recipe section holds
		// its two rows before it reads any section.
		TestSupport.waitFor(() -> rows(R.id.special_detail_recipes, Recipe.class).size() == 2, 30000);
		assertEquals("Hausmittel für den Winter", title());
		assertEquals("Hausmittel für den Winter", text(R.id.special_detail_name));
		assertEquals("[Holunder gegen Erkältung, Ingwer – die scharfe Wurzel]", texts(rows(R.id.special_detail_articles, Article.class)).toString());
		assertEquals("[Hausmittel-Tipps]", texts(rows(R.id.special_detail_tipgroups, TipGroup.class)).toString());
		assertEquals("[Holunderblütensirup, Ingwertee mit Zitrone]", texts(rows(R.id.special_detail_recipes, Recipe.class)).toString());
		// a free special (once the store knows it): no buy marker, its header opens nothing
		TestSupport.waitFor(() -> AdapterFactory.getInstance(aActivity).getCartInfoStore().isFreeSpecial(aActivity, 1, null, null), 30000);
		// This is only read after the store has reported special 1 as free, so the GONE marker
		// reflects a decided free state and not an undecided one.
		assertEquals(View.GONE, find(R.id.special_detail_buy).getVisibility());
		find(R.id.special_detail_item).performClick();
		// describe yields null only when getLatestDialog has no dialog at all, so this proves the
		// header tap created none, not merely that one is hidden.
		assertNull(describe(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void specialNotFreeHeaderOpensPaymentDialog() {
		// Row index 1 is the second special, the one that is not free in this content.
		navigate(Navigation.SPECIALS, Special.class, 2).get(1).performClick();
		TestSupport.waitFor(() -> "Heilpflanzen im Garten".equals(text(R.id.special_detail_name)), 30000);
		// The tap waits for the buy marker, so it happens after the paid state is known.
		TestSupport.waitFor(() -> find(R.id.special_detail_buy).getVisibility() == View.VISIBLE, 30000);

		find(R.id.special_detail_item).performClick();
		assertPaymentDialog("Special Heilpflanzen im Garten");
	}

	@Test
	public void freeContentListsMagazinesWithTheirFreeArticles() {
		final List<View> lMagazines = navigate(Navigation.FREE_CONTENT, Magazine.class, 2);
		assertEquals("Gratis", title());
		// Each magazine view sits two levels below the item that also holds its text, article rows
		// and buy marker; going up twice lets each magazine's parts be searched on their own.
		final ViewGroup lFirst = (ViewGroup) lMagazines.get(0).getParent().getParent();
		final ViewGroup lSecond = (ViewGroup) lMagazines.get(1).getParent().getParent();
		assertEquals("Landapotheke 1/2024", ((TextView) lFirst.findViewById(R.id.item_magazine_text)).getText().toString());
		// rows is scoped to one magazine item here, so each magazine is checked for only its own
		// free articles.
		assertEquals("[Holunder gegen Erkältung]", texts(rows(lFirst, Article.class)).toString());
		assertEquals("[Ingwer – die scharfe Wurzel, Ringelblume für die Haut]", texts(rows(lSecond, Article.class)).toString());
		// Free state arrives late, so the second magazine's marker is awaited before the first
		// one's GONE marker is taken as final.
		TestSupport.waitFor(() -> lSecond.findViewById(R.id.item_magazine_buy).getVisibility() == View.VISIBLE, 30000);
		assertEquals(View.GONE, lFirst.findViewById(R.id.item_magazine_buy).getVisibility());

		// the magazine's picture opens its detail
		lMagazines.get(1).performClick();
		// find can return null before the detail view exists, so that is checked before the title.
		TestSupport.waitFor(() -> find(R.id.magazine_detail_magazine) != null && "Landapotheke 2/2024".equals(title()), 30000);
	}

	@Test
	public void magazinesListAndDetail() {
		final List<View> lRows = navigate(Navigation.MAGAZINES, Magazine.class, 3);
		assertEquals("Alle Hefte", title());
		// Markers are compared only after the second row's marker has appeared, which shows the
		// free states have been decided.
		TestSupport.waitFor(() -> lRows.get(1).findViewById(R.id.item_magazine_buy).getVisibility() == View.VISIBLE, 30000);
		assertEquals(View.GONE, lRows.get(0).findViewById(R.id.item_magazine_buy).getVisibility());
		assertEquals(View.VISIBLE, lRows.get(2).findViewById(R.id.item_magazine_buy).getVisibility());

		lRows.get(1).performClick();
		TestSupport.waitFor(() -> rows(R.id.magazine_detail_recipes, Recipe.class).size() == 3, 30000);
		assertEquals("Landapotheke 2/2024", title());
		assertEquals("[Ingwer – die scharfe Wurzel, Ringelblume für die Haut, Kopfschmerzen natürlich lindern]",
				texts(rows(R.id.magazine_detail_articles, Article.class)).toString());
		assertEquals("[Pflege für die Haut]", texts(rows(R.id.magazine_detail_tipgroups, TipGroup.class)).toString());
		assertEquals("[Ingwertee mit Zitrone, Ringelblumensalbe, Zitronen-Honig-Bonbons]", texts(rows(R.id.magazine_detail_recipes, Recipe.class)).toString());
		// Object.class is used for experts, orders and book tips, so rows are matched without
		// naming one entity class.
		assertEquals("[Markus Huber, Dr. Anna Berger]", texts(rows(R.id.magazine_detail_experts, Object.class)).toString());
		assertEquals("[Ingwer-Kapseln, Ringelblumen-Creme]", texts(rows(R.id.magazine_detail_orders, Object.class)).toString());
		assertEquals("[Buch: Natürlich schön]", texts(rows(R.id.magazine_detail_booktips, Object.class)).toString());

		// not free: the header shows the buy marker and opens the payment dialog
		TestSupport.waitFor(() -> find(R.id.magazine_detail_magazine).findViewById(R.id.item_magazine_buy).getVisibility() == View.VISIBLE, 30000);
		find(R.id.magazine_detail_magazine).performClick();
		// A tap on the paid header should offer the magazine purchase with its title and price on
		// the button.
		assertPaymentDialog(R.id.payment_button_buy_magazine, "Ausgabe Landapotheke 2/2024 für 4,49 € kaufen");
	}

	@Test
	public void magazineDetailHidesEmptySectionsAndFreeHeaderOpensNothing() {
		// Index 2 is the third magazine, whose detail has empty sections.
		navigate(Navigation.MAGAZINES, Magazine.class, 3).get(2).performClick();
		TestSupport.waitFor(() -> rows(R.id.magazine_detail_recipes, Recipe.class).size() == 2, 30000);
		// magazine 3 has no orders and no book tips
		assertEquals(View.GONE, find(R.id.magazine_detail_orders_label).getVisibility());
		assertEquals(View.GONE, find(R.id.magazine_detail_booktips_label).getVisibility());
		// The recipes label stays visible because that section has rows; only the labels of empty
		// sections are hidden.
		assertEquals(View.VISIBLE, find(R.id.magazine_detail_recipes_label).getVisibility());

		// The test goes back through the list before it opens the first magazine, which is a free
		// one.
		navigate(Navigation.MAGAZINES, Magazine.class, 3).get(0).performClick();
		TestSupport.waitFor(() -> rows(R.id.magazine_detail_articles, Article.class).size() == 1, 30000);
		TestSupport.waitFor(() -> AdapterFactory.getInstance(aActivity).getCartInfoStore().isFreeMagazine(aActivity, 1, null, null), 30000);
		assertEquals(View.GONE, find(R.id.magazine_detail_magazine).findViewById(R.id.item_magazine_buy).getVisibility());
		find(R.id.magazine_detail_magazine).performClick();
		// No dialog is expected, because the magazine header of a free magazine opens nothing.
		assertNull(describe(ShadowDialog.getLatestDialog()));
	}

	/** Invalidated data hides a detail's header; the next change shows its special or magazine again. */
	@Test
	public void detailHeadersComeBackAfterAnInvalidation() {
		navigate(Navigation.SPECIALS, Special.class, 2).get(0).performClick();
		TestSupport.waitFor(() -> "Hausmittel für den Winter".equals(text(R.id.special_detail_name)), 30000);
		final SpecialDetailAdapter lSpecial = AdapterFactory.getInstance(aActivity).getSpecialDetailAdapter();
		lSpecial.notifyDataSetInvalidated();
		// The GONE state is asserted right after notifyDataSetInvalidated, with no waiting, so the
		// header must react on the calling thread.
		assertEquals(View.GONE, find(R.id.special_detail_item).getVisibility());
		lSpecial.notifyDataSetChanged();
		// notifyDataSetChanged must both show the header again and bind it again, so the name is
		// checked as well.
		assertEquals(View.VISIBLE, find(R.id.special_detail_item).getVisibility());
		assertEquals("Hausmittel für den Winter", text(R.id.special_detail_name));

		navigate(Navigation.MAGAZINES, Magazine.class, 3).get(1).performClick();
		// The title and the header text are both awaited, so the header is bound before it is
		// invalidated.
		TestSupport.waitFor(() -> "Landapotheke 2/2024".equals(title()) && "Landapotheke 2/2024".equals(text(R.id.item_magazine_text)), 30000);
		final MagazineDetailAdapter lMagazine = AdapterFactory.getInstance(aActivity).getMagazineDetailAdapter();
		lMagazine.notifyDataSetInvalidated();
		assertEquals(View.GONE, find(R.id.magazine_detail_magazine).getVisibility());
		lMagazine.notifyDataSetChanged();
		assertEquals(View.VISIBLE, find(R.id.magazine_detail_magazine).getVisibility());
		assertEquals("Landapotheke 2/2024", text(R.id.item_magazine_text));
	}

	private static String describe(final Dialog pDialog) {
		// A missing dialog gives null, unlike a hidden one, which still gives text starting with
		// "false ".
		if (pDialog == null) return null;
		// The isShowing flag comes first, so a shown dialog and a dismissed one with the same
		// texts still differ, e.g. "true Title|OK|".
		final StringBuilder lText = new StringBuilder(pDialog.isShowing() + " ");
		collect(pDialog.getWindow().getDecorView(), lText);
		return lText.toString();
	}

	private static void collect(final View pView, final StringBuilder pText) {
		if (pView instanceof TextView) pText.append(((TextView) pView).getText()).append('|');
		// Children are visited depth-first in order, so texts appear in the order they are laid
		// out in the hierarchy.
		if (pView instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) collect(((ViewGroup) pView).getChildAt(i), pText);
	}
}
