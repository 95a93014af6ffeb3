/*
 * Lists recipes from the "getrecipes" endpoint, turning each element of the JSON "recipes" array
 * into a Recipe and drawing it either as a tilted tile or as a list row, depending on the
 * imageMode flag inherited from BaseAdapter. getBridgedItemViewLayoutResource and getView pick the
 * layout by the same rule: the tile in image mode, otherwise a row with or without an image
 * according to imageUrl. showRecipes is the entry point. It records history and a page view, gives
 * the filter to the shared adapter from AdapterFactory and has MainActivity show it in a grid.
 * Each view carries its Recipe as its tag so the shared click listeners can find it.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.support.EntityListItem;
import de.evlator.landapotheke.ui.util.MetricUtil;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

/**
 * Adapter, der Rezept-Objekte verwaltet.
 */
public final class RecipesAdapter extends BaseAdapter<Recipe> {

	// ---------------------------------------------------------------------------------------------------
	// constructor

	public RecipesAdapter(final CartInfoStore cartInfoStore) {
		super(cartInfoStore);
	}

	@Override
	public int getBridgedItemViewLayoutResource(final int bridgeItemIndex) {
		if (imageMode) {
			return R.layout.item_recipe_tile;
		}
		// Outside image mode the layout depends on the recipe: a null imageUrl selects the
		// no-image row, anything else the row with an image.
		final Recipe recipe = getItem(bridgeItemIndex);
		return (recipe.imageUrl == null) ? R.layout.item_list_entity_item_no_image : R.layout.item_list_entity_item;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Takes the context from the parent and falls back to the recycled view when no parent is
		// given.
		final Context context = (parent == null ? convertView : parent).getContext();

		final Recipe recipe = getItem(position);

		if (imageMode) {
			// popular entity presentation
			View popularView = convertView;

			// create or recycle the item view
			if (popularView == null) {
				popularView = View.inflate(context, R.layout.item_recipe_tile, null);
			}

			// Tilt repeats every four positions as -2, +2, +2, -2 degrees, so position 5 (5 % 4 =
			// 1) leans +2 and position 7 (7 % 4 = 3) leans -2.
			final int rightOrLeft = position % 4;
			if (rightOrLeft == 1 || rightOrLeft == 2) {
				popularView.setRotation(2.0f);
			} else {
				popularView.setRotation(-2.0f);
			}

			// Even positions get 10dp of top padding and odd positions 10dp of bottom padding,
			// which staggers neighbouring tiles vertically.
			if ((position % 2) == 0) {
				popularView.setPadding(0, MetricUtil.dpToPx(10, context), 0, 0);
			} else {
				popularView.setPadding(0, 0, 0, MetricUtil.dpToPx(10, context));
			}

			// One free check drives three things: the background shadow, the buy badge (shown only
			// when not free) and the patch (shown only when free).
			boolean free = recipe.isFree(context, this);

			final View backgroundView = popularView.findViewById(R.id.entity_tile);
			if (backgroundView != null) {
				backgroundView.setBackgroundResource(free ? R.drawable.shadow : R.drawable.shadow_buy);
			}

			final View buyView = popularView.findViewById(R.id.entity_buy);
			if (buyView != null) {
				buyView.setVisibility(free ? View.GONE : View.VISIBLE);
			}

			final View patchView = popularView.findViewById(R.id.entity_patch);
			if (patchView != null) {
				patchView.setVisibility(free ? View.VISIBLE : View.GONE);
			}
			// take the tile view as the item view
			convertView = popularView;
		} else {
			// normal entity presentation
			if (convertView == null) {
				// create entity item view
				EntityListItem entityListItemView = null;
				// The row layout is chosen by imageUrl only when a new view is inflated; a
				// recycled row keeps the layout it was built with.
				if (recipe.imageUrl == null) {
					// overlaying text view mode
					entityListItemView = (EntityListItem) View.inflate(context,
							R.layout.item_list_entity_item_no_image, null);
				} else {
					// text left of imageview mode
					entityListItemView = (EntityListItem) View.inflate(context, R.layout.item_list_entity_item, null);
				}

				// hide image view by default
				final View simpleImageView = entityListItemView.findViewById(R.id.entity_image);
				// The image view starts hidden; it is shown only if something later makes it
				// visible.
				if (simpleImageView != null) {
					simpleImageView.setVisibility(View.GONE);
				}

				// remember as convert view
				convertView = entityListItemView;

				// install special listener shared by all
				convertView.setOnClickListener(ONCLICK_BRIDGE_LISTENER);
			}
		}

		// install (special or generic) listener that always looks for the entity item tag
		convertView.setOnClickListener(ONCLICK_BRIDGE_LISTENER);

		// remember actual entity
		convertView.setTag(recipe);

		// fill in item values
		final TextView entityTextView = (TextView) convertView.findViewById(R.id.entity_text);
		// Recipes flagged isKnown get the "known" text colour and all others the dark text colour.
		// Both branches are set, so a recycled view never keeps the colour of its previous recipe.
		if (entityTextView != null) {
			entityTextView.setText(recipe.name);
			if (recipe.isKnown) {
				entityTextView.setTextColor(context.getResources().getColor(R.color.textcolor_item_known));
			} else {
				entityTextView.setTextColor(context.getResources().getColor(R.color.text_dark));
			}
		}

		final ScaleFitImageView imageView = (ScaleFitImageView) convertView.findViewById(R.id.entity_image);
		if (imageView != null) {
			// Passes in the drawable the recycled view currently holds, so getEntityImage gets
			// that drawable along with the recipe.
			final Drawable image = getEntityImage(context, recipe, imageView.getDrawable());
			imageView.setImageDrawable(image);
		}

		final ImageView arrow = (ImageView) convertView.findViewById(R.id.entity_arrow);
		if (arrow != null) {
			// Free recipes show the green arrow and the others the info button, giving the row a
			// visible hint about payment.
			final boolean isFree = recipe.isFree(context, this);
			arrow.setImageResource(isFree ? R.drawable.arrow_right_green : R.drawable.button_info);
		}

		final ImageView favoriteView = (ImageView) convertView.findViewById(R.id.entity_favorite);
		// The favourite icon carries the recipe as its own tag, so the remove listener knows which
		// recipe to act on without reading the row.
		if (favoriteView != null) {
			favoriteView.setOnClickListener(ONCLICK_FAVORITE_REMOVE_LISTENER);
			favoriteView.setTag(recipe);
		}

		return convertView;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder) {
		// Adds "getrecipes" to the base request URL built by BaseAdapter.
		return builder.appendEncodedPath("getrecipes");
	}

