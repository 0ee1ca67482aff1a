package com.ibm.tklm.common.vobjects;

import java.util.Properties;

public class TklmKeyServerStatus {
	public Boolean getKMIPStatus() {
		return null;
	}
	public Properties getKMIPProperties() {
		return null;
	}
	public Properties getTransportProperties() {
		return null;
	}
	public Properties getSpikeProperties() {
		return null;
	}
	public Boolean getSSLTransportsInitializedState() {
		return null;
	}
	public Boolean getTCPTransportsInitializedState() {
		return null;
	}
	public Boolean getKeyStoresInitializedState() {
		return null;
	}
}
