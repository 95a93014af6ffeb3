/*
 * TipGroup is an entity for a group of tips whose free check, free level and cart info are looked
 * up by id through group-specific CartInfoStore methods. Beyond the base fields, the constructor
 * reads only the known flag. Update also copies isBasicKnowledge from the other instance once the
 * base update accepts it.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;

import org.json.JSONObject;

public final class TipGroup extends Entity<TipGroup> {

	public boolean isBasicKnowledge;
	public boolean isKnown;

	public TipGroup(final JSONObject src, final Header header) {
		super(src, header);

		isKnown = src.optBoolean("isKnown");
	}

	@Override
	public boolean update(final TipGroup o) {
		if (super.update(o)) {
			isBasicKnowledge = o.isBasicKnowledge;
			isKnown = o.isKnown;
			return true;
		}
		return false;
	}

	// Entity

	@Override
	public boolean isFree(final Context context, final BaseAdapter<TipGroup> adapter) {
		return adapter.cartInfoStore.isFreeTipGroup(context, id, adapter, null);
	}

	@Override
	public boolean isFree(final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoIsFreeCallback cartInfoIsFreeCallback) {
		return cartInfoStore.isFreeTipGroup(null, id, null, cartInfoIsFreeCallback);
	}
	
	@Override
	public int getFreeLevel(final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoIsFreeCallback cartInfoIsFreeCallback) {
	    // The store returns an enum level, and callers receive its ordinal as an int, so
	    // reordering that enum changes these numbers.
	    return cartInfoStore.getTipGroupFreeLevel(id, cartInfoIsFreeCallback).ordinal();
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(final Context context, final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoCallback cartInfoCallback) {
	    return cartInfoStore.getTipGroupInfo(context, id, null, cartInfoCallback);
    }

    @Override
    public boolean isKnown() {
        return isKnown;
    }

    @Override
    public String getType() {
        // Groups supply no type string, so callers get null.
        return null;
    }
}
