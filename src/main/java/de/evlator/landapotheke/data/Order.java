package de.evlator.landapotheke.data;

import android.content.Context;

import de.evlator.landapotheke.model.BaseAdapter;
import de.evlator.landapotheke.model.CartInfoStore;
import de.evlator.util.JSONUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents an order or booktip.<br />
 */
public final class Order extends Entity<Order> {

	/**
	 * The ordinal order sets sorting: ORDER before BOOKTIP.
	 */
	public enum Type {
		ORDER,
		BOOKTIP,
	}

	public final Type type;
	public final int articleId;
	public String text;
	public String detailText;
	public boolean isKnown;

	/**
	 * Constructs an Order of the given type from a JSON object.
	 * @param type The type of the order (order or booktip).
	 * @param jsonObject The JSON object to read the fields from.
	 * @param header The header of the response.
	 */
	public Order(Type type, JSONObject jsonObject, Header header) {
		super(jsonObject, header);
		this.type = type;
		// A missing articleId becomes 0.
		this.articleId = JSONUtils.getInt(jsonObject, "articleId", 0);
		this.text = JSONUtils.optString(jsonObject, "text");
		this.detailText = JSONUtils.optString(jsonObject, "detailText");
		this.isKnown = JSONUtils.optBoolean(jsonObject, "isKnown");
	}

	/**
	 * Orders of the same type compare by id, typed orders sort before untyped ones,
	 * different types compare by their ordinal.
	 * @param another The object to compare with.
	 */
	@Override
	public int compareTo(Order another) {
		final Type type = this.type;
		final Type otherType = another.type;
		// The same type, or both null, falls back to descending id.
		if (type == otherType) {
			return super.compareTo(another);
		} else if (type != null && otherType == null) {
			return -1;
		} else if (type != null && otherType != null) {
			// Both are non-null here, so it is safe to use another.type.
			return type.ordinal() - another.type.ordinal();
		} else {
			return 1;
		}
	}
	
	@Override
	public String getType() {
	// "booktip" or "order":
		return this.type.toString().toLowerCase(Locale.ENGLISH);
	}

	@Override
	public boolean isFree(Context context, BaseAdapter<Order> adapter) {
		// Always asks the cart store. There is no server-side free flag.
		return adapter.cartInfoStore.isFreeOrder(context, id, adapter, null);
	}

	@Override
	public CartInfoStore.CartInfo getCartInfo(Context context, CartInfoStore cartInfoStore, CartInfoStore.CartInfoCallback adapter) {
		return cartInfoStore.getOrderInfo(context, id, null, adapter);
	}
	
	@Override
	public boolean isKnown() {
		return isKnown;
	}
	
	@Override
	public boolean isFree(CartInfoStore cartInfoStore, CartInfoStore.CartInfoIsFreeCallback adapter) {
		return cartInfoStore.isFreeOrder(null, id, null, adapter);
	}
}
