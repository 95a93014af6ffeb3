/*
 * Article entity parsed from JSON: feature flags, two texts, and an image path built from the
 * header's article prefix when that prefix is set. Its private free flag sorts free articles first
 * and skips the cart store's free lookup. update copies the extra fields only after the base
 * update accepts a newer header.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import org.json.JSONObject;

public final class Article extends Entity<Article> {

	public boolean hasExpert;
	public boolean hasRecipes;
	public boolean hasOrders;
	public boolean hasBooktips;
	public boolean isKnown;
	public String text;
	public String detailText;

	/**
	 * Read through compareTo and both isFree methods, which ask the cart store only when this is
	 * false.
	 */
	private boolean isFree;

	public Article(JSONObject jsonObject, Header header) {
		super(jsonObject, header);

		// this is exceptional, the prefix is with the article object
		if( header.articleImagePrefix!=null&&!header.articleImagePrefix.isEmpty() ) {
			final String image = jsonObject.optString("image",null);
			this.imageUrl = (image==null||image.isEmpty()) ? null : header.articleImagePrefix + image;
		}
		
		this.isFree = JSONUtils.optBoolean(jsonObject, "isFree");
		this.hasExpert = JSONUtils.optBoolean(jsonObject, "hasExpert");
		this.hasRecipes = JSONUtils.optBoolean(jsonObject, "hasRecipes");
		this.hasOrders = JSONUtils.optBoolean(jsonObject, "hasOrders");
		this.hasBooktips = JSONUtils.optBoolean(jsonObject, "hasBooktips");
		this.isKnown = JSONUtils.optBoolean(jsonObject, "isKnown");
		this.text = JSONUtils.optString(jsonObject, "text");
		this.detailText = JSONUtils.optString(jsonObject, "detailText");
	}

	@Override
	public int compareTo(Article another) {
		final boolean another_isFree = another.isFree;
		// Free before non-free, so free against non-free returns -1; equal flags fall back to
		// descending id through Entity.
		return (isFree==another_isFree ? super.compareTo(another) : isFree ? -1 : 1);
	}

	@Override
	public boolean update(Article src) {
		// The flags and texts are copied only when super accepted a strictly newer header with the
		// same id.
		if (super.update(src)) {
			isFree = src.isFree;
			hasExpert = src.hasExpert;
			hasRecipes = src.hasRecipes;
			hasOrders = src.hasOrders;
			hasBooktips = src.hasBooktips;
			isKnown = src.isKnown;
			text = src.text;
			detailText = src.detailText;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isFree(Context context, BaseAdapter<Article> adapter) {
		return isFree || adapter.cartInfoStore.isFreeArticle(context, id, adapter, null);
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback adapter) {
		return cartInfoStore.getArticleInfo(context, id, null, adapter);
	}

	@Override
	public boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		return isFree || cartInfoStore.isFreeArticle(null, id, null, adapter);
	}
	
	@Override
	public boolean isKnown() {
		return isKnown;
	}
}
