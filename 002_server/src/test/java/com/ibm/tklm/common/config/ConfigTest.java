/*
 * Checks two config readers against files on disk. The first test writes a properties file,
 * changes it through ConfigImpl, syncs it and reads it with a second ConfigImpl to prove the
 * change reached the file. The second test writes several replication config files in turn. It
 * expects ReplicationConfigValidator to accept a valid clone and a valid master, and to reject a
 * port out of range, a bad restore time and an unknown role.
 */
package com.ibm.tklm.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;

import com.ibm.tklm.common.util.TKLMUtil;

public class ConfigTest {

	@Test
	public void updateIsPersistedAndReadBack() throws Exception {
		File file = new File(TKLMUtil.TKLM_ROOT, "config-test/test.properties");
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			out.write("debug=none\nenableKeyRelease=false\n");
		}
		// init is called before any get, as each use in this test does.
		ConfigImpl config = new ConfigImpl(file.getPath());
		config.init();
		assertEquals("none", config.get("debug"));
		config.replace("enableKeyRelease", "true");
		config.delete("debug");
		config.sync();

		// A fresh instance reads the file again, so these asserts see only what sync wrote and not
		// the first instance's memory.
		ConfigImpl other = new ConfigImpl(file.getPath());
		other.init();
		assertEquals("true", other.get("enableKeyRelease"));
		assertNull(other.get("debug"));
	}

	@Test
	public void replicationConfigIsValidatedByRole() throws Exception {
		ReplicationConfigValidator validator = new ReplicationConfigValidator();
		try {
			checkReplicationConfig(validator);
		} finally {
			// The replication file sits at a shared path, so it is deleted even when an assert
			// fails and cannot leak into later runs.
			new File(TKLMUtil.getReplicationConfigFile()).delete();
		}
	}

	private static void checkReplicationConfig(ReplicationConfigValidator validator) throws Exception {
		writeReplicationConfig("replication.role=clone\nrestore.ListenPort=12002\n");
		assertTrue(validator.validateConfigFileValues());
		// isClone and isMaster are static and are asked right after validation, so the role they
		// report is the one from the last validated file.
		assertTrue(ReplicationConfigValidator.isClone());

		writeReplicationConfig("replication.role=master\nreplication.MasterListenPort=12001\nbackup.ClientIP1=127.0.0.1\n"
				+ "backup.ClientPort1=12002\nbackup.ObfuscatedEncryptionPassword=x\nbackup.DailyStartReplicationBackupTime=7:05\n");
		assertTrue(validator.validateConfigFileValues());
		assertTrue(ReplicationConfigValidator.isMaster());

		// 70000 is above 65535, the largest TCP port number, so this master setup is expected to
		// be refused.
		writeReplicationConfig("replication.role=master\nreplication.MasterListenPort=70000\nbackup.ClientIP1=127.0.0.1\n"
				+ "backup.ClientPort1=12002\nbackup.ObfuscatedEncryptionPassword=x\n");
		assertFalse(validator.validateConfigFileValues());
		// 24:00 lies past the last hour of a 0 to 23 clock, so this restore time is expected to be
		// refused.
		writeReplicationConfig("replication.role=clone\nrestore.ListenPort=12002\nrestore.DailyStartReplicationRestoreTime=24:00\n");
		assertFalse(validator.validateConfigFileValues());
		// A role other than clone or master fails validation.
		writeReplicationConfig("replication.role=backup\n");
		assertFalse(validator.validateConfigFileValues());
	}

	private static void writeReplicationConfig(String text) throws Exception {
		File file = new File(TKLMUtil.getReplicationConfigFile());
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			out.write(text);
		}
	}
}
