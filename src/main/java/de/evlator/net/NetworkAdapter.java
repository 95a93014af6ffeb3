/*
 * Empty default implementations, so a listener overrides only the network events it needs.
 */
package de.evlator.net;

public abstract class NetworkAdapter implements INetworkListener {
	public void onNetworkDown() {
		// ignore
	}

	public void onNetworkUp() {
		// ignore
	}
}
