/*
 * Lists experts, taken from the "startpageObj" array of the response to the "getexperts" request.
 * getView binds each Expert to an EntityListItem row and reuses recycled rows. Each row and its
 * favorite button carry the Expert as a tag. The shared click listeners use that tag to tell which
 * expert was tapped.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.data.Expert;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.ui.support.EntityListItem;

import dalvodex.landapotheke.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter class for Experts
 */
public final class ExpertsAdapter extends BaseAdapter<Expert> {

    public ExpertsAdapter(CartInfoStore cartInfoStore) {
        super(cartInfoStore);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is; the cast expects every recycled view to be an
        // EntityListItem.
        EntityListItem itemView = (EntityListItem)convertView;
        if (itemView == null) {
            // The row is inflated with no root, so the ListView attaches it.
            itemView = (EntityListItem)View.inflate(parent.getContext(), R.layout.item_list_entity_item_no_image, null);
        }

        Expert entity = getItem(position);

        itemView.setOnClickListener(ONCLICK_BRIDGE_LISTENER);
        // The shared click listener reads the tag to find which expert this row shows.
        itemView.setTag(entity);

        // set the text (and the color)
        itemView.text.setText(entity.name);
        // Both branches set a color, so a recycled row never keeps the color of the expert it
        // showed before.
        if (entity.isKnown) {
            itemView.text.setTextColor(parent.getContext()
                    .getResources().getColor(R.color.textcolor_item_known));
        } else {
            itemView.text.setTextColor(parent.getContext()
                    .getResources().getColor(R.color.text_dark));
        }

        // set image, if any
        if (itemView.image != null) {
            // The image view is optional in the layout; its current drawable is handed to
            // getEntityImage with the expert.
            itemView.image.setImageDrawable(getEntityImage(parent.getContext(), entity, itemView.image.getDrawable()));
        }

        // set the arrow image
        if (itemView.arrow != null) {
            // Free experts get the green arrow and all others the info button.
            itemView.arrow.setImageResource(entity.isFree(parent.getContext(), this)
                    ? R.drawable.arrow_right_green
                    : R.drawable.button_info);
        }

        // and the click listener for favorite, if any
        if (itemView.favorite != null) {
            // The favorite button gets the shared remove listener, tagged with the same expert as
            // the row.
            itemView.favorite.setOnClickListener(ONCLICK_FAVORITE_REMOVE_LISTENER);
            itemView.favorite.setTag(entity);
        }

        return itemView;
    }

    @Override
    protected Uri.Builder getUrlSuffix(Uri.Builder base) {
        return base.appendEncodedPath("getexperts");
    }

    @Override
    public void update(Context context, JSONObject json, Header header) {
        if (json != null) {
            // optJSONArray gives null when "startpageObj" is missing or is not an array; that null
            // is passed straight to update.
            JSONArray array = json.optJSONArray("startpageObj");
            update(array, header);
        }
    }

    @Override
    protected Expert createEntity(JSONObject json, Header header) {
        return new Expert(json, header);
    }

    @Override
    protected Expert[] createEntityArray(int size) {
        return new Expert[size];
    }

    @Override
    protected int getEntityCodePrefix() {
        // 6 keeps this adapter's codes apart from CureSectionsAdapter (5) and ExpertDetailAdapter
        // (22).
        return 6;
    }
}
