package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Key listing and key search operations, which check permissions for the
 * caller, resolve the accessible device types and query the key store.
 */
public class KeyOperationServiceImpl extends KeyOperationServiceSpi {
	
    private DataStoreLocal store = null;

	private static String className = KeyOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug(); 
	
	private AuthorizationService authService = null;
	

    @Override
    public List getKeysInStore(KLMUserSession session, String keyAlias, String keyType, Integer keyState, String label, int iStartIndex,
            int iMaxReturn, String deviceTypeName, String sortField, boolean ascendingOrder, CountHolder total)
            throws KLMException {
    	
        debug.entry("klmapi", className, "getKeysInStore key type=" + keyType + ", key state=" + keyState + ", prefix="
                + label + "offSet=" + iStartIndex + "numOfKeys=" + iMaxReturn + " device type=" + deviceTypeName);
        int[] dbKeyState = null;
        // A null or negative key state leaves dbKeyState null, so the search is not filtered by
        // state.
        if (keyState != null && keyState.intValue() > -1) {
            dbKeyState = new int[1];
            dbKeyState[0] = keyState;
        }
        String[] objectType = null;

        Collection keyDeviceTypes = new ArrayList();
        // With a named device type, permission is checked for that one type only. Without one, the
        // search covers every device type the caller may list.
        if (deviceTypeName != null) {
            KLMDeviceType type = new KLMDeviceType();
            type.setName(deviceTypeName);
            KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(type);
            authService.checkPermission(session, KLMOperation.Key_List, deviceTypeObject);
            keyDeviceTypes.add(deviceTypeName);

        }
        else {

            Collection resourcesCol = authService.getAccessibleResources(session, KLMOperation.Key_List);
            if ((resourcesCol == null) || resourcesCol.isEmpty()) {
                // Returns null rather than an empty list when the caller can list no device types,
                // so callers must handle null.
                return null;
            }

            KLMDeviceTypeObject deviceTypeObject = null;
            Iterator iter = resourcesCol.iterator();
            while (iter.hasNext()) {
                deviceTypeObject = (KLMDeviceTypeObject) iter.next();
                KLMDeviceType deviceType = deviceTypeObject.getDeviceType();
                keyDeviceTypes.add(deviceType.getName());
            }
        }

        // A zero page size returns an empty list only after the permission checks above have run,
        // and before keyType is validated, so an unknown keyType is not rejected in that case.
        if (iMaxReturn == 0) {
            return new ArrayList(0);
        }

        // keyType is matched ignoring case. Null means no object type filter, and any value other
        // than the two handled here is rejected.
        if (keyType != null) {
            if (keyType.equalsIgnoreCase("secretkey")) {
                objectType = new String[1];
                objectType[0] = ObjectType.ObjectTypes.SYMMETRIC_KEY.name();
            } else if (keyType.equalsIgnoreCase("privatekey")) {
                objectType = new String[1];
                objectType[0] = ObjectType.ObjectTypes.PRIVATE_KEY.name();
            } else {
                throw new KLMException("CTGKM0742E", new Object[] { keyType });
            }
        }

        // Device type names are converted to the identifiers the store query expects.
        Collection keyDeviceTypeIds = APIUtil.getDeviceTypeList(keyDeviceTypes);

        debug.trace("klmapi", className, "getKeysInStore(KLMUserSession, String, String, String, String, String)",
                "accessible keys' device types are" + keyDeviceTypeIds);
        String[] keyDeviceTypesArray = (String[]) keyDeviceTypeIds.toArray(new String[] {});
        List keys = store.searchKeysInKeyStoreUsingAliasPattern(keyAlias, label, dbKeyState, objectType, iStartIndex,
                iMaxReturn, keyDeviceTypesArray, sortField, ascendingOrder, total);

        debug.exit("klmapi", className, "getKeysInStore");
        return keys;
    }

