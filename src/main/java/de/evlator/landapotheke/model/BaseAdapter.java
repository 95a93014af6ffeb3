/*
 * Holds the entities of one list screen and turns server JSON into them. Subclasses supply the URL
 * suffix, the array and entity factories and a code prefix. triggerSync empties the list and hands
 * the built URL and entity code to FileCache. The update overloads merge a new batch with the
 * current data array by id: they keep old instances that report a change, destroy the file cache
 * of entities that vanished, and then notify observers. Row clicks go through show, which opens
 * content types or free entities in the detail view and otherwise opens the payment dialog;
 * getEntityListItemView fills rows and asks the cart store for each row's free level.
 */
package de.evlator.landapotheke.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.evlator.landapotheke.FileCache;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Article;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.EntityDetailType;
import de.evlator.landapotheke.data.EntityFilter;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Recipe;
import de.evlator.landapotheke.data.Special;
import de.evlator.landapotheke.data.StartPageEntity;
import de.evlator.landapotheke.data.Tip;
import de.evlator.landapotheke.data.TipGroup;
import de.evlator.landapotheke.data.Video;
import de.evlator.landapotheke.graphics.BitmapCache;
import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.landapotheke.sqlite.ApoSQLiteHelper;
import de.evlator.landapotheke.ui.AbstractAdapterEntityView;
import de.evlator.landapotheke.ui.ISyncListAdapter;
import de.evlator.landapotheke.ui.PaymentDialog;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.support.EntityListItem;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public abstract class BaseAdapter<T extends Entity<T>> extends android.widget.BaseAdapter implements ISyncListAdapter
{
	/**
	 * Orders entities by ascending id; comparing instead of subtracting keeps large or negative
	 * ids from overflowing the result.
	 */
	protected static final Comparator<Entity> COMPARATOR_BY_ID = new Comparator<Entity>() {

		@Override
		public int compare(Entity lhs, Entity rhs) {
			if (lhs.id < rhs.id) return -1;
			if (lhs.id > rhs.id) return 1;
			return 0;
		}
	};


	/**
	 * Shared with the row callbacks, the payment dialog and both show paths; being final, the
	 * store stays fixed for the adapter's life.
	 */
	public final CartInfoStore cartInfoStore;

	protected BaseAdapter(CartInfoStore cartInfoStore)
	{
		this.cartInfoStore = cartInfoStore;
	}


	/**
	 * Built by the subclass's createEntityArray while the base class is still being constructed,
	 * so that override must not read subclass fields; this zero-length array is reused as the
	 * result of every empty update.
	 */
	protected final T[] EMPTY = this.createEntityArray(0);
	/**
	 * Starts as EMPTY; the update methods replace it with the merged array they return.
	 */
	protected Entity[] data = EMPTY;


	@Override
	public int getCount()
	{
		return this.data.length;
	}


	@Override
	public T getItem(int position)
	{
		return (T)this.data[position];
	}


	/**
	 * Get the item "Entity" assigned to the id.
	 */
	public T getItemById(int id)
	{
		// A linear scan that returns the first entry whose id matches, or null when none does.
		final int size = this.getCount();

		for (int i = 0; i < size; i++) {
			final Entity<?> item = this.getItem(i);

			if (item.id == id) return (T) item;
		}

		return null;
	}

	/**
	 * Counter part for {@link #getItemById(int)}.
	 */
	protected int getItemPosition(Entity<T> entity)
	{
		// Matches by reference, not by id, so a different object with the same id yields -1.
		final int size = this.getCount();

		for (int i = 0; i < size; i++) {
			if (this.getItem(i) == entity) return i;
		}

		return -1;
	}


	/**
	 * Searches by id and skips null slots. With remove set, the found slot is nulled in the
	 * caller's array, so a later search for the same id fails and the slots left non-null are the
	 * entries never matched.
	 */
	protected static <T extends Entity<?>> T findEntityById(Entity[] receivers, int entityId, boolean remove)
	{
		final int size = receivers.length;

		for (int i = 0; i < size; i++) {
			final T entity = (T)receivers[i];

			if ((entity != null) && (entity.id == entityId)) {
				if (remove == true) receivers[i] = null;

				return entity;
			}
		}

		return null;
	}


	@Override
	public long getItemId(int position)
	{
		return this.getItem(position).id;
	}


	/**
	 * Read by isImageSupported to show or hide image views; triggerSync overwrites it before each
	 * load.
	 */
	protected boolean imageMode = true;


	public final void setImageMode(boolean aImageMode)
	{
		this.imageMode = aImageMode;
	}


	/**
	 * Null means no filter: getUrl then adds only the suffix, and buildEntityCode adds no hash
	 * part.
	 */
	protected EntityFilter filter;

	public void setFilter(EntityFilter filter)
	{
		this.filter = filter;
	}

	public EntityFilter getFilter()
	{
		return this.filter;
	}


	public final Uri.Builder getUrl(Uri.Builder aUrl)
	{
		final Uri.Builder xBuilder;

		// The filter adds its parameters after the subclass suffix, so the suffix path is already
		// in the builder.
		if (this.filter == null) {
			xBuilder = this.getUrlSuffix(aUrl);
		} else {
			xBuilder = this.filter.put(this.getUrlSuffix(aUrl));
		}

		return xBuilder;
	}


	abstract protected Uri.Builder getUrlSuffix(Uri.Builder aUrl);
	abstract protected T[] createEntityArray(int size);
	abstract protected T createEntity(JSONObject entry, Header header) throws JSONException;


	public abstract void update(Context context, JSONObject response, Header header);


	/**
	 * Parses each JSON object into a fresh array, which it returns, and merges the same entities
	 * into data: a known id updates the existing instance, and an unknown one is appended by
	 * growing data one slot at a time. Null input returns EMPTY without touching data, and no
	 * observer is notified here.
	 */
	protected T[] updatePartial(JSONArray response, Header header)
	{
		if (response == null) {
			return this.EMPTY;
		}

		final int size = response.length();
		T[] xNewEntities = this.createEntityArray(size);

		try {
			for (int i = 0; i < size; i++) {
				final JSONObject xJSON = response.getJSONObject(i);
				final T xNewEntity = this.createEntity(xJSON, header);

				xNewEntities[i] = xNewEntity;

				if (this.data != null) {
					final T xEntry = findEntityById(this.data, xNewEntity.id, false);

					if (xEntry != null) {
						xEntry.update(xNewEntity);
					} else {
						this.data = Helper.resize(this.data, this.data.length + 1);
						this.data[this.data.length - 1] = xNewEntity;
					}
				}
			}

		} catch (JSONException e) {
			// A parse failure returns EMPTY, while entities merged into data before the failing
			// index stay there.
			Log.e(this, "Cannot parse JSON file.", e);
			xNewEntities = this.EMPTY;
		}

		// The parsed array becomes the list itself only when data was null.
		if (this.data == null) this.data = xNewEntities;

		return xNewEntities;
	}


	/**
	 * Parses the array into a trimmed entity array and merges it with aEntries through
	 * update(Entity[], Entity[]); for example, 5 elements of which 2 are not objects give size 3
	 * and a 3-slot copy.
	 */
	protected Entity[] update(Entity[] aEntries, JSONArray response, Header header)
	{
		Entity[] xNewEntities = this.EMPTY;

		if ((response != null) && (response.length() > 0)) {
			int xSize = response.length();
			xNewEntities = this.createEntityArray(xSize);

			int size = 0;

			for (int i = 0; i < xSize; i++) {
				try {
					// optJSONObject yields null for elements that are not objects, and those are
					// skipped; a JSONException from createEntity drops only that element.
					final JSONObject xJSON = response.optJSONObject(i);

					if (xJSON != null) {
						xNewEntities[size] = this.createEntity(xJSON, header);
						size++;
					}
				} catch (JSONException e) {
					Log.e(this, e);
				}
			}

			// When nothing was parsed the shared EMPTY is used; its length is 0, so the trim below
			// is skipped.
			if (size == 0) xNewEntities = this.EMPTY;
			if (size != xNewEntities.length) {
				final T[] xTrimmed = this.createEntityArray(size);
				System.arraycopy(xNewEntities, 0, xTrimmed, 0, size);
				xNewEntities = xTrimmed;
			}
		}

		final Entity[] xEntries;

		// A null old array is treated as empty, so nothing is matched and no cache is destroyed.
		if (aEntries == null) {
			xEntries = this.EMPTY;

		} else {
			xEntries = aEntries;
		}

		return this.update(xEntries, xNewEntities);
	}


	/**
	 * This method is the counter part to {@link #update(Entity[], JSONArray, Header)}.
	 * It is responsible to replace old, updated {@link Entity}s with their counter parts.
	 */
	protected Entity[] update(Entity[] oldEntries, Entity[] newEntries)
	{
		// Old entries are handled only when the old array is non-empty; otherwise the new array is
		// returned as is.
		if ((oldEntries != null) && (oldEntries.length > 0)) {
			final int xSize = newEntries != null ? newEntries.length : 0;

			for (int i = 0; i < xSize; i++) {
				final Entity xNewEntity = newEntries[i];
				// Removing the match from oldEntries marks it as still present; for example, old
				// ids 1,2,3 and new ids 2,4 leave 1 and 3 in the array for cache destruction.
				final Entity xOldEntity = findEntityById(oldEntries, xNewEntity.id, true);

				if (xOldEntity != null) {
					// When the old instance reports a change after taking the new values, it
					// replaces the new one, so the returned array holds the existing object for
					// that id.
					if (xOldEntity.update(xNewEntity) == true) {
						newEntries[i] = xOldEntity;
					}
				}
			}

			// Each slot still non-null is an entity absent from the new batch, and its cached
			// files are dropped; with null newEntries this is every old entry.
			for (int i = 0; i < oldEntries.length; i++) {
				final Entity xEntity = oldEntries[i];

				if (xEntity != null) {
					FileCache.destroyCache(xEntity);
				}
			}
		}

		if (newEntries != null) {
			Log.i(this, "updated. entity count=" + newEntries.length);

			return newEntries;
		}

		Log.i(this, "updated. entity count=0");
		return this.EMPTY;
	}


	/**
	 * Merges into the current data array in place: matched slots of that array are nulled before
	 * data is replaced by the result, and then observers are notified.
	 */
	protected void update(Entity[] entries)
	{
		this.data = this.update(this.data, entries);
		this.notifyDataSetChanged();
	}


	protected void update(JSONArray response, Header header)
	{
		this.data = this.update(this.data, response, header);

		if (this.data == null) {
			this.data = this.EMPTY;
		}

		this.notifyDataSetChanged();
	}


	@Override
	public void triggerSync(final Context context, boolean aImageMode)
	{
		// Stores the image mode and empties the list before loading, without notifying observers.
		this.imageMode = aImageMode;
		this.clear();

		// The URL is the url_base string plus the subclass suffix and any filter parameters; the
		// entity code from buildEntityCode is passed along with it.
		final Uri.Builder xBuilder  = this.getUrl(Uri.parse(context.getString(R.string.url_base)).buildUpon());
		final String      xURL      = xBuilder.toString();
		final String      xDataCode = this.buildEntityCode();

		FileCache.updateData(this, context, xDataCode, xURL);
	}


	public void clear()
	{
		// Resets to the shared empty array without notifying observers.
		this.data = this.EMPTY;
	}


	/**
	 * A single listener instance shared by every row; the entity comes from the view tag set at
	 * bind time.
	 */
	protected final View.OnClickListener ONCLICK_BRIDGE_LISTENER = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			final Context 	xContext = v.getContext();
			final Entity 	xData    = (Entity) v.getTag();

			// For a tip, the cart store decides whether it is free; a free tip is stored as known
			// under the getTip?id= key and flagged on the object.
			if (xData instanceof Tip) {
				final CartInfoStore xCartInfo   = AdapterFactory.getInstance(xContext).getCartInfoStore();
				final TipAdapter    xTipAdapter = AdapterFactory.getInstance(xContext).getTipAdapter();
				final boolean       xKnown      = xCartInfo.isFreeTip(xContext, xData.id, xTipAdapter, null);
				if (xKnown == true) {
					try {
						ApoSQLiteHelper.GetInstance().setStatusKnown("getTip?id="+xData.id, null);
						((Tip) xData).isKnown = true;

						v.setTag(xData);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// A tip without text is rebuilt from the JSON stored under the lowercase
				// gettip?id= key and replaces the view tag; when no stored JSON exists or parsing
				// throws, the old tag stays.
				if (((Tip) xData).text.isEmpty()) {
					final String xRequest  = "gettip?id=" + xData.id;
					final String xJSONStr  = ApoSQLiteHelper.GetInstance().GetDataDB(xRequest);

					if (xJSONStr.isEmpty() == false) {
						try {
							final JSONObject xJSONObj = new JSONObject(xJSONStr);
							final Header     xHeader  = new Header(xJSONObj);

							v.setTag(new Tip(xJSONObj, xHeader));

						} catch (Throwable t) {
							Log.e(this, t);
						}
					}
				}
			}
			// Reads the tag again so that a rebuilt tip is the one shown; show decides between the
			// detail view and the payment dialog.
			BaseAdapter.this.show(xContext, (Entity) v.getTag());
		}
	};


	/**
	 * Static because it needs no adapter state; the view's context must be a MainActivity, since
	 * the cast is not checked.
	 */
	protected static final View.OnClickListener DETAIL_ONCLICK_LISTENER = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			final Context xContext = v.getContext();
			final Entity  xData    = (Entity) v.getTag();

			((MainActivity) xContext).showDetailView(xData);
		}
	};


	/**
	 * Bound to a row's favorite button; it asks the MainActivity whether to remove the tagged
	 * entity from favorites, using the same unchecked cast.
	 */
	protected final View.OnClickListener ONCLICK_FAVORITE_REMOVE_LISTENER = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			final Context xContext = v.getContext();
			final Entity  xData    = (Entity) v.getTag();

			((MainActivity) xContext).removeFavoritesAsk(xData);
		}
	};


	/**
	 * Returns null for entities without an image. Otherwise it returns the cached bitmap, passing
	 * the view's current drawable as background, or, when the cache yields nothing, a placeholder
	 * chosen by network state.
	 */
	protected <U extends Entity<?>> Drawable getEntityImage(Context context, U entity, Drawable backgroundDrawable)
	{
	 	if (entity.hasImage() == true) {
			final java.io.File xImageFile = entity.getImagePath(context, this);
			// acquire flags as a combined bit mask
			final Drawable xBitmap = BitmapCache
				.getInstance(context.getResources(), context.getMainLooper())
				.acquire(backgroundDrawable, xImageFile, BitmapCache.FLAG_ON_DRAW_QUEUED_PREFRETCH_SIZE);

			if (xBitmap == null) {
				if (NetworkManager.isNetworkUp(context)) {
					return context.getResources().getDrawable(R.drawable.no_image);

				} else {
					return context.getResources().getDrawable(R.drawable.ic_no_image);
				}
			}

			return xBitmap;
		}
		return null;
	}

	/**
	 * Both overloads show or hide the view according to imageMode and report false for a null
	 * view.
	 */
	protected boolean isImageSupported(ScaleFitImageView view) {
		boolean aImageSupported = this.imageMode;

		if (view != null) {
			view.setVisibility(aImageSupported ? View.VISIBLE : View.GONE);
		} else {
			aImageSupported = false;
		}

		return aImageSupported;
	}

	protected boolean isImageSupported(ImageView view) {
		boolean aImageSupported = this.imageMode;

		if (view != null) {
			view.setVisibility(aImageSupported ? View.VISIBLE : View.GONE);
		} else {
			aImageSupported = false;
		}

		return aImageSupported;
	}


	/**
	 * Joins base-36 parts with underscores, outermost first: filter hash, extra prefix, prefix;
	 * for example, prefix 4 and extra prefix 40 with no filter give 14_4.
	 */
	public final String buildEntityCode()
	{
		String xDataCode = Integer.toString(this.getEntityCodePrefix(), Character.MAX_RADIX);

		final int xPrefixMore = this.getEntityCodePrefixMore();
		// A value of -1 from getEntityCodePrefixMore means there is no extra part.
		if (xPrefixMore != -1) {
			xDataCode = Integer.toString(xPrefixMore, Character.MAX_RADIX) + "_" + xDataCode;
		}

		if (this.filter != null) {
			// A negative hash keeps its minus sign in the base-36 text.
			xDataCode = Integer.toString(this.filter.hashCode(), Character.MAX_RADIX) + "_" + xDataCode;
		}

		return xDataCode;
	}

	protected int getEntityCodePrefixMore()
	{
		return -1;
	}

	protected abstract int getEntityCodePrefix();


	public String buildEntityCodeFromFilter(EntityFilter filter)
	{
		return "";
	}


	public long getLastModified()
	{
		return 0;
	}

	/**
	 * The bridge adapter uses this value as the view type and inflates it as a layout, so
	 * subclasses shown through it must return a real layout id.
	 */
	public int getBridgedItemViewLayoutResource(int position) {
		return 0;
	}

	public CartInfoStore getCartInfoStore() {
		return this.cartInfoStore;
	}


	/**
	 * Sets a row's arrow level when the cart store delivers the free level through this callback.
	 */
	protected static class EntityCartInfoCallback implements CartInfoStore.CartInfoIsFreeCallback
	{
		public EntityCartInfoCallback(EntityListItem aItemView, Object aData) {
			this.aItemView = aItemView;
			this.aData = aData;
		}


		// ----------------------------------------------------- OBJECT -------------------------------------------------


		private EntityListItem aItemView;

		/** The entity the row showed when the level was asked for. */
		private Object aData;


		// ----------------------------------------------------- INTERFACE CartInfoIsFreeCallback -----------------------


		@Override
		public void onCartInfoFreeReceived(final CartInfoStore store, CartInfoStore.FreeLevel freeLevel) {
			// An identity check against the current tag leaves a recycled row now bound to another
			// entity alone; the level set is the FreeLevel ordinal.
			if (this.aItemView.getTag() == this.aData) {
				this.aItemView.arrow.setImageLevel(freeLevel.ordinal());
			}
		}

		/**
		 * On failure the arrow keeps the level it was given at bind time.
		 */
		@Override
		public void onCartInfoFreeFailed(final CartInfoStore store) {
			// do nothing.
		}
	}


	/**
	 * Shared row binder for subclasses. It reuses convertView only when it is an EntityListItem,
	 * then rebinds listener, tag, text, image, arrow and favorite on every call, because recycled
	 * rows still hold the previous entity's state.
	 */
	protected View getEntityListItemView(int position, View convertView, ViewGroup parent, int resId)
	{
		EntityListItem xItemView = null;

		if (convertView instanceof EntityListItem) {
			xItemView = (EntityListItem) convertView;
		}

		if (xItemView == null) {
			xItemView = (EntityListItem) View.inflate(parent.getContext(), resId, null);
		}

		final T xData = this.getItem(position);

		xItemView.setOnClickListener(this.ONCLICK_BRIDGE_LISTENER);
		xItemView.setTag(xData);

		if (xItemView.text != null) {
			xItemView.text.setText(Helper.selectNotNull(xData.name, ""));

			boolean xKnown = false;

			// Only TipGroup and Special carry a known flag here; other types always use the normal
			// text color.
			if (xData instanceof TipGroup) {
				xKnown = ((TipGroup) xData).isKnown;
			} else if (xData instanceof Special) {
				xKnown = ((Special) xData).isKnown;
			}

			if (xKnown == true) {
				xItemView.text.setTextColor(parent.getContext().getResources().getColor(R.color.textcolor_item_known));
			} else {
				xItemView.text.setTextColor(parent.getContext().getResources().getColor(R.color.text_dark));
			}
		}

		if (xItemView.image != null) {
			final Drawable xBMP = this.getEntityImage(parent.getContext(), xData, xItemView.image.getDrawable());
			xItemView.image.setImageDrawable(xBMP);
		}

		if (xItemView.arrow != null) {
			// The first call passes no callback and only reads a level that is already known.
			final int xFreeLevel = xData.getFreeLevel(this.cartInfoStore, null);

			if (xFreeLevel == 0) {
				// level not yet known: the callback sets it once it arrives
				xData.getFreeLevel(this.cartInfoStore, new EntityCartInfoCallback(xItemView, xData));
			}

			// A TipGroup at level 0 keeps whatever arrow level the row already had; other entities
			// show level 0 until the callback sets the real level.
			if ((xFreeLevel == 0) && (xData instanceof TipGroup)) {
				Log.i(this, "Imagelevel = 0 undefined, a Tipgroup has an defined level, either free or notfree");
			} else {
				xItemView.arrow.setImageLevel(xFreeLevel);
			}
		}

		if (xItemView.favorite != null) {
			xItemView.favorite.setOnClickListener(this.ONCLICK_FAVORITE_REMOVE_LISTENER);
			xItemView.favorite.setTag(xData);
		}

		return xItemView;
	}


	// ----------------------------------------------------- HELPER --------------------------------------------------


	protected static class LabelVisibilityStateAdapter implements AbstractAdapterEntityView.OnAdapterEntityViewStateListener
	{
		/**
		 * Holds the view id of a label in MainActivity's content area; the label is shown while
		 * the entity view is filled and hidden while it is empty.
		 */
		public LabelVisibilityStateAdapter(int aResId)
		{
			this.aResId = aResId;
		}


		// ----------------------------------------------------- OBJECT -------------------------------------------------


		private int aResId;


		// ----------------------------------------------- INTERFACE OnAdapterEntityViewStateListener -------------------


		@Override
		public void onAdapterEntityViewFilled(AbstractAdapterEntityView view) {
			setVisibility(view.getContext(), LabelVisibilityStateAdapter.this.aResId, View.VISIBLE);
		}


		@Override
		public void onAdapterEntityViewEmpty(AbstractAdapterEntityView view) {
			setVisibility(view.getContext(), LabelVisibilityStateAdapter.this.aResId, View.GONE);
		}


		// ----------------------------------------------------- HELPER --------------------------------------------------


		protected static void setVisibility(Context context, int resId, int visibility) {
			// Outside a MainActivity nothing happens; inside one the label must exist in the
			// content area, because the lookup result is used directly.
			if (context instanceof MainActivity) {
				final View xLabel = ((MainActivity)context).getContentArea().findViewById(resId);
				xLabel.setVisibility(visibility);
			}
		}
	}


	public final void show(Context context, Entity<T> aData)
	{
		// A null entity or id 0 is ignored. The listed content types open without a cost check,
		// and short-circuit evaluation means isFree is consulted only for other types.
		if (aData != null && aData.id != 0) {
			if ((aData instanceof TipGroup)
				|| (aData instanceof StartPageEntity)
				|| (aData instanceof Recipe)
				|| (aData instanceof Article)
				|| (aData instanceof Video)
				|| (aData.isFree(context, this))) {
				this.onShow(context, aData);
			} else {
				PaymentDialog.show(context, this.cartInfoStore, this, aData);
			}
		}
	}


	public void show(Context context, EntityDetailType entityDetailType, int id)
	{
		if (id == 0) return;
		// The id-based path asks the cart store directly with no callback; a non-free id opens the
		// payment dialog instead of the detail view.
		if (!this.cartInfoStore.isFree(context, entityDetailType, id, this, null)) {
			PaymentDialog.show(context, this.cartInfoStore, this, entityDetailType, id);
			return;
		}
		this.onShow(context, entityDetailType, id);
	}

	protected void onShow(Context context, Entity<T> data)
	{
		if (context instanceof MainActivity) {
			// Start page entries of type video play through the videos adapter by id instead of
			// opening a detail view; a context other than MainActivity shows nothing.
			if (data instanceof StartPageEntity && "video".equals(((StartPageEntity) data).type)) {
				AdapterFactory.getInstance(context).getVideosAdapter().showStartPageVideo(context, data.id);
			} else {
				((MainActivity) context).showDetailView(data);
			}
		}
	}


	protected void onShow(Context context, EntityDetailType entityDetailType, int id)
	{
		if (context instanceof MainActivity) {
			((MainActivity) context).showDetailView(entityDetailType, id);
		}
	}
}