	@Override
	public void update(final Context context, final JSONObject json, final Header header) {
		if (json == null) {
			// nothing
		} else {
			// A response without a "recipes" array passes null on to the base update; a null json
			// leaves the current items as they are.
			update(json.optJSONArray("recipes"), header);
		}
	}

	@Override
	protected Recipe createEntity(final JSONObject jsonObject, final Header header) {
		return new Recipe(jsonObject, header);
	}

	@Override
	protected Recipe[] createEntityArray(final int length) {
		return new Recipe[length];
	}

	/**
	 * Casts the context to MainActivity, so it has to be called with the main activity.
	 */
	public static void showRecipes(final Context context, final EntityFilter filter, final String title) {
		final MainActivity activity = (MainActivity) context;

		// A history entry is pushed only when a title is given.
		if (title != null) {
			// Fügt die angeforderte Seite der History hinzu.
			activity.pushHistoryItem(new HistoryItem<EntityFilter, Void>(HistoryItem.HistoryType.LIST_RECIPES, filter, title));
		}

		if (filter != null) {
			// Builds the tracked page name from the filter. For example, urlParam "category" with
			// value "7" becomes "Category", then "RecipesByCategory", then "RecipesByCategory/7".
			final StringBuilder builder = new StringBuilder(filter.urlParam);
			builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
			builder.insert(0, "RecipesBy");
			builder.append('/');
			builder.append(filter.value);
			Application.trackPageView(activity, builder.toString(), null);
		}

		// The filter is set on the shared instance from AdapterFactory before the grid shows it,
		// so the grid loads the filtered list.
		final RecipesAdapter adapter = AdapterFactory.getInstance(activity).getRecipesAdapter();
		adapter.setFilter(filter);
		activity.showAdapterView(R.layout.view_grid, R.id.view_grid, adapter, true);
	}

	@Override
	protected int getEntityCodePrefix() {
		// Prefix 12 differs from those of the other adapters here (13, 14, 15, 26).
		return 12;
	}

}
