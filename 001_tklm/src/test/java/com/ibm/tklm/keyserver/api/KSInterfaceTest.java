/*
 * Checks the key server API from outside. A configuration update lands in the shared Config, the
 * factories return the key server's implementation classes, and calls that need a running key
 * server fail with KLMException. The class setup makes sure a config file exists and Config is
 * initialised before any test runs.
 */
package com.ibm.tklm.keyserver.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.TKLMUtil;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSConfigInterface;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.ksinterface.KSStatusInterface;

/**
 * The key server API as the server part reaches it: the factories create the key server's
 * implementations; the key server itself never initialises (its start stops at a hidden string).
 */
public class KSInterfaceTest {

	@BeforeClass
	public static void defaultConfig() throws Exception {
		File file = new File(TKLMUtil.getConfigFile());
		// Copies the bundled default config only when no file exists, so an existing one is never
		// overwritten. The parent directories are created first because Files.copy does not create
		// them.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			try (InputStream in = KSInterfaceTest.class.getResourceAsStream("/config/TKLMgrConfig.properties")) {
				Files.copy(in, file.toPath());
			}
		}
		// Every test reads or writes through Config, so it must be initialised once here before
		// any test.
		Config.getInstance().init();
	}

	@Test
	public void updateConfigurationWritesTheEntry() throws Exception {
		Properties entry = new Properties();
		entry.put("keyserver.test.entry", "written");
		// The test expects STATUS_SUCCESS and then the same value read back through
		// TKLMUtil.getConfig.
		assertEquals(KSConfigInterfaceImpl.STATUS_SUCCESS, KSConfigInterface.getInstance().updateConfiguration(entry));
		assertEquals("written", TKLMUtil.getConfig().get("keyserver.test.entry"));
	}

	@Test
	public void factoriesCreateTheKeyServerImplementations() throws Exception {
		// Only the types are checked; no method of either instance is called.
		assertTrue(KSKeyStoreInterface.getInstance() instanceof KSKeyStoreInterfaceImpl);
		assertTrue(KSConfigInterface.getInstance() instanceof KSConfigInterfaceImpl);
	}

	@Test
	public void keyStoreCallFailsWithoutAnInitialisedKeyServer() throws Exception {
		try {
			// Any KLMException passes, whatever its cause; the keystore, alias and password are
			// placeholders.
			KSKeyStoreInterface.getInstance().getKeyEntry("defaultKeyStore", "anyAlias", "changeit".toCharArray());
			fail("EkmServer is never initialised, so no keystore can be read");
		} catch (KLMException expected) {
		}
	}

	@Test
	public void statusInterfaceStopsAtItsHiddenConfigClassName() {
		try {
			// getInstance itself is expected to throw, so no method of the status interface is
			// reached.
			KSStatusInterface.getInstance();
			fail("KSStatusInterfaceImpl asks Config for a class whose name is hidden");
		} catch (KLMException expected) {
		}
	}
}
