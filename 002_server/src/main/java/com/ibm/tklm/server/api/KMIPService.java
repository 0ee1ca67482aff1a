/*
 * Adapts the KMIP service SPI to the KLMService type: every public method passes its arguments
 * unchanged, in the same order, to the KMIPServiceSpi method of the same name, and returns its
 * result or lets its exceptions propagate. No state is kept besides the spi reference, and no
 * checks, defaults or conversions happen here.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.ObtainLeaseResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.KMIPServiceSpi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * This class represents a KMIP Service to the KMIPManager. It relays
 * API requests from the KMIP Manager to the SPI KMIP Service. It will
 * "normalize" the API of the service by mapping KMIP Manager API  
 * requests to SPI Service API methods. This class does not perform
 * any operations, it relays requests to the SPI but its reference
 * allows the various KLM components to refer to a single service
 * API.
 */
public class KMIPService implements KLMService {

    /**
     * Set once by the constructor and never replaced; it is not null-checked, so a null spi only
     * fails with a NullPointerException when the first relayed method runs.
     */
    private KMIPServiceSpi spi;

    public KMIPService(KMIPServiceSpi spi) {
        this.spi = spi;
    }

    /**
     * maxItems and offset go to the spi as given, including null, so any default for a missing
     * limit or offset is decided there.
     */
    public String[] locate(Integer maxItems, Integer offset, Attribute[] attribs, KLMUserSession session) throws KLMException {
        return spi.locate(maxItems, offset, attribs, session);
    }

    public Attribute addAttribute(String uuid, Attribute attribute, KLMUserSession session) throws KLMException {
        return spi.addAttribute(uuid, attribute, session);
    }

    public ArrayList<Attribute> getAttributes(String uuid,
            ArrayList<String> attributeNames, KLMUserSession session) throws KLMException {
        return spi.getAttributes(uuid, attributeNames, session);
    }

    public String[] getAttributeList(String uuid, KLMUserSession session) throws KLMException {
        return spi.getAttributeList(uuid, session);
    }

    /**
     * The index is an Integer and may be null; it reaches spi.deleteAttribute unchanged along with
     * the attribute name.
     */
    public Attribute deleteAttribute(String uuid, String attributeName,
            Integer index, KLMUserSession session) throws KLMException {
        return spi.deleteAttribute(uuid, attributeName, index, session);
    }

    public Attribute modifyAttribute(String uuid, Attribute attribute, KLMUserSession session) throws KLMException {
        return spi.modifyAttribute(uuid, attribute, session);
    }

    public KMIPObject get(String uuid, KLMUserSession session) throws KLMException {
        return spi.get(uuid, session);
    }

    public void activate(String uuid, KLMUserSession session) throws KLMException {
        spi.activate(uuid, session);
    }

    /**
     * The revocation details (reason code, message, compromise date) go to the spi unchanged; none
     * is defaulted or checked here, even when null.
     */
    public void revoke(String uuid, Integer reasonCode, String message,
            Date compromiseDate, KLMUserSession session) throws KLMException {
        spi.revoke(uuid, reasonCode, message, compromiseDate, session);
    }

    public void destroy(String uuid, KLMUserSession session) throws KLMException {
        spi.destroy(uuid, session);
    }

    public KLMKey create(Name[] symNames, Attribute[] symmetricKeyAttr, ArrayList<Attribute> symmetricKeyOp, KLMUserSession session)
            throws KLMException {
        return spi.create(symNames, symmetricKeyAttr, symmetricKeyOp, session);
    }

    /**
     * Declares KMIPException rather than KLMException, as do rekey, rekeyKeyPair,
     * getUsageAllocation, obtainLease and getInternalObject, so the spi methods they call can
     * throw no wider checked exception.
     */
    public KLMKey[] createKeyPair(Name[] pubNames, Attribute[] pubAttr, Name[] priNames,
    		Attribute[] priAttr, Name[] cNames, Attribute[] cAttr, ArrayList<Attribute> commonAttr, ArrayList<Attribute> privAttr, KLMUserSession session)
            throws KMIPException {
    	
    	// Argument order must match the spi signature exactly: commonAttr precedes privAttr here,
    	// while rekeyKeyPair passes privAttr before commonAttr, so reordering parameters of the
    	// same type would still compile yet swap them.
    	return spi.createKeyPair(pubNames, pubAttr, priNames, priAttr, cNames, cAttr, commonAttr, privAttr, session);
    }

