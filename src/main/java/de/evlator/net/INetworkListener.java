package de.evlator.net;

/**
 * Receives the changes of network connectivity that {@link NetworkStatusTrackerLegacy} tracks.
 */
public interface INetworkListener {
	/**
	 * Called when a network connection has come up.
	 */
	void onNetworkUp();

	/**
	 * Called when the network connection has gone down.
	 */
	void onNetworkDown();
}
