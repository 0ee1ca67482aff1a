package com.ibm.tklm.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/**
 * Checks of the replication config file. replication.role is master or clone; a master needs its
 * listen port replication.MasterListenPort, a first clone backup.ClientIP1 / backup.ClientPort1 and
 * backup.ObfuscatedEncryptionPassword; a clone needs its listen port restore.ListenPort. Ports are
 * 1 to 65535, daily times H:MM, the check frequency at least 1.
 */
public class ReplicationConfigValidator {

	private static final KMSDebug debug = KMSDebug.getDebug();

	private long lastModified = -1;

	public static boolean existsConfigFile() {
		return new File(TKLMUtil.getReplicationConfigFile()).exists();
	}

	/** Writes the default replication config (shipped with the program) to the root's config folder. */
	public void createDefaultReplicationConfigFile() throws KLMException {
		try (InputStream in = ReplicationConfigValidator.class.getResourceAsStream("/config/ReplicationTKLMgrConfig.properties")) {
			Files.copy(in, new File(TKLMUtil.getReplicationConfigFile()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new KLMException("CTGKM0601E", new Object[] { TKLMUtil.getReplicationConfigFile() }, e);
		}
	}

	/** True on the first call and whenever the file changed since the last call. */
	public boolean checkForChangedConfigFile() {
		long modified = new File(TKLMUtil.getReplicationConfigFile()).lastModified();
		boolean changed = modified != lastModified;
		lastModified = modified;
		return changed;
	}

	public static boolean isMaster() {
		return "master".equalsIgnoreCase(load().getProperty("replication.role"));
	}

	public static boolean isClone() {
		return "clone".equalsIgnoreCase(load().getProperty("replication.role"));
	}

	public boolean validateConfigFileValues() {
		Properties p = load();
		String role = p.getProperty("replication.role");
		boolean valid;
		if ("master".equalsIgnoreCase(role)) {
			valid = isPort(p, "replication.MasterListenPort") && p.getProperty("backup.ClientIP1") != null && isPort(p, "backup.ClientPort1")
					&& p.getProperty("backup.ObfuscatedEncryptionPassword") != null
					&& isTime(p, "backup.DailyStartReplicationBackupTime") && isFrequency(p.getProperty("backup.CheckFrequency"));
		} else if ("clone".equalsIgnoreCase(role)) {
			valid = isPort(p, "restore.ListenPort") && isTime(p, "restore.DailyStartReplicationRestoreTime");
		} else {
			valid = false;
		}
		debug.trace("replication", "ReplicationConfigValidator", "validateConfigFileValues", "valid: " + valid);
		return valid;
	}

	private static boolean isPort(Properties p, String key) {
		String value = p.getProperty(key, "").trim();
		return value.matches("\\d{1,5}") && Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= 65535;
	}

	private static boolean isTime(Properties p, String key) {
		String value = p.getProperty(key, "").trim();
		return value.length() == 0 || value.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]");
	}

	private static boolean isFrequency(String value) {
		return value == null || value.trim().length() == 0 || (value.trim().matches("\\d{1,9}") && Integer.parseInt(value.trim()) >= 1);
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(TKLMUtil.getReplicationConfigFile())) {
			properties.load(in);
		} catch (Exception e) {
			debug.trace("replication", "ReplicationConfigValidator", "load", e);
		}
		return properties;
	}
}
