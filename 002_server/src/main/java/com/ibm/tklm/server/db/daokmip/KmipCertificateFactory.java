package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

/**
 * <p>This factory class handles creating new instances
 * of  KMIP certificate objects which are returned by the 
 * database layer searches and lookups.</p>
 */
class KmipCertificateFactory 
{
	/* singleton instance */
	private static KmipCertificateFactory factory = null;

	/* cached class name for debugging and error messages */
	private static final  String className = KmipCertificateFactory.class.getName();
	
	/* cached instance to debug print object */
	private final KMSDebug debug = KMSDebug.getDebug();

	
	/**
	 * <p>Return singleton or create singleton of CertificateFactory</p>
	 * 
	 * @return Certificate factory
	 * 
	 */
	public static KmipCertificateFactory  getInstance() 
	{
		// Created on the first call and reused afterwards.
		if (factory == null)
			factory = new KmipCertificateFactory();
		return factory;
	}
	
	// =======================================
	// GENERAL METHODS
	// =======================================

	/**
	 * <p>Create a new certificate object given a list of KMIP attributes.</p>
	 * 
	 * @param theAttributes List of attributes for the new certificate object.
	 * 
	 */
	KLMCertificate  create( Attribute[] theAttributes )
	throws TklmDataStoreException
	{
	    debug.entry("klmstoreapi", className, "create(Attribute[])", theAttributes);
	    
	    // A fresh sorter per call keeps attributes from an earlier request out of this
	    // certificate.
	    KmipCertificateEntity.SortAttributes sorter = new KmipCertificateEntity.SortAttributes();
		
	    sorter.process(theAttributes);
	   
	    // create a certificate object and all attributes and
	    // return it
	    
	    return create(sorter.getCertificate());
	} 



	/**
	 * <p>Create a new metadata entry for a certificate obect.</p>
	 * 
	 * @param theCert Certificate object to be added.
	 * 
	 */
	KLMCertificate create(KLMCertificate theCert)
	throws TklmDataStoreException 
	{
		debug.entry("klmstoreapi", className, "create(KMIPCertificate)", new Object[] { theCert });
	
		// A null certificate returns null without touching the store.
		if (theCert == null) return null;
		
		KLMCertificate certificate = null;
		// The metadata row is created first, and the multi-valued attributes are then written for
		// the certificate returned by that create, not for the input object.
		CertificateMetaDataEntity oCertMetaDataEntity = CertificateMetaDataEntity.getInstance();
		//
		// create the certificate and set the internal ID and version number
		//
		certificate = oCertMetaDataEntity.create(theCert);
		certificate.setUUID(certificate.getUUID());
		certificate.setVersion(certificate.getVersion());

		//
		// Create the multi valued attributes
		//
		KmipEntityUtils.createMultivaluedAttributes(certificate);
	
		return certificate;
	}
}
