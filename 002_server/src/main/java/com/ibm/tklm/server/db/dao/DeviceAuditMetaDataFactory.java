/*
 * Turns a KLMDeviceAudit into a named-parameter row and inserts it into the device audit table,
 * then writes the generated UUID back onto the same object. The class is visible only within its
 * package. DeviceAuditMetaDataEntity calls create only after screening out null records.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

import java.sql.Timestamp;
import java.util.Date;

class DeviceAuditMetaDataFactory {

    /**
     * Lazily created shared instance with no synchronization.
     */
    private static DeviceAuditMetaDataFactory factory = null;
    private static final String className = DeviceAuditMetaDataFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    public static DeviceAuditMetaDataFactory getInstance() {
        if (factory == null) {
            factory = new DeviceAuditMetaDataFactory();
        }
        return factory;
    }

    /*
     * Creates a new record in the database repository.
     */
    KLMDeviceAudit create(KLMDeviceAudit deviceAudit) throws TklmDataStoreException {
        debug.entry("klmstoreapi", className, "create(KLMDeviceAudit)",  new Object[]{deviceAudit!=null?deviceAudit.toString():null});

        // deviceAudit must not be null, because getNamedParametersMap reads its fields directly.
        final Insert insertTag = new Insert();

        final NamedParameters namedParameters = getNamedParametersMap(deviceAudit);

        insertTag.execute(DeviceAuditMetaDataEntity.TABLE_NAME, "", namedParameters);

        // The UUID is read back from the parameter map because it was generated there, not by the
        // caller. This overwrites any UUID the object already held.
        deviceAudit.setUuid((String) namedParameters.getParamValue("UUID"));

        debug.exit("klmstoreapi", className, "create(KLMDeviceAudit)", deviceAudit!=null?deviceAudit.toString():null);

        return deviceAudit;
    }

    private NamedParameters getNamedParametersMap(KLMDeviceAudit deviceAudit) {

        debug.entry("klmstoreapi", className, "getNamedParametersMap(KLMDeviceAudit)");

        final NamedParameters parametersMap = new NamedParameters();
        // A new UUID is made on every call, so inserting the same object twice gives two rows with
        // different UUIDs.
        parametersMap.addParam("UUID", UUIDFactory.getInstance().createUUID());
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_SERIALNO, deviceAudit.getSerialNumber());
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_VOLSERIALNO, deviceAudit.getVolumeSerialNumber());
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_WWN, deviceAudit.getWwn());
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_KEYALIAS1, deviceAudit.getKeyAlias1());
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_KEYALIAS2, deviceAudit.getKeyAlias2());
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_TIME_STAMP,
                convertToTimestamp(deviceAudit.getTimeStamp()));
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_DKI, deviceAudit.getDki());
        parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_EXTATTR, deviceAudit.getAttributes());
        final String deviceTypeName = deviceAudit.getDeviceTypeName();
        // The device type name is added only when set, so a null leaves the column out of the
        // parameter map instead of binding a value.
        if (deviceTypeName!=null) {
            parametersMap.addParam(DeviceAuditMetaDataEntity.COLUMN_DEVICE_TYPE_NAME, deviceTypeName);
        }

        debug.exit("klmstoreapi", className, "getNamedParametersMap(KLMDeviceAudit)");

        return parametersMap;
    }

    /**
     * Copies the millisecond value into a java.sql.Timestamp for JDBC binding; a null date gives a
     * null result.
     */
    private Timestamp convertToTimestamp(Date date) {
        Timestamp result = null;

        debug.entry("klmstoreapi", className, "convertToTimeStamp (Date)", new Object[]{date});

        if (date != null) {
            result = new Timestamp(date.getTime());
        }

        debug.exit("klmstoreapi", className, "convertToTimeStamp (Date)", date==null?null:result.toString());

        return result;
    }
}
