/*
 * StartPageEntity is a start page item built from JSON. Its type string and id together choose
 * which CartInfoStore entry answers the free check and the cart info lookup. Items sort in
 * ascending order of sortOrder, and update copies the extra fields only after the base update
 * accepts them.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONObject;

public final class StartPageEntity extends Entity<StartPageEntity> {

	public String type;
	public int sortOrder;
	public boolean isKnown;

	public StartPageEntity(final JSONObject src, final Header header) {
		// Only the header goes to the base constructor, so id, name and image are read here from
		// the itemId, description and picture keys, with missing numbers falling back to 0.
		super(header);

		id = JSONUtils.getInt(src, "itemId", 0);
		name = JSONUtils.optString(src, "description");
		storeImagePath(JSONUtils.optString(src, "picture"), header); 
		sortOrder = JSONUtils.getInt(src, "sortOrder", 0);
		type = JSONUtils.optString(src, "type");
		isKnown = src.optBoolean("isKnown");
	}

	@Override
	public boolean update(final StartPageEntity o) {
		if (super.update(o)) {
			sortOrder = o.sortOrder;
			type = o.type;
			isKnown = o.isKnown;
			return true;
		}
		return false;
	}

	// interface Comparable

	@Override
	public int compareTo(final StartPageEntity another) {
		// Orders ascending by sortOrder: an item with 3 compared against one with 5 gives -2, so
		// the item with 3 sorts first.
		return sortOrder - another.sortOrder;
	}

	// Entity

	@Override
	public boolean isFree(final Context context, final BaseAdapter<StartPageEntity> adapter) {
		return adapter.cartInfoStore.isFree(context, type, id, adapter, null);
	}

	@Override
	public boolean isFree(final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoIsFreeCallback cartInfoIsFreeCallback) {
		return cartInfoStore.isFree(null, type, id, null, cartInfoIsFreeCallback);
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(final Context context, final CartInfoStore cartInfoStore, final CartInfoStore.CartInfoCallback cartInfoCallback) {
		return cartInfoStore.getCartInfo(context, type, id, null, cartInfoCallback);
	}

    @Override
    public boolean isKnown() {
        return isKnown;
    }

}
