/*
 * Declares the group and key group operations an implementation must provide: creating, reading,
 * listing, updating and deleting groups and their entries, and handing out keys from a key group.
 * Every method except memberExists takes the caller's session and reports failure as KLMException.
 * getGroups comes in three forms: unpaged, paged by start and count, and a full form that adds a
 * sort column, a filter map, a direction and a CountHolder. getKeyGroups has the unpaged and the
 * full forms.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/*
 * Groups and key groups with their entries.
 */
public abstract class GroupServiceSpi {
	public abstract void createGroup(KLMUserSession ksuser, KLMGroup group) throws KLMException;
	/**
	 * The config service's rollover code calls a getGroup of this shape on a KLMKeyGroup template
	 * that has only its group name set, and treats a null result as no such group.
	 */
	public abstract KLMGroup getGroup(KLMUserSession ksuser, KLMGroup groupTemplate) throws KLMException;
	public abstract Collection<KLMGroup> getGroups(KLMUserSession ksuser, int groupType, String deviceType, int start, int count) throws KLMException;
	public abstract Collection<KLMGroup> getGroups(KLMUserSession ksuser, int groupType, String deviceType, int start, int count, String sortby, Map<String,String> filterMap, boolean ascending, CountHolder countHolder) throws KLMException;
	/**
	 * Entries are passed as plain Object, so these signatures do not fix what kind of member a
	 * group holds.
	 */
	public abstract void addGroupEntry(KLMUserSession ksuser, Object entry, KLMGroup groupTemplate) throws KLMException;
	public abstract void deleteGroup(KLMUserSession ksuser, String groupUuid) throws KLMException;
	public abstract void deleteGroupEntry(KLMUserSession ksuser, Object entry, KLMGroup groupTemplate) throws KLMException;
	/**
	 * Both key-serving calls declare NoKeyToServeException separately from KLMException, so a
	 * caller can handle the no-key case on its own.
	 */
	public abstract KLMKey getNextKey(KLMUserSession ksuser, KLMKeyGroup groupTemplate) throws NoKeyToServeException, KLMException;
	public abstract KLMKey getToBeNextKey(KLMUserSession ksuser, KLMKeyGroup groupTemplate) throws NoKeyToServeException, KLMException;
	public abstract void updateGroupEntry(KLMUserSession ksuser, String uuid, KLMGroup group) throws KLMException;
	public abstract void updateGroupEntries(KLMUserSession ksuser, Collection c, KLMGroup group) throws KLMException;
	public abstract Collection<KLMGroup> getGroups(KLMUserSession ksuser, int type, String deviceType) throws KLMException;
	public abstract Collection<KLMGroup> getGroupsWithoutMembers(KLMUserSession ksuser, int type, String deviceType) throws KLMException;
	public abstract List<KLMKeyGroup> getKeyGroups(KLMUserSession ksuser, int type, String deviceType) throws KLMException;
	public abstract List<KLMKeyGroup> getKeyGroups(KLMUserSession ksuser, int type, String deviceType, int start, int count, String sortby, Map<String, String> filterMap, boolean ascending, CountHolder countHolder) throws KLMException;
	public abstract int countDevicesReferencingKeyGroup(KLMUserSession ksuser, KLMGroup groupTemplate) throws KLMException;
	public abstract boolean memberExists(String uuid, String certType) throws KLMException;
}
