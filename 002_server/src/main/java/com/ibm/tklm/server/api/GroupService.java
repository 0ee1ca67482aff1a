/*
 * Exposes group and key-group operations as a thin facade over a GroupServiceSpi. Each public
 * method hands its session and arguments, unchanged and in the same order, to the SPI method of
 * the same name. It then returns that result or lets the SPI's exceptions propagate. The only
 * state is the SPI reference fixed at construction, so calls need no particular order, and the
 * facade adds no checks, caching or conversion of its own.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.NoKeyToServeException;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.GroupServiceSpi;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GroupService implements KLMService {

    /** SPI to perform actual service implementation */
    private GroupServiceSpi spi;

    /** Package visibility */
    GroupService(GroupServiceSpi spi) {
        // The reference is stored without a null check, so a null SPI only shows up as a
        // NullPointerException on the first forwarded call, not here.
        this.spi = spi;
    }

    public void createGroup(KLMUserSession userSession, KLMGroup group) throws KLMException {
        spi.createGroup(userSession, group);
    }

    public void addGroupEntry(KLMUserSession userSession, Object entryObject, KLMGroup group) throws KLMException {
        spi.addGroupEntry(userSession, entryObject, group);
    }

    public void deleteGroupEntry(KLMUserSession userSession, Object entryObject, KLMGroup group) throws KLMException {
        spi.deleteGroupEntry(userSession, entryObject, group);
    }

    public void updateGroupEntries(KLMUserSession userSession, Collection entryObjects, KLMGroup group) throws KLMException {
        spi.updateGroupEntries(userSession, entryObjects, group);
    }

    public KLMGroup getGroup(KLMUserSession userSession, KLMGroup klmGroup) throws KLMException {
        return spi.getGroup(userSession, klmGroup);
    }

    public void deleteGroup(KLMUserSession userSession, String groupName) throws KLMException {
        spi.deleteGroup(userSession, groupName);
    }

    /**
     * Besides KLMException this declares NoKeyToServeException, so callers can tell the no-key
     * case apart from other failures; getToBeNextKey below declares the same pair and forwards the
     * same way.
     */
    public KLMKey getNextKey(KLMUserSession userSession, KLMKeyGroup klmKeyGroup) throws NoKeyToServeException, KLMException {
        return spi.getNextKey(userSession, klmKeyGroup);
    }

    public KLMKey getToBeNextKey(KLMUserSession userSession, KLMKeyGroup klmKeyGroup) throws NoKeyToServeException, KLMException {
        return spi.getToBeNextKey(userSession, klmKeyGroup);
    }

    public void updateGroupEntry(KLMUserSession userSession, String newGroupName, KLMGroup klmGroup) throws KLMException {
        spi.updateGroupEntry(userSession, newGroupName, klmGroup);
    }

    /**
     * The three getGroups overloads add options step by step: first the filter alone, then a
     * startRange/endRange window, then sort column, per-column filters, direction and a
     * CountHolder; each maps to the SPI overload with the identical parameter list.
     */
    public Collection<KLMGroup> getGroups(KLMUserSession userSession, int groupType, String filter) throws KLMException {
        return spi.getGroups(userSession, groupType, filter);
    }

    public Collection<KLMGroup> getGroups(KLMUserSession userSession, int groupType, String filter, int startRange, int endRange) throws KLMException {
        return spi.getGroups(userSession, groupType, filter, startRange, endRange);
    }

    public Collection<KLMGroup> getGroups(KLMUserSession userSession, int groupType, String filter, int startRange, int endRange,
                                          String sortBy, Map<String, String> columnFilters, boolean ascending, CountHolder totalCount) throws KLMException {
        // totalCount is passed on as the same object, so anything the SPI stores in it is visible
        // to the caller once this returns.
        return spi.getGroups(userSession, groupType, filter, startRange, endRange, sortBy, columnFilters, ascending, totalCount);
    }

    public Collection<KLMGroup> getGroupsWithoutMembers(KLMUserSession userSession, int groupType, String filter) throws KLMException {
        return spi.getGroupsWithoutMembers(userSession, groupType, filter);
    }

    public List<KLMKeyGroup> getKeyGroups(KLMUserSession userSession, int groupType, String filter) throws KLMException {
        return spi.getKeyGroups(userSession, groupType, filter);
    }

    /**
     * Mirrors the fullest getGroups overload but yields KLMKeyGroup entries as a List, returned
     * exactly as the SPI built it.
     */
    public List<KLMKeyGroup> getKeyGroups(KLMUserSession userSession, int groupType, String filter, int startRange, int endRange,
                                          String sortBy, Map<String, String> columnFilters, boolean ascending, CountHolder totalCount) throws KLMException {
        return spi.getKeyGroups(userSession, groupType, filter, startRange, endRange, sortBy, columnFilters, ascending, totalCount);
    }

    public int countDevicesReferencingKeyGroup(KLMUserSession userSession, KLMGroup klmGroup) throws KLMException {
        return spi.countDevicesReferencingKeyGroup(userSession, klmGroup);
    }
}
