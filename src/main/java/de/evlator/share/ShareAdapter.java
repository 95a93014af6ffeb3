package de.evlator.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import de.evlator.landapotheke.net.NetworkManager;
import de.evlator.util.Log;

import dalvodex.landapotheke.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands shared content to its target through intents. External types (e-mail, device, WhatsApp)
 * get a send intent in a chooser, with the share picture saved to a file and passed as a stream
 * through the FileProvider "&lt;package&gt;.fileprovider". Facebook and Twitter get their public
 * web share page, opened with a view intent; nothing signs in to them. The activity overrides the
 * three callbacks, which always run on the UI thread.
 */
public abstract class ShareAdapter {
	private static final String FACEBOOK_SHARE_URL = "https://www.facebook.com/sharer/sharer.php";
	private static final String TWITTER_SHARE_URL = "https://twitter.com/intent/tweet";
	private static final String WHATSAPP_PACKAGE = "com.whatsapp";
	private static final String PICTURE_DIR = "share";

	protected Activity aActivity;

	/**
	 * The share picture written last; it is deleted when the next one is written and when the
	 * activity is destroyed.
	 */
	private File aTmpPicture;
	/**
	 * The running share; only one runs at a time.
	 */
	private ShareTask aTask;
	/**
	 * An intent that was ready while the activity was stopped; onActivityStart starts it.
	 */
	private Intent aPendingIntent;
	private boolean aStarted;
	private boolean aDestroyed;

	public ShareAdapter(Activity aActivity) {
		this.aActivity = aActivity;
	}

	/**
	 * Called when a share begins. Its end is reported by onShareProgressFinished or onShareFailed.
	 */
	public abstract void onShareProgressStarted();

	/**
	 * Called after the content was handed to its target. The message is null when there is
	 * nothing to tell the user.
	 */
	public abstract void onShareProgressFinished(String message);

	/**
	 * Called when nothing was shared. isNetworkError is true when the target needs the network and
	 * none is up; the user may then try again.
	 */
	public abstract void onShareFailed(String message, boolean isNetworkError);

	/**
	 * Nothing of a share survives the activity, so the saved state is not read.
	 */
	public void onActivityCreate(Bundle aSavedInstanceState) {
		aDestroyed = false;
	}

	/**
	 * Starts an intent that became ready while the activity was stopped.
	 */
	public void onActivityStart() {
		aStarted = true;
		if (aPendingIntent != null) {
			Intent aIntent = aPendingIntent;
			aPendingIntent = null;
			startIntent(aIntent);
		}
	}

	public void onActivityStop() {
		aStarted = false;
	}

	/**
	 * Drops a running share without reporting it and deletes the last share picture.
	 */
	public void onActivityDestroy() {
		aDestroyed = true;
		aStarted = false;
		aPendingIntent = null;
		if (aTask != null) {
			aTask.cancel(false);
			aTask = null;
		}
		deleteTmpPicture();
	}

	/**
	 * Whether an app on the device takes the type's intent. Google+ is closed, so it is never
	 * available.
	 */
	public static boolean isShareTypeAvailable(Context aContext, ShareType aShareType) {
		if (aContext == null || aShareType == null || aShareType == ShareType.GOOGLEPLUS)
			return false;
		Intent aIntent = isExternal(aShareType) ? createSendIntent(aShareType, false) : new Intent(Intent.ACTION_VIEW, Uri.parse(getWebShareUrl(aShareType)));
		return !aContext.getPackageManager().queryIntentActivities(aIntent, 0).isEmpty();
	}

	/**
	 * External types are shared by a send intent: their text carries the link, they get the
	 * picture as a file and show no share overlay.
	 */
	public static boolean isExternal(ShareType aShareType) {
		return aShareType == ShareType.EMAIL || aShareType == ShareType.DEVICE || aShareType == ShareType.WHATSAPP;
	}

	/**
	 * The logo the share overlay shows. Only Twitter opens the overlay, so the other types have
	 * none and get null.
	 */
	public static Drawable getShareTypeDrawable(Context aContext, ShareType aShareType) {
		if (aShareType == ShareType.TWITTER)
			return aContext.getResources().getDrawable(R.drawable.share_logo_twitter, aContext.getTheme());
		return null;
	}

