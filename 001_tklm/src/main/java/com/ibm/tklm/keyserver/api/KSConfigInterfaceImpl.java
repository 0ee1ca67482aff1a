/*
 * Applies batches of property additions and removals to the key server configuration, stores them,
 * and then either reloads the server, reloads it and refreshes SSL, or only reports what the
 * caller must do. Each of the four update and delete methods reads every key once to choose an
 * action code, stops early on a protected key, and only then writes all keys and stores the
 * configuration. updateConfig and deleteConfig carry out the refresh through doRefreshServer or
 * doRefreshConfig, while updateConfiguration and deleteConfiguration only trace the chosen action.
 * The static debug field is set by the constructor, so an instance must be built before any method
 * runs.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.TKLMSSLInterface;
import com.ibm.tklm.common.ksinterface.KSConfigInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.ekm.EkmServer;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Class which specifies methods for updating/deleting server config properties.
 */
public class KSConfigInterfaceImpl extends KSConfigInterface {

	static Config config;

	/**
	 * Static, so every construction overwrites the one field that all instances share; the methods
	 * dereference it on entry.
	 */
	static KMSDebug debug;

	static final String CONFIG_KS;

	static final String TCP_PORT;

	static final String SSL_PORT;

	static final String KMIP_SSL_PORT;

	static final String SSL;
	
	static final String SSL_CERT;

	static final String SYMMETRIC_KEYSET;

	static final String GLOBAL_ALIAS1;

	static final String GLOBAL_ALIAS2;

	static final String GLOBAL_DISK_ALIAS1;

	static final String GLOBAL_DISK_ALIAS2;

	static final String ENC_KS_PASSWORD;

	static final String DEBUG_FILE;

	static final String JAG_GUI_STATUS;

	static final String LTO_GUI_STATUS;

	static final String DS8K_GUI_STATUS;

	static final String HW_PROT_SYMM_KEYS;

	static final String SPIKE_ALIAS;
	
	/**
	 * Extra entries removed by the delete methods whenever the request contains CONFIG_KS, so
	 * settings tied to the old key store do not outlive it.
	 */
	static final String[] propsToDelete;

	/**
	 * Action codes use bit positions; ACTION_REFRESH_CONFIG_RESTART_APP is (1 << 1) | 1 = 3. The
	 * switches compare exact values, so 3 is its own case and does not also run the case for 1.
	 */
	static public final int ACTION_REFRESH_SERVER = 1;

	static public final int ACTION_REFRESH_CONFIG = 1 << 1;

	static public final int ACTION_REFRESH_CONFIG_RESTART_APP = 1 << 1 | 1;
	
	/**
	 * Value 4 is returned by the delete methods as a status, next to the STATUS codes 0 to 3.
	 */
	static public final int ACTION_NO_DELETE_DEFAULT_PROP = 1 << 2;

	static public final int STATUS_SUCCESS = 0;

	static public final int STATUS_FAIL = 1;

	static public final int STATUS_RESTART_APP = 2;

	/**
	 * Equals 3, the same number as ACTION_REFRESH_CONFIG_RESTART_APP, so callers must know whether
	 * a value is a status or an action.
	 */
	static public final int STATUS_NO_DELETE_DEFAULT_PROP = 3;

	static final String CLASSNAME;

	/**
	 * Table of 23 strings read by index. Indexes 0, 3, 8 and 21 are passed as leading tracing
	 * arguments, 1 and 13 to 19 are compared against property keys, and 22 is a class name loaded
	 * by reflection.
	 */
	private static final String[] strings;

