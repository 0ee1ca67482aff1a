package com.ibm.tklm.keyserver.ekm.datacollection;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;

/**
 * What the key server knows about its keys for a device type: the key to serve when a request
 * names none, and the byte form of key alias serial numbers.
 */
public class EKMKeyStoreInfoProvider {
	private static EKMKeyStoreInfoProvider instance;
	private EkmServer server;

	private EKMKeyStoreInfoProvider(EkmServer server) {
		this.server = server;
	}

	public static synchronized EKMKeyStoreInfoProvider getInstance(EkmServer server) {
		if (instance == null) {
			instance = new EKMKeyStoreInfoProvider(server);
		}
		return instance;
	}

	/**
	 * The next serving key of the default key group (the device type's dki attribute) of the type.
	 */
	public KLMKey chooseDKI(int deviceType) throws KLMException {
		KeyStoreManager manager = KeyStoreManager.getInstance();
		return manager.getNextServingKey(manager.getDeviceTypeAttribute(KeyStoreManager.dkiKey, deviceType),
				manager.getDeviceTypeName(deviceType));
	}

	/** The value big-endian, right-aligned in length bytes. */
	public static byte[] LongToByteArray(long value, int length) throws Exception {
		byte[] bytes = new byte[length];
		for (int index = length - 1; index >= 0 && index >= length - 8; index--) {
			bytes[index] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}
}
