/*
 * Runs the single-row SQL for the machine-device link table. create turns one link into named
 * column values and inserts it; delete removes the rows that match both the device's and the
 * machine's identifiers. MachineDevice calls these methods once for each element of the
 * collections it receives, using the shared instance from getInstance.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

public class MachineDeviceFactory {
    private final KMSDebug debug = KMSDebug.getDebug();
    private static final String CLASS_NAME = MachineDeviceFactory.class.getName();
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static MachineDeviceFactory factory = null;
    
    public static MachineDeviceFactory getInstance() {
        if (factory == null) {
            factory = new MachineDeviceFactory();
        }
        return factory;
    }
    
    /**
     * A null link is skipped and null is returned. Otherwise the same object is returned after the
     * insert, and no generated values are read back into it.
     */
    public KLMMachineDevice create(KLMMachineDevice usage) throws TklmDataStoreException {
        debug.entry ("klmapi", CLASS_NAME, "create(KLMMachineDevice)",
                new Object[] {usage});
        if (usage == null) {
            debug.exit ("klmapi", CLASS_NAME,
                                "create(KLMMachineDevice)", "Null Usage Relation");
            return null;
        }
        
        Insert create = new Insert();
        create.execute(MachineDevice.TABLE_NAME, "",
                    getNamedParametersMap(usage));
        
        debug.exit ("klmapi", CLASS_NAME, "create(KLMMachineDevice)");
        return usage;
    }
    
    /**
     * Returns the number of rows deleted, which is 0 when no row holds both identifiers.
     */
    public int delete(KLMMachineDevice usage) 
        throws TklmDataStoreException {
        debug.entry ("klmapi", CLASS_NAME, "delete(deviceId, machineId)"
                , new Object[]{usage.getDevice().getDeviceUuid(), usage.getMachineID().getMachineID()});
        
        int i=0;
        Delete delete = new Delete();
        NamedParameters criteria = new NamedParameters();
        // The two criteria are combined with AND, so only the row linking this device to this
        // machine is removed, and other links of either one remain.
        criteria.addParam(MachineDevice.COLUMN_DEVICEID, usage.getDevice().getDeviceUuid());
        criteria.addParam(MachineDevice.COLUMN_MACHINEID, usage.getMachineID().getUuid());
        i = delete.deleteByANDFilter(MachineDevice.TABLE_NAME, "", criteria);
        
        debug.exit ("klmapi", CLASS_NAME, "delete(deviceId, machineId)"
                , new Object[]{i});
        return i;
    }
    
    private NamedParameters getNamedParametersMap(KLMMachineDevice machine) {
        debug.entry("klmapi", CLASS_NAME,
                    "getNamedParametersMap (MachineDevice)",
                    new Object[]{machine});
        NamedParameters np = new NamedParameters();
        np.addParam(MachineDevice.COLUMN_DEVICEID, machine.getDevice().getDeviceUuid());
        np.addParam(MachineDevice.COLUMN_MACHINEID,machine.getMachineID().getUuid());
        // A missing pending date becomes a null column value through convertToTimestamp instead of
        // causing an error.
        np.addParam(MachineDevice.COLUMN_PENDINGDATE,MachineDevice.convertToTimestamp (machine.getPendingDate()));
        // The boolean pending flag is stored as the integer code 1 or 0 defined in MachineDevice.
        np.addParam(MachineDevice.COLUMN_PENDINGAUTO, machine.isPending()? MachineDevice.PENDING_AUTO_ON : MachineDevice.PENDING_AUTO_OFF);
        np.addParam(MachineDevice.COLUMN_VERSION, machine.getVersion());
        
        debug.exit("klmapi", CLASS_NAME, "getNamedParametersMap (MachineDevice)",
                   np.toString());
        return np;
    }
    
}
