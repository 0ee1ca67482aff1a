/*
 * Manages machine identities and their device affinities by forwarding each call to the
 * MachineIdentityServiceSpi held in spi, with the session first, and returning the spi's result.
 * The class holds no other state and catches nothing, so KLMException from the spi reaches the
 * caller unchanged. Listing methods come in unpaged and paged forms; the widest adds sort field,
 * query parameters, a sort flag and a caller-supplied CountHolder.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;

import java.util.Collection;
import java.util.Map;

public class MachineIdentityService implements KLMService{
	private MachineIdentityServiceSpi spi = null;
	/**
	 * Package-private, so only code in this package constructs the service.
	 */
	MachineIdentityService(MachineIdentityServiceSpi machineSpi){
		this.spi = machineSpi;
	}
	public void addMachine(KLMUserSession session, String machineName, String nameType, String desc) throws KLMException{
		spi.addMachine(session, machineName, nameType, desc);
	}
	public void updateMachine(KLMUserSession session, String machineName, String nameType, String desc) throws KLMException{
		spi.updateMachine(session, machineName, nameType, desc);
	}
	
	public void deleteMachine(KLMUserSession session, String machineName, String machineType, String localhostMachineName) throws KLMException{
		// localhostMachineName is forwarded alongside the target; the same extra argument appears
		// on removeDevice, isMachineAffinity and isRelationshipPending.
		spi.deleteMachine(session, machineName, machineType, localhostMachineName);
	}
	
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String uuid) throws KLMException{
		return spi.listMachines(session, uuid);
	}

	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession session, String uuid) throws KLMException {
		return spi.listMachinesAffinities(session, uuid);
	}

	public Collection<KLMMachineIdentifier> listMachinesAffinities(KLMUserSession session, String serviceID, int offset, int limit, String sortField, Map<String,String> queryParams, boolean bSortBy, CountHolder totalObjects) throws KLMException{
		// queryParams is passed as the caller's own Map instance, not a copy.
		return spi.listMachinesAffinities(session, serviceID, offset, limit, sortField, queryParams, bSortBy, totalObjects );
	}
	
	public Collection<KLMDevice> listDevices(KLMUserSession session, String uuid, String affinityName) throws KLMException{
		return spi.listDevices(session, uuid, affinityName);
	}
	public void addDevice(KLMUserSession session, String affinityID, String deviceID, String description, boolean overwriteAffinity) throws KLMException {
		// Five-argument form; the six-argument overload adds isPending and calls a different spi
		// overload.
		spi.addDevice(session, affinityID, deviceID, description, overwriteAffinity);
	}
	public void addDevice(KLMUserSession session, String affinityID, String deviceID, String description, boolean overwriteAffinity, boolean isPending) throws KLMException {
		spi.addDevice(session, affinityID, deviceID, description, overwriteAffinity,isPending);
	}
	public void removeDevice(KLMUserSession session, String affinityID, String deviceID, String localhostMachineName) throws KLMException{
		spi.removeDevice(session, affinityID, deviceID, localhostMachineName);
	}
	public boolean isMachineAffinity(KLMUserSession session, String machineName, String uuid, String localhostMachineName) throws KLMException{
		// Returns the spi's answer directly; isRelationshipPending below takes the same arguments.
		return spi.isMachineAffinity(session, machineName, uuid,localhostMachineName);
	}
	public boolean isRelationshipPending(KLMUserSession session, String machineName, String uuid, String localhostMachineName) throws KLMException{
		return spi.isRelationshipPending(session, machineName, uuid,localhostMachineName);
	}
	
	public Collection<KLMDevice> listDevices( KLMUserSession session, String uuid,  String affinityName,  int iOffSet, int iLimit) throws KLMException{
		// Paged device listing; iOffSet and iLimit are forwarded without range checks.
		return spi.listDevices(session, uuid, affinityName, iOffSet, iLimit);
		
	}
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session, String sortField, int iOffSet, int iLimit)
			throws KLMException {
		// Here sortField precedes the offset and limit, whereas the widest overload takes
		// serviceID first and sortField after the limit.
		return spi.listMachines(session, sortField, iOffSet, iLimit);
	}
	public Collection<KLMMachineIdentifier> listMachines(KLMUserSession session,String serviceID, int offset, int limit, String sortField, Map<String, String> queryParams, boolean bSortBy,CountHolder totalObjects) throws KLMException {
		return spi.listMachines(session, serviceID, offset, limit, sortField, queryParams, bSortBy, totalObjects);
	}
}
