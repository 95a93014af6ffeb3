// Stand-in for the Facebook SDK (com.facebook.FacebookSdk): an ad/app-events service. The served
// facebook-core throws at start without a Facebook app id in the manifest and then talks to
// Facebook's servers, so the app runs against this no-op.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private FacebookSdk() { }

	/**
	 * Does nothing.
	 */
	public static void sdkInitialize(Context pContext) { }
}
