/*
 * Declares handling of devices and machine devices in a pending state: listing them, accepting or
 * rejecting them, and asking whether one is pending. setDevicePending sets the state directly from
 * a Boolean. Accept, reject and set calls return an int, and every call takes the user session.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.Map;

/*
 * Pending devices and machine devices found by auto discovery.
 */
public abstract class PendingAutoServiceSpi {
	public abstract Collection<KLMDevice> listPendingDevices(KLMUserSession klmUserSession, String deviceTypeName) throws KLMException;
	/**
	 * The paged list uses an offset and a limit with a sort column, a filter map, a direction and
	 * a CountHolder.
	 */
	public abstract Collection<KLMDevice> listPendingDevices(KLMUserSession klmUserSession, String deviceType, int offset, int limit, String sortByColumn, Map<String, String> filters, boolean ascending, CountHolder countHolder) throws KLMException;
	public abstract int acceptPendingDevice(KLMUserSession klmUserSession, String deviceUUID, String deviceTypeName, String deviceText) throws KLMException;
	public abstract int rejectPendingDevice(KLMUserSession klmUserSession, String deviceUUID) throws KLMException;
	public abstract int setDevicePending(KLMUserSession klmUserSession, String deviceUUID, Boolean pending) throws KLMException;
	public abstract boolean isDevicePending(KLMUserSession klmUserSession, String deviceUUID) throws KLMException;
	public abstract Collection<KLMMachineDevice> listPendingMachineDevices(KLMUserSession klmUserSession) throws KLMException;
	/**
	 * Machine-device calls name the entry by a KLMMachineDevice plus a device uuid, except reject,
	 * which takes the uuid alone.
	 */
	public abstract int acceptPendingMachineDevice(KLMUserSession klmUserSession, KLMMachineDevice machineDeviceIn, String deviceUUIDin) throws KLMException;
	public abstract int rejectPendingMachineDevice(KLMUserSession klmUserSession, String deviceUUIDin) throws KLMException;
	public abstract boolean isMachineDevicePending(KLMUserSession klmUserSession, KLMMachineDevice machineDeviceIn, String deviceUUIDin) throws KLMException;
}
