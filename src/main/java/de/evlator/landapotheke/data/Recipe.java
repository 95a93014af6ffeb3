/*
 * Recipe entity sorted alphabetically by name and parsed with feature flags, a linked article id,
 * detail text and embedded pages built with the same header. Its public isFree flag skips the cart
 * store check. update replaces every extra field, pages included, once the base update accepts a
 * newer header.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Recipe extends AlphabetSupportEntity<Recipe> {

	public boolean isFree;
	public boolean hasExpert;
	public boolean hasOrders;
	public boolean hasBooktips;
	public boolean isKnown;
	public int articleId;
	public String detailText;
	public Page[] pages = Page.EMPTY;

	public Recipe(JSONObject jsonObject, Header header) {
		super(jsonObject, header);

	// fall back to title
		if (this.name == null) {
			// Reached only when both name and title were absent in the base constructor; optString
			// then gives an empty string, so name is no longer null.
			this.name = jsonObject.optString("title");
		}
		
		this.isFree = jsonObject.optBoolean("isFree");
		this.hasExpert = jsonObject.optBoolean("hasExpert");
		this.hasOrders = jsonObject.optBoolean("hasOrders");
		this.hasBooktips = jsonObject.optBoolean("hasBooktips");
		this.isKnown = jsonObject.optBoolean("isKnown");
		// optInt gives 0 when articleId is absent.
		this.articleId = jsonObject.optInt("articleId");

		final JSONArray jsonArray = jsonObject.optJSONArray("pages");
		// A missing or empty pages array keeps the shared empty array.
		if( jsonArray != null && jsonArray.length() > 0 ) {
			final int length = jsonArray.length();
			this.pages = new Page[length];
			for( int i=0; i<length; ++i ) {
				this.pages[i] = new Page(jsonArray.optJSONObject(i), header);
			}
		}
		
		detailText = JSONUtils.optString(jsonObject, "detailText");
	}

	@Override
	public boolean update(Recipe src) {
		if (super.update(src)) {
			articleId = src.articleId;
			isFree = src.isFree;
			hasExpert = src.hasExpert;
			hasOrders = src.hasOrders;
			hasBooktips = src.hasBooktips;
			pages = src.pages;
			isKnown = src.isKnown;
			detailText = src.detailText;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isFree(Context context, BaseAdapter<Recipe> adapter) {
		// The cart store is queried only when the JSON flag is false.
		return this.isFree || adapter.cartInfoStore.isFreeRecipe(context, id, adapter, null);
	}

	@Override
	public boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		return this.isFree || cartInfoStore.isFreeRecipe(null, id, null, adapter);
	}
	
	@Override
	public boolean isKnown() {
		return isKnown;
	}
	
	@Override
	public CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback adapter) {
		return cartInfoStore.getRecipeInfo(context, id, null, adapter);
	}
}
