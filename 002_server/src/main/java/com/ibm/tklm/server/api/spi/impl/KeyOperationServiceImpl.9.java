package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidKeyGroupNameException;
import com.ibm.tklm.common.exception.kmip.ItemTooLargeException;
import com.ibm.tklm.common.kmip.keys.SecretDataSecretKey;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMGroup.GROUP_TYPE;
import com.ibm.tklm.common.vobjects.KLMGroup.MEMBER_TYPE;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.KeyValuePresentSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameType;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName.OperationPolicyNameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm.AlgorithmValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length.LengthValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AliasHelper;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

import javax.crypto.SecretKey;

public class KeyOperationServiceImpl extends KeyOperationServiceSpi  {

	private DataStoreLocal store = null;

	private KMIPDataStoreLocal kmipStore = null;

	// Debug tool
	private static String className = KeyOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	
	private static final APIUtil util = new APIUtil();
	private AuthorizationService authService = null;
	
	private static final String GENERIC_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
	
	/**
	 * Builds, validates and stores a KMIP object for either Create (usageEntry is CREATE) or
	 * Register (any other usageEntry). Key types get a generated UUID, a chosen alias and optional
	 * key group membership. Secret data gets its own generated UUID and alias. The object returned
	 * is the one the data store produces.
	 */
	private KMIPObject createRegisterCryptoObject(KLMUserSession userSession, Object key,
			int keyFormatType, Attribute[] attrs,
			Name[] templateNames, KLMKeyStore keyStore,
			String alias, int usageEntry, ObjectTypes keyType,
			ArrayList<Attribute> attributes, byte[] secretKeyDigest) throws KLMException {
			
			SecretKey secretKey = null;
			SecretDataSecretKey secretData = null;
			byte[] encryptedSecretKey = null;
			
		debug.entry("klmapi", className,
				"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
				(Object[])attrs);

		// The alias is required for every object type, even though key types later replace it with
		// the one from chooseAnAlias. The failure is audited before it is thrown.
		if (alias == null) {
			KLMException e = new KLMException("CTGKM0514E");
			APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
					keyStore.toString(), e);
			throw e;
		}
		
		boolean isGroup = false;
		String keygroupName = null;
		KLMKeyGroup keyGroup = null;
		KLMDeviceType deviceType = null;
		
		if (keyType == ObjectTypes.PRIVATE_KEY
				|| keyType == ObjectTypes.PUBLIC_KEY
				|| keyType == ObjectTypes.SYMMETRIC_KEY) {
			keygroupName = KmipApiUtil.getKeyGroupName(attrs,  (KMIPUserSession)userSession);
			debug.trace("klmapi", className,
					"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
					"KeygroupName= "+ keygroupName);
			
			// isGroup is set here and only becomes true when a key group name was supplied.
			if (isGroup = (keygroupName != null)) {
				KLMKeyGroup newG = new KLMKeyGroup();
				newG.setType(GROUP_TYPE.KEY.getGroupType());
				newG.setGroupName(keygroupName);
				KLMDeviceType dT =  ServiceFactory.getDeviceService().lookupDeviceType(userSession, ((DeviceMetadata) userSession.getCreds()).getDeviceGroup());
				if(dT == null ){
					// When the session's device group has no device type, -1 is used as the
					// group's device type for the lookup.
					newG.setDeviceType(-1);
				} else {
					newG.setDeviceType(dT.getInstanceId());
				}
				keyGroup = (KLMKeyGroup) ServiceFactory.getGroupService().getGroup(userSession, newG);
				if ((keyGroup == null)) {
					InvalidKeyGroupNameException e1 = new InvalidKeyGroupNameException(
							keygroupName);
					throw e1;
				}

				// Registering a key without key material into a key group is rejected.
				if (usageEntry == OperationType.REGISTER.ordinal() && key == null && isGroup) {
					InvalidFieldException e1 = new InvalidFieldException(
							"CTGKM1562E");
					throw e1;
				}				
			}
			// deviceType is set only for private, public and symmetric keys. Its later uses are
			// guarded by the same type check.
			deviceType = APIUtil.validateSecretKeyUsage(alias);
		}
		APIUtil.SetAndList templateAttrs = util.combineTemplatesAttrs(templateNames, attrs);
		
