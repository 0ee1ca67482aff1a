/*
 * Creates and rekeys asymmetric key pairs on the key server, storing each pair as two linked key
 * objects. createKeyPair builds private and public key objects from shared template attributes and
 * overlays per-key attributes. It then resolves key groups, validates and authorizes each half,
 * and generates material with a JCA KeyPairGenerator before storing both keys in one data-store
 * call. rekey loads an existing private key and its linked public key as the server subject and
 * rejects keys that already carry a replacement link. It builds new keys from the old ones plus
 * the rekey attributes and writes old and new keys together while holding the backup/restore read
 * lock. findKeyLength and findAlgorithm reconcile the two halves, defaulting to 2048 and RSA.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalCharacterException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidKeyGroupNameException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.KeyPairOperationServiceSpi;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.security.auth.Subject;

public class KeyPairOperationServiceImpl extends KeyPairOperationServiceSpi {
    /**
     * Instance helper; both public operations call its combineTemplatesAttrs to merge template
     * names and attributes into one attribute list.
     */
    protected APIUtil util = new APIUtil();

    /**
     * Used by rekey inside privileged actions to load the existing keys together with their key
     * material.
     */
    protected KeyOperationService keyService;

    /* DAO interface to KMIP datastore */
    protected KMIPDataStoreLocal kds;

    /**
     * Used by rekey to check the caller's permission on the loaded private key; it comes from the
     * same factory call as authService.
     */
    protected AuthorizationService authzService = null;
    /**
     * Used by the two validate methods for per-part permission checks; it is assigned inside the
     * constructor's try block, after the server subject is obtained.
     */
    private AuthorizationService authService = null;

    private static String className = KeyPairOperationServiceImpl.class
	    .getName();
    private static KMSDebug debug = APIUtil.getDebug();
    /**
     * Shared by all instances; getCrypto builds it once from the keystore given on the first call,
     * and later keystore arguments have no effect.
     */
    private static Crypto crypto;
    /**
     * Class-wide singleton, set by the first constructor call under the class lock.
     */
    private static KSKeyStoreInterface ksksi;
    /**
     * Identity under which rekey reads existing keys, so the read is not limited by the caller's
     * rights; the caller is authorized separately afterwards.
     */
    protected Subject serverSubject;

    public KeyPairOperationServiceImpl() throws KLMException {

	// Services are fetched from the factory on every construction; only the keystore interface is
	// cached across instances.
	keyService = ServiceFactory.getKeyOperationService();
	kds = APIUtil.getKMIPDataStore();
	authzService = ServiceFactory.getAuthorizationService();

	// Double-checked so that only the first constructor pays for synchronizing; later instances
	// skip the lock once the field is set.
	if (ksksi == null) {
	    synchronized (KeyPairOperationServiceImpl.class) {
		if (ksksi == null) {
		    ksksi = KSKeyStoreInterface.getInstance();
		}
	    }
	}

	try {
	    // Any failure getting the server subject or the authorization service is traced and
	    // rethrown as KLMException, so construction fails as a whole.
	    serverSubject = ContextManagerFactory.getInstance().getServerSubject();
	    authService = ServiceFactory.getAuthorizationService();

	} catch (Exception e) {
	    debug.trace("klmapi", className, "init", e);
	    throw new KLMException(e);
	}
    }

    /**
     * Returns a pair holding the objects that the data store gives back; the code reads index 0 as
     * the private key and index 1 as the public key. The keystore must be non-null, because even
     * the first failure path reads its name for the audit record.
     */
    @Override
    public KLMKeyPair createKeyPair(KLMUserSession session, String keyUsage,
	    KLMKeyStore ks, Name[] templateName,
	    Attribute[] templateAttribute, Name[] privateKeyName,
	    Attribute[] privateKeyAttribute, Name[] publicKeyName,
	    Attribute[] publicKeyAttribute, ArrayList<Attribute> privateDigest,
	    ArrayList<Attribute> publicDigest) throws KLMException {

	debug.entry("klmapi", className, "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)");
	
	// A missing usage is rejected before any attributes are processed or keys generated, and the
	// failure is audited against the keystore.
	if (keyUsage == null) {
	    KLMException ke = new KLMException("CTGKM0514E");
	    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
		    ks.getKeyStoreName(), ke);
	    throw ke;
	}
	// Default templates
	APIUtil.SetAndList sl = util.combineTemplatesAttrs(templateName,
		templateAttribute);
	// Both halves start from the same combined template list; processKmipObject builds an object
	// of the requested type from it, which this method then casts to KLMKey.
	KLMKey pvtKey = (KLMKey) KmipApiUtil.processKmipObject(
		ObjectType.ObjectTypes.PRIVATE_KEY.ordinal(), sl.getList().toArray(
			new Attribute[0]));
	KLMKey pubKey = (KLMKey) KmipApiUtil.processKmipObject(
		ObjectType.ObjectTypes.PUBLIC_KEY.ordinal(), sl.getList().toArray(
			new Attribute[0]));

	debug.trace("klmapi", className, "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)",
		    "private before merge\n" + pvtKey.toString());
	debug.trace("klmapi", className, "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)",
		    "public before merge\n" + pubKey.toString());

	// Override private templates
	sl = util.combineTemplatesAttrs(privateKeyName, privateKeyAttribute);
	// Private-specific attributes are merged only when some were given, so they override template
	// values for the private key alone.
	if (sl.thisList.size() > 0) {
	    pvtKey.merge(sl.thisList.toArray(new Attribute[0]));
	}

	// Override public templates
	sl = util.combineTemplatesAttrs(publicKeyName, publicKeyAttribute);
	// The public-specific overrides are applied the same way, independently of the private ones.
	if (sl.thisList.size() > 0) {
	    pubKey.merge(sl.thisList.toArray(new Attribute[0]));
	}

	debug.trace("klmapi", className, "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)",
		    "private after merge\n" + pvtKey.toString());
	debug.trace("klmapi", className, "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)",
		    "public after merge\n" + pubKey.toString());
	
	// Check the secret key usage
	KLMDeviceType kdt = null;
	// The device type returned here is later stamped on each key by validateKeyPairPart before the
	// permission check, so it must be resolved first.
	kdt = APIUtil.validateSecretKeyUsage(keyUsage);

	// Check for key group membership

	Attribute[] customAttributes = null;

	// A key group named in the custom attributes becomes the key's only key group ID;
	// getKeyGroupUuid returns null when none is named and throws when the named group is not
	// found.
	if (pvtKey.getCustoms() != null
		&& (customAttributes = pvtKey.getCustoms().values().toArray(
			new Attribute[0])) != null) {

	    String kgId = getKeyGroupUuid(customAttributes, session);
	    if (kgId != null) {
		ArrayList<String> kgids = new ArrayList<String>(1);
		kgids.add(kgId);
		pvtKey.setKeyGroupIDs(kgids);
	    }
	}

	// The public key resolves its key group from its own custom attributes, so the two halves can
	// end up in different groups.
	if (pubKey.getCustoms() != null
		&& (customAttributes = pubKey.getCustoms().values().toArray(
			new Attribute[0])) != null) {
	    String kgId = getKeyGroupUuid(customAttributes, session);
	    if (kgId != null) {
		ArrayList<String> kgids = new ArrayList<String>(1);
		kgids.add(kgId);
		pubKey.setKeyGroupIDs(kgids);
	    }
	}

	// Validate both objects
	validateKeyPairPart(pvtKey, OperationType.CREATE_KEY_PAIR.ordinal(),
		-1, session, kdt, privateDigest);
	// Each half is checked for allowed attributes, reserved characters and caller permission
	// before any material is generated, so a rejected request costs no key generation.
	validateKeyPairPart(pubKey, OperationType.CREATE_KEY_PAIR.ordinal(),
		-1, session, kdt, publicDigest);

	// Adjust length parameters, etc.
	Integer reqdLength = findKeyLength(pvtKey, pubKey);
	// Algorithm and length are read after the per-key overrides are merged, so a conflict between
	// the two halves throws InvalidFieldException at this point.
	String reqdAlgorithm = findAlgorithm(pvtKey, pubKey);

	KeyPairGenerator kpg = null;

	// getInstance fails for an unknown algorithm or provider and initialize fails for an
	// unsupported length; both failures are wrapped as GeneralFailureException.
	String provider = "IBMJCE";
	try {
	    // The Integer length is auto-unboxed into initialize(int).
	    kpg = KeyPairGenerator.getInstance(reqdAlgorithm, provider);
	    kpg.initialize(reqdLength);
	} catch (Exception e) {
	    throw new GeneralFailureException(e);
	}
	KeyPair kp = null;
	try {
	    kp = kpg.generateKeyPair();
	} catch (Exception e) {
	    throw new GeneralFailureException(e);
	}
	PrivateKey privV = kp.getPrivate();
	PublicKey pubV = kp.getPublic();

	// Private material is tagged PKCS#8 and public material X.509, matching the encodings the JCA
	// keys use; recordDigest is given the caller's digest list and the keystore for each half.
	pvtKey.setKeyMaterial(privV);
	pvtKey.setKeyFormat(KeyFormat.PKCS8);
	APIUtil.recordDigest(privV, null, pvtKey, privateDigest, ks);
	pubKey.setKeyMaterial(pubV);
	pubKey.setKeyFormat(KeyFormat.X509);
	APIUtil.recordDigest(pubV, null, pubKey, publicDigest, ks);

	KLMKey wrappingKey = null;

	// generate UUIDs for the objects
	UUIDFactory uf = UUIDFactory.getInstance();
	// Both UUIDs are created before storing so that each key can carry a link to the other in the
	// same write.
	String uuid1 = uf.createUUID("KEY");
	String uuid2 = uf.createUUID("KEY");
	pvtKey.setUUID(uuid1);
	pubKey.setUUID(uuid2);

	// Aliases are chosen from the requested names within the target keystore and session.
	pvtKey.setAlias(APIUtil.chooseAnAlias(
		pvtKey.getNames(), session, ks));
	pubKey.setAlias(APIUtil.chooseAnAlias(
		pubKey.getNames(), session, ks));

	// New keys start at version 0.
	pvtKey.setVersion(0);
	pubKey.setVersion(0);

	// set object links
	pvtKey.addLink(new Link(LinkType.PUBLIC_KEY.toString(),
		uuid2));
	// The private key links to the public UUID as PUBLIC_KEY and the public key links back as
	// PRIVATE_KEY; rekey later follows the PUBLIC_KEY link to find the partner.
	pubKey.addLink(new Link(LinkType.PRIVATE_KEY.toString(),
		uuid1));

	pvtKey.setKeyStoreUuid(ks.getKeyStoreUuid());
	pubKey.setKeyStoreUuid(ks.getKeyStoreUuid());

	// One timestamp is shared so that both halves record identical Initial and OriginalCreation
	// dates.
	Date d = new java.util.Date();

	pvtKey.setInitial(new Initial(d));
	pubKey.setInitial(new Initial(d));

	pvtKey.setOriginalCreation(new OriginalCreation(d));
	pubKey.setOriginalCreation(new OriginalCreation(d));

	KLMKeyPair kmp;
	try {
	    KLMKey[] kdb;
	    // Both keys are written in one createKeys call, and the returned objects, not the local
	    // ones, go into the result.
	    kdb = kds.createKeys(new KLMKey[] { pvtKey,
		    pubKey });

	    // Audit
	    APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry",
		    kdb[0].getAlias(), ks.getKeyStoreName());
	    APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry",
		    kdb[1].getAlias(), ks.getKeyStoreName());

	    debug.trace("klmapi", className, "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)", "successfully created keypair");
	    kmp = new KLMKeyPair();
	    kmp.setPrivateKLMKey(kdb[0]);
	    kmp.setPublicKLMKey(kdb[1]);
	} catch (Exception e) {
	    debug.trace("klmapi", className,
		    "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)", e);
	    // Any failure while storing or auditing becomes a GeneralFailureException after a failure
	    // audit with no alias.
	    KMIPException kmipe = new GeneralFailureException(e);
	    APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry", null,
		    ks.getKeyStoreName(), e);
	    throw kmipe;
	}
	debug.exit("klmapi", className, "createKeyPair(KLMUserSession, String, KLMKeyStore, Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>, ArrayList<Attribute>)");
	return kmp;
    }

    // Check reqdKeyLength for consistency
    private Integer findKeyLength(KLMKey pvtKey, KLMKey pubKey)
	    throws KMIPException {

	// Used only when neither half gives a positive length.
	int reqdLength = 2048;

	// Private and public lengths must agree when both are given
	int pvtLength = 0;
	int pubLength = 0;
	pvtLength = pvtKey.getLength();
	pubLength = pubKey.getLength();

	int finalLength;

	finalLength = -1;
	// A non-positive length counts as unset, and the private length is taken before the public
	// one. For example, private 3072 and public 0 gives 3072; both 0 gives 2048; private 2048 and
	// public 4096 leaves -1 and throws.
	if (pvtLength <= 0 || pubLength <= 0 || pvtLength == pubLength) {
	    if (pvtLength > 0) {
		finalLength = pvtLength;
	    } else {
		if (pubLength > 0) {
		    finalLength = pubLength;
		} else {
		    finalLength = reqdLength;
		}
	    }
	}

	if (finalLength == -1) {
	    throw new InvalidFieldException();
	}
	return new Integer(finalLength);
    }

    /**
     * Same rule as findKeyLength, with null meaning unset: private null and public "EC" gives
     * "EC", both null gives "RSA", and two different names throw InvalidFieldException. The
     * comparison is case-sensitive.
     */
    private String findAlgorithm(KLMKey pvtKey, KLMKey pubKey)
	    throws KMIPException {

	String defaultAlgo = "RSA";
	String requestedAlgo = null;
	String pvtAlgo = pvtKey.getAlgorithm();
	String pubAlgo = pubKey.getAlgorithm();
	String finalAlgo;

	finalAlgo = null;
	if (pvtAlgo == null || pubAlgo == null || pvtAlgo.equals(pubAlgo)) {
	    if (pvtAlgo != null) {
		finalAlgo = pvtAlgo;
	    } else {
		if (pubAlgo != null) {
		    finalAlgo = pubAlgo;
		} else {
		    finalAlgo = defaultAlgo;
		}
	    }
	}

	if (finalAlgo == null) {
	    throw new InvalidFieldException();
	}
	return finalAlgo;
    }

    /**
     * Returns the sorted names of every attribute present on the object, for comparison against
     * the allowed-attribute list.
     */
    private TreeSet<String> getAllAttributes(KMIPObject kmipObj) {

	Map<String, ?> map = kmipObj.getAttributeMap();
	TreeSet<String> set = new TreeSet<String>();
	set.addAll(map.keySet());
	return set;
    }

    /**
     * Lazily creates the shared Crypto under a lock on the runtime class, rechecking inside so
     * that racing callers build only one.
     */
    private Crypto getCrypto(KLMKeyStore ks) throws KLMException {
	if (crypto == null) {
	    synchronized (this.getClass()) {
		if (crypto == null) {
		    crypto = new Crypto(ks);
		}
	    }
	}
	return crypto;
    }

    /**
     * Resolves the key group named in the custom attributes to its UUID. The group is looked up by
     * type KEY, by name, and by the device type of the session's device group, or -1 when that
     * group has no device type. The session must be a KMIPUserSession whose creds are
     * DeviceMetadata, or the casts fail.
     */
    private String getKeyGroupUuid(Attribute[] customAttributes, KLMUserSession session)
	    throws KLMException {
	String methodName = "getKeyGroupUuid";
	String keyGroup = KmipApiUtil.getKeyGroupName(customAttributes,
		(KMIPUserSession) session);
	debug.trace("klmapi", className, methodName, "KeygroupName= " + keyGroup);
	if (keyGroup != null) {
	    KLMKeyGroup kg = new KLMKeyGroup();
	    kg.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
	    kg.setGroupName(keyGroup);
	    DeviceMetadata dg = (DeviceMetadata) session.getCreds();
	    KLMDeviceType kdt = ServiceFactory.getDeviceService()
		    .lookupDeviceType(session, dg.getDeviceGroup());
	    if (kdt != null) {
		kg.setDeviceType(kdt.getInstanceId());
	    } else {
		kg.setDeviceType(-1);
	    }
	    KLMKeyGroup set = (KLMKeyGroup) ServiceFactory.getGroupService()
		    .getGroup(session, kg);
	    // A named group that does not exist is an error rather than a silent fallback to no group.
	    if (set == null) {
		throw new InvalidKeyGroupNameException(keyGroup);
	    } else {
		return set.getUuid();
	    }
	}
	return null;
    }

    /**
     * Checks every attribute present on the object, not only the requested ones, against the list
     * allowed for this operation and object type. It also sets the owner from string credentials,
     * stamps the device type and checks permission. For key types, kdt must be non-null.
     */
    private void validateKeyPairPart(KMIPObject so, int operationType,
	    int offset, KLMUserSession session, KLMDeviceType kdt,
	    ArrayList<Attribute> digestOut) throws IllegalCharacterException,
	    KLMException {

	// Check the object's attributes against the ones allowed
	// for this operation and object type.
	ObjectType.ObjectTypes ot = (ObjectType.ObjectTypes) so.getObjectType().getObjectType();
	KmipApiUtil.checkAllowedAttributes(AttributeChecker
		.getAllowedAttributesList(operationType, ot.ordinal()),
		getAllAttributes(so), operationType, session);

	// Validate reserved characters for names and object group

	KmipApiUtil.validateReservedChars(so.getNames());
	KmipApiUtil.validateReservedChars(so.getObjectGroups());

	Object creds;
	creds = null;
	if (session != null) {
	    creds = session.getCreds();
	}
	// Only string credentials set an owner; device-metadata credentials leave the owner unchanged.
	if (creds instanceof String) {
	    so.setOwner((String) creds);
	}

	// Any operation type other than CREATE is checked as KMIP_Register.
	KLMOperation operation = operationType == OperationType.CREATE
		.ordinal() ? KLMOperation.KMIP_Create
		: KLMOperation.KMIP_Register;

	// The device type is set before checkPermission so that the authorization check sees it on the
	// resource.
	if (ot == ObjectType.ObjectTypes.PRIVATE_KEY || ot == ObjectType.ObjectTypes.PUBLIC_KEY
		|| ot == ObjectType.ObjectTypes.SYMMETRIC_KEY) {
	    ((KLMKey) so).setDeviceType(kdt.getInstanceId());
	}

	authService.checkPermission(session, operation,
		new KMIPResourceObject(so));

	if (ot == ObjectType.ObjectTypes.PRIVATE_KEY || ot == ObjectType.ObjectTypes.PUBLIC_KEY
		|| ot == ObjectType.ObjectTypes.SYMMETRIC_KEY) {
	    // A key without a usage mask is rejected only after the permission check has passed.
	    if ((((KLMKey) so).getUsageMask()) == null) {
		throw new InvalidFieldException("CTGKM1538E");
	    }
	}

    }

    /**
     * Differs from validateKeyPairPart by checking only the caller-supplied attribute names and
     * always authorizing as KMIP_RekeyKeyPair. It stamps the device type only on private and
     * public keys.
     */
    private void validateRekeyKeyPairPart(KMIPObject so,
	    Attribute[] providedAttrs, int operationType, int offset,
	    KLMUserSession session, KLMDeviceType kdt,
	    ArrayList<Attribute> digestOut) throws IllegalCharacterException,
	    KLMException {

	// Check the provided attributes against the ones allowed
	// for this operation and object type.
	ObjectType.ObjectTypes ot = (ObjectType.ObjectTypes) so.getObjectType().getObjectType();
	// With no supplied attributes, the allowed-attribute check is skipped entirely.
	if (providedAttrs != null && providedAttrs.length > 0) {

	    // An offset of -1 selects the per-operation allowed list; any other offset selects the
	    // fixed rekey-with-offset list.
	    TreeSet<String> allowableAttrs = offset == -1 ? AttributeChecker
		    .getAllowedAttributesList(operationType, ot.ordinal())
		    : AttributeChecker.attributesRekeyKeyPairWithOffset;

	    TreeSet<String> requestedAttrs = new TreeSet<String>();
	    for (Attribute a : providedAttrs) {
		requestedAttrs.add(a.getAttributeName());
	    }

	    KmipApiUtil.checkAllowedAttributes(allowableAttrs, requestedAttrs,
		    operationType, session);
	}

	// Validate reserved characters for names and object group
	KmipApiUtil.validateReservedChars(so.getNames());
	KmipApiUtil.validateReservedChars(so.getObjectGroups());

	Object creds;
	creds = null;
	if (session != null) {
	    creds = session.getCreds();
	}
	if (creds instanceof String) {
	    so.setOwner((String) creds);
	}

	KLMOperation operation = KLMOperation.KMIP_RekeyKeyPair;

	if (ot == ObjectType.ObjectTypes.PRIVATE_KEY || ot == ObjectType.ObjectTypes.PUBLIC_KEY) {
	    ((KLMKey) so).setDeviceType(kdt.getInstanceId());
	}

	authService.checkPermission(session, operation,
		new KMIPResourceObject(so));

	if (ot == ObjectType.ObjectTypes.PRIVATE_KEY || ot == ObjectType.ObjectTypes.PUBLIC_KEY
		|| ot == ObjectType.ObjectTypes.SYMMETRIC_KEY) {
	    if ((so.getUsageMask()) == null) {
		throw new InvalidFieldException("CTGKM1538E");
	    }
	}

    }

    /**
     * Replaces the pair that contains the given private key. Only the private key's UUID is read
     * from the input, and the public key is found through its stored PUBLIC_KEY link. When
     * keepAlias is true, the returned keys are the objects the data store produces; otherwise the
     * locally built new keys are returned.
     */
    @Override
    public KLMKeyPair rekey(final KLMUserSession session, String rekeyPurpose,
	    final KLMKey existingPrivateKLMKey, KLMKey existingPublicKLMKey,
	    Integer keyLength, Name[] templateNames,
	    Attribute[] templateAttributes, Name[] privateKeyNames,
	    Attribute[] privateKeyAttributes, Name[] publicKeyNames,
	    Attribute[] publicKeyAttributes, ArrayList<Attribute> existingPrivDigest,
	    ArrayList<Attribute> existingPubDigest, final boolean keepAlias)
	    throws KLMException {

	KLMOperation operation = KLMOperation.KMIP_RekeyKeyPair;
	final KLMKey oldPrivateKey;
	final KLMKey oldPublicKey;

	KMIPException rekeyException;

	debug.entry("klmapi", className, "rekey(KLMUserSession, String, KLMKey, KLMKey, Integer,Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList<Attribute>,ArrayList<Attribute>, boolean)");

	// A missing key or UUID is reported as not found before any lookup happens.
	if (existingPrivateKLMKey == null
		|| existingPrivateKLMKey.getUUID() == null) {
	    debug.trace("klmapi", className, "rekey",
		    "private key UUID missing");
	    throw new ItemNotFoundException();
	}
	KLMKey existingPrivateKey = null;

	// Check rekeyPurpose
	KLMDeviceType kdt = null;
	// The purpose is validated before the existing keys are loaded.
	kdt = APIUtil.validateSecretKeyUsage(rekeyPurpose);

	final String fExistingPrivateKeyUUID = existingPrivateKLMKey.getUUID();
	String existingPublicKeyUUID = null;

	try {
	    // Loads the key as the server subject with a null session; exceptions inside the action
	    // are traced and rethrown, and they arrive below wrapped in PrivilegedActionException.
	    existingPrivateKey = (KLMKey) ContextManagerFactory.getInstance()
		    .runAsSpecified(serverSubject,
			    new PrivilegedExceptionAction<KMIPObject>() {

				@Override
				public KMIPObject run() throws Exception {
				    try {
					return keyService.getKeyWithKeyMaterial(
						null, fExistingPrivateKeyUUID);
				    } catch (Exception e) {
					debug.trace(
						"klmapi",
						className,
						"rekey",
						e);

					throw e;
				    }
				}
			    });
	    // A UUID that names anything other than a private key is refused as an authorization
	    // error.
	    if (existingPrivateKey.getObjectType().getObjectType() != ObjectType.ObjectTypes.PRIVATE_KEY) {
		debug.trace("klmapi", className, "rekey",
			"bad input to rekeyKeyPair...object isn't a PRIVATE_KEY");
		throw new AuthorizationException();
	    }

	    // The caller's own permission is checked here, on the fully loaded private key.
	    authzService.checkPermission(session, operation,
		    new KMIPResourceObject(existingPrivateKey));
	    oldPrivateKey = existingPrivateKey;

	    // Fetch the public key that goes with the private key

	    Link link = existingPrivateKey.getLink();
	    // The first PUBLIC_KEY link gives the partner's UUID; a private key without one cannot be
	    // rekeyed as a pair.
	    if (link != null) {
		Iterator<?> vi = link.getIterator();
		while (vi.hasNext()) {
		    Link.LinkValue lv = (Link.LinkValue) ((IndexedAttributeValue) vi.next()).getAVI();
		    if (lv.getLinkType() == LinkType.PUBLIC_KEY) {
			existingPublicKeyUUID = lv.getUuidString();
			break;
		    }
		}
	    }
	    if (existingPublicKeyUUID == null) {
		debug.trace(
			"klmapi",
			className,
			"rekey",
			"bad input to rekeyKeyPair...no PUBLIC_KEY link found");
		throw new AuthorizationException();
	    }

	    // Copied into a final variable so that the anonymous action can read it.
	    final String fExistingPublicKeyUUID = existingPublicKeyUUID;

	    KLMKey existingPublicKey = (KLMKey) ContextManagerFactory.getInstance()
		    .runAsSpecified(serverSubject,
			    new PrivilegedExceptionAction<KMIPObject>() {

				@Override
				public KMIPObject run() throws Exception {
				    try {
					return keyService.getKeyWithKeyMaterial(
						null, fExistingPublicKeyUUID);
				    } catch (Exception e) {
					debug.trace(
						"klmapi",
						className,
						"rekey",
						e);

					throw e;
				    }
				}
			    });

	    // The linked object must actually be a public key.
	    if (existingPublicKey.getObjectType().getObjectType() != ObjectType.ObjectTypes.PUBLIC_KEY) {
		debug.trace("klmapi", className, "rekey",
			"bad input to rekeyKeyPair...object isn't a PUBLIC_KEY");
		throw new AuthorizationException();
	    }

	    oldPublicKey = existingPublicKey;
	} catch (PrivilegedActionException pae) {
	    // The unwrapped cause is mapped to a KMIP exception. Not-found errors report the private
	    // key's UUID whichever of the two lookups failed.
	    Exception cause = pae.getException();
	    if (cause instanceof ObjectDoesNotExistException) {
		throw new ItemNotFoundException("CTGKM3040E",
			new Object[] { fExistingPrivateKeyUUID });
	    } else if (cause instanceof KLMAuthorizationException) {
		KLMAuthorizationException kae = (KLMAuthorizationException) cause;
		throw new AuthorizationException(kae.getMessageID(),
			kae.getTokens());
	    } else if (cause instanceof KMIPException) {
		throw (KMIPException) cause;
	    } else if (cause instanceof KLMException) {
		KLMException kae = (KLMException) cause;
		throw new GeneralFailureException(kae.getMessageID(),
			kae.getTokens());
	    } else {
		throw new GeneralFailureException(cause);
	    }
	} catch (KLMAuthorizationException kae) {
	    // Catches authorization failures raised outside the privileged actions, such as from the
	    // permission check on the private key.
	    throw new AuthorizationException(kae.getMessageID(), kae.getTokens());
	}

	// A REPLACEMENT_OBJECT link marks a key that was already rekeyed, so either half carrying one
	// stops the rekey.
	Link oldprivLinks = oldPrivateKey.getLink();

	if (oldprivLinks != null) {
	    Iterator<?> iComponents = oldprivLinks.getIterator();
	    while (iComponents.hasNext()) {
		Link.LinkValue lCurr = (Link.LinkValue) ((IndexedAttributeValue) iComponents.next())
			.getAVI();
		LinkType ltCurr = lCurr.getLinkType();
		if (ltCurr == LinkType.REPLACEMENT_OBJECT) {
		    debug.trace("klmapi", className, "rekey",
			    "bad input to rekey...private key was already rekeyed");
		    throw new AuthorizationException();
		}
	    }
	}

	Link oldpubLinks = oldPublicKey.getLink();
	if (oldpubLinks != null) {
	    Iterator<?> iComponents = oldpubLinks.getIterator();
	    while (iComponents.hasNext()) {
		Link.LinkValue lCurr = (Link.LinkValue) ((IndexedAttributeValue) iComponents.next())
			.getAVI();
		LinkType ltCurr = lCurr.getLinkType();
		if (ltCurr == LinkType.REPLACEMENT_OBJECT) {
		    debug.trace("klmapi", className, "rekey",
			    "bad input to rekey...public key was already rekeyed");
		    throw new AuthorizationException();
		}
	    }
	}
	debug.trace("klmapi", className, "rekey", "Passed Link check");

	// The target keystore is the one recorded on the old private key; if it cannot be found, the
	// rekey fails before any generation.
	KeyStoreServiceImpl ksi = new KeyStoreServiceImpl();
	KLMKeyStore keyStore = ksi.getKeyStoreByUuid(oldPrivateKey
		.getKeyStoreUuid());
	if (keyStore == null) {
	    debug.trace("klmapi", className, "rekey",
		    "couldn't find a keystore reference in the input private key");
	    throw new KLMException("CTGKM0558E",
		    new Object[] { oldPrivateKey.getKeyStoreUuid() });
	}

	// generate UUIDs for the objects
	UUIDFactory uf = UUIDFactory.getInstance();
	// UUIDs are created up front so that the new keys can link to each other before they are
	// stored.
	String uuidNewPrivateKey = uf.createUUID("KEY");
	String uuidNewPublicKey = uf.createUUID("KEY");

	// Generate map of rekey default attrs
	APIUtil.SetAndList sl = util.combineTemplatesAttrs(templateNames,
		templateAttributes);
	// Template attributes are filtered for rekey use with the requested length; without templates,
	// an empty attribute set is used.
	APIUtil.OkRekeyAttrs at = new APIUtil.OkRekeyAttrs();
	if (sl.thisList.size() > 0) {
	    at = APIUtil.rekeyFilterAndFind(keyLength,
		    sl.thisList.toArray(new Attribute[0]));
	}

	// Generate private rekey attrs
	APIUtil.OkRekeyAttrs privat = new APIUtil.OkRekeyAttrs();
	sl = util.combineTemplatesAttrs(privateKeyNames,
		privateKeyAttributes);
	if (sl.thisList.size() > 0) {
	    privat = APIUtil.rekeyFilterAndFind(keyLength,
		    sl.thisList.toArray(new Attribute[0]));
	}

	// Generate public rekey attrs
	APIUtil.OkRekeyAttrs publ = new APIUtil.OkRekeyAttrs();
	sl = util.combineTemplatesAttrs(publicKeyNames, publicKeyAttributes);
	if (sl.thisList.size() > 0) {
	    publ = APIUtil.rekeyFilterAndFind(keyLength,
		    sl.thisList.toArray(new Attribute[0]));
	}

	// The individual rekeys get merged with common keys
	privat = APIUtil.merge(privat, at);
	publ = APIUtil.merge(publ, at);

	// New private object
	KLMKey newPrivateKey = new KLMKey();
	// Each new key starts as a merge of its old counterpart and then gets a fresh UUID and version
	// 0.
	APIUtil.rekeyMerge(newPrivateKey, oldPrivateKey);
	newPrivateKey.setUUID(uuidNewPrivateKey);
	newPrivateKey.setVersion(0);

	// New public object
	KLMKey newPublicKey = new KLMKey();
	APIUtil.rekeyMerge(newPublicKey, oldPublicKey);
	newPublicKey.setUUID(uuidNewPublicKey);
	newPublicKey.setVersion(0);

	// Without an explicit length, the filtered attributes drive the changes. With one, both halves
	// get the same timestamp and length, so the two new keys stay consistent.
	if (keyLength == null) {
	    APIUtil.setDeltaRekey(oldPrivateKey, newPrivateKey,
		    privat);
	    APIUtil.setDeltaRekey(oldPublicKey, newPublicKey,
		    publ);
	} else {
	    // keyLength is an Integer - will be auto-unboxed to int
	    long mil = new java.util.Date().getTime();
	    APIUtil.setDeltaRekey(oldPrivateKey, newPrivateKey,
		    mil, keyLength);
	    APIUtil.setDeltaRekey(oldPublicKey, newPublicKey,
		    mil, keyLength);
	}

	// Give the new keys their respective links

	Link newPrivateLinks = new Link();
	Link newPublicLinks = new Link();

	// The new keys are cross-linked to each other in the same way that createKeyPair links a fresh
	// pair.
	newPrivateLinks.addEntry(new IndexedAttributeValue(
		null, new Link.LinkValue(LinkType.PUBLIC_KEY.toString(),
			uuidNewPublicKey)));
	newPublicLinks.addEntry(new IndexedAttributeValue(null,
		new Link.LinkValue(LinkType.PRIVATE_KEY.toString(),
			uuidNewPrivateKey)));

	newPrivateKey.addLink(newPrivateLinks);
	newPublicKey.addLink(newPublicLinks);

	// Read after setDeltaRekey so that an explicit length or changed algorithm is taken into
	// account; a mismatch between the halves throws.
	String reqdAlgorithm = findAlgorithm(newPrivateKey,
		newPublicKey);

	Integer reqdLength = findKeyLength(newPrivateKey, newPublicKey);

	KeyPairGenerator kpg = null;

	String provider = "IBMJCE";
	try {
	    kpg = KeyPairGenerator.getInstance(reqdAlgorithm, provider);
	    kpg.initialize(reqdLength);
	} catch (Exception e) {
	    throw new GeneralFailureException(e);
	}
	KeyPair kp = null;
	try {
	    kp = kpg.generateKeyPair();
	} catch (Exception e) {
	    throw new GeneralFailureException(e);
	}
	PrivateKey privV = kp.getPrivate();
	PublicKey pubV = kp.getPublic();

	newPrivateKey.setKeyMaterial(privV);
	newPrivateKey.setKeyFormat(KeyFormat.PKCS8);
	// The caller-supplied digest lists for the existing keys are passed along with the new
	// material and the target keystore.
	APIUtil.recordDigest(privV, null, newPrivateKey,
		existingPrivDigest, keyStore);
	newPublicKey.setKeyMaterial(pubV);
	newPublicKey.setKeyFormat(KeyFormat.X509);
	APIUtil.recordDigest(pubV, null, newPublicKey, existingPubDigest,
		keyStore);

	// One timestamp is shared so that both new keys record identical Initial and OriginalCreation
	// dates.
	java.util.Date present = new java.util.Date();

	newPrivateKey.setInitial(new Initial(present));
	newPublicKey.setInitial(new Initial(present));

	newPrivateKey.setOriginalCreation(new OriginalCreation(
		present));
	newPublicKey.setOriginalCreation(new OriginalCreation(
		present));

	KLMKey[] newContainer = null;

	KLMKeyPair kmp;
	debug.trace("KLMLOCKS", className, "rekey",
		"acquire backupRestoreReadLock lock");
	// Holds the backup/restore read lock around alias selection and the combined write.
	KLMLock.backupRestoreReadLock.tryLock();
	try {
	    newPrivateKey.setAlias(APIUtil.chooseAnAlias(
		    null, session, keyStore));
	    newPublicKey.setAlias(APIUtil.chooseAnAlias(
		    null, session, keyStore));
	    newPrivateKey.setKeyStoreUuid(keyStore.getKeyStoreUuid());
	    newPublicKey.setKeyStoreUuid(keyStore.getKeyStoreUuid());
	    try {

		// The order matters: old private, new private, old public, new public. With keepAlias, the
		// code reads indexes 1 and 3 of the result as the new keys.
		KLMKey[] keysToRekey = new KLMKey[] { oldPrivateKey,
			newPrivateKey, oldPublicKey,
			newPublicKey };
		// write all at once, with links
		newContainer = kds.reKey(keysToRekey, keepAlias);

	    } catch (KLMException e) {
		debug.trace("klmapi", className, "rekey", e);
		// A storage failure is audited against the keystore and rethrown as
		// GeneralFailureException; the finally block still releases the lock.
		rekeyException = new GeneralFailureException(e);
		APIUtil.auditKeyMgmtEventFailure(this, "addKeyStoreEntry",
			null, keyStore.getKeyStoreName(), e);
		throw rekeyException;
	    }

	    kmp = new KLMKeyPair();
	    if (keepAlias) {
		newPrivateKey = newContainer[1];
		newPublicKey = newContainer[3];
	    }
	    kmp.setPrivateKLMKey(newPrivateKey);
	    kmp.setPublicKLMKey(newPublicKey);
	    // Audit
	    APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry",
		    newPrivateKey.getAlias(),
		    keyStore.getKeyStoreName());
	    APIUtil.auditKeyMgmtEventSuccess(this, "addKeyStoreEntry",
		    newPublicKey.getAlias(),
		    keyStore.getKeyStoreName());
	} finally {

	    debug.trace("KLMLOCKS", className, "rekey",
		    "release backupRestoreReadLock lock");

	    // Released in finally so that a failed write or audit does not keep the lock held.
	    KLMLock.backupRestoreReadLock.unlock();
	}

	debug.exit("klmapi", className, "rekey", "New private UUID = "+newPrivateKey.getUUID()+", new public UUID = "+newPublicKey.getUUID());
	return kmp;
    }

}
