package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.landapotheke.data.ArticleSection;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.ui.ScaleFitImageView;

import dalvodex.landapotheke.R;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter class for article sections, the grid of the ARTICLES navigation. A tap on a section
 * opens the list of its articles.
 */
public final class ArticleSectionsAdapter extends BaseAdapter<ArticleSection> {

	public ArticleSectionsAdapter(CartInfoStore cartInfoStore) {
		super(cartInfoStore);

		// this adapter uses a constant (always active) filter
		setFilter(EntityFilter.createIdFilter(1));
	}

	@Override
	protected Uri.Builder getUrlSuffix(Uri.Builder base) {
		return base.appendEncodedPath("getcategories");
	}

	@Override
	public void update(Context context, JSONObject json, Header header) {
		if (json != null) {
			JSONArray array = json.optJSONArray("categories");
			update(array, header);
		}
	}

	/**
	 * Sorts the sections in their own order (ArticleSection.compareTo: descending id).
	 */
	@Override
	protected Entity[] update(Entity[] existing, JSONArray news, Header header) {
		Entity[] result = super.update(existing, news, header);
		if (result != null) {
			Arrays.sort(result);
		}
		return result;
	}

	@Override
	protected ArticleSection createEntity(JSONObject json, Header header) {
		return new ArticleSection(json, header);
	}

	@Override
	protected ArticleSection[] createEntityArray(int size) {
		return new ArticleSection[size];
	}

	@Override
	protected int getEntityCodePrefix() {
		return 3;
	}

	@Override
	public int getBridgedItemViewLayoutResource(int position) {
		return R.layout.item_entity_tile;
	}

	/**
	 * One tile per section: its name and its image.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context comes from the parent, or from the recycled view when there is no parent.
		final Context context = (parent == null ? convertView : parent).getContext();
		final ArticleSection section = getItem(position);

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_entity_tile, null);
		}
		convertView.setOnClickListener(ONCLICK_BRIDGE_LISTENER);
		convertView.setTag(section);

		final TextView text = (TextView) convertView.findViewById(R.id.entity_text);
		if (text != null) {
			text.setText(section.name);
		}

		final ScaleFitImageView image = (ScaleFitImageView) convertView.findViewById(R.id.entity_image);
		if (image != null) {
			image.setImageDrawable(getEntityImage(context, section, image.getDrawable()));
		}

		// sections are always free: no buy marker
		final View buyView = convertView.findViewById(R.id.entity_buy);
		if (buyView != null) {
			buyView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Opens the section's article list; a section has no detail view of its own.
	 */
	@Override
	protected void onShow(Context context, Entity<ArticleSection> section) {
		ArticlesAdapter.showArticleList(context, new EntityFilter("categoryId", Integer.toString(section.id)), section.name);
	}
}
