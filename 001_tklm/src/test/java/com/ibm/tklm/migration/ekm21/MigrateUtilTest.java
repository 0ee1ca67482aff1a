/*
 * Runs the migration helpers against a started program and reads the results back. The checks
 * cover a merged config file read from disk, the states given by the templates, the mapping of
 * algorithm names, and the decoding of one DER-encoded drive entry.
 */
package com.ibm.tklm.migration.ekm21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.ServerStartListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The migration's helpers on a started program, and its drive table entry (the migrating classes
 * themselves never leave their static initializers).
 */
public class MigrateUtilTest {

	@BeforeClass
	public static void start() {
		// Every test needs the config and the template service, so the program is started once for
		// the class.
		ServerStartListener.start();
	}

	@Test
	public void oldSettingsAreMergedIntoTheConfigFile() throws Exception {
		Properties old = new Properties();
		old.setProperty("migrate.test", "1");
		// writeToTKLMConfigFile reloads Config, replaces the entry and writes the file. The test
		// reads the file back directly, so it checks what reached disk.
		MigrateUtil.writeToTKLMConfigFile(old);
		Properties written = new Properties();
		try (InputStream in = new FileInputStream(TKLMUtil.getConfigFile())) {
			written.load(in);
		}
		assertEquals("1", written.getProperty("migrate.test"));
		// This shows the merge keeps entries that were already in the file rather than replacing
		// the whole file.
		assertEquals("defaultKeyStore", written.getProperty("config.keystore.name"));
		assertEquals("defaultKeyStore", MigrateUtil.readDefaultKeyStoreName());
	}

	@Test
	public void templatesGiveActiveObjects() throws Exception {
		KLMKey key = MigrateUtil.readSecretKeyTemplate();
		assertEquals("AES", key.getAlgorithm());
		// fillIn sets PREACTIVE only when the activation date falls after now. Zero activation
		// days gives activation equal to now, so the state is ACTIVE; one day adds 86400000 ms,
		// which would give PREACTIVE.
		assertEquals(KeyState.ACTIVE, key.getState());
		assertEquals(KeyState.ACTIVE, MigrateUtil.readTemplates().getState());
	}

	@Test
	public void jceAlgorithmNamesBecomeKmipNames() {
		// Only the exact name DESede maps to TRIPLE_DES, any name starting with EC maps to ECDSA,
		// and other names such as AES pass through unchanged.
		assertEquals("TRIPLE_DES", MigrateUtil.KeyToKMIPAlgorithm("DESede"));
		assertEquals("ECDSA", MigrateUtil.KeyToKMIPAlgorithm("EC"));
		assertEquals("AES", MigrateUtil.KeyToKMIPAlgorithm("AES"));
	}

	@Test
	public void storedDriveEntryKeepsItsTimeAndUpdatedFlag() throws Exception {
		// 1000000000000 ms is a whole number of seconds, so UTCTime's second precision loses
		// nothing and the equality can hold.
		Date written = new Date(1000000000000L);
		DriveTableEntry entry = new DriveTableEntry();
		// Explicitly tagged fields 0, 6, 18, 19, 21 and 22; the assertions expect init to take the
		// time from tag 18 and the flag from tag 19.
		entry.init(new DERSequence(new ASN1Encodable[] { new DERTaggedObject(true, 0, new DEROctetString(new byte[] { 1, 2, 3 })),
				new DERTaggedObject(true, 6, DERNull.INSTANCE),
				new DERTaggedObject(true, 18, new DERUTCTime(written)), new DERTaggedObject(true, 19, ASN1Boolean.FALSE),
				new DERTaggedObject(true, 21, new DERGeneralString("tape01")), new DERTaggedObject(true, 22, DERNull.INSTANCE) }).getEncoded());
		assertEquals(written, entry.TimeStamp);
		assertFalse(entry.updated);
	}
}
