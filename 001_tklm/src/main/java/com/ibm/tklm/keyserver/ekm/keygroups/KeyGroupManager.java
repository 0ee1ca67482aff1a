package com.ibm.tklm.keyserver.ekm.keygroups;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMGroup.GROUP_TYPE;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.km.KeyStoreManager;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.Crypto;
import com.ibm.tklm.server.api.spi.impl.GroupServiceImpl;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.security.auth.Subject;

public class KeyGroupManager
{
	private static Config DTconf = null;
	private static Audit DTaudit = null;
	private PropertyResource tpr = new PropertyResource(strings[13]);
	private static final String[] strings;
	public static final char COMPLEX_SEPARATOR_STR = ':';
	private final static SKIDefinition aSKIDefX509;
	private final static SKIDefinition aSKIDefSHA1;

	static {
		strings = new String[81];
		int i=0, state=0;
		String obf="";
		decode:
		while(true)  {
			char[] c = obf.toCharArray();
			// each character is XORed with a rotating five-value mask
			for (int n = 0; n < c.length; ++n) {
				int mask;
				switch (n % 5) {
				case 0: mask = 116; break;
				case 1: mask = 23; break;
				case 2: mask = 97; break;
				case 3: mask = 48; break;
				default: mask = 107; break;
				}
				c[n] = (char)(c[n] ^ mask);
			}
		
			String s = new String(c).intern();
			switch(state) {
			case 0: strings[i]=s; i=1; obf=""; state=1; break;
			case 1: strings[i]=s; i=2; obf=""; state=2; break;
			case 2: strings[i]=s; i=3; obf=""; state=3; break;
			case 3: strings[i]=s; i=4; obf=""; state=4; break;
			case 4: strings[i]=s; i=5; obf=""; state=5; break;
			case 5: strings[i]=s; i=6; obf=""; state=6; break;
			case 6: strings[i]=s; i=7; obf=""; state=7; break;
			case 7: strings[i]=s; i=8; obf=""; state=8; break;
			case 8: strings[i]=s; i=9; obf=""; state=9; break;
			case 9: strings[i]=s; i=10; obf=""; state=10; break;
			case 10: strings[i]=s; i=11; obf=""; state=11; break;
			case 11: strings[i]=s; i=12; obf=""; state=12; break;
			case 12: strings[i]=s; i=13; obf=""; state=13; break;
			case 13: strings[i]=s; i=14; obf=""; state=14; break;
			case 14: strings[i]=s; i=15; obf=""; state=15; break;
			case 15: strings[i]=s; i=16; obf=""; state=16; break;
			case 16: strings[i]=s; i=17; obf=""; state=17; break;
			case 17: strings[i]=s; i=18; obf=""; state=18; break;
			case 18: strings[i]=s; i=19; obf=""; state=19; break;
			case 19: strings[i]=s; i=20; obf=""; state=20; break;
			case 20: strings[i]=s; i=21; obf=""; state=21; break;
			case 21: strings[i]=s; i=22; obf=""; state=22; break;
			case 22: strings[i]=s; i=23; obf=""; state=23; break;
			case 23: strings[i]=s; i=24; obf=""; state=24; break;
			case 24: strings[i]=s; i=25; obf=""; state=25; break;
			case 25: strings[i]=s; i=26; obf=""; state=26; break;
			case 26: strings[i]=s; i=27; obf=""; state=27; break;
			case 27: strings[i]=s; i=28; obf=""; state=28; break;
			case 28: strings[i]=s; i=29; obf=""; state=29; break;
			case 29: strings[i]=s; i=30; obf=""; state=30; break;
			case 30: strings[i]=s; i=31; obf=""; state=31; break;
			case 31: strings[i]=s; i=32; obf=""; state=32; break;
			case 32: strings[i]=s; i=33; obf=""; state=33; break;
			case 33: strings[i]=s; i=34; obf=""; state=34; break;
			case 34: strings[i]=s; i=35; obf=""; state=35; break;
			case 35: strings[i]=s; i=36; obf=""; state=36; break;
			case 36: strings[i]=s; i=37; obf=""; state=37; break;
			case 37: strings[i]=s; i=38; obf=""; state=38; break;
			case 38: strings[i]=s; i=39; obf=""; state=39; break;
			case 39: strings[i]=s; i=40; obf=""; state=40; break;
			case 40: strings[i]=s; i=41; obf=""; state=41; break;
			case 41: strings[i]=s; i=42; obf=""; state=42; break;
			case 42: strings[i]=s; i=43; obf=""; state=43; break;
			case 43: strings[i]=s; i=44; obf=""; state=44; break;
			case 44: strings[i]=s; i=45; obf=""; state=45; break;
			case 45: strings[i]=s; i=46; obf=""; state=46; break;
			case 46: strings[i]=s; i=47; obf=""; state=47; break;
			case 47: strings[i]=s; i=48; obf=""; state=48; break;
			case 48: strings[i]=s; i=49; obf=""; state=49; break;
			case 49: strings[i]=s; i=50; obf=""; state=50; break;
			case 50: strings[i]=s; i=51; obf=""; state=51; break;
			case 51: strings[i]=s; i=52; obf=""; state=52; break;
			case 52: strings[i]=s; i=53; obf=""; state=53; break;
			case 53: strings[i]=s; i=54; obf=""; state=54; break;
			case 54: strings[i]=s; i=55; obf=""; state=55; break;
			case 55: strings[i]=s; i=56; obf=""; state=56; break;
			case 56: strings[i]=s; i=57; obf=""; state=57; break;
			case 57: strings[i]=s; i=58; obf=""; state=58; break;
			case 58: strings[i]=s; i=59; obf=""; state=59; break;
			case 59: strings[i]=s; i=60; obf=""; state=60; break;
			case 60: strings[i]=s; i=61; obf=""; state=61; break;
			case 61: strings[i]=s; i=62; obf=""; state=62; break;
			case 62: strings[i]=s; i=63; obf=""; state=63; break;
			case 63: strings[i]=s; i=64; obf=""; state=64; break;
			case 64: strings[i]=s; i=65; obf=""; state=65; break;
			case 65: strings[i]=s; i=66; obf=""; state=66; break;
			case 66: strings[i]=s; i=67; obf=""; state=67; break;
			case 67: strings[i]=s; i=68; obf=""; state=68; break;
			case 68: strings[i]=s; i=69; obf=""; state=69; break;
			case 69: strings[i]=s; i=70; obf=""; state=70; break;
			case 70: strings[i]=s; i=71; obf=""; state=71; break;
			case 71: strings[i]=s; i=72; obf=""; state=72; break;
			case 72: strings[i]=s; i=73; obf=""; state=73; break;
			case 73: strings[i]=s; i=74; obf=""; state=74; break;
			case 74: strings[i]=s; i=75; obf=""; state=75; break;
			case 75: strings[i]=s; i=76; obf=""; state=76; break;
			case 76: strings[i]=s; i=77; obf=""; state=77; break;
			case 77: strings[i]=s; i=78; obf=""; state=78; break;
			case 78: strings[i]=s; i=79; obf=""; state=79; break;
			case 79: strings[i]=s; i=80; obf=""; state=80; break;
			case 80: strings[i]=s; break decode;
			}
		}
    }

