package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidMessageException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;

public class KeyOperationServiceImpl extends KeyOperationServiceSpi {
	private DataStoreLocal store = null;
	private KMIPDataStoreLocal kmipStore = null;
	private static String className = KeyOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static final APIUtil util = new APIUtil();
	private AuthorizationService authService = null;
	
    @Override
    public KLMKey create(KLMUserSession session, Attribute[] templateAttributes, Name[] templateNames, KLMKeyStore keyStore, String keyOwnerIn, ArrayList<Attribute> allKeyAttributes) throws KLMException
    {
    	final String methodName = "create(KLMUserSession, Attribute[], String[], KLMKeyStore, String)";
    	debug.entry("klmapi", className, methodName);
    	
    	// A create goes through the shared create/register path as a symmetric key, with the
    	// CREATE operation and no supplied material.
    	KLMKey key = (KLMKey)createRegisterCryptoObject(session, null, templateAttributes, templateNames, keyStore, keyOwnerIn, OperationType.CREATE.ordinal(), ObjectType.ObjectTypes.SYMMETRIC_KEY, allKeyAttributes, null);

    	debug.exit("klmapi", className, methodName);
    	return key;
    }
    
    @Override
    public KLMKey[] rekey(KLMUserSession session, KLMKey keyIn, Integer offsetIn, Name[] nameIn, 
    		Attribute[] templateAtr, ArrayList<Attribute> allClientAtrs, boolean offloaded) 
    		throws KMIPException {
        final String methodName = "rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)";

        debug.entry("klmapi", className, methodName);

        KLMKey[] ret = null;
        Iterator iter = null;
        KLMKey originalKey = keyIn;
        KLMKey newKey = new KLMKey();
		try {
			debug.trace("KLMLOCKS", className, "rekey", "acquire backupRestoreReadLock lock");
            // Acquire back up restore read lock
            KLMLock.backupRestoreReadLock.tryLock();

            // Verify in the input
            if (originalKey.getObjectType().getObjectType() == ObjectType.ObjectTypes.SYMMETRIC_KEY) {
            	
                KeyStoreServiceImpl kssi = new KeyStoreServiceImpl();
                KLMKeyStore keyStore = kssi.getKeyStoreByUuid(originalKey.getKeyStoreUuid());
                
                if (keyStore != null) {
                    // Permission is checked against the original key before any link inspection,
                    // merging or key generation.
                    authService.checkPermission(session, KLMOperation.KMIP_Rekey, new KMIPResourceObject(originalKey));

                    // Translate inputs
                    Link originalLink = originalKey.getLink();
                    if (originalLink != null) {
                        iter = originalLink.getIterator();
                        while (iter.hasNext()) {
                            IndexedAttributeValue iav = (IndexedAttributeValue) iter.next();
                            Link.LinkValue lv = (Link.LinkValue) iav.getAVI();
                            // A REPLACEMENT_OBJECT link means this key already has a successor. A
                            // second rekey is refused before anything is generated or stored.
                            if (lv.getLinkType() == LinkType.REPLACEMENT_OBJECT) {
                                debug.trace("klmapi", className, methodName, "bad input to rekey...object was already rekeyed");
                                throw new AuthorizationException();
                            }
                        }
                    }

                    debug.trace("klmapi", className, methodName, "Passed Link check");
                    
                    // Essentially we will build up a new key by merging attributes now
                    // two main sources are the original key and the new atrs
                    // rekey update all fields from above into the new reked key
                    rekeyMerge(newKey, originalKey);

                    Activation oldActivation = originalKey.getActivation();
                    // Names and template attributes are combined into one list before validation.
                    Attribute[] inputAttrs = util.combineTemplatesAttrs(nameIn, templateAtr).thisList.toArray(new Attribute[0]);
                    Date ad = null;
                    Activation activation = null;
                    Deactivation deactivation = null; 
                    ProcessStart processStart = null; 
                    ProtectStop protectStop = null;
                    
                    // Only the date attributes may be supplied for a rekey
                    for (int i = 0; i < inputAttrs.length; i++) {
                        if (inputAttrs[i] instanceof Activation) { // activation,
                            activation = (Activation) inputAttrs[i];
                        } else if (inputAttrs[i] instanceof Deactivation) { // deactivation
                            deactivation = (Deactivation) inputAttrs[i];
                        } else if (inputAttrs[i] instanceof ProcessStart) { // process
                            processStart = (ProcessStart) inputAttrs[i];
                        } else if (inputAttrs[i] instanceof ProtectStop) { // protect stop
                            protectStop = (ProtectStop) inputAttrs[i];
                        } else { // bad!
                            debug.trace("klmapi", className, methodName, "bad input...rekey with this illegal attribute..." + inputAttrs[i].getAttributeName());
                            throw new InvalidFieldException();
                        }
                    }
                    
                    // A single timestamp serves as Initial, OriginalCreation and the base for an
                    // offset, so all three agree exactly.
                    ad = new Date();
                    long millis2 = ad.getTime();
                    newKey.setInitial(new Initial(ad));
                    newKey.setOriginalCreation(new OriginalCreation(ad));

                    // Use OFFSET to figure out the other attributes or use the
                    // provided values
                    if (offsetIn != null) {
                        // bad input - offset and other attributes
                        String message = "";
                        if (activation != null) {
                            message += (Attribute.Types.ACTIVATION_DATE + " ");
                        }
                        if (deactivation != null) {
                            message += (Attribute.Types.DEACTIVATION_DATE + " ");
                        }
                        if (processStart != null) {
                            message += (Attribute.Types.PROCESS_START_DATE + " ");
                        }
                        if (protectStop != null) {
                            message += (Attribute.Types.PROTECT_STOP_DATE + " ");
                        }
                        // An offset and explicit date attributes exclude each other. Every
                        // conflicting date type is listed in the trace before the request is
                        // rejected with InvalidMessageException.
                        if (!"".equals(message)) {
                            debug.trace("klmapi", className, methodName, "bad input...rekey with offset AND these attributes..." + message);
                            throw new InvalidMessageException();
                        }

                        // offset
                        if (oldActivation == null) {
                            // bad input - ACTIVATION is needed if OFFSET is in
                            // use
                            debug.trace("klmapi", className, methodName, "bad input...rekey with offset, but original key did NOT have an ActivationDate");
                            throw new IllegalOperationException();
                        }

                        long oldActivationMillis = ((AttributeDate.AttributeDateValue) oldActivation.getValue())
                                .getDate().getTime();
                        // The offset is added straight to the current time in milliseconds, and
                        // the new activation is shifted from the old one by deltaMillis. For
                        // example, with old activation 1,000,000, now 5,000,000 and offset 60,000,
                        // the new activation is 5,060,000 and deltaMillis is 4,060,000.
                        long newActivationTime = millis2 + offsetIn.intValue(); // new
                                                                                // date

                        long deltaMillis = newActivationTime - oldActivationMillis;
                        activation = new Activation(new Date(newActivationTime));
                        newKey.setActivation(activation);

                        // for the other ADs, how far are they from their old??
                        // then we can add that same diff to the new AD
                        ProcessStart originalProcessStart = originalKey.getProcessStart();
                        if (originalProcessStart != null) {
                            Date originalProcessStartDate = ((AttributeDate.AttributeDateValue) originalProcessStart.getValue()).getDate();
                            long oldProcessStartTime = originalProcessStartDate.getTime();
                            long newProcessStartTime = oldProcessStartTime + deltaMillis;
                            processStart = new ProcessStart(new Date(newProcessStartTime));
                            newKey.setProcessStart(processStart);
                        }

                        ProtectStop originalProtectStop = originalKey.getProtectStop();
                        if (originalProtectStop != null) {
                            Date originalProtectStopDate = ((AttributeDate.AttributeDateValue) originalProtectStop.getValue()).getDate();
                            long oldProtectStopTime = originalProtectStopDate.getTime();
                            long newProtectStopTime = oldProtectStopTime + deltaMillis;
                            protectStop = new ProtectStop(new Date(newProtectStopTime));
                            newKey.setProtectStop(protectStop);
                        }

                        Deactivation originalDeactivation = originalKey.getDeactivation();
                        if (originalDeactivation != null) {
                            Date originalDeactivationDate = ((AttributeDate.AttributeDateValue) originalDeactivation.getValue()).getDate();
                            long oldDeactivationTime = originalDeactivationDate.getTime();
                            long newDeactivationTime = oldDeactivationTime + deltaMillis;
                            deactivation = new Deactivation(new Date(newDeactivationTime));
                            newKey.setDeactivation(deactivation);
                        }

                    }
                    else { 
	            		// Without an offset, each date missing from the input is inherited
	            		// unchanged from the original key. It stays null if the original had none.
	            		if (activation == null) {
	            			activation = oldActivation;
	            		}
	            		newKey.setActivation(activation);
                    	
                    	if (deactivation == null) {
                    		deactivation = originalKey.getDeactivation();
                    	}
                    	newKey.setDeactivation(deactivation);
                    	
                    	if (processStart == null) {
                    		processStart = originalKey.getProcessStart();
                    	}
                    	newKey.setProcessStart(processStart);
              
                    	if (protectStop == null) {
                    		protectStop = originalKey.getProtectStop();
                    	}
                    	newKey.setProtectStop(protectStop);
                    }

                    // to proceed we need to set the new key with the following:
                    newKey.setUUID(UUIDFactory.getInstance().createUUID("KEY"));
                    newKey.setUniqueIdentifier(new UniqueIdentifier(newKey.getUUID()));

                    // if original KLMKey's keymaterial is null, don't regenerate keymaterial.
                    if (originalKey.getKeyMaterial() == null) {
                    	newKey.setKeyStoreUuid("NO_KEY_MATERIAL");
                    } else {
	                    // Generate new key material for the rekeyed key
	                    // instead of reusing the one from the original
	                    SecretKey rekeyedKeyMaterial = doGenBatchSecretKey(1, originalKey.getAlgorithm(), originalKey.getLength(), keyStore)[0];
	
	                    newKey.setKeyMaterial(rekeyedKeyMaterial);
	
	    				// The digest is recorded only after the new material is in place on
	    				// newKey.
	    				APIUtil.recordDigest(rekeyedKeyMaterial, null, newKey, allClientAtrs, keyStore);

	                    // No Name is passed, so the alias always comes from the random-alias loop.
	                    // It is checked against this keystore only.
	                    String alias = chooseAnAlias(null, session, keyStore);
	                    newKey.setAlias(alias);
	                    debug.trace("klmapi", className, methodName, "key with uuid= " + newKey.getUUID()+ " will have alias = " + newKey.getAlias());
                    }
                    
                    // update original Key and add replacement link and save in database
                    // will also add link for parent key (newKey)
                    ret = kmipStore.reKey(new KLMKey[] { originalKey, newKey }, offloaded);
                    debug.trace("klmapi", className, methodName, "key with uuid= " + originalKey.getUUID()  + " rekeyed with uuid= " + newKey.getUUID());
                }
                else {
                    debug.trace("klmapi", className, methodName, "couldn't find a keystore reference in the input KLMKey");
                    throw new KLMException("CTGKM0558E", new Object[] {keyStore});
                }
            }
            else {
                debug.trace("klmapi", className, methodName, "bad input to rekey...object isn't a SYMMETRIC_KEY");
                // A non-symmetric object is refused with AuthorizationException rather than a
                // field error.
                throw new AuthorizationException();
            }

        } catch (KLMException e) {
            debug.trace("klmapi", className, methodName, e);
            if (e instanceof KMIPException) 
            	throw (KMIPException)e;
            else if (e instanceof KLMAuthorizationException) {
            	KLMAuthorizationException e2 = (KLMAuthorizationException)e;
            	throw new AuthorizationException(e2.getMessageID(), e2.getTokens());
            }
            else if (e instanceof DuplicateNameException) {
            	throw new InvalidFieldException(e.getMessageID(), e.getTokens());
            }
            else if (e instanceof TooManyValuesException) {
            	throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(e.getMessageID(), e.getTokens());
            }
            else {
            	throw new GeneralFailureException(e.getMessageID(), e.getTokens());
            }
        } finally {
            // Release back up restore read lock
            debug.trace("KLMLOCKS", className, "rekey", "release backupRestoreReadLock lock");
            // Runs on every exit path, including every exception thrown above.
            KLMLock.backupRestoreReadLock.unlock();
        }

        debug.exit("klmapi", className, methodName);
        return ret;
    }
    
