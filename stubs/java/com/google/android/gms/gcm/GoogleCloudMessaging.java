// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging):
// play-services-gcm is not served on Maven Central. Only what gcm/GcmIntentService calls: it tells
// the type of a received push intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public final class GoogleCloudMessaging {
	/** The type of a plain push message. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

	private GoogleCloudMessaging() { }

	public static GoogleCloudMessaging getInstance(Context pContext) {
		return INSTANCE;
	}

	/**
	 * Returns the intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE for a plain message that
	 * has none.
	 */
	public String getMessageType(Intent pIntent) {
		final String lType = pIntent.getStringExtra("message_type");
		return (lType == null) ? MESSAGE_TYPE_MESSAGE : lType;
	}
}
