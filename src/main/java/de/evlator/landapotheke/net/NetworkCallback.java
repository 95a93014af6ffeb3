package de.evlator.landapotheke.net;

import android.content.Context;

public interface NetworkCallback<T> {

	/**
	 * Called on the UI thread once the download ends; result is null after a failure.
	 */
	public abstract void onResult(T result, boolean notModified);

	/**
	 * Called if the request cannot be performed because the network is down.
	 *
	 * @param context
	 * context of activity etc.
	 */
	public abstract void onNetworkDown(Context context);
}
