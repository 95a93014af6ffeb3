/*
 * Lists natural-cosmetics recipes alphabetically, with a letter header above the first entry of
 * each letter. After the base update builds the entities, `update` marks the first entity of each
 * chapter. `getView` then shows or hides the header from that mark. Data comes from the "recipes"
 * array of the `getnaturalcosmetics` response.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.landapotheke.data.AlphabetSupportEntity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Recipe;

import dalvodex.landapotheke.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NaturalCosmeticsAdapter extends BaseAdapter<Recipe>
{
	public NaturalCosmeticsAdapter(final CartInfoStore cartInfoStore)
	{
		super( cartInfoStore );
	}

	public View getView(int position, View convertView, final ViewGroup parent)
	{
		View group = convertView;

		// inflate fresh layout if needed
		if( convertView == null ) // no instance at hand
		{
			group = View.inflate( parent.getContext(), R.layout.item_list_entity_alphabet, null );
			// The bridge listener is set only on fresh views. The tag set below tells it which
			// entity a recycled view now shows.
			group.setOnClickListener( ONCLICK_BRIDGE_LISTENER );
		}

		// setup this instance
		final AlphabetSupportEntity entity = getItem( position );
		group.setTag( entity );

		// maybe header
		final TextView header = (TextView)group.findViewById( R.id.entity_header );
		if( header != null )
		{
			if( entity.alphabetChapterFirst )
			{
				header.setVisibility( View.VISIBLE );
				// The header shows the name's first character, e.g. "Aloe gel" gives "A". This
				// requires a non-empty name.
				header.setText( Character.toString( entity.name.charAt( 0 ) ) );
			}
			else header.setVisibility( View.GONE );
		}

		// label, color if known
		final TextView text = (TextView)group.findViewById( R.id.entity_text );
		if( text != null )
		{
			text.setText( entity.name );
			// Both branches set a colour because recycled views would otherwise keep the
			// known-colour of an earlier row. The cast is needed because `isKnown` belongs to
			// `Recipe`, not `AlphabetSupportEntity`.
			if( ((Recipe)entity).isKnown ) text.setTextColor( parent.getContext().getResources().getColor( R.color.textcolor_item_known ) );
			else text.setTextColor( parent.getContext().getResources().getColor( R.color.text_dark ) );
		}

		// finally setup arrow icon
		final ImageView arrow = (ImageView)group.findViewById( R.id.entity_arrow );
		// A free entry gets the green arrow, and any other gets the info button.
		if( arrow != null ) arrow.setImageResource( entity.isFree( parent.getContext(), this ) ? R.drawable.arrow_right_green : R.drawable.button_info );

		return group;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder)
	{
		return builder.appendEncodedPath( "getnaturalcosmetics" );
	}

	@Override
	public void update(final Context context, final JSONObject source, final Header header)
	{
		if( source != null ) update( source.optJSONArray( "recipes" ), header );
	}

	@Override
	protected Entity[] update(final Entity[] oldItems, final JSONArray source, final Header header)
	{
		// Chapter flags are computed on the fresh array returned by the base update, so they match
		// the new order of items.
		return AlphabetSupportEntity.markChapterFirst( super.update( oldItems, source, header ) );
	}

	@Override
	protected Recipe createEntity(final JSONObject entity, final Header header)
	{
		return new Recipe( entity, header );
	}

	@Override
	protected Recipe[] createEntityArray(final int size)
	{
		return new Recipe[ size ];
	}

	@Override
	protected int getEntityCodePrefix()
	{
		// Fixed entity code prefix for the natural-cosmetics list.
		return 9;
	}
}
