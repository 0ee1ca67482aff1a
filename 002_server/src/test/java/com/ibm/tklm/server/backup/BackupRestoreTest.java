/*
 * Tests backup and restore through BackupService directly, without HTTP. Each test first calls
 * ServerStartListener.start() so the services are ready. The round-trip test generates a key,
 * backs up, destroys the key, restores, and finds the key again, then repeats the backup and
 * restore with no password. The other tests cover the default PBE algorithm when the config names
 * none, pruning of old replication backups, and refusal of a zip that is no backup. A return value
 * of 0 from backup and restore is treated as success.
 */
package com.ibm.tklm.server.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.ServerStartListener;
import com.ibm.tklm.server.api.BackupService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Backup and restore through the BackupService facade that the REST resources call.
 */
public class BackupRestoreTest {

	@Test
	public void keyDeletedAfterBackupIsBackAfterRestore() throws Exception {
		ServerStartListener.start();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName("defaultKeyStore");
		KeyOperationService keys = ServiceFactory.getKeyOperationService();
		KLMKey template = new KLMKey();
		// The generated alias and the key store name make up the search template used for both
		// destroy and search.
		template.setAlias(keys.generateKeys(admin, "GENERIC", null, "brt", 1, keyStore).getSuccessfulAliasList().get(0));
		template.setKeyStoreName("defaultKeyStore");

		// A timestamped directory keeps repeated runs from finding earlier jars.
		File dir = new File(System.getProperty("tklm.root"), "brt-backup-" + System.currentTimeMillis());
		BackupService backups = ServiceFactory.getBackupService();
		assertEquals(0, backups.backup(admin, "round trip", dir.getPath(), null, "brt-Passw0rd", false));
		// Exactly one jar must be written, and it is the one restored later.
		File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
		assertEquals(1, jars.length);
		KLMBackup listed = backups.listBackups(admin, dir.getPath()).iterator().next();
		// The listing must name config items with the CONFIG- prefix and a metadata item with the
		// META_DATA_ prefix.
		assertTrue(listed.getConfigFileItems().toString().contains("CONFIG-"));
		assertTrue(listed.getDatabaseMetaDataItem().toString().startsWith("META_DATA_"));

		keys.destroyKey(admin, template);
		assertEquals(0, keys.searchKeys(admin, template).size());

		// The restore must bring back the key that was destroyed after the backup.
		assertEquals(0, backups.restore(admin, jars[0].getPath(), "brt-Passw0rd"));
		assertEquals(1, keys.searchKeys(admin, template).size());

		// a backup and a restore without a password after ones with a password
		File plain = new File(dir, "plain");
		assertEquals(0, backups.backup(admin, "no password", plain.getPath(), null, null, false));
		assertEquals(0, backups.restore(admin, plain.listFiles((d, name) -> name.endsWith(".jar"))[0].getPath(), null));
	}

	@Test
	public void backupWithoutAConfiguredAlgorithmUsesTripleDes() throws Exception {
		ServerStartListener.start();
		Path config = Paths.get(TKLMUtil.getConfigFile());
		byte[] original = Files.readAllBytes(config);
		// Strips the algorithm line from the config file. Reading and writing as ISO-8859-1 keeps
		// every other byte unchanged.
		Files.write(config, new String(original, "ISO-8859-1").replaceAll("(?m)^tklm\\.encryption\\.pbe\\.algorithm=.*$", "").getBytes("ISO-8859-1"));
		try {
			File dir = new File(System.getProperty("tklm.root"), "brt-algorithm-" + System.currentTimeMillis());
			assertEquals(0, ServiceFactory.getBackupService().backup(new KLMUserSession("SKLMAdmin", false), "algorithm", dir.getPath(), null, "brt-Passw0rd", false));
			try (JarFile jar = new JarFile(dir.listFiles((d, name) -> name.endsWith(".jar"))[0])) {
				// With no algorithm configured, the jar manifest must record
				// PBEWithMD5AndTripleDES.
				assertEquals("PBEWithMD5AndTripleDES", jar.getManifest().getMainAttributes().getValue("PBE_ALGORITHM"));
			}
		} finally {
			// Restores the original bytes and reloads Config, even after a failure, so later tests
			// see the usual settings.
			Files.write(config, original);
			Config.getInstance().reload();
		}
	}

	@Test
	public void replicationBackupPrunesTheOldestBesideOtherFiles() throws Exception {
		ServerStartListener.start();
		File dir = new File(System.getProperty("tklm.root"), "brt-replica-" + System.currentTimeMillis());
		dir.mkdirs();
		// Ten replication backup files are created whose names differ only in the last timestamp
		// digit, 0 to 9.
		for (int i = 0; i <= 9; i++)
			new File(dir, "replicationBackup_2020010100000" + i + "_sklm_v2.5.0.1.jar").createNewFile();
		// An unrelated file sits beside them and must not affect the pruning.
		new File(dir, "notes.txt").createNewFile();
		KLMUserSession admin = new KLMUserSession("SKLMAdmin", false);
		// The final true requests a replication backup, which must remove the file with the lowest
		// timestamp.
		assertEquals(0, ServiceFactory.getBackupService().backup(admin, "replica", dir.getPath(), null, "brt-Passw0rd", true));
		assertTrue(!new File(dir, "replicationBackup_20200101000000_sklm_v2.5.0.1.jar").exists());
	}

	@Test
	public void fileThatIsNoBackupIsRefused() throws Exception {
		ServerStartListener.start();
		File file = new File(System.getProperty("tklm.root"), "brt-plain.zip");
		// A valid zip holding one empty entry, so the restore has to reject it by its content, not
		// by a broken archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("readme.txt"));
		}
		try {
			ServiceFactory.getBackupService().restore(new KLMUserSession("SKLMAdmin", false), file.getPath(), "brt-Passw0rd");
			fail("a file that is no backup was restored");
		} catch (KLMException expected) {
			// The refusal must be a KLMException carrying this message id.
			assertEquals("CTGKM0906E", expected.getMessageID());
		}
	}
}
