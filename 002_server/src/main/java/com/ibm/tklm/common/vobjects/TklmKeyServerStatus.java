/*
 * A snapshot of key server state, filled in by one constructor call: three initialization flags, a
 * device map, three property sets for the transports, and a KMIP flag. There are no setters, so
 * the fields keep the values the constructor was given.
 */
package com.ibm.tklm.common.vobjects;

import java.util.Map;
import java.util.Properties;

/**
 * The state of the key server: what is initialized, the device type states and the properties of
 * its transports.
 */
public class TklmKeyServerStatus {
	private boolean keyStoresInitializedState;
	private boolean tcpTransportsInitializedState;
	private boolean sslTransportsInitializedState;
	private Map devices;
	private Properties transportProperties;
	private Properties spikeProperties;
	private Properties kmipProperties;
	private boolean kmipStatus;

	/**
	 * The maps and properties are stored as given, so the caller and this status share the same
	 * objects.
	 */
	public TklmKeyServerStatus(boolean keyStoresInitializedState, boolean tcpTransportsInitializedState,
			boolean sslTransportsInitializedState, Map devices, Properties transportProperties,
			Properties spikeProperties, Properties kmipProperties, boolean kmipStatus) {
		this.keyStoresInitializedState = keyStoresInitializedState;
		this.tcpTransportsInitializedState = tcpTransportsInitializedState;
		this.sslTransportsInitializedState = sslTransportsInitializedState;
		this.devices = devices;
		this.transportProperties = transportProperties;
		this.spikeProperties = spikeProperties;
		this.kmipProperties = kmipProperties;
		this.kmipStatus = kmipStatus;
	}

	/**
	 * The Boolean getters box primitive fields, so they never return null.
	 */
	public Boolean getKeyStoresInitializedState() {
		return keyStoresInitializedState;
	}

	public Boolean getTCPTransportsInitializedState() {
		return tcpTransportsInitializedState;
	}

	public Boolean getSSLTransportsInitializedState() {
		return sslTransportsInitializedState;
	}

	/**
	 * The Properties are returned as held, not copied, so changes a caller makes show in this
	 * status as well.
	 */
	public Properties getTransportProperties() {
		return transportProperties;
	}

	public Properties getSpikeProperties() {
		return spikeProperties;
	}

	public Properties getKMIPProperties() {
		return kmipProperties;
	}

	public Boolean getKMIPStatus() {
		return kmipStatus;
	}
}
