package com.ibm.tklm.common.keystore;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;

/** The password of the truststore file: that of the keystore, config key config.keystore.password. */
public class TrustStore {

	public static char[] getPassword() throws KLMException {
		Object password = Config.getInstance().get("config.keystore.password");
		return password == null ? null : password.toString().toCharArray();
	}
}
