/*
 * Tip is an entity built from JSON that carries text and a known flag. Its free checks and cart
 * info are resolved by id through the tip-specific CartInfoStore methods.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;

import org.json.JSONObject;

public final class Tip extends Entity<Tip> {

	public String text;
	public boolean isKnown;

	public Tip(final JSONObject src, final Header header) {
		super(src, header);

		// optString and optBoolean return default values instead of throwing when a key is
		// missing, so a sparse source still builds a Tip.
		text = src.optString("text");
		isKnown = src.optBoolean("isKnown");
	}

	@Override
	public boolean update(final Tip o) {
		if (super.update(o)) {
			text = o.text;
			isKnown = o.isKnown;
			return true;
		}
		return false;
	}

	// Entity

	@Override
	public boolean isFree(final Context context, final BaseAdapter<Tip> adapter) {
		// This overload uses the adapter's store and passes no callback. The other overload passes
		// a callback with a null context and a null adapter.
		return adapter.cartInfoStore.isFreeTip(context, id, adapter, null);
	}

	@Override
	public boolean isFree(final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoIsFreeCallback cartInfoIsFreeCallback) {
		return cartInfoStore.isFreeTip(null, id, null, cartInfoIsFreeCallback);
	}
	
	@Override
	public CartInfoStore.CartInfo getCartInfo(final Context context, final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoCallback cartInfoCallback) {
	    return cartInfoStore.getTipInfo(context, id, null, cartInfoCallback);
	}

    @Override
    public boolean isKnown() {
        return isKnown;
    }
}
