/*
 * Runs a search against the "search" endpoint and splits the mixed JSON "results" array by each
 * element's "type" into articles, recipes and tips, giving each group to its own sub-adapter. The
 * adapter has no rows of its own: getView, createEntity and createEntityArray all return null.
 * show() sets the filter, pushes history, shows view_search_result, binds the three sub-adapters
 * to their section views through connectToView, turns on progress and starts the sync. update()
 * then fills the sub-adapters, toggles the empty-result message and turns progress off. The
 * tip-groups adapter passed to the constructor is not stored.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.util.JSONUtils;

import dalvodex.landapotheke.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter, welcher Suchergebnisse aus Artikeln, Rezepten und Tipps zusammenstellt.
 */
public class SearchResultAdapter extends BaseAdapter {

	/**
	 * Static listeners, one per section, each tied to that section's label id; every instance of
	 * this adapter shares them.
	 */
	private static final LabelVisibilityStateAdapter	articlesStateListener	= new LabelVisibilityStateAdapter(R.id.search_result_articles_label);
	private static final LabelVisibilityStateAdapter	recipesStateListener	= new LabelVisibilityStateAdapter(R.id.search_result_recipes_label);
	private static final LabelVisibilityStateAdapter	tipsStateListener		= new LabelVisibilityStateAdapter(R.id.search_result_tips_label);
	private final ArticlesAdapter						articlesAdapter;
	private final RecipesAdapter						recipesAdapter;
	private final TipAdapter							tipsAdapter;


	// ---------------------------------------------------------------------------------------------------
	// constructors

	SearchResultAdapter(final CartInfoStore cartInfoStore, final ArticlesAdapter articlesAdapter,
			final TipGroupsAdapter tipGroupsAdapter, final TipAdapter tipsAdapter, final RecipesAdapter recipesAdapter) {
		// Only the article, recipe and tip adapters are kept; the tip-groups argument is not used.
		super(cartInfoStore);

		this.articlesAdapter = articlesAdapter;
		this.recipesAdapter = recipesAdapter;
		this.tipsAdapter = tipsAdapter;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder) {
		return builder.appendEncodedPath("search");
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// this method needs not to be implemented...
		// we just have a custom layout that handle some information
		// to populate the dynamic subviews
		return null;
	}


	@Override
	public void update(final Context context, final JSONObject json, final Header header) {
		// Starts by assuming there are no results; the flag is cleared only once at least one
		// element with a known type has been parsed.
		boolean noResultsFailure = true;
		if (json != null) {
			final JSONArray resultsArr = json.optJSONArray("results");
			if (resultsArr != null && resultsArr.length() > 0) {
				final int length = resultsArr.length();

				ArrayList<Article> articles = null;
				ArrayList<Recipe> recipes = null;
				ArrayList<Tip> tips = null;

				for (int i = 0; i < length; ++i) {
					// Elements that are not JSON objects are skipped, and objects whose type is
					// not "article", "recipe" or "tip" are ignored.
					final JSONObject arrInfo = resultsArr.optJSONObject(i);
					if (arrInfo != null) {
						// extract result type
						final String type = JSONUtils.optString(arrInfo, "type");
						if ("article".equals(type)) {
							// Each list is created only when its first element arrives, so a null
							// list means the search returned nothing of that type.
							if (articles == null) {
								articles = new ArrayList<Article>();
							}
							articles.add(new Article(arrInfo, header));
						} else if ("recipe".equals(type)) {
							if (recipes == null) {
								recipes = new ArrayList<Recipe>();
							}
							recipes.add(new Recipe(arrInfo, header));
						} else if ("tip".equals(type)) {
							if (tips == null) {
								tips = new ArrayList<Tip>();
							}
							tips.add(new Tip(arrInfo, header));
						}
					}
				}


				if (articles != null) {
					// Only groups found in this response are pushed. A group with no hits keeps
					// whatever its adapter already holds, and connectToView emptied it when the
					// view was opened.
					articlesAdapter.update(articles.toArray(Entity.EMPTY));
				}
				if (recipes != null) {
					recipesAdapter.update(recipes.toArray(Entity.EMPTY));
				}
				if (tips != null) {
					tipsAdapter.update(tips.toArray(Entity.EMPTY));
				}
				// Any non-null list means at least one typed element was parsed, because a list is
				// created only together with its first add.
				if (articles != null || recipes != null || tips != null) {
					noResultsFailure = false;
				}
			}
		}

		// show failure message, if all is empty
		final MainActivity mainActivity = (MainActivity) context;
		// The empty message shows when json is null, when "results" is missing or empty, or when
		// no element had a known type.
		mainActivity.findViewById(R.id.search_result_empty).setVisibility(noResultsFailure ? View.VISIBLE : View.GONE);
		// Ends the progress indicator that show() turned on before the sync.
		mainActivity.showProgress(false);
	}