    /**
     * Builds a partial key holding only the links, the usage limits if present, the UUID and the
     * version of the given key.
     */
    private KLMKey rekeyUpdate(KLMKey rekeyed) {
    	KLMKey retVal = new KLMKey();
    	retVal.addLink(rekeyed.getLink());
    	
    	// reinsert the usage limits object if not null else skip it
    	UsageLimits usageLimits = rekeyed.getUsageLimits();
        if (usageLimits != null) {
        	retVal.setUsageLimits(usageLimits);
        }
        
    	// unique id for the UPDATED parent after a rekey
    	retVal.setUUID(rekeyed.getUUID());
    	retVal.setVersion(rekeyed.getVersion());
    	return retVal;
    }
    
    /**
     * 
     * @param destination keys in this param get merged with the keys of the source param
     * @param source input which could be of object types PublicKey, PrivateKey or SecretKey
     */
    private void rekeyMerge(KLMKey destination, KLMKey source) {

    	// Simple strings, etc. Basically the easy / simple attributes
        destination.setUsageMask(source.getUsageMask());
        // Dates, UUID, key material and alias are not copied here. The caller sets them on the
        // destination afterwards.
        destination.setAlgorithm(source.getAlgorithm());
        destination.setLength(source.getLength());
        destination.setObjectType(source.getObjectType());

        // complex attrs
        ApplicationSpecificInformation af = source.getApplicationSpecificInformation();
        if (af != null) {
            destination.addApplicationSpecificInformation(af);
        }

        // Customs are added one at a time, so entries already on the destination are kept.
        HashMap<String, Custom> customs = source.getCustoms();
        if (customs != null) {
            Iterator<Custom> cs = customs.values().iterator();
            while (cs.hasNext()) {
                destination.addCustom(cs.next());
            }
        }

        ObjectGroup og = source.getObjectGroups();
        if (og != null) {
            destination.addObjectGroup(og);
        }

        Parameters p = source.getParameters();
        if (p != null) {
            destination.addParameters(p);
        }

        // misc extra KLMKey fields
        destination.setOwner(source.getOwner());
        Collection keyGroupIDs = source.getKeyGroupIDs();
        if (keyGroupIDs != null) {
            destination.setKeyGroupIDs(keyGroupIDs);
        }
        destination.setPassword(source.getPassword());
        destination.setFresh(source.getFreshYesNo());
        destination.setKeyStoreNames(source.getKeyStoreNames());
        destination.setKeyStoreUuids(source.getKeyStoreUuids());
    }
    
