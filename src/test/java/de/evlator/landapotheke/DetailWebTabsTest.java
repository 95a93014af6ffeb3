/*
 * Checks how a recipe detail's web view picks its content and how the detail tabs open their
 * screens. On the first open the view gets the page URL while the package downloads and unpacks
 * into the web content folder. Later opens, and opens while offline, show the unpacked index.html.
 * Offline with nothing stored, the view shows the bundled asset page and an alert. Each test
 * starts from the MainActivity that DetailJobsBase launches. openColdRecipes reaches the Erkältung
 * recipe list, openHolunder opens one recipe's detail, and the static helpers imported from
 * DetailRecipesTest tap and wait. Steps build on each other: the stored package and the network
 * state set earlier decide what later opens show.
 */
package de.evlator.landapotheke;

import static de.evlator.landapotheke.DetailRecipesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dalvodex.landapotheke.R;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Order;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Symptom;
import de.evlator.landapotheke.model.AdapterFactory;
import de.evlator.landapotheke.ui.navigation.Navigation;

/**
 * J19 a detail's web content (package, device copy, bundled page) and J20 the detail tabs.
 */
public class DetailWebTabsTest extends DetailJobsBase {

	private void openColdRecipes() {
		nav(aMain, Navigation.RECIPES);
		guidepost(aMain, 0);
		waitNames(aMain, Symptom.class, 3);
		tap(aMain, Symptom.class, "Erkältung");
		waitNames(aMain, Recipe.class, 3);
	}

	/**
	 * Gives the HTML last passed to loadDataWithBaseURL, or null if the web view was only handed
	 * URLs; the last assertion relies on that null.
	 */
	static String shownData(MainActivity pMain) {
		return shadowOf(web(pMain)).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web(pMain)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void webContentFromPackageDeviceOrBundledPage() {
		// J19: the first open shows the page's URL while the package downloads
		openColdRecipes();
		openHolunder();
		assertEquals("http://127.0.0.1:8089/getrecipedetail?id=1", waitUrl(aMain));
		// Takes the folder name from the recipe detail adapter's entity code for filter id=1, so
		// the test looks in the same folder the cache writes to.
		final File lPackage = new File(FileCache.getWebContentDir(aMain), AdapterFactory.getInstance(aMain).getRecipeDetailAdapter()
				.buildEntityCodeFromFilter(new EntityFilter("id", "1")));
		// Waits until index.html exists, so the next open finds the package unpacked.
		TestSupport.waitFor(() -> new File(lPackage, "index.html").exists(), 20000);

		// the next open shows the unpacked index.html
		aMain.onBackPressed();
		waitNames(aMain, Recipe.class, 3);
		openHolunder();
		TestSupport.waitFor(() -> shownData(aMain) != null, 20000);
		assertTrue(shownData(aMain).contains("<h1>Holunderblütensirup</h1>"));
		// The base URL is the package folder with a trailing slash, so relative links inside
		// index.html resolve to files beside it.
		assertEquals("file://" + lPackage.getAbsolutePath() + "/", shadowOf(web(aMain)).getLastLoadDataWithBaseURL().baseUrl);

		// offline: shown again from the device
		shadowOf((ConnectivityManager) aMain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		aMain.onBackPressed();
		waitNames(aMain, Recipe.class, 3);
		openHolunder();
		assertTrue(shownData(aMain).contains("<h1>Holunderblütensirup</h1>"));

		// offline and never downloaded: the bundled page and the network notice
		aMain.onBackPressed();
		waitNames(aMain, Recipe.class, 3);
		tap(aMain, Recipe.class, "Zitronen-Honig-Bonbons");
		// This recipe was never downloaded, so offline it falls back to the bundled page and the
		// alert dialog with the network notice.
		assertEquals("file:///android_asset/html/no_website.html", waitUrl(aMain));
		assertEquals("Ihre Internetverbindung scheint deaktiviert zu sein.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a page of a kind the cache does not know: the bundled page, not the whole web content folder
		((de.evlator.landapotheke.ui.WebView) web(aMain)).loadLocalUrl("http://127.0.0.1:8089/getvideo?id=1");
		assertEquals("file:///android_asset/html/no_website.html", shadowOf(web(aMain)).getLastLoadedUrl());
		assertNull(shownData(aMain));
	}

	private void openHolunder() {
		tap(aMain, Recipe.class, "Holunderblütensirup");
		// Waits for the order tab as well as the title, so the tabs are laid out before a test
		// taps one.
		TestSupport.waitFor(() -> title(aMain).equals("Holunderblütensirup") && aMain.findViewById(R.id.detail_tab_order).isShown(), 20000);
	}

	@Test
	public void tabsOpenTheirScreens() {
		// J20, from the launcher: the splash's update fills the store the expert and book tip tabs ask
		aController.pause().stop().destroy();
		final ActivityController<SplashActivity> lSplash = Robolectric.buildActivity(SplashActivity.class).setup();
		final Intent[] lNext = new Intent[1];
		// The assignment inside the lambda keeps the intent the splash started; the update may
		// take up to 60 seconds.
		TestSupport.waitFor(() -> (lNext[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 60000);
		lSplash.pause().stop().destroy();
		// J18 right after the splash, before any list: the update brought the free recipe's cart info
		aController = Robolectric.buildActivity(MainActivity.class, lNext[0].putExtra("detailType", EntityDetailType.RECIPE.ordinal()).putExtra("detailId", 3)).setup();
		aMain = aController.get();
		assertEquals("http://127.0.0.1:8089/getrecipedetail?id=3", waitUrl(aMain));
		openColdRecipes();
		openHolunder();
		assertFalse(aMain.findViewById(R.id.detail_tab_recipe).isShown());

		aMain.findViewById(R.id.detail_tab_article).performClick();
		assertEquals(List.of("Holunder gegen Erkältung"), waitNames(aMain, Article.class, 1));
		aMain.onBackPressed();
		waitNames(aMain, Recipe.class, 3);

		openHolunder();
		aMain.findViewById(R.id.detail_tab_expert).performClick();
		assertEquals("http://127.0.0.1:8089/getexpert?id=1", waitUrl(aMain));
		waitTitle(aMain, "Dr. Anna Berger");
		aMain.onBackPressed();
		waitNames(aMain, Recipe.class, 3);

		openHolunder();
		aMain.findViewById(R.id.detail_tab_order).performClick();
		assertEquals(List.of("Holunder-Elixier 200 ml"), waitNames(aMain, Order.class, 1));
		aMain.onBackPressed();
		waitNames(aMain, Recipe.class, 3);

		openHolunder();
		aMain.findViewById(R.id.detail_tab_booktip).performClick();
		assertEquals("http://127.0.0.1:8089/getorder?id=3", waitUrl(aMain));
		waitTitle(aMain, "Buch: Heilkräuter aus dem Bauerngarten");
	}
}
