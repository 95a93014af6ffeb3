package de.evlator.net;

/**
 * Receives the changes of Wi-Fi connectivity that {@link NetworkStatusTrackerLegacy} tracks.
 */
public interface INetworkWifiListener {
	/**
	 * Called when a Wi-Fi connection has come up.
	 */
	void onNetworkWifiUp();

	/**
	 * Called when the Wi-Fi connection has gone down.
	 */
	void onNetworkWifiDown();
}
