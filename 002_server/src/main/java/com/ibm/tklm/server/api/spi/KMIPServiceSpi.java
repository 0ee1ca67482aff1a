package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.AttributeInstanceNotFoundException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.PreexistingAttributeException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.IllegalOperationException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.InvalidMessageException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.exception.kmip.KeyNotBackedUpException;
import com.ibm.tklm.common.exception.kmip.MissingDataException;
import com.ibm.tklm.common.exception.kmip.ObjectArchivedException;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.ObtainLeaseResponse;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.common.vobjects.kmip.enums.ReasonCodeType;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPTemplateService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.KeyPairOperationService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.AuditHelper;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.kmip.StateHelper;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.GroupServiceImpl;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.Key;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.Subject;

/*
 * Common KMIP operations on keys, certificates, secret data and templates.
 */
public abstract class KMIPServiceSpi {
	/**
	 * Default constructor
	 *
	 * @exception KLMException
	 */
	public KMIPServiceSpi() throws KLMException {
		// The constructor fills every service field and the shared server subject before any
		// operation can run; a failure to obtain the server subject surfaces here as a
		// KLMException, so the constructor throws instead of returning a half-initialized object.
		init();
	}

	/**
	 * Returns the object for a UUID, dispatching on its prefix; keys come back with key material
	 * and secret data with its raw bytes attached. For a KMIPUserSession the permission checked is
	 * always KMIP_Get; otherwise each branch picks its own (Key_List for keys, Certificate_List
	 * for certificates, KMIP_Get for secret data and templates). A successful fetch is audited
	 * with the alias and, for device sessions, the device serial number; any KMIPException that
	 * escapes the lookup is audited as a failed get before it is rethrown.
	 */
	public KMIPObject get(final String uuidS, KLMUserSession session) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "get(String, KLMUserSession)");
		KLMOperation op = null;
		// True only for a KMIPUserSession that carries device metadata; the backup, release and
		// DS5K checks and the serial number in the audit record all depend on this flag, so KMIP
		// sessions without metadata skip them.
		boolean isKmipAgentSession = false; // Indicator for audit help.
		String alias = null;
		KMIPObject anObject = null;
		try {
			try {
				if(session != null && session instanceof KMIPUserSession) {
					if(((KMIPUserSession) session).getDeviceMetadata() != null) {
						isKmipAgentSession = true;
					}
					// Setting op here means the per-type defaults below only apply to non-KMIP
					// sessions, because each branch assigns op only while it is still null.
					op = KLMOperation.KMIP_Get;
				}
				if (uuidS.startsWith("KEY")) {
					if (op == null) {
						op = KLMOperation.Key_List;
					}
					// The key is loaded as the server subject with a null session, so the store
					// read is not limited by the caller; the caller's own permission is checked
					// afterwards on the loaded object. Exceptions thrown inside run reach this
					// method wrapped in PrivilegedActionException and are unwrapped by the catch
					// below.
					anObject = (KLMKey)ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction<KMIPObject>() {
								public KMIPObject run() throws Exception {
									try {
										// Each failure is traced and rethrown unchanged so the
										// outer catch can map it by its concrete type.
										return (keyService.getKeyWithKeyMaterial(null, uuidS));
									} catch (Exception e) {
										debug.trace("klmapi", CLASS_NAME,
												"get(String, KLMUserSession)", e);
										throw e;
									}
								}
							});

					if (anObject != null) {
						KLMKey k = (KLMKey) anObject;
						k.getType();
						java.security.Key km = k.getKeyMaterial();
						if (null == km) {
							// No key material: destroyed keys and otherwise unavailable keys are
							// reported with different messages.
							int txstate = k.getState();
							if (txstate == KeyState.DESTROYED || txstate == KeyState.DESTROYED_COMPROMISED) {
								throw new ItemNotFoundException("CTGKM1559E", new Object[] { uuidS }); // $NON-NLS-1$
							} else {
								throw new ItemNotFoundException("CTGKM1558E", new Object[] { uuidS }); // $NON-NLS-1$
							}
						}

						alias = k.getAlias();

						// For device sessions the key must pass the backup check first and then
						// the release check; both failures throw KeyNotBackedUpException and are
						// told apart only by message ID, CTGKM1561E for backup and CTGKM1563E for
						// release. The DS5K group and machine-affinity check runs only after both
						// pass.
						if (isKmipAgentSession && !validateBackupStatus(k)) {
							throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { uuidS }); 
						}

						if (isKmipAgentSession && !validateReleaseStatus(k)) {
							throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { uuidS }); 
						}

						if(isKmipAgentSession) {
							// A refusal arrives as KLMAuthorizationException and is turned into a
							// KMIP AuthorizationException by the catch below, then audited as a
							// failed get.
							checkDS5KKeyAccess(((KMIPUserSession) session).getDeviceMetadata(), uuidS);
						}	
					}
				} else if (uuidS.startsWith("K_SEC_DATA")) {
					if (op == null) {
						op = KLMOperation.KMIP_Get;
					}
					// Secret data is read straight from the KMIP store under the caller's
					// identity, with no server-subject switch; a missing record, a null alias or
					// the alias "NOT_AN_ALIAS" are all reported with the same not-found message as
					// an unknown UUID.
					SecretData secData = kmipStore.getSecretData(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					if (secData == null) {
						throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
					}	
					alias = secData.getAlias();
					if (alias == null || "NOT_AN_ALIAS".equals(alias)) {
						throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
					}	
					// Permission is checked before the key material is read from the data store,
					// so an unauthorized caller never triggers that read; the common check after
					// the branches repeats it on the same object.
					authzService.checkPermission(session, op, new KMIPResourceObject(secData));
					// The material is found by the object's alias under the SECRET_DATA type; only
					// the first returned entry is used and its encoded bytes become the secret
					// data's value.
					byte[] keyMaterial = APIUtil.getDataStore().getKeyMaterialByAlias(secData.getAlias(), ObjectType.ObjectTypes.SECRET_DATA)[0].getKeyMaterial().getEncoded();
					
					secData.setKeyMaterial(keyMaterial);
					anObject = secData;
				} else if (uuidS.startsWith("CERTIFICATE")) {
					if (op == null) {
						op = KLMOperation.Certificate_List;
					}
					// Certificates are searched as the server subject like keys; device sessions
					// then get the same backup and release checks, but no DS5K group check, which
					// this method applies only to keys.
					anObject = ((KLMCertificate)ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction<KLMCertificate>() {
								public KLMCertificate run() throws Exception {
									try {
										return (certService.searchCertificate(null, uuidS));
									} catch (Exception e) {
										debug.trace("klmapi", CLASS_NAME,
												"get(String, KLMUserSession)", e);
										throw e;
									}
								}
							}));
					if (anObject != null) {
						alias = ((KLMCertificate) anObject).getAlias();
						if (isKmipAgentSession && !validateBackupStatus((KLMCertificate) anObject)) {
							throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { uuidS }); 
						}

						if (isKmipAgentSession && !validateReleaseStatus((KLMCertificate) anObject)) {
							throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { uuidS }); 
						}
					}
				} else if (uuidS.startsWith("K_TEMPLATE")) {
					if (op == null) {
						op = KLMOperation.KMIP_Get;
					}
					// Templates are read under the caller's identity and get no state, backup or
					// device checks; only the common permission check below applies.
					anObject = kmipStore.getTemplate(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				} else {
					// An unknown prefix is reported exactly like a missing object, with the same
					// message ID and the UUID as token.
					throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
				}

				// The one permission check shared by all four branches, made on the object after
				// it is loaded so the authorization service judges the concrete resource.
				authzService.checkPermission(session, op, new KMIPResourceObject(anObject));
			} catch (PrivilegedActionException pe) {
				Exception ex = pe.getException();
				if (ex instanceof ObjectDoesNotExistException) {
					throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
				} else {
					if(ex instanceof KLMAuthorizationException) {
						KLMAuthorizationException ae = (KLMAuthorizationException)ex;
						throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
					}
					else if (ex instanceof KMIPException) {
						throw (KMIPException) ex;
					} else if(ex instanceof KLMException) {
						KLMException ke = (KLMException)ex;
						throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
					} else {
						throw new GeneralFailureException(ex);
					}
				}
			} catch (ObjectDoesNotExistException e) {
				// The same mapping for exceptions raised outside the privileged blocks; the
				// narrower catches must stay ahead of the KLMException catch so their specific
				// KMIP type is chosen.
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
			} catch (KLMAuthorizationException ae) {
				throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
			} catch (KMIPException ke) {
				// Let the KMIP exception pass
				throw ke;
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, "get(String, KLMUserSession)", e);
				throw new GeneralFailureException(e.getMessageID(), e.getTokens());
			}

			// The serial number is passed to the audit as the group name only for device sessions;
			// other sessions audit with null.
			String groupName = null;
			if (isKmipAgentSession) {
				groupName = ((KMIPUserSession) session).getDeviceMetadata().getDeviceSerialNumber();
			}

			// A managed crypto object marked fresh has its fresh-simulation attribute rewritten to
			// "false" right after a successful, authorized fetch, so the store no longer marks it
			// fresh once it has been handed out. This write happens before the success audit.
			if (anObject instanceof KLMManagedCryptoObjectBase
					&& (((KLMManagedCryptoObjectBase) anObject).getFreshYesNo())) {
				CustomServer attr = new CustomServer(Attribute.Types.FRESH_SIMULATION.getName(), "false");
				kmipStore.modifyAttribute(anObject.getObjectType().getObjectType(), uuidS, attr);
			}

			AuditHelper.auditThisOkObjectGet(this, anObject, "get(String, KLMUserSession)", uuidS, alias, groupName, session);
			debug.exit("klmapi", CLASS_NAME, "get(String, KLMUserSession)");
			return anObject;
		} catch (KMIPException ke) {
			// Audit the failure under the exception's simple name without the "Exception" suffix
			String failureName = ke.getClass().getSimpleName();
			// For example ItemNotFoundException is audited as "ItemNotFound"; a class name without
			// the suffix is used unchanged.
			if (failureName.endsWith("Exception")) {
				failureName = failureName.substring(0, failureName.lastIndexOf("Exception"));
			}
			String serialNumber = null;
			if (isKmipAgentSession) {
				serialNumber = ((KMIPUserSession) session).getDeviceMetadata().getDeviceSerialNumber();
			}
			// anObject is still null when the failure happened before or during the lookup, so the
			// failure audit can receive a null object.
			AuditHelper.auditThisFailedObjectGet(this, anObject, failureName, ke.getMessage(),
					"get(String, KLMUserSession)", uuidS, alias, serialNumber, session);
			throw ke;
		}
	}

	/**
	 * Lists attribute names of an object, loading and authorizing it with KMIP_GetAttributeList
	 * through getInternalObject, then appending names the object does not hold itself but the
	 * server reports: Lease Time when a lease applies, and for certificates the old-style issuer,
	 * identifier and subject names. Each append builds a new array one longer than before.
	 */
	public String[] getAttributeList(String uuidS, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "getAttributeList(String, KLMUserSession)");

		KMIPObject kmipObject = null;

		try {
			kmipObject = getInternalObject(uuidS, session, KLMOperation.KMIP_GetAttributeList);
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "getAttributeList(String, KLMUserSession)", ke);
			// A missing object is reported as ItemNotFound.
			if (ke instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			} else if (ke instanceof KMIPException) {
				throw (KMIPException) ke;
			}
			// Any other KLMException keeps its message ID and tokens but is reported as
			// GeneralFailure.
			throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
		}

		if (kmipObject == null) {
			debug.exit("klmapi", CLASS_NAME, "getAttributeList(String, KLMUserSession)");
			return null;
		}

		String[] ret = kmipObject.getAttributeNames();

		// Add the Lease Time name when a lease applies and it is not already listed
		boolean foundLT = false;
		// The scan compares with the literal "Lease Time"; if the stored names already include it,
		// no second entry is added.
		for (int i = 0; i < ret.length; i++) {
			if (ret[i].equals("Lease Time")) {
				foundLT = true;
			}
		}
		// For example a key in a non-compromised state whose stored names are "Name" and "State"
		// returns three names with Lease Time last; the same key once compromised returns only the
		// two, because isLeaseAppropriate rejects that state.
		if (isLeaseAppropriate(kmipObject) && !foundLT) {
			ret = addLeaseName(ret);
		}

		// For certificates, add the old issuer, identifier and subject names
		if (uuidS.startsWith("CERTIFICATE")) {
			// The UUID prefix, not the loaded object's type, decides this step. A certificate with
			// both issuer and subject gains three names, in the order issuer, identifier, subject;
			// a certificate with only a subject gains one.
			if (kmipObject.getIssuer() != null) {
				ret = addOldCertificateIssuer(ret);
				ret = addOldCertificateIdentifier(ret);
			}
			if (kmipObject.getSubject() != null) {
				ret = addOldCertificateSubject(ret);
			}
		}

		debug.exit("klmapi", CLASS_NAME, "getAttributeList(String, KLMUserSession)");
		return ret;
	}

	/**
	 * Adds one attribute to an object and returns the attribute the store reports back. The steps
	 * run in a fixed order: reserved characters are rejected before anything is loaded, then the
	 * object is loaded and authorized with KMIP_AddAttribute, then the attribute name must be
	 * allowed for ADD_ATTRIBUTE on that object type, then any Link targets must exist, and only
	 * then is the store written. Every KLMException along the way is audited as a failed change
	 * before being mapped.
	 */
	public Attribute addAttribute(String uuidS, Attribute attr, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "addAttribute(String, Attribute, KLMUserSession)");

		KMIPObject kmipObject = null;
		KLMOperation op = KLMOperation.KMIP_AddAttribute;
		Attribute annAtt = null;
		try {
			KmipApiUtil.validateReservedChars(attr);

			kmipObject = getInternalObject(uuidS, session, op);
			ObjectType.ObjectTypes type = kmipObject.getObjectType().getObjectType();

			// checkAllowedAttributes works on a set of names, so the single name is wrapped in a
			// one-element set.
			TreeSet<String> serverAttOps = new TreeSet<String>();
			serverAttOps.add(attr.getAttributeName());

			KmipApiUtil.checkAllowedAttributes(
						AttributeChecker.getAllowedAttributesList(OperationType.ADD_ATTRIBUTE.ordinal(), type.ordinal()),
						serverAttOps,
						OperationType.ADD_ATTRIBUTE.ordinal(),
						session);

			// Only Link attributes are inspected; a link to a UUID the store cannot find stops the
			// add before anything is written.
			validateLinkedObjects(attr);
			annAtt = kmipStore.addAttribute(type, uuidS, attr);
			// The success audit records the attribute returned by the store, while the failure
			// audit below records the requested one.
			AuditHelper.auditThisOkAttrChange(this, kmipObject, "addAttribute", uuidS, annAtt, session);
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "addAttribute(String, Attribute, KLMUserSession)", ke);
			// kmipObject is still null when validation or loading failed, so the audit may receive
			// no object.
			AuditHelper.auditThisFailedAttrChange(this, kmipObject, "addAttribute", uuidS, attr, session);
			// Duplicates and preexisting attributes become IllegalOperation, the data-store
			// TooManyValuesException becomes the KMIP exception of the same simple name, and any
			// other TklmDataStoreException is reported as ItemNotFound.
			if (ke instanceof KMIPException) {
				throw (KMIPException) ke;
			} else if (ke instanceof DuplicateNameException || ke instanceof PreexistingAttributeException) {
				// We use an illegal operation exception, since the message states a duplicate
				// exists
				throw new IllegalOperationException(ke.getMessageID(), ke.getTokens());
			} else if (ke instanceof TooManyValuesException) {
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(ke.getMessageID(), ke.getTokens());
			} else if (ke instanceof TklmDataStoreException) {
				throw new ItemNotFoundException(ke.getMessageID(), ke.getTokens());
			}
			throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, "addAttribute(String, Attribute, KLMUserSession)");
		return annAtt;
	}

	/**
	 * Deletes one instance of a named attribute and returns what the store removed. A null index
	 * selects instance 0, while the audit records the index as passed, null included. The name is
	 * checked against the DELETE_ATTRIBUTE allow list for the object's type before the store is
	 * touched, and both the resolved Attribute.Types value and the raw name go to the store.
	 */
	public Attribute deleteAttribute(String uuidS, String name, Integer indexP, KLMUserSession session)
			throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,
				"deleteAttribute(String, String, Integer, KLMUserSession)");

		KMIPObject kmipObject = null;
		KLMOperation op = KLMOperation.KMIP_DeleteAttribute;
		Attribute delAtt = null;
		try {
			kmipObject = getInternalObject(uuidS, session, op);
			ObjectType.ObjectTypes type = kmipObject.getObjectType().getObjectType();

			TreeSet<String> serverAttOps = new TreeSet<String>();
			serverAttOps.add(name);

			KmipApiUtil.checkAllowedAttributes(
						AttributeChecker.getAllowedAttributesList(OperationType.DELETE_ATTRIBUTE.ordinal(), type.ordinal()),
						serverAttOps,
						OperationType.DELETE_ATTRIBUTE.ordinal(),
						session);

			Attribute.Types tempType = Attribute.Types.getType(name);
			int index = 0;
			if (indexP != null) {
				index = indexP.intValue();
			}

			delAtt = kmipStore.deleteAttribute(type, uuidS, tempType, name, index);
			AuditHelper.auditThisOkAttrChange(this, kmipObject, "deleteAttribute", uuidS, name, indexP, session);
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME, "deleteAttribute(String, String, Integer, KLMUserSession)",
					ke);
			AuditHelper.auditThisFailedAttrChange(this, kmipObject, "deleteAttribute", uuidS, name, indexP, session);
			// A missing attribute instance becomes ItemNotFound, while any other
			// TklmDataStoreException here is reported as InvalidField, unlike addAttribute which
			// maps it to ItemNotFound.
			if (ke instanceof KMIPException) {
				throw (KMIPException) ke;
			} else if (ke instanceof AttributeInstanceNotFoundException) {
				throw new ItemNotFoundException(ke.getMessageID(), ke.getTokens());
			} else if (ke instanceof TklmDataStoreException) {
				throw new InvalidFieldException(ke.getMessageID(), ke.getTokens());
			}
			throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME,
				"deleteAttribute(String, String, Integer, KLMUserSession)");
		return delAtt;
	}

	/**
	 * Returns either every stored attribute or just the named ones, after loading and authorizing
	 * the object with KMIP_GetAttributes. Requested names the object lacks are left out silently;
	 * only a repeated name is an error. A default Lease Time is synthesized, never stored, when
	 * the object qualifies for a lease and has none.
	 */
	public ArrayList<Attribute> getAttributes(String uuidS, ArrayList<String> attributeNames, KLMUserSession session)
			throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "getAttributes(String, ArrayList, KLMUserSession)");

		ArrayList<Attribute> retVal = new ArrayList<Attribute>();

		try {
			KMIPObject kmipObject = getInternalObject(uuidS, session, KLMOperation.KMIP_GetAttributes);

			Map<String, Attribute> anAttMap = kmipObject.getAttributeMap();

			// A null list and an empty list both mean all attributes.
			if ((attributeNames == null) || (attributeNames.size() == 0)) {
				// get all of the attributes
				boolean foundLT = false;
				Iterator<Map.Entry<String, Attribute>> attIter = anAttMap.entrySet().iterator();
				while (attIter.hasNext()) {
					Map.Entry<String, Attribute> anEntry = attIter.next();
					retVal.add(anEntry.getValue());
					debug.trace("klmapi", CLASS_NAME, "getAttributes(String, ArrayList, KLMUserSession)",
							"adding " + anEntry.getValue().getAttributeName());
					if (anEntry.getValue().getAttributeName().equals(Attribute.Types.LEASE_TIME.toString()))
						foundLT = true;
				}
				// The synthesized LeaseTime uses KMIPObject.defaultLeaseTime and is appended after
				// the stored attributes.
				if (isLeaseAppropriate(kmipObject) && !foundLT) {
					LeaseTime lt = new LeaseTime(KMIPObject.defaultLeaseTime);
					retVal.add(lt);
				}
			} else {
				// tracks requested names to reject duplicates
				Map<String, String> testMap = new HashMap<String, String>(attributeNames.size());

				// get the specific attributes that were asked for
				Iterator<String> attIter = attributeNames.iterator();
				while (attIter.hasNext()) {
					String aVA = attIter.next();
					// Three KMIP attribute names are translated to the simulated names under which
					// the object's attribute map keeps them, so the lookup below finds them; the
					// returned Attribute carries the stored name.
					if (aVA.equals("Fresh")) {
						aVA = Attribute.Types.FRESH_SIMULATION.getName();
					} else if (aVA.equals("Key Value Present")) {
						aVA = Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName();
					} else if (aVA.equals("Key Value Location")) {
						aVA = Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName();
					}
					debug.trace("klmapi", CLASS_NAME, "getAttributes(String, ArrayList, KLMUserSession)",
							"asking for " + aVA);

					// Duplicates are detected after translation, so asking for "Fresh" and for the
					// fresh-simulation name in one request is rejected just like asking for "Name"
					// twice; the whole request then fails with InvalidMessageException and nothing
					// is returned.
					if (testMap.get(aVA) == null) {
						testMap.put(aVA, aVA);
					} else {
						throw new InvalidMessageException();
					}

					// A missing Lease Time is supplied with the default when a lease applies
					Attribute att = (Attribute) anAttMap.get(aVA);
					// Lease Time requested by name on an object without one gets the default
					// value, but only when isLeaseAppropriate accepts the object; otherwise it is
					// omitted like any other absent name.
					if (att == null && aVA.equals(Attribute.Types.LEASE_TIME.toString())
							&& isLeaseAppropriate(kmipObject)) {
						att = new LeaseTime(KMIPObject.defaultLeaseTime);
					}

					if (att != null) {
						debug.trace("klmapi", CLASS_NAME,
								"getAttributes(String, ArrayList, KLMUserSession)",
								"adding " + ((Attribute) att).getAttributeName());
						retVal.add((Attribute) att);
					}
				}
			}
		} catch (KMIPException ke) {
			// Only KMIP exceptions are caught, to log the exit before rethrowing;
			// getInternalObject declares nothing broader, having already mapped other failures
			// into KMIP types.
			debug.exit("klmapi", CLASS_NAME, "getAttributes(String, ArrayList, KLMUserSession)");
			throw ke;
		}
		debug.exit("klmapi", CLASS_NAME, "getAttributes(String, ArrayList, KLMUserSession)");
		return retVal;
	}

	/**
	 * Replaces an attribute's value and returns what the store reports. Reserved characters are
	 * rejected first, then the object is loaded and authorized with KMIP_Modify, then the
	 * activation-date rule, the MODIFY_ATTRIBUTE allow list and link targets are checked before
	 * the write. Failures are audited with the requested attribute and mapped: duplicate names to
	 * IllegalOperation, a missing instance to ItemNotFound, other data-store errors to
	 * InvalidField.
	 */
	public Attribute modifyAttribute(String uuidS, Attribute attribute, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "modifyAttribute(String, Attribute, KLMUserSession)");

		KMIPObject kmipObject = null;
		KLMOperation op = KLMOperation.KMIP_Modify;
		Attribute modAtt = null;
		try {
			KmipApiUtil.validateReservedChars(attribute);

			kmipObject = getInternalObject(uuidS, session, op);

			// The activation date can only be modified while the object is pre-active
			StateType state = StateHelper.getState(kmipObject, Calendar.getInstance().getTime());
			// StateHelper derives the state for the current moment; this refusal is an
			// AuthorizationException and comes before the allow-list check, so it wins when both
			// would fail.
			if (!StateType.PRE_ACTIVE.equals(state) && attribute.getAttributeName().equals("Activation Date")) {
				throw new AuthorizationException();
			}

			ObjectType.ObjectTypes type = kmipObject.getObjectType().getObjectType();

			TreeSet<String> serverAttOps = new TreeSet<String>();
			serverAttOps.add(attribute.getAttributeName());

			KmipApiUtil.checkAllowedAttributes(
					AttributeChecker.getAllowedAttributesList(OperationType.MODIFY_ATTRIBUTE.ordinal(), type.ordinal()),
					serverAttOps, OperationType.MODIFY_ATTRIBUTE.ordinal(), session);

			validateLinkedObjects(attribute);
			modAtt = kmipStore.modifyAttribute(type, uuidS, attribute);
			AuditHelper.auditThisOkAttrChange(this, kmipObject, "modifyAttribute", uuidS, modAtt, session);
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "modifyAttribute(String, Attribute, KLMUserSession)", e);
			AuditHelper.auditThisFailedAttrChange(this, kmipObject, "modifyAttribute", uuidS, attribute, session);
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof DuplicateNameException) {
				throw new IllegalOperationException(e.getMessageID(), e.getTokens());
			} else if (e instanceof AttributeInstanceNotFoundException) {
				throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			} else if (e instanceof TklmDataStoreException) {
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, "modifyAttribute(String, Attribute, KLMUserSession)");
		return modAtt;
	}

	/**
	 * Activates an object by adding an Activation date of now. Templates are refused with
	 * IllegalOperation before any lookup; the object is loaded and authorized with KMIP_Activate,
	 * must not be archived, and must be PRE_ACTIVE at this moment, otherwise
	 * AuthorizationException. Every KLMException, these refusals included, is audited as a failed
	 * change with the intended activation attribute.
	 */
	public void activate(String uuidS, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "activate(String, KLMUserSession)");

		KMIPObject kmipObject = null;
		// One timestamp serves both the state check and the activation date, so the state judged
		// and the date written agree; it is created outside the try so the failure audit can
		// record it too.
		Date now = Calendar.getInstance().getTime();
		Activation activation = new Activation(now);
		try {
			if (uuidS.startsWith("K_TEMPLATE")) {
				throw new IllegalOperationException("CTGKM1551E",
						new Object[] { OperationType.ACTIVATE.name(), ObjectType.ObjectTypes.TEMPLATE.name() });
			}

			kmipObject = getInternalObject(uuidS, session, KLMOperation.KMIP_Activate);

			ObjectType.ObjectTypes otype = kmipObject.getObjectType().getObjectType();

			StateType state;
			if (StateHelper.isArchived(kmipObject)) {
				throw new ObjectArchivedException();
			}
			state = StateHelper.getState(kmipObject, now);

			if (!StateType.PRE_ACTIVE.equals(state)) {
				throw new AuthorizationException();
			}

			kmipStore.addAttribute(otype, uuidS, activation);
			AuditHelper.auditThisOkAttrChange(this, kmipObject, "activate", uuidS, activation, session);
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "activate(String, KLMUserSession)", e);
			AuditHelper.auditThisFailedAttrChange(this, kmipObject, "activate", uuidS, activation, session);
			// Missing objects are reported with the UUID; KMIP exceptions raised above, such as
			// ObjectArchived or Authorization, pass through unchanged.
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, "activate(String, KLMUserSession)");
	}

	/**
	 * Revokes an object by recording a revocation reason and a date attribute chosen by the reason
	 * code. The template check, the lookup, the archived check and the already-revoked check run
	 * before the try, so their exceptions propagate without a failure audit; only store write
	 * failures and the missing-compromise-date case are audited as failures.
	 */
	public void revoke(String uuidS, Integer reasonCode, String reasonMessage, Date compromiseDate,
			KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "revoke(String, Integer, String, Date, KLMUserSession)");

		// Templates are refused with message CTGKM1551E naming the REVOKE operation and the
		// TEMPLATE type, as activate does for ACTIVATE.
		if (uuidS.startsWith("K_TEMPLATE")) {
			throw new IllegalOperationException("CTGKM1551E",
					new Object[] { OperationType.REVOKE.name(), ObjectType.ObjectTypes.TEMPLATE.name() });
		}

		// checkPermission is in GetInternalObject
		KMIPObject kmipObject = getInternalObject(uuidS, session, KLMOperation.KMIP_Revoke);

		if (StateHelper.isArchived(kmipObject)) {
			throw new ObjectArchivedException();
		}

		// An object that already has a revocation reason cannot be revoked again
		if (kmipObject.getRevokeReason() != null) {
			throw new IllegalOperationException();
		}

		ObjectType.ObjectTypes otype = kmipObject.getObjectType().getObjectType();
		// The integer reason code is wrapped into the RevocationReason attribute and read back as
		// a ReasonCodeType so it can be compared with KEY_COMPROMISE.
		RevocationReason revReason = new RevocationReason(reasonCode, reasonMessage);
		ReasonCodeType revReasonCode = ((RevocationReason.RevocationReasonValue) revReason.getValue())
				.getReasonCodeType();
		Date now = Calendar.getInstance().getTime();
		Attribute dateAttribute = null;

		// For a compromise with a date D the date attribute is a CompromiseOccurrence of D; in
		// every other case, a compromise without a date included, it is a Deactivation of now,
		// which is what the failure audit records when MissingData is raised below.
		if (ReasonCodeType.KEY_COMPROMISE.equals(revReasonCode) && compromiseDate != null) {
			dateAttribute = new CompromiseOccurrence(compromiseDate);
		} else {
			dateAttribute = new Deactivation(now);
		}

		try {
			// A compromise writes three attributes in this order, each audited on success: the
			// reason, a Compromise date of now and the CompromiseOccurrence.
			if (ReasonCodeType.KEY_COMPROMISE.equals(revReasonCode)) {
				if (compromiseDate == null) {
					throw new MissingDataException();
				}
				kmipStore.addAttribute(otype, uuidS, revReason);

				AuditHelper.auditThisOkAttrChange(this, kmipObject, "revoke", uuidS, revReason, session);

				Compromise compromise = new Compromise(now);
				kmipStore.addAttribute(otype, uuidS, compromise);
				AuditHelper.auditThisOkAttrChange(this, kmipObject, "revoke", uuidS, compromise, session);

				kmipStore.addAttribute(otype, uuidS, dateAttribute);
				AuditHelper.auditThisOkAttrChange(this, kmipObject, "revoke", uuidS, dateAttribute, session);
			} else {

				/*
				 * Without a deactivation date, add the reason and the deactivation date. With
				 * a deactivation date still in the future, add the reason and move the
				 * deactivation date to now. Otherwise nothing is changed.
				 */
				Deactivation deactivation = kmipObject.getDeactivation();
				// Example: with a deactivation date one hour ahead, the reason is added and the
				// date is replaced with now; with one an hour behind, nothing is written, nothing
				// is audited and the call still returns normally.
				if (deactivation == null) {
					kmipStore.addAttribute(otype, uuidS, revReason);
					AuditHelper.auditThisOkAttrChange(this, kmipObject, "revoke", uuidS, revReason, session);

					kmipStore.addAttribute(otype, uuidS, dateAttribute);
					AuditHelper.auditThisOkAttrChange(this, kmipObject, "revoke", uuidS, dateAttribute, session);
				} else if (deactivation != null && (((AttributeDate.AttributeDateValue) deactivation.getValue()).getDate()
						.getTime() > now.getTime())) {
					kmipStore.addAttribute(otype, uuidS, revReason);
					AuditHelper.auditThisOkAttrChange(this, kmipObject, "revoke", uuidS, revReason, session);

					// The existing deactivation date is replaced
					kmipStore.modifyAttribute(otype, uuidS, dateAttribute);
					AuditHelper.auditThisOkAttrChange(this, kmipObject, "revoke", uuidS, dateAttribute, session);
				}
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "revoke(String, Integer, String, Date, KLMUserSession)",
					e);
			AuditHelper.auditThisFailedAttrChange(this, kmipObject, "revoke", uuidS, dateAttribute, session);
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
	}

	/**
	 * Destroys an object, dispatching on its UUID prefix; each type has its own lookup, state
	 * rules and permission checks. op starts as KMIPObj_Delete and is switched to KMIP_Destroy
	 * where a KMIP-style check is made, and its name is what the secret-data audits record. All
	 * exceptions, runtime ones included, are funneled into KMIP exception types by the catch at
	 * the end.
	 */
	public void destroy(final String uuidS, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "destroy(String, KLMUserSession)");
		KLMOperation op = KLMOperation.KMIPObj_Delete;
		KMIPObject kmipObject = null;
		try {
			if (uuidS.startsWith("KEY")) {
				KLMKey key = null;
				// KMIP sessions look the key up as the server subject; other sessions search with
				// their own session.
				if (session != null && session instanceof KMIPUserSession) {
					key = (KLMKey)ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction<KLMKey>() {
								public KLMKey run() throws Exception {
									return (keyService.searchKey(null, uuidS));
								}
							});
				} else {
					key = keyService.searchKey(session, uuidS);
				}
				
				if (key == null) {
					throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
				}

				kmipObject = key;
				final KLMKey fKey = key;
				
				// A key must be unarchived and in PRE_ACTIVE, DEACTIVATED or COMPROMISED state at
				// the current time, whatever the session type; a key in any other state is refused
				// with AuthorizationException before the permission check.
				if (StateHelper.isArchived(key)) {
					throw new ObjectArchivedException();
				}
				
				StateType state = StateHelper.getState(key, Calendar.getInstance().getTime());

				if (!StateType.PRE_ACTIVE.equals(state) && !StateType.DEACTIVATED.equals(state)
						&& !StateType.COMPROMISED.equals(state)) {
					throw new AuthorizationException();
				}

				op = KLMOperation.KMIP_Destroy;
				// KMIP_Destroy is checked with the caller's session, then the destruction itself
				// runs as the server subject with a null session, so the key service acts with the
				// server's rights rather than the caller's.
				authzService.checkPermission(session, op, new KMIPResourceObject(key));
				ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
						new PrivilegedExceptionAction<Object>() {
							public Object run() throws Exception {
								keyService.destroyKey(null, fKey);
								return null;
							}
						});
				
			} else if (uuidS.startsWith("K_SEC_DATA")) {
				// A session that is not a KMIPUserSession, null included, takes the GUI path: it
				// is checked once for KMIPObj_Delete against an empty SecretData before the
				// lookup, and skips the archive and state rules below.
				boolean isGui = true;
				if (session != null && session instanceof KMIPUserSession) {
					isGui = false;
				}
				if (isGui) {
					authzService.checkPermission(session, op, new KMIPResourceObject(new SecretData()));
				}
				SecretData sd = kmipStore.getSecretData(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				if (sd == null) {
					throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
				}	
				kmipObject = sd;
				
				if (!isGui) {
					if (StateHelper.isArchived(sd)) {
						throw new ObjectArchivedException();
					}
					StateType state = StateHelper.getState(sd, Calendar.getInstance().getTime());

					// A KMIP session may destroy secret data only in PRE_ACTIVE or DEACTIVATED
					// state, unlike keys, which also allow COMPROMISED.
					if (StateType.DESTROYED.equals(state)
							|| (!StateType.DEACTIVATED.equals(state) && !StateType.PRE_ACTIVE.equals(state))) {
						throw new AuthorizationException();
					}

					op = KLMOperation.KMIP_Destroy;
					authzService.checkPermission(session, op, new KMIPResourceObject(sd));
				}

				// The record is deleted before its key material; material is removed from the data
				// store only when the secret data names a key store.
				kmipStore.delete(ObjectType.ObjectTypes.SECRET_DATA, sd.getUUID());
				if (sd.getKeyStoreId()!=null) {
					APIUtil.getDataStore().removeKeyMaterial(sd.getUUID());
				}
				// The audit uses op's name, so GUI deletions are recorded as KMIPObj_Delete and
				// KMIP ones as KMIP_Destroy.
				AuditHelper.auditThisOkObjectChange(this, sd, op.getName(), uuidS, session);
			} else if (uuidS.startsWith("CERTIFICATE")) {
				final KLMCertificate cert;
				// KMIP sessions search and destroy the certificate as the server subject after an
				// archive check and a KMIP_Destroy permission check; other sessions search and
				// destroy with their own session and skip both checks here. Unlike keys and secret
				// data, no lifecycle state rule is applied.
				if (session != null && session instanceof KMIPUserSession) {
					cert = (KLMCertificate)ContextManagerFactory.getInstance()
							.runAsSpecified(serverSubject, new PrivilegedExceptionAction<KLMCertificate>() {
								public KLMCertificate run() throws KLMException {
									return (certService.searchCertificate(null, uuidS));
								}
							});
				} else {
					cert = certService.searchCertificate(session, uuidS);
				}
				if (cert == null) {
					// This not-found exception carries no message ID or UUID, unlike the other
					// branches.
					throw new ItemNotFoundException();
				}
				if (session != null && session instanceof KMIPUserSession) {
					if (StateHelper.isArchived(cert)) {
						throw new ObjectArchivedException();
					}

					Calendar.getInstance().getTime();

					authzService.checkPermission(session, KLMOperation.KMIP_Destroy, new KMIPResourceObject(cert));
					ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction<Object>() {
								public Object run() throws KLMException {
									certService.destroyCertificate(null, cert);
									return null;
								}
							});
				} else {
					certService.destroyCertificate(session, cert);
				}
			} else if (uuidS.startsWith("K_TEMPLATE")) {
				// Templates are deleted by a template service given the caller's session, with no
				// state or archive checks here.
				KMIPTemplateService templService = ServiceFactory.getKMIPTemplateService();
				templService.setContextInfo(session);
				templService.deleteByUuid(uuidS);
			} else {
				throw new ItemNotFoundException("CTGKM3040E",new Object[] { uuidS });
			}

		} catch (Exception e) {
			// Privileged blocks wrap their failure, so the cause is unwrapped before mapping; the
			// mapping then mirrors get: missing object to ItemNotFound, KMIP exceptions unchanged,
			// authorization failures to AuthorizationException, other KLMException to
			// GeneralFailure with its message, anything else wrapped whole.
			Exception ex = e;
			debug.trace("klmapi", CLASS_NAME, "destroy(String, KLMUserSession)", ex);
			if (ex instanceof PrivilegedActionException) {
				Throwable t = ((PrivilegedActionException) ex).getCause();
				if (t instanceof Exception) {
					ex = (Exception) t;
				}
			}
			// Failures on keys are not audited here; every other prefix records a failed change,
			// with kmipObject null when the lookup itself failed.
			if (uuidS.startsWith("KEY") == false) {
				AuditHelper.auditThisFailedObjectChange(this, kmipObject, op.getName(), uuidS, session);
			}
			if (ex instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E",new Object[] { uuidS });
			} else if (ex instanceof KMIPException) {
				throw (KMIPException) ex;
			} else if (ex instanceof KLMAuthorizationException) {
				KLMAuthorizationException ae = (KLMAuthorizationException) ex;
				throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
			} else if (ex instanceof KLMException) {
				KLMException de = (KLMException) ex;
				throw new GeneralFailureException(de.getMessageID(), de.getTokens());
			} else {
				throw new GeneralFailureException(ex);
			}
		}

		debug.exit("klmapi", CLASS_NAME, "destroy(String, KLMUserSession)");
	}

	/**
	 * Public Locate: runs the private locate with userCaller false, which enables the key-group
	 * shortcut, then filters the found objects per caller and returns their UUIDs. Objects the
	 * caller may not locate are dropped silently, as are keys for which a device session fails the
	 * DS5K access check. The store's item limit applies before this filtering, so with maxItems 10
	 * and three objects refused, seven UUIDs come back.
	 */
	public String[] locate(Integer maxItemsP, Integer storageStatusMaskP, Attribute[] attrs, KLMUserSession session)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"locate(Integer, Integer, Attribute[], KLMUserSession)");

		Collection<KMIPObject> result = locate(maxItemsP, storageStatusMaskP, attrs, session, false);
		Collection<String> finalResult = new Vector<String>();
		for (KMIPObject obj : result) {
			KMIPObject anObj = obj;
			debug.trace("klmapi", CLASS_NAME, "locate(Integer, Integer, Attribute[], KLMUserSession)",
					anObj.toString());
			try {
				// A denied permission skips the object instead of failing the request.
				authzService.checkPermission(session, KLMOperation.KMIP_Locate, new KMIPResourceObject(anObj));
			} catch (com.ibm.tklm.common.exception.KLMAuthorizationException e) {
				continue;
			}

			DeviceMetadata metaData = null;
			// Device metadata is read again for each object; only KEY objects get the DS5K check,
			// and any KLMException from it skips the key.
			if (session != null && session instanceof KMIPUserSession) {
				metaData = ((KMIPUserSession) session).getDeviceMetadata();
			}
			if (metaData != null) {
				String uuid = anObj.getUUID();
				if (uuid.startsWith("KEY")) {
					try {
						checkDS5KKeyAccess(metaData, uuid);
					} catch (KLMException e) {
						continue;
					}
				}
			}

			finalResult.add(anObj.getUUID());
		}
		debug.exit("klmapi", CLASS_NAME,
				"locate(Integer, Integer, Attribute[], KLMUserSession)");
		return (String[]) finalResult.toArray(new String[0]);
	}

	/**
	 * Creates a key through the key service in the key store from getKeyStore and returns it.
	 * Exceptions are mapped with no audit here: duplicate names to InvalidField, the data-store
	 * TooManyValues to the KMIP TooManyValues, other non-KMIP failures to GeneralFailure.
	 */
	public KLMKey create(Name[] names, Attribute[] attributes, ArrayList<Attribute> serverSuppliedAttrs,
			KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,"create(Name[], Attribute[], Object, ArrayList, KLMUserSession)");
		KLMKey key = null;

		try {
			// A device session's device group becomes the application name; a session without
			// metadata uses DEFAULT_DEVICE_GROUP, and a device whose group is null passes null on.
			String applicationName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata metaData = null;
			if (session instanceof KMIPUserSession) {
				metaData = ((KMIPUserSession) session).getDeviceMetadata();
			}
			if (metaData != null) {
				applicationName = metaData.getDeviceGroup();
			}

			// getKeyStore returns the first key store listed and caches it; with none it throws a
			// plain KLMException, which ends up here as GeneralFailure.
			key = keyService.create(session, attributes, names, getKeyStore(), applicationName, serverSuppliedAttrs);
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME,
					"create(Name[], Attribute[], Object, ArrayList, KLMUserSession)", ke);
			if (ke instanceof KMIPException) {
				throw (KMIPException) ke;
			} else if (ke instanceof DuplicateNameException) {
				throw new InvalidFieldException(ke.getMessageID(), ke.getTokens());
			} else if (ke instanceof TooManyValuesException) {
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(ke.getMessageID(), ke.getTokens());
			}
			throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME,
				"create(Name[], Attribute[], Object, ArrayList, KLMUserSession)");
		return key;
	}

	/**
	 * Creates a key pair with the same application-name and exception rules as create, and returns
	 * a two-element array with the private key first and the public key second.
	 */
	public KLMKey[] createKeyPair(Name commonNames[], Attribute[] commonAttributes, Name[] privateNames,
			Attribute[] privateAttributes, Name[] publicNames, Attribute[] publicAttributes,
			ArrayList<Attribute> privateServerAttributes, ArrayList<Attribute> publicServerAttributes,
			KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,
				"createKeyPair(Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList,  ArrayList, KLMUserSession)");
		KLMKeyPair keyPair = null;

		try {
			String applicationName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata metaData = null;
			if (session instanceof KMIPUserSession) {
				metaData = ((KMIPUserSession) session).getDeviceMetadata();
			}
			if (metaData != null) {
				applicationName = metaData.getDeviceGroup();
			}

			keyPair = keyPairService.createKeyPair(session, applicationName, getKeyStore(), commonNames, commonAttributes,
					privateNames, privateAttributes, publicNames, publicAttributes, privateServerAttributes,
					publicServerAttributes);
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME,
					"createKeyPair(Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList,  ArrayList, KLMUserSession)",
					ke);
			if (ke instanceof KMIPException) {
				throw (KMIPException) ke;
			} else if (ke instanceof DuplicateNameException) {
				throw new InvalidFieldException(ke.getMessageID(), ke.getTokens());
			} else if (ke instanceof TooManyValuesException) {
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(ke.getMessageID(), ke.getTokens());
			}
			throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME,
				"createKeyPair(Name[], Attribute[], Name[], Attribute[], Name[], Attribute[], ArrayList,  ArrayList, KLMUserSession)");
		KLMKey retVal[] = new KLMKey[2];
		retVal[0] = (KLMKey) keyPair.getPrivateKLMKey();
		retVal[1] = (KLMKey) keyPair.getPublicKLMKey();
		return retVal;
	}

	/**
	 * Registers an externally supplied object, choosing the service by object type: the three key
	 * types go to the key service with object cast to java.security.Key, templates to the template
	 * service, certificates to the certificate service with object cast to X509Certificate. Any
	 * other type, null included, is rejected with InvalidField naming the type or "NULL". Only
	 * template failures are audited here, with a null object since nothing was returned.
	 */
	public KMIPObject register(ObjectType.ObjectTypes type, Name[] names, Attribute[] attributes, Object object,
			int keyLength, ArrayList<Attribute> serverSuppliedAttrs, byte[] originalToken, KLMUserSession session)
			throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,
				"register(ObjectType, Name[], Attribute[], Object, ArrayList, KLMUserSession)");
		KMIPObject retVal = null;

		try {
			String applicationName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata metaData = null;
			if (session instanceof KMIPUserSession) {
				metaData = ((KMIPUserSession) session).getDeviceMetadata();
			}
			if (metaData != null) {
				applicationName = metaData.getDeviceGroup();
			}
			String pass = applicationName;

			if (type == ObjectType.ObjectTypes.SYMMETRIC_KEY || type == ObjectType.ObjectTypes.PRIVATE_KEY
					|| type == ObjectType.ObjectTypes.PUBLIC_KEY) {
				retVal = keyService.register(session, type, (Key) object, keyLength, attributes, names, getKeyStore(), pass,
						serverSuppliedAttrs, originalToken);
			} else if (type == ObjectType.ObjectTypes.TEMPLATE) {
				// A template registration may pass no template object; any object that is not a
				// KMIPTemplate is rejected before the service is called.
				if (object != null && !(object instanceof KMIPTemplate)) {
					throw new InvalidFieldException();
				}
				// A template service is taken from the factory and given the caller's session for
				// this call.
				KMIPTemplateService templService = ServiceFactory.getKMIPTemplateService();
				templService.setContextInfo(session);
				retVal = templService.create(names, attributes, (KMIPTemplate) object, serverSuppliedAttrs);
			} else if (type == ObjectType.ObjectTypes.CERTIFICATE) {
				retVal = certService.registerCert(session, (X509Certificate) object, attributes, names, getKeyStore(), pass,
						serverSuppliedAttrs);
			} else {
				String mess = "NULL";
				if (type != null) {
					mess = type.name();
				}
				throw new InvalidFieldException("CTGKM1548E", new Object[] { mess });
			}
		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME,
					"register(ObjectType, Name[], Attribute[], Object, ArrayList, KLMUserSession)", ke);
			if (type == ObjectType.ObjectTypes.TEMPLATE) {
				AuditHelper.auditThisFailedObjectChange(this, retVal, "register", null, session);
			}
			if (ke instanceof KMIPException) {
				throw (KMIPException) ke;
			} else if (ke instanceof DuplicateNameException) {
				throw new InvalidFieldException(ke.getMessageID(), ke.getTokens());
			} else if (ke instanceof TooManyValuesException) {
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(ke.getMessageID(), ke.getTokens());
			}
			throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME,
				"register(ObjectType, Name[], Attribute[], Object, ArrayList, KLMUserSession)");
		return retVal;
	}

	/**
	 * Registers secret data: object must hold the raw bytes, secDataType is passed on as is, and
	 * the application name and exception mapping follow create.
	 */
	public KMIPObject registerSecretData(Integer secDataType, Name[] names, Attribute[] attributes, Object object,
			ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,
				"registerSecretData(Integer, Name[], Attribute[], Object, ArrayList, KLMUserSession)");
		SecretData retVal = null;

		try {
			String applicationName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata metaData = null;
			if (session instanceof KMIPUserSession) {
				metaData = ((KMIPUserSession) session).getDeviceMetadata();
			}
			if (metaData != null) {
				applicationName = metaData.getDeviceGroup();
			}
			String pass = applicationName;

			retVal = keyService.registerSecretData( session, (byte[]) object, attributes, names, getKeyStore(), pass,
					secDataType, serverSuppliedAttrs);

		} catch (KLMException ke) {
			debug.trace("klmapi", CLASS_NAME,
					"registerSecretData(Integer, Name[], Attribute[], Object, ArrayList, KLMUserSession)", ke);
			if (ke instanceof KMIPException) {
				throw (KMIPException) ke;
			} else if (ke instanceof DuplicateNameException) {
				throw new InvalidFieldException(ke.getMessageID(), ke.getTokens());
			} else if (ke instanceof TooManyValuesException) {
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(ke.getMessageID(), ke.getTokens());
			}
			throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME,
				"registerSecretData(Integer, Name[], Attribute[], Object, ArrayList, KLMUserSession)");
		return retVal;
	}

	/**
	 * Rekeys a symmetric key and returns the UUID at index 1 of the array the key service returns.
	 * The original key is loaded with its material as the server subject and must be a
	 * SYMMETRIC_KEY, otherwise AuthorizationException; then KMIP_Rekey is checked against it with
	 * the caller's session. The rekey itself also runs as the server subject but receives the
	 * caller's context. Failures from both privileged blocks are mapped as in get.
	 */
	public String rekey(String uuidS, Integer offset, Name[] templates, Attribute[] attributes,
			ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession context) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,
				"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)");
		KLMOperation op = KLMOperation.KMIP_Rekey;
		boolean isRestSession = false;

		if (context != null && context instanceof KMIPUserSession) {
			if (((KMIPUserSession) context).getDeviceMetadata() != null) {
				isRestSession = true;
			}
			isRestSession = true;
		}

		final KLMKey originalKey;

		try {
			KMIPObject object = null;

			object = (KLMKey)ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
					new PrivilegedExceptionAction<KMIPObject>() {
						public KMIPObject run() throws Exception {
							try {
								return (keyService.getKeyWithKeyMaterial(null, uuidS));
							} catch (Exception e) {
								debug.trace("klmapi", CLASS_NAME,
										"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)", e);
								throw e;
							}
						}
					});

			// The type test comes before the permission check, so a non-symmetric object is
			// refused without consulting the authorization service.
			if (object.getObjectType().getObjectType() != ObjectType.ObjectTypes.SYMMETRIC_KEY) {
				debug.trace("klmapi", CLASS_NAME,
						"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)",
						"bad input to rekey...object isn't a SYMMETRIC_KEY");
				throw new AuthorizationException();
			}

			authzService.checkPermission(context, op, new KMIPResourceObject(object));

			// Assigned only on success; every failure path above throws, which lets the final
			// variable be captured by the next privileged block.
			originalKey = (KLMKey) object;
		} catch (PrivilegedActionException pe) {
			Exception ex = pe.getException();
			if (ex instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
			}
			if (ex instanceof KLMAuthorizationException) {
				KLMAuthorizationException ae = (KLMAuthorizationException) ex;
				throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
			} else if (ex instanceof KMIPException) {
				throw (KMIPException) ex;
			} else if (ex instanceof KLMException) {
				KLMException ke = (KLMException) ex;
				throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
			} else {
				throw new GeneralFailureException(ex);
			}
		}catch (KLMAuthorizationException ae) {
			throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
		}

		KLMKey[] keys = null;
		try {
			keys = (KLMKey[])ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
					new PrivilegedExceptionAction<KLMKey[]>() {
						public KLMKey[] run() throws Exception {
							try {
								return(keyService.rekey(context, originalKey, offset, templates, attributes,
										serverSuppliedAttrs, false));
							} catch (Exception e) {
								debug.trace("klmapi", CLASS_NAME,
										"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)", e);
								throw e;
							}
						}
					});
		}catch (PrivilegedActionException pe) {
			Exception ex = pe.getException();
			if (ex instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS }); // $NON-NLS-1$
			}
			if (ex instanceof KLMAuthorizationException) {
				KLMAuthorizationException ae = (KLMAuthorizationException) ex;
				throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
			} else if (ex instanceof KMIPException) {
				throw (KMIPException) ex;
			} else if (ex instanceof KLMException) {
				KLMException ke = (KLMException) ex;
				throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
			} else {
				throw new GeneralFailureException(ex);
			}
		}

		
		// keys is always set here, because a failed privileged call throws from the catch above.
		String returnValue = keys[1].getUUID();
		debug.exit("klmapi", CLASS_NAME,
				"rekey(String, Integer, Name[], Attribute[], ArrayList<Attribute>, KLMUserSession)", returnValue);
		return returnValue;
	}

	/**
	 * Rekeys a key pair given its private key UUID and returns the private and public UUIDs of the
	 * pair the key-pair service returns, in that order. The private key is looked up as the server
	 * subject, a null result becomes ItemNotFound, and KMIP_Rekey is checked on it with the
	 * caller's session. The service then runs as the server subject with the caller's context and
	 * device group, receiving a KLMKey holding only the private key's UUID and null for the public
	 * key.
	 */
	public String[] rekeyKeyPair(String privateKeyUuidS, Integer offset, Name[] commonTemplateNames,
			Attribute[] commonAttrs, Name[] privateKeyTemplateNames, Attribute[] privateKeyAttrs,
			Name[] publicKeyTemplateNames, Attribute[] publicKeyAttrs, ArrayList<Attribute> serverSuppliedAttrsPrivate,
			ArrayList<Attribute> serverSuppliedAttrsPublic, KLMUserSession context) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,
				"rekeyKeyPair(String, Integer, Name[], Attribute[], Name[], Attribute[],Name[], Attribute[], ArrayList<Attribute>,ArrayList<Attribute>, KLMUserSession)");

		String[] retVal=null;
		final KLMKey f_originalPrivateKey = new KLMKey();
		final KLMKey f_originalPublicKey = null;


		f_originalPrivateKey.setUUID(privateKeyUuidS);
		

		try {
			String applicationName = DEFAULT_DEVICE_GROUP;
			DeviceMetadata metaData = null;
			if (context instanceof KMIPUserSession) {
				metaData = ((KMIPUserSession) context).getDeviceMetadata();
			}
			if (metaData != null) {
				applicationName = metaData.getDeviceGroup();
			}
			// Copied into a final local because applicationName is assigned twice and the
			// anonymous class below can only capture a final value.
			final String f_applicationName = applicationName;

			KLMKey privateKey = (KLMKey) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
					new PrivilegedExceptionAction<KLMKey>() {
						public KLMKey run() throws Exception {
							return (keyService.searchKey(null, privateKeyUuidS));
						}
					});
			if (privateKey == null) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { privateKeyUuidS }); // $NON-NLS-1$
			}
			authzService.checkPermission(context, KLMOperation.KMIP_Rekey, new KMIPResourceObject(privateKey));

			KLMKeyPair keys =(KLMKeyPair) ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction<KLMKeyPair>() {
				public KLMKeyPair run() throws Exception {
					try {
						return(keyPairService.rekey(context, f_applicationName, f_originalPrivateKey,
								f_originalPublicKey, offset, commonTemplateNames, commonAttrs, privateKeyTemplateNames,
								privateKeyAttrs, publicKeyTemplateNames, publicKeyAttrs, serverSuppliedAttrsPrivate,
								serverSuppliedAttrsPublic, false));
					} catch (Exception e) {
						debug.trace("klmapi", CLASS_NAME,"rekeyKeyPair",e);
						throw e;
					}
				}
			});
			retVal = new String[2];
			retVal[0]=keys.getPrivateKLMKey().getUUID();
			retVal[1]=keys.getPublicKLMKey().getUUID();

		}catch (KLMAuthorizationException ae) {
			// An authorization failure from the permission check keeps its message ID and tokens
			// as a KMIP AuthorizationException.
			throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
		}catch (PrivilegedActionException pe) {
			Exception ex = pe.getException();
			if (ex instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { privateKeyUuidS }); // $NON-NLS-1$
			}
			if (ex instanceof KLMAuthorizationException) {
				KLMAuthorizationException ae = (KLMAuthorizationException) ex;
				throw new AuthorizationException(ae.getMessageID(), ae.getTokens());
			} else if (ex instanceof KMIPException) {
				throw (KMIPException) ex;
			} else if (ex instanceof KLMException) {
				KLMException ke = (KLMException) ex;
				throw new GeneralFailureException(ke.getMessageID(), ke.getTokens());
			} else {
				throw new GeneralFailureException(ex);
			}
		}

		debug.exit("klmapi", CLASS_NAME,
				"rekeyKeyPair");

		return retVal;
	}

	/**
	 * Answers Obtain Lease with the lease length and a time stamp in seconds. The object is loaded
	 * and authorized with KMIP_ObtainLease, must not be archived, and must qualify under
	 * isLeaseAppropriate, otherwise AuthorizationException. Nothing is written to the store; the
	 * default lease length is only reported, not saved on the object.
	 */
	public ObtainLeaseResponse obtainLease(String uuidS, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "obtainLease(String, KLMUserSession)");

		ObtainLeaseResponse retVal = null;
		KMIPObject kmipObject = null;

		try {
			kmipObject = getInternalObject(uuidS, session, KLMOperation.KMIP_ObtainLease);

			if (StateHelper.isArchived(kmipObject)) {
				throw new ObjectArchivedException();
			}

			// Only key, certificate and secret data objects that are not compromised or
			// destroyed can hold a lease
			if (!isLeaseAppropriate(kmipObject)) {
				throw new AuthorizationException();
			}

			// The response time stamp is the last change date in seconds, or now when absent
			LastChanged now = kmipObject.getLastChanged();
			// Milliseconds are cut to whole seconds by integer division, for example 5,250 ms
			// gives 5.
			long asOf;
			if (now == null) {
				asOf = System.currentTimeMillis() / 1000L;
			} else {
				asOf = ((AttributeDate.AttributeDateValue) now.getValue()).getDate().getTime() / 1000L;
			}

			// The default lease time is returned when the object has none
			LeaseTime leaseTime = null;
			int liveTime = 0;
			if (kmipObject.getLeaseTime() == null) {
				liveTime = KMIPObject.defaultLeaseTime;
				leaseTime = new LeaseTime(liveTime);
			} else {
				liveTime = kmipObject.getLeaseTime().getValue().getValue();
			}

			retVal = new ObtainLeaseResponse(liveTime, asOf);
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "obtainLease(String, KLMUserSession)", e);
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME, "obtainLease(String, KLMUserSession)");
		return retVal;
	}

	/*
	 * Initialization
	 */
	protected void init() throws KLMException {
		// Caches every service handle and data store this class uses, and stores the server
		// subject in the shared static field, so each construction replaces it for all instances.
		// A failure to get the subject is wrapped in KLMException after the other handles are
		// already assigned.
		debug.entry("klmapi", CLASS_NAME, "init");
		keyService = (KeyOperationService) ServiceFactory.getKeyOperationService();
		keyPairService = (KeyPairOperationService) ServiceFactory.getKeyPairOperationService();
		ks = KSKeyStoreInterface.getInstance();
		ksService = ServiceFactory.getKeyStoreService();
		certService = (CertificateOperationService) ServiceFactory.getCertOperationService();
		templService = ServiceFactory.getKMIPTemplateService();
		authzService = (AuthorizationService) ServiceFactory.getAuthorizationService();
		kmipStore = APIUtil.getKMIPDataStore();
		store = APIUtil.getDataStore();
		config = Config.getInstance();
		try {
			serverSubject = ContextManagerFactory.getInstance().getServerSubject();
		} catch (Exception e) {
			debug.trace("klmapi", CLASS_NAME, "init", e);
			throw new KLMException(e);
		}
	}

	/**
	 * Returns the key store used by create and register: the first one listed, cached in the
	 * volatile field. The unlocked read serves the cached value without synchronizing; the null
	 * test is repeated inside the lock so only one thread assigns it. When no key store exists,
	 * KLMException with CTGKM0501I is thrown and the field stays null, so the next call lists key
	 * stores again.
	 */
	protected KLMKeyStore getKeyStore() throws KLMException {
		if (keyStore != null) {
			return keyStore;
		} else {
			synchronized (this) {
				if (keyStore == null) {
					Collection<KLMKeyStore> list = (new KeyStoreServiceImpl()).listKeyStores();
					if (list != null) {
						Iterator<KLMKeyStore> it = list.iterator();
						if(it.hasNext()) {
							keyStore = it.next();
						}
					}
				}
				if (keyStore == null) {
					throw new KLMException("CTGKM0501I");
				}
				return keyStore;
				}
		}
	}

	/**
	 * Loads an object by UUID prefix and authorizes the caller, returning it or throwing a KMIP
	 * exception. For sessions that are not KMIPUserSession instances, keys and certificates are
	 * authorized with Key_Update or Certificate_Update against the object's device type, whatever
	 * op was passed; secret data, templates and all KMIP sessions use the given op against the
	 * object itself. Missing objects and unknown prefixes both become ItemNotFound with the UUID.
	 */
	public KMIPObject getInternalObject(final String uuidS, KLMUserSession session, KLMOperation op)
			throws KMIPException {
		debug.entry("klmapi", CLASS_NAME, "getObject(String, KLMUserSession, KLMOperation)");
		KMIPObject anObject = null;
		KLMResource resource = null;
		try {
			boolean isRestSession = false;
			if (session != null && session instanceof KMIPUserSession) {
				isRestSession = true;
			}

			if (uuidS.startsWith("KEY")) {
				// Keys are read straight from the KMIP store under the caller's identity, unlike
				// get, which uses the key service as the server subject.
				KLMKey aKey = kmipStore.getKey(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				anObject = aKey;
				if (!isRestSession) {
					// Non-KMIP sessions are authorized against the key's device type
					op = KLMOperation.Key_Update;
					KLMDeviceType dt = new KLMDeviceType();
					dt.setInstanceId(aKey.getDeviceType());
					resource = new KLMDeviceTypeObject(dt);
				}
			} else if (uuidS.startsWith("CERTIFICATE")) {
				KLMCertificate aCert = kmipStore.getCertificate(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
				anObject = aCert;
				// Build the X.509 certificate identifier from the issuer attribute
				Attribute temp = anObject.getIssuer();
				// The X.509 identifier is built from the issuer attribute's issuer name and serial
				// number and set on the returned object before authorization.
				final Issuer issuerAttr = (Issuer) temp;
				Issuer.IssuerValue iVal = (Issuer.IssuerValue) issuerAttr.getValue();
				X509CertificateIdentifier certAttr = new X509CertificateIdentifier(iVal.getIssuer(),
						iVal.getSerialNumber());
				anObject.setX509CertificateIdentifier(certAttr);
				if (!isRestSession) {
					// Non-KMIP sessions are authorized against the certificate's device type
					op = KLMOperation.Certificate_Update;
					KLMDeviceType dt = new KLMDeviceType();
					dt.setInstanceId(aCert.getDeviceType());
					resource = new KLMDeviceTypeObject(dt);
				}
			} else if (uuidS.startsWith("K_SEC_DATA")) {
				anObject = kmipStore.getSecretData(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
			} else if (uuidS.startsWith("K_TEMPLATE")) {
				anObject = kmipStore.getTemplate(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
			} else {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			}

			if (anObject == null) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			}

			if (resource == null) {
				resource = new KMIPResourceObject(anObject);
			}
			authzService.checkPermission(session, op, resource);
		} catch (KLMException e) {
			// A missing object is reported before tracing; authorization failures keep their
			// message ID, KMIP exceptions pass through and the rest become GeneralFailure.
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			}
			debug.trace("klmapi", CLASS_NAME, "getObject(String, KLMUserSession, KLMOperation)", e);
			if (e instanceof KLMAuthorizationException) {
				throw new AuthorizationException(e.getMessageID(), e.getTokens());
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME,
				"getObject(String, KLMUserSession, KLMOperation)");
		return anObject;
	}

	/**
	 * Consumes usage from an object's usage limits by lowering the current count by
	 * requestedUsage. The object is loaded and authorized with KMIP_Get and must not be archived.
	 * The checks run in this order: usage limits present with a positive total, a non-null
	 * request, an activation date reached and a protect-stop date not passed, then enough
	 * remaining usage. None of these refusals is audited.
	 */
	public void getUsageAllocation(String uuidS, Long requestedUsage, KLMUserSession session) throws KMIPException {
		debug.entry("klmapi", CLASS_NAME,
				"getUsageAllocation(String, Long, Long, KLMUserSession)");
		KMIPObject kmipObject = getInternalObject(uuidS, session, KLMOperation.KMIP_Get);
		if (StateHelper.isArchived(kmipObject)) {
			throw new ObjectArchivedException();
		}
		UsageLimits usage = kmipObject.getUsageLimits();

		/*
		 * If Usage Limits attribute is not present or if usage limit attribute's total
		 * is less than or equal to 0
		 */
		if (usage == null
				|| (usage != null && ((UsageLimits.UsageLimitsValue) usage.getValue()).getTotal().intValue() <= 0)) {
			// A missing attribute and a total of zero or below are both illegal; this is tested
			// before the request itself, so a null request on such an object reports
			// IllegalOperation rather than InvalidMessage.
			throw new IllegalOperationException();
		}

		if (requestedUsage == null) {
			throw new InvalidMessageException();
		}

		Activation activation = kmipObject.getActivation();
		Date activationDate = null;
		if (activation != null) {
			activationDate = ((AttributeDate.AttributeDateValue) activation.getValue()).getDate();
		}

		ProtectStop protectStop = kmipObject.getProtectStop();
		Date protectStopDate = null;
		if (protectStop != null) {
			protectStopDate = ((AttributeDate.AttributeDateValue) protectStop.getValue()).getDate();
		}

		// An object without an activation date is refused; Date.before and Date.after are strict,
		// so a call at exactly the activation or protect-stop moment is allowed.
		Date now = Calendar.getInstance().getTime();

		/*
		 * Activation date is before current time and Protect Stop Date is after current
		 * time or null
		 */
		if (activationDate == null || now.before(activationDate)
				|| (protectStopDate != null && now.after(protectStopDate))) {
			throw new IllegalOperationException();
		}

		UsageLimits.UsageLimitsValue val = (UsageLimits.UsageLimitsValue) usage.getValue();
		// Example: current 100 and requested 30 store 70; requested 120 gives -20 and an
		// AuthorizationException, leaving the count unchanged. A negative request raises the
		// count.
		Long newCurrentValue = val.getCurrent() - requestedUsage;

		// Check if USAGE is available
		if (newCurrentValue < 0) {
			throw new AuthorizationException();
		}

		ObjectType.ObjectTypes type = kmipObject.getObjectType().getObjectType();
		// The replacement attribute keeps the usage type, passes null for the total and carries
		// the new current count; it must be allowed for MODIFY_ATTRIBUTE on this object type
		// before it is written.
		Attribute att = new UsageLimits(
				new UsageLimits.UsageLimitsValue(val.getType(), null, newCurrentValue));
		// Check allowed attributes
		TreeSet<String> serverAttOps = new TreeSet<String>();
		serverAttOps.add(att.getAttributeName());
		KmipApiUtil.checkAllowedAttributes(
				AttributeChecker.getAllowedAttributesList(OperationType.MODIFY_ATTRIBUTE.ordinal(), type.ordinal()),
				serverAttOps, OperationType.MODIFY_ATTRIBUTE.ordinal(), session);

		try {
			kmipStore.modifyAttribute(type, uuidS, att);
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME,
					"getUsageAllocation(String, Long, Long, KLMUserSession)", e);
			if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] { uuidS });
			} else if (e instanceof KMIPException) {
				throw (KMIPException) e;
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}
		debug.exit("klmapi", CLASS_NAME,
				"getUsageAllocation(String, Long, Long, KLMUserSession)");
		return;
	}

	/**
	 * Finds the KMIP objects matching the given attributes, after checking the
	 * caller's permission to list KMIP objects.
	 * 
	 * @param attrs
	 *            An array of kmip attributes
	 * @param session
	 *            The application session
	 * @return The kmip objects that were found
	 * @throws KLMException
	 *             Indicating a lookup that threw an exception
	 */
	public Collection<KMIPObject> locateKMIPObjects(Integer maxItemsP, Integer storageStatusMaskP, Attribute[] attrs,
			KLMUserSession session) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"locateKMIPObjects(Integer, Integer, Attribute[], KLMUserSession)");
		// Listing permission is checked once against an empty SecretData rather than per object;
		// found objects are returned without the per-object Locate check that the public locate
		// applies, and userCaller true turns off the key-group shortcut.
		SecretData sd = new SecretData();
		authzService.checkPermission(session, KLMOperation.KMIPObj_List, new KMIPResourceObject(sd));

		Collection<KMIPObject> retval = locate(maxItemsP, storageStatusMaskP, attrs, session, true);
		debug.exit("klmapi", CLASS_NAME,
				"locateKMIPObjects(Integer, Integer, Attribute[], KLMUserSession)");
		return retval;
	}

	/**
	 * Paged variant: same permission check, but the paged locate keeps every reloaded object
	 * whatever its state and skips the null-attribute and allowed-name checks; paging, sorting,
	 * filters and the count holder are handed to the store.
	 */
	public Collection<KMIPObject> locateKMIPObjects(Integer maxItemsP, Integer storageStatusMaskP, Attribute[] attrs,
			KLMUserSession session, int from, int sizePerPage, String sortBy, Map<String, String> filters, boolean sortDirection, CountHolder count) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"locateKMIPObjects(Integer, Integer, Attribute[], KLMUserSession, int, int, String, Map, boolean, CountHolder)");
		SecretData sd = new SecretData();
		authzService.checkPermission(session, KLMOperation.KMIPObj_List, new KMIPResourceObject(sd));

		Collection<KMIPObject> retval = locate(maxItemsP, storageStatusMaskP, attrs, session, true, from, sizePerPage, sortBy, filters, sortDirection, count);
		debug.exit("klmapi", CLASS_NAME,
				"locateKMIPObjects(Integer, Integer, Attribute[], KLMUserSession, int, int, String, Map, boolean, CountHolder)");
		return retval;
	}

	/**
	 * Shared search behind locate and the first locateKMIPObjects: validates the storage status
	 * mask, the device group and the attribute names, optionally answers from a key group, and
	 * otherwise queries the KMIP store with exact values and ranges, reloads each hit by its
	 * prefix and keeps only those whose state is at most COMPROMISED.
	 */
	private Collection<KMIPObject> locate(Integer maxItemsP, Integer storageStatusMaskP, Attribute[] attrs,
			KLMUserSession session, boolean userCaller) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)");
		// Device metadata is present only for KMIP device sessions
		DeviceMetadata metaData = null;
		if (session != null && session instanceof KMIPUserSession) {
			metaData = ((KMIPUserSession) session).getDeviceMetadata();
		}

		/*
		 * Bit 1 and bit 2 of the storage status mask; a mask with neither bit set is
		 * rejected, a null mask counts as bit 1 only.
		 */
		boolean userWantsHSMStoredKMIPs = true;
		boolean userWantsNonHSMStoredKMIPs = true;
		// Example masks: null and 1 search, 3 searches the same way because only the bit-1 flag
		// matters afterwards, 2 returns an empty list, and 0 or 4 are rejected with the mask in
		// hex, such as "4".
		if (storageStatusMaskP == null) {
			debug.trace("klmapi", CLASS_NAME,
					"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)", "no storage status");
			userWantsNonHSMStoredKMIPs = false;
		} else {
			int storageStatusMask = storageStatusMaskP;
			userWantsNonHSMStoredKMIPs = (storageStatusMask & 2) == 0 ? false : true;
			userWantsHSMStoredKMIPs = (storageStatusMask & 1) == 0 ? false : true;
			if (!userWantsNonHSMStoredKMIPs && !userWantsHSMStoredKMIPs) {
				debug.trace("klmapi", CLASS_NAME,
						"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)",
						"invalid storageStatusMask " + Integer.toHexString(storageStatusMask));
				throw new InvalidFieldException("CTGKM1549E",
						new Object[] { Integer.toHexString(storageStatusMask) });
			}
		}

		// Only bit 2 requested: nothing to return
		if (userWantsNonHSMStoredKMIPs == true && userWantsHSMStoredKMIPs == false) {
			return new Vector<KMIPObject>();
		}

		// A null attribute array is rejected, while an empty one passes on to the store.
		if (attrs == null) {
			debug.trace("klmapi", CLASS_NAME,
					"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)",
					"no attributes on Locate");
			throw new InvalidFieldException("CTGKM1550E");
		}

		String applicationName;
		applicationName = DEFAULT_DEVICE_GROUP;
		if (metaData != null) {
			applicationName = metaData.getDeviceGroup();
		}
		// A device session whose device group is null is rejected; sessions without metadata
		// always carry the default group.
		if (applicationName == null) {
			KLMException e = new KLMException("CTGKM0514E");
			throw new InvalidFieldException(e);
		}

		// Names, with duplicates merged by the set, are checked against the LOCATE allow list; -1
		// is passed where other callers pass an object type ordinal.
		TreeSet<String> allowedAttributes = new TreeSet<String>();
		for (int i = 0; i < attrs.length; i++) {
			String name = attrs[i].getAttributeName();
			allowedAttributes.add(name);
		}

		// Check if we are trying to locate using reserved attribute names
		KmipApiUtil.checkAllowedAttributes(
				AttributeChecker.getAllowedAttributesList(OperationType.LOCATE.ordinal(), -1), allowedAttributes,
				OperationType.LOCATE.ordinal(), session);

		// A null maxItems means Integer.MAX_VALUE, in effect no limit.
		int maxItems = Integer.MAX_VALUE;
		if (maxItemsP != null) {
			maxItems = maxItemsP;
		}
		Integer limit = Integer.valueOf(maxItems);

		// For public Locate, a key group named among the attributes short-circuits the search: the
		// next key from that group is returned alone, after device sessions pass the backup and
		// release checks, and the group's last active member is set to that key first. If the
		// group yields no key, the result is empty. The other attributes, the limit and the state
		// filter are not applied on this path.
		if (!userCaller) {
			// A key group name in the request yields the group's next key
			String groupName = KmipApiUtil.getKeyGroupName(attrs, session);
			if (groupName != null ) {
				KLMKey fetchedKey = KmipApiUtil.getNextKeyFromTheGroup(groupName, session);
				if (fetchedKey != null) {
					if (metaData != null && !validateBackupStatus(fetchedKey)) {
						throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { fetchedKey.getUUID() }); 
					}

					if (metaData != null && !validateReleaseStatus(fetchedKey)) {
						throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { fetchedKey.getUUID() }); 
					}

					// Update the last active member for the group...
					KLMKeyGroup group = new KLMKeyGroup();
					group.setGroupName(groupName);
					group.setLastActiveMember(fetchedKey.getUUID());

					// The group entry is updated with the caller's session before the key is
					// returned; an exception here fails the whole request.
					ServiceFactory.getGroupService().updateGroupEntry(session, null /* new name */, group /* attrs */);

					Collection<KMIPObject> retVal = new Vector<KMIPObject>();
					retVal.add(fetchedKey);

					debug.exit("klmapi", CLASS_NAME,
							"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)",
							 fetchedKey.getUUID());
					return retVal;
				}
				debug.exit("klmapi", CLASS_NAME,
						"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)", null);
				return new Vector<KMIPObject>();
			}
		}

		// Split the attributes into exact values and ranges
		KmipApiUtil.ValuesAndRanges parsedAtts = KmipApiUtil.parseAttrs(attrs);
		// parseAttrs splits the request into exact-match attributes keyed by name and range pairs;
		// both are flattened into lists for the store query.
		Set<Map.Entry<String, Attribute>> entrySet = parsedAtts.getValues().entrySet();
		ArrayList<Attribute> values = new ArrayList<Attribute>();
		for (Map.Entry<String, Attribute> tmp : entrySet) {
			values.add((Attribute) tmp.getValue());
		}
		Set<Map.Entry<String, Attribute[]>> rangeSet = parsedAtts.getRanges().getAttrPairs().entrySet();
		Vector<Attribute[]> ranges = new Vector<Attribute[]>();
		for (Map.Entry<String, Attribute[]> tmp : rangeSet) {
			ranges.add((Attribute[]) tmp.getValue());
		}

		Collection<KMIPObject> lookupResult = null;
		try {
			// The store returns candidates up to limit; a null result is treated as none.
			lookupResult = kmipStore.locate(values.toArray(new Attribute[0]), ranges, limit);
			int numObjects = 0;
			if (lookupResult != null) {
				numObjects = lookupResult.size();
			}
			debug.trace("klmapi", CLASS_NAME,
					"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)",
					"found " + numObjects + " objects");
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME,
					"locate(Integer, Integer, Attribute[], KLMUserSession, boolean)", e);
			// KMIP exceptions pass through, a missing object becomes ItemNotFound with the store's
			// message, and other errors become GeneralFailure.
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}

		// Reload each found object by its UUID prefix and keep those with a state up to compromised
		Collection<KMIPObject> retVal = new Vector<KMIPObject>();
		if (lookupResult != null) {
			Iterator<KMIPObject> objIt = lookupResult.iterator();
			while (objIt.hasNext()) {
				KMIPObject anObj;
				KMIPObject objBest;
				// Each hit is reloaded by prefix so the full object, state included, is examined;
				// objects that fail to load or have an unknown prefix are skipped without error.
				// Templates are not reloaded but tagged with the TEMPLATE object type.
				try {
					anObj = objIt.next();
					String uuidS = anObj.getUUID();
					if (uuidS.startsWith("KEY")) {
						objBest = kmipStore.getKey(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("CERTIFICATE")) {
						objBest = kmipStore.getCertificate(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_SEC_DATA")) {
						objBest = kmipStore.getSecretData(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_TEMPLATE")) {
						objBest = anObj;
						objBest.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE)));
					} else {
						continue;
					}
				} catch (Exception e) {
					// objects that cannot be loaded are skipped
					continue;
				}
				if (objBest != null) {
					State aState = objBest.getState2();
					// The stored integer state is compared with the ordinal of
					// StateType.COMPROMISED, so states with a higher value are dropped, as are
					// objects with no State attribute.
					if (aState != null && ((State.StateValue) aState.getValue()).getIntValue() <= StateType.COMPROMISED
							.ordinal()) {
						retVal.add(objBest);
					}
				}
			}
		}
		return retVal;
	}
	/**
	 * Paged counterpart used by the second locateKMIPObjects; it shares the mask, device-group and
	 * key-group logic, but does not reject a null attribute array, does not check names against
	 * the LOCATE allow list, forwards paging and sorting to the store, and keeps every reloaded
	 * object regardless of state.
	 */
	private Collection<KMIPObject> locate(Integer maxItemsP, Integer storageStatusMaskP, Attribute[] attrs,
			KLMUserSession session, boolean userCaller, int from, int sizePerPage, String sortBy, Map<String, String> filters, boolean sortDirection, CountHolder count) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"locate for GUI with pagination");
		// Device metadata is present only for KMIP device sessions
		DeviceMetadata metaData = null;
		if (session != null && session instanceof KMIPUserSession) {
			metaData = ((KMIPUserSession) session).getDeviceMetadata();
		}

		boolean userWantsHSMStoredKMIPs = true;
		boolean userWantsNonHSMStoredKMIPs = true;
		if (storageStatusMaskP == null) {
			debug.trace("klmapi", CLASS_NAME,
					"locate for GUI with pagination", "no storage status");
			userWantsNonHSMStoredKMIPs = false;
		} else {
			int storageStatusMask = storageStatusMaskP;
			userWantsNonHSMStoredKMIPs = (storageStatusMask & 2) == 0 ? false : true;
			userWantsHSMStoredKMIPs = (storageStatusMask & 1) == 0 ? false : true;
			if (!userWantsNonHSMStoredKMIPs && !userWantsHSMStoredKMIPs) {
				debug.trace("klmapi", CLASS_NAME,
						"locate for GUI with pagination",
						"invalid storageStatusMask " + Integer.toHexString(storageStatusMask));
				throw new InvalidFieldException("CTGKM1549E",
						new Object[] { Integer.toHexString(storageStatusMask) });
			}
		}

		// Only bit 2 requested: nothing to return
		if (userWantsNonHSMStoredKMIPs == true && userWantsHSMStoredKMIPs == false) {
			return new Vector<KMIPObject>();
		}

		String applicationName;
		applicationName = DEFAULT_DEVICE_GROUP;
		if (metaData != null) {
			applicationName = metaData.getDeviceGroup();
		}
		if (applicationName == null) {
			KLMException e = new KLMException("CTGKM0514E");
			throw new InvalidFieldException(e);
		}


		int maxItems = Integer.MAX_VALUE;
		if (maxItemsP != null) {
			maxItems = maxItemsP;
		}
		Integer limit = Integer.valueOf(maxItems);

		if (!userCaller) {
			// A key group name in the request yields the group's next key
			String groupName = KmipApiUtil.getKeyGroupName(attrs, session);
			if (groupName != null ) {
				KLMKey fetchedKey = KmipApiUtil.getNextKeyFromTheGroup(groupName, session);
				if (fetchedKey != null) {
					if (metaData != null && !validateBackupStatus(fetchedKey)) {
						throw new KeyNotBackedUpException("CTGKM1561E", new Object[] { fetchedKey.getUUID() }); 
					}

					if (metaData != null && !validateReleaseStatus(fetchedKey)) {
						throw new KeyNotBackedUpException("CTGKM1563E", new Object[] { fetchedKey.getUUID() }); 
					}

					// Update the last active member for the group...
					KLMKeyGroup group = new KLMKeyGroup();
					group.setGroupName(groupName);
					group.setLastActiveMember(fetchedKey.getUUID());

					ServiceFactory.getGroupService().updateGroupEntry(session, null /* new name */, group /* attrs */);

					Collection<KMIPObject> retVal = new Vector<KMIPObject>();
					retVal.add(fetchedKey);

					debug.exit("klmapi", CLASS_NAME,
							"locate for GUI with pagination", fetchedKey.getUUID());
					return retVal;
				}
				debug.exit("klmapi", CLASS_NAME,
						"locate for GUI with pagination", null);
				return new Vector<KMIPObject>();
			}
		}

		// Split the attributes into exact values and ranges
		KmipApiUtil.ValuesAndRanges parsedAtts = KmipApiUtil.parseAttrs(attrs);
		Set<Map.Entry<String, Attribute>> entrySet = parsedAtts.getValues().entrySet();
		ArrayList<Attribute> values = new ArrayList<Attribute>();
		for (Map.Entry<String, Attribute> tmp : entrySet) {
			values.add((Attribute) tmp.getValue());
		}
		Set<Map.Entry<String, Attribute[]>> rangeSet = parsedAtts.getRanges().getAttrPairs().entrySet();
		Vector<Attribute[]> ranges = new Vector<Attribute[]>();
		for (Map.Entry<String, Attribute[]> tmp : rangeSet) {
			ranges.add((Attribute[]) tmp.getValue());
		}

		Collection<KMIPObject> lookupResult = null;
		try {
			lookupResult = kmipStore.locate(values.toArray(new Attribute[0]), ranges, limit,
					from, sizePerPage, sortBy, filters, sortDirection, count);
			int numObjects = 0;
			if (lookupResult != null) {
				numObjects = lookupResult.size();
			}
			debug.trace("klmapi", CLASS_NAME,
					"locate for GUI with pagination", "found " + numObjects + " objects");
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME,
					"locate for GUI with pagination", e);
			if (e instanceof KMIPException) {
				throw (KMIPException) e;
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException(e.getMessageID(), e.getTokens());
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}

		// Reload each found object by its UUID prefix
		Collection<KMIPObject> retVal = new Vector<KMIPObject>();
		if (lookupResult != null) {
			Iterator<KMIPObject> objIt = lookupResult.iterator();
			while (objIt.hasNext()) {
				KMIPObject anObj;
				KMIPObject objBest;
				try {
					anObj = objIt.next();
					String uuidS = anObj.getUUID();
					if (uuidS.startsWith("KEY")) {
						objBest = kmipStore.getKey(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("CERTIFICATE")) {
						objBest = kmipStore.getCertificate(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_SEC_DATA")) {
						objBest = kmipStore.getSecretData(uuidS, KmipEntityInterface.LOOKUP_TYPE.UUID.name());
					} else if (uuidS.startsWith("K_TEMPLATE")) {
						objBest = anObj;
						objBest.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE)));
					} else {
						continue;
					}
				} catch (Exception e) {
					continue;
				}
				if (objBest != null) {
					// Every reloaded object is kept; no state filter applies here.
					retVal.add(objBest);
				}
			}
		}
		return retVal;
	}
	/**
	 * Makes sure every target named in a Link attribute exists: each link value's UUID is searched
	 * through the KMIP store with an empty range list and a limit of 0, and an empty result throws
	 * ItemNotFoundException naming that UUID and the link type. The first missing target stops the
	 * loop; attributes other than Link pass untouched.
	 */
	private void validateLinkedObjects(Attribute att) throws KLMException {
		if (att instanceof Link) {
			Iterator<IndexedAttributeValue> iavi = ((Link) att).getIterator();

			while (iavi.hasNext()) {
				Link.LinkValue lv = (Link.LinkValue) iavi.next().getAVI();

				String linkedUuid = lv.getUuidString();
				String linkTypeName = lv.getLinkType().name();

				// the linked object must exist
				Attribute[] searchSpec = new Attribute[1];
				searchSpec[0] = new UniqueIdentifier(linkedUuid);
				ArrayList<Attribute[]> rangeSet = new ArrayList<Attribute[]>();
				if (kmipStore.locate(searchSpec, rangeSet, 0).isEmpty() /* not found */) {
					throw new ItemNotFoundException("CTGKM1560E",
							new Object[] { linkedUuid, linkTypeName });
				}
			}
		}
	}
	/**
	 * Checks the key release criteria for the given object.
	 * Returns  
	 * 	true - if backup.keycert.before.serving is false, key release is disabled,
	 *         or the object's initial date is not after release.date
	 *  false - if the release date is missing or unparsable, or the object is newer
	 * 
	 * @param krkey A Kmip Key object
	 * @return boolean
	 * @throws KLMException
	 */
	private boolean validateReleaseStatus(KLMManagedCryptoObjectBase krkey) throws KLMException {
		String releaseDate = null;
		String enableRelease = null;
		// Config values are compared ignoring case; a missing backup.keycert.before.serving keeps
		// the checks on, and only the value "false" skips them.
		String ks5kBackupFirst = (String)config.get("backup.keycert.before.serving");

		if (ks5kBackupFirst != null && ks5kBackupFirst.equalsIgnoreCase("false")) {
			return true;
		}

		// When enableKeyRelease is absent or anything but "true", the release date is not
		// consulted and the object passes.
		enableRelease = (String)config.get("enableKeyRelease");
		if (enableRelease != null && enableRelease.equalsIgnoreCase("true")) {
			releaseDate = (String) config.get("release.date");
			Date date = null;
			if (releaseDate == null) {
				debug.trace("logic", CLASS_NAME, "releaseCheck", "release.date property missing from config");
				return false;
			}
			// A new formatter is created on each call; Date.after is strict, so an object whose
			// initial date equals the release date passes and one a millisecond later is refused.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			try {
				date = sdf.parse(releaseDate);
			} catch (ParseException e) {
				debug.trace("logic", CLASS_NAME, "releaseCheck", "unable to parse release.date property");
				return false;
			}

			if (date == null || krkey.getInitialDate().after(date)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks that the given object was created no later than the last backup,
	 * unless backup.keycert.before.serving is false.
	 * Returns 
	 *  true if condition is met or the backup check is disabled 
	 *  else false
	 * 
	 * @param krkey A Kmip Key object
	 * @return boolean
	 * @throws KLMException
	 */
	private boolean validateBackupStatus(KLMManagedCryptoObjectBase krkey) throws KLMException {
		// Uses the same backup.keycert.before.serving switch as the release check, so turning it
		// off disables both.
		Date lastBackupDate = null;
		String ks5kBackupFirst = (String)config.get("backup.keycert.before.serving");

		if (ks5kBackupFirst != null && ks5kBackupFirst.equalsIgnoreCase("false")) {
			return true;
		}

		lastBackupDate = APIUtil.getDataStore().getLastBackupDate();

		// With no backup recorded every object fails, so device sessions are refused all keys and
		// certificates until a backup exists; an initial date equal to the backup date passes
		// because Date.after is strict.
		if (lastBackupDate == null || krkey.getInitialDate().after(lastBackupDate)) {
			return false;
		}

		return true;
	}

	/**
	 * Delegates certification entirely to the certificate service with the caller's session; this
	 * class adds no permission check, audit or exception mapping, so the service's exceptions
	 * reach the caller unchanged.
	 */
	public KMIPObject certify(String uuidS, int signatureKeyLength, Name[] names, Attribute[] defaultValues, byte[] type,
			ArrayList<Attribute> ret_signatureKeyID, KLMUserSession session) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "certify");

		KMIPObject certObj = certService.certify(uuidS, signatureKeyLength, names, defaultValues, type, ret_signatureKeyID, session);

		debug.exit("klmapi", CLASS_NAME, "certify");
		return certObj;
	}
	
	/**
	 * Same delegation for recertification, with the renewal interval passed through and no entry
	 * or exit tracing.
	 */
	public KMIPObject recertify(String uuidS, int signatureKeyLength, Integer interval, Name[] names, Attribute[] defaultValues, byte[] type,
			ArrayList<Attribute> ret_signatureKeyID, KLMUserSession session) throws KLMException {
		
		KMIPObject cert = certService.recertify(uuidS, signatureKeyLength, interval, names, defaultValues, type, ret_signatureKeyID, session);

		return cert;
	}

	/**
	 * For devices of the DS5K base family, refuses a key unless the device's key group contains it
	 * and, when machine affinity is on for the device type, the device is bound to the reporting
	 * machine. Every refusal is a KLMAuthorizationException: get turns it into a KMIP
	 * AuthorizationException, locate drops the key silently.
	 */
	private void checkDS5KKeyAccess(DeviceMetadata meta, final String uuid) throws KLMException {
		debug.entry("klmapi", CLASS_NAME,
				"checkDS5KKeyAccess");
		String applicationName = meta.getDeviceGroup();
		KLMDeviceType dt = null;
		// The device type is looked up by the device group name from the session metadata.
		if (applicationName != null) {
			dt = APIUtil.getDataStore().lookupDeviceType(applicationName);
		}

		// If the device is not a BFD_DS5K then we don't need to check whether the
		// device can access the key.
		if (dt != null && dt.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()) {
			return;
		}

		// The check is skipped both for non-DS5K device types and when the device group or its
		// device type cannot be found, since this block needs both.
		if (applicationName != null && dt != null) {
			try {
				final DeviceService devService = ServiceFactory.getDeviceService();
				final String dsn = meta.getDeviceSerialNumber();
				// The device entry for the session's serial number is read as the server subject.
				final KLMDevice dvc = (KLMDevice) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
						new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						return devService.getDeviceEntry(null, dsn);
					}
				});

				// The device's sym alias names the key group it may draw from; a missing KEY-type
				// group gives CTGKM3096E and a key outside the group gives CTGKM3097E.
				String groupName = dvc.getSymAlias();
				GroupServiceImpl gsi = new GroupServiceImpl();
				KLMGroup group = new KLMGroup();
				group.setGroupName(groupName);
				group.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());

				KLMGroup grp = gsi.getGroup(group);
				if (grp == null) {
					debug.trace("klmapi", CLASS_NAME,
							"checkDS5KKeyAccess",
							"Cannot find Group - " + groupName + " in the database");
					KLMAuthorizationException e = new KLMAuthorizationException(
										"CTGKM3096E");
					throw e;
				}

				if (gsi.memberExists(uuid, grp.getUuid()) == false) {
					debug.trace("klmapi", CLASS_NAME,
							"checkDS5KKeyAccess",
							"Device with DSN - " + dsn + " cannot access key with UUID = " + uuid);
					KLMAuthorizationException e = new KLMAuthorizationException(
										"CTGKM3097E");
					throw e;
				}

				// Check the device MA Attribute.
				final int devType = dvc.getDeviceType();
				// The device type's attributes are read as the server subject; a null result
				// leaves machine affinity off.
				Properties prop = (Properties) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
						new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						return devService.getDeviceTypeAttributes(null, devType);
					}
				});

				String machAff = null;
				final String machAffinityKey = "device.enableMachineAffinity";

				if (prop != null) {
					machAff = prop.getProperty(machAffinityKey);
				}

				debug.trace("klmapi", CLASS_NAME,
						"checkDS5KKeyAccess",
						"machAffinity = " + machAff);

				// Machine affinity applies only when the property is "true" ignoring case; the
				// machine identity service must then match the device UUID with the session's
				// machine ID and text, otherwise CTGKM3097E is raised, the same message as a key
				// outside the group.
				if ("true".equalsIgnoreCase(machAff)) {
					MachineIdentityService machService = ServiceFactory.getMachineIdentityService();
					final String machineID = meta.getMachineID();
					final String machineText = meta.getMachineText();

					Boolean isMachMatch = (Boolean) ContextManagerFactory.getInstance().runAsSpecified(serverSubject,
							new PrivilegedExceptionAction<Object>() {
						public Object run() throws Exception {
							return machService.isMachineAffinity(null, dvc.getDeviceUuid(), machineID, machineText);
						}
					});

					if (!isMachMatch) {
						debug.trace("klmapi", CLASS_NAME,
								"checkDS5KKeyAccess",
								"Device with DSN - " + dsn + " has machineAffinity turned on, but is not associated "
								+ " with the machine with ID - " + machineID);
						KLMAuthorizationException e = new KLMAuthorizationException(
										"CTGKM3097E");
						throw e;
					}
				}

			} catch (PrivilegedActionException pe) {
				// Failures inside privileged blocks are unwrapped, and anything that is not
				// already an authorization exception is wrapped as one, so a device-service error
				// also surfaces as a refusal.
				Exception ex = pe.getException();
				debug.trace("klmapi", CLASS_NAME,
						"checkDS5KKeyAccess", ex);
				if (!(ex instanceof KLMAuthorizationException)) {
					ex = new KLMAuthorizationException(ex);
				}
				throw (KLMAuthorizationException)ex;
			}

		}
	}

	/**
	 * Decides whether an object can hold a lease: only symmetric, public and private keys,
	 * certificates, secret data and split keys qualify, and only when a State attribute is present
	 * and is not COMPROMISED, DESTROYED or DESTROYED_COMPROMISED. Templates, null objects and
	 * objects without a state all return false.
	 */
	private boolean isLeaseAppropriate(KMIPObject kmipObject) {
		boolean retVal = false;
		if (kmipObject != null) {
			ObjectType.ObjectTypes otype = kmipObject.getObjectType().getObjectType();
			if (otype.equals(ObjectType.ObjectTypes.SYMMETRIC_KEY) || otype.equals(ObjectType.ObjectTypes.PUBLIC_KEY) || otype.equals(ObjectType.ObjectTypes.PRIVATE_KEY)
					|| otype.equals(ObjectType.ObjectTypes.CERTIFICATE) || otype.equals(ObjectType.ObjectTypes.SECRET_DATA) || otype.equals(ObjectType.ObjectTypes.SPLIT_KEY)) {
				State aState = kmipObject.getState2();
				if (aState != null) {
					State.StateValue sv = (State.StateValue) aState.getValue();
					// no lease for compromised or destroyed objects
					if (sv.getIntValue() == StateType.COMPROMISED.ordinal() || sv.getIntValue() == StateType.DESTROYED.ordinal() || sv.getIntValue() == StateType.DESTROYED_COMPROMISED.ordinal())
						retVal = false;
					else
						retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns a new array one longer than ret with the Lease Time name last; ret itself is not
	 * changed. For example ["Name", "State"] becomes ["Name", "State", Lease Time's name].
	 */
	private String[] addLeaseName(String[] ret) {
		int len = 0;
		if (ret != null)
			len = ret.length;
		String[] modRet = new String[len + 1];
		System.arraycopy(ret, 0, modRet, 0, len);
		modRet[len] = Attribute.Types.LEASE_TIME.getName();
		ret = modRet;
		return ret;
	}

	/**
	 * Same one-longer copy, appending the old certificate issuer name.
	 */
	private String[] addOldCertificateIssuer(String[] ret) {
		int len = 0;
		if (ret != null)
			len = ret.length;
		String[] modRet = new String[len + 1];
		System.arraycopy(ret, 0, modRet, 0, len);
		modRet[len] = Attribute.Types.OLD_CERTIFICATE_ISSUER.getName();
		ret = modRet;
		return ret;
	}

	/**
	 * Same one-longer copy, appending the old certificate subject name.
	 */
	private String[] addOldCertificateSubject(String[] ret) {
		int len = 0;
		if (ret != null)
			len = ret.length;
		String[] modRet = new String[len + 1];
		System.arraycopy(ret, 0, modRet, 0, len);
		modRet[len] = Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName();
		ret = modRet;
		return ret;
	}

	/**
	 * Same one-longer copy, appending the old certificate identifier name.
	 */
	private String[] addOldCertificateIdentifier(String[] ret) {
		int len = 0;
		if (ret != null)
			len = ret.length;
		String[] modRet = new String[len + 1];
		System.arraycopy(ret, 0, modRet, 0, len);
		modRet[len] = Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName();
		ret = modRet;
		return ret;
	}


	/**
	 * Key service set by init; get, destroy, create, register and rekey use it, the privileged
	 * calls with a null session.
	 */
	protected KeyOperationService keyService;
	/**
	 * Key pair service set by init; used by createKeyPair and rekeyKeyPair.
	 */
	private KeyPairOperationService keyPairService;

	/**
	 * Certificate service used by get, destroy, register, certify and recertify.
	 */
	protected CertificateOperationService certService;

	protected KMIPTemplateService templService;

	protected KSKeyStoreInterface ks;
	protected KeyStoreService ksService;
	/**
	 * Cached first key store; volatile so the unlocked read in getKeyStore sees a value published
	 * by another thread under the lock.
	 */
	protected volatile KLMKeyStore keyStore = null;

	/**
	 * Authorization service behind every permission check in this class; null until init runs.
	 */
	protected AuthorizationService authzService = null;
	protected Config config;


	/*
	 * Table Lookup
	 */
	protected KMIPDataStoreLocal kmipStore = null;
	protected DataStoreLocal store = null;

	private static KMSDebug debug = KMSDebug.getInstance();
	private static String CLASS_NAME = KMIPServiceSpi.class.getName();
	/**
	 * Identity under which privileged lookups and changes run; static, so every init call replaces
	 * it for all instances.
	 */
	private static Subject serverSubject = null;

	/**
	 * Application name used when the session carries no device metadata: the name of the generic
	 * default device type.
	 */
	private static final String DEFAULT_DEVICE_GROUP = KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
}
