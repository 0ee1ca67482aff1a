/*
 * Runs create, read, delete and merge operations on KMIP templates held in the KMIP data store,
 * and passes single-attribute edits to the KMIP service. Each operation that checks permissions
 * does so through the authorization service against the session last given to setContextInfo.
 * Data-store and authorization errors are turned into KMIP exceptions before they leave the class.
 * Creating from names fetches and merges the stored templates, strips server-managed attributes,
 * overlays the caller's attributes and template, then goes through the attribute-array create,
 * which screens every attribute name before the store writes anything.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.DuplicateNameException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TooManyValuesException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.GeneralFailureException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.AttributeChecker;
import com.ibm.tklm.server.api.kmip.AuditHelper;
import com.ibm.tklm.server.api.kmip.KmipApiUtil;
import com.ibm.tklm.server.api.spi.KMIPTemplateServiceSpi;
import com.ibm.tklm.server.db.ejb.KMIPDataStoreLocal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class KMIPTemplateServiceImpl extends KMIPTemplateServiceSpi
{

	/**
	 * The data-store handle is fetched once in the constructor, and every lookup, insert and
	 * delete in this class uses it.
	 */
	private KMIPDataStoreLocal store = null;
	private AuthorizationService as = null; 
	/**
	 * Permission checks and audit records use this session. It is null until setContextInfo is
	 * called and is replaced on each later call, so every following operation acts as the new
	 * session.
	 */
	private KLMUserSession user = null;
	private static final String className = KMIPTemplateServiceImpl.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * A KLMException from fetching either the store or the authorization service propagates, and
	 * no instance is built.
	 */
	public KMIPTemplateServiceImpl() throws KLMException {
		store = APIUtil.getKMIPDataStore();
		as  = ServiceFactory.getAuthorizationService();
	}

	/**
	 * The merge order sets what ends up in the new template: first the named templates, then the
	 * explicit attributes, then the template argument. outputList is not read here.
	 */
	@Override
	public KMIPTemplate create(Name[] names, Attribute[] attributes, KMIPTemplate template, ArrayList<Attribute> outputList)
			throws KMIPException
	{
		KMIPTemplate out = null;
		KMIPTemplate search = null;
		debug.entry("klmstoreapi", className, "create(Name[], Attribute[], KMIPTemplate, ArrayList<Attribute>)");
		
		try {
			// Each name must resolve to a stored template the session may read; the first failure
			// aborts the whole create with CTGKM1503E for that name.
			if (names != null) {
				// Look for these names
				for (int i = 0; i < names.length; i++) {
					try {
						KMIPTemplate tn = store.getTemplate(names[i]);
						if (tn == null)
							throw new ItemNotFoundException("CTGKM1503E", new Object[] {names[i]});
						try {
							// A denied read is reported as not-found, so callers cannot tell a
							// forbidden template from a missing one.
							as.checkPermission(user, KLMOperation.KMIP_Get, new KMIPResourceObject(tn));
						} catch (KLMAuthorizationException ae) {
							throw new ItemNotFoundException("CTGKM1503E", new Object[] {names[i]});			
						}
						if (!(tn instanceof KMIPTemplate))
							throw new ItemNotFoundException("CTGKM1503E", new Object[] {names[i]});
						// The first template found becomes the base and later ones are merged into
						// it in array order; for names A, B, C the result is A merged with B, then
						// with C.
						if (search != null) 
							search.merge(tn);
						else
							search = (KMIPTemplate) tn;
					} catch (ObjectDoesNotExistException dne) {
						throw new ItemNotFoundException("CTGKM1503E", new Object[] {names[i]});
					}
				}
			}
			// When names is null or empty, search stays null and def is a template built from no
			// attributes. Otherwise the names and server-managed attributes of the merged
			// templates are dropped here.
			KMIPTemplate def = this.getTransitiveTemplate(search);
			// The sorted set holds each explicit attribute name once, so a repeated attribute is
			// checked only once.
			TreeSet<String> attrNames = new TreeSet<String>();
			
			if (attributes != null) {
				for (int i = 0; i < attributes.length; i++) {
					String nm  = attributes[i].getAttributeName();
					attrNames.add(nm);
				}
			}
			// Only the caller's explicit attribute names are checked against those allowed for
			// registering a template. Attributes that come from the named templates or the
			// template argument bypass this check.
			KmipApiUtil.checkAllowedAttributes(
							AttributeChecker.getAllowedAttributesList(OperationType.REGISTER.ordinal(), 
										ObjectType.ObjectTypes.TEMPLATE.ordinal()), 
										attrNames, OperationType.REGISTER.ordinal(),user);

			
			if (attributes != null) {
				def.merge(attributes);
			}
			if (template != null ) {
				// The template argument is stripped with transitive set, so its Name attributes
				// carry into the new template, unlike those of the named templates.
				def.merge(this.getTransitiveTemplate(template, true));
			}
			
			// Reserved characters are checked on the final merged names and groups, which covers
			// names from every source.
			KmipApiUtil.validateReservedChars(def.getNames());
			KmipApiUtil.validateReservedChars(def.getObjectGroups());
			// The merged attribute map is handed to the array-based create, which screens the
			// attributes, stores the template and audits it.
			out = this.create(def.getAttributeMap().values().toArray(new Attribute[0]), null);
		} catch (Exception e) {
			debug.trace("klmstoreapi", className, "create(Name[], Attribute[], KMIPTemplate, ArrayList<Attribute>)", e);
			if (e instanceof KMIPException){
				throw(KMIPException)e;
			}else if (e instanceof TklmDataStoreException){
				throw new GeneralFailureException(((TklmDataStoreException)e).getMessageID(), ((TklmDataStoreException)e).getTokens());
			}else if (e instanceof KLMException){
				throw new GeneralFailureException(((KLMException)e).getMessageID(), ((KLMException)e).getTokens());
			}
			throw (e instanceof RuntimeException) ? (RuntimeException)e : new RuntimeException(e);
		}

		debug.exit("klmstoreapi", className, "create(Name[], Attribute[], KMIPTemplate, ArrayList<Attribute>)");
		return out;
	}

	@Override
	public KMIPTemplate create(Attribute[] attributes,
			ArrayList<Attribute> outputList)
					throws KMIPException {
		KMIPTemplate obj = null;
		// A null array is rejected before the debug entry is logged. An empty array passes on to
		// the store.
		if (attributes == null) {							
			throw new InvalidFieldException("CTGKM1500E");
		}
		ArrayList attrStrings = new ArrayList();
		for (int i = 0; i < attributes.length; i++) {
			attrStrings.add(attributes == null ? "null" : attributes[i].toString());
		}
		debug.entry("klmstoreapi", className, "create(Attribute[],ArrayList<Attribute>)", attrStrings.toArray());

		// All attributes are screened before the store is called, so one unknown or misplaced
		// attribute rejects the request with no partial write.
		for (int i = 0; i < attributes.length; i++) {
			screenAttrName(attributes[i]);
		}
		try {
			// The audit entry is written only after the store returns the new object, and it
			// carries that object's UUID and the operation name "register".
			obj = store.createTemplate( attributes);
			AuditHelper.auditThisOkObjectChange(this, obj, "register", obj.getUUID(), this.user);
		} catch (TklmDataStoreException e) {
			debug.trace("klmstoreapi", className, "create(Attribute[],ArrayList<Attribute>)", e);
			// A duplicate name becomes an invalid-field error. Too many values maps to the KMIP
			// exception of the same simple name, which is fully qualified because that name is
			// already taken by the data-store import. All other store errors become a general
			// failure.
			if (e instanceof DuplicateNameException) {
				throw new InvalidFieldException(e.getMessageID(), e.getTokens());
			} else if (e instanceof TooManyValuesException) {
				throw new com.ibm.tklm.common.exception.kmip.TooManyValuesException(e.getMessageID(), e.getTokens());
			} 

			throw new GeneralFailureException(e.getMessageID(), e.getTokens());

		}

		debug.exit("klmapi", className, "create(Attribute[],ArrayList<Attribute>)");  //$NON-NLS-1$
		return obj;
	}

	@Override
	public void deleteByUuid(String uuidS) throws KMIPException {
		debug.entry("klmstoreapi", className, "delete(String uuidS)", new Object[] {uuidS});
		KMIPTemplate obj = null;
		try {
			// The instanceof test is already false for null. A KMIP session is checked for Destroy
			// against the found template. Any other session is checked for Delete against an empty
			// template before the lookup, so a denial there happens even for a UUID that does not
			// exist.
			boolean desptch = ((this.user != null) && (this.user instanceof KMIPUserSession));
			KLMOperation op = KLMOperation.KMIPObj_Delete;
			if (!desptch)
				as.checkPermission(user, op , new KMIPResourceObject(new KMIPTemplate()));
			obj = store.getTemplate(uuidS, "UUID");
			if (obj == null) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});						
			}
			if (desptch) {
				op = KLMOperation.KMIP_Destroy;
				as.checkPermission(user, op, new KMIPResourceObject(obj));
			}
			store.delete(ObjectType.ObjectTypes.TEMPLATE, uuidS);
			// The audit records the operation actually checked, so it shows Destroy or Delete
			// depending on the kind of session.
			AuditHelper.auditThisOkObjectChange(this, obj, op.getName(), uuidS, this.user);
		} catch (KLMException e) {
			debug.trace("klmstoreapi", className, "delete(String uuidS)", e);

			// Unlike deleteByName and the reads, an authorization failure here surfaces as
			// AuthorizationException rather than being hidden as not-found.
			if (e instanceof KMIPException) 
				throw (KMIPException)e;
			else if (e instanceof KLMAuthorizationException) {
				KLMAuthorizationException auth = (KLMAuthorizationException) e;
				throw new AuthorizationException(auth.getMessageID(), auth
						.getTokens());
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});						
			}
			throw new GeneralFailureException(e.getMessageID(), e.getTokens());
		}	
		debug.exit("klmapi", className, "delete(String uuidS)");
	}

	@Override
	public void deleteByName(String nameS) throws KMIPException {
		debug.entry("klmstoreapi", className, "delete(String nameS)", new Object[] {nameS});
		KMIPTemplate obj = null;
		String uuid = null;
		try {
			// The template is looked up first so that the permission check can run against the
			// real object and its UUID can be used for the delete and the audit.
			obj = store.getTemplate(nameS, "NAME");
			if (obj == null)
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {nameS});
			uuid = obj.getUUID();
			KLMOperation op = KLMOperation.KMIPObj_Delete;
			// A KMIP session needs Destroy permission; any other session, or none, needs Delete.
			if (this.user != null  && (this.user instanceof KMIPUserSession))
				op = KLMOperation.KMIP_Destroy; 
			as.checkPermission(user, op, new KMIPResourceObject(obj));
			store.delete(ObjectType.ObjectTypes.TEMPLATE, uuid);
			AuditHelper.auditThisOkObjectChange(this, obj, op.getName(), uuid, this.user);
		} catch (Exception e) {
			debug.trace("klmstoreapi", className, "delete(String nameS)", e);
			if (e instanceof KMIPException){
				throw (KMIPException)e;
			} else if (e instanceof KLMAuthorizationException) {
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {nameS});
			} else if (e instanceof ObjectDoesNotExistException) {
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {nameS});
			} else if (e instanceof KLMException) {
				throw new GeneralFailureException(((KLMException)e).getMessageID(), ((KLMException)e).getTokens());
			} 
		}

		debug.exit("klmapi", className, "delete(String nameS)");
	}

	@Override
	public void setContextInfo(KLMUserSession user) {
		// Later permission checks and audits on this instance use this session.
		this.user = user;
	}

	@Override
	public KMIPTemplate readByName(String name) throws KMIPException 
	{
		debug.entry("klmstoreapi", className, "readByName(String)", new Object[] {name});
		KMIPTemplate obj = null;

		try {
			// The lookup runs before the permission check, so the check is made against the stored
			// object.
			obj = store.getTemplate(name, "NAME");
			as.checkPermission(user, KLMOperation.KMIP_Get, new KMIPResourceObject(obj));
		} catch (Exception e) {
			debug.trace("klmstoreapi", className, "readByName(String)", e);
			if (e instanceof KMIPException)
				throw (KMIPException)e;
			else if (e instanceof KLMAuthorizationException) 
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {name});
			else if (e instanceof ObjectDoesNotExistException) 
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {name});
			else if (e instanceof KLMException) 
				throw new GeneralFailureException(((KLMException)e).getMessageID(), ((KLMException)e).getTokens());
		}
		
		debug.exit("klmapi", className, "readByName(String)");
		return obj;
	}

	@Override
	public KMIPTemplate readByUuid(String uuidS) throws KMIPException {
		debug.entry("klmstoreapi", className, "readByUuid(String)", new Object[] {uuidS});
		KMIPTemplate obj = null;
		try {
			obj = store.getTemplate(uuidS, "UUID");
			// This follows readByName but reports failures with message CTGKM3040E and the UUID.
			as.checkPermission(user, KLMOperation.KMIP_Get, new KMIPResourceObject(obj));
		} catch (Exception e) {
			debug.trace("klmstoreapi", className, "readByUuid(String)", e);
			if (e instanceof KMIPException)
				throw (KMIPException)e;
			else if (e instanceof KLMAuthorizationException) 
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			else if (e instanceof ObjectDoesNotExistException) 
				throw new ItemNotFoundException("CTGKM3040E", new Object[] {uuidS});
			else if (e instanceof KLMException) 
				throw new GeneralFailureException(((KLMException)e).getMessageID(), ((KLMException)e).getTokens());
		}
		
		debug.exit("klmapi", className, "readByUuid(String)");
		return obj;
	}

	@Override
	public KMIPTemplate mergeByName(String[] names) throws KMIPException {
		// A null array is rejected, while an empty array returns an empty template.
		if (names == null)
			throw new InvalidFieldException("CTGKM1502E");
		debug.entry("klmstoreapi", className, "mergeByName(String[])", names);
		KMIPTemplate obj = new KMIPTemplate();
		for (int i = 0; i < names.length; i++) {
			// Going through readByName applies the same Get permission check and the same
			// not-found mapping to each name. Templates are merged into a fresh one in array
			// order.
			KMIPTemplate tn = this.readByName(names[i]);
			if (tn == null)
				throw new ItemNotFoundException("CTGKM1503E", new Object[] {names[i]});
			obj.merge(tn);
		}
		debug.exit("klmapi", className, "mergeByName(String[])");
		return obj;
	}

	@Override
	public Attribute addAttribute(KMIPTemplate obj, Attribute attr)
			throws KLMException {
		Attribute out = null;
		// Only the attribute name is screened, using the string form, and the change is then
		// applied by the KMIP service to the template's UUID as the current session.
		screenAttrName(attr.getAttributeName());
		ServiceFactory.getKMIPService().addAttribute(obj.getUUID(), attr, user);
		return out;
	}

	@Override
	public Attribute deleteAttribute(KMIPTemplate obj, String attributeName,
			Integer index) throws KLMException {
		// The result is whatever the KMIP service returns for removing that attribute, at the
		// given index, from the template's UUID.
		screenAttrName(attributeName);
		return ServiceFactory.getKMIPService().deleteAttribute(obj.getUUID(), attributeName, index, user);
	}

	@Override
	public Attribute modifyAttribute(KMIPTemplate obj, Attribute attr)
			throws KLMException {
		Attribute out = null;
		// As in addAttribute, the name is screened before the KMIP service applies the change to
		// the template's UUID.
		screenAttrName(attr.getAttributeName());
		ServiceFactory.getKMIPService().modifyAttribute(obj.getUUID(), attr, user);
		return out;
	}

	// Copies a template without its server-managed attributes; names are kept only when transitive is set.
	
	public KMIPTemplate getTransitiveTemplate(KMIPTemplate input) {
		// create uses this form on the named templates, so their Name attributes do not carry over
		// to the new template.
		return getTransitiveTemplate(input, false);
	}
	
	private KMIPTemplate getTransitiveTemplate(KMIPTemplate input, boolean transitive) 
	{
		Set<Map.Entry<String, Attribute>> keyset = null;
		// A null input is treated as an empty template, so the result is a template built from no
		// attributes rather than null.
		if (input == null) {
			keyset = new HashSet<Map.Entry<String, Attribute>>();
		} else {
			keyset = input.getAttributeMap().entrySet();
		}
		ArrayList<Attribute> attrs = new ArrayList<Attribute>(keyset.size());
		for (Map.Entry<String, Attribute> es : keyset)
		{
			Attribute curr = es.getValue();
			String name = curr.getAttributeName();
			// The unique identifier, object type, state, initial date, archive date and
			// last-changed date are always dropped. Name is dropped as well when transitive is
			// false. For example, an input holding Name, Algorithm and State yields only Algorithm
			// when transitive is false, and Name plus Algorithm when it is true.
			if (name.equals(Attribute.Types.UNIQUE_IDENTIFIER.getName()) ||
				name.equals(Attribute.Types.OBJECT_TYPE.getName()) ||
				name.equals(Attribute.Types.STATE.getName()) ||
				name.equals(Attribute.Types.INITIAL_DATE.getName()) ||
				name.equals(Attribute.Types.ARCHIVE_DATE.getName()) ||
				name.equals(Attribute.Types.LAST_CHANGED_DATE.getName()) ||
				(!transitive && name.equals(Attribute.Types.NAME.getName())))  
				 {
				continue;
			}
			attrs.add(curr);
		}
		// The remaining attributes are rebuilt into a new template object of type TEMPLATE.
		return (KMIPTemplate)KmipApiUtil.processKmipObject(ObjectType.ObjectTypes.TEMPLATE.ordinal(),  attrs.toArray(new Attribute[0]));
	}

	/**
	 * Each allowed attribute is set on a scratch template, which casts it to its expected class,
	 * so an attribute whose class does not match its name fails with a ClassCastException. The
	 * caller in create ignores the returned template and relies only on the exceptions.
	 */
	private KMIPTemplate screenAttrName(Attribute attr) throws KMIPException 
	{
		KMIPTemplate obj = new KMIPTemplate();
		String attrName = attr.getAttributeName();
		// A multi-valued attribute is accepted only as Name, object group, application-specific
		// information, cryptographic parameters, or a custom attribute.
		if (attr instanceof MultiValuedAttribute) {
			if (attrName.equals(Attribute.Types.NAME.getName())) {
				obj.addName((Name)attr);
			} else if (attrName.equals(Attribute.Types.OBJECT_GROUP.getName())) {
				obj.addObjectGroup((ObjectGroup)attr);
			} else if (attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
				obj.addApplicationSpecificInformation((ApplicationSpecificInformation)attr);
			} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
				obj.addParameters((Parameters)attr);
			} else if (attrName.startsWith("x-") || attrName.startsWith("y-")) {
				obj.addCustom((Custom) attr);
			} else {
				throw new InvalidFieldException("CTGKM1501E", new Object[] {attrName});
			}
		}else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
			obj.setAlgorithm((Algorithm)attr);
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName())) {
			obj.setLength((Length)attr);
		} else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
			obj.setContactInformation((ContactInformation)attr);
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
			obj.setUsageMask((UsageMask)attr);
		} else if (attrName.equals(Attribute.Types.USAGE_LIMITS.getName())) {
			obj.setUsageLimits((UsageLimits)attr);
		} else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName()))  {
			obj.setActivation((Activation)attr);
		} else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName()))  {
			obj.setProcessStart((ProcessStart)attr);
		} else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName()))  {
			obj.setProtectStop((ProtectStop)attr);
		} else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName()))  {
			obj.setDeactivation((Deactivation)attr);
		} else if (attrName.equals(Attribute.Types.OBJECT_TYPE.getName()))  {
			// An object type is accepted only when it names TEMPLATE, so an attribute declaring a
			// different object type is rejected as an invalid field.
			ObjectType oType = (ObjectType) attr;
			if (ObjectType.ObjectTypes.TEMPLATE.name().equals(oType.getTypeAsString())) {
				obj.setObjectType(oType);
			} else 
				throw new InvalidFieldException("CTGKM1501E", new Object[] {attrName});	
		} else {
			throw new InvalidFieldException("CTGKM1501E", new Object[] {attrName});
		}
		return obj;
	}


	/**
	 * Only the name is checked: names matched by an empty branch are accepted, and anything else
	 * throws CTGKM1501E. No cast or value check is made, so this form suits callers that pass just
	 * a name.
	 */
	private void screenAttrName(String attrName)
			throws KMIPException {
		KMIPTemplate obj = new KMIPTemplate();
		if (attrName.equals(Attribute.Types.NAME.getName())) {
		} else if (attrName.equals(Attribute.Types.OBJECT_GROUP.getName())) {
		} else if (attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
		} else if (attrName.startsWith("x-") || attrName.startsWith("y-")) {
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName())) {
		} else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
		} else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName()))  {
		} else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName()))  {
		} else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName()))  {
		} else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName()))  {
		} else if (attrName.equals(Attribute.Types.OBJECT_TYPE.getName()))  {
		} else 
			throw new InvalidFieldException("CTGKM1501E", new Object[] {attrName});
	}

	/**
	 * A single-valued attribute listed here is removed from the given template by setting it to
	 * null. Any other single-valued name, including object type, throws CTGKM1501E.
	 */
	private void deleteThisOne(KMIPTemplate obj, Attribute attr) throws KLMException {
		String attrName = attr.getAttributeName();
		if (attr instanceof MultiValuedAttribute) {
			// Multi-valued attributes are left unchanged.
		}else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
			obj.setAlgorithm(null);
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName())) {
			obj.setLength(null);
		} else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
			obj.setContactInformation(null);
		} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
			obj.setUsageMask(null);
		} else if (attrName.equals(Attribute.Types.USAGE_LIMITS.getName())) {
			obj.setUsageLimits(null);
		} else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName()))  {
			obj.setActivation(null);
		} else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName()))  {
			obj.setProcessStart(null);
		} else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName()))  {
			obj.setProtectStop(null);
		} else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName()))  {
			obj.setDeactivation(null);
		} else {
			throw new InvalidFieldException("CTGKM1501E", new Object[] {attrName});
		}
	}

}
