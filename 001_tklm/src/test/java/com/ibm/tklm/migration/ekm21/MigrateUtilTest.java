package com.ibm.tklm.migration.ekm21;

import static org.junit.Assert.assertEquals;

import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.ServerStartListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The migration's helpers on a started program (the migration classes themselves never leave their
 * static initializers).
 */
public class MigrateUtilTest {

	@BeforeClass
	public static void start() {
		ServerStartListener.start();
	}

	@Test
	public void oldSettingsAreMergedIntoTheConfigFile() throws Exception {
		Properties old = new Properties();
		old.setProperty("migrate.test", "1");
		MigrateUtil.writeToTKLMConfigFile(old);
		Properties written = new Properties();
		try (InputStream in = new FileInputStream(TKLMUtil.getConfigFile())) {
			written.load(in);
		}
		assertEquals("1", written.getProperty("migrate.test"));
		assertEquals("defaultKeyStore", written.getProperty("config.keystore.name"));
		assertEquals("defaultKeyStore", MigrateUtil.readDefaultKeyStoreName());
	}

	@Test
	public void templatesGiveActiveObjects() throws Exception {
		KLMKey key = MigrateUtil.readSecretKeyTemplate();
		assertEquals("AES", key.getAlgorithm());
		assertEquals(KeyState.ACTIVE, key.getState());
		assertEquals(KeyState.ACTIVE, MigrateUtil.readTemplates().getState());
	}

	@Test
	public void jceAlgorithmNamesBecomeKmipNames() {
		assertEquals("TRIPLE_DES", MigrateUtil.KeyToKMIPAlgorithm("DESede"));
		assertEquals("ECDSA", MigrateUtil.KeyToKMIPAlgorithm("EC"));
		assertEquals("AES", MigrateUtil.KeyToKMIPAlgorithm("AES"));
	}
}
