package com.ibm.tklm.common.config;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;

/** The replication config file under the root's config folder, held as the main config file is. */
public class ReplicationConfigImpl extends ReplicationConfig {

	private final ConfigImpl file = new ConfigImpl(TKLMUtil.getReplicationConfigFile());

	public Object get(String key) {
		return file.get(key);
	}

	public Hashtable get() {
		return file.get();
	}

	public Enumeration list() {
		return file.list();
	}

	public void load(File configFile) throws KLMException {
		file.load(configFile);
	}

	public void init() throws KLMException {
		file.init();
	}

	public void reload() throws KLMException {
		file.reload();
	}

	public int replace(String key, Object value) {
		// The backup password set through the API is kept under the name the replication daemons read.
		file.replace("backup.EncryptionPassword".equals(key) ? "backup.ObfuscatedEncryptionPassword" : key, value);
		return CONFIG_STATUS_SUCCEED;
	}

	public int delete(String key) {
		file.delete(key);
		return CONFIG_STATUS_SUCCEED;
	}

	public void sync() throws KLMException {
		file.sync();
	}
}
