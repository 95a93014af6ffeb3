/*
 * Turns a received push message into a system notification. onHandleIntent reads the MessageText
 * and imageUrl extras and, when a text is present, starts generatePictureStyleNotification. That
 * task downloads the optional image off the main thread and posts the notification in
 * onPostExecute. The wake lock is released right after the task is started, so the download and
 * posting may run after it is gone.
 */
package de.evlator.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.evlator.landapotheke.MainActivity;
import de.evlator.util.Helper;

import dalvodex.landapotheke.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GcmIntentService extends IntentService {
	
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) {
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			
			// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
			final String messageType = gcm.getMessageType(intent);
			
			// Only ordinary data messages are handled; any other message type just falls through
			// to releasing the wake lock.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				
				String           msg      = Helper.selectNotEmpty(extras.getString    ("MessageText"));
				final String     imageUrl = Helper.selectNotEmpty(extras.getString    ("imageUrl"));
				
				// A message without text produces no notification, even if it carries an image
				// URL.
				if (msg != null) {
					// The id is the current time in whole seconds, e.g. 1700000000123 ms becomes
					// 1700000000. Messages in different seconds get separate notifications, while
					// a second message within the same second replaces the first.
					sendNotification((int)(System.currentTimeMillis() / 1000), msg, imageUrl);
				}
			}
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(final int id, final String msg, final String imageUrl) {
		// The notification is built in a background task so an optional image can be loaded first.
		new generatePictureStyleNotification(this,id,msg,imageUrl).execute();
	}
	
	public class generatePictureStyleNotification extends AsyncTask<String,Void, Bitmap> {
		
		/**
		 * Raw resource id of the notification sound; it becomes the path segment of an
		 * android.resource URI in onPostExecute.
		 */
		int sample = R.raw.gcm;
		private Context mContext;
		private String mMsg;
		private String mImageUrl;
		private int mId;
		
		public generatePictureStyleNotification(Context context,int id,String msg,String imageUrl) {
			super();
			this.mContext = context;
			this.mId = id;
			this.mMsg = msg;
			this.mImageUrl = imageUrl;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			
			// With no URL the task returns null and the notification is text-only.
			if(mImageUrl!=null)
			{
				InputStream in;
				try {
					URL url = new URL(mImageUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					
					connection.setDoInput(true);
					connection.connect();
					in = connection.getInputStream();
					
					// decodeStream returns null for data that is not a decodable image, which also
					// leads to a text-only notification.
					Bitmap myBitmap = BitmapFactory.decodeStream(in);
					in.close();
					connection.disconnect();
					
					return myBitmap;
					
				} catch (IOException e) {
					// A network failure is only printed; the null result still yields a text-only
					// notification.
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			
			super.onPostExecute(result);
			
			// getResources, getApplicationInfo, getString and getPackageName resolve to the
			// enclosing service. The title is the app label and the large icon is the app icon.
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.mContext)
				.setSmallIcon(R.drawable.ic_stat_gcm)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon))
				.setContentTitle(getString(getApplicationInfo().labelRes))
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(mMsg))
				.setSound(Uri.parse(
					ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
					getPackageName() + "/" + sample
				))
				.setContentText(mMsg)
				.setTicker(mMsg)
				.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class).setPackage(getPackageName()), PendingIntent.FLAG_ONE_SHOT))
				.setAutoCancel(true);
			
			// A downloaded picture replaces the BigTextStyle set above, and the message text moves
			// into the picture's summary line.
			if(result!=null)
			{
				notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(result).setSummaryText(mMsg));
			}
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(mId, notificationBuilder.build());
		}
		
	}
}
