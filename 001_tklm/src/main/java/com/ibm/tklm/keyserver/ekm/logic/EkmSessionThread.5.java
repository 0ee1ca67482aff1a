package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.keyserver.ekm.drivetable.DeviceEntryHelper;
import com.ibm.tklm.keyserver.ekm.keygroups.KeyGroup;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.crypto.SecretKey;

class EkmSessionThread extends Thread {
	private static String className;

	private KMSDebug debug = KMSDebug.getInstance();

	private PropertyResource messages = new PropertyResource(MESSAGE_KEYS[0]);

	LinkedList pendingRequests;

	KeyRecord dataStore = null;

	CryptoHelper cryptoHelper = null;

	Config config2 = null;

	/**
	 * Five hex digests, one per slot: 0 web service key, 1 mapping key, 2 and 3 the first two
	 * certificate chain entries, 4 symmetric key. recordKeyHashes fills them and verifyKeys
	 * compares against them, so both must keep the same slot order and digest name.
	 */
	String[] hosts = null;

	int busyCode = 0xDF;

	private static final String[] MESSAGE_KEYS;

	static final int FIELD_TAG_10 = 0xA;

	static final int FIELD_TAG_14 = 0xE;

	static final int FIELD_TAG_19 = 0x13;

	int currentMask = fullMask;

