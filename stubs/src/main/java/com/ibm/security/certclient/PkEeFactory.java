// Stand-in for the maker's end-entity factory base: the provider name, CA and key store settings
// the request factories share.
package com.ibm.security.certclient;

public class PkEeFactory {
	protected static int caPort = 0;
	protected static String caDn = null;
	protected static String keystoreFilename = null;
	protected static String keyStoreType = null;
	protected static char[] keystorePwd = null;
	private static String provider = "IBMJCE";

	public static String getProvider() {
		return provider;
	}

	public static void setProvider(String name) {
		provider = name;
	}

	public static String getCA_DN() {
		return caDn;
	}

	public static String getCaDn() {
		return caDn;
	}
}
