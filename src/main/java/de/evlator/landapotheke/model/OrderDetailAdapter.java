/*
 * Fetches one order and shows it in the activity rather than in a list. `showDetail` loads the
 * order page in a web view, stores the filter and order type on the shared adapter, and triggers a
 * sync. When the JSON arrives, `update` builds the single `Order` with the stored type and sets
 * the history label, tabs and menu from it. `entityType` must therefore be set before the sync.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Order;
import de.evlator.landapotheke.ui.navigation.HistoryItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public class OrderDetailAdapter extends BaseAdapter<Order>
{
	/**
	 * Holds the last order loaded by `update`. It does not pass through the array-based list
	 * update.
	 */
	private Order		entity;
	private Order.Type	entityType;

	public OrderDetailAdapter(final CartInfoStore cartInfoStore)
	{
		super( cartInfoStore );
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder)
	{
		return builder.appendEncodedPath( "getorder.json" );
	}

	@Override
	public void update(final Context context, final JSONObject source, final Header header)
	{
		if( source != null )
		{
			// prepare entity & update history
			final MainActivity activity = (MainActivity)context;
			// The new `Order` is stored in `entity` and its name becomes the history label in one
			// step.
			activity.updateHistoryStartDetailLabel( (entity = new Order( entityType, source, header )).name );

			// update
			activity.showTabs( null,
					entity.articleId,
					false,
					false,
					false,
					false,
					false );
			activity.showMenu( entity );
		}
	}

	@Override
	protected Order createEntity(final JSONObject entity, final Header header)
	{
		// Entities built through the generic list path get a null type. The typed path is the one
		// in `update`.
		return new Order( null, entity, header );
	}

	@Override
	protected Order[] createEntityArray(final int size)
	{
		return new Order[ size ];
	}

	public static void showDetail(final Context context, final Order.Type type, final int id)
	{
		// Id lookups push no history item, because the history label is null.
		showDetail( context, type, EntityFilter.createIdFilter( id ), null );
	}

	public static void showDetail(final Context context, final Order.Type type, final EntityFilter filter, final String historyLabel)
	{
		// anything to show?
		if( filter == null ) return;

		final MainActivity activity = (MainActivity)context;

		// prepare history item
		if( historyLabel != null ) activity.pushHistoryItem( new HistoryItem<EntityFilter, Void>( HistoryItem.HistoryType.DETAIL, filter, historyLabel ) );

		// track page view
		if( filter.urlParam.equals( "id" ) )
		{
			// An "id" filter with value 7 is tracked as "Order/7". Other filters get the "OrderBy"
			// form built below.
			Application.trackPageView( activity, "Order/" + filter.value, null );
		}
		else
		{
			final StringBuilder sb = new StringBuilder( filter.urlParam );
			// This capitalises the parameter name, so urlParam "author" with value "x" gives
			// "OrderByAuthor/x". An empty urlParam would make `setCharAt` throw.
			sb.setCharAt( 0, Character.toUpperCase( sb.charAt( 0 ) ) );
			sb.insert( 0, "OrderBy" );
			Application.trackPageView( activity, sb.append( '/' ).append( filter.value ).toString(), null );
		}

		// now trigger this url in detail area of activity
		activity.showWebView(
				filter.put( Uri.parse( context.getString( R.string.url_base ) ).buildUpon().appendPath( "getorder" ) ).toString(),
				null );

		// ask adapter to prepare update
		final OrderDetailAdapter adapter = AdapterFactory.getInstance( context ).getOrderDetailAdapter();
		adapter.setFilter( filter );
		adapter.entityType = type;

		// sync
		adapter.triggerSync( context, false );
	}

	@Override
	public final String buildEntityCodeFromFilter(final EntityFilter filter)
	{
		final String entityCodePrefixString = Integer.toString( getEntityCodePrefix(), Character.MAX_RADIX );
		// The code is built from the filter's hash and the prefix, both in base 36. A hash of 100
		// and prefix 24 give "2s_o". A negative hash keeps its minus sign, e.g. "-2s_o".
		return Integer.toString( filter.hashCode(), Character.MAX_RADIX ) + "_" + entityCodePrefixString;
	}

	@Override
	protected int getEntityCodePrefix()
	{
		return 24;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// not implemented
		return null;
	}
}
