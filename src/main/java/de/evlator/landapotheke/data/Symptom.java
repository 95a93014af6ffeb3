/*
 * Symptom is an alphabet-supporting entity that adds only a known flag, read from JSON and copied
 * on a successful base update.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONObject;

public final class Symptom extends AlphabetSupportEntity<Symptom> {

	public boolean isKnown;

	public Symptom(final JSONObject src, final Header header) {
		super(src, header);

		isKnown = JSONUtils.optBoolean(src, "isKnown");
	}

	@Override
	public boolean update(final Symptom o) {
		if (super.update(o)) {
			isKnown = o.isKnown;
			return true;
		}
		return false;
	}

	// Entity

	@Override
	public boolean isFree(final Context context, final BaseAdapter<Symptom> adapter) {
		// Symptoms are always free, so neither overload consults the store, the adapter or the
		// callback. getCartInfo returns null because there is no cart entry to resolve.
		return true;
	}

	@Override
	public boolean isFree(final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoIsFreeCallback cartInfoIsFreeCallback) {
		return true;
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(final Context context, final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoCallback cartInfoCallback) {
		return null;
	}

    @Override
    public boolean isKnown() {
        return isKnown;
    }

}
