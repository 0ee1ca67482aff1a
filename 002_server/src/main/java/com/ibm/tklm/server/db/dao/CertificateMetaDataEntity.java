/*
 * Serves as the data-store entry point for certificate records in the KMT_CERT table, passing
 * create, lookup, update and search work to factory, search and update helpers and wrapping each
 * call in entry, exit and trace logging. Deletion carries the class's own logic: it refuses to
 * remove a certificate that a device names as key alias 1 or 2, removes the certificate's keystore
 * link, stamps a destroy date once no keystore link remains, and clears multi-valued attributes.
 * Several search overloads also tag each returned certificate with whether its aliases own a
 * private key, using one batched alias query per call. Most methods return null, not an empty
 * collection, when their required argument is null.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.CertificateAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.daokmip.KmipEntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-call state apart from the debug handle, so one shared instance can serve all
 * callers while the real work runs in the singleton helpers it calls.
 */
public class CertificateMetaDataEntity extends TklmEntity {

	/**
	 * Class name passed as the source label in every debug entry, exit and trace call made by this
	 * class.
	 */
	private static final String className = CertificateMetaDataEntity.class
			.getName();
	/**
	 * Debug handle obtained once per instance and used for all logging in the methods below.
	 */
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Only TABLE_NAME is read inside this class, by the row delete in delete(String); none of the
	 * column-name constants that follow are read anywhere in this class.
	 */
	public final static String TABLE_NAME = "KMT_CERT";
	public final static String COLUMN_DESCRIPTION = "DESCRIPTION";
	public final static String COLUMN_ISSUERNAME = "ISSUERNAME";
	public final static String COLUMN_SERIALNUMBER = "SERIALNUMBER";
	public final static String COLUMN_SUBJECTNAME = "SUBJECTNAME";
	public final static String COLUMN_TARGETUUID = "TARGETUUID";
	public final static String COLUMN_CREATIONDATE = "CREATIONDATE";
	public final static String COLUMN_ACTIVATIONDATE = "ACTIVATIONDATE";
	public final static String COLUMN_EXPIRATIONDATE = "EXPIRATIONDATE";
	public final static String COLUMN_DESTROYDATE = "DESTROYDATE";
	public final static String COLUMN_COMPROMISEDATE = "COMPROMISEDATE";
	public final static String COLUMN_RETIREDATE = "RETIREDATE";
	public final static String COLUMN_AUTOSTATCHANGE = "AUTOSTATECHANGE";
	public final static String COLUMN_STATE = "STATE";
	public final static String COLUMN_PREVSTATE = "PREVSTATE";
	public final static String COLUMN_OWNER = "OWNER";
	public final static String COLUMN_ARCHIVETIME = "ARCHIVETIME";
	public final static String COLUMN_HASHVALUE = "HASHVALUE";
	public final static String COLUMN_NOTIFY = "NOTIFY";
	public final static String COLUMN_TRUSTED = "TRUSTED";
	public final static String COLUMN_PENDING = "PENDING_TRUST";
	public final static String COLUMN_PENDING_DATE = "PENDING_TRUST_DATE";
	public final static String COLUMN_CERT_BLOB = "KEY_DATA";
	public final static String COLUMN_DIGITAL_SIGNATURE_ALGORITHM = "DIGITAL_SIGNATURE_ALGORITHM";
	public final static String COLUMN_CERTIFICATE_LENGTH = "CERTIFICATE_LENGTH";
	public final static String COLUMN_X509EXT_SKI = "X509EXT_SKI";
	public final static String COLUMN_SHA1PUBKEY_SKI = "SHA1PUBKEY_SKI";

	/**
	 * Created on the first getInstance call and reused after that; the private constructor stops
	 * other classes from making their own instances.
	 */
	private static CertificateMetaDataEntity theInstance = null;

	private CertificateMetaDataEntity() {
	}

	public static CertificateMetaDataEntity getInstance() {
		if (theInstance == null) {
			theInstance = new CertificateMetaDataEntity();
		}
		return theInstance;
	}

	/* ---------------------------------------------- */
	/* create method */
	/* ---------------------------------------------- */

