package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

/**
 * <p>Handle the work of updating KMIP certificate entities in the 
 * database.</p> 
 */
class KmipCertificateUpdate {
	/* debug object */
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/* Class name for logging/debugging messages. */
	public static final String className = KmipCertificateUpdate.class.getName();
	
	/* singleton instance */
	private static KmipCertificateUpdate theInstance = null;
	
	
	/**
	 * <p>Create a utility to update certificate metadata.</p>
	 */
	private KmipCertificateUpdate() {}
	
	/**
	 * <p>Get/create the singleton instance of this class.</p>
	 */
	public static KmipCertificateUpdate  getInstance() 
	{
		if ( theInstance == null )
			theInstance = new KmipCertificateUpdate();
		return theInstance;
	} 
	
	
	/**
	 * <p>Update certificate metadata details and custom attributes.</p>
	 * 
	 * @param theCert Certificate read from the database and updated with 
	 *        this update request's additional attribute/custom updates.
	 */
	public KLMCertificate update(KLMCertificate theCert) 
	throws TklmDataStoreException 
	{	
		// theCert must be non-null and carry its UUID, which keys the main-table row. That row is
		// written before the multi-valued attributes.
		updateMainTable(theCert.getUUID(), theCert);
		
		// add in any multivalued attributes into the corresponding modifier types 	
		KmipEntityUtils.updateMultivaluedAttributes(theCert);
		
		// The same object is returned, not re-read from the store.
		return theCert;
	}
	
	/**
	 * <p>Update a certificate row thats already built.</p>
	 * 
	 * @param aObjUid Uid of the certificate row to be updated.
	 * @param theCert Certificate state updated.
	 */
	public void updateMainTable(String aObjUid, KLMCertificate theCert)
	throws TklmDataStoreException 
	{
		// The entry trace calls theCert.toString(), so a null certificate fails here before any
		// update.
		debug.entry("klmstoreapi", className, "updateMainTable(String, KLMCertificate)", new Object[] { aObjUid, theCert.toString() }); 

		CertificateMetaDataEntity.getInstance().update(aObjUid, theCert );
		
		debug.exit("klmstoreapi", className, "updateMainTable(String, KLMCertificate)" );
		
	}
}
