/*
 * Expert entity holding two texts and a known flag from JSON; it is always free and has no cart
 * info.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONObject;

public final class Expert extends Entity<Expert> {

	public String text;
	public String detailText;
	public boolean isKnown;

	public Expert(JSONObject jsonObject, Header header) {
		super(jsonObject, header);
		this.text = JSONUtils.optString(jsonObject, "text");
		this.detailText = JSONUtils.optString(jsonObject, "detailText");
		this.isKnown = JSONUtils.optBoolean(jsonObject, "isKnown");
	}

	@Override
	public boolean update(Expert src) {
		// Only isKnown is refreshed here, so text and detailText keep their values from
		// construction even when a newer copy is applied.
		if (super.update(src)) {
			isKnown = src.isKnown;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isFree(Context context, BaseAdapter<Expert> adapter) {
		return true;
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback adapter) {
		return null;
	}
	
	@Override
	public boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		return true;
	}

	@Override
	public boolean isKnown() {
		return isKnown;
	}
}
