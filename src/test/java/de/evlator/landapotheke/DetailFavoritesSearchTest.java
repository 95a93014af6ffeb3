package de.evlator.landapotheke;

import static de.evlator.landapotheke.DetailRecipesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Symptom;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.ui.navigation.Navigation;
import de.evlator.landapotheke.ui.util.ViewUtil;

/**
 * J21 the favourite toggle of a detail, J22 the favourites screen with its removal, J23 search.
 */
public class DetailFavoritesSearchTest extends DetailJobsBase {

	@Test
	public void favouriteToggleAndFavouritesScreen() {
		// J21: the detail's top-bar star saves the recipe
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 0);
		waitNames(aMain, Symptom.class, 3);
		// The Erkältung symptom opens a grid of three recipes, and the wanted one is tapped by its
		// name.
		tap(aMain, Symptom.class, "Erkältung");
		waitNames(aMain, Recipe.class, 3);
		tap(aMain, Recipe.class, "Holunderblütensirup");
		waitTitle(aMain, "Holunderblütensirup");
		final View lStar = aMain.getContentArea().findViewById(R.id.navigation_top_favourite);
		assertTrue(lStar.isShown());
		assertFalse(lStar.isSelected());
		// The star's selected state flips right within the click, so no wait is needed before both
		// asserts.
		lStar.performClick();
		assertTrue(lStar.isSelected());
		assertEquals("\"Holunderblütensirup\" wurde in den Favoriten gespeichert.", ShadowToast.getTextOfLatestToast());

		// J22: the favourites screen lists it; its star asks before removing it
		nav(aMain, Navigation.FAVOURITES);
		// the row and its star carry the recipe
		assertEquals(List.of("Holunderblütensirup", "Holunderblütensirup"), waitNames(aMain, Recipe.class, 2));
		// Of the two Recipe-tagged views, the second is taken as the star that removes the recipe,
		// and the first as the row.
		final View lRemove = tagged(aMain.getContentArea(), Recipe.class).get(1);
		lRemove.performClick();
		final AlertDialog lAsk = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wollen Sie wirklich den Favoriten \"Holunderblütensirup\" löschen?", shadowOf(lAsk).getMessage().toString());
		// Nothing is removed until the positive button is pressed. The settle call gives the
		// removal time before its toast is read.
		lAsk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(500);
		assertEquals("\"Holunderblütensirup\" wurde aus den Favoriten entfernt.", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> names(aMain, Recipe.class).isEmpty(), 20000);
		// The star's tag is the recipe itself, so this checks the favourites store and not just
		// the emptied list.
		assertFalse(AdapterFactory.getInstance(aMain).getFavoritesAdapter().has((Recipe) lRemove.getTag()));
	}

	@Test
	public void searchShowsTypedResults() {
		// J23
		nav(aMain, Navigation.SEARCH);
		final EditText lField = ViewUtil.findViewByClass(aMain.getContentArea(), EditText.class);
		lField.performClick();
		// Tapping the field while it is empty shows this toast instead of starting a search.
		assertEquals("Eingabe ist leer", ShadowToast.getTextOfLatestToast());
		lField.setText("Holunder");
		lField.performClick();
		assertEquals(List.of("Holunderblütensirup"), waitNames(aMain, Recipe.class, 1));
		// Articles and tips are read without their own wait, because they arrive together with the
		// recipe results awaited just before.
		assertEquals(List.of("Holunder gegen Erkältung"), names(aMain, Article.class));
		assertEquals(List.of(), names(aMain, Tip.class));
		assertEquals("Suchergebnisse", title(aMain));
		assertFalse(aMain.findViewById(R.id.search_result_empty).isShown());

		// nothing found
		nav(aMain, Navigation.SEARCH);
		// Opening search again builds a new screen, so the field has to be looked up anew.
		final EditText lField2 = ViewUtil.findViewByClass(aMain.getContentArea(), EditText.class);
		lField2.setText("Xylophon");
		lField2.performClick();
		TestSupport.waitFor(() -> aMain.findViewById(R.id.search_result_empty).isShown(), 20000);
		assertEquals("Keine Ergebnisse gefunden.", ((TextView) aMain.findViewById(R.id.search_result_empty)).getText().toString());

		// offline the bundled page
		shadowOf((ConnectivityManager) aMain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		nav(aMain, Navigation.SEARCH);
		assertEquals("file:///android_asset/html/offline_search.html", waitUrl(aMain));
	}
}