	@Override
	public void clear() {
		// clear all underlaying adapters
		super.clear();

		// Clearing cascades to the sub-adapters, because the search content lives in them and not
		// in this adapter.
		articlesAdapter.clear();
		recipesAdapter.clear();
		tipsAdapter.clear();
	}


	/**
	 * For each section this attaches the label listener, empties the sub-adapter and switches it
	 * to list mode before binding, so earlier content or tile layout never shows in the search
	 * sections.
	 */
	public void connectToView(final View parentView) {
		final AbstractAdapterEntityView articlesView = (AbstractAdapterEntityView) parentView
				.findViewById(R.id.search_result_articles);
		articlesView.setOnAdapterEntityViewStateListener(articlesStateListener);
		articlesAdapter.clear();
		articlesAdapter.setImageMode(false);
		articlesView.setAdapter(articlesAdapter);

		final AbstractAdapterEntityView recipesView = (AbstractAdapterEntityView) parentView
				.findViewById(R.id.search_result_recipes);
		recipesView.setOnAdapterEntityViewStateListener(recipesStateListener);
		recipesAdapter.clear();
		recipesAdapter.setImageMode(false);
		recipesView.setAdapter(recipesAdapter);

		final AbstractAdapterEntityView tipView = (AbstractAdapterEntityView) parentView
				.findViewById(R.id.search_result_tips);
		tipView.setOnAdapterEntityViewStateListener(tipsStateListener);
		tipsAdapter.clear();
		tipsAdapter.setImageMode(false);
		tipView.setAdapter(tipsAdapter);

		// Hides the empty message until update() decides whether any results arrived.
		parentView.findViewById(R.id.search_result_empty).setVisibility(View.GONE);
	}


	// static (quick) lookups

	/**
	 * navigates from everywhere to this view
	 * 
	 * @param searchText
	 *            The search text to use.
	 */
	public static void show(final Context context, final String searchText) {
		// Wraps plain search text in a filter with the parameter name "key".
		show(context, new EntityFilter("key", searchText));
	}

	/**
	 * Navigates from everywhere to this view.
	 * 
	 * @param filter
	 *            The filter to use.
	 */
	public static void show(final Context context, final EntityFilter filter) {
		final SearchResultAdapter adapter = AdapterFactory.getInstance(context).getSearchResultAdapter();
		adapter.setFilter(filter);

		final MainActivity activity = (MainActivity) context;

		// Fügt die angeforderte Seite der History hinzu.
		activity.pushHistoryItem(new HistoryItem<EntityFilter, Void>(HistoryItem.HistoryType.SEARCH_RESULTS, filter,
				"Suchergebnisse"));

		// The layout has to be shown before connectToView looks up the section views in the
		// content area, and the views are bound before the sync starts.
		activity.showView(R.layout.view_search_result);
		adapter.connectToView(activity.getContentArea());
		activity.showProgress(true);
		adapter.triggerSync(context, false);
	}


	@Override
	protected Entity createEntity(JSONObject jsonObject, Header header) throws JSONException {
		// update() builds Article, Recipe and Tip objects itself, so this factory is not used for
		// search results.
		return null;
	}


	@Override
	protected Entity[] createEntityArray(int length) {
		return null;
	}

	@Override
	protected int getEntityCodePrefix() {
		// Prefix 26 differs from those of the other adapters here.
		return 26;
	}

}