		TreeSet attrSet = templateAttrs.getTreeSet();
		
		KmipApiUtil.checkAllowedAttributes(AttributeChecker.getAllowedAttributesList(usageEntry, keyType.ordinal()), attrSet, usageEntry, userSession);
		
		// When the caller gave no Fresh simulation attribute, it defaults to true. The name is
		// also added to the set so that both views stay in step.
		if(!attrSet.contains(Attribute.Types.FRESH_SIMULATION.getName())) {
			templateAttrs.getList().add(new FreshSimulation(true));
			templateAttrs.getSet().add(Attribute.Types.FRESH_SIMULATION.getName());
		}

		// A Register with no key value marks the object as having no key value present, unless the
		// caller set that attribute explicitly.
		if ((keyType == ObjectTypes.PRIVATE_KEY
				|| keyType == ObjectTypes.SECRET_DATA
				|| keyType == ObjectTypes.PUBLIC_KEY || keyType == ObjectTypes.SYMMETRIC_KEY)
				&& !attrSet.contains(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName()) 
				&& key == null && usageEntry == OperationType.REGISTER.ordinal()) {								
			templateAttrs.getList().add(new KeyValuePresentSimulation(false));
			templateAttrs.getSet().add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		}
		
		KMIPObject object = KmipApiUtil.processKmipObject(keyType.ordinal(),
				templateAttrs.getList().toArray(new Attribute[0]));
			
		debug.trace("klmapi", className,
				"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
				"starting object"+object);
		
		KmipApiUtil.setValidatedActivationDate(object);
		
		KmipApiUtil.validateReservedChars(object.getNames());
		KmipApiUtil.validateReservedChars(object.getObjectGroups());
		
		
		Object userCreds = null;
		if (userSession != null) {
			userCreds = userSession.getCreds();
		}
		// An owner is recorded only when the session credentials are a plain String.
		if(userCreds instanceof String){
			object.setOwner((String)userCreds);
		}

		// Any usageEntry other than CREATE is checked as a Register permission.
		KLMOperation op = usageEntry == OperationType.CREATE.ordinal() ? KLMOperation.KMIP_Create : KLMOperation.KMIP_Register;		
		if (keyType == ObjectTypes.PRIVATE_KEY
				|| keyType == ObjectTypes.PUBLIC_KEY || keyType == ObjectTypes.SYMMETRIC_KEY) {			
			((KLMKey)object).setDeviceType(deviceType.getInstanceId());			
		}
		
		authService.checkPermission(userSession, op, new KMIPResourceObject(
				object));

		// Keys must carry a usage mask. This is checked only after the permission check has
		// passed.
		if ((keyType == ObjectTypes.PRIVATE_KEY ||
				keyType == ObjectTypes.PUBLIC_KEY || keyType == ObjectTypes.SYMMETRIC_KEY) && object.getUsageMask() == null) {
			throw new InvalidFieldException("CTGKM1538E");
		}
		
		Algorithm algorithm = object.getAlgorithm2();
		Length length = object.getLength2();
		UsageLimits ul = object.getUsageLimits();
		if (ul != null) {
			UsageLimits.UsageLimitsValue ulv = (UsageLimits.UsageLimitsValue) ul.getValue();
			// A new object starts with its full usage allowance, so the current count is reset to
			// the total.
			ulv.setCurrent(ulv.getTotal());
			object.setUsageLimits(new UsageLimits(ulv));
		}

		KLMKeyStore kls = APIUtil.getKeyStore(store, keyStore);			
		
		if (kls == null) {
			throw new KLMException("CTGKM0558E", new Object[] { kls });
		}		
		// The same instant is used for both the Initial date and the Original Creation date, so on
		// Create the two always match.
		Date d = new Date();
		object.setInitial(new Initial(d));
		
