/*
 * Runs the two local data store beans against one database that every test shares. Setup starts
 * the server once and creates both beans. Each test then builds its own key stores and keys
 * through two helpers. keyStore records JCEKS key store metadata and returns its UUID. key stores
 * an active AES symmetric key of the LTO device type in that key store through the KMIP store.
 * Rows persist from test to test, so each test uses its own key store names and aliases, and the
 * machine test measures against what was already there.
 */
package com.ibm.tklm.server.db.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.exception.db.dao.DuplicateKeyException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.ServerStartListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data store beans as their callers get them, on the in-memory database of the DB2 stand-in. */
public class DataStoreTest {

	/**
	 * Both beans are created once in start and reused by every test, so whatever one test writes
	 * is visible to the others.
	 */
	private static DataStoreLocal dataStore;
	private static KMIPDataStoreLocal kmipStore;

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the whole class, so all tests share one server and one database.
		ServerStartListener.start();
		dataStore = DataStoreBeanUtil.getLocalHome().create();
		kmipStore = KMIPDataStoreBeanUtil.getLocalHome().create();
	}

	/**
	 * Returns the UUID that createKeyStoreMeta hands back. Tests later look this key store up by
	 * name (see getKeyStoreMeta, lookupKeyByAlias), so each name must be unique across the class.
	 */
	private static String keyStore(String name) throws Exception {
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName(name);
		keyStore.setKeyStoreType("JCEKS");
		keyStore.setKeyStoreLocation("keystore/" + name + ".jceks");
		keyStore.setKeyStorePwd("storepass".toCharArray());
		return dataStore.createKeyStoreMeta(keyStore);
	}

	/**
	 * Returns the key as createKey gives it back; tests read its UUID from that object, not from
	 * the one they built.
	 */
	private static KLMKey key(String keyStoreUuid, String alias) throws Exception {
		KLMKey key = new KLMKey();
		key.setAlias(alias);
		key.setKeyStoreUuid(keyStoreUuid);
		key.setDeviceType(KLMDeviceType.DefaultDeviceType.LTO.ordinal());
		key.setAlgorithm("AES");
		key.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY)));
		key.setState(KeyState.ACTIVE);
		key.setKeyMaterial(new SecretKeySpec(new byte[16], "AES"));
		return kmipStore.createKey(key);
	}

	@Test
	public void keyAndCertificateAreFoundByAlias() throws Exception {
		String keyStoreUuid = keyStore("keysAndCerts");
		assertEquals(keyStoreUuid, dataStore.getKeyStoreMeta("keysAndCerts").getKeyStoreUuid());
		KLMKey created = key(keyStoreUuid, "lto000001");
		// The alias lookup is scoped by key store name, not UUID, and returns an array; only one
		// match is expected because the alias is unique here.
		KLMKey[] found = dataStore.lookupKeyByAlias("lto000001", "keysAndCerts");
		assertEquals(1, found.length);
		assertEquals(created.getUUID(), found[0].getUUID());

		KLMCertificate certificate = new KLMCertificate();
		certificate.setAlias("sslcert");
		certificate.setKeyStoreUuid(keyStoreUuid);
		certificate.setDeviceType(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
		certificate.setSubjectName("CN=sslcert");
		String certificateUuid = kmipStore.createCertificate(certificate).getUUID();
		// The certificate is stored through the KMIP bean but found by alias through the data
		// store bean, so both beans must see the same rows.
		assertEquals(certificateUuid, dataStore.lookupCertificateByAlias("sslcert", "keysAndCerts").getUUID());
		assertEquals(ObjectType.ObjectTypes.CERTIFICATE, kmipStore.getCertificate(certificateUuid, "UUID").getObjectType().getObjectType());
	}

	@Test
	public void keysAreCountedInTheirOwnKeyStore() throws Exception {
		String first = keyStore("countedFirst");
		key(first, "cnt000001");
		key(first, "cnt000002");
		key(keyStore("countedSecond"), "cnt000003");
		// countedFirst holds two keys and countedSecond one, so a count that leaked across key
		// stores would give 3. The second call also passes "cnt", which its one key's alias begins
		// with, and must still give 1.
		assertEquals(2, dataStore.getKeyCountInKeyStore("countedFirst", null, null, null));
		assertEquals(1, dataStore.getKeyCountInKeyStore("countedSecond", "cnt", null, null));
	}

	@Test
	public void duplicateKeyIsRejected() throws Exception {
		// The second key carries only the first key's UUID and a key store UUID of
		// NO_KEY_MATERIAL. The test passes only if createKey throws DuplicateKeyException; the
		// empty catch is the success path.
		KLMKey first = key(keyStore("duplicates"), "lto000002");
		KLMKey again = new KLMKey();
		again.setUUID(first.getUUID());
		again.setKeyStoreUuid("NO_KEY_MATERIAL");
		try {
			kmipStore.createKey(again);
			fail("a second key with the same UUID was stored");
		} catch (DuplicateKeyException expected) {
		}
	}

	@Test
	public void machineListIsPaged() throws Exception {
		// Other tests or runs may already have added DS5K machines, so the count is taken first,
		// with null counting as none. After three more are added, there are before + 3. With a
		// page size of before + 2, page 1 holds before + 2 and page 2 the 1 left (e.g. before 0:
		// 2, then 1).
		Collection<?> earlier = dataStore.listMachines("DS5K", 1, 1000);
		int before = earlier == null ? 0 : earlier.size();
		for (int i = 1; i <= 3; i++) {
			dataStore.addMachine("machine" + i, "vm" + i, "DS5K");
		}
		assertEquals(before + 2, dataStore.listMachines("DS5K", 1, before + 2).size());
		assertEquals(1, dataStore.listMachines("DS5K", 2, before + 2).size());
	}

	@Test
	public void deviceTypeKeepsItsAttributes() throws Exception {
		KLMDeviceType deviceType = new KLMDeviceType();
		deviceType.setName("TAPELIB");
		deviceType.setRoleName("TAPELIB");
		deviceType.setBaseDeviceFamily(KLMDeviceType.BaseDeviceFamily.LTO.ordinal());
		Properties attributes = new Properties();
		attributes.setProperty("enableKMIPDelete", "false");
		deviceType.setExtendedProperties(attributes);
		// The extended property is set on the object before creation, and symmetricKeySet is added
		// afterwards by instance id. Only the later attribute is read back.
		int id = dataStore.createDeviceType(deviceType).getInstanceId();
		dataStore.addDeviceTypeAttribute(id, "symmetricKeySet", "tapeGroup");
		assertEquals(id, dataStore.lookupDeviceType("TAPELIB").getInstanceId());
		assertEquals("tapeGroup", dataStore.getDeviceTypeAttributes(id).getProperty("symmetricKeySet"));
		// The built-in LTO device type is looked up by its ordinal through an int overload and
		// must carry the name its enum gives.
		assertEquals(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName(),
			dataStore.lookupDeviceType(KLMDeviceType.DefaultDeviceType.LTO.ordinal()).getName());
	}

	@Test
	public void groupHoldsItsMembers() throws Exception {
		String keyStoreUuid = keyStore("grouped");
		String first = key(keyStoreUuid, "grp000001").getUUID();
		String second = key(keyStoreUuid, "grp000002").getUUID();
		KLMKeyGroup group = new KLMKeyGroup();
		group.setGroupName("tapeKeys");
		group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
		group.setDeviceType(KLMDeviceType.DefaultDeviceType.LTO.ordinal());
		String groupUuid = dataStore.createGroup(group);
		// Both key UUIDs are added in one call with the KEY member type. The count takes the
		// group's UUID and its name and must give 2.
		dataStore.addGroupMembers(Arrays.asList(first, second), groupUuid, KLMGroup.MEMBER_TYPE.KEY.getMemberType());
		assertTrue(dataStore.memberExists(second, groupUuid));
		assertEquals(2, dataStore.getKeyCountInGroup(groupUuid, "tapeKeys"));
	}

	@Test
	public void deviceIsStoredAndLookedUp() throws Exception {
		KLMDevice device = new KLMDevice();
		device.setSerialNumber("SER0000001");
		device.setDeviceType(KLMDeviceType.DefaultDeviceType.LTO.ordinal());
		device.setWwn("5005076300000001");
		device.setDescription("drive one");
		String uuid = dataStore.createDeviceMeta(device);
		KLMDevice found = dataStore.lookupDevice(uuid, false);
		assertEquals("SER0000001", found.getSerialNumber());
		assertEquals("drive one", found.getDescription());
	}

	@Test
	public void lastBackupDateIsSetAndCleared() throws Exception {
		Date now = new Date();
		dataStore.updateLastBackupDate(now);
		// Milliseconds are compared, so the stored date must keep full precision. Passing null
		// clears it, and the getter then gives null.
		assertEquals(now.getTime(), dataStore.getLastBackupDate().getTime());
		dataStore.updateLastBackupDate(null);
		assertNull(dataStore.getLastBackupDate());
	}

	@Test
	public void kmipNameIsAddedAndLocated() throws Exception {
		String uuid = key(keyStore("kmip"), "kmip00001").getUUID();
		Name name = new Name(new Name.NameValue(Name.NameType.TEXT, "backup-key-1"));
		kmipStore.addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, name);
		// The name backup-key-1 is used only by this test, so exactly one object, this key, must
		// match the locate.
		Collection<KMIPObject> located = kmipStore.locate(new Attribute[] { name }, null, 10);
		assertEquals(1, located.size());
		assertEquals(uuid, located.iterator().next().getUUID());
	}

	@Test
	public void kmipDigestValuesAreAllAdded() throws Exception {
		String uuid = key(keyStore("digests"), "digest0001").getUUID();
		kmipStore.addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, new Digest("SHA256", new byte[] { 1 }, 1));
		// The key may already carry digests, so the count before is the baseline, not zero.
		int before = kmipStore.getKey(uuid, "UUID").getDigest().size();
		Digest two = new Digest("SHA256", new byte[] { 2 }, 1);
		// The Digest now holds two values, at index 0 from the constructor and index 1 set here.
		// Both must be added: addAttribute returns 2 entries, and the key's digest count grows by
		// 2, not 1.
		two.setValue(1, new Digest.DigestValue(6, new byte[] { 3 }, 1));
		assertEquals(2, kmipStore.addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, two).size());
		assertEquals(before + 2, kmipStore.getKey(uuid, "UUID").getDigest().size());
	}

	@Test
	public void kmipAlternativeNamesAreStoredAndReadBack() throws Exception {
		String uuid = key(keyStore("alternativeNames"), "altname001").getUUID();
		AlternativeName names = new AlternativeName();
		// Two values of different types at indexes 0 and 1. The read-back must keep their order,
		// so index 1 is the DNS name.
		names.setValue(0, new AlternativeName.AlternativeNameValue(AlternativeName.AlternativeNameType.URI, "urn:key:1"));
		names.setValue(1, new AlternativeName.AlternativeNameValue(AlternativeName.AlternativeNameType.DNS_NAME, "key.example"));
		assertEquals(2, kmipStore.addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, names).size());
		AlternativeName stored = kmipStore.getKey(uuid, "UUID").getAlternativeNames();
		assertEquals(2, stored.size());
		assertEquals(AlternativeName.AlternativeNameType.DNS_NAME, stored.getValueAt(1).getType());
		assertEquals("key.example", stored.getValueAt(1).getValue());
	}

	@Test
	public void kmipObjectGroupTakesAFreedLowIndex() throws Exception {
		String uuid = key(keyStore("objectGroups"), "ogroup0001").getUUID();
		ObjectGroup full = new ObjectGroup();
		// Fills indexes 0 to 31. Deleting index 0 (null value) then frees the lowest slot, and the
		// next single value added must get index 0 rather than 32.
		for (int i = 0; i < 32; i++) {
			full.setValue(i, new ObjectGroup.ObjectGroupValue("group" + i));
		}
		kmipStore.addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, full);
		kmipStore.deleteAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, Attribute.Types.OBJECT_GROUP, null, 0);
		ObjectGroup again = new ObjectGroup();
		again.setValue(0, new ObjectGroup.ObjectGroupValue("group0"));
		assertEquals(0, kmipStore.addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, again).getEntryAt(0).getIndex().intValue());
	}

	@Test
	public void kmipRevocationMessageIsModifiedAlone() throws Exception {
		String uuid = key(keyStore("revoked"), "revoked001").getUUID();
		kmipStore.addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, new RevocationReason(4, "old"));
		// The modification gives reason code -1 with a new message. The test expects the stored
		// code to stay 4 while only the message changes.
		kmipStore.modifyAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, new RevocationReason(-1, "new"));
		RevocationReason.RevocationReasonValue stored = kmipStore.getKey(uuid, "UUID").getRevokeReason().getValue();
		assertEquals(4, stored.getReasonCode());
		assertEquals("new", stored.getRevocationMessage());
	}
}
