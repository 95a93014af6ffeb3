/*
 * Builds the start page from the "startpageObj" array of the "getstartpage" response. Each element
 * becomes a StartPageEntity, and the update override cleans out unusable entries before the base
 * merge. getView draws each entry as a tilted tile. "magazine" entries and nameless "empty"
 * entries use the unpadded item_startpage layout and all others use item_startpage_padded;
 * getBridgedItemViewLayoutResource and getView apply the same rule. The chosen layout id is stored
 * as the view's id, so a recycled view built from the other layout is inflated again.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.StartPageEntity;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.util.MetricUtil;

import dalvodex.landapotheke.R;

import org.json.JSONObject;

/**
 * Adapter, welcher die Startelemente verwaltet.
 */
public final class StartPageAdapter extends BaseAdapter<StartPageEntity> {

	// ---------------------------------------------------------------------------------------------------
	// constructor

	public StartPageAdapter(final CartInfoStore cartInfoStore) {
		super(cartInfoStore);
	}


	@Override
	public int getBridgedItemViewLayoutResource(final int bridgeItemIndex) {
		final StartPageEntity item = getItem(bridgeItemIndex);
		// For example, type "magazine" gives item_startpage, type "empty" with no name gives
		// item_startpage, and type "empty" with a name gives the padded layout.
		return "magazine".equals(item.type) || ("empty".equals(item.type) && item.name == null) ? R.layout.item_startpage
				: R.layout.item_startpage_padded;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final Context context = (parent == null ? convertView : parent).getContext();

		// determine layout to use
		final StartPageEntity startPageEntity = getItem(position);
		final int layout = "magazine".equals(startPageEntity.type)
				|| ("empty".equals(startPageEntity.type) && startPageEntity.name == null) ? R.layout.item_startpage
				: R.layout.item_startpage_padded;

		// create or recycle the item view
		View entityItemView = convertView;
		// The view id records which layout the view came from. A missing view or one from the
		// other layout is inflated fresh, and its id is set to the layout resource.
		if (entityItemView == null || entityItemView.getId() != layout) {
			entityItemView = View.inflate(context, layout, null);
			entityItemView.setId(layout);
			entityItemView.setDrawingCacheEnabled(true);
			entityItemView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		}

		// no click action for empty entities or entities without id
		entityItemView.setOnClickListener((startPageEntity.id != 0 && !"empty".equals(startPageEntity.type)) ? ONCLICK_BRIDGE_LISTENER
				: null);

		// Tiles with id 0 or type "empty" get no click listener. The update override sets id to 0
		// for unsupported types, so those tiles cannot be clicked.
		entityItemView.setTag(startPageEntity);

		// Same tilt cycle as the recipe tiles: positions 0 to 3 lean -2, +2, +2 and -2 degrees.
		final int rightOrLeft = position % 4;
		if (rightOrLeft == 1 || rightOrLeft == 2) {
			entityItemView.setRotation(2.0f);
		} else {
			entityItemView.setRotation(-2.0f);
		}

		// Even positions get 10dp of top padding and odd positions 10dp of bottom padding.
		if ((position % 2) == 0) {
			entityItemView.setPadding(0, MetricUtil.dpToPx(10, context), 0, 0);
		} else {
			entityItemView.setPadding(0, 0, 0, MetricUtil.dpToPx(10, context));
		}

		// the text first
		final View textView = entityItemView.findViewById(R.id.entity_text);
		if (textView != null) {
			// A null name hides the text. Visibility is set in both branches because recycled
			// views may have been hidden before.
			if (startPageEntity.name == null) {
				textView.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView) textView;
				tv.setVisibility(View.VISIBLE);
				tv.setText(startPageEntity.name);
				if (startPageEntity.isKnown) {
					tv.setTextColor(context.getResources().getColor(R.color.textcolor_item_known));
				} else {
					tv.setTextColor(context.getResources().getColor(R.color.text_dark));
				}
			}
		}

		// and set an eventually null image
		final ScaleFitImageView imageView = (ScaleFitImageView) entityItemView.findViewById(R.id.entity_image);
		if (imageView != null) {
			// Without an imageUrl the image is hidden and its drawable cleared, so a recycled tile
			// does not keep the previous entry's picture.
			if (startPageEntity.imageUrl != null) {
				final Drawable image = getEntityImage(context, startPageEntity, imageView.getDrawable());
				imageView.setImageDrawable(image);
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
				imageView.setImageDrawable(null);
			}
		}

		startPageEntity.isFree(context, this);
		return entityItemView;
	}

	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder builder) {
		return builder.appendEncodedPath("getstartpage");
	}

	@Override
	public void update(final Context context, final JSONObject json, final Header header) {
		if (json == null) {
			// nothing to do
		} else {
			update(json.optJSONArray("startpageObj"), header);
		}
	}

	@Override
	protected Entity[] update(final Entity[] entities, Entity[] newEntities) {
		// A null array goes straight to the base update.
		if (newEntities != null) {
			// disable entities with missing or unsupported type, drop entities with nothing to show
			int l = newEntities.length;
			for (int i = 0; i < l; ++i) {
				final StartPageEntity e = (StartPageEntity) newEntities[i];
				// Entries without a type, or with a type that getTaskType maps to -1 (except
				// "video"), get id 0, which makes them unclickable in getView.
				if (e.type == null || (CartInfoStore.getTaskType(e.type) == -1 && !e.type.equals("video"))) {
					e.id = 0;
				}
				// Entries with id 0, no name and no image are dropped. The rest of the array
				// shifts left, and both i and l drop by one so the element moved into slot i is
				// checked next. For example, with [A, B, C] and B invalid at i = 1, C moves to
				// slot 1, l becomes 2, i returns to 0 and then 1 checks C.
				if (e.id == 0 && e.name == null && e.imageUrl == null) {
					// entity not valid, shift the following entries over it
					if (i + 1 < l) {
						System.arraycopy(newEntities, i + 1, newEntities, i, l - i - 1);
					}
					--i;
					--l;
				}
			}
			// shrink the array to the remaining entries
			if (l == 0) {
				newEntities = Entity.EMPTY;
			} else if (l != newEntities.length) {
				final Entity[] removedNulls = new Entity[l];
				System.arraycopy(newEntities, 0, removedNulls, 0, l);
				newEntities = removedNulls;
			}
		}

		// run regular updates
		return super.update(entities, newEntities);
	}

	@Override
	protected StartPageEntity createEntity(final JSONObject jsonObject, final Header header) {
		return new StartPageEntity(jsonObject, header);
	}

	@Override
	protected StartPageEntity[] createEntityArray(final int length) {
		return new StartPageEntity[length];
	}

	@Override
	protected int getEntityCodePrefix() {
		// Prefix 15 differs from those of the other adapters here.
		return 15;
	}

}
