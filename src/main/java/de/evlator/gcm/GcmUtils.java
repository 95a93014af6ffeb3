/*
 * Manages GCM registration tokens per sender ID, caching them in the private "gcm" shared
 * preferences. registerInBackground asks GCM for a token off the main thread, stores it with the
 * current version code and last-update time, and hands it, or null, to a Callback.
 * getRegistrationId returns the cached token only while both stamps still match the installed
 * package, so an app update makes callers register again. checkPlayServices reports whether Google
 * Play services are usable.
 */
package de.evlator.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.evlator.util.Log;

import java.io.IOException;

public class GcmUtils {
	
	/**
	 * Sender used by getToken and the two-argument registerInBackground; its value also prefixes
	 * the preference keys.
	 */
	public static String DEFAULT_SENDER_ID;
	
	/**
	 * Keys are built as sender + "_" + suffix, e.g. sender "123" gives "123_id", "123_version" and
	 * "123_update", so several senders can share one preferences file.
	 */
	private static final String PREFERENCES              = "gcm";
	private static final String PROPERTY_VERSION         = "version";
	private static final String PROPERTY_REGISTRATION_ID = "id";
	private static final String PROPERTY_LAST_UPDATE_TIME = "update";
	
	/**
	 * Invoked on the main thread with the new token, or with null when registration failed or
	 * returned an empty token.
	 */
	public interface Callback {
		void onGcmRegistrationResult(String token);
	}
	
	public static boolean checkPlayServices(final Context context) {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			// The recovery dialog is shown only for an Activity context, since getErrorDialog
			// needs one; in every failure case the method returns false.
			if (context instanceof Activity && GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context, 9000).show();
			}
			
			return false;
		}
		
		return true;
	}
	
	public static String getToken(final Context context) {
		return getRegistrationId(context, DEFAULT_SENDER_ID);
	}
	
	public static String getRegistrationId(final Context context, final String sender) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		final String registrationId = prefs.getString(sender + "_" + PROPERTY_REGISTRATION_ID, null);
		
		// A stored ID is only returned if it was registered with the current app version and update time.
		if ((registrationId == null) || registrationId.isEmpty()) { return null; }
		
		final int registeredVersion = prefs.getInt(sender + "_" + PROPERTY_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != getAppVersion(context)) { return null; }
		
		final long registeredLastUpdateTime = prefs.getLong(sender + "_" + PROPERTY_LAST_UPDATE_TIME, Long.MIN_VALUE);
		// The last-update time also changes on a reinstall that keeps the same version code, which
		// the version check alone would miss.
		if (registeredLastUpdateTime != getAppLastUpdateTime(context)) { return null; }
		
		return registrationId;
	}
	
	/**
	 * All three values are written in one commit so the token and its stamps always change
	 * together; commit blocks, which is acceptable here because it runs inside the background
	 * task.
	 */
	private static void storeRegistrationId(final Context context, final String sender, final String registrationId) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Commit the edits!
		prefs.edit()
			.putString(sender + "_" + PROPERTY_REGISTRATION_ID, registrationId)
			.putInt   (sender + "_" + PROPERTY_VERSION        , getAppVersion(context))
			.putLong  (sender + "_" + PROPERTY_LAST_UPDATE_TIME, getAppLastUpdateTime(context))
			.commit();
	}
	
	public static void registerInBackground(final Context context, final Callback callback) {
		registerInBackground(context, DEFAULT_SENDER_ID, callback);
	}
	
	public static void registerInBackground(final Context context, final String sender, final Callback callback) {
		// gcm.register performs network I/O, so it runs in doInBackground, and the callback runs
		// in onPostExecute on the main thread.
		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				try {
					final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					final String registrationId = gcm.register(sender);
					
					// A null or empty token is neither stored nor returned, so the callback
					// receives null.
					if ((registrationId != null) && !registrationId.isEmpty()) {
						storeRegistrationId(context, sender, registrationId);
						return registrationId;
					}
				} catch (IOException e) {
					// The exception is logged only in debug builds; the caller learns of the
					// failure only through a null token.
					if (Log.isDebug()) { Log.e(this, e); }
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String registrationId) {
				// A null callback is allowed; a successful token is still cached for later
				// getToken calls.
				if (callback != null) {
					callback.onGcmRegistrationResult(registrationId);
				}
			}
		}.execute();
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(final Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	private static long getAppLastUpdateTime(final Context context) {
		try {
			// lastUpdateTime is the package's install or update time in milliseconds since the
			// epoch.
			long t = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
			Log.d(GcmUtils.class, t+"");
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
		} catch (final PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