    /**
     * Picks an alias that is not yet used in the keystore. The first value of the given Name is
     * tried first, then random aliases. Every collision is audited as a failure.
     */
    private String chooseAnAlias(Name name, KLMUserSession klmus, KLMKeyStore keyStore) throws KLMException {
        String methodName = "chooseAnAlias";
        String candidateAlias = null;
        DuplicateNameException dne = null;
        int attempt = 1;
        if (name != null) {
            Iterator iter = name.getIterator();
            // Only the first Name value is used, and the Name must hold at least one value.
            IndexedAttributeValue iav = (IndexedAttributeValue) iter.next();
            Name.NameValue nv = (Name.NameValue) iav.getAVI();
            String nameValue = nv.getName();
            candidateAlias = nameValue;
            //See if the alias is in use now
            KLMKey[] keys = store.lookupKeyByAlias(candidateAlias, keyStore.getKeyStoreName());
            boolean isDupNameUsed = (keys != null && keys.length > 0);
            if (isDupNameUsed) {
            	debug.trace("klmapi", className, methodName, "alias from Name "+candidateAlias+" in use already");
                dne = createDNEAndAudit(candidateAlias, keyStore);
                candidateAlias = null;
            }
            // Good - let the alias be the name unless we exit the loop and this is null
        }

        // If a good alias was not found from the Name, keep trying random aliases until one is free
        while (candidateAlias == null) {
            candidateAlias = AliasHelper.klmUserSessionToKeyAlias(klmus, null);
            KLMKey[] keys = store.lookupKeyByAlias(candidateAlias, keyStore.getKeyStoreName());
            boolean isAliasInUse = (keys != null && keys.length > 0);
            if (isAliasInUse) {
            	debug.trace("klmapi", className, methodName, "random alias "+candidateAlias+" in use already");
                DuplicateNameException dneTryAgain = createDNEAndAudit(candidateAlias, keyStore);
                // The first collision is kept, so any error reports the earliest duplicate, such
                // as the requested Name.
                if (dne == null) {
                    dne = dneTryAgain;
                }
                candidateAlias = null; // try again
            } else {
                break; // out of this while loop
            }
        }

        if (candidateAlias == null) { 
            // must have failed
            throw new InvalidFieldException(dne.getMessageID(), dne.getTokens());
        }

        // alias is good to go...
        return candidateAlias;
    }
    