	private static KMSDebug debug = null;
	private static KeyStoreManager keyMgrImpl = null;
	private static String ksName = strings[8];
	private static Crypto cryptoHelper = null;

	private static String className = KeyGroupManager.class.getName();
	private static EkmServer sparams = null;
	private static KeyGroupManager instance = null;

	public static synchronized KeyGroupManager getInstance(Config c, Audit a, EkmServer sp)
			throws KLMException {
		if (instance == null) {
			instance = new KeyGroupManager(c, a, sp);
		}
		else {
			return instance;
		}

		return instance;
	}

	private KeyGroupManager(Config conf, Audit audit, EkmServer sparams)
			throws KLMException {
		init(conf, audit, sparams);
	}

	static {
        aSKIDefX509 = SKIDefinitionFactory.newX509ExtensionSKIDefinition();
        aSKIDefSHA1 = SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();
    }
	
	/**
	 * Initializes the Key Group Manager with the given configuration, audit
	 * and server parameters.
	 * 
	 * @param conf
	 *            The current Configuration.
	 * @param audit
	 *            An Audit entity for keeping audit logs.
	 * @param sparams
	 *            The server parameters.
	 * @throws KLMException 
	 */
	public void init(Config conf, Audit audit, EkmServer sparams)
			throws KLMException {
		if ((null == conf) || (null == audit)) {
			throw new KLMException(strings[10]);
		}

		DTconf = conf;
		DTaudit = audit;
		debug = KMSDebug.getInstance();
		KeyGroupManager.sparams = sparams;

		try {
			keyMgrImpl = KeyStoreManager.getInstance();
			debug.trace(strings[0], className, strings[12], strings[11]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new KLMException(e);
		}
		debug.exit(strings[0], className, strings[12]);
	}

	private void loadDefaultKeyStore() throws KLMException {

		return;
	}

	/**
	 * @return always null
	 * @throws KLMException 
	 */
	public KeyStore getDefaultKeyStore() throws KLMException {
		return null;
	}

	/**
	 * Checks whether the specified key group exists and has a key to serve.
	 * 
	 * @param keyGroup
	 *            Name of the key group to be verified
	 * @param password
	 *            The key store password
	 * @return a boolean value indicating whether the key group exists and can serve a key
	 * @throws KLMException 
     * @throws UnrecoverableKeyException 
     */
	public boolean validateGroup(String keyGroup, char[] password, String groupType)
	        throws KLMException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		debug.entry(strings[0], className, strings[2]);

		try{
		    if(keyMgrImpl.hasKeyGroup(keyGroup, groupType)) {
		        return keyMgrImpl.hasServingKey(keyGroup, groupType);
            }

		} catch (SecurityException s) {
			throw s;
		} catch (KeyStoreException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (UnrecoverableKeyException e) {
			throw e;
		}
		debug.exit(strings[0], className, strings[2], strings[1]);
		return false;
	}

	/**
	 * Validates a key that is about to be served
	 * 
	 * @param aKey
	 *            the key to validate
	 * @return boolean reflective indication of validity
	 * @throws Exception
	 *            exceptions raised during validation are printed and
	 *            yield false.
	 */
	public boolean validateKey(Key aKey) throws Exception {
		final String methodName = strings[52];
		byte[] keyBytes = null;

		debug.entry(strings[0], className, methodName);
		try {
			if (aKey == null) {
				debug.trace(strings[0], className, methodName, strings[51]);
				return false;
			}
	
			// only SecretKeys are considered

			if (!(aKey instanceof SecretKey)) {
				return false;
			}
	
			String alg = aKey.getAlgorithm();
			debug.trace(strings[0], className, methodName, strings[50] + alg);
			String mode = (String) DTconf.get(strings[49]);
			if (null == mode) {
				mode = strings[48];
			}
			if (mode.equalsIgnoreCase(strings[24])) {
				if (alg.equals(strings[47])) {
					return true;
				} else {
					return false;
				}
			} else {
				try {
					if (Class.forName(strings[46]).isInstance(aKey)) {
						debug.trace(strings[0], className, methodName,
								strings[45]);
						debug.trace(strings[0], className, methodName,
								strings[44] + aKey.getFormat());
						return true;
					}
				} catch (ClassNotFoundException cnde) {
					debug.trace(strings[0], className, methodName, cnde);
				} catch (Exception e) {
					debug.trace(strings[0], className, methodName, e);
				}
	
				if (alg.equals(strings[43])) {
				    keyBytes = aKey.getEncoded();
				}
	
				if (keyBytes == null) {
					if (aKey instanceof PKCS11Key) {
						writeAuditFailEvent(tpr.getFormattedString(strings[42],
								new Object[] { strings[41] }));
						return false;
					}
					writeAuditFailEvent(tpr.getString(strings[40]));
					return false;
				}
	
				if (keyBytes.length == 32) {
					debug.trace(strings[0], className, methodName, strings[39]);
					return true;
				} else {
					debug.trace(strings[0], className, methodName,
							tpr.getString(strings[38]));
					writeAuditFailEvent(tpr.getFormattedString(strings[37],
							new Object[] { keyBytes.length }));
					return false;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the next key in the rotation pertaining to the specified key
	 * group, or null when no valid key is found.
	 * 
	 * @param keyGroup
	 *            the name of the key group to be accessed
	 * @param password
	 *            The key group password
	 * @return a KeyGroup containing the next key in the rotation
	 * @throws KLMException
	 *             wraps any other exception raised during the lookup.
	 * @throws NoKeyToServeException
	 *             rethrown when raised during the lookup.
	 */
	public KeyGroup getNextKey(String keyGroup, char[] password, String ski)
			throws KLMException, NoKeyToServeException {
		final String methodName = strings[32];
		debug.entry(strings[0], className, methodName, new Object[] { keyGroup } );
		String ns = null;
		try {
			if (!defaultKeyStore()) {
				return null;
			}

			if (keyGroup != null) {
				ns = keyGroup;
				boolean foundKey = false;
				KLMKeyGroup group = keyMgrImpl.getKeyGroup(keyGroup, ski);
				if (group != null) {
				    debug.trace(strings[0], className, methodName, strings[31] + ns);
				    if (! keyMgrImpl.hasActiveKey(group) ) {
				        debug.trace(strings[0], className, methodName, strings[30] + ns);
				        return null;
				    }
				    debug.trace(strings[0], className, methodName, strings[29] + ns);
				    List keyIds = group.getKeyIDs();
				    int index=0;
			        if (keyIds != null && keyIds.size() != 0){
			            do{
			                KLMKey key = keyMgrImpl.getNextServingKey(keyGroup, ski);
			                if (key != null){
		                        debug.trace(strings[0], className, methodName, strings[36] + key.getAlias());

		                        // find the stored keys with the given alias
		                        KLMKey[] klmKey = APIUtil.getDataStore().lookupKeyByAlias(key.getAlias(), strings[8]);
		                        if (klmKey != null) {
		                            for (int i=0; i<klmKey.length; i++) {
		                                String ot = klmKey[i].getType();
		                                ObjectType objType = new ObjectType(new ObjectTypeValue(ot));								    
		                                // get private/symmetric key object
		                                ObjectType.ObjectTypes type = objType.getObjectType();
		                                KLMKey[] privKey = APIUtil.getDataStore().getKeyMaterialByAlias(key.getAlias(), type);
		                                if (privKey == null || !validateKey(privKey[0].getKeyMaterial())) {
		                                    continue;
		                                }

		                                ns = key.getAlias();
		                                foundKey = true;
		                                break;
		                            }
		                        }
			                }
			                index++;
			            } while(!foundKey && index < keyIds.size());

			            if (!foundKey) {
			                debug.trace(strings[0], className, methodName, strings[30] + ns );
			                return null;
			            } else {
			                debug.trace(strings[0], className, methodName, strings[35] + ns);
			                return getKeyElement(ns, sparams.getPassword(), keyGroup);
                        }
                     } else {
                         debug.trace(strings[0], className, methodName, strings[28] + ns );
                         return null;
                     }
				} else {
				    debug.trace(strings[0], className, methodName, strings[34]);
				}
			}

			debug.exit(strings[0], className, methodName);
			return null;

		} catch (NoKeyToServeException e) {
			debug.trace(strings[0], className, methodName, strings[33] + e);
			throw e;
		} catch (java.lang.Exception excep) {
			debug.trace(strings[0], className, methodName, excep);
			throw new KLMException(excep.getMessage());
		}
	}

	private boolean defaultKeyStore() throws KLMException {
		return true;
	}

    public KeyGroup getKey(String alias, char[] password, String groupType)
            throws KLMException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoKeyToServeException, java.lang.Exception {
        return getKey(alias, password, groupType, null);
    }
	
	/**
	 * Returns the specific indicated key, trying first the next key of a key
	 * group of that name, then the key alias and then the SKI
	 * 
	 * @param keyName
	 *            the key group name, key alias or SKI of the key to be retrieved
	 * @param password
	 *            the key group password
	 * @param groupType
	 *            the device type name the key must match
	 * @param device
	 *            the requesting device, may be null
	 * @return KeyGroup corresponding to the requested key
	 * @throws Exception
	 */
	public KeyGroup getKey(String keyName, char[] password, String groupType, KLMDevice device)
			throws KLMException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoKeyToServeException, java.lang.Exception {
		try{
			debug.entry(strings[0], className, strings[75], new Object[] {keyName, groupType});
		    if (!defaultKeyStore()) {
		        return null;
		    }
		    
		    //attempt to get next key for keygroup
		    try {
		        KeyGroup kg = getNextKey(keyName, password, groupType);
		        if (kg != null) {
                    return kg;
                }
		    } catch (NoKeyToServeException e) {
                throw e;
		    } catch (Exception ex) {
		        debug.trace(strings[0], className, strings[75], ex);
		    }

			String alias = "";
			
			//try finding key by given alias
			if (APIUtil.getDataStore().lookupKeyByAlias(keyName, strings[8]) != null) {
				alias = keyName;
			} else {
				//try finding the alias by the given X.509 extension SKI
			    KLMKey key = new KLMKey();
                key.setX509ExtSKI(keyName);
                alias = APIUtil.getDataStore().getAliasBySKI(key);
                //if not found, look for sha1 pub key
			    if (alias == null) {
    				key.setX509ExtSKI(null);
    				key.setSha1PubKeySKI(keyName);
                    alias = APIUtil.getDataStore().getAliasBySKI(key);
			    }
			}

            //if no alias was found, use the given name as alias
            if (alias == null) {
                debug.trace(strings[0], className, strings[75], strings[55] + keyName + strings[58]);
                alias = keyName;
            }

            KLMCertificate kc = new KLMCertificate();
                CertificateOperationService certOpsrv= ServiceFactory.getCertOperationService();
                kc.setAlias(alias);
                Collection cl = null;

                /*********************************************************
                * Run As Server Subject for Cert Repository
                *********************************************************/

                Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();
                cl =  (Collection)ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new ResponseBuilder(this,certOpsrv,kc));

                DeviceService dvsrv= ServiceFactory.getDeviceService();
                if (cl != null && cl.size() != 0) {
                    Iterator it = cl.iterator();
                    if (it.hasNext()) {
                        KLMCertificate tmpObj = (KLMCertificate)it.next();
                        int deviceType = tmpObj.getDeviceType();
                        debug.trace(strings[0], className, strings[75], strings[61] + tmpObj.getAlias() + strings[64] + deviceType);

                        KLMDeviceType dvtp = dvsrv.lookupDeviceType(null,groupType);

                        //Match device type of given key with group
                        if (dvtp != null && deviceType == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
		                    //the key belongs to default group, set it to the same group as the given key
		                    KLMCertificate up_kc = new KLMCertificate();
		                    up_kc.setUUID(tmpObj.getUUID());
		                    up_kc.setDeviceType(dvtp.getInstanceId());
                            //update the device type of existing key in cache,
		                    //so that we do not fetch the device type from DB again.
		                    tmpObj.setDeviceType(dvtp.getInstanceId());

		                    //update persistent store
                	        ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new CertificateTypeUpdater(this,certOpsrv,up_kc));
		    
		                    //now update the deviceType variable to account for the new value set above.
		                    deviceType = tmpObj.getDeviceType();
                        }
                        
                        //test to make sure that device type matches the expected device type
                        if (dvtp != null
                                && deviceType != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()
                                && deviceType != dvtp.getInstanceId()) {
                            //fail the key retrival operation
				            throw new NoKeyToServeException(strings[67]);
                        }
                    }
                }else{
                    KLMKey key = new KLMKey();
                    KeyOperationService keyOpsrv = ServiceFactory.getKeyOperationService();
                    key.setAlias(alias);
                    cl =  (Collection)ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new KeyLookupAction(this,keyOpsrv,key));
                    if (cl != null && cl.size() != 0) {
                        Iterator it = cl.iterator();
                        if (it.hasNext()) {
                            KLMKey tmpObj = (KLMKey)it.next();
                            int deviceType = tmpObj.getDeviceType();
                            debug.trace(strings[0], className, strings[75], strings[68] + tmpObj.getAlias() + strings[64] + deviceType);

                            KLMDeviceType dvtp = dvsrv.lookupDeviceType(null,groupType);

                            //Match device type of given key with group
                            if (dvtp != null && deviceType == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
		                        //the key belongs to default group, set it to the same group as the given key
		                        KLMKey up_key = new KLMKey();
		                        up_key.setUUID(tmpObj.getUUID());
		                        up_key.setDeviceType(dvtp.getInstanceId());
                                //update the device type of existing key in cache,
		                        //so that we do not fetch the device type from DB again.
		                        tmpObj.setDeviceType(dvtp.getInstanceId());

		                        //update persistent store
                	            ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new KeyTypeUpdater(this,keyOpsrv,up_key));
		    
		                        //now update the deviceType variable to account for the new value set above.
		                        deviceType = tmpObj.getDeviceType();
                            }

		                    // if this is a DS5K device, then check if the device may access the key
                            if(dvtp != null && dvtp.getBaseDeviceFamily()==KLMDeviceType.DefaultDeviceType.DS5K.ordinal() && device!=null) {
                                checkDS5KKeyAccess(device, tmpObj);
                            }

                            //test to make sure that device type matches the expected device type
                            if (dvtp != null
                                    && deviceType != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()
                                    && deviceType != dvtp.getInstanceId()) {
                                //fail the key retrival operation
				                throw new NoKeyToServeException(strings[67]);
                            }
                        }
                    }
                }

			//Once the alias is verified, get private/symmetric key from DB
			debug.trace(strings[0], className, strings[75], strings[70] + alias);
			Key privateKey = null;
			
			//first attempt to get the private key from DB using alias
			KLMKey[] klmKey = APIUtil.getDataStore().getKeyMaterialByAlias(alias, ObjectTypes.PRIVATE_KEY);
			if (klmKey == null) {
				klmKey = APIUtil.getDataStore().getKeyMaterialByAlias(alias, ObjectTypes.SYMMETRIC_KEY);
			}
			if (klmKey != null) {
			    privateKey = klmKey[0].getKeyMaterial();
			}
			
            //if alias based search fails, then retry using the X.509 extension SKI
            if (privateKey == null) {
                debug.trace(strings[0], className, strings[75], strings[72]);
                KLMKey key = new KLMKey();
                key.setX509ExtSKI(keyName);
                KLMKey skiKey = APIUtil.getDataStore().getKeyMaterialBySKI(key);
                if (skiKey != null) {
                    privateKey = skiKey.getKeyMaterial();
                }
            }

			//if that fails too, then retry using sha1 hash of pub key
			if (privateKey == null) {
				//attempt to get private key using SHA1PublicKey hash
			    debug.trace(strings[0], className, strings[75], strings[74] );
			    KLMKey key = new KLMKey();
			    key.setSha1PubKeySKI(keyName);
			    KLMKey skiKey = APIUtil.getDataStore().getKeyMaterialBySKI(key);
			    if (skiKey != null) {
			        privateKey = skiKey.getKeyMaterial();
			    }
			}
			
            KLMCertificate kc1 = null;
            Provider serverProvider = null;
			if (APIUtil.getDataStore().lookupKeyByAlias(alias, strings[8]) != null) {
				debug.trace(strings[0], className, strings[75], strings[54]);
                
                X509Certificate cert = null;

                kc1 = APIUtil.getDataStore().getCertificateMaterialByAlias(alias);
                if (kc1 != null) {
                    cert = kc1.getCertificateMaterial();
                }

                Certificate[] chain = null;
                //check the existence of Certificate in DB and private key
                boolean isAllowed=true;
                try {
                    KLMCertificate cser = APIUtil.getDataStore().lookupCertificateByAlias(alias, strings[8]);
                    klmKey = APIUtil.getDataStore()
                        .getKeyMaterialByAlias(alias,ObjectTypes.PRIVATE_KEY);
                    if ((cser != null) && (klmKey == null)){
                        debug.trace(strings[0], className, strings[75], strings[57]);
			            isAllowed=false;
                    }else if(APIUtil.getDataStore().lookupKeyByAlias(alias, strings[8]) != null){
                        try{
            			    Key ks=null;
            				klmKey = APIUtil.getDataStore()
            						.getKeyMaterialByAlias(alias,ObjectTypes.PRIVATE_KEY);
            				if (klmKey == null) {
            					klmKey = APIUtil.getDataStore()
            							.getKeyMaterialByAlias(alias,ObjectTypes.SYMMETRIC_KEY);
            				}
            				if (klmKey != null) {
            				    ks = klmKey[0].getKeyMaterial();
	                            if(strings[60].equals(ks.getAlgorithm()) || strings[63].equals(ks.getAlgorithm())){
                                    debug.trace(strings[0], className, strings[75], strings[66]);
                                    isAllowed=false;
	                            }
            				}
                        }catch(Exception e) {
                            debug.trace(strings[0], className, strings[75], e.getMessage());
                            throw new KeyStoreException(e.getMessage());
                        }
                    }
                }catch(Exception e){
                    debug.trace(strings[0], className, strings[75], e);
                    throw new KLMException(e.getMessage());
                }

                Date date = APIUtil.getDataStore().lookupKeyByAlias(alias, strings[8])[0].getInitialDate();

                String n12="";
                String[] arra = parseName(alias);
                if (arra.length==5 && isAllowed) {
                    if (arra[1].equalsIgnoreCase(strings[69]) && arra[3].equalsIgnoreCase(strings[71])) {
                        try {
                            if (arra[4].length() == 24) {
                                n12 = arra[4].toUpperCase();
                            }
                            else if(arra[4].length() > 24){
                                n12 = arra[4].substring(0, 24).toUpperCase();
                            } else if (arra[4].length() == 21 || arra[4].length() <= 12) {
                                String tmp = TKLMUtil
                                        .byteArrayToHexString(RequestHandler.encodeKey12(arra[4]));
	                            if (tmp != null)
	                                n12 = tmp.toUpperCase();
                            }else{
                                throw new KeyStoreException(strings[73]);
                            }
	                    } catch (Exception e) {
	                        debug.trace(strings[0], className, strings[76], e.getMessage());
	                        throw new KeyStoreException(e.getMessage());
                        }
	                }
	            }else if (isAllowed && (arra[0].length() == 21 || arra[0].length() <= 12)){
                    String str = TKLMUtil.byteArrayToHexString(RequestHandler.encodeKey12(arra[0]));
                    n12 = str;
	            }

				KeyGroup keyElem = new KeyGroup(serverProvider, cert, chain, keyName, false, privateKey, false, true,
						date, alias, n12);
               debug.exit(strings[0], className, strings[56] + alias + strings[59] + n12);
               return keyElem;
			}else{
			    debug.trace(strings[0], className, strings[75], strings[62] + alias + strings[65]);
			    debug.exit(strings[0], className, strings[75]);
			    return null;
			}
		} catch (Exception e) {
		    debug.trace(strings[0], className, strings[75], e);
	    	throw e;
		}
	}


	/**
	 * Returns the specific element of a key group
	 * 
	 * @param keyName
	 *            the key alias for the key to be retrieved
	 * @param password
	 *            the key group passwd for the access to the private element
	 *            corresponding to the specific key
	 * @param ski
	 *            the SKI used when the alias yields no key material
	 * @return KeyGroup corresponding to the requested key
	 * @throws KLMException
	 */
	private KeyGroup getKeyElement(String keyName, char[] password, String ski)
			throws KLMException {
		debug.entry(strings[0], className, strings[5], new Object[] {keyName});

		if (!defaultKeyStore()) {
			return null;
		}
		String n12="";
		String alias="";
		String label="";
		String[] arra = parseName(keyName);
		if(arra.length==5 && arra[4].length()>=24){
			n12=arra[4].substring(0,24).toUpperCase();
		}else if(arra.length==5 && arra[4].length()==21){
			String tmp = TKLMUtil
					.byteArrayToHexString(RequestHandler.encodeKey12(arra[4].toUpperCase()));
			n12 = tmp;
		}else{
			String tmp = TKLMUtil.byteArrayToHexString(RequestHandler
					.encodeKey12(keyName));
			n12 = tmp;
		}
		debug.trace(strings[0], className, strings[5], strings[3] + n12);
		KLMKey[] klmKey;
		Provider serverProvider = null;

		try {
		    if (APIUtil.getDataStore().lookupKeyByAlias(keyName, strings[8]) != null){
				debug.trace(strings[0], className, strings[5], strings[9]);
				X509Certificate cert = null;

	            KLMCertificate kc = APIUtil.getDataStore().getCertificateMaterialByAlias(keyName);
	            if (kc != null) {
	                cert = kc.getCertificateMaterial();
	            }
	            Certificate[] chain = null;
                Key privateKey = null;

	            try{
	                klmKey = APIUtil.getDataStore().getKeyMaterialByAlias(keyName, ObjectTypes.PRIVATE_KEY);
                    if (klmKey == null) {
                        klmKey = APIUtil.getDataStore().getKeyMaterialByAlias(keyName, ObjectTypes.SYMMETRIC_KEY);
                    }
                    if (klmKey != null) {
                        privateKey = klmKey[0].getKeyMaterial();
                    }
	            debug.trace(strings[0], className, strings[5], strings[7] + keyName);

                    //if alias based search fails, then retry using the X.509 extension SKI
	                if (privateKey == null) {
                        KLMKey key = new KLMKey();
                        key.setX509ExtSKI(ski);
                        KLMKey skiKey = APIUtil.getDataStore().getKeyMaterialBySKI(key);
                        if (skiKey != null) {
                            privateKey = skiKey.getKeyMaterial();
                        }
	                }

	                //if that fails too, then retry using sha1 hash of pub key
                    if (privateKey == null) {
                        //attempt to get private key using SHA1PublicKey hash
                        KLMKey key = new KLMKey();
                        key.setSha1PubKeySKI(ski);
                        key.setX509ExtSKI(null);
                        KLMKey skiKey = APIUtil.getDataStore().getKeyMaterialBySKI(key);
                        if (skiKey != null) {
                            privateKey = skiKey.getKeyMaterial();
                        }
                    }
	            }catch(Exception e) {
	                throw new KLMException(strings[6]);
                }

                Date date = APIUtil.getDataStore().lookupKeyByAlias(keyName, strings[8])[0].getInitialDate();

                KeyGroup keyElem = new KeyGroup(serverProvider, cert, chain, keyName, false,
						privateKey, false, true, date, alias, n12);

                debug.exit(strings[0], className, strings[5]);
                return keyElem;
			}

		} catch (Exception ksE) {
			throw new KLMException(ksE);
		}
		debug.trace(strings[0], className, strings[5], strings[4] + keyName);
		debug.exit(strings[0], className, strings[5]);
		return null;

	}

	public void refresh(Config conf, Audit audit) throws KLMException {
		debug.entry(strings[0], className, strings[53]);
		if (conf != null) {
			DTconf = conf;
		}
		if (audit != null) {
			DTaudit = audit;
		}
		debug = KMSDebug.getInstance();
		debug.exit(strings[0], className, strings[53]);
	}

    public byte[] hash(String alg, byte[] data, int offset, int dataLen)
			throws KLMException {
		final String methodName = strings[79];
		byte[] out;
		debug.entry(strings[0], className, methodName);
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance(alg, Crypto.getStaticProviderName());
		} catch (Exception e1) {
			debug.trace(strings[78], className, methodName, strings[77] + e1.getMessage());
			try{
				sha = MessageDigest.getInstance(alg);			
			} catch (NoSuchAlgorithmException e2) {
	            debug.exit(strings[78], className, methodName, strings[80] + e2.getMessage());
				throw new KLMException(e1);
			}
		}
		
		sha.update(data, offset, dataLen);
		out = sha.digest();
		debug.exit(strings[0], className, methodName);

		return out;
	}

