/*
 * Ingredient entity sorted alphabetically through its base class and carrying only a known flag.
 * It is always free and has no cart info, and update refreshes the flag once the base update
 * accepts a newer header.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONObject;

public final class Ingredient extends AlphabetSupportEntity<Ingredient> {

	public boolean isKnown;

	public Ingredient(JSONObject jsonObject, Header header) {
		super(jsonObject, header);
		this.isKnown = JSONUtils.optBoolean(jsonObject, "isKnown");
	}

	@Override
	public boolean update(Ingredient src) {
		// The base update returns false for a different id or a header that is not newer, which
		// leaves isKnown unchanged.
		if (super.update(src)) {
			isKnown = src.isKnown;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isFree(Context context, BaseAdapter<Ingredient> adapter) {
		return true;
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback adapter) {
		return null;
	}
	
	@Override
	public boolean isKnown() {
		return isKnown;
	}

	@Override
	public boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		return true;
	}
}
