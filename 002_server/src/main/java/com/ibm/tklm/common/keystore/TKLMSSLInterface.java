package com.ibm.tklm.common.keystore;

/** An SSL listener factory that can be set up again from the config. */
public interface TKLMSSLInterface {

	void refreshAll() throws Exception;
}