	protected static String[] parseName(String name)
	{
		Vector vec = new Vector();
		int first = 0;
		int i = 0;
		while (i < name.length())
		{
			if (name.charAt(i) == COMPLEX_SEPARATOR_STR)
			{
				// an escaped separator loses its backslash and stays in the token
				if ((i > 0) && (name.charAt(i - 1) == '\\'))
				{
					name = name.substring(0, i-1) + name.substring(i, name.length());
					continue;
				}
			else
			{
				if (first < i)
				{
					vec.addElement(name.substring(first, i));
				}
			}
				first = i + 1;
			}
			i++;
		}
		if ((i == name.length()) && (first < i))
		{
			vec.addElement(name.substring(first, i));
		}
		String[] ret = new String[vec.size()];
		vec.copyInto(ret);
		return ret;
	}

	void writeAuditFailEvent(String message) 
	{
		try {
			if(message == null) message = "";
			if(DTaudit.isOn(strings[27], strings[26]))
			{
				Runtime_Event fail = new Runtime_Event(this, strings[25], message, false);
				DTaudit.record(fail);
			}
		} catch (KLMException e) {
			// audit failures are ignored
		}		
	}
	
	public void updateLastKeyServed(String group, String lastKeyServed, int keysServed) throws KLMException {
	    keyMgrImpl.updateGroup(group, lastKeyServed, keysServed,ksName);
	}


