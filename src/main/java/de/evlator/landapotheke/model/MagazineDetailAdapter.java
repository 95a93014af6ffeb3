/*
 * Loads the contents of one magazine and spreads them over several child list adapters: articles,
 * tip groups, recipes, orders, booktips and experts. `showMagazineDetail` stores the magazine id,
 * switches to the detail layout, binds each list view in that layout to its child adapter, then
 * starts a sync. The sync URL and entity code both use `currentMagazineId`, so the id must be set
 * before `triggerSync`. When the response arrives, `update` passes each JSON array to its child
 * adapter. `onShow` refreshes all of them only when the shown entity is the current magazine.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.Application;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Magazine;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.landapotheke.ui.PaymentDialog;
import de.evlator.landapotheke.ui.navigation.HistoryItem;
import de.evlator.landapotheke.ui.support.MagazineItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public final class MagazineDetailAdapter extends BaseAdapter<Magazine>
{
	/**
	 * The child adapters are passed in by the caller and are only filled and bound here. Each is
	 * attached to its own list view in `connectToView`.
	 */
	private final ArticlesAdapter		articleAdapter;
	private final ExpertsAdapter		expertAdapter;
	private final BooktipsAdapter		booktipsAdapter;
	private final OrdersAdapter			orderAdapter;
	private final RecipesAdapter		recipesAdapter;
	private final TipGroupsAdapter		tipGroupAdapter;
	/**
	 * Chooses which magazine is fetched and feeds the extra entity code prefix. It stays 0 until
	 * `setMagazineId` is called.
	 */
	private int							currentMagazineId;

	/**
	 * These label listeners are static, so every instance shares them. Each one is tied to the
	 * label id of one section of the detail layout.
	 */
	private static final BaseAdapter.LabelVisibilityStateAdapter	articleStateListener	= new BaseAdapter.LabelVisibilityStateAdapter( R.id.magazine_detail_articles_label );
	private static final BaseAdapter.LabelVisibilityStateAdapter	tipGroupStateListener	= new BaseAdapter.LabelVisibilityStateAdapter( R.id.magazine_detail_tipgroups_label );
	private static final BaseAdapter.LabelVisibilityStateAdapter	recipesStateListener	= new BaseAdapter.LabelVisibilityStateAdapter( R.id.magazine_detail_recipes_label );
	private static final BaseAdapter.LabelVisibilityStateAdapter	orderStateListener		= new BaseAdapter.LabelVisibilityStateAdapter( R.id.magazine_detail_orders_label );
	private static final BaseAdapter.LabelVisibilityStateAdapter	booktipsStateListener	= new BaseAdapter.LabelVisibilityStateAdapter( R.id.magazine_detail_booktips_label );
	private static final BaseAdapter.LabelVisibilityStateAdapter	expertStateListener		= new BaseAdapter.LabelVisibilityStateAdapter( R.id.magazine_detail_experts_label );

	public MagazineDetailAdapter(CartInfoStore cartInfoStore, ArticlesAdapter articles, TipGroupsAdapter tipGroup, RecipesAdapter recipe, OrdersAdapter order, BooktipsAdapter booktips, ExpertsAdapter expert)
	{
		super( cartInfoStore );
		articleAdapter = articles;
		tipGroupAdapter = tipGroup;
		recipesAdapter = recipe;
		orderAdapter = order;
		booktipsAdapter = booktips;
		expertAdapter = expert;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder)
	{
		// Builds the request from the current id. For example, id 42 gives
		// `getmagazinecontents?id=42` after whatever base path the builder already holds.
		return builder.appendEncodedPath( "getmagazinecontents" ).appendQueryParameter( "id", Integer.toString( currentMagazineId ) );
	}

	@Override
	protected int getEntityCodePrefixMore()
	{
		// Keys the cached entity code per magazine, so contents for magazine 5 and magazine 6 do
		// not share one code.
		return currentMagazineId;
	}

	@Override
	public void update(final Context context, final JSONObject source, final Header header)
	{
		if( source != null )
		{
			// The magazine itself comes back as a one-element array under "magazine" and fills
			// this adapter's own list.
			update( source.optJSONArray( "magazine" ), header );
			// The guard keeps `getItem(0)` from running on an empty result. The first magazine's
			// name becomes the history label.
			if( super.getCount() > 0 ) ((MainActivity)context).updateHistoryStartDetailLabel( super.getItem( 0 ).name );
			articleAdapter.setImageMode( false );
			articleAdapter.update( source.optJSONArray( "articles" ), header );
			recipesAdapter.setImageMode( false );
			recipesAdapter.update( source.optJSONArray( "recipes" ), header );
			orderAdapter.setImageMode( false );
			booktipsAdapter.setImageMode( false );
			// The orders adapter gets the whole source rather than one array, because its own
			// `update` reads both "orders" and "booktips" from it.
			orderAdapter.update( context, source, header );
			tipGroupAdapter.setImageMode( false );
			tipGroupAdapter.update( source.optJSONArray( "tipgroups" ), header );
			expertAdapter.setImageMode( false );
			expertAdapter.update( source.optJSONArray( "experts" ), header );
		}
	}

	@Override
	protected Magazine createEntity(final JSONObject entity, final Header header)
	{
		return new Magazine( entity, header );
	}

	@Override
	protected Magazine[] createEntityArray(final int size)
	{
		return new Magazine[ size ];
	}

	public int getMagazineId()
	{
		return currentMagazineId;
	}

	public void setMagazineId(final int id)
	{
		currentMagazineId = id;
	}

	public void connectToView(final View view)
	{
		// observe clicks
		final MagazineItem magazine = (MagazineItem)view.findViewById( R.id.magazine_detail_magazine );
		magazine.setOnClickListener( new View.OnClickListener() {
			public void onClick(final View v)
			{
				// The tag is the `Magazine` that was bound to the view. When `isFree` reports
				// true, the click ends here. Otherwise the payment dialog is opened for that
				// magazine.
				final Magazine entity = (Magazine)v.getTag();
				if( entity.isFree( v.getContext(), MagazineDetailAdapter.this ) ) return;

				PaymentDialog.show( v.getContext(), cartInfoStore, MagazineDetailAdapter.this, entity );
			}
		} );
		// Binding this adapter to the magazine item lets the item render the single magazine from
		// this adapter's list.
		magazine.setAdapter( this );

		// articles
		AbstractAdapterEntityView listView = (AbstractAdapterEntityView)view.findViewById( R.id.magazine_detail_articles );
		listView.setOnAdapterEntityViewStateListener( articleStateListener );
		listView.setAdapter( articleAdapter );

		// tip groups
		listView = (AbstractAdapterEntityView)view.findViewById( R.id.magazine_detail_tipgroups );
		listView.setOnAdapterEntityViewStateListener( tipGroupStateListener );
		listView.setAdapter( tipGroupAdapter );

		// orders
		listView = (AbstractAdapterEntityView)view.findViewById( R.id.magazine_detail_orders );
		listView.setOnAdapterEntityViewStateListener( orderStateListener );
		listView.setAdapter( orderAdapter );

		// booktips
		listView = (AbstractAdapterEntityView)view.findViewById( R.id.magazine_detail_booktips );
		listView.setOnAdapterEntityViewStateListener( booktipsStateListener );
		listView.setAdapter( booktipsAdapter );

		// recipes
		listView = (AbstractAdapterEntityView)view.findViewById( R.id.magazine_detail_recipes );
		listView.setOnAdapterEntityViewStateListener( recipesStateListener );
		listView.setAdapter( recipesAdapter );

		// experts
		listView = (AbstractAdapterEntityView)view.findViewById( R.id.magazine_detail_experts );
		listView.setOnAdapterEntityViewStateListener( expertStateListener );
		listView.setAdapter( expertAdapter );
	}

	@Override
	public void clear()
	{
		super.clear();
		articleAdapter.clear();
		expertAdapter.clear();
		orderAdapter.clear();
		recipesAdapter.clear();
		tipGroupAdapter.clear();
	}

	public static final void showMagazineDetail(final Context context, final int magazineId)
	{
		final MainActivity activity = (MainActivity)context;
		// Page views are tracked per id, e.g. "MagazineContentById/42".
		Application.trackPageView( activity, "MagazineContentById/" + Integer.toString( magazineId ), null );

		// The factory supplies one shared detail adapter, so setting the id here changes what
		// every later sync of it fetches.
		final MagazineDetailAdapter detail = AdapterFactory.getInstance( context ).getMagazineDetailAdapter();
		detail.setMagazineId( magazineId );

		// switch to detail view
		activity.showView( R.layout.view_magazine_detail );

		// update layout views with data
		detail.connectToView( ((MainActivity)context).getContentArea() );

		// sync
		detail.triggerSync( context, false );
	}

	@Override
	protected int getEntityCodePrefix()
	{
		// Fixed entity code prefix for magazine contents.
		return 23;
	}

	@Override
	protected void onShow(final Context context, final Entity<Magazine> entity)
	{
		// do we have to update our content
		if( entity.id == currentMagazineId )
		{
			// update all dependant views
			articleAdapter.notifyDataSetChanged();
			expertAdapter.notifyDataSetChanged();
			orderAdapter.notifyDataSetChanged();
			recipesAdapter.notifyDataSetChanged();
			tipGroupAdapter.notifyDataSetChanged();

			notifyDataSetChanged();
		}
	}

	public static final View.OnClickListener MAGAZINE_DETAIL_ONCLICK_LISTENER	= new View.OnClickListener() {
																				public void onClick(final View v)
																				{
																					// The view's context is cast to `MainActivity`, so
																					// the listener only works inside that activity. The
																					// progress indicator is shown before loading starts.
																					final MainActivity context = (MainActivity)v.getContext();
																					context.showProgress( true );
																					final Magazine entity = (Magazine)v.getTag();
																					// The history entry is pushed before the detail is
																					// shown, so going back returns to the list the
																					// magazine was clicked in.
																					context.pushHistoryItem( new HistoryItem<Magazine, Void>( HistoryItem.HistoryType.DETAIL, entity ) );

																					MagazineDetailAdapter.showMagazineDetail( context, entity.id );
																				}
																			};

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// not needed by magazine detail
		return null;
	}
}
