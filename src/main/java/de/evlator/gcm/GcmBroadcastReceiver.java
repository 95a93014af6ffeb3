/*
 * Forwards each incoming push intent to GcmIntentService, holding a wake lock via
 * startWakefulService when the app has the WAKE_LOCK permission and starting the service plainly
 * otherwise, then reports RESULT_OK to the broadcast.
 */
package de.evlator.gcm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (context.getPackageManager().checkPermission(Manifest.permission.WAKE_LOCK, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			startWakefulService(context, intent.setClass(context, GcmIntentService.class));
		} else {
			context.startService(intent.setClass(context, GcmIntentService.class));
		}
		
		setResultCode(Activity.RESULT_OK);
	}
}