    /**
     * Audits an addKeyStoreEntry failure for the colliding alias. It is called once per collision,
     * including random retries.
     */
    private DuplicateNameException createDNEAndAudit(String alias, KLMKeyStore keystore) {
        DuplicateNameException d = new DuplicateNameException();
        d.setObjectName(alias);
        KLMException e = new KLMException("CTGKM0733I");
        d.setObjectType(e.getLocalizedMessage());

        APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", alias, keystore.getKeyStoreName(), d);
        return d;
    }
    
    @Override
    public void releaseKeys(KLMUserSession klmus) throws KLMException
    {
    	debug.entry("klmapi",className, "releaseKeys(KLMUserSession)" );
    	// A null session skips the permission check entirely.
    	if (klmus != null) {
    		debug.trace("klmapi",className, "releaseKeys(KLMUserSession)" ,"Cheking if the user is permitted to do the operation of the ReleaseKeys.");
    		authService.checkPermission(klmus, KLMOperation.Key_Release, null);
    	}
    	debug.trace("klmapi",className, "releaseKeys(KLMUserSession)" ,"Release the keys.");
    	// The release date is set to the last backup date. Without any backup, CTGKM1307E is
    	// thrown and no config is changed.
    	Date lastBackUpDate = store.getLastBackupDate();
    	if (lastBackUpDate != null) {
    		debug.trace("klmapi",className, "releaseKeys(KLMUserSession)" ,"Set the release date.");
    		ConfigServiceImpl csi = new ConfigServiceImpl();
    		csi.updateConfig("release.date", lastBackUpDate);
    	} else {
    		debug.exit("klmapi",className, "releaseKeys(KLMUserSession)");
    		throw new KLMException("CTGKM1307E");
    	}
        debug.exit("klmapi",className, "releaseKeys(KLMUserSession)");
    }
    
