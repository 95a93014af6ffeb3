/*
 * Shows the detail of one expert. The static showDetail starts the flow: it may push a history
 * entry, tracks a page view, opens the expert's web page and points the shared detail adapter at
 * the filter before starting a sync. When the sync returns JSON, update builds the Expert and then
 * updates the MainActivity's history label, tabs and menu. The Context passed to both paths is
 * cast to MainActivity.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Expert;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.ui.navigation.HistoryItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public class ExpertDetailAdapter extends BaseAdapter<Expert> {

    /**
     * Holds the expert from the latest non-null update; each new response replaces it.
     */
    private Expert entity;

    public ExpertDetailAdapter(CartInfoStore cartInfoStore) {
        super(cartInfoStore);
    }

    @Override
    protected Uri.Builder getUrlSuffix(Uri.Builder base) {
        return base.appendEncodedPath("getexpert.json");
    }

    @Override
    public void update(Context context, JSONObject json, Header header) {
        if (json != null) {
            // The cast throws ClassCastException unless the context is a MainActivity.
            MainActivity activity = (MainActivity)context;

            entity = createEntity(json, header);

            activity.updateHistoryStartDetailLabel(entity.name);

            // The tabs are filtered by this expert's id under the "expertId" parameter.
            activity.showTabs(new EntityFilter("expertId", Integer.toString(entity.id)), 0,
                    true, false, false, false, false);

            activity.showMenu(entity);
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

    public static void showDetail(Context context, int entityId) {
        // Passes no label, so this path pushes no history item.
        ExpertDetailAdapter.showDetail(context, EntityFilter.createIdFilter(entityId), null);
    }

    /**
     * Pushes an entity detail to the history stack and shows it
     * @param filter  the entity filter
     * @param label      a custom label (e.g. for "most popular" or something else)
     */
    public static void showDetail(Context context, EntityFilter filter, String label) {
        // A null filter is ignored: nothing is shown, tracked or synced.
        if (filter == null) {
            return;
        }

        MainActivity activity = (MainActivity)context;

        // A history item is added only when a label is given.
        if (label != null) {
            activity.pushHistoryItem(new HistoryItem<>
                    (HistoryItem.HistoryType.DETAIL, filter, label));
        }

        String pageView;
        // The page view name comes from the filter, for example "id"=17 gives "Expert/17" and
        // "category"=3 gives "ExpertByCategory/3". Any other urlParam must be non-empty, or
        // setCharAt(0) throws.
        if (filter.urlParam.equals("id")) {
            pageView = "Expert/" + filter.value;
        }
        else {
            StringBuilder paramBuilder = new StringBuilder(filter.urlParam);
            paramBuilder.setCharAt(0, Character.toUpperCase(paramBuilder.charAt(0)));
            paramBuilder.insert(0, "ExpertBy");
            pageView = paramBuilder.append('/').append(filter.value).toString();
        }
        Application.trackPageView(activity, pageView, null);

        // show the detail url
        Uri.Builder url = Uri.parse(context.getString(R.string.url_base)).buildUpon().appendPath("getexpert");
        activity.showWebView(filter.put(url).toString(), null);

        // adjust the detail adapter's filter and start a sync
        BaseAdapter<?> adapter = AdapterFactory.getInstance(context).getExpertDetailAdapter();
        adapter.setFilter(filter);
        adapter.triggerSync(context, false);
    }

    @Override
    public final String buildEntityCodeFromFilter(EntityFilter filter) {
        StringBuilder res = new StringBuilder();

        String prefix = Integer.toString(getEntityCodePrefix(), Character.MAX_RADIX);

        // The code is the filter's hash in base 36, then '_', then the prefix 22 in base 36 ("m").
        // A hash of 100 gives "2s_m", and a negative hash keeps its '-' sign.
        res.append(Integer.toString(filter.hashCode(), Character.MAX_RADIX))
            .append('_').append(prefix);

        return res.toString();
    }

    @Override
    protected int getEntityCodePrefix() {
        return 22;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