	static {
		SPIKE_ALIAS = decode("");
		GLOBAL_DISK_ALIAS2 = decode("");
		DEBUG_FILE = decode("");
		GLOBAL_ALIAS1 = decode("");
		GLOBAL_ALIAS2 = decode("");
		GLOBAL_DISK_ALIAS1 = decode("");
		HW_PROT_SYMM_KEYS = decode("");
		TCP_PORT = decode("");
		JAG_GUI_STATUS = decode("");
		LTO_GUI_STATUS = decode("");
		DS8K_GUI_STATUS = decode("");
		SSL_CERT = decode("");
		CONFIG_KS = decode("");
		KMIP_SSL_PORT = decode("");
		SSL_PORT = decode("");
		ENC_KS_PASSWORD = decode("");
		SYMMETRIC_KEYSET = decode("");
		CLASSNAME = decode("");
		SSL = decode("");

		String[] as = new String[23];
		as[0] = decode("");
		as[1] = decode("");
		as[2] = decode("");
		as[3] = decode("");
		as[4] = decode("");
		as[5] = decode("");
		as[6] = decode("");
		as[7] = decode("");
		as[8] = decode("");
		as[9] = decode("");
		as[10] = decode("");
		as[11] = decode("");
		as[12] = decode("");
		as[13] = decode("");
		as[14] = decode("");
		as[15] = decode("");
		as[16] = decode("");
		as[17] = decode("");
		as[18] = decode("");
		as[19] = decode("");
		as[20] = decode("");
		as[21] = decode("");
		as[22] = decode("");
		strings = as;

		// Built last because it reads the constants assigned above; the compiler rejects a read of
		// these final fields before they are assigned.
		propsToDelete = new String[] { SSL_CERT, SYMMETRIC_KEYSET, GLOBAL_ALIAS1, 
				GLOBAL_ALIAS2, GLOBAL_DISK_ALIAS1, HW_PROT_SYMM_KEYS, JAG_GUI_STATUS, 
				LTO_GUI_STATUS, DS8K_GUI_STATUS, SPIKE_ALIAS };
	}

	public KSConfigInterfaceImpl() throws KLMException {
		// Only fetches the KMSDebug instance into the shared static field.
		init();
	}

	private void init() throws KLMException {
		debug = KMSDebug.getInstance();
	}

	/**
	 * updateConfig updates the server configuration with the given properties
	 * and refreshes the server or the configuration as needed.
	 * 
	 * @param properties
	 *            - the configuration properties to add or change.
	 * @return One of the following values<br>
	 *         KSConfigInterface.STATUS_SUCCESS <br>
	 *         KSConfigInterface.STATUS_FAIL <br>
	 *         KSConfigInterface.STATUS_RESTART_APP.
	 * @throws KLMException
	 */
	public synchronized int updateConfig(Properties properties)
			throws KLMException {
		debug.entry(strings[0], CLASSNAME, strings[8]);
		int return_code = STATUS_SUCCESS;
		int action = 0;
		try {
			System.out.println(strings[20]);
			// Local variable hiding the static config field; this method gets its Config from
			// TKLMUtil.
			Config config = TKLMUtil.getConfig();
			Enumeration enumeration = properties.keys();

			debug.trace(strings[0], CLASSNAME, strings[8], strings[7]);
			/*
			 * Store alias and certificate values in lower case.
			 */

			while (enumeration.hasMoreElements()) {
				// A key that is not a String throws ClassCastException here, which the catch below
				// wraps in KLMException.
				String key = ((String) enumeration.nextElement());

				if (key.equals(GLOBAL_ALIAS1) || key.equals(GLOBAL_ALIAS2)
						|| key.equals(SSL_CERT)) {
					// Replacing the value of a key that is already present leaves the key set
					// unchanged, so the enumeration can keep going.
					properties.setProperty(key, properties
							.getProperty(key).toLowerCase());
				}

			}

			enumeration = properties.keys();
			while (enumeration.hasMoreElements()) {
				String key = ((String) enumeration.nextElement());
				debug.trace(strings[0], CLASSNAME, strings[8], properties
						.getProperty(key));

				// Second pass picks the strongest needed action. Order of strength is 3 over 1
				// over 2 over 0, and no branch lowers it, so the result does not depend on key
				// order. Example: a new TCP_PORT (not yet in config) gives 1, a later plain key
				// keeps 1, and an existing SSL_PORT then raises it to 3.
				if (key.equals(CONFIG_KS)) {
					// A key absent from the current configuration needs only a server refresh, and
					// changing a key that already has a value needs a restart.
					if (config.get(key) == null) {
						debug.trace(strings[0], CLASSNAME, strings[8],
								strings[6] + key);
						if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
							action = ACTION_REFRESH_SERVER;
						}
					} else {
						action = ACTION_REFRESH_CONFIG_RESTART_APP;
					}
				} else if (key.equals(TCP_PORT) || key.equals(SSL_CERT)
						|| key.equals(SSL_PORT) || key.equals(KMIP_SSL_PORT)) {
					if (config.get(key) == null) {
						debug.trace(strings[0], CLASSNAME, strings[8],
								strings[6] + key);
						if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
							action = ACTION_REFRESH_SERVER;
						}
					} else {
						debug.trace(strings[0], CLASSNAME, strings[8], strings[12]);
						action = ACTION_REFRESH_CONFIG_RESTART_APP;
					}
				} else if (isDefaultUpdateKey(key)) {
					action = ACTION_REFRESH_CONFIG_RESTART_APP;
				} else if (key.equals(ENC_KS_PASSWORD)) {
					debug.trace(strings[0], CLASSNAME, strings[8],
							strings[11] + key);
					return STATUS_FAIL;
				} else if (action != ACTION_REFRESH_CONFIG_RESTART_APP && action != ACTION_REFRESH_SERVER) {
					action = ACTION_REFRESH_CONFIG;
				}
			}

