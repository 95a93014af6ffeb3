/*
 * Keeps a static, process-wide cache of whether any network and whether Wi-Fi is connected, and
 * notifies two separate listener lists when those states change. The query methods read
 * ConnectivityManager directly whenever tracking is off or a test is forced; otherwise they return
 * the cached flags. Registering the first listener enables this broadcast receiver component, and
 * removing the last listener of both kinds disables it again. onReceive updates the cached flags
 * from each connectivity or Wi-Fi broadcast and then fires up or down callbacks. All shared state
 * is guarded by the class monitor, which the static synchronized methods and onReceive's block
 * share.
 */
package de.evlator.net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import de.evlator.util.Log;

import java.util.LinkedList;

/**
 * Helper class that stores up/down status and informs interested classes about changed
 * connectivity status.
 */
public class NetworkStatusTrackerLegacy extends BroadcastReceiver {
	/**
	 * True while the receiver component is enabled; while false, the one-argument queries pass
	 * forceTest=true, so every call asks the system again instead of trusting the cache.
	 */
	private static boolean isTracking = false;

	/**
	 * Set after the first any-network query; startTracking clears it so the first query after
	 * enabling re-reads the system state.
	 */
	private static boolean isNetworkTested = false;

	private static boolean isNetworkWifiTested = false;

	/**
	 * Cached result of the last any-network query or broadcast; stays false until one of them sets
	 * it.
	 */
	private static boolean hasNetwork;

	private static boolean hasNetworkWifi;

	public static synchronized boolean isNetworkDown(Context context) {
		return !isNetworkUp(context);
	}

	public static synchronized boolean isNetworkDown(Context context, boolean forceTest) {
		return !isNetworkUp(context, forceTest);
	}

	public static synchronized boolean isNetworkUp(Context context) {
		return isNetworkUp(context, !isTracking);
	}

	public static synchronized boolean isNetworkUp(Context context, boolean forceTest) {
		// Queries when nothing is cached yet or the caller forces it; otherwise returns the cached
		// value, which onReceive keeps current while tracking.
		if (!isNetworkTested || forceTest) {
			// Reset first so a missing service, no active network or an unlisted type all leave
			// the result false.
			hasNetwork = false;
			final ConnectivityManager lCM;
			lCM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (lCM != null) {
				NetworkInfo lNetInfo;
				lNetInfo = lCM.getActiveNetworkInfo();
				if ((lNetInfo != null) && lNetInfo.isConnected()) {
					// Mobile, Wi-Fi, WiMAX, Bluetooth and Ethernet count as up; any other
					// connected type matches no case and stays false.
					switch (lNetInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE: // mobile, wifi and wimax
					case ConnectivityManager.TYPE_WIFI:   // are assumed to have
					case ConnectivityManager.TYPE_WIMAX:  // network connectivity.
						hasNetwork = true;
						break;
					case ConnectivityManager.TYPE_BLUETOOTH: // assume bluetooth tethering
					case ConnectivityManager.TYPE_ETHERNET: // assume ethernet has network connectivity
						hasNetwork = true;
						break;
					}
				}
			}
			isNetworkTested = true;
		}
		return hasNetwork;
	}

	public static synchronized boolean isNetworkWifiUp(Context context) {
		return isNetworkWifiUp(context, !isTracking);
	}

