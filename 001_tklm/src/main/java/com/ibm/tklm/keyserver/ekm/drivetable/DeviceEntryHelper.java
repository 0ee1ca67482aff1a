/*
 * Static helpers that convert drive names and serial numbers from byte arrays to hex strings and
 * pass them to the KeyStoreManager singleton to look up, add or update device records.
 * getDeviceEntry also turns empty key aliases into null. Both setObject variants hex-encode the
 * value of the one attribute named by settings[0] before updating.
 */
package com.ibm.tklm.keyserver.ekm.drivetable;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;

import java.util.Map;

public class DeviceEntryHelper {

	public static Object getDeviceEntry(byte[] WW_NAME, Map keyVault) throws com.ibm.tklm.common.exception.KLMException {
		KeyStoreManager km = KeyStoreManager.getInstance();
		KLMDevice drive = km.lookupDevice(TKLMUtil.byteArrayToHexString(WW_NAME), keyVault);
		// An empty alias becomes null, so callers need only a null check; when no device is found,
		// null is returned.
		if ((drive != null) && (drive.getKeyAlias1() != null) && (drive.getKeyAlias1().equals(""))) {
			drive.setKeyAlias1(null);
		}
		if ((drive != null) && (drive.getKeyAlias2() != null) && (drive.getKeyAlias2().equals(""))) {
			drive.setKeyAlias2(null);
		}
		return drive;
	}

	public static KLMDevice createDeviceEntry(byte[] WW_NAME, byte[] SN, java.util.Map keyVault, String status)
			throws com.ibm.tklm.common.exception.KLMException {
		KeyStoreManager km = KeyStoreManager.getInstance();
		String byteArrayToHexString = TKLMUtil.byteArrayToHexString(SN);
		km.addDevice(TKLMUtil.byteArrayToHexString(WW_NAME), byteArrayToHexString, keyVault, status);
		// Returns what lookupDevice finds for the hex form of the serial number after the device
		// is added.
		return km.lookupDevice(byteArrayToHexString, keyVault);
	}

	public static void setObject(byte[] WW_NAME, String attributeName, Object attributeValue) throws com.ibm.tklm.common.exception.KLMException {
		KeyStoreManager km = KeyStoreManager.getInstance();
		// Only a non-null value of the settings[0] attribute is converted; it must be a byte[], or
		// the cast throws ClassCastException.
		if ((attributeName.equals(settings[0])) && (attributeValue != null)) {
			attributeValue = TKLMUtil.byteArrayToHexString((byte[]) attributeValue);
			km.updateDeviceAttribute(TKLMUtil.byteArrayToHexString(WW_NAME), attributeName, attributeValue);
		} else {
			km.updateDeviceAttribute(TKLMUtil.byteArrayToHexString(WW_NAME), attributeName, attributeValue);
		}
	}

	public static void setObject(byte[] WW_NAME, String[] attributeNames, Object[] attributeValues) throws com.ibm.tklm.common.exception.KLMException {
		KeyStoreManager km = KeyStoreManager.getInstance();

		// Mismatched lengths fail before any update, with a KLMException carrying settings[1];
		// empty arrays skip the loop and update nothing.
		if (attributeNames.length != attributeValues.length)
			throw new KLMException(settings[1]);

		for (int i = 0; i < attributeNames.length; i++) {
			if ((attributeNames[i].equals(settings[0])) && (attributeValues[i] != null)) {
				// The converted hex string is written back into the caller's attributeValues
				// array.
				attributeValues[i] = TKLMUtil.byteArrayToHexString((byte[]) attributeValues[i]);
				km.updateDevice(TKLMUtil.byteArrayToHexString(WW_NAME), attributeNames, attributeValues);
			} else {
				km.updateDevice(TKLMUtil.byteArrayToHexString(WW_NAME), attributeNames, attributeValues);
			}
		}
	}

	/**
	 * Two strings decoded once at class load: the attribute name whose value is hex-encoded and
	 * the length-mismatch message.
	 */
	private static final String settings[];
	static {
		String[] decoded = new String[2];
		decoded[0] = decode("");
		decoded[1] = decode("");
		settings = decoded;
	}

	// Decodes an obfuscated string constant
	private static String decode(String s2) {
		// XORs each character with one of five key characters picked by index mod 5 and interns
		// the result; applying the same key again reverses it.
		char ac[] = s2.toCharArray();
		int j2 = 0;
		for (int k2 = ac.length; j2 < k2; j2++) {
			char c2;
			switch (j2 % 5) {
			case 0:
				c2 = 'M';
				break;

			case 1:
				c2 = 'q';
				break;

			case 2:
				c2 = 'b';
				break;

			case 3:
				c2 = '<';
				break;

			default:
				c2 = '\031';
				break;
			}
			ac[j2] = (char) (ac[j2] ^ c2);
		}
		return (new String(ac)).intern();
	}

}
