// Stand-in for the Facebook SDK's app-events logger (com.facebook.appevents.AppEventsLogger): an
// ad/app-events service that is not rebuilt here (see com.facebook.FacebookSdk). A no-op.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
	private AppEventsLogger() { }

	/**
	 * Does nothing.
	 */
	public static void activateApp(Application pApplication) { }
}
