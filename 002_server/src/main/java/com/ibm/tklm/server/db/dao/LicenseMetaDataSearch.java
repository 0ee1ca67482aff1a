/*
 * Reads license rows back as KLMLicenseInfo objects, either for one device group or for the whole
 * table. Each row is mapped column by column, and only columns present in the result are read. The
 * row is then enriched with the device type's name from DeviceTypeEntity and with the number of
 * devices, found through DeviceMetaDataEntity, whose original device type equals the row's group.
 * Both read paths close the result set and its statement in a finally block and pass SQL errors to
 * the shared default handler.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class LicenseMetaDataSearch {
    private final KMSDebug debug = KMSDebug.getDebug();
    private static final String CLASS_NAME = LicenseMetaDataSearch.class.getName();
    /**
     * Created on the first getInstance call and reused for every later call.
     */
    private static LicenseMetaDataSearch theInstance = null;
    
    private LicenseMetaDataSearch() {
    }
    
    public static LicenseMetaDataSearch getInstance() {
        if (theInstance == null) {
            theInstance = new LicenseMetaDataSearch();
        }
        return theInstance;
    }
    

    /**
     * The argument is matched against the DEVICETYPE column. Only the first matching row is used,
     * and null is returned when no row matches.
     */
    public KLMLicenseInfo lookup(int uuid) 
    throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "lookup (int)", new Object[]{uuid});
        KLMLicenseInfo lm = null;
        ResultSet rs = null;
        Search search = new Search();

        rs = search.searchByIntegerId(LicenseEntity.TABLE_NAME, "", LicenseEntity.COLUMN_DEVICETYPE, uuid);
        try {
            if (rs.next()) {
                lm = processRow(rs);
                KLMDeviceType dt = DeviceTypeEntity.getInstance().lookup(lm.getDeviceGroupInt());
                // count the devices of this device group
                DeviceMetaDataEntity device_metadata_entity = DeviceMetaDataEntity.getInstance();
                // A KLMDevice with only its original device type set serves as a search template,
                // so the search returns every device belonging to this group.
                KLMDevice device = new KLMDevice();
                device.setOrigDeviceType(lm.getDeviceGroupInt());
                Collection<KLMDevice> klmdevices = device_metadata_entity.searchByTemplate(device, null);
                // The device count is set only when at least one device matches; with no devices
                // it is left as KLMLicenseInfo holds it.
                if(klmdevices != null && !klmdevices.isEmpty()){
                	lm.setNumberOfDevices(klmdevices.size());
                }
                lm.setDeviceGroupName(dt.getName());
            } else {
                debug.exit("klmstoreapi", CLASS_NAME, "lookup (int)", "license=null");
                return null;
            }
        } catch (SQLException s) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup (int)", s);
        } finally {
            // Runs on every exit, including the early null return, and closes the statement as
            // well as the result set.
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException s2) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup (int)", s2);
            }
        }
        debug.trace("klmstoreapi", CLASS_NAME, "lookup (int)", "license="+lm.toString());
        debug.exit("klmstoreapi", CLASS_NAME, "lookup (int)", lm.toString());
        return lm;
    }

    /**
     * Returns every license row, each enriched in the same way as lookup; an empty table gives an
     * empty collection.
     */
    public Collection<KLMLicenseInfo> searchAll() throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME, "searchAll()");
        Collection<KLMLicenseInfo> licensemd = null;
        Search s = new Search();
        ResultSet rs = s.searchAll(LicenseEntity.TABLE_NAME, "");
        licensemd = processResultSet(rs);

        debug.exit("klmstoreapi", CLASS_NAME, "searchAll()", licensemd);
        return licensemd;
    }
    
    private Collection<KLMLicenseInfo> processResultSet(ResultSet rs) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
            "processResultSet(rs)");
        Collection<KLMLicenseInfo> lm = new ArrayList<KLMLicenseInfo>();
        KLMLicenseInfo klm;
        try {
            while (rs.next()) {
                klm = new KLMLicenseInfo();
                // The column set is read again for every row, so a result that lacks a column
                // leaves that field unset in each object.
                Set<String> columns = Utils.getColumnNameSet(rs);
                if (columns.contains(LicenseEntity.COLUMN_COUNT)) {
                    klm.setNumberOfLicenses(rs.getInt(LicenseEntity.COLUMN_COUNT));
                }
                if (columns.contains(LicenseEntity.COLUMN_CREATIONDATE)) {
                    klm.setCreationTime(rs.getTimestamp(LicenseEntity.COLUMN_CREATIONDATE));
                }
                if (columns.contains(LicenseEntity.COLUMN_DEVICETYPE)) {
                    klm.setDeviceGroupInt(rs.getInt(LicenseEntity.COLUMN_DEVICETYPE));
                }
                // Each row triggers a device-type lookup and a device search, so the number of
                // queries grows with the number of license rows.
                KLMDeviceType dt = DeviceTypeEntity.getInstance().lookup(klm.getDeviceGroupInt());
                // count the devices of this device group
                DeviceMetaDataEntity device_metadata_entity = DeviceMetaDataEntity.getInstance();
                KLMDevice device = new KLMDevice();
                device.setOrigDeviceType(klm.getDeviceGroupInt());    
                Collection<KLMDevice> klmdevices = device_metadata_entity.searchByTemplate(device, null);
                if(klmdevices != null && !klmdevices.isEmpty()){
                	klm.setNumberOfDevices(klmdevices.size());
                }
                klm.setDeviceGroupName(dt.getName());
                lm.add(klm);
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException s2) {
                Utils
                    .defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", s2);
            }
        }
        debug.exit("klmstoreapi", CLASS_NAME, 
            "processResultSet(rs)", lm);
        return lm;
    }
    
    /**
     * Maps the current row only, so the caller must already have moved rs forward with next(). If
     * the SQL handler returns instead of throwing, the partly filled object is still returned.
     */
    private KLMLicenseInfo processRow(ResultSet rs)
    throws TklmDataStoreException, SQLException {
        final String METHOD_NAME="processRow(ResultSet)";
        debug.entry("klmstoreapi", CLASS_NAME, METHOD_NAME);
        KLMLicenseInfo klm = new KLMLicenseInfo();
        Set<String> columns = Utils.getColumnNameSet(rs);
        try {
            if (columns.contains(LicenseEntity.COLUMN_COUNT))
                klm.setNumberOfLicenses(rs.getInt(LicenseEntity.COLUMN_COUNT));
            if (columns.contains(LicenseEntity.COLUMN_CREATIONDATE)) {
                klm.setCreationTime(rs.getTimestamp(LicenseEntity.COLUMN_CREATIONDATE));
            }
            if (columns.contains(LicenseEntity.COLUMN_DEVICETYPE)) {
                klm.setDeviceGroupInt(rs.getInt(LicenseEntity.COLUMN_DEVICETYPE));
            }

        } catch (SQLException s1) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, s1);
        }
        debug.exit("klmstoreapi", CLASS_NAME, METHOD_NAME, klm.toString());
        return klm;
    }
}
