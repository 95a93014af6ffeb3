/*
 * Magazine entity parsed from JSON with a title, a publish date and an embedded list of free
 * articles built from the same header. Its free state, free level and cart info all come from the
 * cart store by id, and ordering puts the newest dated issue first.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.Helper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Magazine extends Entity<Magazine> {

	public Date published;
	public Article[] freeArticles = Magazine.EMPTY;

	private static final Article[] EMPTY = new Article[0];

	public Magazine(JSONObject jsonObject, Header header) {
		super(jsonObject, header);
		// Overrides the base name with title; org.json's optString yields an empty string, not
		// null, when title is absent.
		this.name = jsonObject.optString("title");
		// Falls back to the 'src' key when 'image' gave no path.
		if( imageUrl==null ) {
			storeImagePath( jsonObject.optString("src"), header);
		}
		this.published = Helper.parseJsonDate(jsonObject.optString("publishDate"));
		
		final JSONArray jsonArray = jsonObject.optJSONArray("articles");
		if( jsonArray != null && jsonArray.length() > 0 ) {
			final int length = jsonArray.length();
			this.freeArticles = new Article[length];
			for( int i=0; i<length; ++i ) {
				this.freeArticles[i] = new Article(jsonArray.optJSONObject(i), header);
			}
		}
	}

	@Override
	public boolean update(Magazine src) {
		if (super.update(src)) {
			published = src.published;
			return true;
		}
		return false;
	}
	
	@Override
	public int compareTo(Magazine another) {
		// Newest publish date first; magazines without a date follow, by descending id.
		if( this.published!=null && another.published!=null ) return this.published.compareTo(another.published) * -1;
		// Here exactly one date is null and the dated magazine sorts first; when both are null the
		// base descending id order applies.
		return this.published!=another.published ? (this.published!=null ? -1 : 1) : super.compareTo(another);
	}

	@Override
	public boolean isFree(Context context, BaseAdapter<Magazine> adapter) {
		return adapter.cartInfoStore.isFreeMagazine(context, id, adapter, null);
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback adapter) {
		return cartInfoStore.getMagazineInfo(context, id, null, adapter);
	}
	
	@Override
	public boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		return cartInfoStore.isFreeMagazine(null, id, null, adapter);
	}

	@Override
	public int getFreeLevel(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		// The free level is the ordinal of the enum value the store returns.
		return cartInfoStore.getMagazineFreeLevel( id, adapter ).ordinal();
	}
	
	@Override
	public boolean isKnown() {
		return false;
	}
}
