/*
 * Data-access entry point for the table that links machines to devices. create and delete hand
 * each KLMMachineDevice to MachineDeviceFactory, which runs one insert or delete per element,
 * while lookup and the search methods delegate to MachineDeviceSearch. The class also defines the
 * table and column names, the 1/0 codes stored in PENDINGAUTO, and Date/Timestamp conversions used
 * when building column values. It has no singleton accessor, so callers create their own
 * instances.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class MachineDevice {
    /**
     * Codes written to PENDINGAUTO: 1 when the link's isPending() is true, 0 otherwise.
     */
    public static final int PENDING_AUTO_ON = 1;
    public static final int PENDING_AUTO_OFF = 0;

    public static final String TABLE_NAME   = "KMT_MACHINE_DEVICE";

    public static final String COLUMN_DEVICEID      = "DEVICEID";
    public static final String COLUMN_MACHINEID     = "MACHINEID";
    public static final String COLUMN_PENDINGAUTO   = "PENDINGAUTO";
    public static final String COLUMN_PENDINGDATE   = "PENDING_DATE";
    public static final String COLUMN_VERSION       = "VERSION";
    
    private static final String CLASS_NAME = MachineDevice.class.getName();

    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Inserts each link in iteration order and returns them in the same order. A null element is
     * skipped by the factory but still adds a null entry to the result.
     */
    public Collection<KLMMachineDevice> create(Collection<KLMMachineDevice> lmachine) 
            throws TklmDataStoreException {
        debug.entry ("klmapi", CLASS_NAME, "create(MachineDevice)",
                new Object[] {lmachine});
        MachineDeviceFactory mdFactory = MachineDeviceFactory.getInstance();
        Collection<KLMMachineDevice> created = new ArrayList<KLMMachineDevice>(lmachine.size());
        
        for (KLMMachineDevice usage : lmachine) {
            created.add(mdFactory.create(usage));
        }
        debug.exit ("klmapi", CLASS_NAME, "create(MachineDevice)",
                created);
        return created;
    }
    
    /**
     * Returns the total number of rows removed across all links; for example, three links that
     * each match one row give 3, and a link with no stored row adds 0.
     */
    public int delete(Collection<KLMMachineDevice> lmachine) 
        throws TklmDataStoreException {
        
        debug.entry ("klmapi", CLASS_NAME, "delete(MachineDevice)"
                , new Object[]{lmachine});
        int i=0;
        MachineDeviceFactory mdFactory = MachineDeviceFactory.getInstance();
        for(KLMMachineDevice md : lmachine ) {
            i+= mdFactory.delete(md);
        }
        debug.exit ("klmapi", CLASS_NAME, "delete(MachineDevice)"
                , new Object[]{i});
        return i;
    }
    
    public KLMMachineDevice lookup(String deviceId, String machineId) throws TklmDataStoreException {
        debug.entry ("klmapi", CLASS_NAME, "lookup(deviceId, machineId)",
                new Object[] { deviceId, machineId});
        
        KLMMachineDevice md = MachineDeviceSearch.getInstance().lookup(deviceId, machineId);
        
        debug.exit ("klmapi", CLASS_NAME, "lookup(deviceId, machineId)", md);
        return md;
    }
    
    public Collection<KLMMachineDevice> searchByDeviceId(String deviceId) throws TklmDataStoreException {
        debug.entry ("klmapi", CLASS_NAME, "searchByDeviceId()",
                new Object[] {deviceId});
        Collection<KLMMachineDevice> mdList =
            MachineDeviceSearch.getInstance().searchByDeviceId(deviceId);
        debug.exit ("klmapi", CLASS_NAME, "searchByDeviceId()", mdList);
        return mdList;
    }
    
    public Collection<KLMMachineDevice> searchByMachineId(String internalid) throws TklmDataStoreException {
        debug.entry ("klmapi", CLASS_NAME, "searchByMachineId()",
                new Object[] {internalid});
        Collection<KLMMachineDevice> mdList =
            MachineDeviceSearch.getInstance().searchByMachineId(internalid);
        debug.exit ("klmapi", CLASS_NAME, "searchByMachineId()", mdList);
        return mdList;
    }
    
    /**
     * Returns the links whose pending state matches onoff; MachineDeviceSearch decides how the
     * flag maps to stored values.
     */
    public Collection<KLMMachineDevice> searchByPending(boolean onoff) throws TklmDataStoreException {
        debug.entry ("klmapi", CLASS_NAME, "searchByMachineId()",
                new Object[] {onoff});
        Collection<KLMMachineDevice> mdList =
            MachineDeviceSearch.getInstance().searchByPending(onoff);
        debug.exit ("klmapi", CLASS_NAME, "searchByMachineId()", mdList);
        return mdList;
    }
    
    /**
     * Produces a Timestamp with the same millisecond value as the Date; null in gives null out, so
     * an unset pending date is passed on as null.
     */
    protected static Timestamp convertToTimestamp(Date date) {
        Timestamp timestamp = null;
        KMSDebug debug = KMSDebug.getDebug();
        debug.entry ("klmapi", CLASS_NAME, "convertToTimeStamp (Date)"
                , new Object[]{date});
        if (date != null) {
            timestamp = new Timestamp(date.getTime());
        }
        debug.exit ("klmapi", CLASS_NAME, "convertToTimeStamp (Date)"
                , date == null? null : timestamp.toString());
        
        return timestamp;
    }
    
    /**
     * Reverse of convertToTimestamp. Timestamp.getTime includes whole milliseconds only, so any
     * nanoseconds below one millisecond are dropped in the resulting Date.
     */
    protected static Date convertToDate(Timestamp timestamp) {
        Date date = null;
        KMSDebug debug = KMSDebug.getDebug();
        debug.entry ("klmapi", CLASS_NAME, "convertToDate (Timestamp)"
                , new Object[]{timestamp});
        if (timestamp != null) {
            date = new Date(timestamp.getTime());
        }
        debug.exit ("klmapi", CLASS_NAME, "convertToDate (Timestamp)"
                , date == null? null : date.toString());
        return date;
    }

}
