package de.evlator.landapotheke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.Ingredient;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Symptom;
import de.evlator.landapotheke.ui.Guidepost;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J15-J18: the recipe finders of the RECIPE guidepost, the alphabet matrix, a recipe grid and a
 * recipe's detail, from the launched MainActivity against the content stand-in.
 */
public class DetailRecipesTest extends DetailJobsBase {

	/**
	 * Launches MainActivity.
	 */
	static ActivityController<MainActivity> launch() throws ReflectiveOperationException {
		final ActivityController<MainActivity> lController = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> lController.get().findViewById(R.id.startpage_grid) != null, 20000);
		return lController;
	}

	/** Taps the bottom-bar item, or the "more" button and then the item in the bar it opens. */
	static void nav(MainActivity pMain, Navigation pNav) {
		final ViewGroup lBar = pMain.findViewById(R.id.navigation);
		View lItem = item(lBar, pNav);
		if (lItem == null) {
			lBar.getChildAt(0).performClick();
			TestSupport.settle(100);
			lItem = item(pMain.findViewById(R.id.navigation_more), pNav);
		}
		lItem.performClick();
		TestSupport.settle(100);
	}

	private static View item(ViewGroup pBar, Navigation pNav) {
		for (int i = 0; i < pBar.getChildCount(); i++) {
			if (pBar.getChildAt(i).isShown() && pBar.getChildAt(i).getTag(R.id.menuItemTag) == pNav) return pBar.getChildAt(i);
			if (pBar.getChildAt(i) instanceof ViewGroup) {
				final View lInner = item((ViewGroup) pBar.getChildAt(i), pNav);
				if (lInner != null) return lInner;
			}
		}
		return null;
	}

	/** Taps the guidepost's line as a finger would: down and up at the line's middle. */
	static void guidepost(MainActivity pMain, int pLine) {
		final Guidepost lPost = pMain.findViewById(R.id.guidepost);
		final float lScale = pMain.getResources().getDisplayMetrics().density * lPost.getHeight() / lPost.getDrawable().getIntrinsicHeight();
		final float lY = (20 + 52 * pLine + 26) * lScale;
		final long lNow = SystemClock.uptimeMillis();
		lPost.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 10, lY, 0));
		lPost.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, 10, lY, 0));
	}

	/** The shown views whose tag is of the type, in layout order. */
	static List<View> tagged(View pRoot, Class<?> pType) {
		final List<View> lOut = new ArrayList<>();
		if (pType.isInstance(pRoot.getTag()) && pRoot.isShown()) lOut.add(pRoot);
		if (pRoot instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) pRoot).getChildCount(); i++) lOut.addAll(tagged(((ViewGroup) pRoot).getChildAt(i), pType));
		return lOut;
	}

	/** The shown texts under the view, each followed by '|'. */
	static String texts(View pView) {
		if (pView instanceof TextView) return pView.isShown() ? ((TextView) pView).getText() + "|" : "";
		final StringBuilder lOut = new StringBuilder();
		if (pView instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) lOut.append(texts(((ViewGroup) pView).getChildAt(i)));
		return lOut.toString();
	}

	/** Names of the entities the shown views carry. */
	static List<String> names(MainActivity pMain, Class<?> pType) {
		final List<String> lOut = new ArrayList<>();
		for (View v : tagged(pMain.getContentArea(), pType)) lOut.add(((Entity<?>) v.getTag()).name);
		return lOut;
	}

	static List<String> waitNames(MainActivity pMain, Class<?> pType, int pCount) {
		TestSupport.waitFor(() -> names(pMain, pType).size() >= pCount, 20000);
		return names(pMain, pType);
	}

	static String title(android.app.Activity pMain) {
		return ((TextView) pMain.findViewById(R.id.navigation_top_title)).getText().toString().replace('\u00a0', ' ');
	}

	static void waitTitle(MainActivity pMain, String pTitle) {
		try {
			TestSupport.waitFor(() -> title(pMain).equals(pTitle), 20000);
		} catch (AssertionError e) {
			assertEquals(pTitle, title(pMain));
		}
	}

	static View tap(MainActivity pMain, Class<?> pType, String pName) {
		for (View v : tagged(pMain.getContentArea(), pType)) {
			if (pName.equals(((Entity<?>) v.getTag()).name)) {
				v.performClick();
				TestSupport.settle(100);
				return v;
			}
		}
		throw new AssertionError("no " + pName + " in " + names(pMain, pType));
	}

	static android.webkit.WebView web(MainActivity pMain) {
		return pMain.getContentArea().findViewById(R.id.web_view);
	}

	/** Waits for the URL the detail's web view was handed and returns it. */
	static String waitUrl(MainActivity pMain) {
		TestSupport.waitFor(() -> web(pMain) != null && shadowOf(web(pMain)).getLastLoadedUrl() != null, 20000);
		return shadowOf(web(pMain)).getLastLoadedUrl();
	}

	@Test
	public void recipeFindersOpenTheirLists() {
		// J15 line 0: symptoms with recipes, a symptom lists its recipes
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 0);
		assertEquals(List.of("Erkältung", "Hautpflege", "Schlafstörungen"), waitNames(aMain, Symptom.class, 3));
		assertEquals("Rezepte nach Beschwerden", title(aMain));
		tap(aMain, Symptom.class, "Erkältung");
		assertEquals(List.of("Holunderblütensirup", "Ingwertee mit Zitrone", "Zitronen-Honig-Bonbons"), waitNames(aMain, Recipe.class, 3));
		assertEquals("Rezepte: Erkältung", title(aMain));

		// line 1: ingredients, an ingredient lists its recipes
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 1);
		assertEquals(List.of("Holunder", "Ingwer", "Kamille", "Ringelblume", "Zitrone"), waitNames(aMain, Ingredient.class, 5));
		tap(aMain, Ingredient.class, "Zitrone");
		assertEquals(List.of("Ingwertee mit Zitrone", "Zitronen-Honig-Bonbons"), waitNames(aMain, Recipe.class, 2));
		assertEquals("Rezepte: Zitrone", title(aMain));

		// line 2: natural cosmetics are recipes themselves and open the detail
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 2);
		assertEquals(List.of("Kamillen-Gesichtswasser", "Ringelblumensalbe"), waitNames(aMain, Recipe.class, 2));
		assertEquals("Naturkosmetik", title(aMain));
		tap(aMain, Recipe.class, "Ringelblumensalbe");
		assertTrue(waitUrl(aMain).startsWith("http://127.0.0.1:8089/getrecipedetail?id=3"));

		// line 4: the newest recipes first
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 4);
		assertEquals(List.of("Kamillen-Gesichtswasser", "Holunderblütensirup", "Ringelblumensalbe", "Schlaftee mit Melisse"),
				waitNames(aMain, Recipe.class, 4).subList(0, 4));
		assertEquals("Neueste Rezepte", title(aMain));
	}

	@Test
	public void alphabetMatrixEnablesLettersWithRecipes() {
		// J16
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 3);
		TestSupport.waitFor(() -> aMain.getContentArea().findViewById(R.id.alphabet_matrix) != null, 20000);
		final ViewGroup lMatrix = aMain.getContentArea().findViewById(R.id.alphabet_matrix);
		final StringBuilder lEnabled = new StringBuilder();
		View lK = null, lA = null;
		for (int i = 0; i < lMatrix.getChildCount(); i++) {
			final TextView lTile = (TextView) lMatrix.getChildAt(i);
			if (lTile.isEnabled()) lEnabled.append(lTile.getText());
			if (lTile.getText().equals("K")) lK = lTile;
			if (lTile.getText().equals("A")) lA = lTile;
		}
		assertEquals("HIKRSZ", lEnabled.toString());
		assertFalse(lA.isEnabled());
		lK.performClick();
		assertEquals(List.of("Kamillen-Gesichtswasser"), waitNames(aMain, Recipe.class, 1));
		assertEquals("Rezepte: K", title(aMain));
	}

	@Test
	public void recipeGridAndDetailFreeOrPreview() {
		// J17: a grid marks what is not free; J18: a free recipe opens its full page, another its preview
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 0);
		waitNames(aMain, Symptom.class, 3);
		tap(aMain, Symptom.class, "Erkältung");
		waitNames(aMain, Recipe.class, 3);
		// Ingwertee and Holunder are free (the list says so), the Bonbons are not (the store says so)
		TestSupport.waitFor(() -> tagged(aMain.getContentArea(), Recipe.class).get(2).findViewById(R.id.entity_buy).isShown(), 20000);
		final List<View> lTiles = tagged(aMain.getContentArea(), Recipe.class);
		assertTrue(lTiles.get(0).findViewById(R.id.entity_patch).isShown());
		assertFalse(lTiles.get(0).findViewById(R.id.entity_buy).isShown());
		assertFalse(lTiles.get(2).findViewById(R.id.entity_patch).isShown());

		tap(aMain, Recipe.class, "Holunderblütensirup");
		assertEquals("http://127.0.0.1:8089/getrecipedetail?id=1", waitUrl(aMain));
		waitTitle(aMain, "Holunderblütensirup");
		aMain.onBackPressed();
		TestSupport.waitFor(() -> names(aMain, Recipe.class).size() == 3, 20000);
		tap(aMain, Recipe.class, "Zitronen-Honig-Bonbons");
		assertEquals("http://127.0.0.1:8089/getrecipedetail?id=6&preview=true", waitUrl(aMain));
		waitTitle(aMain, "Zitronen-Honig-Bonbons");

		// a recipe whose free state the store has not fetched yet opens as preview
		aMain.onBackPressed();
		TestSupport.waitFor(() -> names(aMain, Recipe.class).size() == 3, 20000);
		tap(aMain, Recipe.class, "Ingwertee mit Zitrone");
		assertEquals("http://127.0.0.1:8089/getrecipedetail?id=2&preview=true", waitUrl(aMain));
	}
}
