package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.TipGroup;
import de.evlator.landapotheke.ui.navigation.HistoryItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

/**
 * Adapter for the tip group list; opening a group shows that group's tips in the grid view.
 */
public final class TipGroupsAdapter extends BaseAdapter<TipGroup> {

	/*
	 * INIT
	 */

	public TipGroupsAdapter(final CartInfoStore cartInfoStore) {

		super(cartInfoStore);
	}

	/*
	 * PUBLIC API
	 */

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		// imageMode picks the list item layout with or without an image; both are filled by the
		// same entity list builder.
		return getEntityListItemView(position, convertView, parent, imageMode ? R.layout.item_list_entity_item : R.layout.item_list_entity_item_no_image);
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.model.BaseAdapter#getUrlSuffix(android.net.Uri.Builder)
	 */
	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder uriBuilder) {

		return uriBuilder.appendEncodedPath("gettipgroups");
	}

	@Override
	public void update(final Context context, final JSONObject json, final Header updateTimestamp) {

		if (json != null) {
			// A null response leaves the list untouched; otherwise the "tipGroups" array is handed
			// to the base update.
			update(json.optJSONArray("tipGroups"), updateTimestamp);
		}
	}

	@Override
	protected TipGroup createEntity(final JSONObject json, final Header updateTimestamp) {

		return new TipGroup(json, updateTimestamp);
	}

	@Override
	protected TipGroup[] createEntityArray(final int size) {

		return new TipGroup[size];
	}

	/**
	 * Show tip group detail view. Use this method to open a tip group detail view from somewhere else.
	 * @param context context of the main activity
	 * @param tipGroupId tip group id
	 * @param title Tip group title
	 */
	public static void showTipGroupDetail(final Context context, final int tipGroupId, final String title) {

		// track change of master view
		final MainActivity activity = (MainActivity) context;
		// Page name is the prefix plus the id, e.g. id 7 is tracked as "TipgroupById/7".
		Application.trackPageView(activity, "TipgroupById/".concat(Integer.toString(tipGroupId)), null);

		// track change of detail view and fill contents
		if (title != null) {
			// Only callers that pass a title add a history entry; the tips are shown either way.
			activity.pushHistoryItem(
					new HistoryItem<Integer, Void>(HistoryItem.HistoryType.LIST_TIPS, Integer.valueOf(tipGroupId), title));
		}

		final TipAdapter tipAdapter = AdapterFactory.getInstance(context).getTipAdapter();
		// The filter must be set before the grid is shown so it lists only this group's tips.
		tipAdapter.setFilter(EntityFilter.createIdFilter(tipGroupId));

		activity.showAdapterView(R.layout.view_grid, R.id.view_grid, tipAdapter, true);
	}

	@Override
	protected void onShow(final Context context, final Entity<TipGroup> item) {

		showTipGroupDetail(context, item.id, item.name);
	}

	@Override
	protected int getEntityCodePrefix() {

		// Each adapter returns its own prefix for buildEntityCode: 19 here, 20 in VideosAdapter.
		return 19;
	}
}
