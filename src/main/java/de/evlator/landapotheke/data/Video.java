/*
 * Video is an entity built from JSON for a streamable clip, holding its URL, caster, recording
 * day, description, order and known flag. Videos are always free and have no cart info.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;

import org.json.JSONObject;

public final class Video extends Entity<Video> {

	public String streamUrl;
	public String caster;
	public String recordDay;
	public String description;
	/**
	 * Unlike the other fields, this flag is private and can be read only through isKnown().
	 */
	private boolean isKnown;
	public int sortOrder;

	public Video(final JSONObject src, final Header header) {
		super(src, header);

		caster = src.optString("caster");
		// The recording day is read from the date key.
		recordDay = src.optString("date");
		isKnown = src.optBoolean("isKnown");
		streamUrl = src.optString("url");
		// A missing sortOrder becomes -1.
		sortOrder = src.optInt("sortOrder", -1);
		description = src.optString("description");
	}

	@Override
	public boolean update(final Video o) {
		if (super.update(o)) {
			caster = o.caster;
			recordDay = o.recordDay;
			streamUrl = o.streamUrl;
			isKnown = o.isKnown;
			description = o.description;
			sortOrder = o.sortOrder;

			return true;
		}
		return false;
	}

	// Entity

	@Override
	public boolean isFree(Context context, BaseAdapter<Video> adapter) {
		// Both free overloads return true without touching the store, the adapter or the callback.
		return true;
	}

	@Override
	public boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback cartInfoIsFreeCallback) {
		return true;
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback cartInfoCallback) {
		return null;
	}

	@Override
	public boolean isKnown() {
		return isKnown;
	}
}
