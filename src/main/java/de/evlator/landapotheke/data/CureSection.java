/*
 * Section entity with only the base fields: always free, never known, no cart info, and ordered by
 * ascending id.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;

import org.json.JSONObject;

public final class CureSection extends Entity<CureSection> {

	public CureSection(JSONObject jsonObject, Header header) {
		super(jsonObject, header);
	}

	@Override
	public int compareTo(CureSection another) {
		// Ascending by id, the reverse of Entity's default, so ids 3 and 7 give -4 and 3 sorts
		// first.
		return this.id - another.id;
	}

	@Override
	public boolean isFree(Context context, BaseAdapter<CureSection> adapter) {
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
		return false;
	}
}
