/*
 * Updates one KMT_MACHINE row under a version check. update rejects negative versions, reads the
 * stored version through MachineMetaDataSearch.lookupForUpdate, and refuses requests whose version
 * is older than the stored one. It then writes the fields chosen by detectChanges plus the stored
 * version + 1 through Update, matched by UUID. Finally it copies the new version back into the
 * caller's object. The class is reached through one lazily created shared instance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

public class MachineMetaDataUpdate {

    private final static String CLASS_NAME = MachineMetaDataUpdate.class.getName();
    //Reference to the debug variable
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Shared instance created by the first getInstance call.
     */
    private static MachineMetaDataUpdate theInstance;

    static {
        theInstance = null;
    }

    private MachineMetaDataUpdate() {
    }

    /**
     * Creates the instance when the field is still null; later calls return the same object.
     */
    public static MachineMetaDataUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new MachineMetaDataUpdate();
        }
        return theInstance;
    }

    /**
     * Updates the description, machine text and machine ID of the machine with the given UUID and increments its version.
     */
    public void update(
            String uuid, KLMMachineIdentifier newMachineVals)
                    throws TklmDataStoreException {
        String methodName = "update(uuid, KLMMachineIdentifier)";
        // A null uuid or null values object returns silently, with no exception and no write.
        if ((newMachineVals == null) || (uuid == null)) {
            debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{"Null parameters"});
            debug.exit("klmstoreapi", CLASS_NAME, methodName);
            return;
        }
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid, newMachineVals.toString()});

        int newVersion = newMachineVals.getVersion();
        // Negative request versions are rejected before any database read.
        if (newVersion < 0) {
            InvalidVersionException ex = new InvalidVersionException();
            ex.setVersion(newVersion);
            throw ex;
        }
        KLMMachineIdentifier oldMachineValsDB = lookupMachineForUpdate(uuid);
        if (oldMachineValsDB == null) {
            ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
            ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
            ex.setObjectUUID(uuid);
            throw ex;
        }
        int currentVersion = oldMachineValsDB.getVersion();
        // The request version must be at least the stored one. With stored 4, request 3 throws
        // ConcurrentUpdateException, while request 4 or 7 passes.
        if (currentVersion > newVersion) {
            ConcurrentUpdateException ex = new ConcurrentUpdateException();
            ex.setVersionInStore(currentVersion);
            ex.setVersionInUpdateRequest(newVersion);
            throw ex;
        }

        NamedParameters machineWhereParms = new NamedParameters();

        machineWhereParms.addParam("UUID", uuid);

        //  Collect the attributes set in newMachineVals
        NamedParameters machineSetList = detectChanges(newMachineVals);

        // The new version is always stored + 1, not request + 1. With stored 4 and request 7,
        // VERSION becomes 5.
        int targetVersion =
                currentVersion + 1;
        // VERSION is added after detectChanges, so it is always in the SET list. If MACHINEID,
        // MACHINETEXT and DESCRIPTION are all null, only VERSION is written.
        machineSetList.addParam("VERSION", targetVersion);

        Update u = new Update();
        u.execute("KMT_MACHINE", "", machineSetList, machineWhereParms);

        // Writing the new version back lets the caller pass the same object to a later update
        // without failing the version check.
        newMachineVals.setVersion(targetVersion);
        debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    /**
     * This method collects the fields we are updating for machine
     */
    private NamedParameters detectChanges(KLMMachineIdentifier newMachineVals) throws TklmDataStoreException {
        // Reads getters directly, so it relies on update having rejected a null object. FAMILYTYPE
        // is never added, so update cannot change it.
        String method = "detectChanges(KLMMachineIdentifier)";
        debug.entry("klmstoreapi", CLASS_NAME, method, new Object[]{newMachineVals != null ? newMachineVals.toString() : (String) null});
        NamedParameters parms = new NamedParameters();
        //  Only non-null values are updated; an empty description clears the column.
        if (newMachineVals.getMachineID() != null) {
            parms.addParam("MACHINEID", newMachineVals.getMachineID());
        }
        if (newMachineVals.getMachineText() != null) {
            parms.addParam("MACHINETEXT", newMachineVals.getMachineText());
        }
        if (newMachineVals.getDescription() != null) {
            // Only the exact empty string becomes SQL NULL. A value such as " " is stored as
            // given.
            if (newMachineVals.getDescription().equals("")) {
                parms.addNullParam("DESCRIPTION");
            } else {
                parms.addParam("DESCRIPTION", newMachineVals.getDescription());
            }
        }

        debug.exit("klmstoreapi", CLASS_NAME, method);
        return parms;
    }

    /**
     * This method gets the machine object for update from the db
     */
    private KLMMachineIdentifier lookupMachineForUpdate(String uuid) throws TklmDataStoreException {
        // Thin wrapper that adds store-level tracing around MachineMetaDataSearch.lookupForUpdate,
        // including its exception when no row exists.
        String method = "lookupMachineForUpdate(String)";
        debug.entry("klmstoreapi", CLASS_NAME, method, new Object[]{uuid});
        MachineMetaDataSearch machineSearch = MachineMetaDataSearch.getInstance();
        KLMMachineIdentifier ret = machineSearch.lookupForUpdate(uuid);
        debug.exit("klmstoreapi", CLASS_NAME, method, (ret == null ? null : "MachineIdentifier = " + ret.toString()));
        return ret;
    }

}
