/*
 * Page entity whose display name comes from 'text' when that key is present, overriding name or
 * title. It is always free, never known and has no cart info.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONObject;

public final class Page extends Entity<Page> {

	public static final Page[] EMPTY = new Page[0];
	
	/**
	 * This constructor leaves the target fields at their defaults, OTHER and -1.
	 */
	public EntityDetailType aEntityDetailType = EntityDetailType.OTHER;
	public int aItemId = -1;
	
	public Page(JSONObject jsonObject, Header header) {
		super(jsonObject, header);
	// overwrite name
		String s = JSONUtils.optString(jsonObject, "text");
		if( s!=null ) name = s;
	}

	@Override
	public boolean isFree(Context context, BaseAdapter<Page> adapter) {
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