    /**
     * The password byte array reference is handed to the spi as is; this wrapper neither copies
     * nor clears it.
     */
    public KMIPObject register(ObjectType.ObjectTypes objType, Name[] names, Attribute[] attrs,
            Object obj, int keyLength, ArrayList<Attribute> dbAttributes, byte [] passwdbytes, KLMUserSession session)
            throws KLMException {
        return spi.register(objType, names, attrs, obj, keyLength, dbAttributes, passwdbytes, session);
    }

    public KMIPObject registerSecretData(Integer secretDataType, Name[] names, Attribute[] attributes,
            Object obj, ArrayList <Attribute> attr, KLMUserSession session) throws KLMException {
        return spi.registerSecretData(secretDataType, names, attributes, obj, attr, session);
    }

    public String rekey(String uuid, Integer duration, Name[] newKeyNames, Attribute[] newKeyAttr, ArrayList<Attribute> attr,
            KLMUserSession session) throws KMIPException {
        return spi.rekey(uuid, duration, newKeyNames, newKeyAttr, attr, session);
    }

    public String[] rekeyKeyPair(String uuid, Integer offset,
            Name[] publicKeyNames, Attribute[] publicKeyAttr,
            Name[] privateKeyNames, Attribute[] privateKeyAttr, Name[] cNames,
            Attribute[] cAttr, ArrayList<Attribute> privAttr , ArrayList<Attribute> commonAttr, KLMUserSession session) throws KMIPException {
        return spi.rekeyKeyPair(uuid, offset, publicKeyNames, publicKeyAttr,
            privateKeyNames, privateKeyAttr, cNames, cAttr, privAttr, commonAttr, session);
    }

    public void getUsageAllocation(String uuid, Long usageLimitUsageCount, KLMUserSession session)
            throws KMIPException {
        spi.getUsageAllocation(uuid, usageLimitUsageCount, session);
    }

    public ObtainLeaseResponse obtainLease(String uuid, KLMUserSession session) throws KMIPException {
        return spi.obtainLease(uuid, session);
    }

	/**
	 * Unlike get, this takes the KLMOperation being performed and forwards it together with the
	 * uuid and session.
	 */
	public KMIPObject getInternalObject(String uuid, KLMUserSession session, KLMOperation op) throws KMIPException
	{
		return spi.getInternalObject(uuid, session, op);
	}

	public Collection <KMIPObject> locateKMIPObjects(Integer maxItems, Integer offset, Attribute[] locateAttrs, KLMUserSession session) throws KLMException
	{
		return spi.locateKMIPObjects(maxItems, offset, locateAttrs, session);
	}


    /**
     * The paging and sorting values (skip, limit, sortType, timeRange, fullList) pass straight
     * through, and the same CountHolder instance is handed over, so any count the spi stores in it
     * is visible to the caller afterwards.
     */
    public Collection<KMIPObject> locateKMIPObjects(Integer maxItems, Integer offset,
            Attribute[] locateAttrs, KLMUserSession session, int skip, int limit, String sortType,
            Map<String, String> timeRange, boolean fullList, CountHolder holder) throws KLMException{
        return spi.locateKMIPObjects(maxItems, offset, locateAttrs, session, skip,limit,sortType, timeRange,fullList, holder);
    }    

    /**
     * kmip_version is an int, so it cannot be null and is forwarded as given; recertify takes the
     * same values plus an offset placed before the name and attribute arrays.
     */
    public KMIPObject certify(String id, int kmip_version, Name[] cNames, Attribute[] cAttributes,
			byte[] pwd, ArrayList<Attribute> dbAttributes, KLMUserSession session)
			throws KLMException { 
		return spi.certify(id, kmip_version, cNames, cAttributes, pwd, dbAttributes, session);
	}

	public KMIPObject recertify(String id, int kmip_version, Integer offset,
			Name[] cNames, Attribute[] cAttributes, byte[] pwd,
			ArrayList<Attribute> dbAttributes, KLMUserSession session)
			throws KLMException{
		return spi.recertify(id, kmip_version, offset, cNames, cAttributes, pwd, dbAttributes, session);
	}    
}
