/*
 * A singleton front for storing and finding KMIP certificates, which hands each call to a helper
 * singleton. Creates go to KmipCertificateFactory, deletes to CertificateMetaDataEntity, and
 * updates to KmipCertificateUpdate followed by a fresh read by UUID. Name lookups first turn the
 * name into a UUID through ObjectNameSearch, then fetch the certificate through
 * KmipCertificateSearch. The nested SortAttributes class maps a flat KMIP attribute array onto one
 * KLMCertificate by attribute name; the factory's attribute-array create uses it before storing.
 * Null inputs return null or do nothing, without reaching the database.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.CertificateMetaDataEntity;

public class KmipCertificateEntity implements KmipEntityInterface {

	/* singleton */
	private static KmipCertificateEntity theInstance = null; 
	
	private static final  String CLASS_NAME = KmipCertificateEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	
	/**
	 * <p>Private constructor, is a singleton instance</p>
	 */
	private KmipCertificateEntity() {}
	
	
	/**
	 * <p>Return the single instance of this class<p>
	 * 
	 * @return instance of the this class
	 */
	public static final KmipCertificateEntity getInstance()
	{
		// The instance is built on the first call, and every later call gets that same object
		// back.
		if ( theInstance == null )
			theInstance = new KmipCertificateEntity();
		return theInstance;
	} 
	
	
	/**
	 * Returns null for a null array before the exit trace is written. Otherwise the factory sorts
	 * the attributes into a certificate, stores its metadata row and then stores its multi-valued
	 * attributes.
	 */
	public KLMCertificate create(Attribute[] theAttributes) throws TklmDataStoreException {
	    debug.entry("klmstoreapi", CLASS_NAME, "create(Attribute[])", new Object[] {theAttributes} );		
	    if ( theAttributes == null ) return null;  
	    
	    KLMCertificate createdCert = KmipCertificateFactory.getInstance().create(theAttributes);
        debug.exit("klmstoreapi", CLASS_NAME, "create(Attribute[])", createdCert);
        return createdCert;
	}
	
	
	/**
	 * Stores an already built certificate through the factory, which writes the metadata row
	 * before the multi-valued attributes.
	 */
	public KLMCertificate create(KLMCertificate theCertificateObject) throws TklmDataStoreException {
	    debug.entry("klmstoreapi", CLASS_NAME, "create(KLMCertificate)", new Object[] {theCertificateObject} );		
	    if ( theCertificateObject == null ) return null;	    
	    KLMCertificate createdCert = KmipCertificateFactory.getInstance().create(theCertificateObject);
        debug.exit("klmstoreapi", CLASS_NAME, "create(KLMCertificate)", createdCert);
        return createdCert;
	}


	/**
	 * Only the metadata entity's delete is called here, and a null certificate makes this a no-op.
	 */
	public void delete(KLMCertificate theCertificateObject) throws TklmDataStoreException {
	    debug.entry("klmstoreapi", CLASS_NAME, "delete(KLMCertificate)", new Object[] { theCertificateObject });
	    
	    if (theCertificateObject == null) return;
	    
	    CertificateMetaDataEntity.getInstance().delete(theCertificateObject);
		
        debug.exit("klmstoreapi", CLASS_NAME, "delete(KLMCertificate)");	    
	}


	/**
	 * A null certificate or one with no UUID returns null and writes nothing. After the main table
	 * and multi-valued attributes are written, the row is read back by UUID, so the caller gets
	 * the stored state rather than the object it passed in.
	 */
	public KLMCertificate update(KLMCertificate theCertificateObject) throws TklmDataStoreException {
	    debug.entry("klmstoreapi", CLASS_NAME, "update(KLMCertificate)", new Object[] { theCertificateObject });
	    
	    if ( theCertificateObject == null ) return null;
	    
	    if (theCertificateObject.getUUID() == null) return null;
	    
	    // must update the main table with attributes 	
	    KmipCertificateUpdate.getInstance().update(theCertificateObject);

	    KLMCertificate updatedCertificateObject = lookupByUuid(theCertificateObject.getUUID());
	    
        debug.exit("klmstoreapi", CLASS_NAME, "update(KLMCertificate)", updatedCertificateObject);	    
	    
        return updatedCertificateObject;	
	}

	
	/**
	 * Starts from NAME, so a lookup type that is null or not an exact LOOKUP_TYPE constant name
	 * falls back to a name lookup. valueOf then throws, and the exception is swallowed. For
	 * example, a lowercase "name" also means a name lookup, because valueOf is case-sensitive.
	 */
	@Override
	public KLMCertificate lookup(String theNameOrUuid, String theLookupType) throws TklmDataStoreException {
		
		LOOKUP_TYPE lookupType = LOOKUP_TYPE.NAME;
		
		try {
			lookupType = LOOKUP_TYPE.valueOf(theLookupType);
		} catch (Exception e) {

		}
		
		// Any resolved type other than NAME is treated as a UUID lookup.
		return (lookupType == LOOKUP_TYPE.NAME) ? lookupByName(theNameOrUuid)
				: lookupByUuid(theNameOrUuid);
	}

	/**
	 * Works in two steps: the name is turned into a UUID filtered to certificate ids, and only
	 * then is the certificate fetched. A null name, an unknown name, or a name whose UUID fails
	 * the prefix test all yield null.
	 */
	public KLMCertificate lookupByName(String theName) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByName(String)", new Object[] { theName });

		KLMCertificate cert=null;
		if (theName == null)
				return cert;

		String uuid = lookupUuid(theName);
		if (uuid != null) {
			cert=KmipCertificateSearch.getInstance().lookupByUuid(uuid);
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, "lookupByName(String)", cert);
				
		return cert;
	}
	

	public KLMCertificate lookupByUuid(String theUuid) throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", new Object[] { theUuid });
		
        if (theUuid == null) return null;
        
        KLMCertificate cert = KmipCertificateSearch.getInstance().lookupByUuid(theUuid);
        
        debug.exit("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", cert);
        
        return cert;
	}


	public String lookupUuid(String theName) throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "lookupUuid(String)", new Object[] {theName});
		
		// The text-name search is not limited to certificates, so the returned id is checked next.
		String uid = ObjectNameSearch.getInstance().lookupByTextName(theName);
		// An id without the "CERTIFICATE" prefix is dropped, so such a name resolves to null here
		// rather than to another object's UUID.
		if(uid != null && !uid.startsWith("CERTIFICATE")) {
			uid = null;
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, "lookupUuid(String)", uid);
		
		return uid;
	}
	
	
	// ===============================================================
	// Helper classes
	// ===============================================================
	
	/**
	 * <p>Sort a provided set of attributes into meta data fields and tag/value 
	 * custom fields.  The input is assumed to be the complete set of 
	 * additional attributes set for a certificate.</p>
	 */
	static class SortAttributes {
	
		/**
		 * Built lazily by process and kept across calls, so several process calls add to one
		 * certificate.
		 */
		private KLMCertificate  certificate;  /* certificate sticky note */
		/**
		 * Each unrecognised attribute overwrites this, so only the last one seen is kept.
		 */
		private Attribute       invalidAttr;  /* invalid attribute, if found */
		
		
		/**
		 * <p>Create a place for sorting cert attributes.</p>
		 */
		public SortAttributes() {}
		
		/**
		 * <p>Process the input attributes and update the final certificate
		 * result.</p>
		 * 
		 * @param theAttributes Attributes to process.
		 * 
		 */
		void process( Attribute theAttributes[] ) {
			
			// Creating the certificate only when it is absent is what lets repeated calls build on
			// earlier results.
			if(this.certificate == null) {
				this.certificate = new KLMCertificate();
			}
			
			// The array must not be null, because reading its length would throw
			// NullPointerException.
			for (int i = 0; i < theAttributes.length; i++) {
				String name = theAttributes[i].getAttributeName();
				
				// Branches compare the attribute's name string against each standard type in
				// order, and the first match wins.
				if(name.equals(Attribute.Types.NAME.getName())) {
					this.certificate.addName((Name) theAttributes[i]);
				} 
				else if(name.equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) {
					// Casting through Object moves the type check to run time, where a mismatched
					// object raises ClassCastException.
					this.certificate.setIssuer((Issuer)(Object)theAttributes[i]);
				} 
				else if(name.equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
					this.certificate.setSubject((Subject)theAttributes[i]);
				} 
				else if(name.equals(Attribute.Types.CERTIFICATE_TYPE.getName())) {
					this.certificate.setCertificateType((Type)(Object)theAttributes[i]);
				} 
				else if(name.equals(Attribute.Types.CERTIFICATE_LENGTH.getName())) {
					this.certificate.setCertificateLength((CertificateLength)(Object)theAttributes[i]);
				} 
				else if(name.equals(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName())) {
					this.certificate.setDigitalSignatureAlgorithm((DigitalSignatureAlgorithm)(Object)theAttributes[i]);
				} 
				else if(name.equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) {
					this.certificate.setX509CertificateIdentifier((X509CertificateIdentifier)(Object)theAttributes[i]);
				} 				
				else if(name.equals(Attribute.Types.OBJECT_GROUP.getName())) {
					// Multi-valued attributes such as groups, links, customs, digests, application
					// information and parameters are added rather than set, so several of each can
					// build up.
					this.certificate.addObjectGroup((ObjectGroup)theAttributes[i]);
				}
				else if (name.equals(Attribute.Types.LINK.getName())) {
				    this.certificate.addLink((Link)theAttributes[i]);
				} else if (name.equals(Attribute.Types.NAME.getName())) {
				    this.certificate.addName((Name)theAttributes[i]);
				}
				else if (name.equals(Attribute.Types.CUSTOMCLIENT.getName()) ||
				         name.equals(Attribute.Types.CUSTOMSERVER.getName()) ) 
				{
		             this.certificate.addCustom((Custom)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.DIGEST.getName())) {
					this.certificate.addDigest((Digest)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
					this.certificate.addApplicationSpecificInformation((ApplicationSpecificInformation)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
					this.certificate.setContactInformation((ContactInformation)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
					this.certificate.addParameters((Parameters)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.OPERATION_POLICY_NAME.getName())) {
					this.certificate.setOperationPolicyName((OperationPolicyName)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
					this.certificate.setUsageMask((UsageMask)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.USAGE_LIMITS.getName())) {
					this.certificate.setUsageLimits((UsageLimits)theAttributes[i]);
				} 
				else if(name.equals(Attribute.Types.INITIAL_DATE.getName())) {
					this.certificate.setInitial((Initial)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName())) {
					this.certificate.setOriginalCreation((OriginalCreation)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.ACTIVATION_DATE.getName())) {
					this.certificate.setActivation((Activation)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.PROCESS_START_DATE.getName())) {
					this.certificate.setProcessStart((ProcessStart)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.PROTECT_STOP_DATE.getName())) {
					this.certificate.setProtectStop((ProtectStop)(Object)theAttributes[i]);
				}
				else if(name.equals(Attribute.Types.DEACTIVATION_DATE.getName())) {
					this.certificate.setDeactivation((Deactivation)(Object)theAttributes[i]);
				}
				else if (name.startsWith("x-") || name.startsWith("y-") ) {
				    this.certificate.addCustom((Custom)   theAttributes[i]);
				} 
				else {
					// An unknown name does not stop processing. It is recorded and the loop goes
					// on, so for attributes named Name, "Foo" and "Bar" the certificate gets the
					// name and the invalid attribute is "Bar".
					this.invalidAttr = theAttributes[i];
				}
			}
		}

		
		/**
		 * <p>Return the certificate obtained by sorting attributes passed to 
		 * {@link #process(Attribute[]) process}.</p>
		 * 
		 * @return Certificate object that was updated by previously processed
		 *         attributes passed to {@link #process(Attribute[]) process}.
		 */
		KLMCertificate getCertificate() {
			// Null if process has never been called.
			return this.certificate;
		}
		
		/**
		 * <p>Obtain the invalid attribute found, if any.</p>
		 * 
 		 * @return Invalid attribute.
		*/
		Attribute getInvalidAttribute() {
			// Null when every processed attribute matched a known type or a custom prefix.
			return this.invalidAttr;
		}
	}
}
