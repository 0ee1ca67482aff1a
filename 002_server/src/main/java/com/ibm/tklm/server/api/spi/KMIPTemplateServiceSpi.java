/*
 * Declares the KMIP template operations: creating a template from names and attributes, reading
 * and deleting it by uuid or by name, merging several named templates into one, and adding,
 * deleting or modifying a single attribute. Only setContextInfo takes the user session; no other
 * method here does.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;

import java.util.ArrayList;

/*
 * KMIP templates and their attributes.
 */
public abstract class KMIPTemplateServiceSpi {
	/**
	 * Both create overloads also take an ArrayList of attributes named outputList next to their
	 * inputs.
	 */
	public abstract KMIPTemplate create(Name[] names, Attribute[] attributes, KMIPTemplate template, ArrayList<Attribute> outputList) throws KMIPException;
	public abstract KMIPTemplate create(Attribute[] attributes, ArrayList<Attribute> outputList) throws KMIPException;
	public abstract void deleteByUuid(String uuidS) throws KMIPException;
	public abstract void deleteByName(String nameS) throws KMIPException;
	public abstract void setContextInfo(KLMUserSession user);
	public abstract KMIPTemplate readByName(String name) throws KMIPException;
	public abstract KMIPTemplate readByUuid(String uuidS) throws KMIPException;
	/**
	 * Takes several template names and yields a single KMIPTemplate.
	 */
	public abstract KMIPTemplate mergeByName(String[] names) throws KMIPException;
	public abstract Attribute addAttribute(KMIPTemplate obj, Attribute attr) throws KLMException;
	public abstract Attribute deleteAttribute(KMIPTemplate obj, String attributeName, Integer index) throws KLMException;
	public abstract Attribute modifyAttribute(KMIPTemplate obj, Attribute attr) throws KLMException;
}