	public static synchronized boolean isNetworkWifiUp(Context context, boolean forceTest) {
		if (!isNetworkWifiTested || forceTest) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				final NetworkInfo lNetInfo = cm.getActiveNetworkInfo();
				// True only for a connected active network of Wi-Fi type; a connected mobile
				// network, for example, gives false.
				hasNetworkWifi = (lNetInfo != null) && lNetInfo.isConnected() && (lNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
			} else {
				hasNetworkWifi = false;
			}
			isNetworkWifiTested = true;
		}
		return hasNetworkWifi;
	}

	/**
	 * checks if network is present, but no wifi network is available
	 */
	public static synchronized boolean isNetworkUpWithoutWifi(Context context) {
		return isNetworkUpWithoutWifi(context, !isTracking);
	}

	public static synchronized boolean isNetworkUpWithoutWifi(Context context, boolean forceTest) {
		// Example: with mobile connected and Wi-Fi off, the first test gives true and the second
		// false, so the result is true; forceTest applies to both queries.
		return isNetworkUp(context, forceTest) && (!isNetworkWifiUp(context, forceTest));
	}

	private static LinkedList<INetworkListener> listenersNetwork = new LinkedList<INetworkListener>();

	public static synchronized void addListener(Context context, INetworkListener listener) {
		// The first listener of this kind enables the receiver, and startTracking does nothing if
		// the other list already started it. A listener added twice is stored twice and called
		// twice.
		if (listenersNetwork.isEmpty()) startTracking(context);
		listenersNetwork.add(listener);
	}

	public static synchronized void removeListener(Context context, INetworkListener listener) {
		listenersNetwork.remove(listener);
		// Tracking stops only when both lists are empty, because Wi-Fi listeners rely on the same
		// receiver.
		if (listenersNetwork.isEmpty() && listenersNetworkWifi.isEmpty()) stopTracking(context);
	}

	private static synchronized void fireNetworkUp() {
		if (!listenersNetwork.isEmpty()) {
			// Callbacks run over a snapshot array, so a listener may add or remove listeners
			// during its callback without disturbing the iteration.
			INetworkListener[] lListeners = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
			Log.d("NetworkStatusTrackerLegacy", ".fireNetworkUp() [" + lListeners.length + " listeners]");
			for (INetworkListener lListener:lListeners) {
				lListener.onNetworkUp();
			}
		}
	}

	private static synchronized void fireNetworkDown() {
		if (!listenersNetwork.isEmpty()) {
			INetworkListener[] lListeners = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
			Log.d("NetworkStatusTrackerLegacy", ".fireNetworkDown() [" + lListeners.length + " listeners]");
			for (INetworkListener lListener:lListeners) {
				lListener.onNetworkDown();
			}
		}
	}

	private static LinkedList<INetworkWifiListener> listenersNetworkWifi = new LinkedList<INetworkWifiListener>();

	public static synchronized void addListener(Context context, INetworkWifiListener listener) {
		if (listenersNetworkWifi.isEmpty()) startTracking(context);
		listenersNetworkWifi.add(listener);
	}

	public static synchronized void removeListener(Context context, INetworkWifiListener listener) {
		listenersNetworkWifi.remove(listener);
		if (listenersNetworkWifi.isEmpty() && listenersNetwork.isEmpty()) stopTracking(context);
	}

	private static synchronized void fireNetworkWifiUp() {
		if (!listenersNetworkWifi.isEmpty()) {
			INetworkWifiListener[] lListeners = listenersNetworkWifi.toArray(new INetworkWifiListener[listenersNetworkWifi.size()]);
			Log.d("NetworkStatusTrackerLegacy", ".fireNetworkWifiUp() [" + lListeners.length + " listeners]");
			for (INetworkWifiListener lListener:lListeners) {
				lListener.onNetworkWifiUp();
			}
		}
	}

	private static synchronized void fireNetworkWifiDown() {
		if (!listenersNetworkWifi.isEmpty()) {
			INetworkWifiListener[] lListeners = listenersNetworkWifi.toArray(new INetworkWifiListener[listenersNetworkWifi.size()]);
			Log.d("NetworkStatusTrackerLegacy", ".fireNetworkWifiDown() [" + lListeners.length + " listeners]");
			for (INetworkWifiListener lListener:lListeners) {
				lListener.onNetworkWifiDown();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Locks the same class monitor the static synchronized methods use, so queries and
		// listener changes never interleave with a state update.
		synchronized (NetworkStatusTrackerLegacy.class) {
			NetworkInfo lNetInfo = null;

			// Wi-Fi state broadcasts and general connectivity broadcasts carry a NetworkInfo under
			// different extra keys; any other action leaves it null and takes the full re-test
			// below.
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				lNetInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				lNetInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			}

			final boolean fireNetworkUp;
			final boolean fireNetworkDown;
			final boolean fireNetworkWifiUp;
			final boolean fireNetworkWifiDown;
			if (lNetInfo != null) {
				if (lNetInfo.isConnected()) {
					fireNetworkUp    = !hasNetwork;
					// Example: with both flags false, a connected Wi-Fi info fires both up events
					// and sets both flags to true.
					fireNetworkWifiUp = !hasNetworkWifi && (lNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
					fireNetworkDown = false;
					fireNetworkWifiDown = false;

					hasNetwork = true;
					hasNetworkWifi = hasNetworkWifi || fireNetworkWifiUp;
				} else {
					// A disconnect says nothing about other networks, so the down decision
					// re-tests the system, which also refreshes hasNetwork; Wi-Fi lost while
					// mobile stays up fires only the Wi-Fi down event.
					fireNetworkUp    = false;
					fireNetworkWifiUp = false;

					fireNetworkWifiDown = hasNetworkWifi && (lNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
					// Only a lost Wi-Fi network clears the cached Wi-Fi state.
					hasNetworkWifi = hasNetworkWifi && !fireNetworkWifiDown;

					// only retest the connectivity if something was up before
					fireNetworkDown = (hasNetwork || fireNetworkWifiDown) && !isNetworkUp(context, true);
				}
			} else {
				// Without a NetworkInfo both states are re-read from the system and compared with
				// the saved old flags, firing events only for what changed.
				boolean hasNetworkOld = hasNetwork;
				boolean hasNetworkWifiOld = hasNetworkWifi;

				final boolean hasNetworkTest = isNetworkUp(context, true);
				fireNetworkUp    = hasNetworkTest && !hasNetworkOld;
				fireNetworkDown = hasNetworkOld && !hasNetworkTest;

				if (!fireNetworkDown) {
					final boolean hasNetworkWifiTest = isNetworkWifiUp(context, true);
					fireNetworkWifiUp  =  hasNetworkWifiTest && !hasNetworkWifiOld;
					fireNetworkWifiDown = !hasNetworkWifiTest &&  hasNetworkWifiOld;
				} else { // hasNetwork=false
					// If the whole network went down, Wi-Fi is treated as down too without another
					// query, and its down event fires only if it was up before.
					fireNetworkWifiUp = false;
					fireNetworkWifiDown = hasNetworkWifiOld;
					hasNetworkWifi = false;
				}
			}


			// Up and down for the same kind exclude each other, and network events always fire
			// before Wi-Fi events.
			if (fireNetworkUp) {
				fireNetworkUp();
			} else if (fireNetworkDown) {
				fireNetworkDown();
			}
			if (fireNetworkWifiUp) {
				fireNetworkWifiUp();
			} else if (fireNetworkWifiDown) {
				fireNetworkWifiDown();
			}
		}
	}

	private static synchronized void startTracking(Context context) {
		if (!isTracking) {
			ComponentName lReceiver = new ComponentName(context, NetworkStatusTrackerLegacy.class);
			PackageManager lPM = context.getPackageManager();
			// Enabling the receiver component makes the system deliver its broadcasts;
			// DONT_KILL_APP keeps the running process alive during the change.
			lPM.setComponentEnabledSetting(lReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Clearing the tested flags makes the next query read fresh state, since no broadcasts
			// arrived while tracking was off.
			isNetworkTested = false;
			isNetworkWifiTested = false;
			isTracking = true;
		}
	}

	private static synchronized void stopTracking(Context context) {
		if (isTracking) {
			ComponentName lReceiver = new ComponentName(context, NetworkStatusTrackerLegacy.class);
			PackageManager lPM = context.getPackageManager();
			// Once isTracking is false, the cached flags keep their last values but the
			// one-argument queries force a re-test again.
			lPM.setComponentEnabledSetting(lReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			isTracking = false;
		}
	}
}