	private boolean verifyKeys(RSAPublicKey webServiceKey,
			RSAPublicKey mappingKey, PublicKey[] publicCertChain,
			SecretKey symKey) throws KLMException {
		final String METHOD = MESSAGE_KEYS[232];
		debug.entry(MESSAGE_KEYS[2], className, METHOD, hosts);

		// Once the crypto helper is ready, no key is checked at all.
		if (cryptoHelper.isReady())
			return true;

		if (webServiceKey != null) {
			byte[] keyEncoded = webServiceKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[230]
					+ EkmSessionThread.bytesToHex(hashedKey));

			// The comparison is exact and case-sensitive, so the hex must be produced the same way
			// bytesToHex produced it at record time. A null argument skips its slot, so it always
			// passes.
			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[0]) != 0)
				return false;
		}

		if (mappingKey != null) {
			byte[] keyEncoded = mappingKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[229]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[1]) != 0)
				return false;
		}

		// Only the first two chain entries are compared; later entries are ignored.
		if (publicCertChain != null && publicCertChain[0] != null) {
			byte[] keyEncoded = publicCertChain[0].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[228]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[2]) != 0)
				return false;
		}

		if (publicCertChain != null && publicCertChain[1] != null) {
			byte[] keyEncoded = publicCertChain[1].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[227]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[3]) != 0)
				return false;
		}

		if (symKey != null) {
			byte[] keyEncoded = symKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[231]
					+ EkmSessionThread.bytesToHex(hashedKey));

			if (EkmSessionThread.bytesToHex(hashedKey).compareTo(hosts[4]) != 0)
				return false;
		}

		debug.exit(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[66]);
		return true;
	}

	private void recordKeyHashes(RSAPublicKey webServiceKey,
			RSAPublicKey mappingKey, PublicKey[] publicCertChain,
			SecretKey symKey) throws KLMException {
		final String METHOD = MESSAGE_KEYS[248];
		debug.entry(MESSAGE_KEYS[2], className, METHOD);

		if (this.cryptoHelper.isReady())
			return;

		// The array is created once and reused. A slot whose argument is null keeps its earlier
		// digest.
		if (this.hosts == null)
			this.hosts = new String[5];

		if (webServiceKey != null) {
			byte[] keyEncoded = webServiceKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);

			hosts[0] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[246]
					+ hosts[0]);
		}

		if (mappingKey != null) {
			byte[] keyEncoded = mappingKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[1] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[245]
					+ hosts[1]);
		}

		if (publicCertChain != null && publicCertChain[0] != null) {
			byte[] keyEncoded = publicCertChain[0].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[2] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[250]
					+ hosts[2]);
		}

		if (publicCertChain != null && publicCertChain[1] != null) {
			byte[] keyEncoded = publicCertChain[1].getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[3] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[249]
					+ hosts[3]);
		}

		if (symKey != null) {
			byte[] keyEncoded = symKey.getEncoded();
			byte[] hashedKey = cryptoHelper.digest(MESSAGE_KEYS[41],
					keyEncoded, 0, keyEncoded.length);
			hosts[4] = EkmSessionThread.bytesToHex(hashedKey);
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[247]
					+ hosts[4]);
		}

		debug.exit(MESSAGE_KEYS[2], className, METHOD);
	}

	private void storeDriveEntry(byte[] reqkeyBytes, String requestTag,
			String[] dBSerialNo, String login, boolean rekey) {
		final String METHOD = MESSAGE_KEYS[244];
		try {

			// The serial attributes are written only when exactly two serials are given; otherwise
			// only the login and rekey flag are stored.
			if (dBSerialNo != null && dBSerialNo.length == 2) {
				debug.trace(
						MESSAGE_KEYS[2],
						className,
						METHOD,
						requestTag + MESSAGE_KEYS[222] + dBSerialNo[0]
								+ " " + dBSerialNo[1]);
				debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
						+ MESSAGE_KEYS[243] + login);

				// The id and value arrays are parallel: entry i of one names entry i of the other,
				// so reordering either one mislabels the stored attributes.
				String[] id_values = new String[] { MESSAGE_KEYS[221],
						MESSAGE_KEYS[220],
						MESSAGE_KEYS[242],
						MESSAGE_KEYS[241],
				};

				String[] val_values = new String[] { dBSerialNo[0],
						dBSerialNo[1],
						login,
						(rekey) ? MESSAGE_KEYS[66] : MESSAGE_KEYS[138], };

				DeviceEntryHelper.setObject(reqkeyBytes, id_values, val_values);
			} else {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
						+ MESSAGE_KEYS[243] + login);

				String[] id_values = new String[] { MESSAGE_KEYS[242],
						MESSAGE_KEYS[241],
				};

				String[] val_values = new String[] { login,
						(rekey) ? MESSAGE_KEYS[66] : MESSAGE_KEYS[138],
				};

				DeviceEntryHelper.setObject(reqkeyBytes, id_values, val_values);
			}
		} catch (Exception exc) {
			debug.trace(MESSAGE_KEYS[2], className, METHOD, exc);
			try {
				StringBuffer sb = new StringBuffer();
				String ff = TKLMUtil.byteArrayToHexString(reqkeyBytes);
				sb.append(MESSAGE_KEYS[219] + ff);
				if (dBSerialNo != null) {
					for (int ii = 0; ii < dBSerialNo.length; ii++)
						sb.append(MESSAGE_KEYS[120] + ii + MESSAGE_KEYS[218]
								+ dBSerialNo[ii]);
				}
				this.recordAuditEvent(
						messages.getFormattedString(MESSAGE_KEYS[217],
								new Object[] { sb.toString() })
								+ exc.getLocalizedMessage(),
						(byte) 15);
			} catch (Exception exc2) {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, exc2);
			}
		}
	}

	private void storeDriveEntry(byte[] reqkeyBytes, String requestTag,
			String[] dBSerialNo) {
		final String METHOD = MESSAGE_KEYS[216];
		try {

			// Unlike the overload above, nothing at all is stored unless exactly two serials are
			// given.
			if (dBSerialNo == null || dBSerialNo.length != 2) {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
						+ MESSAGE_KEYS[223]);
				return;
			}

			debug.trace(MESSAGE_KEYS[2], className, METHOD, requestTag
					+ MESSAGE_KEYS[222] + dBSerialNo[0] + " "
					+ dBSerialNo[1]);

			String[] id_values = new String[] { MESSAGE_KEYS[221],
					MESSAGE_KEYS[220],
			};

			String[] val_values = new String[] { dBSerialNo[0],
					dBSerialNo[1], };

			DeviceEntryHelper.setObject(reqkeyBytes, id_values, val_values);
		} catch (Exception exc) {
			debug.trace(MESSAGE_KEYS[2], className, METHOD, exc);
			try {
				StringBuffer sb = new StringBuffer();
				String ff = TKLMUtil.byteArrayToHexString(reqkeyBytes);
				sb.append(MESSAGE_KEYS[219] + ff);
				if (dBSerialNo != null) {
					for (int ii = 0; ii < dBSerialNo.length; ii++)
						sb.append(MESSAGE_KEYS[120] + ii + MESSAGE_KEYS[218]
								+ dBSerialNo[ii]);
				}
				this.recordAuditEvent(
						messages.getFormattedString(MESSAGE_KEYS[217],
								new Object[] { sb.toString() })
								+ exc.getLocalizedMessage(),
						(byte) 15);
			} catch (Exception exc2) {
				debug.trace(MESSAGE_KEYS[2], className, METHOD, exc2);
			}
		}
	}

	private boolean isKeyGroupEligible(KeyGroup keyGroup) throws KLMException {
		// The first flag overrides everything else and makes every group eligible. With the second
		// flag set, a missing or unparseable date makes every group ineligible.
		String skip = (String) config2.get(MESSAGE_KEYS[234]);
		if (skip != null && skip.equalsIgnoreCase(MESSAGE_KEYS[138]))
			return true;

		boolean rc = true;

		skip = (String) config2.get(MESSAGE_KEYS[240]);
		if (skip != null && skip.equalsIgnoreCase(MESSAGE_KEYS[66])) {

			String skipDateStr = (String) config2.get(MESSAGE_KEYS[239]);

			if (skipDateStr != null) {
				final SimpleDateFormat dateFormat = new SimpleDateFormat(
						MESSAGE_KEYS[236]);

				Date backupDate = null;
				try {
					backupDate = dateFormat.parse(skipDateStr);
				} catch (ParseException e) {
					String METHOD = MESSAGE_KEYS[238];
					debug.trace(MESSAGE_KEYS[2], className, METHOD,
							MESSAGE_KEYS[235]);
					return false;
				}

				// a key group created after the configured date is not eligible
				if (backupDate == null
						|| keyGroup.getCreationDate().after(backupDate)) {
					return false;
				}
			} else {
				String METHOD = MESSAGE_KEYS[238];
				debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[237]);
				return false;
			}
		}

		return rc;
	}

	private boolean isBackupCurrent(KeyGroup keyGroup) throws KLMException {
		boolean rc = true;

		String skip = (String) config2.get(MESSAGE_KEYS[234]);
		if (skip == null || !skip.equalsIgnoreCase(MESSAGE_KEYS[138])) {

			Date backupDate = APIUtil.getDataStore().getLastBackupDate();
			// No recorded backup means no group counts as backed up unless the override flag is
			// set.
			rc = backupDate != null
					&& !keyGroup.getCreationDate().after(backupDate);
		}

		return rc;
	}

	private KLMDeviceType lookupDeviceType2(String equipType)
			throws KLMException {
		return ServiceFactory.getDeviceService().lookupDeviceType(null,
				equipType);
	}

	static String getLabel() {
		return className;
	}

	static KMSDebug getDebugger(EkmSessionThread ssnthd) {
		return ssnthd.debug;
	}

	private String decodeKeyLabel(byte[] dpReqBytes, byte mask2, byte mask1) {
		final String METHOD = MESSAGE_KEYS[253];

		debug.entry(MESSAGE_KEYS[2], className, METHOD);

		String cipred_label_as_string = null;

		try {
			ByteReader reqBytes = new ByteReader(dpReqBytes);
			ResponseRecord rspRecord;

			reqBytes.readHeader();
			int inDex = reqBytes.getOffset();

			// skip the optional prefixes that may precede the device record
			if ((dpReqBytes[inDex] == (byte) 0x21)
					& (dpReqBytes[inDex + 1] == (byte) 0x00)) {
				inDex += 12;
			}

			if ((dpReqBytes[inDex] == (byte) 0x21)
					& (dpReqBytes[inDex + 1] == (byte) 0xFE)) {
				inDex += 4;
			}

			if ((dpReqBytes[inDex] == (byte) 0x20)
					& (dpReqBytes[inDex + 1] == (byte) 0x20)) {
				inDex += 32;
			}

			// A fixed 12 bytes always come before the device record, whichever prefixes were
			// present.
			inDex += 12;

			DeviceRecord deviceRecord = new DeviceRecord(dpReqBytes, inDex);
			inDex += deviceRecord.getLength();

			rspRecord = new ResponseRecord(dpReqBytes, inDex);

			// The label is the response record's tag rendered as hex, not a decoded string.
			String field14Str = EkmSessionThread.bytesToHex(rspRecord.getTag());
			cipred_label_as_string = field14Str;

			debug.exit(MESSAGE_KEYS[2], className, METHOD);
			return cipred_label_as_string;

		} catch (Exception exc) {
			debug.trace(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[13] //$NON-NLS-1$
					+ exc.getMessage());
		}

		debug.exit(MESSAGE_KEYS[2], className, METHOD, MESSAGE_KEYS[252]);
		return null;
	}

	private static char[] toXorChars(String aStr) {
		char[] aCHARs = aStr.toCharArray();
		final int XOR_THIS_INT = 0x08 ^ 0x07; // 15
		int length;
		do {
			length = aCHARs.length;
			if (length >= 2)
				return aCHARs;
		} while (length == 0);

		aCHARs[0] ^= XOR_THIS_INT;
		return aCHARs;
	}

	private static String fromXorChars(char[] aCHARs) {
		int ii = 0;
		do {
			int xorKey;
			// The XOR key cycles with period 5; for example, index 7 uses 126 because 7 % 5 == 2.
			switch (ii % 5) {
			case 0:
				xorKey = 4;
				break;
			case 1:
				xorKey = 16;
				break;
			case 2:
				xorKey = 126;
				break;
			case 3:
				xorKey = 101;
				break;
			default:
				xorKey = 15;
				break;
			}
			aCHARs[ii] = (char) (aCHARs[ii] ^ xorKey);
			ii++;
		} while (ii < aCHARs.length);

		// Interned so that equal decoded strings share one instance.
		return new String(aCHARs).intern();
	}
}
