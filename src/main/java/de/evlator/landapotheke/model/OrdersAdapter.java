/*
 * Lists orders together with a second list of booktips that comes in the same response. One sync
 * of `getorders` fills both: the "orders" array goes to this adapter and the "booktips" array to
 * the held booktips adapter. `clear` and the image mode of `triggerSync` are passed on to both.
 * `showList` sets the filter, syncs, switches to the orders layout and binds both list views.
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
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.support.EntityListItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public final class OrdersAdapter extends BaseAdapter<Order>
{
	private final BooktipsAdapter	booktipsAdapter;

	/**
	 * Static label listeners shared by all instances. Each is tied to one label in the orders
	 * layout.
	 */
	private static final BaseAdapter.LabelVisibilityStateAdapter	booktipsStateListener	= new BaseAdapter.LabelVisibilityStateAdapter( R.id.view_orders_booktips_label );
	private static final BaseAdapter.LabelVisibilityStateAdapter	stateListener			= new BaseAdapter.LabelVisibilityStateAdapter( R.id.view_orders_orders_label );

	public OrdersAdapter(final CartInfoStore cartInfoStore, final BooktipsAdapter booktips)
	{
		super( cartInfoStore );
		booktipsAdapter = booktips;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A `convertView` of any other type is discarded and a fresh row is inflated.
		EntityListItem view = (EntityListItem)(convertView instanceof EntityListItem ? convertView : null);
		if( view == null )
		{
			view = (EntityListItem)View.inflate( parent.getContext(), R.layout.item_list_entity_item_no_image, null );
		}

		// setup this instance
		final Order entity = getItem( position );
		// Listener, tag and colour are reset on every bind, because the row may be recycled from
		// another order.
		view.setOnClickListener( ONCLICK_BRIDGE_LISTENER );
		view.setTag( entity );
		view.text.setText( entity.name );
		if( entity.isKnown ) view.text.setTextColor( parent.getContext().getResources().getColor( R.color.textcolor_item_known ) );
		else view.text.setTextColor( parent.getContext().getResources().getColor( R.color.text_dark ) );
		// The image and arrow exist only in some layouts, so each is set only when present. The
		// arrow is green for free orders and an info button otherwise.
		if( view.image != null ) view.image.setImageDrawable( getEntityImage( parent.getContext(), entity, view.image.getDrawable() ) );
		if( view.arrow != null ) view.arrow.setImageResource( entity.isFree( parent.getContext(), this ) ? R.drawable.arrow_right_green : R.drawable.button_info );

		// favorite setup, if view has it
		if( view.favorite != null )
		{
			// The favourite button, when present, removes the tagged order from favourites.
			view.favorite.setOnClickListener( ONCLICK_FAVORITE_REMOVE_LISTENER );
			view.favorite.setTag( entity );
		}

		return view;
	}

	@Override
	protected Uri.Builder getUrlSuffix(Uri.Builder builder)
	{
		return builder.appendEncodedPath( "getorders" );
	}

	@Override
	public void update(final Context context, final JSONObject source, final Header header)
	{
		if( source != null )
		{
			update( source.optJSONArray( "orders" ), header );
			// Booktips come from the same response as the orders, so both lists change together.
			booktipsAdapter.update( source.optJSONArray( "booktips" ), header );
		}
	}

	public void updateWithoutBooktips(final Context context, final JSONObject source, final Header header)
	{
		// Refreshes only the orders and leaves the booktips list as it was.
		if( source != null ) update( source.optJSONArray( "orders" ), header );
	}

	@Override
	protected Order createEntity(final JSONObject entity, final Header header)
	{
		return new Order( Order.Type.ORDER, entity, header );
	}

	@Override
	public void clear()
	{
		super.clear();
		booktipsAdapter.clear();
	}

	@Override
	public void triggerSync(final Context context, final boolean imageMode)
	{
		// must apply image mode also for booktips
		booktipsAdapter.setImageMode( imageMode );
		super.triggerSync( context, imageMode );
	}

	@Override
	protected Order[] createEntityArray(final int size)
	{
		return new Order[ size ];
	}

	public void connectToView(final View view)
	{
		// orders
		AbstractAdapterEntityView listView = (AbstractAdapterEntityView)view.findViewById( R.id.view_orders_orders );
		listView.setOnAdapterEntityViewStateListener( stateListener );
		listView.setAdapter( this );

		// booktips
		listView = (AbstractAdapterEntityView)view.findViewById( R.id.view_orders_booktips );
		listView.setOnAdapterEntityViewStateListener( booktipsStateListener );
		listView.setAdapter( booktipsAdapter );
	}

	@Override
	protected int getEntityCodePrefix()
	{
		return 10;
	}

	public static void showList(final Context context, final EntityFilter filter, final String historyLabel)
	{
		final MainActivity activity = (MainActivity)context;

		// prepare history item
		if( historyLabel != null )
		{
			// History entries here are list entries carrying the filter, so going back can rebuild
			// this list.
			activity.pushHistoryItem( new HistoryItem<EntityFilter, Void>( HistoryItem.HistoryType.LIST_ORDERS, filter, historyLabel ) );
		}

		// track page view
		if( filter != null )
		{
			final StringBuilder sb = new StringBuilder( filter.urlParam );
			// A filter with urlParam "author" and value "x" is tracked as "OrderByAuthor/x".
			sb.setCharAt( 0, Character.toUpperCase( sb.charAt( 0 ) ) );
			sb.insert( 0, "OrderBy" );
			Application.trackPageView( activity, sb.append( '/' ).append( filter.value ).toString(), null );
		}

		// prepare this adapter
		final OrdersAdapter adapter = AdapterFactory.getInstance( activity ).getOrderAdapter();
		adapter.setFilter( filter );

		// sync
		adapter.triggerSync( context, false );

		// switch to orders view
		activity.showView( R.layout.view_orders );

		// update layout views with data
		adapter.connectToView( activity.getContentArea() );
	}
}
