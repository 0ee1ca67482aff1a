/*
 * Reports key server status through the KSStatusInterface contract. The constructor fills shared
 * static handles to tracing, configuration and the device service, which every later call reads,
 * so an instance must exist before any status method runs. Each per-device-type method reads that
 * type's attributes, turns key presence and a numeric mode into booleans, scans listed devices for
 * a matching base family, and returns the flags in a Properties object. Other methods report
 * EkmServer start flags, copy chosen configuration values, or call a status method by reflection,
 * all using keys from lookupStrings.
 */
package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.ksinterface.KSStatusInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.ServiceFactory;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class KSStatusInterfaceImpl extends KSStatusInterface {
    /**
     * These four fields are static, so every instance shares them and each constructor call
     * overwrites them; they stay null until the first constructor succeeds.
     */
    static KMSDebug debug;
    static Config config;
    static final String CLASSNAME;
    static DeviceService devService;
    /**
     * Key table filled once by the static block; indexes are shared across methods, e.g. index 7
     * is the attribute holding the mode and indexes 8 and 6 are the result keys for subordinate
     * and primary mode.
     */
    private static final String[] lookupStrings;
    
    public KSStatusInterfaceImpl() throws KLMException {
        init();
    }

    /**
     * Any failure, including while reading the config file, becomes a KLMException that keeps only
     * the localized message. The config lookup uses lookupStrings, which is already set because
     * the static block runs at class load.
     */
    private void init() throws KLMException {
        try {
            debug = KMSDebug.getInstance();
            config = Config.getInstance(lookupStrings[18]);
            config.init(TKLMUtil.getConfigFile());
            devService = ServiceFactory.getDeviceService();
        } catch (Exception e) {
            throw new KLMException(e.getLocalizedMessage());
        }
    }

    public Properties getJagStatus() throws KLMException {
        return getJagStatus(null);
    }

    /**
     * The session is passed through to every device service call; the no-argument overload passes
     * null.
     */
    public Properties getJagStatus(KLMUserSession session) throws KLMException {
        /* Check if there is a valid TS3592 type device */

        Properties attrs = devService.getDeviceTypeAttributes(session,
                DefaultDeviceType.TS3592.ordinal());
        String krtValue = attrs.getProperty(lookupStrings[2]);
        String kmiValue = attrs.getProperty(lookupStrings[0]);
        boolean krtConfigured = false;
        boolean kmiConfigured = false;
        boolean subordinateMode = false;
        boolean primaryMode = false;
        boolean deviceConfigured = false;
        // Presence alone counts here: a key mapped to an empty string still sets the flag, unlike
        // the LTO and DS5K methods, which also require a non-empty value.
        if (krtValue != null)
            krtConfigured = true;
        if (kmiValue != null)
            kmiConfigured = true;

        String modeVal = attrs.getProperty(lookupStrings[7]);
        int mode = 0;
        if (modeVal != null) {
            // A non-numeric mode value makes parseInt throw NumberFormatException, which is not
            // wrapped in KLMException and reaches the caller unchanged.
            mode = Integer.parseInt(modeVal);
        }
        // Mode maps to at most one flag: "1" sets subordinateMode, "2" sets primaryMode, and a
        // missing value (kept as 0) or any other number leaves both false.
        if (mode == 1)
            subordinateMode = true;
        if (mode == 2)
            primaryMode = true;

        Hashtable props = new Hashtable();
        props.put(lookupStrings[5], DefaultDeviceType.TS3592.getDeviceTypeName());
        Collection devices = devService.listDevices(session, (String) null);
        if (devices != null && !devices.isEmpty()) {
            Iterator iter = devices.iterator();
            while (iter.hasNext()) {
                KLMDevice dev = (KLMDevice) iter.next();
                int devicetype = dev.getDeviceType();
                KLMDeviceType type = devService
                        .lookupDeviceType(session, devicetype);

                // The loop does not stop at the first match, so the result is true if any listed
                // device's type resolves to this base family; a type that lookupDeviceType returns
                // as null is skipped.
                if (type != null
                        && type.getBaseDeviceFamily() == BaseDeviceFamily.TS3592
                                .ordinal())
                    deviceConfigured = true;

            }
        }
        // Values are autoboxed Booleans stored with put, so callers must read them with get,
        // because Properties.getProperty returns null for values that are not Strings.
        Properties res = new Properties();
        res.put(lookupStrings[3], krtConfigured);
        res.put(lookupStrings[1], kmiConfigured);
        res.put(lookupStrings[8], subordinateMode);
        res.put(lookupStrings[6], primaryMode);
        res.put(lookupStrings[4], deviceConfigured);

        return res;
    }

    public Properties getDs8kStatus() throws KLMException {
        return getJagStatus(null);
    }

    /**
     * Same steps and result keys as getJagStatus, but for the DS8K attributes and base family.
     */
    public Properties getDs8kStatus(KLMUserSession session) throws KLMException {
        Properties attrs = devService.getDeviceTypeAttributes(session,
                DefaultDeviceType.DS8K.ordinal());
        String krtValue = attrs.getProperty(lookupStrings[2]);
        String kmiValue = attrs.getProperty(lookupStrings[0]);
        boolean krtConfigured = false;
        boolean kmiConfigured = false;
        boolean subordinateMode = false;
        boolean primaryMode = false;
        boolean deviceConfigured = false;
        if (krtValue != null)
            krtConfigured = true;
        if (kmiValue != null)
            kmiConfigured = true;

        String modeVal = attrs.getProperty(lookupStrings[7]);
        int mode = 0;
        if (modeVal != null) {
            mode = Integer.parseInt(modeVal);
        }
        if (mode == 1)
            subordinateMode = true;
        if (mode == 2)
            primaryMode = true;

        Hashtable props = new Hashtable();
        props.put(lookupStrings[5], DefaultDeviceType.DS8K.getDeviceTypeName());
        Collection devices = devService.listDevices(session, (String) null);
        if (devices != null && !devices.isEmpty()) {
            Iterator iter = devices.iterator();
            while (iter.hasNext()) {
                KLMDevice dev = (KLMDevice) iter.next();
                int devicetype = dev.getDeviceType();
                KLMDeviceType type = devService
                        .lookupDeviceType(session, devicetype);

                if (type != null
                        && type.getBaseDeviceFamily() == BaseDeviceFamily.DS8K
                                .ordinal())
                    deviceConfigured = true;

            }
        }

        Properties res = new Properties();
        res.put(lookupStrings[3], krtConfigured);
        res.put(lookupStrings[1], kmiConfigured);
        res.put(lookupStrings[8], subordinateMode);
        res.put(lookupStrings[6], primaryMode);
        res.put(lookupStrings[4], deviceConfigured);

        return res;
    }

    public Properties getLTOStatus() throws KLMException {
        return getJagStatus(null);
    }

    /**
     * Differs from getJagStatus: the key comes from attribute index 19 instead of 2, there is no
     * second presence flag, and the key flag is stored under result index 20.
     */
    public Properties getLTOStatus(KLMUserSession session) throws KLMException {
        Properties attrs = devService.getDeviceTypeAttributes(session,
                DefaultDeviceType.LTO.ordinal());
        String krtValue = attrs.getProperty(lookupStrings[19]);
        boolean krtConfigured = false;
        boolean subordinateMode = false;
        boolean primaryMode = false;
        boolean deviceConfigured = false;
        // Example: a value of "" leaves krtConfigured false, while any non-empty value such as "x"
        // sets it true.
        if (krtValue != null && krtValue.toString().length() > 0)
            krtConfigured = true;
        String modeVal = attrs.getProperty(lookupStrings[7]);
        int mode = 0;
        if (modeVal != null) {
            mode = Integer.parseInt(modeVal);
        }
        if (mode == 1)
            subordinateMode = true;
        if (mode == 2)
            primaryMode = true;

        Collection devices = devService.listDevices(session, (String) null);
        if (devices != null && !devices.isEmpty()) {
            Iterator iter = devices.iterator();
            while (iter.hasNext()) {
                KLMDevice dev = (KLMDevice) iter.next();
                int devicetype = dev.getDeviceType();
                KLMDeviceType type = devService
                        .lookupDeviceType(session, devicetype);

                if (type != null
                        && type.getBaseDeviceFamily() == BaseDeviceFamily.LTO
                                .ordinal())
                    deviceConfigured = true;

            }
        }

        Properties res = new Properties();
        res.put(lookupStrings[20], krtConfigured);
        res.put(lookupStrings[8], subordinateMode);
        res.put(lookupStrings[6], primaryMode);
        res.put(lookupStrings[4], deviceConfigured);

        return res;
    }

    public Properties getDS5KStatus() throws KLMException {
        return getJagStatus(null);
    }

    /**
     * Same steps and result keys as getLTOStatus, applied to the DS5K attributes and base family.
     */
    public Properties getDS5KStatus(KLMUserSession session) throws KLMException {
        Properties attrs = devService.getDeviceTypeAttributes(session,
                DefaultDeviceType.DS5K.ordinal());
        String krtValue = attrs.getProperty(lookupStrings[19]);
        boolean krtConfigured = false;
        boolean subordinateMode = false;
        boolean primaryMode = false;
        boolean deviceConfigured = false;
        if (krtValue != null && krtValue.toString().length() > 0)
            krtConfigured = true;
        String modeVal = attrs.getProperty(lookupStrings[7]);
        int mode = 0;
        if (modeVal != null) {
            mode = Integer.parseInt(modeVal);
        }
        if (mode == 1)
            subordinateMode = true;
        if (mode == 2)
            primaryMode = true;

        Collection devices = devService.listDevices(session, (String) null);
        if (devices != null && !devices.isEmpty()) {
            Iterator iter = devices.iterator();
            while (iter.hasNext()) {
                KLMDevice dev = (KLMDevice) iter.next();
                int devicetype = dev.getDeviceType();
                KLMDeviceType type = devService
                        .lookupDeviceType(session, devicetype);

                if (type != null
                        && type.getBaseDeviceFamily() == BaseDeviceFamily.DS5K
                                .ordinal())
                    deviceConfigured = true;

            }
        }
        Properties res = new Properties();
        res.put(lookupStrings[20], krtConfigured);
        res.put(lookupStrings[8], subordinateMode);
        res.put(lookupStrings[6], primaryMode);
        res.put(lookupStrings[4], deviceConfigured);

        return res;
    }

    /**
     * Only a flag value of exactly 1 means initialized; 0 or any other value gives false. The two
     * methods below follow the same rule for their transport flags.
     */
    public boolean getKeyStoresInitializedState() throws KLMException {
        if (EkmServer.getInstance().getEKMKeyStoresInitd() == 1)
            return true;
        else
            return false;
    }

    public boolean getSSLTransportsInitializedState() throws KLMException {
        if (EkmServer.getInstance().getSslTransportStarted() == 1)
            return true;
        else
            return false;
    }

    public boolean getTCPTransportsInitializedState() throws KLMException {
        if (EkmServer.getInstance().getTcpTransportStarted() == 1)
            return true;
        else
            return false;
    }

    /**
     * Each of the three config values is copied under the same key it was read from; keys whose
     * value is null are left out, so the result may be empty.
     */
    public Properties getTransportProperties() throws KLMException {

        String portal = (String) config.get(lookupStrings[16]);
        String ekmip = (String) config.get(lookupStrings[15]);
        String kmip = (String) config.get(lookupStrings[17]);
        Properties props = new Properties();
        if (portal != null)
            props.put(lookupStrings[16], portal);
        if (ekmip != null)
            props.put(lookupStrings[15], ekmip);
        if (kmip != null)
            props.put(lookupStrings[17], kmip);

        return props;
    }

    public Properties getSPIKEStatus() throws KLMException {
        // A missing config entry yields an empty Properties rather than null.
        String spStatus = (String) config.get(lookupStrings[10]);
        Properties props = new Properties();
        if (spStatus != null)
            props.put(lookupStrings[10], spStatus);
        return props;
    }

    public Properties getSPIKEProperties() throws KLMException {
        // Reads the same config key as getSPIKEStatus, so both methods return equal contents.
        String spSpec = (String) config.get(lookupStrings[10]);
        Properties props = new Properties();
        if (spSpec != null)
            props.put(lookupStrings[10], spSpec);
        return props;
    }

    /**
     * Any failure is traced and rethrown as KLMException carrying only the message.
     */
    public boolean getKMIPStatus() throws KLMException {

        try {
            // Loads the class by name at call time, then looks up a public method that takes no
            // parameters.
            Class lu = Class.forName(lookupStrings[13]);
            Class noparams[] = {};
            Method future;
            future = lu.getMethod(lookupStrings[12], noparams);
            // The null target means the method must be static, and the null argument array means
            // no arguments. A non-static method, a non-Boolean result, or a null result (which
            // fails when unboxed) each throws inside the try and ends up as a KLMException.
            return (Boolean) future.invoke(null, null);
        } catch (Exception e) {
            debug.trace(lookupStrings[14], CLASSNAME, lookupStrings[11], e);
            throw new KLMException(e.getMessage());
        }
    }

    public Properties getKMIPProperties() throws KLMException {
        String kmipSpec = (String) config.get(lookupStrings[9]);
        Properties props = new Properties();
        if (kmipSpec != null)
            props.put(lookupStrings[9], kmipSpec);
        return props;
    }

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String value) {
        // Works on a copy from toCharArray, so the argument string is left as is.
        char[] ach = value.toCharArray();
        for (int off = 0; off < ach.length; off++) {
            int i;
            // The key position repeats every five characters: offsets 0, 5, 10 use 85, offsets 1,
            // 6 use 30, and offset 7 (7 % 5 = 2) uses 3.
            switch (off % 5) {
            case 0x0:
                i = 85;
                break;
            case 0x1:
                i = 30;
                break;
            case 0x2:
                i = 3;
                break;
            case 0x3:
                i = 54;
                break;
            default:
                i = 48;
            }
            // XOR is its own inverse, so applying the same key twice restores the input; e.g. char
            // 65 at offset 0 becomes 65 ^ 85 = 20, and 20 ^ 85 = 65.
            ach[off] = (char) (ach[off] ^ i);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(ach).intern();
    }

    static {
        // Runs once when the class loads, before any constructor, so init can already read
        // lookupStrings; CLASSNAME is the class name passed to the trace call in getKMIPStatus.
        CLASSNAME = decode("");
        // Size 21 covers indexes 0 to 20, the highest index used being 20 in the LTO and DS5K
        // result keys.
        String[] strings = new String[21];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
        // The array is published to the final field only after every entry is filled.
        lookupStrings = strings;
    }
}
