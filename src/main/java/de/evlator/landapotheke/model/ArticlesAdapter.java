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
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.support.EntityListItem;
import de.evlator.landapotheke.ui.util.MetricUtil;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

/**
 * Adapter, der Artikel-Objekte verwaltet: tiles in image mode, list rows otherwise. A tap opens
 * the article detail through BaseAdapter.show.
 */
public final class ArticlesAdapter extends BaseAdapter<Article> {

	// ---------------------------------------------------------------------------------------------------
	// constructor

	public ArticlesAdapter(final CartInfoStore cartInfoStore) {
		super(cartInfoStore);
	}

	/**
	 * Must pick the same layout that getView inflates for this item: the tile in image mode,
	 * otherwise the no-image variant exactly when imageUrl is null.
	 */
	@Override
	public int getBridgedItemViewLayoutResource(final int bridgeItemIndex) {
		if (imageMode) {
			return R.layout.item_recipe_tile;
		}
		final Article article = getItem(bridgeItemIndex);
		return (article.imageUrl == null) ? R.layout.item_list_entity_item_no_image : R.layout.item_list_entity_item;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The context comes from the parent, or from the recycled view when there is no parent.
		final Context context = (parent == null ? convertView : parent).getContext();

		final Article article = getItem(position);
		final boolean free = article.isFree(context, this);

		if (imageMode) {
			// tile presentation
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_recipe_tile, null);
			}

			// The same tilt and stagger as the recipe tiles: -2, +2, +2, -2 degrees over four
			// positions, even positions padded at the top and odd ones at the bottom.
			final int rightOrLeft = position % 4;
			convertView.setRotation((rightOrLeft == 1 || rightOrLeft == 2) ? 2.0f : -2.0f);
			if ((position % 2) == 0) {
				convertView.setPadding(0, MetricUtil.dpToPx(10, context), 0, 0);
			} else {
				convertView.setPadding(0, 0, 0, MetricUtil.dpToPx(10, context));
			}

			final View backgroundView = convertView.findViewById(R.id.entity_tile);
			if (backgroundView != null) {
				backgroundView.setBackgroundResource(free ? R.drawable.shadow : R.drawable.shadow_buy);
			}

			final View buyView = convertView.findViewById(R.id.entity_buy);
			if (buyView != null) {
				buyView.setVisibility(free ? View.GONE : View.VISIBLE);
			}

			final View patchView = convertView.findViewById(R.id.entity_patch);
			if (patchView != null) {
				patchView.setVisibility(free ? View.VISIBLE : View.GONE);
			}
		} else if (convertView == null) {
			// list row presentation; the layout is chosen by imageUrl only when the row is created
			final EntityListItem entityListItemView = (EntityListItem) View.inflate(context,
					(article.imageUrl == null) ? R.layout.item_list_entity_item_no_image : R.layout.item_list_entity_item, null);

			// hide image view by default
			final View simpleImageView = entityListItemView.findViewById(R.id.entity_image);
			if (simpleImageView != null) {
				simpleImageView.setVisibility(View.GONE);
			}
			convertView = entityListItemView;
		}

		// the listener always looks for the entity item tag
		convertView.setOnClickListener(ONCLICK_BRIDGE_LISTENER);
		convertView.setTag(article);

		// fill in item values
		final TextView entityTextView = (TextView) convertView.findViewById(R.id.entity_text);
		if (entityTextView != null) {
			entityTextView.setText(article.name);
			if (article.isKnown) {
				entityTextView.setTextColor(context.getResources().getColor(R.color.textcolor_item_known));
			}
		}

		final ScaleFitImageView imageView = (ScaleFitImageView) convertView.findViewById(R.id.entity_image);
		if (imageView != null) {
			final Drawable image = getEntityImage(context, article, imageView.getDrawable());
			imageView.setImageDrawable(image);
		}

		final ImageView arrow = (ImageView) convertView.findViewById(R.id.entity_arrow);
		if (arrow != null) {
			// Free articles show the green arrow, all others the info button.
			arrow.setImageResource(free ? R.drawable.arrow_right_green : R.drawable.button_info);
		}

		final ImageView favoriteView = (ImageView) convertView.findViewById(R.id.entity_favorite);
		if (favoriteView != null) {
			favoriteView.setOnClickListener(ONCLICK_FAVORITE_REMOVE_LISTENER);
			favoriteView.setTag(article);
		}

		return convertView;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder) {
		return builder.appendEncodedPath("getarticles");
	}

	@Override
	public void update(final Context context, final JSONObject json, final Header header) {
		// A null response keeps the current items unchanged.
		if (json != null) {
			update(json.optJSONArray("articles"), header);
		}
	}

	@Override
	protected Article createEntity(final JSONObject jsonObject, final Header header) {
		return new Article(jsonObject, header);
	}

	@Override
	protected Article[] createEntityArray(final int length) {
		return new Article[length];
	}

	/**
	 * Shows the articles the filter selects (e.g. categoryId, expertId or articleId) in the grid.
	 * The context must be a MainActivity; the history entry is added only when a title is given.
	 */
	public static void showArticleList(final Context context, final EntityFilter filter, final String title) {
		final MainActivity activity = (MainActivity) context;

		if (title != null) {
			// Fügt die angeforderte Seite der History hinzu.
			activity.pushHistoryItem(new HistoryItem<EntityFilter, Void>(HistoryItem.HistoryType.LIST_ARTICLES, filter, title));
		}

		if (filter != null) {
			// e.g. urlParam "categoryId" and value 5 give "ArticlesByCategoryId/5".
			final StringBuilder builder = new StringBuilder(filter.urlParam);
			builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
			builder.insert(0, "ArticlesBy");
			builder.append('/');
			builder.append(filter.value);
			Application.trackPageView(activity, builder.toString(), null);
		}

		// The shared articles adapter from the factory gets the filter before the grid is shown.
		final ArticlesAdapter adapter = AdapterFactory.getInstance(activity).getArticlesAdapter();
		adapter.setFilter(filter);
		activity.showAdapterView(R.layout.view_grid, R.id.view_grid, adapter, true);
	}

	@Override
	protected int getEntityCodePrefix() {
		return 2;
	}

}