		if (usageEntry == OperationType.CREATE.ordinal()) {
			object.setOriginalCreation(new OriginalCreation(d));
			
			// With no algorithm given, Create defaults to AES. Defaulted attributes are appended
			// to the caller's list so the response can report them.
			if (algorithm == null) {
				// set default AES
				algorithm = new Algorithm(new AlgorithmValue(
						AlgorithmType.AES.ordinal()));
				object.setAlgorithm(algorithm);
				if (attributes != null) {
					attributes.add(algorithm);
				}
			}
			
			AlgorithmValue av = (AlgorithmValue) algorithm.getValue();
			// Create only generates Triple DES or AES keys. Any other algorithm is rejected.
			if (AlgorithmType.TRIPLE_DES.name().equals(av.getValue()) || AlgorithmType.AES.name().equals(av.getValue())) {
					
			} else {
				throw new InvalidFieldException("CTGKM1539E", new Object[] {av.getValue()});
			}
			
			//check length
			LengthValue lengthValue = null;
			if (length != null) {
				lengthValue = (LengthValue)length.getValue();
				if(AlgorithmType.TRIPLE_DES.name().equals(av.getValue())) {
					// Triple DES accepts only 168 bits, and AES accepts only 128, 192 or 256.
					if (lengthValue.getValue() != 168) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				} else if (AlgorithmType.AES.name().equals(av.getValue())) {
					if (lengthValue.getValue() != 128 && lengthValue.getValue() != 192 && lengthValue.getValue() != 256) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				}
			} else {
				//set default length
				if (AlgorithmType.TRIPLE_DES.name().equals(av.getValue())) {
					// The configured default lengths go through the same checks as lengths
					// supplied by the caller.
					int defaultAlgorithmLength = KmipApiUtil.getDefaultTripleDESAlgorithmLength();
					lengthValue = new LengthValue(defaultAlgorithmLength);
					if (lengthValue.getValue() != 168) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				} else if (AlgorithmType.AES.name().equals(av.getValue())) {
					int defaultAlgorithmLength = KmipApiUtil.getDefaultAESAlgorithmLength();
					lengthValue = new LengthValue(defaultAlgorithmLength);
					if (lengthValue.getValue() != 128 && lengthValue.getValue() != 192 && lengthValue.getValue() != 256) {
						throw new InvalidFieldException("CTGKM1540E", new Object[] {lengthValue.getValue(), av.getValue()});
					}
				}
				
				length = new Length(lengthValue);
				object.setLength(length);
				if (attributes != null) {
					attributes.add(length);
				}
			}
			// Exactly one key is generated, using the resolved algorithm and length for the key
			// store.
			SecretKey[] secretKeys = doGenBatchSecretKey(1, av.getValue(), lengthValue.getValue(), kls);
			secretKey = secretKeys[0];
			
		} else {
			if (key != null) {
				if(key instanceof SecretKey){
					secretKey = (SecretKey)key;
					if (secretKey instanceof SecretDataSecretKey){
						secretData = (SecretDataSecretKey)secretKey;
					}
				} else {
					InvalidFieldException inv = new InvalidFieldException("CTGKM1541E");
					throw inv;
				}
				// The encoded copy of the key is zeroed in the finally block, whether validation
				// passes or throws.
				try {
					encryptedSecretKey = ((SecretKey) key).getEncoded();
					// Encoded key material larger than 8192 bytes is rejected.
					if(encryptedSecretKey.length > 8192){
						ItemTooLargeException ite = new ItemTooLargeException(new Object[]{keyType.name()});
						throw ite;
					}
					if(keyType == ObjectTypes.SYMMETRIC_KEY){
						AlgorithmValue av = (AlgorithmValue) algorithm.getValue();
						// Registered symmetric keys must also be Triple DES or AES.
						if (AlgorithmType.TRIPLE_DES.name().equals(av.getValue()) || AlgorithmType.AES.name().equals(av.getValue())) {
								
						} else {
							throw new InvalidFieldException("CTGKM1539E", new Object[] {av.getValue()});
						}
						
						if (length == null) {
							// With no length supplied, the length is derived from the byte count.
							// For example, 32 bytes << 3 = 256 bits.
							int length_in_bits = encryptedSecretKey.length << 3;
							length = new Length(new LengthValue(length_in_bits));
							object.setLength(length);
							if (attributes != null) {
								attributes.add(length);
							}
						}
					}
				}
				finally {
					if (encryptedSecretKey != null) {
						// Zero out the value before throwing it away
						Arrays.fill(encryptedSecretKey, (byte) 0);
					}
				}
			}
		}
		
