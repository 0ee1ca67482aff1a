/*
 * Manages the key-store record of the server. It validates and opens or creates a key store, saves
 * its metadata through the data store, and mirrors its name into the configuration attribute
 * config.keystore.name. Most public methods that take a session check permission through the
 * authorization service and then hand off to a private overload that holds the logic; add, list,
 * lookup, rename, password change and removal work this way. Adding refuses when any key-store
 * metadata already exists, and renaming or removing keep the configuration attribute in step with
 * the stored name. A static table, built once from the operating-system name, gives the accepted
 * key-store types and which parameter each one needs.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KeyStoreServiceImpl extends KeyStoreServiceSpi {
    /**
     * Configuration attribute that holds the name of the active key store. The three-argument
     * addKeyStore reads it as the name to use; add writes it, rename rewrites it when it names the
     * old store, and remove deletes it.
     */
    public static final String ATTRIBUTE_KEYSTORE_NAME = "config.keystore.name";
    /**
     * Message key thrown at once by the generate, delete, refresh, save and import methods, with
     * the method name as the message argument.
     */
    private static final String EXCPT_METHOD_NOT_IMPLEMENTED = "CTGKM0600E";

    /**
     * Data-store handle for key-store metadata, set once in the constructor and used by the
     * lookups, creates, updates and deletes below.
     */
    private DataStoreLocal store = null;
    /**
     * Key-store interface. It is used here only by changePassword, to change the password of the
     * key store itself before the metadata is updated.
     */
    private KSKeyStoreInterface ks;
    private KMSDebug debug = APIUtil.getDebug();
    private static String className = "com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl";
    /**
     * Resolves message keys such as CTGKM0500E into text for exceptions and audit messages; pr2
     * below supplies the "keyStoreName" label placed in audit events.
     */
    private PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    private PropertyResource pr2 = new PropertyResource("i18n.admin.cli.");
    private Audit audit = APIUtil.getAudit();
    /**
     * Caller id read once, when the instance is built. Audit events raised in addKeyStore record
     * this value, so it reflects the caller at construction time, not at each call.
     */
    private String user = APIUtil.getCallerId();
    private AuthorizationService authService = null;

    /**
     * Resolves the key-store interface, the data store and the authorization service. A failure to
     * get the authorization service is traced and rethrown, so no instance exists without one and
     * the permission checks below can rely on the field.
     */
    public KeyStoreServiceImpl() throws KLMException {
        ks = KSKeyStoreInterface.getInstance();
        store = APIUtil.getDataStore();
        try {
            authService = ServiceFactory.getAuthorizationService();
        } catch (KLMException klme) {
            debug.trace("klmapi", className, "ConfigServiceImpl()", klme);
            throw klme;
        }
    }

    /**
     * Uses the value stored under config.keystore.name as the key-store name, with no user id. If
     * that attribute is unset, the private overload gets a null name. That fails with CTGKM0502E
     * once the password check passes, or with CTGKM0501E if it does not.
     */
    @Override
    public KLMKeyStore addKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType,
            char[] keyStorePWD) throws KLMException {
        debug.entry("klmapi", className, "addKeyStore");
        // Java evaluates the arguments of the next call only after this line, so the permission
        // check runs before the configuration is read.
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore keystore = addKeyStore(keyStoreLocation, keyStoreType, keyStorePWD,
                (String) new ConfigServiceImpl().getAttributeValue(ATTRIBUTE_KEYSTORE_NAME), null);
        debug.exit("klmapi", className, "addKeyStore");
        return keystore;
    }

    /**
     * Does the work in a fixed order. It rejects the call when any metadata exists and defaults
     * the type to jceks. It requires a non-empty password unless the type contains "racf", and
     * requires a name, trimmed to 64 characters or fewer. It then validates the password and type
     * and checks for a name clash. Next it opens or creates the key store for the type, and
     * finally saves the metadata and the config attribute. Most rejections record a failure audit
     * event first, when failure auditing is on.
     */
    private KLMKeyStore addKeyStore(String keyStoreLocation, String keyStoreType, char[] keyStorePWD,
            String keyStoreName, String userID) throws KLMException {
        // The password is written as asterisks so the trace never holds it; the other arguments
        // appear as given.
        debug.entry("klmapi", className, "addKeyStore(" + keyStoreLocation + ", " + keyStoreType + ", ******, "
                + keyStoreName + ", " + userID + ")");

        // Only one keystore is allowed at a tklm system.
        if (!listKeyStores().isEmpty()) {
            // Reached whenever listKeyStores returns any record, whatever its name, so a second
            // key store can never be added through this method.
            if (audit.isOn("key_management", "failure")) {
                MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, false, pr2
                        .getString("keyStoreName") + ":" + keyStoreName, keyStoreLocation);
                ev.setAuditMsg(pr.getString("CTGKM0500E"));
                audit.record(ev);
            }
            throw new KLMException(pr.getString("CTGKM0500E"));
        }

        // if type is still null at this point, set to default type
        if (keyStoreType == null) {
            // A null type becomes "jceks", which then goes through the same password, name and
            // file handling as an explicit jceks type.
            keyStoreType = "jceks";
        }
        // Lowercased copy used for every type comparison below. The original keyStoreType is still
        // what the first KeyStore.getInstance for file types receives and what is saved in the
        // metadata. For example, "JCEKS" compares as "jceks" but is stored as "JCEKS".
        String type = keyStoreType.toLowerCase();

        // a non-empty password is required unless it's a racf type keystore
        if ((keyStorePWD != null && keyStorePWD.length != 0) || type.contains("racf")) {
            // keyStoreName missing in CLI parameters
            if (keyStoreName == null) {
                // Reached when the password test passed but no name was given. Any type containing
                // "racf", such as "jceracfks", passes that test even with a null or empty
                // password, because its password is replaced further down.
                if (audit.isOn("key_management", "failure")) {
                    MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, false, pr2
                            .getString("keyStoreName")
                            + ":" + keyStoreName, keyStoreLocation);
                    ev.setAuditMsg(pr.getString("CTGKM0502E"));
                    audit.record(ev);
                }
                throw new KLMException(pr.getString("CTGKM0502E"));
            } else {
                // trim it in case it comes from CLI.
                String trimName = keyStoreName.trim();
                // Trimming comes before the length and duplicate checks; for example, " ks1 " is
                // checked and stored as "ks1".
                debug.trace("klmapi", className, "addKeyStore", "trim keystore name, name=" + trimName);
                keyStoreName = trimName;

                // The length is measured after trimming, so 64 characters pass and 65 fail. This
                // failure is thrown without an audit event and carries the raw message key rather
                // than resolved text.
                if (keyStoreName.length() > 64) {
                    throw new KLMException("CTGKM0528E");
                }
                // validate password

                if (keyStorePWD != null) {
                    // Skipped for a null password, which can only get this far with a type
                    // containing "racf".
                    APIUtil.validateKeyStorePassword(keyStorePWD);
                }

                // validate keystore type.
                APIUtil.validateKeyStoreType(keyStoreType, keyStoreLocation, userID);
                // if keystore name is already in the database, fail
                try {
                    // Looks up existing metadata under the trimmed name; a hit is audited and
                    // raises CTGKM0503E.
                    KLMKeyStore sameNameKeyStore = store.getKeyStoreMeta(keyStoreName);
                    if (sameNameKeyStore != null) {
                        if (audit.isOn("key_management", "failure")) {
                            MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, false, pr2
                                    .getString("keyStoreName")
                                    + ":" + keyStoreName, keyStoreLocation);
                            ev.setAuditMsg(pr.getString("CTGKM0503E"));
                            audit.record(ev);
                        }
                        throw new KLMException(pr.getString("CTGKM0503E"));
                    }
                } catch (Exception ignore) {
                }

                KeyStore keyStore = null;

                // Three branches decide how the KeyStore is obtained. The two key-ring types open
                // a ring addressed by user id and location through provider stream classes loaded
                // by reflection. Every other type uses a file at keyStoreLocation.
                if (type.equals("jceccaracfks")) {
                    InputStream is = null;
                    // RACF key rings are opened with this fixed password racfKeyRing the caller
                    // passed, and this same array is what gets stored in the keystore metadata
                    // below.
                    keyStorePWD = "password".toCharArray();

                    String racfKeyRingName = "safkeyringhw://" + userID + "/" + keyStoreLocation;
                    debug.trace("klmapi", className, "addKeyStore", "RACF type key store location=" + racfKeyRingName);

                    try {
                        // A missing provider raises CTGKM0572E; any other failure to get the
                        // instance raises CTGKM0573E. Either way nothing has been opened yet.
                        keyStore = KeyStore.getInstance("JCECCARACFKS", "IBMJCECCA");
                    } catch (NoSuchProviderException nspe) {
                        debug.trace("klmapi", className, "addKeyStore", nspe);
                        throw new KLMException(pr.getString("CTGKM0572E"));
                    } catch (Exception e) {
                        debug.trace("klmapi", className, "addKeyStore", e);
                        throw new KLMException(pr.getString("CTGKM0573E"));
                    }

                    try {
                        // The stream class is loaded by name and built through its constructor,
                        // which takes the user id, the ring name and the password array, so the
                        // class is needed only when this branch runs.
                        Class c = Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFInputStream");
                        Constructor con = c.getConstructor(new Class[] { String.class, String.class, keyStorePWD
                                .getClass() });
                        is = (InputStream) con.newInstance(new Object[] { userID, keyStoreLocation, keyStorePWD });

                    } catch (Exception e) {
                        // Any failure to open the input stream, whatever its cause, is treated as
                        // a missing ring, and creating the ring is tried next.
                        debug.trace("klmapi", className, "addKeyStore", e);
                        // the key ring could not be opened, so create it
                        debug.trace("klmapi", className, "addKeyStore", "Try to create a RACF key ring");

                        OutputStream os = null;
                        try {
                            Class c = Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFOutputStream");
                            Constructor con = c.getConstructor(new Class[] { String.class, String.class, keyStorePWD
                                    .getClass() });
                            os = (OutputStream) con.newInstance(new Object[] { userID, keyStoreLocation, keyStorePWD });

                            // Creates the ring by loading an empty key store from a null stream
                            // and storing it to the output stream. An input stream is then opened
                            // on the new ring for the load that follows the catch.
                            keyStore.load(null, keyStorePWD);
                            keyStore.store(os, keyStorePWD);
                            os.close();

                            c = Class.forName("com.ibm.crypto.hdwrCCA.provider.RACFInputStream");
                            con = c.getConstructor(new Class[] { String.class, String.class, keyStorePWD.getClass() });
                            is = (InputStream) con.newInstance(new Object[] { userID, keyStoreLocation, keyStorePWD });
                            debug.trace("klmapi", className, "addKeyStore", "RACF keyring created.");
                        } catch (Exception e1) {
                            debug.trace("klmapi", className, "addKeyStore", e1);
                            throw new KLMException(pr.getString("CTGKM0574E") + e1.getLocalizedMessage());
                        } finally {
                            // Closes the output stream again if an exception skipped the explicit
                            // close; closing twice is harmless because closeQuietly ignores
                            // IOException.
                            closeQuietly(os);
                        }
                    }
                    try {
                        // Loads from whichever input stream was opened, the existing ring or the
                        // newly created one, with the fixed password. The stream is closed in
                        // finally whether the load succeeds or not.
                        keyStore.load(is, keyStorePWD);
                        debug.trace("klmapi", className, "addKeyStore", "JCECCARACFKS keystore loaded.");
                    } catch (Exception e) {
                        debug.trace("klmapi", className, "addKeyStore", e);
                        throw new KLMException(pr.getString("CTGKM0575E") + e.getLocalizedMessage());
                    } finally {
                        closeQuietly(is);
                    }

                } else if (type.equals("jceracfks")) {
                    InputStream is = null;
                    // The caller's password is replaced by the same fixed array, which also ends
                    // up in the stored metadata.
                    keyStorePWD = "password".toCharArray();

                    String racfKeyRingName = "safkeyring://" + userID + "/" + keyStoreLocation;
                    debug.trace("klmapi", className, "addKeyStore", "RACF type key store location=" + racfKeyRingName);

                    try {
                        keyStore = KeyStore.getInstance("JCERACFKS", "IBMJCE");
                    } catch (NoSuchProviderException nspe) {
                        debug.trace("klmapi", className, "addKeyStore", nspe);
                        throw new KLMException(pr.getString("CTGKM0576E"));
                    } catch (Exception e) {
                        debug.trace("klmapi", className, "addKeyStore", e);
                        throw new KLMException(pr.getString("CTGKM0577E"));
                    }

                    try {
                        Class c = Class.forName("com.ibm.crypto.provider.RACFInputStream");
                        Constructor con = c.getConstructor(new Class[] { String.class, String.class, keyStorePWD
                                .getClass() });
                        is = (InputStream) con.newInstance(new Object[] { userID, keyStoreLocation, keyStorePWD });

                    } catch (Exception e) {
                        debug.trace("klmapi", className, "addKeyStore", e);
                        // the key ring could not be opened, so create it
                        debug.trace("klmapi", className, "addKeyStore", "Try to create a RACF key ring");

                        OutputStream os = null;
                        try {
                            Class c = Class.forName("com.ibm.crypto.provider.RACFOutputStream");
                            Constructor con = c.getConstructor(new Class[] { String.class, String.class, keyStorePWD
                                    .getClass() });
                            os = (OutputStream) con.newInstance(new Object[] { userID, keyStoreLocation, keyStorePWD });

                            keyStore.load(null, keyStorePWD);
                            keyStore.store(os, keyStorePWD);
                            os.close();

                            c = Class.forName("com.ibm.crypto.provider.RACFInputStream");
                            con = c.getConstructor(new Class[] { String.class, String.class, keyStorePWD.getClass() });
                            is = (InputStream) con.newInstance(new Object[] { userID, keyStoreLocation, keyStorePWD });
                            debug.trace("klmapi", className, "addKeyStore", "RACF keyring created.");
                        } catch (Exception e1) {
                            debug.trace("klmapi", className, "addKeyStore", e1);
                            throw new KLMException(pr.getString("CTGKM0578E") + e1.getLocalizedMessage());
                        } finally {
                            closeQuietly(os);
                        }
                    }
                    try {
                        keyStore.load(is, keyStorePWD);
                        debug.trace("klmapi", className, "addKeyStore", "JCERACFKS keystore loaded.");
                    } catch (Exception e) {
                        debug.trace("klmapi", className, "addKeyStore", e);
                        throw new KLMException(pr.getString("CTGKM0579E") + e.getLocalizedMessage());
                    } finally {
                        closeQuietly(is);
                    }

                } else {
                    // File-based types default to the first provider name; only "jceccaks"
                    // switches to the second one below.
                    String provider = null;
                    provider = "IBMJCE";
                    InputStream is = null;
                    if (type.equals("jceccaks")) {
                        provider = "IBMJCECCA";
                    }

                    try {
                        // Fails here, before any file is touched, when the provider is missing or
                        // does not offer the given type.
                        keyStore = KeyStore.getInstance(keyStoreType, provider);
                    } catch (NoSuchProviderException nspe) {
                        debug.trace("klmapi", className, "addKeyStore", nspe);
                        throw new KLMException("CTGKM0551E", new Object[] { "JCECCAKS" });
                    } catch (Exception e) {
                        debug.trace("klmapi", className, "addKeyStore", e);
                        throw new KLMException("CTGKM0552E", new Object[] { "JCECCAKS" });
                    }

                    // Relative locations are resolved against TKLMUtil.TKLM_ROOT, and the resolved
                    // absolute path is what gets saved in the metadata. For example, root "/opt/x"
                    // and "ks.jceks" give "/opt/x/ks.jceks".
                    File ksFile = new File(keyStoreLocation);
                    if (!ksFile.isAbsolute()) {
                        String TKLM_ROOT = TKLMUtil.TKLM_ROOT;

                        debug.trace("klmapi", className, "addKeyStore",
                                "file is not absolute, we base it on tklm home directory, which is " + TKLM_ROOT);

                        keyStoreLocation = new File(TKLM_ROOT, keyStoreLocation).getAbsolutePath();

                        debug.trace("klmapi", className, "addKeyStore", "will create keystore file at "
                                + keyStoreLocation);
                        ksFile = new File(keyStoreLocation);
                    }

                    // A missing file is created empty: the store is loaded from a null stream,
                    // stored to the path, then reloaded from that file, which confirms the written
                    // file opens with the given password.
                    if (!ksFile.exists()) {
                        String TKLM_ROOT = TKLMUtil.TKLM_ROOT;
                        String tklmKeyStore = new File(TKLM_ROOT, "tklmKeystore.jceks").getAbsolutePath();
                        debug.trace("klmapi", className, "addKeyStore", "tklm internal keystore is " + tklmKeyStore);

                        // Refuses to create a store at the path of the internal tklmKeystore.jceks
                        // under the root, compared without regard to case. This check runs only
                        // when the target file does not exist yet.
                        if (tklmKeyStore.equalsIgnoreCase(ksFile.getAbsolutePath())) {
                            throw new KLMException("CTGKM3044E", new Object[] { ksFile.getAbsoluteFile() });
                        }

                        debug.trace("klmapi", className, "addKeyStore", "file does not exist");
                        debug.trace("klmapi", className, "addKeyStore", keyStoreLocation
                                + ", does not exist, create a new key store");

                        OutputStream os = null;
                        FileInputStream fis = null;
                        try {
                            keyStore.load(null, keyStorePWD);

                            // Opening the output stream creates or truncates the file; a write or
                            // load failure is audited and thrown as CTGKM0504E with the cause's
                            // message appended.
                            os = new FileOutputStream(keyStoreLocation);
                            keyStore.store(os, keyStorePWD);
                            os.close();

                            fis = new FileInputStream(keyStoreLocation);
                            keyStore.load(fis, keyStorePWD);

                        } catch (Exception e) {
                            debug.trace("klmapi", className, "addKeyStore", e);
                            if (audit.isOn("key_management", "failure")) {
                                MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, false, pr2
                                        .getString("keyStoreName")
                                        + ":" + keyStoreName, keyStoreLocation);
                                ev.setAuditMsg(pr.getString("CTGKM0504E") + " " + e.getLocalizedMessage());
                                audit.record(ev);
                            }
                            throw new KLMException(pr.getString("CTGKM0504E") + " " + e.getLocalizedMessage());
                        } finally {
                            closeQuietly(os);
                            closeQuietly(fis);
                        }

                    } else {
                        debug.trace("klmapi", className, "addKeyStore", "found " + keyStoreLocation);
                        // For an existing file, a new instance is made from the lowercased type
                        // without naming a provider, replacing the one made above. A wrong
                        // password or wrong format fails the load with CTGKM0505E.
                        keyStore = null;
                        FileInputStream fis = null;
                        try {
                            keyStore = KeyStore.getInstance(type);

                            fis = new FileInputStream(keyStoreLocation);

                            keyStore.load(fis, keyStorePWD);

                        } catch (Exception e) {
                            debug.trace("klmapi", className, "addKeyStore", e);
                            if (audit.isOn("key_management", "failure")) {
                                MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, false, pr2
                                        .getString("keyStoreName")
                                        + ":" + keyStoreName, keyStoreLocation);
                                ev.setAuditMsg(pr.getString("CTGKM0505E") + ": " + e.getLocalizedMessage());
                                audit.record(ev);
                            }

                            throw new KLMException(pr.getString("CTGKM0505E") + ": " + e.getLocalizedMessage());
                        } finally {
                            closeQuietly(fis);
                        }
                    }
                }

                // Metadata keeps the resolved location, the type in its original case, the
                // password array (the fixed one for key-ring types), the trimmed name and the user
                // id. The uuid is passed as null.
                KLMKeyStore keyStoreMeta = new KLMKeyStore(null, keyStoreLocation, keyStorePWD, keyStoreType,
                        keyStoreName, userID);

                try {
                    // The metadata record is written first and config.keystore.name is set to the
                    // new name after it. A KLMException from either step is audited and rethrown
                    // unchanged.
                    store.createKeyStoreMeta(keyStoreMeta);
                    updateKeyStoreConfigSetting(keyStoreName);
                } catch (KLMException e) {
                    debug.trace("klmapi", className, "addKeyStore", e);
                    if (audit.isOn("key_management", "failure")) {
                        MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, false, pr2
                                .getString("keyStoreName")
                                + ": " + keyStoreName, keyStoreLocation);
                        ev.setAuditMsg(e.getLocalizedMessage());
                        audit.record(ev);
                    }
                    throw e;
                }

                // The trace exit is written before the success audit, so the trace shows the
                // method as finished even if recording the audit event throws.
                debug.exit("klmapi", className, "addKeyStore");
                if (audit.isOn("key_management", "success")) {
                    MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, true, pr2
                            .getString("keyStoreName")
                            + ": " + keyStoreName, keyStoreLocation);
                    ev.setAuditMsg(pr.getString("CTGKM0500I") + keyStoreName);
                    audit.record(ev);
                }
                return keyStoreMeta;
            }

        } else {
            // key store password missing or empty
            if (audit.isOn("key_management", "failure")) {
                // Reached when the password is null or empty and the type does not contain "racf";
                // the name is not checked on this path.
                MgmtKey_Event ev = new MgmtKey_Event(this, "createKeyStore", user, false, pr2
                        .getString("keyStoreName")
                        + ":" + keyStoreName, keyStoreLocation);
                ev.setAuditMsg(pr.getString("CTGKM0501E"));
                audit.record(ev);
            }
            throw new KLMException(pr.getString("CTGKM0501E"));
        }
    }

    /**
     * Takes the name and user id from the caller instead of from configuration, and is the only
     * public route that passes a user id to the key-ring branches.
     */
    @Override
    public KLMKeyStore addKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType,
            char[] keyStorePWD, String keyStoreName, String userID) throws KLMException {
        debug.entry("klmapi", className, "addKeyStore(KLMUserSession, String, String, char[], String, String)");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore keystore = addKeyStore(keyStoreLocation, keyStoreType, keyStorePWD, keyStoreName, userID);
        debug.exit("klmapi", className, "addKeyStore(KLMUserSession, String, String, char[], String, String)");
        return keystore;
    }

    /**
     * Overwrites config.keystore.name with the new store's name through a new ConfigServiceImpl
     * instance.
     */
    private void updateKeyStoreConfigSetting(String keyStoreName) throws KLMException {
        ConfigServiceImpl configSvc = new ConfigServiceImpl();
        configSvc.updateConfig(ATTRIBUTE_KEYSTORE_NAME, keyStoreName);
    }

    /**
     * Null-safe close that discards IOException, so cleanup in finally blocks never replaces an
     * exception that is already on its way out.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public KLMKeyStore generateKeyStore(KLMUserSession session, String keyStorePath, String keyStoreType,
            char[] keyStorePass) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "generateKeyStore" });
    }

    @Override
    public KLMKeyStore generateKeyStore(KLMUserSession session, String keyStorePath, String keyStoreType,
            char[] keyStorePass, String keyStoreName) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "generateKeyStore" });
    }

    /**
     * Returns all key-store metadata without a permission check; addKeyStore and the session
     * methods rely on it. A null array from the store becomes an empty list, so callers can test
     * isEmpty. A non-null array is wrapped by Arrays.asList, giving a fixed-size list backed by
     * that array.
     */
    public Collection<KLMKeyStore> listKeyStores() throws KLMException {
        debug.entry("klmapi", className, "listKeyStores");
        KLMKeyStore[] result = null;
        String user = APIUtil.getCallerId();
        try {
            List<KLMKeyStore> rc = new ArrayList<KLMKeyStore>();
            result = store.searchAllKeyStoreMeta();
            if (result != null) {
                rc = Arrays.asList(result);
            }
            return rc;
        } catch (KLMException klme) {
            debug.trace("klmapi", className, "listKeyStores", klme);
            throw klme;
        } finally {
            debug.exit("klmapi", className, "listKeyStores");
        }
    }

    /**
     * Checks the Keystore permission, then returns the full metadata records from the unchecked
     * overload.
     */
    @Override
    public Collection<KLMKeyStore> listKeyStores(KLMUserSession session) throws KLMException {
        debug.entry("klmapi", className, "listKeyStores");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        Collection<KLMKeyStore> result = listKeyStores();
        debug.exit("klmapi", className, "listKeyStores");
        return result;
    }

    /**
     * Requires the Keystore_List permission rather than Keystore, and returns new objects that
     * carry only the name and type, so location and password are left out.
     */
    @Override
    public Collection<KLMKeyStore> getKeyStoresInfo(KLMUserSession session) throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreInfo");
        authService.checkPermission(session, KLMOperation.Keystore_List, new KLMConfig());

        Collection<KLMKeyStore> result = listKeyStores();
        ArrayList<KLMKeyStore> ksinfolist = new ArrayList<KLMKeyStore>();

        // Create keystore info object
        for (KLMKeyStore keystore : result) {
            KLMKeyStore ksinfo = new KLMKeyStore();
            ksinfo.setKeyStoreName(keystore.getKeyStoreName());
            ksinfo.setKeyStoreType(keystore.getKeyStoreType());
            ksinfolist.add(ksinfo);
            debug.trace("klmapi", className, "getKeyStoreInfo", "get a keystore info" + ksinfo);
        }
        debug.exit("klmapi", className, "getKeyStoreInfo");
        return ksinfolist;
    }

    /**
     * Unchecked lookup by exact name. The store's result, including null when no record matches,
     * is returned as is; a KLMException is traced and rethrown.
     */
    public KLMKeyStore getKeyStoreByName(String keyStoreName) throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreByName");
        KLMKeyStore result = null;
        String user = APIUtil.getCallerId();

        try {
            result = store.getKeyStoreMeta(keyStoreName);
        } catch (KLMException klme) {
            debug.trace("klmapi", className, "getKeyStoreByName", klme);
            throw klme;
        }
        debug.exit("klmapi", className, "getKeyStoreByName");
        return result;
    }

    @Override
    public KLMKeyStore getKeyStoreByName(KLMUserSession session, String name) throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreByName");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore result = getKeyStoreByName(name);
        debug.exit("klmapi", className, "getKeyStoreByName");
        return result;
    }

    /**
     * Unchecked lookup by uuid; the store's result and any exception pass straight through.
     */
    public KLMKeyStore getKeyStoreByUuid(String uuid) throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreByUuid");
        KLMKeyStore result = null;
        String user = APIUtil.getCallerId();

        result = store.lookupKeyStore(uuid);
        debug.exit("klmapi", className, "getKeyStoreByUuid");
        return result;
    }

    @Override
    public KLMKeyStore getKeyStoreByUuid(KLMUserSession session, String uuid) throws KLMException {
        debug.entry("klmapi", className, "getKeyStoreByUuid");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        KLMKeyStore result = getKeyStoreByUuid(uuid);
        debug.exit("klmapi", className, "getKeyStoreByUuid");
        return result;
    }

    @Override
    public boolean deleteKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "deleteKeyStore" });
    }

    @Override
    public void refreshKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "refreshKeyStore" });
    }

    @Override
    public void saveKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "saveKeyStore" });
    }

    /**
     * Checks run in order. The old name must exist (CTGKM0558E), the new name must be 64
     * characters or fewer, and the new name must not be taken (CTGKM0503E). The metadata is then
     * updated by uuid, and the config attribute last. Unlike addKeyStore, the new name is not
     * trimmed.
     */
    private void renameKeyStore(String oldKeyStoreName, String newKeyStoreName) throws KLMException {
        debug.entry("klmapi", className, "renameKeystore");
        KLMKeyStore oldKeyStore = null;
        String user = APIUtil.getCallerId();

        debug.trace("klmapi", className, "renameKeystore", "get keystore meta with old name" + oldKeyStoreName);
        try {
            oldKeyStore = store.getKeyStoreMeta(oldKeyStoreName);
        } catch (TklmDataStoreException tdse) {
            debug.trace("klmapi", className, "renameKeyStore", tdse);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldKeyStoreName, tdse);
            throw tdse;
        }
        if (oldKeyStore == null) {
            KLMException ex = new KLMException("CTGKM0558E", new Object[] { oldKeyStoreName });
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldKeyStoreName, ex);
            throw ex;
        }

        // name validation
        if (newKeyStoreName.length() > 64) {
            // Thrown without a failure audit event, unlike the lookup failures around it.
            throw new KLMException("CTGKM0528E");
        }

        String uuid = oldKeyStore.getKeyStoreUuid();
        debug.trace("klmapi", className, "renameKeystore", "old keystore is " + oldKeyStore);
        // now check if newKeyStoreName is in database
        KLMKeyStore sameNameKeyStore = null;
        try {
            debug.trace("klmapi", className, "renameKeyStore",
                    "check if new keystore name is in database: " + newKeyStoreName);
            sameNameKeyStore = store.getKeyStoreMeta(newKeyStoreName);
        } catch (TklmDataStoreException tdse) {
            debug.trace("klmapi", className, "renameKeyStore", tdse);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldKeyStoreName, tdse);
            throw tdse;
        }
        debug.trace("klmapi", className, "renameKeystore", "keystore get keystore meta");
        if (sameNameKeyStore != null) {
            KLMException klme = new KLMException("CTGKM0503E");
            debug.trace("klmapi", className, "renameKeyStore", klme);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldKeyStoreName, klme);
            throw klme;
        }
        debug.trace("klmapi", className, "renameKeystore", "store.getKeyStoreMeta(newName) return null");
        // The update template carries only the old record's version and the new name; every other
        // field is left unset.
        KLMKeyStore keyStoreMeta = new KLMKeyStore();
        keyStoreMeta.setVersion(oldKeyStore.getVersion());
        keyStoreMeta.setKeyStoreName(newKeyStoreName);
        debug.trace("klmapi", className, "renameKeyStore",
                "calling store API to update keystore meta data, template is " + oldKeyStore);
        try {
            store.updateKeyStoreMeta(uuid, keyStoreMeta);
        } catch (TklmDataStoreException tdse) {
            debug.trace("klmapi", className, "renameKeyStore", tdse);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldKeyStoreName, tdse);
            throw tdse;
        }

        // update config
        try {
            ConfigServiceImpl configSvc = new ConfigServiceImpl();
            String name = (String) configSvc.getAttributeValue(ATTRIBUTE_KEYSTORE_NAME);
            // Configuration changes only when it currently names the old store; a missing
            // attribute or a different name leaves it untouched.
            if (name != null) {
                debug.trace("klmapi", className, "renameKeyStore", "find config.keystore.name=" + name);
                if (name.equals(oldKeyStoreName)) {
                    debug.trace("klmapi", className, "renameKeyStore", "update config.keystore.name to be "
                            + newKeyStoreName);
                    configSvc.updateConfig(ATTRIBUTE_KEYSTORE_NAME, newKeyStoreName);
                }
            }
        } catch (KLMException klme) {
            // On a configuration failure, the metadata name is set back through the same template.
            // A failure of that revert is only traced, and the original error is wrapped in
            // CTGKM0581E after a failure audit.
            debug.trace("klmapi", className, "renameKeyStore", klme);
            // revert name change
            try {
                debug.trace("klmapi", className, "renameKeyStore", "change name back to old name");
                keyStoreMeta.setKeyStoreName(oldKeyStoreName);
                store.updateKeyStoreMeta(uuid, keyStoreMeta);
            } catch (TklmDataStoreException tdse) {
                debug.trace("klmapi", className, "renameKeyStore", tdse);
            }
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStoreMetaData", null, oldKeyStoreName, klme);
            throw new KLMException("CTGKM0581E", klme);

        }
        APIUtil.auditKeyMgmtEventSuccess(this, "modifyKeyStoreMetaData", newKeyStoreName, oldKeyStoreName);
        debug.exit("klmapi", className, "renameKeystore");
    }

    @Override
    public void renameKeyStore(KLMUserSession session, String oldKeyStoreName, String newKeyStoreName)
            throws KLMException {
        debug.entry("klmapi", className, "renameKeyStore");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        renameKeyStore(oldKeyStoreName, newKeyStoreName);
        debug.exit("klmapi", className, "renameKeyStore");
    }

    /**
     * Wraps the name in an otherwise empty KLMKeyStore so the overload below, which accepts a name
     * or a uuid, does the lookup.
     */
    private void changePassword(String keyStoreName, char[] oldPwd, char[] newPwd) throws KLMException {
        KLMKeyStore keyStore = new KLMKeyStore();
        keyStore.setKeyStoreName(keyStoreName);
        changePassword(keyStore, oldPwd, newPwd);
    }

    @Override
    public void changePassword(KLMUserSession session, String keyStoreName, char[] oldPwd, char[] newPwd)
            throws KLMException {
        debug.entry("klmapi", className, "changePassword");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        changePassword(keyStoreName, oldPwd, newPwd);
        debug.exit("klmapi", className, "changePassword");
    }

    /**
     * Finds the target by name when one is set, or else by uuid. If neither is set it throws
     * CTGKM0524E, and if the record is not found it throws CTGKM0558E. The password is changed in
     * the key store itself through ks under the stored name, and only after that succeeds is the
     * new password written to the metadata, so a key-store failure leaves the metadata unchanged.
     */
    private void changePassword(KLMKeyStore keyStore, char[] oldKeyStorePWD, char[] newKeyStorePWD) throws KLMException {
        debug.entry("klmapi", className, "changePassword");
        KLMKeyStore oldKeyStore = null;

        if (keyStore == null) {
            // A null argument raises the raw key CTGKM0502E with no audit event.
            throw new KLMException("CTGKM0502E");
        }

        String oldKSName = keyStore.getKeyStoreName();
        String uuid = null;
        if (oldKSName == null) {
            uuid = keyStore.getKeyStoreUuid();
            if (uuid == null) {
                KLMException e = new KLMException("CTGKM0524E");
                APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), e);
                throw e;
            } else {
                // look up uuid
                try {
                    oldKeyStore = store.lookupKeyStore(uuid);
                } catch (TklmDataStoreException tdse) {
                    debug.trace("klmapi", className, "changePassword", tdse);
                    APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), tdse);
                    throw tdse;
                }
                if (oldKeyStore == null) {
                    KLMException klme = new KLMException("CTGKM0558E", new Object[] { uuid });
                    APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), klme);
                    throw klme;
                }
            }
        } else {
            // if oldKSName is specified, we check the name against the DB
            try {
                oldKeyStore = store.getKeyStoreMeta(oldKSName);
            } catch (TklmDataStoreException tdse) {
                debug.trace("klmapi", className, "changePassword", tdse);
                APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), tdse);
                throw tdse;
            }
            if (oldKeyStore == null) {
                KLMException klme = new KLMException("CTGKM0558E", new Object[] { oldKSName });
                APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), klme);
                throw klme;
            }
        }

        debug.trace("klmapi", className, "changePassword", "Calling ksinterface to change password");
        try {
            // Any exception from the key-store interface, checked or not, is wrapped in CTGKM0581E
            // and audited.
            ks.changePassword(oldKeyStore.getKeyStoreName(), oldKeyStorePWD, newKeyStorePWD);
        } catch (Exception e) {
            debug.trace("klmapi", className, "changePassword", e);
            KLMException ex = new KLMException("CTGKM0581E", e);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), ex);
            throw ex;
        }

        try {
            KLMKeyStore template = new KLMKeyStore();
            // The template carries only the version and the new password; the record is addressed
            // by the uuid of the stored key store, not by the caller's object.
            template.setVersion(oldKeyStore.getVersion());
            template.setKeyStorePwd(newKeyStorePWD);
            debug.trace("klmapi", className, "changePassword", "Calling store API to change password, template is "
                    + template);
            store.updateKeyStoreMeta(oldKeyStore.getKeyStoreUuid(), template);
        } catch (TklmDataStoreException tdse) {
            debug.trace("klmapi", className, "changePassword", tdse);
            APIUtil.auditKeyMgmtEventFailure(this, "modifyKeyStorePassword", null, keyStore.toString(), tdse);
            throw tdse;
        }

        // Overwrites the caller's new-password array with spaces once both updates succeed. If
        // either step throws, the array keeps its contents.
        for (int i = 0; i < newKeyStorePWD.length; i++) {
            newKeyStorePWD[i] = ' ';
        }
        APIUtil.auditKeyMgmtEventSuccess(this, "modifyKeyStorePassword", null, keyStore.toString());
        debug.exit("klmapi", className, "changePassword");
    }

    @Override
    public void changePassword(KLMUserSession session, KLMKeyStore keyStore, char[] oldKeyStorePWD, char[] newKeyStorePWD)
            throws KLMException {
    }

    @Override
    public void importKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType, char[] keyStorePWD)
            throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "importKeyStore" });
    }

    @Override
    public void importKeyStore(KLMUserSession session, String keyStoreLocation, String keyStoreType, char[] keyStorePWD,
            String keyStoreName) throws KLMException {
        throw new KLMException(EXCPT_METHOD_NOT_IMPLEMENTED, new Object[] { "importKeyStore" });
    }

    /**
     * Maps each accepted type to the names of the parameters it requires: "location" for file
     * types and "userid" for key-ring types. validateKeyStoreType and getValidKeyStoreTypes read
     * it.
     */
    private static final Map<String, Set<String>> validTypes = new HashMap<String, Set<String>>(7);

    static {
        // Built once at class load. "jceks" is always present. The other three types are added
        // only when os.name starts with "z/OS" and, lowercased, does not start with "i5"; so
        // "z/OS" yields four types and "Linux" yields only jceks.
        String os = System.getProperty("os.name");
        boolean isZOS = os.startsWith("z/OS");
        boolean isI5 = os.toLowerCase().startsWith("i5");

        Set<String> jceks = new HashSet<String>(1);
        jceks.add("location");
        validTypes.put("jceks", jceks);

        if (!isI5 && isZOS) {
            Set<String> racfKeyRing = new HashSet<String>(1);
            racfKeyRing.add("userid");

            // jceccaks shares the jceks set instance, so both require only a location.
            validTypes.put("jceccaks", jceks);
            validTypes.put("jceccaracfks", racfKeyRing);
            validTypes.put("jceracfks", racfKeyRing);

        }

    }

    /**
     * Needs a non-null argument with a name (CTGKM0523E or CTGKM0518E). APIUtil.getKeyStore
     * resolves the stored record, whose name is used from then on. The method deletes the
     * metadata, then the config entry if present, then every key group; a failed group deletion is
     * only traced, so the remaining groups are still tried. The result reports only whether the
     * config entry was deleted and is false when no entry existed. Any KLMException is audited as
     * a failure and rethrown.
     */
    private boolean removeKeyStore(KLMKeyStore keyStore) throws KLMException {
        debug.entry("klmapi", className, "removeKeyStore");

        try {
            KLMKeyStore oldKeyStore = null;

            if (keyStore == null) {
                throw new KLMException("CTGKM0523E");
            }

            String oldKSName = keyStore.getKeyStoreName();
            String uuid = null;
            if (oldKSName == null) {
                throw new KLMException("CTGKM0518E");
            }

            // The stored record's name replaces the caller's, so the metadata delete and the audit
            // use the name as saved.
            oldKeyStore = APIUtil.getKeyStore(store, keyStore); // we get the right keystore
            // name for future use

            oldKSName = oldKeyStore.getKeyStoreName();

            // update meta data
            debug.trace("klmapi", className, "removeKeyStore", "calling DataStore API to remove keystore info from DB");
            try {
                store.deleteKeyStoreMeta(oldKSName);
            } catch (TklmDataStoreException tdse) {
                debug.trace("klmapi", className, "removeKeyStore", tdse);
                throw tdse;
            }

            // Set return result
            boolean deleted = false;

            // Delete the keystore entry in the configuration
            debug.trace("klmapi", className, "deleteKeyStore", "Deleting the keystore entry in the configuration file");
            ConfigServiceImpl config = new ConfigServiceImpl();
            String tklmKeystore = ATTRIBUTE_KEYSTORE_NAME;
            String keystoreEntry = config.getConfigEntry(tklmKeystore);
            if (keystoreEntry != null) {
                // Only this result feeds the return value; the metadata delete and group deletions
                // do not affect it.
                deleted = config.deleteConfigEntry(tklmKeystore);
            }

            // delete all key groups
            GroupServiceImpl svc = new GroupServiceImpl();
            // Fetches only groups of the KEY type; a null collection skips the loop.
            Collection<KLMGroup> groups = svc.getGroups(KLMGroup.GROUP_TYPE.KEY.getGroupType());
            if (groups != null) {
                for (KLMGroup group : groups) {
                    try {
                        String groupUUID = group.getUuid();
                        debug.trace("klmapi", className, "removeKeyStore", "delete key group" + groupUUID);
                        svc.deleteGroup(groupUUID);
                    } catch (KLMException klme) {
                        debug.trace("klmapi", className, "removeKeyStore", klme);
                    }
                }
            }
            APIUtil.auditKeyMgmtEventSuccess(this, "deleteKeyStore", null, oldKSName);
            return deleted;

        } catch (KLMException klme) {
            APIUtil.auditKeyMgmtEventFailure(this, "deleteKeyStore", null, keyStore == null ? null : keyStore
                    .toString(), klme);
            throw klme;
        } finally {
            debug.exit("klmapi", className, "removeKeyStore");
        }

    }

    /**
     * Takes four locks in one order and releases them in reverse inside finally, so the locks are
     * freed even when removal throws.
     */
    @Override
    public boolean removeKeyStore(KLMUserSession session, KLMKeyStore keyStore) throws KLMException {
        debug.entry("klmapi", className, "removeKeyStore(KLMUserSession, KLMKeyStore");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        KLMLock.tryLocks(new KLMLock[] { KLMLock.backupRestoreReadLock, KLMLock.configWriteLock,
                KLMLock.groupWriteLock, KLMLock.keyCertWriteLock });
        boolean removeKeyStore = false;
        try {
            removeKeyStore = removeKeyStore(keyStore);
        } finally {
            KLMLock.unlock(new KLMLock[] { KLMLock.keyCertWriteLock, KLMLock.groupWriteLock, KLMLock.configWriteLock,
                    KLMLock.backupRestoreReadLock });
        }
        debug.exit("klmapi", className, "removeKeyStore(KLMUserSession, KLMKeyStore");
        return removeKeyStore;
    }

    /**
     * No permission check. Returns a new copy of the table's keys, so callers cannot change the
     * static map; off z/OS the set holds only "jceks".
     */
    @Override
    public Set<String> getValidKeyStoreTypes(KLMUserSession session) {
        debug.entry("klmapi", className, "getValidKeyStoreTypes");
        Set<String> keys = validTypes.keySet();
        Set<String> ret = new HashSet<String>(keys.size());
        ret.addAll(keys);
        debug.exit("klmapi", className, "getValidKeyStoreTypes");
        return ret;
    }

    /**
     * The type lookup is case-sensitive against lowercase keys, so "JCEKS" is rejected with
     * CTGKM0512E. A location that is null or blank after trimming raises CTGKM0510E. A user that
     * is null or empty, with no trimming, raises CTGKM0511E.
     */
    @Override
    public void validateKeyStoreType(KLMUserSession session, String type, String location, String user)
            throws KLMException {
        debug.entry("klmapi", className, "validateKeyStoreType");
        authService.checkPermission(session, KLMOperation.Keystore, new KLMConfig());
        if (!validTypes.containsKey(type)) {
            throw new KLMException("CTGKM0512E", new Object[] { type });
        }

        Set<String> requiredParams = validTypes.get(type);
        boolean needLocation = requiredParams.contains("location");
        boolean usesUserAndGroup = requiredParams.contains("userid");

        if (needLocation) {
            if (location == null || location.trim().length() == 0) {
                throw new KLMException("CTGKM0510E");
            }
        }

        if (usesUserAndGroup) {
            if (user == null || user.length() == 0) {
                throw new KLMException("CTGKM0511E");
            }
        }

        debug.exit("klmapi", className, "validateKeyStoreType");
    }

    /**
     * Returns early when the os properties, the template or the key store are null. Only when
     * os.version is "01.09.00" and os.name is "z/OS", both compared without regard to case, does
     * it read the store type from metadata by name. It then sets the template key size to 1024 for
     * JCERACFKS, or for JCECCARACFKS when isRACFCCAkeyStore is false; in every other case the
     * template's size is left as it was.
     */
    private void modifyKeyTemplateForZOS(KLMKeyStore keyStore, KLMKeyTemplate keyTemplate, boolean isRACFCCAkeyStore)
            throws KLMException {
        debug.entry("klmapi", className, "modifyKeyTemplateForZOS");
        String osVersion = System.getProperty("os.version");
        String osName = System.getProperty("os.name");
        debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "OS Version: " + osVersion);
        debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "OS Name: " + osName);
        if (osName == null || osVersion == null || keyTemplate == null || keyStore == null) {
            debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using default key size.");
            debug.exit("klmapi", className, "modifyKeyTemplateForZOS");
            return;
        }
        if ((osVersion.equalsIgnoreCase("01.09.00")) && (osName.equalsIgnoreCase("z/OS"))) {
            // Fetches its own data-store reference into a local that shadows the field.
            DataStoreLocal store = APIUtil.getDataStore();
            String keyStoreType = null;
            KLMKeyStore ksMeta = null;
            if (keyStore != null) {
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Searching for metadata for keystore: "
                        + keyStore.getKeyStoreName());
                ksMeta = store.getKeyStoreMeta(keyStore.getKeyStoreName());
                if (ksMeta != null) {
                    keyStoreType = ksMeta.getKeyStoreType();
                } else {
                    debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Keystore metadata is null");
                }
            } else {
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Keystore is null");
            }
            debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "useCCA: " + isRACFCCAkeyStore);
            debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Keystore type: " + keyStoreType);
            // The comparison ignores case, so a type stored as "jceracfks" also matches; a null
            // type matches neither branch and keeps the default size.
            if ("JCERACFKS".equalsIgnoreCase(keyStoreType)) {
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 1");
                keyTemplate.setKeysize(1024);
            } else if (("JCECCARACFKS".equalsIgnoreCase(keyStoreType)) && (!isRACFCCAkeyStore)) {
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using key size of 1024 scenerio 2");
                keyTemplate.setKeysize(1024);
            } else {
                debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using default key size of "
                        + keyTemplate.getKeysize());
            }
            debug.exit("klmapi", className, "modifyKeyTemplateForZOS");
        } else {
            debug.trace("klmapi", className, "modifyKeyTemplateForZOS", "Using default key size of "
                    + keyTemplate.getKeysize());
            debug.exit("klmapi", className, "modifyKeyTemplateForZOS");
        }
    }

}
