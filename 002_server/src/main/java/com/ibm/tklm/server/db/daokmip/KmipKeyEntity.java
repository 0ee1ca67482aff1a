/*
 * Handles create, read, update and delete of keys by checking inputs and handing the work to the
 * key factory, the search and update singletons, and KeyMetaDataEntity. A null argument or a null
 * UUID leads to a null result or a silent return rather than an exception. A name lookup first
 * resolves the text name to a UUID, keeps it only if it starts with KEY, and then fetches the key
 * by that UUID. SortAttributes turns a flat KMIP attribute array into a KLMKey for the factory's
 * attribute-based create, and it remembers the last attribute it could not place.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.KeyMetaDataEntity;

/*************************************************************
 *
 * Delegation methods for key CRUD operations as exposed via the DAO.
 *
 *************************************************************/
public class KmipKeyEntity implements KmipEntityInterface {
	
	/**
	 * Created on the first getInstance call and shared by all callers afterwards. The entity keeps
	 * no per-call state.
	 */
	private static KmipKeyEntity theInstance = null;
	private static final String CLASS_NAME = KmipKeyEntity.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	private KmipKeyEntity() {
		// singleton		
	}
	
	public static final KmipKeyEntity getInstance() {
		if( theInstance == null ) {
			theInstance = new KmipKeyEntity();
		}
		return theInstance;
	}
	
	/**
	 * Returns null for a null array. Otherwise the factory sorts the attributes into a KLMKey and
	 * stores it, and the key that comes back carries the UUID and version assigned by the store.
	 */
	public KLMKey create(Attribute[] attributes ) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(Attribute[])", new Object[]{attributes});
		if( attributes == null ) {
			return null;
		}
		KLMKey theForeignKey = KmipKeyFactory.getInstance().create(attributes);
		
