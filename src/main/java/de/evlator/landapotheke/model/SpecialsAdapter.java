/*
 * Lists topics from the "gettopics" endpoint and builds a Special from each element of the JSON
 * "topics" array. Rows come from the base getEntityListItemView, which uses the image or no-image
 * "undetermined" layout depending on imageMode. Every row then gets DETAIL_ONCLICK_LISTENER as its
 * click handler.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Special;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

/**
 * Adapter, welcher die Themen verwaltet.
 */
public final class SpecialsAdapter extends BaseAdapter<Special> {

	// ---------------------------------------------------------------------------------------------------
	// constructor

	public SpecialsAdapter(final CartInfoStore cartInfoStore) {
		super(cartInfoStore);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// Image mode selects the row with an image, otherwise the no-image row; both are the
		// "undetermined" variants.
		final View itemView = getEntityListItemView(position, convertView, parent, imageMode ? R.layout.item_list_entity_item_undetermined
				: R.layout.item_list_entity_item_no_image_undetermined);

		// install our own onclick action
		itemView.setOnClickListener(DETAIL_ONCLICK_LISTENER);

		return itemView;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder) {
		return builder.appendEncodedPath("gettopics");
	}

	@Override
	public void update(final Context context, final JSONObject json, final Header header) {
		if (json == null) {
			// nothing to do
		} else {
			// A missing "topics" array passes null to the base update.
			update(json.optJSONArray("topics"), header);
		}
	}

	@Override
	protected Special createEntity(final JSONObject jsonObject, final Header header) {
		return new Special(jsonObject, header);
	}

	@Override
	protected Special[] createEntityArray(final int length) {
		return new Special[length];
	}

	@Override
	protected int getEntityCodePrefix() {
		// Prefix 14 differs from those of the other adapters here.
		return 14;
	}

}
