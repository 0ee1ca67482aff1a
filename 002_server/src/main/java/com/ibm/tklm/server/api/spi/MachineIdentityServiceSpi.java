/*
 * Declares operations on machine identifiers and the devices tied to them: adding, updating and
 * deleting machines, adding and removing devices, and checking whether an affinity exists or is
 * pending. It also lists machines, devices and a device's machine affinities. A machine is given
 * by an id together with a text value. Listing comes unpaged, paged by start and count, and, for
 * machines and affinities, in a form that adds an order column, a filter map, a direction and a
 * CountHolder.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.Map;

/*
 * Machine identities and their device affinities.
 */
public abstract class MachineIdentityServiceSpi {
	public abstract void addMachine(KLMUserSession session, String machineID, String machineText, String deviceType) throws KLMException;
	/**
	 * deleteMachine takes two machine id strings as well as the text.
	 */
	public abstract void deleteMachine(KLMUserSession session, String machineID, String machineID2, String machineText) throws KLMException;
	public abstract void updateMachine(KLMUserSession session, String machineID, String machineText, String deviceType) throws KLMException;
	/**
	 * addDevice carries an overwriteAffinity flag, and the second overload adds
	 * checkForPendingKeys.
	 */
	public abstract void addDevice(KLMUserSession session, String deviceSerial, String deviceType, String machineText, boolean overwriteAffinity) throws KLMException;
	public abstract void addDevice(KLMUserSession session, String deviceSerial, String deviceType, String machineText, boolean overwriteAffinity, boolean checkForPendingKeys) throws KLMException;
	public abstract void removeDevice(KLMUserSession session, String deviceSerial, String machineID, String machineText) throws KLMException;
	/**
	 * isMachineAffinity and isRelationshipPending take the same device serial, machine id and
	 * text, and each returns a boolean.
	 */
	public abstract boolean isMachineAffinity(KLMUserSession session, String deviceSerialNumber, String machineID, String machineText) throws KLMException;
	public abstract boolean isRelationshipPending(KLMUserSession session, String deviceSerialNumber, String machineID, String machineText) throws KLMException;
	public abstract Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String deviceType) throws KLMException;
	public abstract Collection<KLMDevice> listDevices(KLMUserSession session, String machineID, String machineText) throws KLMException;
	public abstract Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession session, String deviceSerialNumber) throws KLMException;
	public abstract Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession session, String deviceSerialNumber, int start, int count, String orderByColumn, Map<String, String> filters, boolean ascending, CountHolder totalCount) throws KLMException;
	public abstract Collection<KLMDevice> listDevices(KLMUserSession session, String machineID, String machineText, int start, int count) throws KLMException;
	public abstract Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String deviceType, int start, int count) throws KLMException;
	public abstract Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String deviceType, int start, int count, String orderByColumn, Map<String, String> filters, boolean ascending, CountHolder totalCount) throws KLMException;
}
