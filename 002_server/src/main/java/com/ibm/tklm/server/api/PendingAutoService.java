package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;

import java.util.Collection;
import java.util.Map;

/**
 * Thin facade: every method forwards its arguments unchanged to the SPI and returns its result. No
 * validation, authorization or null handling happens here. These are left to the SPI.
 */
public class PendingAutoService implements KLMService {

    private PendingAutoServiceSpi spi = null;

    /**
     * The SPI is not checked, so a null spi only fails, with a NullPointerException, on the first
     * method call.
     */
    public PendingAutoService(PendingAutoServiceSpi spi) {
        this.spi = spi;
    }

    /**
     * list the disabled devices that are not authorized to allow usage by filter
     * 
     * @return Collection of KLMDevice
     * @throws KLMException
     */

    public Collection<KLMDevice> listPendingDevices(KLMUserSession session, String filter)
            throws KLMException {
        // Matching against filter, and the meaning of a null filter, are decided by the SPI.
        return spi.listPendingDevices(session, filter);
    }

    /**
     * list the disabled devices that are not authorized to allow usage by filter
     * 
     * @param offset
     *            get elements greater than or equals to the specified positive index.
     * @param count
     *            maximum number of elements.
     * @param filterName
     *            set the available filter if it is a table. It is set as null if it is a tree.
     * @param filters
     *            filters for a table. It is set as null if it is a tree.
     * @param order
     *            true for ASC and false for DESC.
     * @param countInfo
     *            (passed by reference) number of total elements flag indicating whether there exists
     *            a subtree for this object in a tree.
     * @return Collection of KLMDevice
     * @throws KLMException
     */
    public Collection<KLMDevice> listPendingDevices(KLMUserSession session, String filter,
            int offset, int count, String filterName, Map<String, String> filters, boolean order,
            CountHolder countInfo) throws KLMException {
        // countInfo is an out-parameter. The SPI fills it, so the caller must pass a non-null
        // holder and read the total from it after the call. offset and count are passed through
        // without range checks.
        return spi.listPendingDevices(session, filter, offset, count, filterName, filters, order, countInfo);
    }

    /**
     * Accept a pending device from listPendingDevices
     * 
     * @param session
     *            the KLMUser session
     * @param deviceId
     *            the device ID
     * @param groupName
     *            the device group name
     * @param deviceDescription
     *            the device description
     * @throws KLMException
     */
    public int acceptPendingDevice(KLMUserSession session, String deviceId, String groupName,
            String deviceDescription) throws KLMException {
        // The int returned is the SPI's result and is not interpreted here.
        return spi.acceptPendingDevice(session, deviceId, groupName, deviceDescription);
    }

    /**
     * Reject a pending device from listPendingDevices
     * 
     * @param session
     *            the KLMUser session
     * @param deviceId
     *            the device ID
     * @throws KLMException
     */
    public int rejectPendingDevice(KLMUserSession session, String deviceId) throws KLMException {
        return spi.rejectPendingDevice(session, deviceId);
    }

    /**
     * Update if system should automatically update a pending device.
     * 
     * @param session
     *            the KLMUser session
     * @param deviceId
     *            the device id
     * @param value
     *            the pending value to take effect
     * @return number of devices updated
     * @throws KLMException
     */
    public int setDevicePending(KLMUserSession session, String deviceId, Boolean value)
            throws KLMException {
        // value is a Boolean object and reaches the SPI as given, including null.
        return spi.setDevicePending(session, deviceId, value);
    }

    /**
     * Query if system should automatically update a pending device.
     * 
     * @param session
     *            the KLMUser session
     * @param deviceId
     *            the device id
     * @return TRUE if pending Device, FALSE if not pending.
     * @throws KLMException
     */
    public boolean isDevicePending(KLMUserSession session, String deviceId) throws KLMException {
        return spi.isDevicePending(session, deviceId);
    }

    /**
     * list the machine devices that are disabled or uninitialized
     * 
     * @return Collection of KLMMachineDvice
     * @throws KLMException
     */
    public Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession session)
            throws KLMException {
        return spi.listPendingMachineDevices(session);
    }

    /**
     * Accept a pending machine device from listPendingMachineDevices
     * 
     * @param session
     *            the KLMUser session
     * @param machineDevice
     *            the machine device
     * @param deviceDescription
     * 
     * @throws KLMException
     */
    public int acceptPendingMachineDevice(KLMUserSession session, KLMMachineDevice machineDevice,
            String deviceDescription) throws KLMException {
        // The whole machine device object is passed to accept, while reject at
        // rejectPendingMachineDevice takes only its name.
        return spi.acceptPendingMachineDevice(session, machineDevice, deviceDescription);
    }

    /**
     * Reject a pending machine device from listPendingMachineDevices
     * 
     * @param session
     *            the KLMUser session
     * @param machineDeviceName
     *            name
     * @throws KLMException
     */
    public int rejectPendingMachineDevice(KLMUserSession session, String machineDeviceName)
            throws KLMException {
        return spi.rejectPendingMachineDevice(session, machineDeviceName);
    }

    /**
     * Query if a machine device is pending.
     * 
     * @param session
     *            the KLMUser session
     * @param machineDevice
     *            the machine device
     * @param storageMode
     *            storage mode of the machine owning the pending device.
     * @throws KLMException
     */
    public boolean isMachineDevicePending(KLMUserSession session, KLMMachineDevice machineDevice,
            String storageMode) throws KLMException {
        // storageMode is forwarded as a plain string. Its accepted values are defined by the SPI.
        return spi.isMachineDevicePending(session, machineDevice, storageMode);
    }

}
