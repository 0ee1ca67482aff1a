/*
 * Relays template operations to a KMIPTemplateServiceSpi: each method forwards its arguments and
 * returns the spi's result. Only classes in this package can build it, since the constructor is
 * package-private. No method takes a session; setContextInfo is the single call that hands the spi
 * a KLMUserSession.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.spi.KMIPTemplateServiceSpi;

import java.util.ArrayList;

public class KMIPTemplateService implements KLMService {

	private KMIPTemplateServiceSpi spi;

	KMIPTemplateService(KMIPTemplateServiceSpi spi) {
		this.spi = spi;
	}

	public KMIPTemplate create(Attribute[] tempAttr, ArrayList<Attribute> tempOpAttr) throws KLMException {
		return spi.create(tempAttr, tempOpAttr);
	}

	/**
	 * The base template is forwarded as given, so whether and how it combines with tempAttr is
	 * decided by the spi.
	 */
	public KMIPTemplate create(Name[] tempNames, Attribute[] tempAttr, KMIPTemplate baseTemplate, ArrayList<Attribute> dbAttributes) throws KLMException {
		return spi.create(tempNames, tempAttr, baseTemplate, dbAttributes);
	}

	public KMIPTemplate readByUuid(String uuid) throws KLMException {
		return spi.readByUuid(uuid);
	}
	
	public KMIPTemplate readByName(String name) throws KLMException {
		return spi.readByName(name);
	}
	
	public KMIPTemplate mergeByName(String[] name) throws KLMException {
		return spi.mergeByName(name);
	}
	
	public Attribute addAttribute(KMIPTemplate template, Attribute attrObject) throws KLMException {
		return spi.addAttribute(template, attrObject);
	}

	public Attribute modifyAttribute(KMIPTemplate template, Attribute attrObject) throws KLMException {
		return spi.modifyAttribute(template, attrObject);
	}

	/**
	 * offset is forwarded unchanged with the attribute name and may be null, since it is an
	 * Integer.
	 */
	public void deleteAttribute(KMIPTemplate template, String attrName, Integer offset)	throws KLMException {
		spi.deleteAttribute(template, attrName, offset);
	}

	public void deleteByUuid(String uuid) throws KLMException {
		spi.deleteByUuid(uuid);
	}
	
	public void deleteByName(String name) throws KLMException {
		spi.deleteByName(name);
	}

	public void setContextInfo(KLMUserSession session) {
		spi.setContextInfo(session);		
	}

}
