/*
 * Section entity with only the base fields: always free, never known, no cart info, and ordered by
 * descending id.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;

import org.json.JSONObject;

public final class ArticleSection extends Entity<ArticleSection> {

	public ArticleSection(JSONObject jsonObject, Header header) {
		super(jsonObject, header);
	}

	@Override
	public int compareTo(ArticleSection another) {
		// Descending by id, so ids 3 and 7 give 4 and 7 sorts first; for very large id differences
		// the int subtraction wraps.
		return another.id - this.id;
	}

	@Override
	public boolean isFree(Context context, BaseAdapter<ArticleSection> adapter) {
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