    /**
     * Verify that the given device is authorized access to the given key.
     * Involves multiple DB lookups.
     * @param device
     * @param key
     * @throws KLMException
     * @throws Exception 
     */
    private void checkDS5KKeyAccess(KLMDevice device, KLMKey key) throws KLMException, Exception {
        String deviceSN = device.getSerialNumber();

        // get DeviceService
        DeviceService deviceService = ServiceFactory.getDeviceService();

        KLMDevice klmDevice = null;
        Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();

        // get device based on the DeviceSerial No. sent by the device
        klmDevice = (KLMDevice) ContextManagerFactory.getInstance()
        		.runAsSpecified(serverSubject, new DeviceLookupAction(this, deviceService, deviceSN));
        
        String deviceSymAlias = klmDevice.getSymAlias();
        String keyUuid = key.getUUID();

        // get group with the device alias 
        GroupServiceImpl gs = new GroupServiceImpl();
        KLMGroup group = new KLMGroup(); 
        group.setGroupName(deviceSymAlias);
        group.setType(GROUP_TYPE.KEY.getGroupType());
        group = gs.getGroup(group);
        if(group != null) {
            // acquire group membership list and search for key UUID 
            if (gs.memberExists(keyUuid, group.getUuid())) {
                String checkPropAttr = strings[18];
                String propValue = null;
                boolean restricted = false;
                int deviceTypeId = klmDevice.getDeviceType();

                // look up the attributes of this device's type
                Properties deviceAttributes = 
                		(Properties) ContextManagerFactory.getInstance()
                		.runAsSpecified(serverSubject, new DeviceAttributeLookup(this, deviceService, deviceTypeId));
                if (deviceAttributes != null) {
                    propValue = deviceAttributes.getProperty(checkPropAttr);
                }
                debug.trace(strings[0], className, strings[23], strings[17] + propValue);
                
                // when the attribute matches, the device's WWN must pass the access check
                if(strings[24].equalsIgnoreCase(propValue)) {
                    String deviceWwn = device.getWwn();
                    // get WwnAccessCheck
                    Boolean hasAccess = 
                    		(Boolean)ContextManagerFactory.getInstance()
                    		.runAsSpecified(serverSubject, new WwnAccessCheck(this, klmDevice, deviceWwn));
                    debug.trace(strings[16], className, strings[23], strings[15] + hasAccess);
                    if(!hasAccess) {
                        debug.trace(strings[0], className, strings[23], strings[22] + deviceSN + strings[14] + deviceWwn);
                        throw new NoKeyToServeException(strings[22] + deviceSN + strings[14] + deviceWwn);
                    }    
                }                    
            } else {
                debug.trace(strings[0], className, strings[23], strings[22] + deviceSN + strings[21] + key.getAlias());
                throw new NoKeyToServeException(strings[22] + deviceSN + strings[21] + key.getAlias());
            }
        } else {
            debug.trace(strings[0], className, strings[23], strings[20] + deviceSymAlias + strings[19]);
            throw new NoKeyToServeException(strings[20] + deviceSymAlias + strings[19]);
        }
    }
}
