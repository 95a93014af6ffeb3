/*
 * Special is an entity built from JSON that adds a known flag. It answers its free check and its
 * cart info lookup by passing its id to the special-specific methods of CartInfoStore.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONObject;

public final class Special extends Entity<Special> {

	public boolean isKnown;

	public Special(final JSONObject src, final Header header) {
		super(src, header);

		isKnown = JSONUtils.optBoolean(src, "isKnown");
	}

	@Override
	public boolean update(final Special o) {
		// The flag is copied only when the base update returns true. A rejected update leaves this
		// instance unchanged and reports false.
		if (super.update(o)) {
			isKnown = o.isKnown;
			return true;
		}
		return false;
	}

	// Entity

	@Override
	public boolean isFree(final Context context, final BaseAdapter<Special> adapter) {
		// This overload uses the adapter's store and passes no callback. The other overload passes
		// a callback with a null context and a null adapter.
		return adapter.cartInfoStore.isFreeSpecial(context, id, adapter, null);
	}

	@Override
	public boolean isFree(final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoIsFreeCallback cartInfoIsFreeCallback) {
		return cartInfoStore.isFreeSpecial(null, id, null, cartInfoIsFreeCallback);
	}
	
	@Override
	public CartInfoStore.CartInfo getCartInfo(final Context context, final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoCallback cartInfoCallback) {
	    return cartInfoStore.getSpecialInfo(context, id, null, cartInfoCallback);
	}

    @Override
    public boolean isKnown() {
        return isKnown;
    }
}
