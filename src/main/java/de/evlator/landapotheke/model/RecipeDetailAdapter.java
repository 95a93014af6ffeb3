/*
 * Loads one recipe by id and drives the main activity's recipe screen. showRecipeDetail has to run
 * first: it creates a fresh PagesAdapter for the recipe's photo pages, asks the cart store whether
 * the recipe is free, opens the web view with the full or preview URL, then sets the id filter and
 * triggers a sync. When the JSON arrives, update builds the Recipe, feeds its pages to that
 * PagesAdapter, and updates the activity's label, tabs and menu.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.net.NetworkManager;

import org.json.JSONObject;

public final class RecipeDetailAdapter extends BaseAdapter<Recipe> {

    /** Adapter für die Seite mit den Rezeptfotos **/
    private PagesAdapter pagesAdapter;

    private Recipe recipe;

    public RecipeDetailAdapter(CartInfoStore pCartInfoStore) {
        super(pCartInfoStore);
    }

    @Override
    protected Uri.Builder getUrlSuffix(Uri.Builder pRequestUrlBuilder) {
        return pRequestUrlBuilder.appendEncodedPath("getrecipe");
    }

    /**
     * The context must be a MainActivity, and pagesAdapter must already exist from
     * showRecipeDetail. The id is taken from the filter value, which therefore must parse as an
     * int.
     */
    @Override
    public void update(Context pContext, JSONObject pJson, Header pHeader) {
        if (pJson != null) {
            MainActivity lMainActivity = (MainActivity)pContext;

            recipe = createEntity(pJson, pHeader); // stash the data locally
            recipe.id = Integer.parseInt(filter.value);
            pagesAdapter.update(recipe.pages);
            lMainActivity.updateHistoryStartDetailLabel(recipe.name);
            lMainActivity.showTabs(new EntityFilter("articleId", Integer.toString(recipe.articleId)), 0, true, false, recipe.hasBooktips, recipe.hasOrders, recipe.hasExpert);

            lMainActivity.showMenu(recipe);
        }
    }

    @Override
    protected Recipe createEntity(JSONObject pJson, Header pHeader) {
        return new Recipe(pJson, pHeader);
    }

    @Override
    protected Recipe[] createEntityArray(int pSize) {
        return null;
    }

    @Override
    protected int getEntityCodePrefix() {
        return 11;
    }

    static public void showRecipeDetail(Context pContext, int pRecipeId)
    {
        CartInfoStore lCartInfoStore = AdapterFactory.getInstance(pContext).getCartInfoStore();

        MainActivity lMainActivity = (MainActivity)pContext;
        RecipeDetailAdapter lRecipeDetailAdapter = AdapterFactory.getInstance(pContext).getRecipeDetailAdapter();

        // Each call replaces the pages adapter, which resets its preview slots and settings.
        lRecipeDetailAdapter.pagesAdapter = new PagesAdapter();
        lRecipeDetailAdapter.pagesAdapter.setFilter(new EntityFilter("recipeId", Integer.toString(pRecipeId)));
        lRecipeDetailAdapter.pagesAdapter.setEntityDetailTypeAndId(EntityDetailType.RECIPE, pRecipeId);

        // The free case tracks "Recipe/<id>" and loads the full page. Otherwise the view is
        // tracked as "RecipePreview/<id>" and "&preview=true" is appended to the same URL.
        if (lCartInfoStore.isFreeRecipe(pContext, pRecipeId, lRecipeDetailAdapter, null))
        {
            Application.trackPageView(lMainActivity, "Recipe/" + Integer.toString(pRecipeId), null);
            lRecipeDetailAdapter.pagesAdapter.setIsFreeArticle(true);

            String lRecipeUrl = NetworkManager.getUrl(pContext, "recipe", pRecipeId);
            lMainActivity.showWebView(lRecipeUrl, lRecipeDetailAdapter.pagesAdapter);
        }
        else
        {
            Application.trackPageView(lMainActivity, "RecipePreview/" + Integer.toString(pRecipeId), null);
            lRecipeDetailAdapter.pagesAdapter.setIsFreeArticle(false);

            //baue Url für die Vorschau
            String lRecipeUrl = NetworkManager.getUrl(pContext, "recipe", pRecipeId);
            lRecipeUrl += "&preview=true";

            lMainActivity.showWebView(lRecipeUrl, lRecipeDetailAdapter.pagesAdapter);
        }

        // The id filter has to be set before the sync, because update parses it back into
        // recipe.id.
        lRecipeDetailAdapter.setFilter(EntityFilter.createIdFilter(pRecipeId));
        lRecipeDetailAdapter.triggerSync(pContext, false); // trigger a sync
    }

    /**
     * Builds the entity code from the filter hash code and the
     * entity code prefix only, without the additional prefix.
     */
    @Override
    public final String buildEntityCodeFromFilter(EntityFilter pFilter) {
        // Joins the filter hash and the prefix in base 36: a hash of 100 gives "2s" and prefix 11
        // gives "b", so the code is "2s_b".
        String lEntityCodePrefix = Integer.toString(getEntityCodePrefix(), Character.MAX_RADIX);

        return Integer.toString(pFilter.hashCode(), Character.MAX_RADIX)
                + "_" + lEntityCodePrefix;
    }

    /**
     * Returns null, so this adapter produces no row views.
     */
    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        // not needed here
        return null;
    }

}
