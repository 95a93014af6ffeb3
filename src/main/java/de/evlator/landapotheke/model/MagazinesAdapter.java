/*
 * Base list adapter for magazine overviews, filled from the "images" array returned by
 * `getmagazines`. Rows alternate between right and left layouts. A tap opens the magazine detail
 * through `MagazineDetailAdapter`'s shared listener.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Magazine;
import de.evlator.landapotheke.ui.support.MagazineItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public class MagazinesAdapter extends BaseAdapter<Magazine>
{
	public MagazinesAdapter(final CartInfoStore cartInfoStore)
	{
		super( cartInfoStore );
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Context context = parent.getContext();
		// always inflate, layout alternates between right and left
		final MagazineItem view = (MagazineItem)View.inflate( context, position % 2 == 0 ? R.layout.item_magazine_right : R.layout.item_magazine_left, null );

		// setup this instance
		final Magazine entity = getItem( position );
		view.setTag( entity );
		view.findViewById( R.id.item_magazine_buy ).setVisibility( entity.isFree( parent.getContext(), this ) ? View.GONE : View.VISIBLE );

		// label
		view.text.setText( entity.name );

		// image
		if( isImageSupported( view.image ) )
		{
			view.image.setImageDrawable( getEntityImage( context, entity, view.image.getDrawable() ) );
			view.image.setTag( entity );
		}

		// setup onclick
		view.setOnClickListener( MagazineDetailAdapter.MAGAZINE_DETAIL_ONCLICK_LISTENER );

		return view;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder)
	{
		return builder.appendEncodedPath( "getmagazines" );
	}

	@Override
	public void update(final Context context, final JSONObject source, final Header header)
	{
		if( source != null ) update( source.optJSONArray( "images" ), header );
	}

	@Override
	protected final Magazine createEntity(final JSONObject entity, final Header header)
	{
		return new Magazine( entity, header );
	}

	@Override
	protected final Magazine[] createEntityArray(final int size)
	{
		return new Magazine[ size ];
	}

	@Override
	protected int getEntityCodePrefix()
	{
		// Fixed entity code prefix for the magazine list.
		return 8;
	}
}
