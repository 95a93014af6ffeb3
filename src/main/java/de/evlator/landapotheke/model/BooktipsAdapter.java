/*
 * Lists book-tip orders. triggerSync fetches the getorders path, update reads the response's
 * booktips array into Order entities of type BOOKTIP, and getView draws each order as a text row
 * from its item layout. Rows open through the shared bridge listener. The arrow shows a green
 * arrow for free orders and an info button otherwise, and known orders get the known text color.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Order;
import de.evlator.landapotheke.ui.support.EntityListItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public final class BooktipsAdapter extends BaseAdapter<Order>
{
	public BooktipsAdapter(CartInfoStore cartInfoStore)
	{
		super(cartInfoStore);
	}


	@Override
	protected int getEntityCodePrefix()
	{
		// The base-36 code part for this adapter, so buildEntityCode yields 4 when no filter is
		// set.
		return 4;
	}


	@Override
	protected Uri.Builder getUrlSuffix(Uri.Builder aUrl) {
		return aUrl.appendEncodedPath("getorders");
	}


	@Override
	protected Order[] createEntityArray(int size) {
		return new Order[size];
	}


	@Override
	protected Order createEntity(JSONObject entry, Header header) {
		return new Order(Order.Type.BOOKTIP, entry, header);
	}


	@Override
	public void update(Context context, JSONObject response, Header header) {
		if (response != null) {
			// A response without a booktips array passes null, which empties the list and destroys
			// the cache files of all previous orders.
			this.update(response.optJSONArray("booktips"), header);
		}
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		EntityListItem xItemView = null;

		if (convertView instanceof EntityListItem) {
			xItemView = (EntityListItem) convertView;
		}

		if (xItemView == null) {
			xItemView = (EntityListItem) View.inflate(parent.getContext(), R.layout.item_list_entity_item_no_image, null);
		}

		final Order xData = this.getItem(position);

		xItemView.setOnClickListener(this.ONCLICK_BRIDGE_LISTENER);
		xItemView.setTag(xData);

		// Unlike the shared binder, the name is set without a null fallback, and the known color
		// follows the order's own flag.
		xItemView.text.setText(xData.name);
		if(xData.isKnown){
			xItemView.text.setTextColor(parent.getContext().getResources().getColor(R.color.textcolor_item_known));
		} else {
			xItemView.text.setTextColor(parent.getContext().getResources().getColor(R.color.text_dark));
		}

		if (xItemView.image != null) {
			final Drawable xBMP = this.getEntityImage(parent.getContext(), xData, xItemView.image.getDrawable());
			xItemView.image.setImageDrawable(xBMP);
		}
		if (xItemView.arrow != null) {
			// The free state is checked synchronously on each bind rather than through a cart
			// store callback.
			xItemView.arrow.setImageResource(xData.isFree(parent.getContext(), this) ? R.drawable.arrow_right_green : R.drawable.button_info);
		}

		if (xItemView.favorite != null) {
			xItemView.favorite.setOnClickListener(this.ONCLICK_FAVORITE_REMOVE_LISTENER);
			xItemView.favorite.setTag(xData);
		}

		return xItemView;
	}

}