	public KLMCertificate create(KLMCertificate certificate)
			throws TklmDataStoreException {

		// An array holding the string "null" is logged in place of a null certificate, so the
		// trace always gets one argument; how a null certificate is treated is up to the factory.
		debug.entry("klmstoreapi", className,
				"create(KLMCertificate)",
				(certificate != null ? new Object[] { certificate } : new Object[] { "null" }));
		
		// The factory's result, rather than the argument passed in, is what the caller gets back.
		KLMCertificate createdCertificate = CertificateMetaDataFactory.getInstance().create(certificate);


		debug.exit("klmstoreapi", className,
				"create(KLMCertificate)", new Object[] { createdCertificate });

		return createdCertificate;       

	}


	/* ---------------------------------------------- */
	/* delete method */
	/* ---------------------------------------------- */

	public void delete(String uuid) throws TklmDataStoreException {

		debug.entry("klmstoreapi", className, "delete(String)",new Object[] { uuid });

		// A null UUID is a quiet no-op rather than an error.
		if (uuid == null) {
			debug.exit("klmstoreapi", className, "delete(String)","Null Parameters");
			return;
		}

		KLMCertificate certificate=null;
        // lookup throws ObjectDoesNotExistException when no record has this UUID; catching it
        // leaves certificate null, so the row delete is skipped and the method returns without
        // error. Multi-valued attributes are removed before the row. If that cleanup throws the
        // same exception, certificate is already set and the row delete still runs.
        try {
        	certificate = this.lookup(uuid);
    	    KmipEntityUtils.deleteMultivaluedAttributes(certificate);
        } catch (ObjectDoesNotExistException e) {
        }

        int certsDeleted=0;
        if (certificate != null) {
		    Delete deleteEngine = new Delete();
		    // Removes the KMT_CERT rows whose UUID column equals the given UUID and returns how
		    // many were removed.
		    certsDeleted = deleteEngine.delete(TABLE_NAME, "","UUID", uuid);
		    debug.trace("klmstoreapi", className, "delete(String)","Number of certificates deleted = " + certsDeleted);
		    // A record that lookup found but the delete did not remove is reported as a missing
		    // certificate, tagged with its UUID and the certificate object type.
		    if (certsDeleted == 0) {
                ObjectDoesNotExistException le = new ObjectDoesNotExistException();
                le.setObjectUUID(uuid);
			    le.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
			    throw le;
		    }
        } 

		debug.exit("klmstoreapi", className, "delete(String)","Certficiates deleted="+certsDeleted);

	}

	/**
	 * Removes one keystore's link to the certificate rather than the KMT_CERT row: the row stays
	 * and only gets a destroy date once no keystore references it. A null certificate makes the
	 * method do nothing, and a certificate in use by a device throws before anything is changed.
	 */
	public void delete(KLMCertificate certificate) throws TklmDataStoreException {

		debug.trace("klmstoreapi", className, "delete(String, String)",(certificate != null ? certificate.toString() : "null"));
		    
	    if (certificate != null) {

			// check if the certificate is used as key alias 1 or 2 on any device;
			// if so, throw an exception
			KLMDevice device =new KLMDevice();
			// Each template sets only one alias slot, so the two searches cover devices that hold
			// the alias as key alias 1 and as key alias 2; both results are merged into one
			// HashSet.
			device.setKeyAlias1(certificate.getAlias());
			Collection<KLMDevice> devices1 = null;
			Collection<KLMDevice> devices2 = null;
			
			Collection<KLMDevice> devices=new HashSet<KLMDevice>();
	        DeviceMetaDataSearch devDataSearch= new DeviceMetaDataSearch();
	        devices1=devDataSearch.searchByTemplate(device, null);
	        if (devices1 != null) {
	           devices.addAll(devices1);
	        }
	        
	        KLMDevice device2 =new KLMDevice();
	        device2.setKeyAlias2(certificate.getAlias());
	        devices2=devDataSearch.searchByTemplate(device2, null);
	        if (devices2 != null) {
	           devices.addAll(devices2);
	        }
	        
	        // Tracks serial numbers already written into the message, so a serial reached again
	        // through another device object is not appended twice. Example: devices iterated with
	        // serials S1, S2, S1 give sn = "S1", then "S1,S2", and the third is skipped.
	        Collection<String> serialnumbers=new HashSet<String>(devices.size());
	        // build a comma separated list of the device serial numbers
	        if ((devices != null) && (devices.size() > 0)){
	        	String sn=null;
	        	boolean firstSN=true;
	        	for (KLMDevice dev: devices) {
	        		String serialNumber=dev.getSerialNumber();
	        		if (firstSN) {
	        			sn=serialNumber;
	        			firstSN=false;
	        		} else if (!serialnumbers.contains(serialNumber)) {
	        			sn=sn.concat(","+serialNumber);
	        		}
	        		serialnumbers.add(serialNumber);
	        	}
			    // The message arguments are the certificate's UUID, its alias and the
			    // comma-separated serial list; the blocking devices themselves are attached to the
			    // exception as well.
			    CertificateAttachedToDeviceException CertificateAttachedToDeviceException = new CertificateAttachedToDeviceException(
			    		"CTGKM0853E", new Object[] {certificate.getUUID(), certificate.getAlias(),sn});
			    CertificateAttachedToDeviceException.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
			    CertificateAttachedToDeviceException.setObjectUUID(certificate.getUUID());
			    CertificateAttachedToDeviceException.setDevicesAttached(devices);// save the devices as part of exception
			    throw CertificateAttachedToDeviceException;
	        }
	    }
	    
		if (certificate != null) {	
			// The link for this alias and keystore is removed first, so the lookup by certificate
			// UUID below sees only the links that remain.
			CertStoreRelation certStoreEntity = new CertStoreRelation();
			certStoreEntity.delete(certificate.getAlias(), certificate.getKeyStoreName());
			// once no keystore references the cert any more, mark it destroyed
			if (certStoreEntity.lookupByCertId(certificate.getUUID()) == null) {
				// The update template carries only the destroy date, set to the current time, and
				// the certificate's current version; no other field of the record is set on it.
				KLMCertificate updateCert = new KLMCertificate();
				updateCert.setDestroyDate(Calendar.getInstance().getTime());
				updateCert.setVersion(certificate.getVersion());
				CertificateMetaDataEntity certificateDBEntity = new CertificateMetaDataEntity();
				certificateDBEntity.update(certificate.getUUID(), updateCert);
			}
			
			
			  // clean multi-valued attributes.
		    KmipEntityUtils.deleteMultivaluedAttributes(certificate);
		}

	}

