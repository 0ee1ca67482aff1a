package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

/**
 * Looks up certificates by UUID through the metadata entity. A null UUID is not screened here; the
 * KmipCertificateEntity callers return early on null.
 */
class KmipCertificateSearch 
{
    private static final String CLASS_NAME = KmipCertificateSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

	
	private static KmipCertificateSearch theInstance = null;
	
	/**
	 * <p>Construct a single instance.</p>
	 */
	private KmipCertificateSearch() {}
	
	/**
	 * <p>Return the single instance.<p>
	 * 
	 */
	public static KmipCertificateSearch getInstance()
	{
		if ( theInstance == null )
			theInstance = new KmipCertificateSearch();
		return theInstance;
	}
	
	

	/**
	 * <p>Lookup a certificate given a UUID.</p>
	 * 
	 * @return KLMCertificate found or null.
	 * 
	 * @exception TklmDataStoreException Exception on errors.  
	 */
	public KLMCertificate lookupByUuid(String theUuid)
	throws TklmDataStoreException 
	{
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", new Object[] { theUuid });

		// Returns null when no certificate has this UUID.
		KLMCertificate cert = CertificateMetaDataEntity.getInstance().lookup( theUuid );
		
		debug.exit("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", cert );

		return cert;
	}
	
	

}