		String kmipAliasName  = null;
		debug.trace("KLMLOCKS", className, "createRegisterCryptoObject", "acquire backupRestoreReadLock lock");
		KLMLock.backupRestoreReadLock.tryLock();	
		// All store writes happen inside this try, so the backup and restore read lock is released
		// in the finally on every path.
		try{	
			if (keyType == ObjectTypes.SYMMETRIC_KEY || keyType == ObjectTypes.PRIVATE_KEY || keyType == ObjectTypes.PUBLIC_KEY ) {
				String uuid = UUIDFactory.getInstance().createUUID("KEY");

				KLMKey ktmpl = (KLMKey) object;
				ktmpl.setUUID(uuid);
				// A keyFormatType of -1 means no format was given. The default is RAW for
				// symmetric keys, PKCS8 for private keys and X509 for public keys.
				if (keyFormatType == -1) {
					if (keyType == ObjectTypes.SYMMETRIC_KEY) {
						keyFormatType = KeyFormat.RAW.ordinal();
					} else {
						if (keyType == ObjectTypes.PRIVATE_KEY) {
							keyFormatType = KeyFormat.PKCS8.ordinal();
						} else {
							keyFormatType = KeyFormat.X509.ordinal();
						}
					}
				}

				ktmpl.setKeyFormat(KeyFormat.values()[keyFormatType]);

				Name name = ktmpl.getNames();
				// From here on, the alias passed in is replaced by one derived from the object's
				// Name attribute.
				alias = chooseAnAlias(name, userSession, kls);

				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"object after choose alias" + ktmpl);

				// Aliases must be unique within a key store. A duplicate is audited as a
				// DuplicateNameException, then rethrown as InvalidFieldException with the same
				// message ID and tokens.
				KLMKey[] kk = store.lookupKeyByAlias(alias,
						kls.getKeyStoreName());
				boolean isDupName = false;
				if (kk != null && kk.length > 0) {
					isDupName = true;
				}
				if (isDupName) {
					DuplicateNameException e = new DuplicateNameException();
					e.setObjectName(alias);
					e.setObjectType(new KLMException("CTGKM0733I")
							.getLocalizedMessage());
					APIUtil.auditKeyMgmtEventFailure(this,
							"addKeyStoreEntry",
							alias, kls.getKeyStoreName(), e);
					throw new InvalidFieldException(e.getMessageID(), e.getTokens());
				}

				ktmpl.setAlias(alias);
				
				//key name
				if((deviceType.getBaseDeviceFamily() != BaseDeviceFamily.GENERIC.ordinal()) && (name == null)) {
					// create name attr based on the alias						
					Name _name = new Name(
							new NameValue(
									NameType.TEXT,
									alias));
					// Keys for non-generic device families that had no Name get one whose text is
					// the alias.
					ktmpl.addName(_name);
					if (attributes != null) {
						attributes.add(_name);
					}					
				}
				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"object after setting alias" + ktmpl);
				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"isGroup="+isGroup+" KeygroupName= "+ keygroupName);
				// A key belongs to at most one key group here, so the list holds a single UUID.
				if ((keygroupName != null) && isGroup) {
					ArrayList keyGroupIds = new ArrayList(1);
					keyGroupIds.add(keyGroup.getUuid());
					ktmpl.setKeyGroupIDs(keyGroupIds);
				}
				
				if (secretKey == null) {
					// A key without material is stored with the NO_KEY_MATERIAL marker instead of
					// a key store UUID.
					ktmpl.setKeyStoreUuid("NO_KEY_MATERIAL");
				} else {
					ktmpl.setKeyMaterial(secretKey);
					ktmpl.setKeyStoreUuid(kls.getKeyStoreUuid());
					APIUtil.recordDigest(secretKey, secretKeyDigest, ktmpl, attributes, kls);
				}
								
				if(userSession != null && userSession instanceof KMIPUserSession) {
					OperationPolicyName opName = ktmpl.getOperationPolicyName();										
					String name1 = null;
					if (opName != null) {
						name1 = ((OperationPolicyNameValue)opName.getValue()).getValue();
					}
					Object creds = userSession.getCreds();
					// The "default" operation policy is applied when none was given or it is
					// blank, and the session credentials are either a String or device metadata
					// whose device group matches the generic group, ignoring case.
					if( (name1==null || name1.trim().length() == 0) && ( creds instanceof String || 
							(creds instanceof DeviceMetadata && ((DeviceMetadata)creds).getDeviceGroup().equalsIgnoreCase(GENERIC_DEVICE_GROUP)))) {															
						ktmpl.setOperationPolicyName(new OperationPolicyName("default"));
						if (attributes != null) {
							attributes.add(new OperationPolicyName("default"));
						}
					}
				}
				
				object = kmipStore.createKey(ktmpl);
				debug.trace("klmapi", className,
						"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						"created key with uuid= "+ object.getUUID());
				// Group membership is added only after the key exists. If it fails, the key's
				// metadata and material are deleted, any cleanup error is ignored, and the
				// original message is rethrown as a KLMException.
				try {					
					if ((keygroupName != null) && isGroup) {						
						Collection<String> collMembers = new ArrayList<String>();
						collMembers.add(object.getUUID());						
						debug.trace("klmapi", className,
								"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
								"add key to the group "+keygroupName);
						store.addGroupMembers(collMembers, keyGroup.getUuid(), MEMBER_TYPE.KEY.getMemberType());
					}																		
				} catch (Exception ex) {
					// rollback in case of error 
					debug.trace("klmapi", className,
							"createRegisterCryptoObject(Key, Attribute[], String[], KLMKeyStore, String, int, ObjectTypes, Integer)",
						ex);
					try {
						store.deleteKeyMeta(object.getUUID());
						store.removeKeyMaterial(object.getUUID());
					} catch (Throwable t) {
					
					}
					throw new KLMException(ex.getLocalizedMessage());
				}
			} else { 
				String autoGenUUID = UUIDFactory.getInstance().createUUID("K_SEC_DATA");
				// Secret data uses an alias derived from its own generated UUID.
				kmipAliasName = AliasHelper.uuidStringToAlias(autoGenUUID);
				
				SecretData secretObj = (SecretData)object;
				
				//create klmkey to hold the keymaterial
				if (secretData != null) {										
					//set some values to the key
					KLMKey keyTmpl = new KLMKey();
					keyTmpl.setUUID(autoGenUUID);
					keyTmpl.setAlias(kmipAliasName);
					keyTmpl.setKeyMaterial(secretData);
					keyTmpl.setKeyStoreUuid(kls.getKeyStoreUuid());
				}
				
				secretObj.setUUID(autoGenUUID);						
				secretObj.setKeyStoreId(kls.getKeyStoreUuid());
				
				if (secretData != null) {
					secretObj.setAlias(kmipAliasName);
					secretObj.setType(secretData.getType());						
					APIUtil.recordDigest(secretData, null, secretObj, attributes, kls);
					// The encoded secret bytes are stored in the password field as a String built
					// with the platform default charset.
					secretObj.setKeyPassword(new String(secretData.getEncoded()));
					secretObj.setKeyValuePresent(true);
				} else {
					// Secret data registered without a value gets the NOT_AN_ALIAS alias and the
					// PASSWORD type, and is marked as having no key value present.
					secretObj.setAlias("NOT_AN_ALIAS");
					secretObj.setType(SecretData.Type.PASSWORD.ordinal());
					secretObj.setKeyValuePresent(false);
				}		
				object = (KMIPObject)kmipStore.registerSecretData((SecretData)secretObj);
			}
		}finally{
			debug.trace("KLMLOCKS", className, "createRegisterCryptoObject", "release backupRestoreReadLock lock");
			KLMLock.backupRestoreReadLock.unlock();
		}
		return object;
	}

	
}