	/**
	 * Returns null when there is no type or nothing to share (no text, link or picture).
	 */
	public ShareContext createShareContext(Context aContext, ShareType aShareType, String aTitle, String aText, String aDetailText, Bitmap aPicture, String aPictureUrl, String aExternalLink, boolean aForgetLogin) {
		if (aShareType == null || ((aText == null || aText.length() == 0) && aExternalLink == null && aPicture == null))
			return null;

		ShareContext aShareContext = new ShareContext();
		aShareContext.shareType = aShareType;
		aShareContext.title = aTitle;
		aShareContext.text = aText;
		aShareContext.detailText = aDetailText;
		aShareContext.picture = aPicture;
		aShareContext.pictureUrl = aPictureUrl;
		aShareContext.externalLink = aExternalLink;
		aShareContext.forgetLogin = aForgetLogin;
		aShareContext.adapter = this;
		return aShareContext;
	}

	/**
	 * Starts the share and returns at once. The picture of an external type is written in the
	 * background; the intent is then started on the UI thread and the result reported through the
	 * callbacks. A null context, as createShareContext may give, fails without a message.
	 */
	public void share(Context aContext, ShareContext aShareContext) {
		onShareProgressStarted();

		if (aShareContext == null) {
			onShareFailed(null, false);
			return;
		}
		if (!isShareTypeAvailable(aContext, aShareContext.shareType)) {
			onShareFailed("Es wurde keine App zum Teilen gefunden.", false);
			return;
		}
		if (!isExternal(aShareContext.shareType) && !NetworkManager.isNetworkUp(aContext)) {
			onShareFailed("Ihre Internetverbindung scheint deaktiviert zu sein.", true);
			return;
		}

		if (aTask != null)
			aTask.cancel(false);
		aTask = new ShareTask(aContext.getApplicationContext(), aShareContext);
		aTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * A send intent for an external type, without content. E-mail asks for the mail type, which
	 * only mail apps take; WhatsApp is addressed by its package.
	 */
	private static Intent createSendIntent(ShareType aShareType, boolean aWithPicture) {
		Intent aIntent = new Intent(Intent.ACTION_SEND);
		if (aShareType == ShareType.EMAIL) {
			aIntent.setType("message/rfc822");
		} else {
			aIntent.setType(aWithPicture ? "image/png" : "text/plain");
			if (aShareType == ShareType.WHATSAPP)
				aIntent.setPackage(WHATSAPP_PACKAGE);
		}
		return aIntent;
	}

	private static String getWebShareUrl(ShareType aShareType) {
		return aShareType == ShareType.FACEBOOK ? FACEBOOK_SHARE_URL : TWITTER_SHARE_URL;
	}

	/**
	 * The intent that hands the content on. External types: a chooser around a send intent with
	 * subject, text (the link appended when the text does not hold it yet) and the picture as
	 * stream. Facebook: its share page with the link as u and the text as quote. Twitter: its
	 * tweet page with text and url.
	 */
	private static Intent createShareIntent(ShareContext aShareContext, Uri aPictureUri) {
		String aText = aShareContext.text;
		String aLink = aShareContext.externalLink;

		if (isExternal(aShareContext.shareType)) {
			if (aLink != null && (aText == null || !aText.contains(aLink)))
				aText = aText != null && aText.length() != 0 ? aText + "\n\n" + aLink : aLink;

			Intent aIntent = createSendIntent(aShareContext.shareType, aPictureUri != null);
			if (aShareContext.title != null)
				aIntent.putExtra(Intent.EXTRA_SUBJECT, aShareContext.title);
			if (aText != null)
				aIntent.putExtra(Intent.EXTRA_TEXT, aText);
			if (aPictureUri != null) {
				aIntent.putExtra(Intent.EXTRA_STREAM, aPictureUri);
				aIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			return Intent.createChooser(aIntent, aShareContext.shareType == ShareType.EMAIL ? "Per E-Mail teilen" : "Teilen");
		}

		Uri.Builder aUrl = Uri.parse(getWebShareUrl(aShareContext.shareType)).buildUpon();
		if (aShareContext.shareType == ShareType.FACEBOOK) {
			if (aLink != null)
				aUrl.appendQueryParameter("u", aLink);
			if (aText != null)
				aUrl.appendQueryParameter("quote", aText);
		} else {
			if (aText != null)
				aUrl.appendQueryParameter("text", aText);
			if (aLink != null)
				aUrl.appendQueryParameter("url", aLink);
		}
		return new Intent(Intent.ACTION_VIEW, aUrl.build());
	}

	/**
	 * Writes the picture as PNG into the share folder of the external cache (the app cache when
	 * there is no external storage) and returns its content URI. Returns null when it cannot be
	 * written or the FileProvider does not cover it; the share then goes on without the picture.
	 */
	private static Uri savePicture(Context aContext, ShareContext aShareContext) {
		File aBase = aContext.getExternalCacheDir();
		if (aBase == null)
			aBase = aContext.getCacheDir();
		File aDir = new File(aBase, PICTURE_DIR);
		File aFile = new File(aDir, "share_" + System.currentTimeMillis() + ".png");

		OutputStream aOut = null;
		try {
			if (!aDir.isDirectory() && !aDir.mkdirs())
				throw new IOException("cannot create " + aDir);
			aOut = new FileOutputStream(aFile);
			if (!aShareContext.picture.compress(Bitmap.CompressFormat.PNG, 100, aOut))
				throw new IOException("cannot write " + aFile);
			aOut.close();
			aOut = null;
			aShareContext.tmpPicture = aFile;
			aShareContext.pictureFile = aFile;
			return FileProvider.getUriForFile(aContext, aContext.getPackageName() + ".fileprovider", aFile);
		} catch (IOException e) {
			Log.e(ShareAdapter.class, e);
		} catch (IllegalArgumentException e) {
			Log.e(ShareAdapter.class, "no FileProvider for " + aFile, e);
		} finally {
			if (aOut != null) {
				try {
					aOut.close();
				} catch (IOException e) {
					Log.e(ShareAdapter.class, e);
				}
			}
		}
		return null;
	}

	private void deleteTmpPicture() {
		if (aTmpPicture != null) {
			if (!aTmpPicture.delete())
				Log.d(this, ".deleteTmpPicture() could not delete " + aTmpPicture);
			aTmpPicture = null;
		}
	}

	/**
	 * Starts the intent from the activity, or keeps it for onActivityStart while the activity is
	 * stopped.
	 */
	private void startIntent(Intent aIntent) {
		if (!aStarted) {
			aPendingIntent = aIntent;
			return;
		}
		try {
			aActivity.startActivity(aIntent);
			onShareProgressFinished(null);
		} catch (ActivityNotFoundException e) {
			Log.e(this, e);
			onShareFailed("Es wurde keine App zum Teilen gefunden.", false);
		}
	}

	/**
	 * Writes the picture of an external type in the background and starts the share intent on the
	 * UI thread.
	 */
	private final class ShareTask extends AsyncTask<Void, Void, Uri> {
		private final Context aContext;
		private final ShareContext aShareContext;

		ShareTask(Context aContext, ShareContext aShareContext) {
			this.aContext = aContext;
			this.aShareContext = aShareContext;
		}

		@Override
		protected Uri doInBackground(Void... aParams) {
			if (isExternal(aShareContext.shareType) && aShareContext.picture != null && !aShareContext.picture.isRecycled())
				return savePicture(aContext, aShareContext);
			return null;
		}

		/**
		 * A share replaced by a newer one or dropped by onActivityDestroy leaves no picture behind.
		 */
		@Override
		protected void onCancelled(Uri aPictureUri) {
			if (aShareContext.tmpPicture != null && !aShareContext.tmpPicture.delete())
				Log.d(ShareAdapter.this, ".onCancelled() could not delete " + aShareContext.tmpPicture);
		}

		@Override
		protected void onPostExecute(Uri aPictureUri) {
			if (aTask == this)
				aTask = null;
			if (aDestroyed) {
				onCancelled(aPictureUri);
				return;
			}
			if (aShareContext.tmpPicture != null) {
				deleteTmpPicture();
				aTmpPicture = aShareContext.tmpPicture;
			}
			startIntent(createShareIntent(aShareContext, aPictureUri));
		}
	}
}