    @Override
    public Collection searchKeys(KLMUserSession session, KLMKey key, int iStartIndex, int iMaxReturn) throws KLMException {
        debug.entry("klmapi", className, "searchKeys(KLMUserSession, KLMKey) " + key);

        int deviceTypeId = key.getDeviceType();
        List deviceTypes = key.getDeviceTypes();
        if ((deviceTypes != null) && (!deviceTypes.isEmpty())) {
            Integer deviceInt = (Integer) deviceTypes.iterator().next();
            // A leading -1 means every accessible device type. The rebuilt list keeps that -1
            // first, followed by the instance id of each accessible type.
            if (deviceInt.intValue() == -1) {
                Collection resourcesCol = authService.getAccessibleResources(session, KLMOperation.Key_List);

                if ((resourcesCol == null) || resourcesCol.isEmpty()) {
                    // As in getKeysInStore, no accessible resources gives null rather than an
                    // empty collection.
                    return null;
                }

                debug.trace("klmapi", className, "searchKeys", "accessible resources:");
                deviceTypes = new ArrayList();
                deviceTypes.add(deviceInt);
                KLMDeviceTypeObject deviceTypeObject = null;
                Iterator iter = resourcesCol.iterator();
                while (iter.hasNext()) {
                    deviceTypeObject = (KLMDeviceTypeObject) iter.next();
                    KLMDeviceType deviceType = deviceTypeObject.getDeviceType();
                    debug.trace("klmapi", className, "searchKeys", deviceType.toString());

                    deviceTypes.add(deviceType.getInstanceId());
                }
            }

            else {
                // The key's single device type and every id in its list are checked separately, so
                // the listed ids are not checked by the key's own type alone.
                checkKeyListPermission(session, deviceTypeId);
                Iterator iter = deviceTypes.iterator();
                while (iter.hasNext()) {
                    checkKeyListPermission(session, ((Integer) iter.next()).intValue());
                }
            }
        } else {
            Collection resourcesCol = authService.getAccessibleResources(session, KLMOperation.Key_List);

            if ((resourcesCol == null) || resourcesCol.isEmpty()) {
                return null;
            }

            debug.trace("klmapi", className, "searchKeys", "accessible resources:");
            KLMDeviceTypeObject deviceTypeObject = null;
            Iterator iter = resourcesCol.iterator();
            while (iter.hasNext()) {
                deviceTypeObject = (KLMDeviceTypeObject) iter.next();
                KLMDeviceType deviceType = deviceTypeObject.getDeviceType();
                debug.trace("klmapi", className, "searchKeys", deviceType.toString());

                // Reached when the key's list is null or empty. A new list is created only when it
                // is null; an empty list is added to in place.
                if (deviceTypes == null) {
                    deviceTypes = new ArrayList();
                }
                deviceTypes.add(deviceType.getInstanceId());
            }
        }

        // The resolved device type list is written back onto the caller's key before the search.
        key.setDeviceTypes(APIUtil.getDeviceTypeIntList(deviceTypes));

        Collection keys = null;
        try {
            keys = store.searchKeysMeta(key, iStartIndex, iMaxReturn);
        } catch (com.ibm.tklm.common.exception.db.dao.TklmDataStoreException iglex) {
            debug.trace("klmapi", className, "searchKeys(KLMUserSession, KLMKey)", iglex);
            throw iglex;
        }

        debug.exit("klmapi", className, "searchKeys(KLMUserSession, KLMKey)");
        return keys;
    }

    /**
     * Builds a device type carrying only its instance id, which is enough for the Key_List
     * permission check.
     */
    private void checkKeyListPermission(KLMUserSession session, int deviceTypeId) throws KLMException {
        KLMDeviceType deviceType = new KLMDeviceType();
        deviceType.setInstanceId(deviceTypeId);
        KLMDeviceTypeObject deviceTypeObject = new KLMDeviceTypeObject(deviceType);
        authService.checkPermission(session, KLMOperation.Key_List, deviceTypeObject);
    }

}
