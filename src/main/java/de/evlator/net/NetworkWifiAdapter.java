/*
 * Empty default implementations, so a listener overrides only the Wi-Fi events it needs.
 */
package de.evlator.net;

public abstract class NetworkWifiAdapter implements INetworkWifiListener {
	public void onNetworkWifiDown() {
		// ignore
	}

	public void onNetworkWifiUp() {
		// ignore
	}
}
