/*
 * Lists videos as tiles, refreshes them from the "videos" array of the getvideos response, and
 * opens a chosen video in the main activity. A video is opened in one of two ways. Tapping a tile
 * goes through onShow. showStartPageVideo instead fetches the whole list again through FileCache
 * and lets the nested callback pick out one id. Both ways need a MainActivity context; with any
 * other context nothing is shown. triggerSync makes the footer links clickable and then hands over
 * to the base sync.
 */
package de.evlator.landapotheke.model;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.evlator.landapotheke.FileCache;
import de.evlator.landapotheke.MainActivity;
import de.evlator.landapotheke.data.Entity;
import de.evlator.landapotheke.data.Header;
import de.evlator.landapotheke.data.Video;
import de.evlator.landapotheke.net.NetworkCallback;
import de.evlator.landapotheke.ui.ScaleFitImageView;
import de.evlator.landapotheke.ui.TextView;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideosAdapter extends BaseAdapter<Video> {

	/**
	 * Callback which shows the {@link Video} with the given id once the video list has been loaded.
	 */
	private static class VideoDataTask implements NetworkCallback<JSONObject> {

		Context ctx;
		int id;

		/**
		 * Keeps the context to report into and the video id to search for once the list arrives.
		 */
		public VideoDataTask(final Context context, final int id) {

			ctx = context;
			this.id = id;
		}

		private VideoDataTask() {}

		/**
		 * Assumes the context is a MainActivity; any other context makes the cast throw.
		 */
		@Override
		public void onNetworkDown(final Context context) {

			((MainActivity) context).onNetworkDown();
		}

		@Override
		public void onResult(final JSONObject json, final boolean notModified) {

			// A missing response, or a context that is not a MainActivity, ends in a long error
			// toast. The progress indicator is hidden only when there is a MainActivity to hide
			// it.
			if (null == json || ! (ctx instanceof MainActivity)) {
				Toast.makeText(ctx, "Es ist ein Fehler beim Abfragen der Videoinformationen aufgetreten.", Toast.LENGTH_LONG).show();
				if (ctx instanceof MainActivity) ((MainActivity) ctx).showProgress(false);
				return;
			}

			Video video = null;
			try {
				final Header updateTimestamp = new Header(json);
				final JSONArray array = json.optJSONArray("videos");
				if (array != null && array.length() > 0) {
					// Ids are compared as strings, so id 42 matches an element whose "id" reads
					// "42". The scan runs to the end, so every matching element triggers a show
					// call, and no match shows nothing.
					for (int i = 0, length = array.length(); i < length; i++) {
						final JSONObject jsonElement = array.getJSONObject(i);
						if (null != jsonElement && jsonElement.has("id") && jsonElement.getString("id").equals(String.valueOf(this.id))) {
							video = new Video(jsonElement, updateTimestamp);
							((MainActivity) ctx).onShowVideoClicked(video);
						}
					}
				}
			} catch (JSONException e) {
				// A malformed element ends the scan; the error is only logged.
				Log.e(this, e.getMessage());
			}
		}
	}

	/*
	 * INIT
	 */

	public VideosAdapter(final CartInfoStore store) {

		super(store);
	}

	/*
	 * PUBLIC API
	 */

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final Context context = parent.getContext();
		final Video item = getItem(position);

		if (convertView == null)
			convertView = View.inflate(context, R.layout.item_video_tile, null);

		// Listener and tag are set on every bind, so a recycled tile always carries the item it
		// now shows.
		convertView.setOnClickListener(ONCLICK_BRIDGE_LISTENER);
		convertView.setTag(item);

		TextView textView = (TextView) convertView.findViewById(R.id.entity_text_title);
		if (textView != null) {
			textView.setText(item.name);
		}

		ScaleFitImageView imageView = (ScaleFitImageView) convertView.findViewById(R.id.entity_image);
		if (imageView != null) {
			// The image view's current drawable is passed in along with the item when the tile
			// image is fetched.
			imageView.setImageDrawable(getEntityImage(context, item, imageView.getDrawable()));
		}

		imageView = (ScaleFitImageView) convertView.findViewById(R.id.entity_play);
		if (imageView != null) {
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_play));
		}

		return convertView;
	}

	/*
	 * (non-Javadoc)
	 * @see de.evlator.landapotheke.model.BaseAdapter#getUrlSuffix(android.net.Uri.Builder)
	 */
	@Override
	protected Uri.Builder getUrlSuffix(final Uri.Builder uriBuilder) {

		return uriBuilder.appendEncodedPath("getvideos");
	}

	@Override
	public void update(final Context context, final JSONObject json, final Header updateTimestamp) {

		if (json != null) {
			// A null response leaves the list unchanged; a response without "videos" passes null
			// on to the base update.
			update(json.optJSONArray("videos"), updateTimestamp);
		}
	}

	@Override
	protected Video createEntity(final JSONObject json, final Header updateTimestamp) {

		return new Video(json, updateTimestamp);
	}

	@Override
	protected Video[] createEntityArray(final int size) {

		return new Video[size];
	}

	@Override
	protected void onShow(final Context context, final Entity<Video> item) {

		// The cast to Video relies on the item coming from this adapter's own list.
		if (context instanceof MainActivity) {
			((MainActivity) context).onShowVideoClicked((Video) item);
		}
	}

	@Override
	public void triggerSync(final Context context, final boolean imageMode) {

		// make the links in the video footer clickable
		final View textView = ((Activity) context).findViewById(R.id.text_video_footer);
		if (textView != null && textView instanceof TextView) {

			((TextView) textView).setMovementMethod(LinkMovementMethod.getInstance());
		}

		// The footer links are set up before the base sync on every call, in either image mode.
		super.triggerSync(context, imageMode);
	}

	/**
	 * Load the video list and show the video with the given id. Use this for showing the start page video.
	 * @param context context
	 * @param videoId Video ID
	 */
	public void showStartPageVideo(final Context context, final int videoId) {

		if (context instanceof MainActivity) {
			((MainActivity) context).showProgress(true);
		}

		// The request URL is the resource base URL extended through getUrl, which is the same list
		// the adapter loads itself. The task then searches that list for videoId.
		VideoDataTask task = new VideoDataTask(context, videoId);
		FileCache.getJSONData(context, getUrl(Uri.parse(context.getString(R.string.url_base)).buildUpon()).toString(), buildEntityCode(), task);
	}

	@Override
	protected int getEntityCodePrefix() {

		return 20;
	}
}
