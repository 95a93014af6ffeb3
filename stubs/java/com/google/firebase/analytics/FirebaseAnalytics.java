// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): Firebase is not
// served on Maven Central and would report to Google's servers. It sends nothing; it keeps the
// collection flag, the last screen and the logged events in memory, so a test can see what reached it.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics sInstance;

	private final Context aContext;
	private boolean aCollectionEnabled = true;
	private String aCurrentScreen;
	private final List<Pair<String, Bundle>> aEvents = new ArrayList<>();

	private FirebaseAnalytics(Context pContext) {
		aContext = pContext;
	}

	/**
	 * Returns the one instance of the running application; a new application gets a new one.
	 */
	public static synchronized FirebaseAnalytics getInstance(Context pContext) {
		final Context lAppContext = pContext.getApplicationContext();
		if ((sInstance == null) || (sInstance.aContext != lAppContext)) {
			sInstance = new FirebaseAnalytics(lAppContext);
		} // fi
		return sInstance;
	}

	public synchronized void setAnalyticsCollectionEnabled(boolean pEnabled) {
		aCollectionEnabled = pEnabled;
	}

	/**
	 * Keeps the screen name; the activity and the class override are not used.
	 */
	public synchronized void setCurrentScreen(Activity pActivity, String pScreenName, String pClassOverride) {
		aCurrentScreen = pScreenName;
	}

	/**
	 * Keeps the event name with a copy of its parameters.
	 */
	public synchronized void logEvent(String pName, Bundle pParams) {
		aEvents.add(new Pair<>(pName, (pParams == null) ? new Bundle() : new Bundle(pParams)));
	}

	public synchronized boolean isAnalyticsCollectionEnabled() {
		return aCollectionEnabled;
	}

	public synchronized String getCurrentScreen() {
		return aCurrentScreen;
	}

	public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
		return new ArrayList<>(aEvents);
	}
}