			debug.trace(strings[0], CLASSNAME, strings[8],
					strings[5] + action);

			// Kept separate from classification so that a rejected batch leaves the configuration
			// untouched.
			Enumeration enumeration1 = properties.keys();
			while (enumeration1.hasMoreElements()) {
				String key = ((String) enumeration1.nextElement());
				// Uses get rather than getProperty, so the raw value object is passed to
				// Config.add.
				config.add(key, properties.get(key));

			}

			// Stored and reloaded before the refresh. With empty properties, action stays 0: the
			// configuration is still written and reloaded, no refresh runs, and STATUS_SUCCESS is
			// returned.
			config.write();
			config.reload();

			// 1 reloads the server and refreshes SSL, 2 only reloads the server, and 3 reloads the
			// server and reports that the application must restart.
			switch (action) {
			case ACTION_REFRESH_SERVER:
				doRefreshServer();
				break;
			case ACTION_REFRESH_CONFIG:
				doRefreshConfig();
				break;
			case ACTION_REFRESH_CONFIG_RESTART_APP:
				doRefreshConfig();
				return_code = STATUS_RESTART_APP;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Any failure, including one from the refresh steps, leaves as KLMException without
			// debug.exit being called.
			debug.trace(strings[0], CLASSNAME, strings[8], e);
			action = ACTION_REFRESH_SERVER;
			throw new KLMException(e);
		}
		debug.exit(strings[0], CLASSNAME, strings[8]);
		return return_code;
	}

	/**
	 * updateConfiguration updates the server configuration with the given
	 * properties without refreshing the server.
	 * 
	 * @param properties
	 *            - the configuration properties to add or change.
	 * @return One of the following values<br>
	 *         KSConfigInterface.STATUS_SUCCESS <br>
	 *         KSConfigInterface.STATUS_FAIL <br>
	 *         KSConfigInterface.STATUS_RESTART_APP.
	 * @throws KLMException
	 */
	public synchronized int updateConfiguration(Properties properties)
			throws KLMException {
		int return_code = STATUS_SUCCESS;
		debug.entry(strings[0], CLASSNAME, strings[8]);
		int action = 0;

		try {
			// Same classification, write and reload as updateConfig, but the switch below only
			// traces. The caller owns any refresh, and STATUS_RESTART_APP still signals case 3.
			Config config = TKLMUtil.getConfig();
			Enumeration enumeration = properties.keys();

			debug.trace(strings[0], CLASSNAME, strings[8], strings[7]);
			/*
			 * Store alias and certificate values in lower case.
			 */

			while (enumeration.hasMoreElements()) {
				String key = ((String) enumeration.nextElement());

				if (key.equals(GLOBAL_ALIAS1) || key.equals(GLOBAL_ALIAS2)
						|| key.equals(SSL_CERT)) {
					properties.setProperty(key, properties
							.getProperty(key).toLowerCase());
				}

			}

			enumeration = properties.keys();
			while (enumeration.hasMoreElements()) {
				String key = ((String) enumeration.nextElement());
				debug.trace(strings[0], CLASSNAME, strings[8], properties
						.getProperty(key));

				if (key.equals(CONFIG_KS)) {
					if (config.get(key) == null) {
						debug.trace(strings[0], CLASSNAME, strings[8],
								strings[6] + key);
						if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
							action = ACTION_REFRESH_SERVER;
						}
					} else {
						action = ACTION_REFRESH_CONFIG_RESTART_APP;
					}
				} else if (key.equals(TCP_PORT) || key.equals(SSL_CERT)
						|| key.equals(SSL_PORT) || key.equals(KMIP_SSL_PORT)) {
					if (config.get(key) == null) {
						debug.trace(strings[0], CLASSNAME, strings[8],
								strings[6] + key);
						if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
							action = ACTION_REFRESH_SERVER;
						}
					} else {
						debug.trace(strings[0], CLASSNAME, strings[8], strings[12]);
						action = ACTION_REFRESH_CONFIG_RESTART_APP;
					}
				} else if (isDefaultUpdateKey(key)) {
					action = ACTION_REFRESH_CONFIG_RESTART_APP;
				} else if (key.equals(ENC_KS_PASSWORD)) {
					debug.trace(strings[0], CLASSNAME, strings[8],
							strings[11] + key);
					return STATUS_FAIL;
				} else if (action != ACTION_REFRESH_CONFIG_RESTART_APP && action != ACTION_REFRESH_SERVER) {
					action = ACTION_REFRESH_CONFIG;
				}

			}

			debug.trace(strings[0], CLASSNAME, strings[8],
					strings[5] + action);

			Enumeration enumeration1 = properties.keys();
			while (enumeration1.hasMoreElements()) {
				String key = ((String) enumeration1.nextElement());
				config.add(key, properties.get(key));

			}

			config.write();
			config.reload();
			// Unlike updateConfig, no case touches EkmServer or SSL.
			switch (action) {
			case ACTION_REFRESH_SERVER:
				debug.trace(strings[0], CLASSNAME, strings[8], strings[10]);
				break;
			case ACTION_REFRESH_CONFIG:
				debug.trace(strings[0], CLASSNAME, strings[8], strings[4]);
				break;
			case ACTION_REFRESH_CONFIG_RESTART_APP:
				return_code = STATUS_RESTART_APP;
				debug.trace(strings[0], CLASSNAME, strings[8], strings[9]);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			debug.trace(strings[0], CLASSNAME, strings[8], e);
			action = ACTION_REFRESH_SERVER;
			throw new KLMException(e);
		}
		debug.exit(strings[0], CLASSNAME, strings[8]);
		return return_code;
	}

	/**
	 * deleteConfig removes the given properties from the server configuration
	 * and refreshes the configuration as needed.
	 * 
	 * @param properties
	 * @return int One of the following values<br>
	 *         KSConfigInterface.STATUS_SUCCESS <br>
	 *         KSConfigInterface.STATUS_RESTART_APP <br>
	 *         KSConfigInterface.STATUS_NO_DELETE_DEFAULT_PROP <br>
	 *         ACTION_NO_DELETE_DEFAULT_PROP
	 * @throws KLMException
	 */
	public synchronized int deleteConfig(Properties properties)
			throws KLMException {
		debug.entry(strings[0], CLASSNAME, strings[3],
				new Object[] { properties });
		int return_code = STATUS_SUCCESS;

		int action = 0;
		try {
			// Takes the Config object from the EkmServer instance, not from TKLMUtil as the other
			// three methods do.
			Config config = EkmServer.getInstance().getConfig();
			Enumeration enumeration = properties.keys();

			debug.trace(strings[0], CLASSNAME, strings[3], strings[2]);

			// Every key is checked before anything is deleted, so one protected key rejects the
			// whole batch.
			while (enumeration.hasMoreElements()) {
				String key = ((String) enumeration.nextElement());

				// Disallow removing essential properties
				if (key.equals(ENC_KS_PASSWORD)) {
					return STATUS_NO_DELETE_DEFAULT_PROP;
				}

				if (isDefaultKey(key)) {
					return STATUS_NO_DELETE_DEFAULT_PROP;
				}
				
				// This key yields ACTION_NO_DELETE_DEFAULT_PROP (4), not
				// STATUS_NO_DELETE_DEFAULT_PROP (3) as the checks above do.
				if(key.equals(strings[1])) {
					return ACTION_NO_DELETE_DEFAULT_PROP;
				}
				
				// Key store, port and SSL changes need an application restart
				if (key.equals(CONFIG_KS) || key.equals(TCP_PORT)
						|| key.contains(SSL)) {
					action = ACTION_REFRESH_CONFIG_RESTART_APP;
				} else if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
					action = ACTION_REFRESH_CONFIG;
				}

			}

			debug.trace(strings[0], CLASSNAME, strings[3],
					strings[5] + action);

			Enumeration enumeration1 = properties.keys();
			while (enumeration1.hasMoreElements()) {
				String key = ((String) enumeration1.nextElement());
				config.delete(key);
			}
			
			// Runs after the requested keys are removed. Deleting an entry from propsToDelete that
			// is already gone is left to Config.delete.
			if(properties.containsKey(CONFIG_KS)) {
				for(int i = 0; i < propsToDelete.length; ++i) {
					config.delete(propsToDelete[i]);
				}
			}

			// Stored but not reloaded here, unlike the update methods; doRefreshConfig below
			// reloads the server when a refresh is chosen.
			config.write();

			// No case for ACTION_REFRESH_SERVER, since the loop above cannot choose it.
			switch (action) {
			case ACTION_REFRESH_CONFIG:
				doRefreshConfig();
				break;
			case ACTION_REFRESH_CONFIG_RESTART_APP:
				doRefreshConfig();
				return_code = STATUS_RESTART_APP;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			debug.trace(strings[0], CLASSNAME, strings[3], e);
			action = ACTION_REFRESH_SERVER;
			throw new KLMException(e);
		}
		debug.exit(strings[0], CLASSNAME, strings[3],
				return_code);
		return return_code;
	}
	
	/**
	 * deleteConfiguration removes the given properties from the server
	 * configuration without refreshing it.
	 * 
	 * @param properties
	 * @return int One of the following values<br>
	 *         KSConfigInterface.STATUS_SUCCESS <br>
	 *         KSConfigInterface.STATUS_RESTART_APP <br>
	 *         KSConfigInterface.STATUS_NO_DELETE_DEFAULT_PROP <br>
	 *         ACTION_NO_DELETE_DEFAULT_PROP
	 * @throws KLMException
	 */
	public synchronized int deleteConfiguration(Properties properties)
			throws KLMException {
		debug.entry(strings[0], CLASSNAME, strings[3],
				new Object[] { properties });
		int return_code = STATUS_SUCCESS;

		int action = 0;
		try {
			// Same checks and deletions as deleteConfig, but on the Config from TKLMUtil and with
			// no server reload. Both non-zero actions only trace.
			Config config = TKLMUtil.getConfig();
			Enumeration enumeration = properties.keys();

			debug.trace(strings[0], CLASSNAME, strings[3], strings[2]);

			while (enumeration.hasMoreElements()) {
				String key = ((String) enumeration.nextElement());

				// Disallow removing essential properties
				if (key.equals(ENC_KS_PASSWORD)) {
					return STATUS_NO_DELETE_DEFAULT_PROP;
				}

				if (isDefaultKey(key)) {
					return STATUS_NO_DELETE_DEFAULT_PROP;
				}
				
				if(key.equals(strings[1])) {
					return ACTION_NO_DELETE_DEFAULT_PROP;
				}

				// Key store, port and SSL changes need an application restart
				if (key.equals(CONFIG_KS) || key.equals(TCP_PORT)
						|| key.contains(SSL)) {
					action = ACTION_REFRESH_CONFIG_RESTART_APP;
				} else if (action != ACTION_REFRESH_CONFIG_RESTART_APP) {
					action = ACTION_REFRESH_CONFIG;
				}

			}

			debug.trace(strings[0], CLASSNAME, strings[3],
					strings[5] + action);

			Enumeration enumeration1 = properties.keys();
			while (enumeration1.hasMoreElements()) {
				String key = ((String) enumeration1.nextElement());
				config.delete(key);
			}
			
			if(properties.containsKey(CONFIG_KS)) {
				for(int i = 0; i < propsToDelete.length; ++i) {
					config.delete(propsToDelete[i]);
				}
			}

			config.write();

			switch (action) {
			case ACTION_REFRESH_CONFIG:
				debug.trace(strings[0], CLASSNAME, strings[3],
						strings[4]);
				break;
			case ACTION_REFRESH_CONFIG_RESTART_APP:
				debug.trace(strings[0], CLASSNAME, strings[3],
						strings[4]);
				return_code = STATUS_RESTART_APP;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			debug.trace(strings[0], CLASSNAME, strings[3], e);
			action = ACTION_REFRESH_SERVER;
			throw new KLMException(e);
		}
		debug.exit(strings[0], CLASSNAME, strings[3],
				return_code);
		return return_code;
	}

	public boolean isDefaultKey(String key) {
		// The four keys that neither delete method will remove; strings[1] and ENC_KS_PASSWORD are
		// refused separately by the callers.
		if (key.equals(strings[13]) || key.equals(strings[16])
				|| key.equals(strings[15]) || key.equals(strings[14])) {
			return true;
		}
		return false;
	}

	public boolean isDefaultUpdateKey(String key) {
		// Six keys whose update forces a restart. strings[13], [14] and [16] are also in
		// isDefaultKey, strings[15] is protected only from deletion, and strings[17] to [19] only
		// from taking effect without a restart.
		if (key.equals(strings[13]) 
				|| key.equals(strings[16]) 
				|| key.equals(strings[14])
				|| key.equals(strings[17])
				|| key.equals(strings[19])
				|| key.equals(strings[18])) {
			return true;
		}
		return false;
	}

	private synchronized void doRefreshServer()
			throws KLMException {

		// Called outside the try, so a reload failure propagates as thrown, before any SSL refresh
		// is attempted.
		EkmServer.getInstance().reload();

		try {
			// The SSL implementation is found by name at run time and created with its no-argument
			// constructor. The class must implement TKLMSSLInterface, or the cast fails.
			Class<?> clazz = Class.forName(strings[22]);
			TKLMSSLInterface sslFactory = (TKLMSSLInterface) clazz.newInstance();
			sslFactory.refreshAll();
		} catch (Exception e) {
			debug.trace(strings[0], CLASSNAME, strings[21], e);
			// Only the message is carried into the new exception, not the cause.
			throw new KLMException(e.getMessage()); 
		}
	}

	private synchronized void doRefreshConfig() throws KLMException {
		// Same first step as doRefreshServer, without the SSL refresh.
		EkmServer.getInstance().reload();
	}

	// Reverses the XOR obfuscation of a string constant.
	private static String decode(String s) {
		// XORs each character with a key chosen by its position modulo 5, so the keys repeat every
		// five characters; position 7 uses the case 2 key. Because XOR undoes itself, applying the
		// method twice returns the input. The result is interned, so equal constants share one
		// instance.
		char[] buf = s.toCharArray();
		for (int pos = 0; pos < buf.length; pos++) {
			int k;
			switch (pos % 5) {
				case 0:
					k = 13;
					break;
				case 1:
					k = 110;
					break;
				case 2:
					k = 48;
					break;
				case 3:
					k = 112;
					break;
				default:
					k = 81;
					break;
			}
			buf[pos] = (char) (buf[pos] ^ k);
		}
		return new String(buf).intern();
	}
}
