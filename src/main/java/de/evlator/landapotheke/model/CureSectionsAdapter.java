/*
 * Keeps the list of cure sections, read from the "categories" array of the response to the
 * "getcategories" request. A fixed id filter is set when the adapter is built. Each merged result
 * is sorted by id before use.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.data.CureSection;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter class for Cure sections
 */
public final class CureSectionsAdapter extends BaseAdapter<CureSection> {

    public CureSectionsAdapter(CartInfoStore cartInfoStore) {
        super(cartInfoStore);

        // this adapter uses a constant (always active) filter
        setFilter(EntityFilter.createIdFilter(2));
    }

    @Override
    protected Uri.Builder getUrlSuffix(Uri.Builder base) {
        return base.appendEncodedPath("getcategories");
    }

    @Override
    public void update(Context context, JSONObject json, Header header) {
        if (json != null) {
            // optJSONArray gives null when "categories" is missing or is not an array, and that
            // null is passed on to update as it is.
            JSONArray array = json.optJSONArray("categories");
            update(array, header);
        }
    }

    @Override
    protected Entity[] update(Entity[] existing, JSONArray news, Header header) {
        // The base merge runs first; sorting afterwards orders the entries by id, whatever order
        // the server sent them in.
        Entity[] result = super.update(existing, news, header);
        if (result != null) {
            Arrays.sort(result, COMPARATOR_BY_ID);
        }
        return result;
    }

    @Override
    protected CureSection createEntity(JSONObject json, Header header) {
        return new CureSection(json, header);
    }

    @Override
    protected CureSection[] createEntityArray(int size) {
        return new CureSection[size];
    }

    @Override
    protected int getEntityCodePrefix() {
        // Each adapter returns its own prefix: 5 here, 6 in ExpertsAdapter and 22 in
        // ExpertDetailAdapter.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