		debug.exit("klmstoreapi", CLASS_NAME, "create(Attribute[])", theForeignKey );
		return theForeignKey;
	}
	
	
	/**
	 * The factory fills the store-assigned UUID and version into this same key object and returns
	 * it.
	 */
	public KLMKey create(KLMKey key) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "create(KLMKey)", new Object[]{key});
		if( key == null ) {
			return null;
		}
		KLMKey theKey = KmipKeyFactory.getInstance().create(key);
		debug.exit("klmstoreapi", CLASS_NAME, "create(KLMKey)", theKey);
		return theKey;
	}
	
	
	/**
	 * Does nothing when the key or its UUID is null. Otherwise it deletes by UUID through
	 * KeyMetaDataEntity, and store failures surface as TklmDataStoreException.
	 */
	public void delete(KLMKey key) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "delete(KLMKey)", new Object[]{key});
		if( key == null ) {
			return;
		}
		String uuid = key.getUUID();
		if( uuid == null ) {
			return;
		}
		if( uuid != null ) {
			KeyMetaDataEntity.getInstance().delete(key.getUUID());
		}
		debug.exit("klmstoreapi", CLASS_NAME, "delete(KLMKey)" );
	}
	
	
	/**
	 * Always re-reads the key after updating, so the caller gets the stored state rather than the
	 * object it passed in.
	 */
	public KLMKey update(KLMKey key) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "update(KLMKey)", new Object[]{key});		
		KLMKey aKey = update(key, true);
		debug.exit("klmstoreapi", CLASS_NAME, "update(KLMKey)", aKey);
		return aKey;
	}

	/**
	 * A null key, or a key with no UUID, returns null without touching the store. With doLookup
	 * false the result is the object that KmipKeyUpdate returns, which is the key passed in. With
	 * doLookup true the result is a fresh read by UUID.
	 */
	public KLMKey update(KLMKey key, boolean doLookup) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "update(KLMKey,boolean)", new Object[]{key, new Boolean(doLookup)});
		if( key == null ) {
			return null;
		}
		if( key.getUUID() == null ) {
			return null;
		}
		KLMKey aKey = KmipKeyUpdate.getInstance().update(key);
		if( doLookup ) {
			aKey = lookupByUuid(key.getUUID());
		}
		debug.exit("klmstoreapi", CLASS_NAME, "update(KLMKey,boolean)", aKey);
		return aKey;
	}

        /**
         * Any type string other than exactly "NAME" or "UUID", including null, falls back to a
         * name lookup. For example, "UUID" calls lookupByUuid(name), while "uuid" or "" search by
         * name, because valueOf is case-sensitive.
         */
        public KLMKey lookup(String name, String type) throws TklmDataStoreException {
                LOOKUP_TYPE lookupType = KmipEntityInterface.LOOKUP_TYPE.NAME;
                try {
                    // valueOf throws for an unknown or null string, and swallowing that exception
                    // leaves the NAME default in place.
                    lookupType = KmipEntityInterface.LOOKUP_TYPE.valueOf(type);
                } catch(Exception e) {
                }

                if(lookupType == KmipEntityInterface.LOOKUP_TYPE.NAME) {
                        return lookupByName(name);
                } else {
                        return lookupByUuid(name);
                }
        }

	/**
	 * A null name, an unknown name, or a name that resolves to a UUID without the KEY prefix all
	 * give null.
	 */
	public KLMKey lookupByName(String name) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByName(String)", new Object[]{name});
	    if( name == null ) {
	    	return null;
	    }
	    KLMKey theKey = null;
	    String uuid = lookupUuid(name);
	    if( uuid != null ) {
	    	// Calls KmipKeySearch directly, because uuid is already known to be non-null here.
	    	theKey = KmipKeySearch.getInstance().lookupByUuid(uuid);
	    }
	    debug.exit("klmstoreapi", CLASS_NAME, "lookupByName(String)", theKey );
	    return theKey;
	}	
	
	public KLMKey lookupByUuid(String uuid) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", new Object[]{uuid});
	    if( uuid == null ) {
	    	return null;
	    }
	    KLMKey theKey = KmipKeySearch.getInstance().lookupByUuid(uuid);	    
	    debug.exit("klmstoreapi", CLASS_NAME, "lookupByUuid(String)", theKey );
	    return theKey;
	}
	
	/**
	 * The text-name search result is kept only when it starts with KEY, so a name whose UUID has
	 * any other prefix gives null here.
	 */
	public String lookupUuid(String name) throws TklmDataStoreException {
		debug.entry("klmstoreapi", CLASS_NAME, "lookupUuid(String)", new Object[]{name});
		String uuid = ObjectNameSearch.getInstance().lookupByTextName(name);
		if( uuid != null && !uuid.startsWith("KEY") )
			uuid = null;
	    debug.exit("klmstoreapi", CLASS_NAME, "lookupUuid(String)", uuid );
		return uuid;
	}
	
	
	/**
	 * process keeps adding to the same KLMKey across calls, because the key is created only while
	 * it is still null.
	 */
	static class SortAttributes {
		
		private KLMKey key;
		/**
		 * Holds only the most recent unrecognised attribute. Earlier ones are overwritten, and it
		 * stays null when every attribute is recognised.
		 */
		private Attribute invalidAttr;
		
		public SortAttributes() {
		
		}

		/**
		 * Dispatches on the attribute name and casts each attribute to the class that name
		 * implies, so an attribute whose name and class disagree throws ClassCastException. A null
		 * array, a null element or a null attribute name throws NullPointerException.
		 */
		void process(Attribute[] attrs ) {
			if( key == null ) { key = new KLMKey(); }
			
			for( int idx = 0; idx < attrs.length; idx++ ) {
				String attrName = attrs[idx].getAttributeName();
				
				if( attrName.equals(Attribute.Types.NAME.getName()) ) {
					key.addName((Name) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName()) ) {
					key.setAlgorithm((Algorithm) attrs[idx]);;
				}
				else if( attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName()) ) {
					key.setLength((Length) attrs[idx]);;
				}
				else if( attrName.equals(Attribute.Types.OBJECT_GROUP.getName()) ) {
					key.addObjectGroup((ObjectGroup) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.LINK.getName()) ) {
					key.addLink((Link) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.NAME.getName()) ) {
					key.addName((Name) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.CUSTOMCLIENT.getName()) ||
						 attrName.equals(Attribute.Types.CUSTOMSERVER.getName()) ) {
					key.addCustom((Custom) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.DIGEST.getName()) ) {
					key.addDigest((Digest) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName()) ) {
					key.addApplicationSpecificInformation((ApplicationSpecificInformation) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName()) ) {
					key.setContactInformation((ContactInformation) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName()) ) {
					key.addParameters((Parameters) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.OPERATION_POLICY_NAME.getName()) ) {
					key.setOperationPolicyName((OperationPolicyName) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName()) ) {
					key.setUsageMask((UsageMask) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.USAGE_LIMITS.getName()) ) {
					key.setUsageLimits((UsageLimits) attrs[idx]);
				}			
				else if( attrName.equals(Attribute.Types.INITIAL_DATE.getName()) ) {
					key.setInitial((Initial) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.ORIGINAL_CREATION_DATE.getName()) ) {
					key.setOriginalCreation((OriginalCreation) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.ACTIVATION_DATE.getName()) ) {
					key.setActivation((Activation) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.PROCESS_START_DATE.getName()) ) {
					key.setProcessStart((ProcessStart) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName()) ) {
					key.setProtectStop((ProtectStop) attrs[idx]);
				}
				else if( attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName()) ) {
					key.setDeactivation((Deactivation) attrs[idx]);
				}
				else if( attrName.startsWith("x-") || attrName.startsWith("y-") ) {
					key.addCustom((Custom) attrs[idx]);
				}
				else {
					this.invalidAttr = attrs[idx];			
				}
			}
			
		}
		
		/**
		 * Returns null until process has run at least once.
		 */
		KLMKey getKey() {
			return key;
		}
		
		Attribute getInvalidAttribute() {
			return invalidAttr;
		}
	}
	
}
