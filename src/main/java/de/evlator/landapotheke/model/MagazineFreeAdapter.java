/*
 * List adapter for the free-content feed. Each row shows one magazine with its image, a buy marker
 * and a list of its free articles. It reuses the parent's `Magazine` creation but reads the
 * "magazines" array from `getfreecontent`. Unlike the parent, it recycles row views.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Magazine;
import de.evlator.landapotheke.ui.support.EntityListItem;
import de.evlator.landapotheke.ui.support.MagazineFreeContentItem;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

public final class MagazineFreeAdapter extends MagazinesAdapter
{
	public MagazineFreeAdapter(final CartInfoStore cartInfoStore)
	{
		super( cartInfoStore );
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Context context = parent.getContext();
		MagazineFreeContentItem view = (MagazineFreeContentItem)convertView;
		// The click listener is attached only when the row is inflated, because it is static. The
		// per-item data travels in the tags set below on every bind.
		if( view == null )
		{
			view = (MagazineFreeContentItem)View.inflate( context, R.layout.item_magazine_free_content, null );
			view.magazineImage.setOnClickListener( MagazineDetailAdapter.MAGAZINE_DETAIL_ONCLICK_LISTENER );
		}

		// setup this instance
		final Magazine entity = getItem( position );
		view.setTag( entity );
		// The buy marker is hidden when `isFree` reports true for this magazine.
		view.findViewById( R.id.item_magazine_buy ).setVisibility( entity.isFree( parent.getContext(), this ) ? View.GONE : View.VISIBLE );

		// label
		view.magazineText.setText( entity.name );

		// image
		view.magazineImage.setImageDrawable( getEntityImage( context, entity, view.magazineImage.getDrawable() ) );
		// The image tag is reset on every bind, so a recycled row opens the magazine it currently
		// shows.
		view.magazineImage.setTag( entity );

		// articles
		view.articleList.removeAllViews();
		for( final Article article : entity.freeArticles )
		{
			// Each article row is freshly inflated, so the known-colour below never carries over
			// from an earlier article.
			final EntityListItem item = (EntityListItem)View.inflate( context, R.layout.item_list_entity_item, null );

			// setup this instance
			item.setOnClickListener( DETAIL_ONCLICK_LISTENER );
			item.setTag( article );
			item.text.setText( article.name );
			if( article.isKnown ) item.text.setTextColor( parent.getContext().getResources().getColor( R.color.textcolor_item_known ) );
			item.image.setImageDrawable( getEntityImage( context, article, item.image.getDrawable() ) );
			item.arrow.setImageResource( R.drawable.arrow_right_green );

			// finally add view
			view.articleList.addView( item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		}

		return view;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder)
	{
		return builder.appendEncodedPath( "getfreecontent" );
	}

	@Override
	public void update(final Context context, final JSONObject source, final Header header)
	{
		if( source != null ) update( source.optJSONArray( "magazines" ), header );
	}

	@Override
	protected int getEntityCodePrefix()
	{
		// Fixed entity code prefix for the free-content list.
		return 21;
	}
}