    @Override
    public java.util.List getKeysInStore(KLMUserSession klmus, String keyAliasPattern, String keyTypeIn, Integer keyStateIn, 
    		String keyStoreNameIn, int numberToSkip, int maxReturned, String clientVisibleDeviceTypeName) throws KLMException
    {
    	String methodName = "getKeysInStore";
    	
    	debug.entry("klmapi",className, methodName+" key type=" + keyTypeIn + ", key state=" + keyStateIn
    			+ ", prefix=" + keyStoreNameIn + "offSet=" + numberToSkip + "numOfKeys=" + maxReturned 
    			+ " device type=" + clientVisibleDeviceTypeName);
    	int[] kmipStates = null;
    	// A null or negative state means no state filter.
    	if (keyStateIn != null && keyStateIn > -1) {
    		kmipStates = new int[1];
    		kmipStates[0] = keyStateIn;
    	}
    	String[] klmObjectTypes = null;
    	Collection<String> accessibleDeviceTypes = new ArrayList<String>();
    	// A named device type is checked directly and throws when it is not permitted. Otherwise
    	// the search is limited to the device types the session may list.
    	if (clientVisibleDeviceTypeName != null) {
    		KLMDeviceType klmDeviceType = new KLMDeviceType();
    		klmDeviceType.setName(clientVisibleDeviceTypeName);
    		KLMDeviceTypeObject khto = new KLMDeviceTypeObject(klmDeviceType);
    		authService.checkPermission(klmus, KLMOperation.Key_List, khto);
    		accessibleDeviceTypes.add(clientVisibleDeviceTypeName);
    	}
    	else {
    		Collection<KLMDeviceTypeObject> accessibleDeviceTypeObjects = authService.getAccessibleResources(klmus, KLMOperation.Key_List);
    		// Returns null, not an empty list, when no device type is accessible, so callers must
    		// handle null.
    		if (accessibleDeviceTypeObjects == null || accessibleDeviceTypeObjects.isEmpty()) {
    			return null;
    		}
    		else {
    			for(KLMDeviceTypeObject o : accessibleDeviceTypeObjects)
    				accessibleDeviceTypes.add(o.getDeviceType().getName());
    		}
    	}
		
    	// Zero results requested returns an empty list only after the permission checks, so an
    	// unauthorized caller still fails first.
    	if (maxReturned == 0) {
    		return new ArrayList(0);
    	}
    	
    	// Only secretkey and privatekey are accepted, case-insensitively. A null type searches all
    	// object types, and any other value throws CTGKM0742E.
    	if (keyTypeIn != null) {
    		if (keyTypeIn.equalsIgnoreCase("secretkey")) {
    			klmObjectTypes = new String[1];
    			klmObjectTypes[0] = ObjectType.ObjectTypes.SYMMETRIC_KEY.name();
    		}
    		else if (keyTypeIn.equalsIgnoreCase("privatekey")) {
    			klmObjectTypes = new String[1];
    			klmObjectTypes[0] = ObjectType.ObjectTypes.PRIVATE_KEY.name();
    		}
    		else {
    			throw new KLMException("CTGKM0742E", new Object[] {keyTypeIn});
    		}
    	}
    	List manifests;
    	
    	//Convert accessible device type names to deviceTypeList
        Collection deviceTypeList = APIUtil.getDeviceTypeList(accessibleDeviceTypes);
        debug.trace("klmapi", className, "getKeysInStore(KLMUserSession, String, String, String, String, String)", "accessible keys' device types are" + deviceTypeList);
        String[] accessibleDeviceType = (String[])deviceTypeList.toArray(new String[0]);

    	manifests = store.searchKeysInKeyStoreUsingAliasPattern(keyAliasPattern, keyStoreNameIn, kmipStates, klmObjectTypes, numberToSkip, maxReturned, accessibleDeviceType);
    	
    	debug.exit("klmapi",className, methodName);
    	return manifests;
    }
}
