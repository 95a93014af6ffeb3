/*
 * Base for the JSON-backed content entities. It reads id, name (falling back to title) and an
 * image path, which it resolves against the header's prefix and image server. Subclasses supply
 * the free, known and cart lookups and extend update. update replaces fields only from a newer
 * copy with the same id, after clearing this entity's cache. Default ordering is by descending id.
 */
package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.FileCache;
import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public abstract class Entity<T extends Entity<T>> implements Comparable<T> {

	public static final Entity[] EMPTY = new Entity[0];

	public int id;
	public String name;
	public String imageUrl;
	public Header header;

	protected Entity(Header header) {
		this.header = header;
	}

	protected Entity(JSONObject jsonObject, Header header) {
		this.header = header;

		this.id = JSONUtils.getInt(jsonObject, "id", 0);
		this.name = JSONUtils.optString(jsonObject, "name");
		if( this.name==null ) {
			this.name = JSONUtils.optString(jsonObject, "title");
		}
		storeImagePath(JSONUtils.optString(jsonObject, "image"), header);
	}

	protected final void storeImagePath(String image, Header header) {
		if (image == null || image.isEmpty()) {
			this.imageUrl = null;
		} else if (image.startsWith("/") && header.imagePrefix.endsWith("/")) {
			image = image.substring( 1 );
			this.imageUrl = header.imagePrefix + image;
		} else {
			this.imageUrl = header.imagePrefix + image;
		}
	}

	public final boolean hasImage() {
		return this.imageUrl != null && !this.imageUrl.isEmpty();
	}

	public abstract boolean isFree(Context context, BaseAdapter<T> adapter);

	public abstract boolean isKnown();
	
	public abstract CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback adapter);
	
	public abstract boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter);

	public int getFreeLevel(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		return 0;
	}
	
	@Override
	public int compareTo(T another) {
// sort is descending:
		return another.id - this.id;
	}

	/** 
	 * Copies the members to an older Entity with the same ID and older header.<br />
	 * @param src
	 * @return true if a update was performed.
	 */
	public boolean update( T src ) {
		
		// Only a strictly newer header with the same id is applied, and equal timestamps are
		// ignored; the cache for this entity is cleared before its fields change.
		if (this.id == src.id && this.header.lastUpdate < src.header.lastUpdate) {
			FileCache.destroyCache(this);
			this.name = src.name;
			this.imageUrl = src.imageUrl;
			this.header = src.header;
			return true;
		}
		return false;
	}
	
	public File getImagePath(Context context, BaseAdapter<?> adapter) {
		return FileCache.getImage(context, this, adapter);
	}

	public String getImageUrlExpanded() {
		// imageUrl holds only the prefix path, so server 'S/' plus 'medium/a.jpg' gives
		// 'S/medium/a.jpg'.
		if( imageUrl==null||header==null||header.imageServer==null ) return null;
		return header.imageServer + imageUrl;
	}

	public String getType() {
		// Lowercase simple class name, such as 'article' for Article; Order overrides this.
		return getClass().getSimpleName().toLowerCase(Locale.ENGLISH);
	}
}
