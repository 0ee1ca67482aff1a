/*
 * Migrates settings from an older key manager's property set into this server. It copies a fixed
 * list of properties into the server config file, clamping two numeric ones to 1..120. It turns a
 * symmetric key set property into an LTO key group in the database, and writes extended properties
 * for device types 1 to 3. The constructor stores its inputs and calls init, which loads Config;
 * migrate then resolves the key set first, because migrateDeviceTypeAttributes later reads the
 * resulting symKeySet field. All property names, messages and trace text come from STRINGS, which
 * the static initializer builds through toMaskedChars and then unmask.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.EntityExistsInOtherGroupsException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.keyserver.ekm.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.tklm.server.db.dao.DeviceTypeCache;
import com.ibm.tklm.server.db.dao.DeviceTypeEntity;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigPropertiesMigrate extends MigrateComp {

	/**
	 * Source properties read by migrate and migrateDeviceTypeAttributes; when null or empty,
	 * migrate returns before doing any work.
	 */
	private java.util.Properties ekmProperties;
	private java.sql.Connection connection;
	private KMSDebug debug = KMSDebug.getInstance();

	// Decoded string table used for property names, messages and trace text
	private static final String[] STRINGS;

	/**
	 * Fully qualified class name passed to every debug entry and trace call.
	 */
	private static final String CLASS;
	/**
	 * Localized message bundle named by STRINGS[51]; it can only be built after STRINGS is filled
	 * in the static block.
	 */
	private static PropertyResource pr;

	/**
	 * Names of properties copied to the config file by migrate; entries 9 and 10 are STRINGS[14]
	 * and STRINGS[13], the two values migrate clamps.
	 */
	private static String[] keysToMigrate;

	/**
	 * Holds the same three names (STRINGS[1], [3], [2]) that getJAGStatus and
	 * migrateDeviceTypeAttributes read.
	 */
	private static String[] keysToMigrateToDb;

	/**
	 * Instance field read from STRINGS, which is safe because the static initializer always
	 * completes before any instance exists; used as a key for device types 1 and 2.
	 */
	String ACCEPT_UNKNOWN_DRIVES_IN_DB = STRINGS[0];
	
	/**
	 * Group name returned by migrateSymmetricKeySetProeprty, or null; migrate sets it before
	 * migrateDeviceTypeAttributes puts it into device type 2.
	 */
	String symKeySet = null;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "" };
		// STRINGS must be complete before pr, keysToMigrate and keysToMigrateToDb are built, since
		// all three index into it.
		String[] strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = unmask(toMaskedChars(encoded[i]));
		}
		STRINGS = strings;
		CLASS = ConfigPropertiesMigrate.class.getName();
		pr = new PropertyResource(STRINGS[51]);

		String[] encodedKeys = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] keys = new String[encodedKeys.length];
		for (int i = 0; i < encodedKeys.length; i++) {
			// entries 9 and 10 reuse names already held in the string table
			if (i == 9) {
				keys[i] = STRINGS[14];
			} else if (i == 10) {
				keys[i] = STRINGS[13];
			} else {
				keys[i] = unmask(toMaskedChars(encodedKeys[i]));
			}
		}
		keysToMigrate = keys;
		keysToMigrateToDb = new String[] { STRINGS[1], STRINGS[3], STRINGS[2] };
	}

	public ConfigPropertiesMigrate(Connection connection,
			java.util.Properties ekmProperties) throws Exception {
		this.ekmProperties = ekmProperties;
		this.connection = connection;
		// Calling init here makes Config loading part of construction, so a load failure surfaces
		// as an exception from the constructor.
		init();
	}

	@Override
	public void init() throws KLMException {
		String METHOD = STRINGS[11];
		debug.entry(STRINGS[6], CLASS, METHOD);
		try {
			// Loads the Config instance named by STRINGS[12] from the server config file; any
			// failure is printed and wrapped in KLMException.
			Config.getInstance(STRINGS[12]).init(TKLMUtil.getConfigFile());

		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(e);
		}
		debug.exit(STRINGS[6], CLASS, METHOD);
	}

	@Override
	public void migrate() throws KLMException {
		String METHOD = STRINGS[6];
		debug.entry(METHOD, CLASS, METHOD);

		try {
			if (ekmProperties == null || ekmProperties.size() <= 0) {
				return;
			}

			// Only keys present in the source are collected, so config entries for absent keys are
			// not written.
			Properties temOldValues = new Properties();

			// Runs first so symKeySet is ready for migrateDeviceTypeAttributes further down.
			symKeySet = migrateSymmetricKeySetProeprty(ekmProperties
					.getProperty(STRINGS[10]));
			if (symKeySet != null)
				debug.trace(
						METHOD,
						CLASS,
						METHOD,
						STRINGS[15]
								+ symKeySet);
			for (int i = 0; i < ConfigPropertiesMigrate.keysToMigrate.length; i++) {
				if (ekmProperties
						.getProperty(ConfigPropertiesMigrate.keysToMigrate[i]) == null) {
					continue;
				}
				if (ConfigPropertiesMigrate.keysToMigrate[i]
						.equals(STRINGS[14])
						|| ConfigPropertiesMigrate.keysToMigrate[i]
								.equals(STRINGS[13])) {
					// Values above 120, zero, negative or non-numeric become 120: "300" gives 120,
					// "45" stays 45, "abc" gives 120.
					int number = 120;
					try {
						number = Integer
								.valueOf(ekmProperties
										.getProperty(ConfigPropertiesMigrate.keysToMigrate[i]))
								.intValue();
						if (number > 120 || number <= 0) {
							number = 120;
						}
					} catch (NumberFormatException nfe) {
						number = 120;
					}
					temOldValues.setProperty(
							ConfigPropertiesMigrate.keysToMigrate[i],
							String.valueOf(number));

					continue;
				}
				temOldValues.setProperty(
						ConfigPropertiesMigrate.keysToMigrate[i],
						ekmProperties
								.getProperty(ConfigPropertiesMigrate.keysToMigrate[i]));
			}
			debug.trace(METHOD, CLASS, METHOD,
					STRINGS[16] + temOldValues);

			MigrateUtil.writeToTKLMConfigFile(temOldValues);

			// Runs after the config file write; a failure here has already left the file updated.
			migrateDeviceTypeAttributes();

			dumpStat();

		} catch (Exception e) {
			// Any failure, including a KLMException from the helpers, is wrapped again in a new
			// KLMException.
			debug.trace(METHOD, CLASS, METHOD, e);
			throw new KLMException(e);
		}
	}

	/**
	 * True only when both the STRINGS[3] and STRINGS[2] keys are present (any value), and
	 * STRINGS[1] equals STRINGS[4] ignoring case or the inherited counter countDevicesJag or
	 * countDevicesUnknown is nonzero. Example: both keys present, STRINGS[1] absent,
	 * countDevicesUnknown 2 gives true.
	 */
	public boolean getJAGStatus(Properties prop) {
		boolean jag = false;
		Object useLTOKeyShare = prop
				.get(STRINGS[3]);
		Object acceptUnknownTapeDrives = prop
				.get(STRINGS[2]);
		boolean identifiedLTOKeyShare = false, identifiedAcceptUnknownTapes = false;

		if (useLTOKeyShare != null) {
			identifiedLTOKeyShare = true;
		}
		if (acceptUnknownTapeDrives != null) {
			identifiedAcceptUnknownTapes = true;
		}
		String getDD3 = (String) prop.get(STRINGS[1]);
		boolean createLTOKeySetTrue = false;
		if (getDD3 != null)
			createLTOKeySetTrue = STRINGS[4].equalsIgnoreCase(getDD3);

		if (identifiedLTOKeyShare == true
				&& identifiedAcceptUnknownTapes == true) {
			if (createLTOKeySetTrue == true || countDevicesJag != 0
					|| countDevicesUnknown != 0) {
				jag = true;
			}
		}
		return jag;
	}


	/**
	 * Needs a non-empty STRINGS[10] value, then STRINGS[1] equal to STRINGS[4] ignoring case, or a
	 * nonzero countDevicesLTO or countDevicesUnknown; the local symKeySet hides the field of the
	 * same name.
	 */
	public boolean getLTOStatus(Properties prop) {
		boolean lto = false;

		String symKeySet = (String) prop
				.get(STRINGS[10]);

		boolean findSymKeySet = false;
		if (symKeySet != null && symKeySet.toString().length() > 0) {
			findSymKeySet = true;
		}
		String getDD3 = (String) prop.get(STRINGS[1]);
		boolean createLTOKeySetTrue = false;
		if (getDD3 != null) {
			createLTOKeySetTrue = STRINGS[4].equalsIgnoreCase(getDD3);

		}

		if (findSymKeySet == true) {
			if (createLTOKeySetTrue == true || countDevicesLTO != 0
					|| countDevicesUnknown != 0)
				lto = true;
		}

		return lto;
	}

	/**
	 * Returns an existing group name when a single entry names one, null when the input is null, a
	 * multi-entry set conflicts with an existing group, a range is inverted or no key joins the
	 * group; otherwise the name of a newly created LTO group holding the keys found. Every
	 * exception is rethrown as a KLMException carrying only the localized message.
	 */
	public String migrateSymmetricKeySetProeprty(String symKeySet)
			throws KLMException {
		String METHOD = STRINGS[49];
		String keyAlias = null;
		String keyAliasPrefix = null;
		String keyAliasSuffix = null;
		debug.entry(STRINGS[6], CLASS, METHOD, new Object[] { symKeySet });


		try {
			if (symKeySet == null) {
				debug.trace(STRINGS[6], CLASS, METHOD,
						STRINGS[25]);
				return null;
			}

			String[] symmetricKeySetList = symKeySet.split("");
			GroupEntity groupEntity = GroupEntity.getInstance();
			Collection groups = groupEntity
					.searchByTemplate(new KLMKeyGroup());
			if (groups != null) {
				debug.trace(STRINGS[6], CLASS, METHOD,
						STRINGS[31] + groups.size());
			} else {
				debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[34]);
			}

			// With several entries, an existing group whose name equals the first entry, ignoring
			// case, stops migration with null and no group is created.
			if (symmetricKeySetList.length > 1 && groups != null) {
				for (int i = 0; i < symmetricKeySetList.length; i++) {
					Iterator it = groups.iterator();
					while (it.hasNext()) {
						KLMGroup grp = (KLMGroup) it.next();
						if (grp.getGroupName() != null
								&& grp.getGroupName().equalsIgnoreCase(
										symmetricKeySetList[0])) {
							debug.trace(STRINGS[6], CLASS, METHOD,
									STRINGS[37]);
							return null;
						}
					}
				}
			} else if (groups != null) {
				// A single entry naming an existing group is returned unchanged, so no new group
				// is made.
				Iterator it = groups.iterator();
				while (it.hasNext()) {
					KLMGroup grp = (KLMGroup) it.next();
					if (grp.getGroupName() != null
							&& grp.getGroupName().equalsIgnoreCase(
									symmetricKeySetList[0])) {
						keyAlias = symmetricKeySetList[0];
						return keyAlias;
					}
				}
			}



			// The new group gets the LTO device type ordinal and the current time as both
			// initialization and activation date.
			Date currentDate = new Date();
			KLMKeyGroup klmGroup = new KLMKeyGroup();
			klmGroup.setGroupName(STRINGS[40]);


			klmGroup.setDeviceType(
					KLMDeviceType.DefaultDeviceType.LTO.ordinal());
			klmGroup.setInitializationDate(currentDate);
			klmGroup.setActivationDate(currentDate);
			
			
			KeyMetaDataEntity keyEntiy = KeyMetaDataEntity.getInstance();

			debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[43] + klmGroup.toString());
			// The group is created before any key is resolved; this is why it is deleted further
			// down when no key is added.
			KLMKeyGroup newKLMGrp = (KLMKeyGroup) groupEntity.create(klmGroup);
			debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[46]);
			ArrayList<String> keyUUID = new ArrayList<String>();
			ArrayList<String> keyAliases = new ArrayList<String>();


			for (int i = 0; i < symmetricKeySetList.length; i++) {
				symmetricKeySetList[i] = symmetricKeySetList[i].trim();

				String keyAliasFromList = symmetricKeySetList[i].split("")[0];
				int keyLength = keyAliasFromList.length();
				// Lengths up to 12 and exactly 21 pass; for example 13 or 20 is traced and
				// skipped.
				if (keyLength > 12 && keyLength != 21) {
					debug.trace(STRINGS[6], CLASS, METHOD,
							pr.getString(STRINGS[29]));
					continue;
				}
				try {
					// Prefix is the first three characters or fewer; suffix is everything after
					// the third character, but empty when the length is 4 or less. Example: a
					// length-10 entry gives a 3-character prefix and a 7-character suffix.
					if (keyLength <= 3) {
						keyAliasPrefix = symmetricKeySetList[i].substring(0,
								keyLength);
						keyAliasSuffix = "";
					}
					else {
						keyAliasPrefix = symmetricKeySetList[i].substring(0,
								3);

						if (keyLength <= 4) {
							keyAliasSuffix = "";
						}
						else {
							keyAliasSuffix = symmetricKeySetList[i].substring(
									3, symmetricKeySetList[i].length());
						}

					}
				} catch (Exception e) {
					// On a substring failure only a trace is written; prefix and suffix keep
					// whatever an earlier entry set.
					debug.trace(
							STRINGS[6],
							CLASS,
							METHOD,
							pr.getFormattedString(
									STRINGS[28],
									new Object[] { symmetricKeySetList[i] }));
				}

				// A suffix matching the STRINGS[30] pattern is handled as a range of two hex
				// numbers, lower and upper; anything else is looked up as a plain alias.
				String regexError2 = STRINGS[30];
				Pattern p3 = Pattern.compile(regexError2);
				Matcher m3 = p3.matcher(keyAliasSuffix);
				boolean b3 = m3.matches();
				debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[33] + b3);
				if (b3 == true) {
					byte[] serialNumber = null;
					String[] range = keyAliasSuffix.split("");

					BigInteger lower_range = new BigInteger(range[0], 16);
					BigInteger number = new BigInteger(range[1], 16);

					// An upper bound not above the lower bound ends the whole method with null,
					// even if earlier entries already found keys.
					if (number.longValue() <= lower_range.longValue()) {
						debug.trace(
								STRINGS[6],
								CLASS,
								METHOD,
								pr.getString(STRINGS[36]));
						return null;
					}

					String aliasFromList = keyAliasPrefix + range[0];

					// Each number from lower to upper inclusive becomes a 9-byte hex string
					// appended to the prefix to form the alias looked up; lower 0x10 and upper
					// 0x12 give three lookups.
					for (long aliasNumber = lower_range.longValue(); aliasNumber <= number
							.longValue(); aliasNumber++) {
						try {
							serialNumber = EKMKeyStoreInfoProvider
									.LongToByteArray(aliasNumber, 9);
						} catch (Exception e) {
						}

						String serialNumberWithCheckDigit = keyAliasPrefix
								+ (TKLMUtil.byteArrayToHexString(serialNumber));
						boolean check = true;
						// For an 18-character suffix, aliases are looked up only when suffix
						// characters 3 and 4 equal STRINGS[39]; otherwise the whole range is
						// skipped.
						if (keyAliasSuffix.length() == 18) {
							String subPart = keyAliasSuffix
									.substring(3, 5);
							if (!subPart.equals(STRINGS[39])) {
								check = false;
							}
						}

						if (check == true) {
							// Looks up the alias in the DEFAULT_KS_NAME keystore; null is traced
							// as not found, more than one match throws, and a single match has its
							// UUID and alias recorded.
							KLMKey[] keyList = keyEntiy.lookupKeyByAlias(
									serialNumberWithCheckDigit,
									DEFAULT_KS_NAME);
							if (keyList == null) {
								debug.trace(STRINGS[6], CLASS, METHOD,
										STRINGS[42] + serialNumberWithCheckDigit
												+ STRINGS[45]);
							} else if (keyList.length > 1) {
								throw new KLMException(pr.getFormattedString(STRINGS[48],
										new Object[] {serialNumberWithCheckDigit}));
							}
							
							if (keyList != null) {
								debug.trace(STRINGS[6], CLASS, METHOD,
										STRINGS[24] + keyList[0].getUUID()
												+ STRINGS[27]
												+ newKLMGrp.getGroupName());
								keyUUID.add(keyList[0].getUUID());
								keyAliases.add(keyList[0].getAlias());
							}
						}
					}

				}
				else {
					// Entries that are not ranges are looked up by their whole trimmed text, with
					// the same null, duplicate and single-match handling.
					KLMKey[] keyList = keyEntiy.lookupKeyByAlias(symmetricKeySetList[i], DEFAULT_KS_NAME);
					if (keyList == null) {
						debug.trace(STRINGS[6], CLASS, METHOD,
								STRINGS[42] + symmetricKeySetList[i] + STRINGS[45]);
					} else if (keyList.length > 1) {
						throw new KLMException(pr.getFormattedString(STRINGS[48],
								new Object[] {symmetricKeySetList[i]}));
					}
					
					if (keyList != null) {
						debug.trace(STRINGS[6], CLASS, METHOD,
								STRINGS[24] + keyList[0].getUUID()
										+ STRINGS[27]
										+ newKLMGrp.getGroupName());
						keyUUID.add(keyList[0].getUUID());
						keyAliases.add(keyList[0].getAlias());
					}
				}
			}

			debug.trace(STRINGS[6], CLASS, METHOD,
					STRINGS[24]
							+ keyUUID.size() + STRINGS[32]);
			int numberOfKeys = 0;

			// Keys are added one at a time, so a key already in another group
			// (EntityExistsInOtherGroupsException) is skipped alone, while any other failure
			// aborts.
			ArrayList<String> aliasUUID = new ArrayList<String>(1);
			for (int uuidIndex = 0; uuidIndex < keyUUID.size(); uuidIndex++) {
				aliasUUID.clear();
				aliasUUID.add(keyUUID.get(uuidIndex));
				try {
					groupEntity.addMembers(aliasUUID, newKLMGrp.getUuid(),
							KLMGroup.MEMBER_TYPE.KEY.getMemberType());
					numberOfKeys++;
					debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[35]
							+ keyAliases.get(uuidIndex)
							+ STRINGS[38]);

				} catch (EntityExistsInOtherGroupsException e) {
					debug.trace(STRINGS[6], CLASS, METHOD, e);

					debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[41]
							+ keyAliases.get(uuidIndex)
							+ STRINGS[44]);

				} catch (Exception e) {

					e.printStackTrace();

					debug.trace(STRINGS[6], CLASS, METHOD, e);

					throw new KLMException(e.getLocalizedMessage());
				}
			}
			debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[47]
					+ numberOfKeys + STRINGS[32]);
			// When no key was added, the just-created group is deleted and null returned, so no
			// key set value reaches device type 2.
			if (numberOfKeys == 0) {
				debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[50]);
				debug.trace(
						STRINGS[6],
						CLASS,
						METHOD,
						STRINGS[26]
								+ newKLMGrp.getUuid());
				groupEntity.delete(newKLMGrp.getUuid());
				return null;
			}

			// Success returns the new group's name, STRINGS[40].
			keyAlias = STRINGS[40];
			return keyAlias;

		} catch (Exception e) {
			e.printStackTrace();
			debug.trace(STRINGS[6], CLASS, METHOD, e);
			throw new KLMException(e.getLocalizedMessage());
		}
	}

	/**
	 * Builds fresh KLMDeviceType objects for indexes 1, 2 and 3, each carrying only extended
	 * properties, and stores each through DeviceTypeEntity.update. Index 1 gets the unknown-drives
	 * flag plus STRINGS[3] and STRINGS[2] when present; index 2 gets the flag plus symKeySet when
	 * non-null; index 3 is traced and updated with empty properties.
	 */
	private void migrateDeviceTypeAttributes() throws KLMException {
		String METHOD = STRINGS[23];
		debug.entry(STRINGS[6], CLASS, METHOD);
		DeviceTypeCache.getInstance();
		String jagProperty = null, ltoProperty = null, unknownProperty = null;

		jagProperty = (String) ekmProperties
				.get(STRINGS[1]);

		ltoProperty = (String) ekmProperties
				.get(STRINGS[3]);
		unknownProperty = (String) ekmProperties
				.get(STRINGS[2]);

		String unknownValue;
		if (jagProperty != null && jagProperty.equalsIgnoreCase(STRINGS[4])) {
			unknownValue = "";
		} else {
			unknownValue = "";
		}

		debug.trace(STRINGS[6], CLASS, METHOD,
				STRINGS[22] + unknownValue);

		DeviceTypeEntity deviceTypeEntity = null;
		KLMDeviceType deviceType = null;

		Properties extProperties = null;
		for (int deviceTypeIndex = 1; deviceTypeIndex < 4; deviceTypeIndex++) {
			debug.trace(STRINGS[6], CLASS, METHOD, STRINGS[21]
					+ deviceTypeIndex);
			deviceTypeEntity = DeviceTypeEntity.getInstance();
			deviceType = new KLMDeviceType();
			extProperties = new Properties();
			if (deviceTypeIndex == 1) {

				extProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, unknownValue);
				if (ltoProperty != null)
					extProperties.put(
							STRINGS[3],
							ltoProperty);
				if (unknownProperty != null)
					extProperties.put(
							STRINGS[2],
							unknownProperty);
			} else if (deviceTypeIndex == 2) {
				extProperties.put(ACCEPT_UNKNOWN_DRIVES_IN_DB, unknownValue);
				if (symKeySet != null)
					extProperties
							.put(STRINGS[10],
									symKeySet);
			} else {
				debug.trace(
						STRINGS[6],
						CLASS,
						METHOD,
						STRINGS[20] + deviceTypeIndex
								+ STRINGS[19] + STRINGS[18]);
			}

			deviceType.setExtendedProperties(extProperties);

			debug.trace(STRINGS[6], CLASS, METHOD,
					STRINGS[17] + deviceType.toString());

			// Passes false as the third argument for every device type index.
			deviceTypeEntity.update(deviceTypeIndex, deviceType, false);
		}

	}

	@Override
	public void dumpStat() {
		String METHOD = STRINGS[9];
		String CR = System.getProperty(STRINGS[8]);
		StringBuffer sb = new StringBuffer();
		sb.append(CR + STRINGS[7]);
		sb.append(CR + STRINGS[5] + CR);
		sb.append(STRINGS[7] + CR);

		debug.trace(STRINGS[6], CLASS, METHOD, sb.toString());
	}

	@Override
	public void rollback() throws Exception {
		
	}

	// First step of string decoding: a single-character text gets its only char flipped
	private static char[] toMaskedChars(String s) {
		// Arrays of two or more characters are returned unchanged; a single character is XORed
		// with 0x72 before unmask runs.
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x72;
		return chars;
	}

	// Second step of string decoding: XOR every char with a repeating five-value key
	private static String unmask(char[] chars) {
		// Key cycles by position through 96, 48, 57, 111, 114, so index 0 and index 5 both use 96;
		// the result is interned, so equal strings share one instance.
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 96;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 114;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

}