	/**
	 * A null alias or keystore name makes lookupCertificateByAlias return null, and
	 * delete(KLMCertificate) then does nothing, so this overload raises no error for those inputs.
	 */
	public void delete(String alias, String keyStoreName)
			throws TklmDataStoreException {

		KLMCertificate certificate = lookupCertificateByAlias(alias, keyStoreName);
		this.delete(certificate);
	}

	/* ---------------------------------------------- */
	/* lookup method */
	/* ---------------------------------------------- */

	public KLMCertificate lookup(String uuid) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"lookup(String)", new Object[]{uuid});

		// A null UUID yields null, but an unknown UUID throws ObjectDoesNotExistException, so
		// callers must handle both outcomes.
		if (uuid == null) {
			debug.exit("klmstoreapi",className,"lookup(String)","Null Parameters");
			return null;
		}

		CertificateMetaDataSearch certificateMetaDataSearch = CertificateMetaDataSearch.getInstance();
		KLMCertificate certificate = certificateMetaDataSearch.lookup(uuid);

		if (certificate == null) {
			ObjectDoesNotExistException le = new ObjectDoesNotExistException();
			le.setObjectUUID(uuid);
			le.setObjectType(TklmDataStoreException.OBJECT_TYPE.CERTIFICATE);
			throw le;
		}
		
		// The metadata is found by UUID, while the certificate material is fetched separately
		// through the alias and copied onto the result. A certificate whose alias is null gets no
		// material, because getCertificateMaterialByAlias returns null for a null alias.
		try {
		    KLMCertificate certWithBlob =  getCertificateMaterialByAlias(certificate.getAlias());
		    if (certWithBlob != null) {
		    	certificate.setCertificateMaterial(certWithBlob.getCertificateMaterial());
		    }
		} catch (Exception e) {
		    // do nothing, just return. Because not every certificate will have <key_data>
		}
		debug.exit("klmstoreapi",className,"lookup(String)", new Object[]{certificate});

		return certificate;
	}
	
	public KLMCertificate lookupCertificateByAlias(String alias, String keyStoreName) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"lookupCertificateByAlias(String)", new Object[]{alias, keyStoreName});

		if ((alias == null) || (keyStoreName == null)) {
			debug.exit("klmstoreapi",className,"lookupCertificateByAlias(String)","Null Parameters");
			return null;
		}

		// Only the alias is lowercased; the keystore name is passed as given. For example,
		// "MyCert" is searched as "mycert".
		String lowerCaseAlias = alias.toLowerCase();
		
		CertificateMetaDataSearch certificateMetaDataSearch = CertificateMetaDataSearch.getInstance();
		KLMCertificate certificate = certificateMetaDataSearch.lookupCertificateByAlias(lowerCaseAlias,keyStoreName);

		debug.exit("klmstoreapi",className,"lookupCertificateByAlias(String)", new Object[]{certificate});

		return certificate;
	}
	
	/* ---------------------------------------------- */
	/* update method */
	/* ---------------------------------------------- */

	public void update(String uuid, KLMCertificate certificate) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"update (String, KLMCertificate)", new Object[]{uuid,certificate});

		// A missing UUID or certificate returns silently, so a caller cannot tell a skipped update
		// from one that was performed.
		if ((uuid == null) || (certificate == null)) {
			debug.exit("klmstoreapi",className,"update (String, KLMCertificate)","Null Parameters");
			return;
		}

		CertificateMetaDataUpdate certificateDataUpdate = CertificateMetaDataUpdate.getInstance();
		certificateDataUpdate.update(uuid,certificate);

		debug.exit("klmstoreapi",className,"update (String, KLMCertificate)");

		return;
	}


	/* ---------------------------------------------- */
	/* search method */
	/* ---------------------------------------------- */

	public Collection<KLMCertificate> searchByFilter(TklmSearchParameters params)
			throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchByFilter(searchParams)", new Object[]{params} );

		// Null parameters give a null result, not an empty collection.
		if (params == null) {
			debug.exit("klmstoreapi",className,"searchByFilter(searchParams)","Null Parameters");
			return null;
		}

		CertificateMetaDataSearch certificateMetaDataSearch = CertificateMetaDataSearch.getInstance();
		Collection<KLMCertificate> certificateList = certificateMetaDataSearch.searchByFilter(params);

		// The result list is traced only when it has entries, and the logged count treats a null
		// result as zero.
		if ( (certificateList != null) && (certificateList.size() > 0) )
			debug.trace("klmstoreapi",className,"searchByFilter(searchParams)", "Certifcates returned",certificateList.toArray() );

		int theSize = certificateList != null ? certificateList.size() : 0;
		debug.exit("klmstoreapi",className,"searchByFilter(searchParams)","Number of certificates that matched search = " + theSize );

		return certificateList;
	}

	/**
	 * Convenience overload that passes null for the device type names.
	 */
	public Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate template) throws TklmDataStoreException {
    	return searchCertificateByTemplate(template, null);
	}
	
	public Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate template, String deviceTypeNames[]) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)", new Object[]{template, deviceTypeNames} );

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)","Null Parameters");
		
			return null;
		}
		
		// The false flag is passed unchanged to the search helper by every template search in this
		// class.
		Collection<KLMCertificate> certificateList = CertificateMetaDataSearch.getInstance().searchCertificateByTemplate(template, false, deviceTypeNames);


		if ( (certificateList != null) && (certificateList.size() > 0) )
			debug.trace("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)", "Certifcates returned", certificateList.toArray() );

		int theSize = certificateList != null ? certificateList.size() : 0;
		debug.exit("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)","Number of certificates that matched search = " + theSize );

		return certificateList;
	}

	/**
	 * Same flow as searchCertificateByTemplate, but for client certificates, delegating to the
	 * helper's client-certificate search.
	 */
	public Collection<KLMClientCertificate> searchClientCertificateByTemplate(KLMClientCertificate template, String deviceTypeNames[]) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate)", new Object[]{template, deviceTypeNames} );

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate)","Null Parameters");
		
			return null;
		}
		
		Collection<KLMClientCertificate> certificateList = CertificateMetaDataSearch.getInstance().searchClientCertificateByTemplate(template, false, deviceTypeNames);


		if ( (certificateList != null) && (certificateList.size() > 0) )
			debug.trace("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate)", "Certifcates returned", certificateList.toArray() );

		int theSize = certificateList != null ? certificateList.size() : 0;
		debug.exit("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate)","Number of certificates that matched search = " + theSize );

		return certificateList;
	}

	/**
	 * Paged, sorted and filtered variant: start, numRecords, sortField, filters, ascending and the
	 * actualRecords holder are all forwarded unchanged to the search helper.
	 */
	public Collection<KLMClientCertificate> searchClientCertificateByTemplate(KLMClientCertificate template, String[] deviceTypeNames, int start, int numRecords, String sortField, Map<String, String> filters, boolean ascending, CountHolder actualRecords) throws TklmDataStoreException {


		debug.entry("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate,deviceTypeNames, offset, count, sortCol, filters)", new Object[]{template, deviceTypeNames, start, numRecords,sortField, filters});

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate,deviceTypeNames, offset, count, sortCol, filters)","Null Parameters");
		
			return null;
		}
		
		Collection<KLMClientCertificate> certificateList = CertificateMetaDataSearch.getInstance().searchClientCertificateByTemplate(template, false, deviceTypeNames, start, numRecords, sortField, filters,ascending, actualRecords);


		if ( (certificateList != null) && (certificateList.size() > 0) )
			debug.trace("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate,deviceTypeNames, offset, count, sortCol, filters)", "Certifcates returned", certificateList.toArray() );

		int theSize = certificateList != null ? certificateList.size() : 0;
		debug.exit("klmstoreapi",className,"searchClientCertificateByTemplate(KLMCertificate,deviceTypeNames, offset, count, sortCol, filters)","Number of certificates that matched search = " + theSize );

		return certificateList;
	}

	
	/**
	 * Returns the same certificate objects the search found, each tagged in place with private-key
	 * flags; an empty or null search result is returned unchanged.
	 */
	public Collection<KLMCertificate> searchCertificateWithPrivateKeyByTemplate(KLMCertificate template, String[] deviceTypeNames) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames)", new Object[]{template, deviceTypeNames} );

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames)","Null Parameters");
		
			return null;
		}
		
		CertificateMetaDataSearch searchObj = CertificateMetaDataSearch.getInstance();
    	Collection<KLMCertificate> certificateList =  searchObj.searchCertificateByTemplate(template, false, deviceTypeNames);

		// Private-key tagging runs only for a non-empty result; otherwise the method falls through
		// to the final return and hands back the search result as it came, possibly null.
		if ( (certificateList != null) && (certificateList.size() > 0) ) {
			debug.trace("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames)", "Certifcates returned", certificateList.toArray() );
			
			// The aliases of all found certificates are gathered into one list, so a single query
			// answers the private-key question for the whole result instead of one query per
			// certificate.
			Collection<String> aliases = new ArrayList<String>();
			for (KLMCertificate cert: certificateList) {
				aliases.addAll(cert.getAliases());
			}
			Collection<String> aliasesWithPrivateKey = searchObj.searchCertificatesWithPrivateKey(aliases);
			
			debug.trace("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames)", "cert aliases that have private key " + aliasesWithPrivateKey);
			Collection<KLMCertificate> certsToReturn = new ArrayList<KLMCertificate>();
			
			// The flag form depends on the alias count: one alias gets a single HAS_PRIVATE_KEY or
			// NO_PRIVATE_KEY value, several aliases get a list with one flag per alias in
			// getAliases order, and no alias leaves the flag unset. Example: aliases [a, b] with
			// only b in aliasesWithPrivateKey give [NO_PRIVATE_KEY, HAS_PRIVATE_KEY].
			for(KLMCertificate cert: certificateList) {
				// check which of the certificate's aliases have a private key
				List<String> certAliases= cert.getAliases();
				
				// single alias
				if (certAliases.size() == 1 )	{
					// Membership is tested with Collection.contains, so an alias counts only if it
					// equals a returned value exactly, including case.
					if (aliasesWithPrivateKey.contains(certAliases.get(0))) {
						cert.setHasPrivateKey(KLMCertificate.HAS_PRIVATE_KEY);
					} else {
						cert.setHasPrivateKey(KLMCertificate.NO_PRIVATE_KEY);
					}
					certsToReturn.add(cert);
				} else if (certAliases.size() > 1) {
					// multiple aliases
					List<Integer> certsHasKey=new ArrayList<Integer>();
					for (String a:certAliases)	{
						if (aliasesWithPrivateKey.contains(a)) {
							certsHasKey.add(KLMCertificate.HAS_PRIVATE_KEY);
						} else {
							certsHasKey.add(KLMCertificate.NO_PRIVATE_KEY);
						}
					}
					cert.setHasPrivateKey(certsHasKey);
					certsToReturn.add(cert);
				} else {
					//no alias, no private key
					certsToReturn.add(cert);
				}
			}
			debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames)","Return certificates that have private keys");

			return certsToReturn;
		}
		
		debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames)");

		return certificateList;
	}
	
	
	/**
	 * Applies the same tagging as the unpaged overload, but only the page chosen by start and
	 * numRecords is searched, so the private-key query covers just that page's aliases.
	 */
	public Collection<KLMCertificate> searchCertificateWithPrivateKeyByTemplate(KLMCertificate template, String[] deviceTypeNames, int start, int numRecords) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,count)", new Object[]{template, deviceTypeNames} );

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,count)","Null Parameters");
		
			return null;
		}
		
		CertificateMetaDataSearch searchObj = CertificateMetaDataSearch.getInstance();
    	Collection<KLMCertificate> certificateList =  searchObj.searchCertificateByTemplate(template, false, deviceTypeNames, start, numRecords);

		if ( (certificateList != null) && (certificateList.size() > 0) ) {
			debug.trace("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,count)", "Certifcates returned", certificateList.toArray() );
			
			Collection<String> aliases = new ArrayList<String>();
			for (KLMCertificate cert: certificateList) {
				aliases.addAll(cert.getAliases());
			}
			// One batched query for every alias on this page; certificates outside the page are
			// neither searched nor tagged.
			Collection<String> aliasesWithPrivateKey = searchObj.searchCertificatesWithPrivateKey(aliases);
			
			debug.trace("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,count)", "cert aliases that have private key " + aliasesWithPrivateKey);
			Collection<KLMCertificate> certsToReturn = new ArrayList<KLMCertificate>();
			
			for(KLMCertificate cert: certificateList) {
				// check which of the certificate's aliases have a private key
				List<String> certAliases= cert.getAliases();
				
				// single alias
				if (certAliases.size() == 1 )	{
					if (aliasesWithPrivateKey.contains(certAliases.get(0))) {
						cert.setHasPrivateKey(KLMCertificate.HAS_PRIVATE_KEY);
					} else {
						cert.setHasPrivateKey(KLMCertificate.NO_PRIVATE_KEY);
					}
					certsToReturn.add(cert);
				} else if (certAliases.size() > 1) {
					// multiple aliases
					List<Integer> certsHasKey=new ArrayList<Integer>();
					for (String a:certAliases)	{
						if (aliasesWithPrivateKey.contains(a)) {
							certsHasKey.add(KLMCertificate.HAS_PRIVATE_KEY);
						} else {
							certsHasKey.add(KLMCertificate.NO_PRIVATE_KEY);
						}
					}
					cert.setHasPrivateKey(certsHasKey);
					certsToReturn.add(cert);
				} else {
					//no alias, no private key
					certsToReturn.add(cert);
				}
			}
			debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,count)","Return certificates that have private keys");

			return certsToReturn;
		}
		
		debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,count)");

		return certificateList;
	}
	
	/**
	 * Adds sorting, filtering and the actualRecords holder to the paged search; the private-key
	 * tagging that follows matches the other two overloads step for step.
	 */
	public Collection<KLMCertificate> searchCertificateWithPrivateKeyByTemplate(KLMCertificate template, String[] deviceTypeNames, int start, int numRecords, String sortField, Map<String, String> filters, boolean ascending, CountHolder actualRecords) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,numrecords, sortCol, filters)", new Object[]{template, deviceTypeNames,start, numRecords,sortField, filters} );

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,numrecords, sortCol, filters)","Null Parameters");
		
			return null;
		}
		
		CertificateMetaDataSearch searchObj = CertificateMetaDataSearch.getInstance();
    	Collection<KLMCertificate> certificateList =  searchObj.searchCertificateByTemplate(template, false, deviceTypeNames, start, numRecords, sortField, filters, ascending, actualRecords);

		if ( (certificateList != null) && (certificateList.size() > 0) ) {
			debug.trace("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,numrecords, sortCol, filters)", "Certifcates returned", certificateList.toArray() );
			
			Collection<String> aliases = new ArrayList<String>();
			for (KLMCertificate cert: certificateList) {
				aliases.addAll(cert.getAliases());
			}
			// The alias list may hold duplicates when certificates share an alias; the batched
			// query receives it as built.
			Collection<String> aliasesWithPrivateKey = searchObj.searchCertificatesWithPrivateKey(aliases);
			
			debug.trace("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,numrecords, sortCol, filters)", "cert aliases that have private key " + aliasesWithPrivateKey);
			Collection<KLMCertificate> certsToReturn = new ArrayList<KLMCertificate>();
			
			for(KLMCertificate cert: certificateList) {
				// check which of the certificate's aliases have a private key
				List<String> certAliases= cert.getAliases();
				
				// single alias
				if (certAliases.size() == 1 )	{
					if (aliasesWithPrivateKey.contains(certAliases.get(0))) {
						cert.setHasPrivateKey(KLMCertificate.HAS_PRIVATE_KEY);
					} else {
						cert.setHasPrivateKey(KLMCertificate.NO_PRIVATE_KEY);
					}
					certsToReturn.add(cert);
				} else if (certAliases.size() > 1) {
					// multiple aliases
					List<Integer> certsHasKey=new ArrayList<Integer>();
					for (String a:certAliases)	{
						if (aliasesWithPrivateKey.contains(a)) {
							certsHasKey.add(KLMCertificate.HAS_PRIVATE_KEY);
						} else {
							certsHasKey.add(KLMCertificate.NO_PRIVATE_KEY);
						}
					}
					cert.setHasPrivateKey(certsHasKey);
					certsToReturn.add(cert);
				} else {
					//no alias, no private key
					certsToReturn.add(cert);
				}
			}
			debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,numrecords, sortCol, filters)","Return certificates that have private keys");

			return certsToReturn;
		}
		
		debug.exit("klmstoreapi",className,"searchCertificateWithPrivateKeyByTemplate(KLMCertificate, deviceTypeNames,offset,numrecords, sortCol, filters)");

		return certificateList;
	}
	/**
	 * Convenience overload that passes null for the device type names.
	 */
	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int archiveState) throws TklmDataStoreException {
    	return searchCertsInKeyStore(keyStoreName, certAlias, archiveState, null);
	}
	
	public Collection<KLMCertificate> searchCertsInKeyStore(String keyStoreName, String certAlias, int archiveState, String deviceTypeNames[])  throws TklmDataStoreException{

		String name="searchKeyByKeyStoreNameAndCertAlias(keyStoreName, certAlias, certState)";

		debug.entry("klmstoreapi",className,name, new Object[]{keyStoreName, certAlias, archiveState});

		// The keystore name is required, and a null one returns null. The alias is optional: null
		// is passed through as null, otherwise it is lowercased, so "Cert1" is searched as
		// "cert1".
		if (keyStoreName == null) {
			debug.exit("klmstoreapi",className,name,"Null keystore name");
		
			return null;
		}
		String lowerCaseAlias = null;
		if (certAlias != null)
			lowerCaseAlias = certAlias.toLowerCase();
		Collection<KLMCertificate> certificateList = CertificateMetaDataSearch.getInstance().searchCertsInKeyStore(keyStoreName, lowerCaseAlias, archiveState, deviceTypeNames);


		if ( (certificateList != null) && (certificateList.size() > 0) )
			debug.trace("klmstoreapi",className,name, "Certs returned", certificateList.toArray() );

		int theSize = certificateList != null ? certificateList.size() : 0;
		debug.exit("klmstoreapi",className,name,"Number of certs that matched search = " + theSize );

		return certificateList;
	}
	
	/* ---------------------------------------------- */
	/* search CertificateToBeExpired method */
	/* ---------------------------------------------- */

	public List<KLMCertificate> searchToBeExpiredCertificate(Date fromDate, Date toDate, String serverName, Integer certState, int numRecords, String sortField) throws TklmDataStoreException{


   		// These three overloads delegate directly, with no null checks and no tracing, so all
   		// argument handling rests with the search helper.
   		return CertificateMetaDataSearch.getInstance().searchToBeExpiredCertificate(fromDate, toDate, serverName, certState, numRecords, sortField);
	}

	public List<KLMCertificate> searchToBeExpiredCertificate(Date fromDate, Date toDate, String serverName, Integer certState, int numRecords, String[] cloneIdList) throws TklmDataStoreException{


   		return CertificateMetaDataSearch.getInstance().searchToBeExpiredCertificate(fromDate, toDate, serverName, certState, numRecords, cloneIdList);
	}

	public List<KLMCertificate> searchToBeExpiredCertificate(Date fromDate, Date toDate, String serverName, Integer certState, int numRecords, String[] cloneIdList, int count, String sortField, Map<String, String> filters, boolean ascending, CountHolder actualRecords) throws TklmDataStoreException{


   		return CertificateMetaDataSearch.getInstance().searchToBeExpiredCertificate(fromDate, toDate, serverName, certState, numRecords, cloneIdList, count, sortField, filters, ascending, actualRecords);
	}

	/**
	 * Delegates directly with no tracing; the answer comes entirely from the search helper.
	 */
	public boolean existCertificatesWithNoBackup() throws TklmDataStoreException{
		return CertificateMetaDataSearch.getInstance().existCertificatesWithNoBackup();
	}

	/**
	 * Returns the whole certificate record found by alias, not just its material; lookup copies
	 * only the material from it.
	 */
	public KLMCertificate getCertificateMaterialByAlias(String alias) throws TklmDataStoreException {

		String name="getCertificateMaterialByAlias(String)";
		
		debug.entry("klmstoreapi",className,name, new Object[]{alias});

		if (alias == null) {
			debug.exit("klmstoreapi",className, name,"Null Parameters");
		
			return null;
		}
		// The alias is lowercased before the search, as in the other alias lookups of this class.
		String lowerCaseAlias = alias.toLowerCase();

		CertificateMetaDataSearch certificateMetaDataSearch = CertificateMetaDataSearch.getInstance();		
		KLMCertificate certWithBlob =  certificateMetaDataSearch.searchCertificateByAlias(lowerCaseAlias);			
		debug.exit("klmstoreapi",className, name);
		return certWithBlob;
	}
	
	/**
	 * certWithSk must not be null, because its SKI getters are called before any check. When both
	 * SKI values are present, only the SHA-1 public-key one is traced; the full object goes to the
	 * search helper either way.
	 */
	public KLMCertificate getCertificateMaterialBySKI(KLMCertificate certWithSk) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"getCertificateMaterialBySKI(KLMCertificate certWithSk)");

		
		if (certWithSk.getSha1PubKeySKI() != null) {
			debug.trace("klmstoreapi",className,"getCertificateMaterialBySKI(KLMCertificate certWithSk)","SKI - SHA1PUBKEY = " + certWithSk.getSha1PubKeySKI());
			
		} else if (certWithSk.getX509ExtSKI() != null ) {
			debug.trace("klmstoreapi",className,"getCertificateMaterialBySKI(KLMCertificate certWithSk)","SKI -X509EXT = " + certWithSk.getX509ExtSKI());
		}
		
		return CertificateMetaDataSearch.getInstance().searchCertificateMaterialBySKI(certWithSk);
	}

	/**
	 * Paged template search without private-key tagging; start and numRecords are passed through
	 * unchecked.
	 */
	public Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate template, String[] deviceTypeNames, int start, int numRecords) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)", new Object[]{template, deviceTypeNames} );

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)","Null Parameters");
		
			return null;
		}
		
		Collection<KLMCertificate> certificateList = CertificateMetaDataSearch.getInstance().searchCertificateByTemplate(template, false, deviceTypeNames, start, numRecords);


		if ( (certificateList != null) && (certificateList.size() > 0) )
			debug.trace("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)", "Certifcates returned", certificateList.toArray() );

		int theSize = certificateList != null ? certificateList.size() : 0;
		debug.exit("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)","Number of certificates that matched search = " + theSize );

		return certificateList;
	}
	
	/**
	 * Sorted and filtered variant of the paged template search; its entry trace records only the
	 * template and the device type names, not the paging or sort arguments.
	 */
	public Collection<KLMCertificate> searchCertificateByTemplate(KLMCertificate template, String[] deviceTypeNames, int start, int numRecords, String sortField, Map<String, String> filters, boolean ascending, CountHolder actualRecords) throws TklmDataStoreException {

		debug.entry("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)", new Object[]{template, deviceTypeNames} );

		if (template == null) {
			debug.exit("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)","Null Parameters");
		
			return null;
		}
		
		Collection<KLMCertificate> certificateList = CertificateMetaDataSearch.getInstance().searchCertificateByTemplate(template, false, deviceTypeNames, start, numRecords, sortField, filters, ascending, actualRecords);


		if ( (certificateList != null) && (certificateList.size() > 0) )
			debug.trace("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)", "Certifcates returned", certificateList.toArray() );

		int theSize = certificateList !=null? certificateList.size(): 0;
		debug.exit("klmstoreapi",className,"searchCertificateByTemplate(KLMCertificate)","Number of certificates that matched search = " + theSize );

		return certificateList;
	}
	
}
