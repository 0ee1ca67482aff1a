package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Authz_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.common.vobjects.KLMPermissions;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KMIPPolicy;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TrustStore;
import com.ibm.tklm.server.api.spi.AuthorizationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.security.token.AuthenticationTokenImpl;
import com.ibm.ws.security.token.AuthorizationTokenImpl;
import com.ibm.ws.security.token.SingleSignonTokenImpl;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps all of its state in static fields, so every instance shares the same caches and a reload
 * done through one instance is seen by all of them.
 */
public class AuthorizationServiceImpl extends AuthorizationServiceSpi {

	private static KMSDebug debug = APIUtil.getDebug();

	/**
	 * Maps a user name (not the unique id) to that user's KLMPermissions, with direct roles merged
	 * with group roles. It stays null until loadUserRoles() runs; loadUserRoles(String) and
	 * getUserPermissions later add, replace or remove single entries.
	 */
	private static Hashtable userPermTable;

	/**
	 * Maps an operation name, including extended names built as operation name plus suffix, to the
	 * KLMPermissions that operation requires. It stays null until loadPermBundle runs; an
	 * operation missing here is refused with CTGKM3024E.
	 */
	private static HashMap operationPermTable;

	/**
	 * Decision cache keyed by user unique id. Each value is a Hashtable from the concat(operation,
	 * resource) string to Boolean.TRUE or Boolean.FALSE; getUserCache hands the live table to
	 * other classes in the package.
	 */
	private static Hashtable userOpPermTable = new Hashtable();

	/**
	 * Maps an upper-cased role name to its device type name for every device type outside the
	 * INTERNAL family; parsePerms uses it to recognise device-type roles.
	 */
	private static HashMap deviceRoles;

	/**
	 * Maps a device type name to its base family id as an Integer; used to build family-only
	 * operation permissions and to find the device types of a family.
	 */
	private static HashMap deviceFamilies;

	/**
	 * Maps a device type instance id (Integer) to its name; it is also passed into every new
	 * KLMPermissions built here.
	 */
	private static HashMap deviceTypeMap;

	/**
	 * Maps an upper-cased device type name to the stored spelling, so lookups by name ignore case.
	 */
	private static HashMap deviceTypeUname;

	// Device types which are handled as internal configuration types.
	private static HashMap deviceConfigTypes;

	/**
	 * Unique ids whose roles have already been reloaded since the id was last removed. An id
	 * missing here makes checkPermission or getUserPermissions reload that user first.
	 */
	private static List<String> userUniqueId = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Set by init, and by reload once the operation table has been loaded; the constructor skips
	 * init while it is true.
	 */
	private static boolean initialized = false;

	private static String className = AuthorizationServiceImpl.class.getName();

	/**
	 * Server subject captured by init. getKLMUser marks a caller privileged only when the caller's
	 * subject equals it, and checkKMIPPermission runs data lookups as it. If init could not obtain
	 * it, it stays null and no caller is flagged privileged.
	 */
	private static Subject privilegedSubject;

	/**
	 * Cache cleaner singleton, started once by the static initializer.
	 */
	private static CleanUpCache cleanUp;

	private static Audit audit = APIUtil.getAudit();

	/**
	 * Obtained from ServiceFactory the first time checkKMIPPermission runs a machine-affinity
	 * check, then kept for later calls.
	 */
	private static MachineIdentityService machService;

	/**
	 * Obtained from ServiceFactory the first time checkKMIPPermission needs device type attributes
	 * or a device entry, then kept.
	 */
	private static DeviceService devService;

	static {
		// Runs once when the class loads, before any instance exists, so the cleaner is started
		// whether or not init later succeeds.
		debug.entry("klmapi", className, "static initalizer");
		cleanUp = CleanUpCache.getInstance();
		cleanUp.start();
		debug.exit("klmapi", className, "static initalizer");
	}

	/**
	 * Loads the shared tables only when no earlier instance has finished init. A KLMException from
	 * init is only traced, so construction still succeeds with initialized left false.
	 * getAccessibleResources then retries init, and reload loads the operation table on a later
	 * check.
	 */
	public AuthorizationServiceImpl() throws KLMException {
		debug.entry("klmapi", className, "AuthorizationServiceImpl()");
		if (initialized == false) {
			try {
				init();
			} catch (KLMException ke) {
				debug.trace("klmapi", className, "AuthorizationServiceImpl()", ke);
			}
		}
		debug.exit("klmapi", className, "AuthorizationServiceImpl()");
	}

	/**
	 * Loads device roles first because loadPermBundle, through parseRawPerms, turns numeric ids
	 * into names through deviceTypeMap and deviceFamilies. loadUserRoles, through parsePerms,
	 * matches role names against deviceRoles. With empty maps those roles would be dropped as
	 * unknown. Each step runs only when its table is missing, so a repeated call reloads nothing.
	 */
	private synchronized void init() throws KLMException {
		debug.entry("klmapi", className, "init");

		debug.trace("klmapi", className, "init", "load device roles");
		if (deviceRoles == null || deviceRoles.isEmpty()) {
			loadDeviceRoles();
		}

		debug.trace("klmapi", className, "init", "load perm bundle");
		// when loadPermBundle is run, it is in java privileged block
		if (operationPermTable == null) {
			loadPermBundle();
		}

		debug.trace("klmapi", className, "init", "load user roles");
		if (userPermTable == null) {
			loadUserRoles();
		}
		try {
			// A failure to get the server subject is traced and ignored; init still completes and
			// privilegedSubject keeps whatever value it had.
			ContextManagerFactory cmf = ContextManagerFactory.getInstance();
			privilegedSubject = cmf.getServerSubject();
			debug.trace("klmapi", className, "init", "get privileged subject:" + privilegedSubject);

		} catch (WSSecurityException e) {
			debug.trace("klmapi", className, "init", e);
		}

		// Set even when the server subject could not be obtained; a KLMException from one of the
		// loads above skips this line and leaves initialized false.
		initialized = true;
		debug.exit("klmapi", className, "init");
	}

	/**
	 * Builds five lookup maps in local variables and assigns the static fields only after the data
	 * store search succeeds, so a failed reload leaves the previous maps in use. Types in the
	 * INTERNAL family are left out of the role maps. Example: a type with role name "ops", name
	 * "Foo", id 7 and family 2 gives deviceRoles "OPS"→"Foo", deviceFamilies "Foo"→2,
	 * deviceTypeMap 7→"Foo" and deviceTypeUname "FOO"→"Foo".
	 */
	private void loadDeviceRoles() throws KLMException {
		debug.entry("klmapi", className, "loadDeviceRoles");
		HashMap newDeviceRoles = new HashMap();
		HashMap newDeviceFamilies = new HashMap();

		// HashMap from a deviceTypeId (Integer) to a deviceTypeName (String)
		HashMap newDeviceTypeMap = new HashMap();
		// HashMap from an upper case device type name (String) to the actual
		// case name (String)
		HashMap newDeviceTypeUname = new HashMap();
		// HashMap from a deviceTypeId (Integer) to an upper case
		// deviceTypeName (String)
		HashMap newDeviceConfigTypes = new HashMap();

		DataStoreLocal dataStore = null;
		try {
			// A data store that cannot be obtained aborts the load with the same exception and
			// leaves all maps untouched.
			dataStore = APIUtil.getDataStore();
		} catch (KLMException ke) {
			debug.trace("klmapi", className, "init", ke);
			throw ke;
		}

		// The enum ordinals double as the instance ids passed to lookupDeviceType and as keys of
		// deviceConfigTypes, so this lookup relies on the stored config types having ids equal to
		// these ordinals.
		int sysId = KLMDeviceType.DefaultDeviceType.SPIKE.ordinal();
		int spclId = KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal();
		int sslId = KLMDeviceType.DefaultDeviceType.SSL.ordinal();
		int sslclId = KLMDeviceType.DefaultDeviceType.SSLClient.ordinal();

		KLMDeviceType spiDt = dataStore.lookupDeviceType(sysId);
		KLMDeviceType spicDt = dataStore.lookupDeviceType(spclId);
		KLMDeviceType sslDt = dataStore.lookupDeviceType(sslId);
		KLMDeviceType sslcDt = dataStore.lookupDeviceType(sslclId);

		// Keyed by id with the name upper-cased, so checkPermission can test a resource by id with
		// containsKey or by name with containsValue of the upper-cased name.
		newDeviceConfigTypes.put(sysId, spiDt.getName().toUpperCase());
		newDeviceConfigTypes.put(spclId, spicDt.getName().toUpperCase());
		newDeviceConfigTypes.put(sslId, sslDt.getName().toUpperCase());
		newDeviceConfigTypes.put(sslclId, sslcDt.getName().toUpperCase());
		debug.trace("klmapi", className, "loadDeviceRoles", "device config types: " + newDeviceConfigTypes);

		try {
			// A blank template is passed as the search criteria. Every type returned is
			// considered, and a null result still replaces the old role maps with empty ones.
			KLMDeviceType deviceType = new KLMDeviceType();
			Collection deviceTypes = APIUtil.getDataStore().searchDeviceTypeByTemplate(deviceType);
			if (deviceTypes != null) {
				debug.trace("klmapi", className, "loadDeviceRoles", "device roles as KLMDeviceType collection are " + deviceTypes);
				com.ibm.tklm.common.vobjects.KLMDeviceType kdt = null;
				for (Iterator i = deviceTypes.iterator(); i.hasNext();) {
					kdt = (com.ibm.tklm.common.vobjects.KLMDeviceType) i.next();
					debug.trace("klmapi", className, "loadDeviceRoles", "get a device type: " + kdt);
					// INTERNAL family types are kept out so they never act as roles or show up as
					// accessible resources; the config types were recorded separately above
					// whatever their family.
					if (kdt.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()) {
						newDeviceRoles.put(kdt.getRoleName().toUpperCase(), kdt.getName());
						newDeviceFamilies.put(kdt.getName(), new Integer(kdt.getBaseDeviceFamily()));
						newDeviceTypeMap.put(new Integer(kdt.getInstanceId()), kdt.getName());
						newDeviceTypeUname.put(kdt.getName().toUpperCase(), kdt.getName());
					}
				}
				debug.trace("klmapi", className, "loadDeviceRoles", "device roles are " + newDeviceRoles);
			}
			// Each field is replaced by a new map rather than changed in place, so a reader that
			// already fetched one of these maps keeps a complete view of it.
			deviceConfigTypes = newDeviceConfigTypes;
			deviceTypeMap = newDeviceTypeMap;
			deviceTypeUname = newDeviceTypeUname;
			deviceFamilies = newDeviceFamilies;
			deviceRoles = newDeviceRoles;
		} catch (KLMException ke) {
			debug.trace("klmapi", className, "loadDeviceRoles", ke);
			throw ke;
		} finally {
			// Logs the static fields, which still hold the old maps if the search failed.
			debug.exit("klmapi", className, "loadDeviceRoles", "deviceFamilies:" + deviceFamilies + ", deviceRoles: " + deviceRoles + ", deviceTypeMap: " + deviceTypeMap + ", deviceTypeUname:"
					+ deviceTypeUname);
		}
	}

	/**
	 * The steps run in a fixed order. First it settles who the caller is. Next it turns a device
	 * type resource given by id or name into a canonical KLMDeviceTypeObject or a KLMConfig. It
	 * then reloads the user's roles if this is the first check for the id, lets security officers
	 * through and consults the per-user decision cache. Only after that does it compare
	 * userPermTable with operationPermTable and cache the outcome. Most permits and refusals are
	 * written to the audit log.
	 */
	@Override
	public void checkPermission(KLMUserSession userSession, KLMOperation operation, KLMResource resource) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "checkPermission");
		// The reloadDeviceRoles flag below starts true, meaning reload() refreshes device maps as
		// well as the user's roles. It turns false once this call has already reloaded them, or
		// when the resource is not a device type, so one check reads device types from the data
		// store at most once.
		debug.trace("klmapi", className, "checkPermission", "operation is " + operation + ", resource is " + resource);

		// The flag indicates if reloadDeviceRoles is needed
		boolean reloadDeviceRoles = true;

		// With no session, the caller is taken from the current security subject, and a privileged
		// subject is permitted at once.
		if (userSession == null) {
			// get user session from the runAs credential subject
			userSession = getKLMUser();
			if (userSession.isPrivilegedCaller() == true) {
				this.audit(userSession, "permitted", operation, resource, true, null);
				debug.exit("klmapi", className, "checkPermission", "caller is privileged caller");
				return;
			}
		} else {
			// KMIP sessions are judged only by checkKMIPPermission, which throws to refuse; the
			// role tables below are never consulted for them.
			if (userSession instanceof KMIPUserSession) {
				// this is a KMIP caller
				checkKMIPPermission((KMIPUserSession) userSession, operation, resource);
				return;
			}
			
			// The privileged flag on a passed-in session is not taken at face value. The session
			// is rebuilt from the current subject and counts as privileged only if that subject is
			// the server subject; otherwise the check continues with the rebuilt session, not the
			// one passed in.
			if (userSession.isPrivilegedCaller() == true) {
				// Caller has the privileged flag set. Verify that in creds the
				// same type is set
				debug.trace("klmapi", className, "checkPermission", "privileged flag is set in KLMUserSession");

				// overwrite userSession with one constructed from the runAs
				// credential
				userSession = getKLMUser();

				// Verify that the getKLMUser created KLMUserSession object uses
				// the
				// privileged user and privileged flag is set.
				if (userSession.isPrivilegedCaller() == true) {
					// If that is true proceed.
					this.audit(userSession, "permitted", operation, resource, true, "Caller is a privileged caller");
					debug.exit("klmapi", className, "checkPermission", "caller is privileged caller");
					return;
				} else {
					debug.trace("klmapi", className, "checkPermission", "not a privileged caller, treat it as regular caller");
				}
			} // else if the flag is not set make no changes.
		}

		// Only device type resources need normalising; every other resource goes straight to the
		// operation checks.
		if (resource != null && resource instanceof KLMDeviceTypeObject) {
			KLMDeviceTypeObject reDTObj = (KLMDeviceTypeObject) resource;
			KLMDeviceType reDType = reDTObj.getDeviceType();
			debug.trace("klmapi", className, "checkPermission", "resource device type:" + reDType + "reDType getname:" + reDType.getName() + "|");
			// A null name means the resource names its type by instance id only, and the id is
			// resolved through deviceTypeMap.
			if (reDType.getName() == null) {
				// The placeholder types UNKNOWN, CONFLICTED and UNSET are matched by enum ordinal.
				// checkPermissionForInternalType either returns true or throws, so these three ids
				// never reach the map lookup below.
				int intType = reDType.getInstanceId();
				// internal device types are checked separately
				if ((intType == com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
						|| intType == com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal() || intType == com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType.UNSET
						.ordinal())) {
					if (checkPermissionForInternalType(userSession, operation, reDTObj)) {
						return;
					}

				}
				// HashMap from a deviceTypeId (Integer) to a deviceTypeName
				// (String)
				Object o = deviceTypeMap.get(intType);
				// A missing id means deviceTypeMap may be stale. Device roles are reloaded once,
				// and the flag keeps reload() from doing it again in this call.
				if (o == null) {
					debug.trace("klmapi", className, "checkPermission", "cannot find the device type, reload ");
					try {
						// this can happen if the table gets out of sync.
						loadDeviceRoles();
						// the device roles are reloaded already
						reloadDeviceRoles = false;
						// An instance id of -1 ends the check right after the reload, and the call
						// returns normally.
						if (-1 == intType) {
							return;
						}
					} catch (KLMException ke) {
						debug.trace("klmapi", className, "checkPermission", ke);
						// A data store failure during the reload becomes an authorization failure
						// carrying the same message id and tokens.
						throw new KLMAuthorizationException(ke.getMessageID(), ke.getTokens());
					}
				}
				// Looked up again because the reload replaced deviceTypeMap.
				o = deviceTypeMap.get(intType);
				// The id is still unknown after the reload. An id in deviceConfigTypes is checked
				// as configuration; any other id is refused with CTGKM3020E unless the caller is a
				// security officer as userPermTable currently stands.
				if (o == null) {
					// the value is still null after reload.
					if (!deviceConfigTypes.containsKey(intType)) {
						// check if the caller is a security officer on any
						// role.
						if (isSecurityOfficer(userSession)) {
							return;
						}
						// The message token is the instance id, since the name is null on this
						// path.
						KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3020E", new Object[] { ((reDType.getName() == null) ? reDType.getInstanceId() : reDType.getName()) });
						this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
						throw ke;
					} else {
						// this is a config object
						debug.trace("klmapi", className, "checkPermission", "checking for access to config resource");
						// From here on the resource is a KLMConfig. The cache key uses the class
						// name, and userHasPermission looks for non device type permissions that
						// allow configuration.
						resource = new KLMConfig();
						debug.trace("klmapi", className, "checkPermission", "set loadDeviceRoles to false");
						reloadDeviceRoles = false;
					}
				} else {
					// replace the instance id with the device role name for
					// from deviceTypeMap for checking later
					if (intType == -1) {
						throw new KLMAuthorizationException("CTGKM3029E");
					}

					// Writes the resolved name into the KLMDeviceType held by the caller's
					// resource and wraps it in a new KLMDeviceTypeObject, so the later name
					// lookups in deviceTypeUname work for a resource first given by id. Example:
					// id 7 with deviceTypeMap 7→"Foo" gives the resource the name "Foo".
					reDType.setName((String) deviceTypeMap.get(intType));
					debug.trace("klmapi", className, "checkPermission", "getting device type name:" + reDType);
					resource = new KLMDeviceTypeObject(reDType);
				}

			} else {
				// Resources that carry a name take this branch. Placeholder names are matched
				// ignoring case and handled like the placeholder ids above.
				String deviceTName = reDType.getName();
				if ((deviceTName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNKNOWN.getDeviceTypeName())
						|| deviceTName.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.CONFLICTED.getDeviceTypeName()) || deviceTName
						.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNSET.getDeviceTypeName()))) {
					if (checkPermissionForInternalType(userSession, operation, reDTObj)) {
						return;
					}
				}
				// HashMap from an upper case device type name (String) to the
				// actual case name (String)
				if (deviceTypeUname.containsKey(reDType.getName().toUpperCase())) {
					debug.trace("klmapi", className, "checkPermission", "device type is supported" + reDType.getName());
				} else if (deviceConfigTypes.containsValue(reDType.getName().toUpperCase())) {
					debug.trace("klmapi", className, "checkPermission", "device type is one of the config type" + reDType.getName());
					// A config type name is checked as configuration rather than against device
					// type permissions.
					resource = new KLMConfig();
				} else {
					// A name that is neither a supported type nor a config type triggers one
					// device role reload and the same two tests again. If both still fail, only a
					// security officer passes and everyone else gets CTGKM3020E.
					debug.trace("klmapi", className, "checkPermission", "cannot find the device type name, reload ");
					try {
						// this can happen if the table gets out of sync.
						loadDeviceRoles();
						reloadDeviceRoles = false;
					} catch (KLMException ke) {
						debug.trace("klmapi", className, "checkPermission", ke);
						throw new KLMAuthorizationException(ke.getMessageID(), ke.getTokens());
					}
					if (deviceTypeUname.containsKey(reDType.getName().toUpperCase())) {
						debug.trace("klmapi", className, "checkPermission", "device type is supported" + reDType.getName());
					} else if (deviceConfigTypes.containsValue(reDType.getName().toUpperCase())) {
						debug.trace("klmapi", className, "checkPermission", "device type is one of the config type" + reDType.getName());
						resource = new KLMConfig();
					} else {
						if (isSecurityOfficer(userSession)) {
							return;
						}
						KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3020E", new Object[] { ((reDType.getName() == null) ? reDType.getInstanceId() : reDType.getName()) });
						this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
						throw ke;
					}
				}
			}
		} else {
			// for any calls getting permission info, no device info is
			// retrieved, do not need to reload the device roles.
			debug.trace("klmapi", className, "checkPermission", "set loadDeviceRoles to false");
			// Non device type resources, including null, KLMConfig and KMIP objects, are not
			// affected by stale device maps, so reload() skips them.
			reloadDeviceRoles = false;
		}

		// Every path below needs an operation name for the cache key and the requirement lookup,
		// so a null operation is refused with CTGKM3021E.
		if (operation == null) {
			KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3021E");
			this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
			throw ke;
		}

		// The first check for a unique id reloads that user's direct and group roles, plus device
		// roles when the flag is still true, and records the id. Later checks skip the reload
		// until the id is removed from userUniqueId.
		if (userUniqueId.contains(userSession.getUserUniqueID()) == false) {
			debug.trace("klmapi", className, "checkPermission", "user ids in cache: " + userUniqueId);
			debug.trace("klmapi", className, "checkPermission", "this user id: " + userSession.getUserUniqueID());

			reload(userSession.getUsername(), reloadDeviceRoles);
			userUniqueId.add(userSession.getUserUniqueID());
		}

		// Security officers are permitted for every operation and resource that reaches this
		// point. The test follows the reload, so a role granted or revoked takes effect on a new
		// id's first check.
		if (this.isSecurityOfficer(userSession)) {
			this.audit(userSession, "permitted", operation, resource, true, null);

			debug.exit("klmapi", className, "checkPermission");
			return;
		}
		// this is to deal with the case that a key or cert was intentionally
		// destroyed, thus it cannot be listed.
		if (operation.equals(KLMOperation.DestroyedObj_List)) {
			// Listing destroyed keys or certificates is refused for every caller who is not a
			// security officer, before the cache is consulted.
			debug.trace("klmapi", className, "checkPermission", "this is operation on a destroyed key or certificate");
			KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3041E", new Object[] { userSession.getUsername() });
			this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
			throw ke;
		}

		// get the cached user/operation perm info
		// key is user id and the value is the result for operation + resource
		Hashtable opTable = (Hashtable) userOpPermTable.get(userSession.getUserUniqueID());
		// Cache key built from the operation and resource. Example: an operation named "X" with no
		// resource gives "[operation:X]"; with a KLMConfig it gives "[operation:X][", then the
		// KLMConfig class name, then "]".
		String cResult = concat(operation, resource);
		debug.trace("klmapi", className, "checkPermission", "cancat operation: " + operation + " resource " + resource + " to be " + cResult);

		// A cached TRUE permits at once, and a cached FALSE is refused again with the required
		// permissions listed. The identity test against Boolean.TRUE works because only the
		// Boolean.TRUE and Boolean.FALSE constants are ever stored. A key with no entry falls
		// through to a full check.
		if (opTable != null) {
			debug.trace("klmapi", className, "checkPermission", "User already logged on, found user in userOpPermTable" + opTable);
			// get the cached value
			Boolean result = (Boolean) opTable.get(cResult);
			if (result != null) {
				// if true, return
				if (result == Boolean.TRUE) {
					this.audit(userSession, "permitted", operation, resource, true, null);
					debug.exit("klmapi", className, "checkPermission", "return true");
					return;
				} else {
					// the operation failed before, construct an exception, add
					// other info and send it out
					KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3022E", new Object[] { userSession.getUsername(),
							getPermissionsInString((KLMPermissions) operationPermTable.get(operation.getName()), resource) });
					this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
					debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
					throw ke;
				}
			}
		} else {
			// create a new opTable, and put it in the userOpPermTable
			opTable = new Hashtable();
			// The user's table is created before the decision, so it exists even if the check
			// below throws without storing a result.
			userOpPermTable.put(userSession.getUserUniqueID(), opTable);
		}
		// in other cases, compare the permissions of this user and the
		// operation
		debug.trace("klmapi", className, "checkPermission", "print out userOpPermTable: " + userOpPermTable);

		// userPermTable is keyed by user name, while the caches above use the unique id.
		KLMPermissions userPermissions = (KLMPermissions) userPermTable.get(userSession.getUsername());
		debug.trace("klmapi", className, "checkPermission", "perm table:" + userPermTable);
		debug.trace("klmapi", className, "checkPermission", "this user has these permissions:" + userPermissions);

		// No direct or group roles were found for this user name, so every operation is refused
		// with CTGKM3023E.
		if (userPermissions == null) {
			// the user has no permissions, construct an exception and send it
			// out
			KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3023E", new Object[] { userSession.getUsername() });
			this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
			throw ke;
		}

		// The requirement is found by operation name; extended names parsed from operationExt
		// entries are looked up the same way.
		KLMPermissions operPermissions = (KLMPermissions) operationPermTable.get(operation.getName());
		debug.trace("klmapi", className, "checkPermission", "operation perm table:" + operationPermTable);
		debug.trace("klmapi", className, "checkPermission", operation.getName() + " requires these permissions " + operPermissions);

		// An operation missing from the parsed XML, or one whose permission strings were all
		// unrecognised, is refused with CTGKM3024E.
		if (operPermissions == null) {
			KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3024E", new Object[] { operation.getName() });
			this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
			throw ke;
		}
		// if everyone has permission on this operation, skip the checking
		if (operPermissions.hasPermission(KLMPermission.EVERYONE)) {
			// save the result
			opTable.put(cResult, Boolean.TRUE);
			this.audit(userSession, "permitted", operation, resource, true, null);
			debug.exit("klmapi", className, "checkPermission", "everyone has permission on " + operation.getName());
			return;
		} else if (resource != null && !(resource instanceof KLMConfig)) {
			// resource could be KLMConfig
			if (resource instanceof KLMDeviceTypeObject) {
				// The resource is a device type; its stored spelling is looked up ignoring case.
				debug.trace("klmapi", className, "checkPermission", "resource is KLMDeviceTypeObject");
				KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) resource;
				String name = (String) this.deviceTypeUname.get(dTypeObj.getDeviceType().getName().toUpperCase());
				// A name no longer present in deviceTypeUname is refused with CTGKM3026E.
				if (name == null) {
					debug.trace("klmapi", className, "checkPermission", "device type name not found:" + dTypeObj.getDeviceType().getName());
					KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3026E");
					this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
					debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
					throw ke;
				}
				// deviceRoles holds only non-INTERNAL types, so this tests whether the type can
				// carry role-based permissions at all.
				if (deviceRoles.containsValue(name)) {
					debug.trace("klmapi", className, "checkPermission", "deviceRoles contains " + name);
					// A name-only KLMDeviceType is the key that KLMPermissions.getPermission uses
					// to find the user's permission on that type.
					KLMDeviceType nType = new KLMDeviceType();
					nType.setName(name);
					KLMPermission uPerm = userPermissions.getPermission(nType);
					debug.trace("klmapi", className, "checkPermission", "user permissions=" + userPermissions);
					debug.trace("klmapi", className, "checkPermission", "based on device type " + name + "get user permission=" + uPerm);
					if (uPerm != null) {
						// Compares this one user permission with the operation's permission for
						// the same type name, or failing that the same family, and grants when
						// they share an action bit.
						if (userHasPermission(uPerm, operPermissions, resource)) {
							// resource is deviceTypeObject
							// here, the operation permission contains one
							// devicetype permission
							// user permission contains one device type
							// permission
							// the permissions are from the same device type
							// check if the user and operation permissions have
							// anything in common

							opTable.put(cResult, Boolean.TRUE);
							this.audit(userSession, "permitted", operation, resource, true, null);
							debug.exit("klmapi", className, "checkPermission");
							return;
						} else {
							opTable.put(cResult, Boolean.FALSE);
							KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3022E", new Object[] { userSession.getUsername(), getPermissionsInString(operPermissions, resource) });
							this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
							debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
							throw ke;
						}
					} else {
						// at this point, there is no device type permission
						// that the owner of the data object is associated to
						// this user
						if (userHasAdminDevicePermission(userPermissions, operPermissions)) {
							// With no permission on this device type, the user passes only when
							// both the user and the operation carry AdminDeviceType; the result is
							// cached either way.
							opTable.put(cResult, Boolean.TRUE);
							// Device type of the resource (Key, cert or device)
							// is not included in admin device type and hence
							// the result is true but there is no resource ID or
							// Owner associated to this operation
							// hence the message sent to audit will have null
							// information
							this.audit(userSession, "permitted", operation, resource, true, null);
							debug.exit("klmapi", className, "checkPermission");
							return;
						} else {
							opTable.put(cResult, Boolean.FALSE);
							KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3022E", new Object[] { userSession.getUsername(), getPermissionsInString(operPermissions, resource) });
							this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
							debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
							throw ke;
						}
					}
				} else {
					// check if the caller is a security officer on any role.
					if (isSecurityOfficer(userSession)) {
						// A device type that carries no role is refused with CTGKM3020E, and the
						// refusal is cached.
						return;
					}
					opTable.put(cResult, Boolean.FALSE);
					KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3020E", new Object[] { name });
					this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
					debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
					throw ke;
				}
			} else if (resource instanceof KMIPResourceObject) {
				// KMIP objects that are SecretData or templates are refused. Any other KMIP object
				// leaves this branch and is permitted at its end without comparing the user's
				// permissions with the operation's.
				debug.trace("klmapi", className, "checkPermission", "resource is KMIPResourceObject");
				KMIPObject kmipObj = ((KMIPResourceObject) resource).getObject();
				if (kmipObj instanceof SecretData || kmipObj instanceof KMIPTemplate) {
					KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3022E", new Object[] { userSession.getUsername(),
							getPermissionsInString((KLMPermissions) operationPermTable.get(operation.getName()), resource) });
					this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
					debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
					throw ke;
				}
			} else if (resource != null && resource instanceof TrustStore && operation == KLMOperation.TrustStore) {
				// For trusted certificate store access, only permit if the
				// calling user is a security officer
				KLMAuthorizationException ke = new KLMAuthorizationException("Only security officers may access the trusted certificate store");
				this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
				throw ke;
			}
			// Non-null, non-config resources not refused above are permitted. Unlike the other
			// permits, this one is not cached.
			this.audit(userSession, "permitted", operation, resource, true, null);
			debug.exit("klmapi", className, "checkPermission");
			return;
		} else if (operation.equals(KLMOperation.License_Import)) {
			// give the caller license configure permission
			resource = new KLMConfig();
		}

		// test for following situations
		// operation has device type permission but resource is null or it is a
		// config object, the other part of the || is more restrictive to
		// operation has only non device type permssions.
		// 1) operation does not need device type permission, resource is null
		// 2) operation does not need device type permission, resource is config
		// 3) operation needs device type permission, resource is not null but
		// not config
		// 4) operation nees device type permission, resource is null, or a
		// config type
		boolean permitted = userHasPermission(userPermissions, operPermissions, resource);
		// Only a null or KLMConfig resource reaches this point; for License_Import a null resource
		// has just been replaced by a KLMConfig. When the operation needs a device type permission
		// and the user has no match, the refusal is CTGKM3025E naming the operation and is not
		// cached. The refusal below uses CTGKM3022E and is cached.
		if (operPermissions.requireDeviceTypePermission() && !permitted) {
			KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3025E", new Object[] { operation.getName(), (resource) });
			this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
			throw ke;
		}

		// The outcome is stored under the key built earlier, so the next identical check is
		// answered from opTable.
		if (permitted) {
			// save the result

			opTable.put(cResult, Boolean.TRUE);
			this.audit(userSession, "permitted", operation, resource, true, null);
			debug.exit("klmapi", className, "checkPermission");
			return;
			// else throw an exception
		} else {
			opTable.put(cResult, Boolean.FALSE);

			KLMAuthorizationException ke = new KLMAuthorizationException("CTGKM3022E", new Object[] { userSession.getUsername(), getPermissionsInString(operPermissions, resource) });
			this.audit(userSession, "denied", operation, resource, false, ke.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception " + ke.getLocalizedMessage());
			throw ke;
		}
	}

	/**
	 * Sessions that are null, privileged or KMIP are replaced by one built from the current
	 * subject, which must itself pass Permission_Get; a privileged subject is reported as holding
	 * SecurityOfficer alone. Other sessions are answered from getUserPermissions without a
	 * Permission_Get check. Null comes back when the user has no permissions.
	 */
	@Override
	public Collection<KLMPermission> getPermissions(KLMUserSession _uSession) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getPermissions(KLMUserSession)");

		if (_uSession == null || _uSession.isPrivilegedCaller() || _uSession instanceof KMIPUserSession) {
			// get user session from the runAs credential subject
			_uSession = getKLMUser();
			// A refusal here propagates as KLMAuthorizationException, so a caller without
			// Permission_Get gets no permission data.
			checkPermission(_uSession, KLMOperation.Permission_Get, null);
			debug.trace("klmapi", className, "getPermissions(KLMUserSession)", "retrieve user from subject:" + _uSession);

			if (_uSession.isPrivilegedCaller() == true) {
				Collection klmPermissions = new ArrayList();
				debug.trace("klmapi", className, "getPermissions(KLMUserSession)", "privileged user has all permissions");
				klmPermissions.add(KLMPermission.SecurityOfficer);
				debug.exit("klmapi", className, "getPermissions(KLMUserSession)");
				return klmPermissions;
			}
		}

		debug.trace("klmapi", className, "getPermissions(KLMUserSession)", "try to get permissions for user" + _uSession);
		KLMPermissions klmPermissions = getUserPermissions(_uSession);
		if (klmPermissions != null) {
			debug.exit("klmapi", className, "getPermissions(KLMUserSession)", "return permissions:" + klmPermissions.getPermissions());
			return klmPermissions.getPermissions();
		} else {
			debug.exit("klmapi", className, "getPermissions(KLMUserSession)", "return null");
			return null;
		}
	}

	/**
	 * Returns the caller's permission on one device type, named in any case. Null or unknown names
	 * are refused first. Privileged callers and security officers get action 31 on the stored
	 * spelling of the name; 31 is the OR of the five device type bits 1, 2, 4, 8 and 16. Other
	 * users get whatever their KLMPermissions holds for that name, which may be null.
	 */
	@Override
	public KLMPermission getPermission(KLMUserSession _uSession, String _deviceTypeName) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getPermission(KLMUserSession, String)");

		if (_deviceTypeName == null) {
			throw new KLMAuthorizationException("CTGKM3027E");
		}
		if (!deviceTypeUname.containsKey(_deviceTypeName.toUpperCase())) {
			throw new KLMAuthorizationException("CTGKM3020E", new Object[] { _deviceTypeName });
		}

		if (_uSession == null || _uSession.isPrivilegedCaller() || _uSession instanceof KMIPUserSession) {
			// get user session from the runAs credential subject
			_uSession = getKLMUser();
			checkPermission(_uSession, KLMOperation.Permission_Get, null);
			debug.trace("klmapi", className, "getPermission(KLMUserSession, String)", "retrieve user from subject:" + _uSession);

			if (_uSession.isPrivilegedCaller() == true) {
				// all device type actions
				KLMPermission kp = new KLMPermission(31, (String) deviceTypeUname.get(_deviceTypeName.toUpperCase()));
				debug.exit("klmapi", className, "getPermission(KLMUserSession, String)", "this is a privileged caller, return " + kp);
				return kp;
			}
		}

		// Non-privileged path; this call may reload the user's roles if it is the first one for
		// the unique id.
		KLMPermissions klmPermissions = getUserPermissions(_uSession);

		// if this is a security officer, s/he has all permissions.
		if (klmPermissions != null && klmPermissions.hasPermission(KLMPermission.SecurityOfficer)) {
			KLMPermission kp = new KLMPermission(31, (String) deviceTypeUname.get(_deviceTypeName.toUpperCase()));
			debug.exit("klmapi", className, "getPermission(KLMUserSession, String)", "this is a security officer, return all permission on this device type" + kp);
			return kp;
		}

		if (klmPermissions != null) {
			// Looks up by the stored spelling, because the permission table was built from stored
			// names while the argument may differ in case.
			KLMDeviceType uptObj = new KLMDeviceType();
			uptObj.setName((String) deviceTypeUname.get(_deviceTypeName.toUpperCase()));
			debug.exit("klmapi", className, "getPermission(KLMUserSession, String)", "return " + klmPermissions.getPermission(uptObj));
			return klmPermissions.getPermission(uptObj);
		} else {
			debug.exit("klmapi", className, "getPermission(KLMUserSession, String)", "return null");
			return null;
		}
	}

	/**
	 * Lists the caller's device type permissions. Privileged callers and security officers get
	 * action 31 on every type in deviceTypeMap, built by getAllDeviceTypePermissions. Other users
	 * get the device type permissions in their KLMPermissions, or null when they have none.
	 */
	@Override
	public Collection getDeviceTypePermissions(KLMUserSession _uSession) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getDeviceTypePermissions");

		if (_uSession == null || _uSession.isPrivilegedCaller() || _uSession instanceof KMIPUserSession) {
			// get user session from the runAs credential subject
			_uSession = getKLMUser();
			checkPermission(_uSession, KLMOperation.Permission_Get, null);
			debug.trace("klmapi", className, "getDeviceTypePermissions", "retrieve user from subject:" + _uSession);

			if (_uSession.isPrivilegedCaller() == true) {
				Collection klmDeviceTypePermissions = getAllDeviceTypePermissions();
				debug.exit("klmapi", className, "getDeviceTypePermissions", "return all permissions on all device types " + klmDeviceTypePermissions);
				return klmDeviceTypePermissions;
			}
		}

		KLMPermissions klmPermissions = getUserPermissions(_uSession);

		// if this is a security officer, s/he has all permissions.
		if (klmPermissions != null && klmPermissions.hasPermission(KLMPermission.SecurityOfficer)) {
			Collection klmDeviceTypePermissions = getAllDeviceTypePermissions();
			debug.exit("klmapi", className, "getDeviceTypePermissions", "return all permissions on all device types " + klmDeviceTypePermissions);
			return klmDeviceTypePermissions;
		}

		if (klmPermissions != null) {
			debug.exit("klmapi", className, "getDeviceTypePermissions", "return " + klmPermissions.getDeviceTypePermissions());
			return klmPermissions.getDeviceTypePermissions();
		} else {
			debug.exit("klmapi", className, "getDeviceTypePermissions", "return null");
			return null;
		}
	}

	/**
	 * Lists the device type resources the caller may use for an operation. It throws rather than
	 * return an empty list for every caller except KMIP sessions, which get null when nothing is
	 * found. Privileged callers and security officers get every type in the operation's families,
	 * plus the config types when the operation carries Configure. Other users get those types
	 * filtered by their own permissions.
	 */
	@Override
	public Collection<KLMResource> getAccessibleResources(KLMUserSession _uSession, KLMOperation operation) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)");

		if (operation == null || operation.getName() == null) {
			debug.exit("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "operation is not specified, return null");
			throw new KLMAuthorizationException("CTGKM3021E");
		}

		// The constructor may have failed to initialise; this retries so operationPermTable is
		// loaded before it is read.
		if (!initialized) {
			debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "not initialized, try again");
			try {
				init();
			} catch (KLMException ke) {
				throw new KLMAuthorizationException(ke.getMessageID(), ke.getTokens());
			}
		}

		KLMPermissions operPermissions = (KLMPermissions) operationPermTable.get(operation.getName());

		if (operPermissions == null) {
			debug.exit("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "cannot find matching operation from operation table, return null");
			throw new KLMAuthorizationException("CTGKM3024E", new Object[] { operation.getName() });
		}

		// A KMIP session can only reach the device type named by its device metadata's group, and
		// no role tables are consulted. Example: metadata with group "Foo" gives a one-element
		// list holding the KLMDeviceTypeObject for the stored type "Foo".
		if (_uSession instanceof KMIPUserSession) {
			KMIPUserSession kmsession = (KMIPUserSession) _uSession;
			DeviceMetadata dmd = null;
			String dgroup = null;
			if (kmsession != null) {
				dmd = kmsession.getDeviceMetadata();
				if (dmd != null) {
					dgroup = dmd.getDeviceGroup();
				}
				if (dgroup != null) {
					// construct KLMResource
					debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation", "Construct KLMResource for KMIP User ");
					KLMResource res = null;

					com.ibm.tklm.common.vobjects.KLMDeviceType dtObj = null;
					try {
						// Looks the type up by name in the data store rather than in the cached
						// maps.
						dtObj = APIUtil.getDataStore().lookupDeviceType(dgroup);

					} catch (KLMException ke) {
						debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation", ke);
						throw new KLMAuthorizationException(ke.getMessageID(), ke.getTokens());
					}

					if (dtObj != null) {
						res = new KLMDeviceTypeObject(dtObj);
						ArrayList reslist = new ArrayList();
						reslist.add(res);
						return reslist;
					}
				}
			}
			return null;
		}

		// The same privileged re-check as in checkPermission applies: the flag counts only if the
		// current subject is the server subject.
		if (_uSession == null || _uSession.isPrivilegedCaller()) {
			// get user session from the runAs credential subject
			debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "user is null or privileged flag is set in KLMUserSession");
			_uSession = getKLMUser();

			if (_uSession.isPrivilegedCaller() == true) {
				debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "caller is privileged caller");
				Collection<KLMResource> res = getResources(operation, true);
				debug.exit("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "return all device type resources:" + res);
				if (res != null && res.isEmpty() == false) {
					return res;
				} else {
					throw new KLMAuthorizationException("CTGKM3022E", new Object[] { _uSession.getUsername(), getPermissionsInString(operPermissions) });
				}
			}
		}

		KLMPermissions klmPermissions = getUserPermissions(_uSession);
		debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "user permission is " + klmPermissions);

		// Officer status is read from userPermTable after getUserPermissions has reloaded this
		// user if needed.
		if (isSecurityOfficer(_uSession)) {
			Collection<KLMResource> res = getResources(operation, true);
			debug.exit("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "return all device type resources:" + res);
			if (res != null && res.isEmpty() == false) {
				return res;
			} else {
				throw new KLMAuthorizationException("CTGKM3022E", new Object[] { _uSession.getUsername(), getPermissionsInString(operPermissions) });
			}
		} else {
			// Candidate types come from the operation's families without config types. The private
			// overload filters them by the user's permissions and adds config types itself when
			// allowed.
			Collection<KLMResource> all = getResources(operation, false);
			if (klmPermissions == null) {
				throw new KLMAuthorizationException("CTGKM3023E", new Object[] { _uSession.getUsername() });
			}
			Collection res = getAccessibleResources(klmPermissions, all, operPermissions);
			if (res != null && res.isEmpty() == false) {
				debug.exit("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)", "return accessible resources:" + res);
				return res;
			} else {
				throw new KLMAuthorizationException("CTGKM3022E", new Object[] { _uSession.getUsername(), getPermissionsInString(operPermissions) });
			}
		}
	}

	/**
	 * On the first call for a unique id, reloads the user's roles, then reads userPermTable by
	 * user name. A user missing from the table gets a second try through group membership alone,
	 * and that result is stored in userPermTable so the next call finds it. Returns null for a
	 * null user name, or for a user with neither direct nor group permissions.
	 */
	private synchronized KLMPermissions getUserPermissions(KLMUserSession _uSession) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getUserPermissions");
		if (userUniqueId.contains(_uSession.getUserUniqueID()) == false) {
			try {
				reload(_uSession.getUsername(), true);
			} catch (KLMAuthorizationException ae) {
				debug.trace("klmapi", className, "getUserPermissions", ae);
				throw ae;
			}
			userUniqueId.add(_uSession.getUserUniqueID());
		}

		String userId = _uSession.getUsername();
		if (userId != null) {
			KLMPermissions klmPermissions = (KLMPermissions) userPermTable.get(userId);
			if (klmPermissions != null) {
				debug.exit("klmapi", className, "getUserPermissions", "find user permission in userPermTable, return " + klmPermissions.getPermissions());
				return klmPermissions;
			} else {
				try {
					debug.exit("klmapi", className, "getUserPermissions", "does not find permissions in the table, look up the group");
					HashSet users = new HashSet();
					users.add(_uSession.getUsername());
					// Resolves the user's groups through the registry; an empty result means no
					// group grants this user anything.
					HashMap result = getUserGroupsPerms(users);
					if (result.isEmpty()) {
						debug.exit("klmapi", className, "getUserPermissions", "return null permission");
						return null;
					} else {
						Collection permList = (Collection) result.get(_uSession.getUsername());
						// Built with the current deviceTypeMap, like every KLMPermissions created
						// in this class.
						KLMPermissions newKlmPermissions = new KLMPermissions(deviceTypeMap);
						newKlmPermissions.add(permList);
						userPermTable.put(_uSession.getUsername(), newKlmPermissions);
						debug.exit("klmapi", className, "getUserPermissions", "return user's group perms" + newKlmPermissions);
						return newKlmPermissions;
					}

				} catch (KLMException ke) {
					debug.exit("klmapi", className, "getUserPermissions", ke);
					throw new KLMAuthorizationException(ke.getMessageID(), ke.getTokens());
				}
			}
		} else {
			debug.exit("klmapi", className, "getUserPermissions", "return null");
			return null;
		}
	}

	/**
	 * Policy membership checks are not supported; returns false for any input.
	 */
	@Override
	public boolean isInPolicy(KLMUserSession userSession, String keyGroup, String keyStore, String keyID) throws KLMAuthorizationException {
		// not supported
		return false;
	}

	/**
	 * Same as the single-store overload: returns false for any input.
	 */
	public boolean isInPolicy(KLMUserSession userSession, String keyGroup, Collection keyStores, Collection keyIDs) throws KLMAuthorizationException {
		// not supported
		return false;
	}

	/**
	 * Reads the operation requirements XML from the classpath and replaces operationPermTable with
	 * its parsed form. The table is reset to an empty map first, so a missing resource leaves an
	 * empty, non-null table. init will not try to load it again, and every operation is then
	 * refused with CTGKM3024E.
	 */
	private void loadPermBundle() {
		debug.entry("klmapi", className, "loadPermBundle");
		String resname = "com.ibm.tklm.server.api.spi.impl.operation-perms";
		operationPermTable = new HashMap();

		// Dots become slashes, so the resource is the operation-perms.xml file in this class's
		// package directory.
		final String resName = resname.replace('.', '/') + ".xml";
		// Reading inside doPrivileged uses this class's own protection domain, so the resource can
		// be opened under a Java security manager even when the calling code lacks that
		// permission.
		InputStream is = (InputStream) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				InputStream is = null;
				Class cls = com.ibm.tklm.server.api.spi.impl.AuthorizationServiceImpl.class;
				ClassLoader loader = (cls == null) ? null : cls.getClassLoader();
				if (loader != null) {
					debug.exit("klmapi", className, "loadPermBundle", "loader is not null");
					is = loader.getResourceAsStream(resName);
				} else {
					debug.exit("klmapi", className, "loadPermBundle", "loader is  null");
					is = ClassLoader.getSystemResourceAsStream(resName);
				}
				return is;
			}
		});
		if (is != null) {
			debug.trace("klmapi", className, "loadPermBundle", "get stream not null");
			operationPermTable = parsePermTable(is);
		}

		debug.exit("klmapi", className, "loadPermBundle", "operationPermTable=" + operationPermTable);
	}

	/**
	 * Turns the XML into a map from operation name to a set of raw permission strings, then hands
	 * it to parseRawPerms. Only element children of the first operation-perms element are read. An
	 * operationExt child named "a;b" adds operations named parent+"a" and parent+"b", whose sets
	 * hold the extension's permissions plus all of the parent's. Example: operation "Op" with
	 * permission "p1" and operationExt "_R;_W" holding "p2" gives "Op"→{p1}, "Op_R"→{p1,p2} and
	 * "Op_W"→{p1,p2}.
	 */
	private HashMap parsePermTable(InputStream is) {
		debug.entry("klmapi", className, "parsePermTable");
		HashMap initMap = new HashMap();

		// creates a factory for creating DOM parser
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		try {
			// External general and parameter entities are switched off and entity references are
			// left unexpanded, so parsing the bundle does not fetch outside content. A parser that
			// rejects a feature is only traced.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			debug.trace("klmapi", className, "parsePermTable", "get exception setFeature" + e.toString());
		}
		factory.setExpandEntityReferences(false);

		// creates a DOM (Document Object Model) document builder object
		DocumentBuilder dBuilder = null;
		try {
			dBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {

			debug.trace("klmapi", className, "parsePermTable", "get exception newdocumentBuilder" + e.toString());
		}
		Document doc = null;
		try {
			doc = dBuilder.parse(is);
		} catch (Exception e) {
			debug.trace("klmapi", className, "parsePermTable", "get exception parse xml file" + e.toString());
		}

		// An xml node can be an element, attribute, text,...
		doc.getDocumentElement().normalize();
		debug.trace("klmapi", className, "parsePermTable", "Root element " + doc.getDocumentElement().getNodeName());

		// Only the first operation-perms element is used. Text and comment nodes between elements
		// are skipped by the instanceof Element tests.
		NodeList nodeList_1 = doc.getElementsByTagName("operation-perms");
		debug.trace("klmapi", className, "parsePermTable", "Information of all operations:" + nodeList_1.getLength());
		Node node = nodeList_1.item(0);
		NodeList rootList = node.getChildNodes();
		debug.trace("klmapi", className, "parsePermTable", "how many nodes are under root : " + rootList.getLength());
		for (int i = 0; i < rootList.getLength(); i++) {
			Node childNode = rootList.item(i);
			if (childNode instanceof Element) {
				debug.trace("klmapi", className, "parsePermTable", "find an element");
				debug.trace("klmapi", className, "parsePermTable", "node name:" + childNode.getNodeName());
				if (childNode.getNodeName().equals("operation")) {
					NamedNodeMap opMap = childNode.getAttributes();
					Node opName = opMap.getNamedItem("name");
					System.out.println("attr content: " + opName.getTextContent());

					String opNameString = opName.getTextContent();
					NodeList perms = childNode.getChildNodes();
					HashSet operationPermSet = new HashSet();
					// Holds one single-entry map per extended name; every name from one
					// operationExt shares the same permission set object.
					HashSet extendedSet = new HashSet();
					for (int j = 0; j < perms.getLength(); j++) {
						Node perNode = perms.item(j);
						if (perNode instanceof Element) {
							debug.trace("klmapi", className, "parsePermTable", "find a child element");
							debug.trace("klmapi", className, "parsePermTable", "node name: " + perNode.getNodeName());
							String temString = perNode.getNodeName();
							if (temString.equals("permission")) {
								debug.trace("klmapi", className, "parsePermTable", "node text content: " + perNode.getTextContent());
								operationPermSet.add(perNode.getTextContent());
							}
							if (temString.equals("operationExt")) {
								// prepend the operation name to the extended
								// name and add it back to the list
								NamedNodeMap ExtOpMap = perNode.getAttributes();
								Node ExtOpName = ExtOpMap.getNamedItem("name");
								debug.trace("klmapi", className, "parsePermTable", "extended operation name is " + ExtOpName.getTextContent());
								String oNameWithOp = ExtOpName.getTextContent();
								// the separator is ; between names
								StringTokenizer st = new StringTokenizer(oNameWithOp, ";");
								ArrayList newOpList = new ArrayList();
								while (st.hasMoreTokens()) {
									String temName = st.nextToken();
									String newTemName = opNameString + temName;
									debug.trace("klmapi", className, "parsePermTable", "get a extended op name to be " + newTemName);
									newOpList.add(newTemName);
								}
								// read the permission for this operationExt

								HashSet extPermSet = new HashSet();
								NodeList ExtPermList = perNode.getChildNodes();
								for (int k = 0; k < ExtPermList.getLength(); k++) {
									Node extNode = ExtPermList.item(k);
									if (extNode instanceof Element) {
										String tagName = extNode.getNodeName();
										debug.trace("klmapi", className, "parsePermTable", "get a child node name is " + tagName);
										if (tagName.equals("permission")) {
											String temStr2 = extNode.getTextContent();
											debug.trace("klmapi", className, "parsePermTable", "get permission name" + temStr2);
											extPermSet.add(temStr2);
										}
									}
								}
								// add the extendname and permission together
								for (int k = 0; k < newOpList.size(); k++) {
									HashMap tem = new HashMap();

									tem.put(newOpList.get(k), extPermSet);
									extendedSet.add(tem);
								}
							}
						}
					}
					// The parent entry is stored first; extended entries are merged afterwards so
					// their sets can include the parent's permissions.
					initMap.put(opNameString, operationPermSet);
					// get the extended operation and permissions add them to
					// the map
					if (!extendedSet.isEmpty()) {
						Iterator ite = extendedSet.iterator();
						while (ite.hasNext()) {
							HashMap temMap = (HashMap) ite.next();
							if (!temMap.isEmpty()) {
								debug.trace("klmapi", className, "parsePermTable", "extended op map is not empty");

								Iterator ite2 = temMap.keySet().iterator();
								while (ite2.hasNext()) {
									Object object = ite2.next();

									debug.trace("klmapi", className, "parsePermTable", "get extened op is " + object);
									HashSet temPerSet = (HashSet) temMap.get(object);
									// add all extended permission
									temPerSet.addAll(operationPermSet);
									debug.trace("klmapi", className, "parsePermTable", "after adding all from primary permission set " + temPerSet);
									// An extended name equal to a name already in the map replaces
									// that entry.
									initMap.put(object, temPerSet);
								}
							}
						}
					}

				}
			}
		}
		debug.trace("klmapi", className, "parsePermTable", "get initMap " + initMap);
		// parseRawPerms needs deviceTypeMap and deviceFamilies already loaded, since numeric ids
		// and families are resolved through them.
		HashMap secMap = parseRawPerms(initMap);
		debug.trace("klmapi", className, "parsePermTable", "get secMap " + secMap);
		debug.exit("klmapi", className, "parsePermTable");
		return secMap;
	}

	/**
	 * Converts each operation's raw permission strings into KLMPermissions. "*" adds EVERYONE and
	 * stops scanning that operation's set. A string equal to a known device type id collects that
	 * type's name. Anything else goes through getActionRole: 1, 2, 4, 8 and 16 are OR'd into one
	 * device action value, and 32 through 1024 become permissions of their own. Example: {"7",
	 * "r1", "r2"} with 7→"Foo" in family 2, r1→1 and r2→4 gives one permission with action 5 on
	 * family 2.
	 */
	private HashMap parseRawPerms(HashMap rawPerms) {
		debug.entry("klmapi", className, "parseRawPerms");
		Iterator keySet = (rawPerms.keySet()).iterator();

		HashMap result = new HashMap();

		try {
			while (keySet.hasNext()) {
				String operation = (String) keySet.next();
				HashSet pSet = (HashSet) rawPerms.get(operation);
				debug.trace("klmapi", className, "parseRawPerms", "operation=" + operation);
				debug.trace("klmapi", className, "parseRawPerms", "permission set=" + pSet);

				Iterator permList = pSet.iterator();
				ArrayList pList = new ArrayList();
				ArrayList dtList = new ArrayList();
				int curVal = 0x0;

				while (permList.hasNext()) {
					String role = (String) permList.next();

					debug.trace("klmapi", className, "parseRawPerms", "perm=" + role);
					if (role.equals("*")) {
						debug.trace("klmapi", className, "parseRawPerms", "get a * for operation " + operation);
						pList.add(KLMPermission.EVERYONE);
						break;
					}
					Integer instId = null;
					try {
						// A non-numeric string throws NumberFormatException here and is treated as
						// an action name instead.
						instId = new Integer(role);
					} catch (NumberFormatException nfe) {
						debug.trace("klmapi", className, "parseRawPerms", "Cannot convert " + role + " to an int");
					}
					// A numeric string counts as a device type only when deviceTypeMap knows the
					// id; an unknown id goes on to getActionRole.
					if ((instId != null) && (deviceTypeMap.containsKey(instId))) {
						String dType = (String) deviceTypeMap.get(instId);
						debug.trace("klmapi", className, "parseRawPerms", "using deviceTypeMap, find this family id, device family type " + dType);
						dtList.add(dType);
					} else {
						int action = getActionRole(role);
						debug.trace("klmapi", className, "parseRawPerms", "get action role=" + action);
						// Action values not listed in the switch are dropped silently.
						switch (action) {
						// device type actions are combined
						case 1:
						case 2:
						case 4:
						case 8:
						case 16: {
							curVal = curVal | action;
							break;
						}
						// non device type permissions
						case 32:
						case 64:
						case 128:
						case 256:
						case 512:
						case 1024: {
							KLMPermission kp = new KLMPermission(action);
							pList.add(kp);
							debug.trace("klmapi", className, "parseRawPerms", "add a non device type permission=" + kp);
							break;
						}
						} // end of switch
					}
				} // end of while(permList.hasNext())

				// A device type permission needs both a type and at least one action bit; types
				// without actions, or actions without types, add nothing.
				if ((dtList.isEmpty() == false) && (curVal > 0)) {
					for (int ii = 0; ii < dtList.size(); ii++) {
						KLMDeviceType dt = new KLMDeviceType();
						// The permission records only the type's base family, not its name or id,
						// which is why userHasPermission and hasPermission look operation
						// permissions up by family. Two listed types in one family give two
						// permissions for the same family.
						dt.setBaseDeviceFamily(((Integer) deviceFamilies.get((String) dtList.get(ii))).intValue());
						KLMPermission kp = new KLMPermission(curVal, dt);
						pList.add(kp);
						debug.trace("klmapi", className, "parseRawPerms", "device type permission=" + kp);
					}
				}
				// An operation whose strings produced nothing is left out, so checkPermission
				// refuses it with CTGKM3024E.
				if (pList.isEmpty() == false) {
					debug.trace("klmapi", className, "parseRawPerms", "get operation permission list: " + pList);
					KLMPermissions kPermissions = new KLMPermissions(deviceTypeMap);
					try {
						// A failure while adding is only traced, and the KLMPermissions is stored
						// with whatever it holds.
						kPermissions.add(pList);
					} catch (KLMException ke) {
						debug.trace("klmapi", className, "parseRawPerms", ke);
					} catch (Exception e) {
						e.printStackTrace();
						debug.trace("klmapi", className, "parseRawPerms", e);
					}
					result.put(operation, kPermissions);
				}
			}
		} catch (Exception e) {
			// Any other failure ends the loop and returns the operations converted so far.
			debug.trace("klmapi", className, "parseRawPerms", e);
		}
		debug.exit("klmapi", className, "parseRawPerms", "return secMap=" + result);
		return result;
	}

	/**
	 * Rebuilds userPermTable from scratch for every user with direct roles, merged with the
	 * permissions of that user's groups. Users who hold permissions only through groups are not
	 * put in the table here; getUserPermissions and loadUserRoles(String) add them on demand.
	 */
	private void loadUserRoles() throws KLMException {
		debug.entry("klmapi", className, "loadUserRoles()");
		HashMap userPermSet = new HashMap();
		userPermSet = getUserPermSet();
		debug.trace("klmapi", className, "loadUserRoles()", "user permission set =" + userPermSet);

		// Only users with direct permissions are looked up in the registry.
		HashMap groupPerms = getUserGroupsPerms(userPermSet.keySet());
		debug.trace("klmapi", className, "loadUserRoles()", "user group permission set=" + groupPerms);
		// merge groupPerms and userPerms and save them in userPermTable
		userPermTable = mergeUserPermSet(userPermSet, groupPerms);

		debug.exit("klmapi", className, "loadUserRoles()");
	}

	/**
	 * Refreshes one user's entry in userPermTable. Direct roles, merged with group roles, are used
	 * when there are any; otherwise group roles alone. With neither, the entry is removed and the
	 * user has no permissions.
	 */
	private void loadUserRoles(String userName) throws KLMException {
		debug.entry("klmapi", className, "loadUserRoles(String), username=" + userName);
		HashMap userPermSet = new HashMap();
		userPermSet = getUserPermSet(userName);
		debug.trace("klmapi", className, "loadUserRoles(String)", "user permission set =" + userPermSet);
		Set uset = new HashSet();
		uset.add(userName);
		HashMap groupPerms = getUserGroupsPerms(uset);
		debug.trace("klmapi", className, "loadUserRoles(String)", "user group permission set=" + groupPerms);
		debug.exit("klmapi", className, "loadUserRoles(String)");

		// Creates the table when the full load never ran, so a single-user refresh can still store
		// its result.
		if (userPermTable == null) {
			userPermTable = new Hashtable();
		}

		if (!userPermSet.isEmpty()) {
			// The merge covers only this user, since userPermSet holds at most this one name.
			Hashtable mergedTable = mergeUserPermSet(userPermSet, groupPerms);
			userPermTable.remove(userName);
			userPermTable.put(userName, mergedTable.get(userName));
			debug.trace("klmapi", className, "loadUserRoles(String)", "user " + userName + " permissions are reloaded " + userPermTable.get(userName));
		} else if (!groupPerms.isEmpty()) {
			// use groupPerms
			Collection perms = (Collection) groupPerms.get(userName);
			KLMPermissions newPerms = new KLMPermissions(deviceTypeMap);
			newPerms.add(perms);
			userPermTable.remove(userName);
			userPermTable.put(userName, newPerms);
			debug.trace("klmapi", className, "loadUserRoles(String)", "user" + userName + " has no permissions, user inherits group permissions " + userPermTable.get(userName));
		} else {
			// there is no user permission, remove it from perm table
			// saved before. let it be null
			debug.trace("klmapi", className, "loadUserRoles(String)", "do not find user permissions or group permissions, remove user from perm table");
			userPermTable.remove(userName);
		}

		debug.trace("klmapi", className, "loadUserRoles(String)", "after loading, user perm table =" + userPermTable);

		debug.exit("klmapi", className, "loadUserRoles(String)");
	}

	/**
	 * For each user with direct permissions, builds one KLMPermissions holding the direct
	 * permissions followed by the user's group permissions; a failing add is traced and that part
	 * skipped. Users present only in groupPerms are left out of the result.
	 */
	private Hashtable mergeUserPermSet(HashMap userPermSet, HashMap groupPerms) {
		debug.entry("klmapi", className, "mergeUserPermSet");
		Hashtable result = new Hashtable();
		Iterator it = userPermSet.keySet().iterator();
		while (it.hasNext()) {
			KLMPermissions kPerms = new KLMPermissions(deviceTypeMap);

			String name = (String) it.next();
			Collection perms = (Collection) userPermSet.get(name);
			try {
				kPerms.add(perms);
			} catch (KLMException ke) {
				debug.trace("klmapi", className, "mergeUserPermSet", ke);
			}
			Collection gperms = (Collection) groupPerms.get(name);
			if (gperms != null && gperms.size() > 0) {
				try {
					kPerms.add(gperms);
				} catch (KLMException ke) {
					debug.trace("klmapi", className, "mergeUserPermSet", ke);
				}
			}
			result.put(name, kPerms);
		}

		debug.exit("klmapi", className, "mergeUserPermSet", "return " + result);
		return result;
	}

	/**
	 * Finds each user's groups through the registry bound under the JNDI name "UserRegistry" and
	 * concatenates the permissions of each group that has any, giving user name → list of
	 * KLMPermission. A failed registry lookup returns an empty map, so callers treat every user as
	 * having no group permissions. Example: user "u" in groups g1 and g2, where only g1 holds [p],
	 * gives "u"→[p].
	 */
	private HashMap getUserGroupsPerms(Set userSet) throws KLMException {
		debug.entry("klmapi", className, "getUserGroupsPerms");
		HashMap result = new HashMap();
		UserRegistry userRegistry;
		try {
			InitialContext ic = new InitialContext();
			userRegistry = (UserRegistry) ic.lookup("UserRegistry");
		} catch (NamingException e) {
			debug.trace("klmapi", className, "getUserGroupsPerms", e);
			return new HashMap();

		}
		// The group table is read again from the config service on every call.
		HashMap groupPerms = getGroupPerms();
		Iterator it = userSet.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			debug.trace("klmapi", className, "getUserGroupsPerms", "get user id=" + name);
			List groups = null;
			try {
				// A registry failure for one user is traced, and that user is treated as having no
				// groups.
				groups = userRegistry.getGroupsForUser((String) name);
			} catch (Exception e) {
				debug.trace("klmapi", className, "getUserGroupsPerms", e);
			}
			if (groups == null || groups.isEmpty()) {
				debug.trace("klmapi", className, "getUserGroupsPerms", "can not find groups for user " + name);
			} else {
				debug.trace("klmapi", className, "getUserGroupsPerms", "get groups for user " + name + ":" + groups);
				ArrayList permList = new ArrayList();
				Iterator git = groups.iterator();
				while (git.hasNext()) {
					Object groupName = git.next();
					List perms = (List) groupPerms.get(groupName);
					if (perms != null)
						permList.addAll(perms);
				}
				// add the perm to the result
				if (!permList.isEmpty()) {
					// Users whose groups grant nothing are left out of the result.
					debug.trace("klmapi", className, "getUserGroupsPerms", "get group permission for user " + name + permList);
					result.put(name, permList);
				}

			}
		}

		debug.exit("klmapi", className, "getUserGroupsPerms");
		return result;
	}

	/**
	 * Reads role name → group names from the authorization table, inverts it to group name → role
	 * names, and converts that with parsePerms. Example: {"roleA": ["g1","g2"], "roleB": ["g1"]}
	 * becomes {"g1": ["roleA","roleB"], "g2": ["roleA"]} before conversion.
	 */
	private HashMap getGroupPerms() throws KLMException {
		debug.entry("klmapi", className, "getGroupPerms");

		HashMap userGroups = new HashMap();
		try {
			HashMap rolesByKey = listIDsOfAuthozGroup("groups");
			if (rolesByKey != null && !rolesByKey.isEmpty()) {
				Iterator it = rolesByKey.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					List users = (List) rolesByKey.get(key);
					if (users != null && !users.isEmpty()) {
						Iterator it2 = users.iterator();
						while (it2.hasNext()) {
							String property = (String) it2.next();
							List groupList = (List) userGroups.get(property);
							if (groupList != null) {
								groupList.add(key);
								userGroups.remove(property);
								userGroups.put(property, groupList);
							} else {
								groupList = new ArrayList();
								groupList.add(key);
								userGroups.put(property, groupList);
							}
						}
					}

				}
			}
		} catch (Exception e) {
			debug.trace("klmapi", className, "getGroupPerms", e);
			// Any failure while reading the table is wrapped in KLMException, so the user load
			// that called this fails with it.
			throw new KLMException(e);
		}

		HashMap groupPerms = new HashMap();
		debug.trace("klmapi", className, "getGroupPerms", "get group ids and roles: " + userGroups);
		if (userGroups != null || userGroups.isEmpty() == false) {
			groupPerms = parsePerms(userGroups);
		}

		debug.trace("klmapi", className, "getGroupPerms", "get group ids and roles: " + groupPerms);

		return groupPerms;
	}

	/**
	 * Converts key (user or group name) → role names into key → list of KLMPermission. Role names
	 * that match deviceRoles ignoring case collect device type names. Other names go through
	 * getActionRole: 1 to 16 are OR'd into one action value, and 32 to 1024 become permissions
	 * without a device type. Unlike parseRawPerms, device permissions here are bound to the type
	 * name, not the family. Example: ["OPS", "r1", "r2"] with OPS→"Foo", r1→2 and r2→8 gives one
	 * permission with action 10 on "Foo". Keys left with no permission are omitted.
	 */
	private HashMap parsePerms(HashMap rolesByKey) {
		debug.entry("klmapi", className, "parsePerms");
		Iterator keySet = (rolesByKey.keySet()).iterator();
		HashMap result = new HashMap();
		String key = null;
		while (keySet.hasNext()) {
			key = (String) keySet.next();
			debug.trace("klmapi", className, "parsePerms", "key (user id or group id)=" + key);
			ArrayList roleList = (ArrayList) rolesByKey.get(key);
			debug.trace("klmapi", className, "parsePerms", "role list =" + roleList.size());

			// To generate set of permissions that users have
			ArrayList pList = new ArrayList();
			ArrayList dtList = new ArrayList();
			int curVal = 0x0;
			for (int j = 0; j < roleList.size(); j++) {
				String role = (String) roleList.get(j);
				debug.trace("klmapi", className, "parsePerms", "role is " + role);
				// Role names are upper-cased because the deviceRoles keys were stored that way.
				if (isSupportedDeviceType(role.toUpperCase())) {
					dtList.add((String) deviceRoles.get(role.toUpperCase()));
				} else {
					// get the action flag
					int action = getActionRole(role);
					switch (action) {
					case 1:
					case 2:
					case 4:
					case 8:
					case 16: {
						curVal = curVal | action;
						break;
					}
					// non device type permissions
					case 32:
					case 64:
					case 128:
					case 256:
					case 512: {
						KLMPermission kp = new KLMPermission(action, (String) null);
						pList.add(kp);
						debug.trace("klmapi", className, "parsePerms", "device type permission=" + kp);
						break;
					}
					case 1024: {
						KLMPermission kp = new KLMPermission(action, (String) null);
						pList.add(kp);
						debug.trace("klmapi", className, "parsePerms", "device type permission=" + kp);
						break;
					}

					} // end of switch
				}
			} // end of for loop

			// Builds one permission per device type, all with the same combined action value, so
			// every device role a key holds gets every action bit that key holds. Example: roles
			// for types Foo and Bar plus action bits 1 and 4 give (5, Foo) and (5, Bar).
			if (dtList.isEmpty() == false && curVal > 0) {
				// add roles to the pList
				for (int ii = 0; ii < dtList.size(); ii++) {
					KLMPermission kp = new KLMPermission(curVal, (String) dtList.get(ii));
					pList.add(kp);
					debug.trace("klmapi", className, "parsePerms", "device type permission=" + kp);
				}
			}

			if (pList.isEmpty() == false) {
				result.put(key, pList);
			}
		} // end of while (keySet.hasNext())

		debug.exit("klmapi", className, "parsePerms");
		return result;
	}

	/**
	 * Delegates the name-to-action mapping to KLMPermission.getAction; the switches in the callers
	 * decide which results count.
	 */
	private int getActionRole(String _role) {
		return KLMPermission.getAction(_role);
	}

	/**
	 * Expects the role already upper-cased, matching the keys of deviceRoles.
	 */
	private boolean isSupportedDeviceType(String _role) {
		if (deviceRoles.containsKey(_role)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inverts the table's role → user names into user → role names and converts that with
	 * parsePerms. Example: {"roleA": ["u1","u2"], "roleB": ["u1"]} gives u1 with roleA and roleB,
	 * and u2 with roleA, before conversion. Special subjects appear as the names "EVERYONE" and
	 * "ALLAUTHENTICATED" and are converted like any user.
	 */
	private HashMap getUserPermSet() throws KLMException {
		debug.entry("klmapi", className, "getUserPermSet()");
		HashMap userPerms = new HashMap();

		HashMap userRoles = getUserRoles();
		// create a list of remote roles
		for (Iterator roleIter = (userRoles.keySet()).iterator(); roleIter.hasNext();) {
			String key = (String) roleIter.next();
			debug.trace("klmapi", className, "getUserPermSet()", "get key=" + key);
			List users = (List) userRoles.get(key);
			if (users != null && users.isEmpty() == false) {
				for (Iterator itr = users.iterator(); itr.hasNext();) {
					String userId = (String) itr.next();
					if (userPerms.get(userId) == null) {
						debug.trace("klmapi", className, "getUserPermSet()", "get a new user=" + userId);
						ArrayList roleList = new ArrayList();
						roleList.add(key);
						userPerms.put(userId, roleList);
					} else {
						debug.trace("klmapi", className, "getUserPermSet()", "user is already in the hashmap=" + userId);
						ArrayList roleList = (ArrayList) userPerms.get(userId);
						roleList.add(key);
						userPerms.remove(userId);
						userPerms.put(userId, roleList);
					}
				}
			} else {
				debug.trace("klmapi", className, "getUserPermSet()", "no user id for key" + key);
			}
		}
		debug.trace("klmapi", className, "getUserPermSet()", userPerms.toString());
		HashMap result = parsePerms(userPerms);
		debug.exit("klmapi", className, "getUserPermSet()", "after parse perms, result=" + result);
		return result;
	}

	/**
	 * Same inversion as getUserPermSet(), but keeps only entries whose name equals userName
	 * exactly, so the result has at most that one key.
	 */
	private HashMap getUserPermSet(String userName) throws KLMException {
		debug.entry("klmapi", className, "getUserPermSet(String)");
		HashMap userPerms = new HashMap();

		HashMap userRoles = getUserRoles();
		// create a list of remote roles
		for (Iterator roleIter = (userRoles.keySet()).iterator(); roleIter.hasNext();) {
			String key = (String) roleIter.next();
			debug.trace("klmapi", className, "getUserPermSet(String)", "get key=" + key);
			List users = (List) userRoles.get(key);
			if (users != null && users.isEmpty() == false) {
				for (Iterator itr = users.iterator(); itr.hasNext();) {
					String userId = (String) itr.next();
					// The comparison is case-sensitive, so a differently cased name in the table
					// does not match.
					if (userId.equals(userName)) {
						if (userPerms.get(userId) == null) {
							debug.trace("klmapi", className, "getUserPermSet(String)", "get a new user=" + userId);
							ArrayList roleList = new ArrayList();
							roleList.add(key);
							userPerms.put(userId, roleList);
						} else {
							debug.trace("klmapi", className, "getUserPermSet(String)", "user is already in the hashmap=" + userId);
							ArrayList roleList = (ArrayList) userPerms.get(userId);
							roleList.add(key);
							userPerms.remove(userId);
							userPerms.put(userId, roleList);
						}
					} else {
						debug.trace("klmapi", className, "getUserPermSet(String)", "user name " + userId + " is not " + userName);
					}
				}
			} else {
				debug.trace("klmapi", className, "getUserPermSet(String)", "no user id for key" + key);
			}
		}
		debug.trace("klmapi", className, "getUserPermSet(String)", userPerms.toString());
		HashMap result = parsePerms(userPerms);
		debug.exit("klmapi", className, "getUserPermSet(String)", "after parse perms, result=" + result);
		return result;
	}

	/**
	 * Reads the "users" lists of the authorization table; any failure is wrapped in KLMException.
	 */
	private HashMap getUserRoles() throws KLMException {
		debug.entry("klmapi", className, "getUserRoles()");
		HashMap _userRoleMap = null;
		try {
			_userRoleMap = listIDsOfAuthozGroup("users");
		} catch (Exception e) {
			debug.trace("klmapi", className, "getUserRoles()", e);
			throw new KLMException(e);
		} finally {
			debug.exit("klmapi", className, "getUserRoles()");
		}
		return _userRoleMap;
	}

	/**
	 * Reads the cell's authorization table through the config service and returns role name → list
	 * of names of the given type ("users" or "groups"). The six fixed roles from
	 * createResourceRoleMap are always present, possibly empty, and any other role found is added.
	 * Table reads run as the server subject, and the config session is discarded in the finally
	 * block on every exit from it. Returns null when the table lookup yields an empty array.
	 */
	private HashMap listIDsOfAuthozGroup(final String type) throws Exception {
		debug.entry("klmapi", className, "listIDsOfAuthozGroup(String)", new Object[] { type });
		Subject pvrSubject;
		try {
			ContextManagerFactory cmf = ContextManagerFactory.getInstance();
			pvrSubject = cmf.getServerSubject();
		} catch (WSSecurityException e) {
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", e.getMessage());
			// Without the server subject the table cannot be read as the server, so the load fails
			// with KLMException.
			throw new KLMException(e);
		}
		try {
			// get the config service
			ConfigService configService2 = ConfigServiceFactory.getConfigService();

			// When the factory has no service yet, a local one is created; if that also fails, the
			// load fails.
			if (configService2 == null) {
				// try again.
				debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "config service is null");
				// change properties
				Properties relativeNameProps = new Properties();
				relativeNameProps.setProperty("location", "local");
				try {
					configService2 = ConfigServiceFactory.createConfigService(true, relativeNameProps);
				} catch (AdminException e) {
					debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "Error connecting to WAS Admin interface locally: " + e.getMessage());
					throw new KLMException(e);
				}
			}
			final ConfigService configService = configService2;

			// create a session
			final Session session = new Session();
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "Create a new session");
			try {

			// The cell object is the root from which the authorization table is resolved.
			final ObjectName authzGrpObjName = getCellObjectName(session, configService);
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "getCellObjectName, authzGrpObjName=" + authzGrpObjName);
			configService.resolve(session, authzGrpObjName, "AuthorizationTableExt");
			// runAsSpecified executes the action as the server subject, so the config reads do not
			// depend on the identity of the caller whose permissions are being loaded.
			ObjectName[] authzTables = (ObjectName[]) ContextManagerFactory.getInstance().runAsSpecified(pvrSubject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "get Authorization table in runAsSpecified block");
					return configService.resolve(session, authzGrpObjName, "AuthorizationTableExt");
				}
			});
			if (authzTables != null && authzTables.length == 0) {
				debug.exit("klmapi", className, "listIDsOfAuthozGroup(String)", "return null");
				return null;
			}

			// Only the first authorization table found is read.
			final ObjectName authzTable = authzTables[0];
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "authzTable=" + authzTable);

			final HashMap resourceRoleMap = createResourceRoleMap();
			java.util.ArrayList authzObjects = (java.util.ArrayList) ContextManagerFactory.getInstance().runAsSpecified(pvrSubject, new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "get Authorization table in runAsSpecified block");
					return (java.util.ArrayList) configService.getAttribute(session, authzTable, "authorizations", false);
				}

			});
			// Each authorization entry links one role to its users, groups and special subjects,
			// and each entry is read in its own privileged action.
			for (int i = 0; i < authzObjects.size(); i++) {
				final ObjectName authzObject = (ObjectName) authzObjects.get(i);
				debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "Object name authz is " + authzObject.toString());
				ContextManagerFactory.getInstance().runAsSpecified(pvrSubject, new PrivilegedExceptionAction() {

					public Object run() throws Exception {
						ObjectName objRole = (ObjectName) configService.getAttribute(session, authzObject, "role", false);
						// The entry's role reference is matched against the table's roles list to
						// get a readable role name.
						String roleName = resolveRoleIDToRoleName(session, configService, authzTable, objRole);

						debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "role name is " + roleName);
						java.util.ArrayList idObjects = (java.util.ArrayList) configService.getAttribute(session, authzObject, type, false);
						debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "ids:" + idObjects.toString());

						// A role other than the six fixed ones gets a list the first time it is
						// seen.
						if (((java.util.ArrayList) resourceRoleMap.get(roleName)) == null) {
							addResourceRoleMap(roleName, resourceRoleMap);
						}
						java.util.ArrayList resourceList = (java.util.ArrayList) resourceRoleMap.get(roleName);
						if (resourceList != null) {
							for (int j = 0; j < idObjects.size(); j++) {
								final ObjectName idObj = (ObjectName) idObjects.get(j);
								String idName = (String) configService.getAttribute(session, idObj, "name", false);
								debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "Id name is " + idName);
								// Entries whose name attribute is null are skipped.
								if (idName != null) {
									resourceList.add(idName);
								}
								debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "Authorization role:  " + roleName + ".  Name:  " + idName);
							}
							// Special subjects are added as the literal names "EVERYONE" and
							// "ALLAUTHENTICATED", so later steps treat them as ordinary user or
							// group names.
							java.util.ArrayList specials = (java.util.ArrayList) configService.getAttribute(session, authzObject, "specialSubjects", false);
							for (int k = 0; k < specials.size(); k++) {
								String sDataType = ConfigServiceHelper.getConfigDataType((ObjectName) specials.get(k));
								if (sDataType.equals("EveryoneExt")) {
									resourceList.add("EVERYONE");
								} else if (sDataType.equals("AllAuthenticatedUsersExt")) {
									resourceList.add("ALLAUTHENTICATED");
								}
							}
						} else {
							debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "resource list is null ");
						}
						return null;
					}
				});
			}

			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "admin-authz.xml name is " + authzTable.getCanonicalName());
			debug.exit("klmapi", className, "listIDsOfAuthozGroup(String)", "get resource role map=" + resourceRoleMap);
			return resourceRoleMap;
			} finally {
				debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "discard session");
				// Discarding the session releases the config workspace even when a read fails or
				// the method returns early.
				configService.discard(session);
			}
		} catch (Exception e) {
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", e);
			throw e;
		}
	}

	/**
	 * Returns the first Cell object found. A query failure, including an empty result, is traced
	 * and null is returned.
	 */
	private ObjectName getCellObjectName(Session session, ConfigService configService) throws KLMException {
		debug.entry("klmapi", className, "getCellObjectName");
		ObjectName configCellObjName = null;
		ObjectName cellObjType = ConfigServiceHelper.createObjectName(null, "Cell");
		try {
			configCellObjName = configService.queryConfigObjects(session, null, cellObjType, null)[0];
		} catch (Exception e) {
			debug.trace("klmapi", className, "getCellObjectName", e);
		}
		debug.trace("klmapi", className, "getCellObjectName", "Cell ObjectName is " + configCellObjName);
		debug.exit("klmapi", className, "getCellObjectName", configCellObjName);
		return configCellObjName;
	}

	/**
	 * Seeds the map with the six fixed role names, each with an empty list, so those roles appear
	 * in the result even when they have no members.
	 */
	private HashMap createResourceRoleMap() {
		debug.entry("klmapi", className, "createResourceRoleMap");
		HashMap resourceRoleMap = new HashMap(5);
		java.util.ArrayList adminRole = new java.util.ArrayList();
		java.util.ArrayList operatorRole = new java.util.ArrayList();
		java.util.ArrayList configuratorRole = new java.util.ArrayList();
		java.util.ArrayList monitorRole = new java.util.ArrayList();
		ArrayList deployerRole = new ArrayList();
		java.util.ArrayList adminSecurityManagerRole = new java.util.ArrayList();
		resourceRoleMap.put("administrator", adminRole);
		resourceRoleMap.put("operator", operatorRole);
		resourceRoleMap.put("configurator", configuratorRole);
		resourceRoleMap.put("monitor", monitorRole);
		resourceRoleMap.put("deployer", deployerRole);
		resourceRoleMap.put("adminsecuritymanager", adminSecurityManagerRole);
		debug.exit("klmapi", className, "createResourceRoleMap", resourceRoleMap);
		return resourceRoleMap;
	}

	/**
	 * Scans the table's roles list for the object equal to objRole1 and returns its roleName
	 * attribute, or null when none matches; read failures become KLMException.
	 */
	private String resolveRoleIDToRoleName(Session session, ConfigService configService, ObjectName authzDoc, ObjectName objRole1) throws KLMException {
		debug.entry("klmapi", className, "resolveRoleIDToRoleName");

		ArrayList roles = null;
		String name = null;
		try {
			roles = (ArrayList) configService.getAttribute(session, authzDoc, "roles", false);
		} catch (Exception e) {
			debug.trace("klmapi", className, "resolveRoleIDToRoleName", e);
			throw new KLMException(e);
		}

		for (int j = 0; j < roles.size(); j++) {
			ObjectName objRole2 = (ObjectName) roles.get(j);
			if (objRole2.equals(objRole1)) {
				try {
					name = (String) configService.getAttribute(session, objRole2, "roleName", false);
				} catch (Exception e) {
					debug.trace("klmapi", className, "resolveRoleIDToRoleName", e);
					throw new KLMException(e);
				}
				break;
			}
		}
		debug.exit("klmapi", className, "resolveRoleIDToRoleName");
		return name;
	}

	/**
	 * Adds an empty member list for a role that is not one of the fixed six.
	 */
	private void addResourceRoleMap(String roleName, HashMap resourceRoleMap) {
		debug.entry("klmapi", className, "createResourceRoleMap");
		resourceRoleMap.put(roleName, new ArrayList());
		debug.exit("klmapi", className, "createResourceRoleMap");
	}

	/**
	 * Builds a session from the current security context. It reads the caller subject, or the
	 * run-as subject when there is no caller subject, inside doPrivileged. The session is
	 * privileged only if that subject equals the server subject captured in init. The user name
	 * comes from the first principal, and the expiry from a credential token when one is found.
	 */
	protected KLMUserSession getKLMUser() {
		debug.entry("klmapi", className, "getKLMUser");

		boolean isPrivileged = false;

		Subject subject = (Subject) java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
			public Object run() {
				// get the subject from WSSubject
				Subject s = null;
				try {
					s = WSSubject.getCallerSubject();

					if (s == null) {
						debug.trace("klmapi", className, "getKLMUser", "getCallerSubject returns null");
						s = WSSubject.getRunAsSubject();
						debug.trace("klmapi", className, "getKLMUser", "getRunAsSubject returns " + s);
					}
				} catch (WSSecurityException e) {
					debug.trace("klmapi", className, "getKLMUser", e);
				}
				debug.trace("klmapi", className, "getKLMUser", "get subject: " + s);
				return s;
			}
		});

		// With no server subject captured, no caller is marked privileged.
		if (privilegedSubject != null) {
			debug.trace("klmapi", className, "getKLMUser", "check if the subject is privilegedSubject");
			if (subject.equals(privilegedSubject)) {
				isPrivileged = true;
				debug.trace("klmapi", className, "getKLMUser", "subject equals privilegedSubject");
			}
		} // else do nothing.

		String user = getSubjectUser(subject);
		// get the token expiration
		long ts = getTimeStamp(subject);
		// 0 means no token expiration was found, so the session is built without one. If the
		// constructor rejects the timestamp, the plain form is used instead.
		if (ts != 0) {
			KLMUserSession userSession = null;
			try {
				userSession = new KLMUserSession(user, ts, isPrivileged);
			} catch (KLMException kme) {
				debug.trace("klmapi", className, "getKLMUser", kme);
				userSession = new KLMUserSession(user, isPrivileged);
			}
			debug.exit("klmapi", className, "getKLMUser", "return " + userSession);
			return userSession;
		}

		KLMUserSession userSession = new KLMUserSession(user, isPrivileged);
		debug.exit("klmapi", className, "getKLMUser", "return " + userSession);
		return userSession;
	}

	/**
	 * Scans private credentials for a token expiration. An authorization or authentication token
	 * stops the scan at once. A single sign-on token records its expiration and scanning goes on,
	 * so a later authorization or authentication token replaces it. Returns 0 when no token is
	 * found.
	 */
	private long getTimeStamp(Subject s) {
		debug.entry("klmapi", className, "getTimestamp");
		long rts = 0;
		Iterator it = null;
		Set set = s.getPrivateCredentials();
		if (set != null) {
			it = set.iterator();
			while (it.hasNext()) {
				Object obj = it.next();
				if (obj instanceof AuthorizationTokenImpl) {
					debug.trace("klmapi", className, "getTimestamp", "get authorization token");
					AuthorizationTokenImpl token = (AuthorizationTokenImpl) obj;
					rts = token.getExpiration();
					break;
				} else if (obj instanceof AuthenticationTokenImpl) {
					debug.trace("klmapi", className, "getTimestamp", "get authentication token");
					AuthenticationTokenImpl token = (AuthenticationTokenImpl) obj;
					rts = token.getExpiration();
					break;
				} else if (obj instanceof SingleSignonTokenImpl) {
					debug.trace("klmapi", className, "getTimestamp", "get singleSignon token");
					SingleSignonTokenImpl token = (SingleSignonTokenImpl) obj;
					rts = token.getExpiration();
					continue;
				}
			}
		}
		debug.exit("klmapi", className, "getTimestamp", "time stamp is " + Long.toString(rts));
		return rts;
	}

	/**
	 * Returns the user name of the subject's first principal, or null for a null subject; that
	 * principal is expected to be a WSPrincipalImpl.
	 */
	private String getSubjectUser(Subject s) {
		debug.entry("klmapi", className, "getSubjectUser");
		Set principals = null;
		Iterator it = null;
		WSPrincipalImpl userprincipal = null;
		String userName = null;

		if (s != null) {
			principals = s.getPrincipals();
			if (principals != null) {
				it = principals.iterator();
				if (it != null) {
					userprincipal = (WSPrincipalImpl) it.next();
					userName = userprincipal.getUserName();
				}
			}
		}
		debug.exit("klmapi", className, "getSubjectUser", "return user " + userName);

		return userName;
	}

	/**
	 * Builds the decision cache key. A device type resource contributes its resource name, so each
	 * type gets its own entry. Other resources contribute only their class name, so all resources
	 * of one class share an entry for the operation.
	 */
	private String concat(KLMOperation oper, KLMResource res) {

		if (res != null) {
			if (res instanceof KLMDeviceTypeObject) {
				return "[operation:" + oper.getName() + "]" + ((KLMDeviceTypeObject) res).getResourceName();
			} else {
				return "[operation:" + oper.getName() + "][" + res.getClass().getName() + "]";
			}
		} else {
			return "[operation:" + oper.getName() + "]";
		}
	}

	/**
	 * Reads userPermTable as currently loaded, without a reload; callers that need fresh roles
	 * reload before asking.
	 */
	private boolean isSecurityOfficer(KLMUserSession _uSession) {
		KLMPermissions klmPermissions = (KLMPermissions) userPermTable.get(_uSession.getUsername());
		// if this is a security officer, s/he has all permissions.
		if (klmPermissions != null && klmPermissions.hasPermission(KLMPermission.SecurityOfficer)) {
			return true;
		}
		return false;
	}

	/**
	 * Grants when any single permission of the user matches; the device type rules live in the
	 * one-permission overload.
	 */
	private boolean userHasPermission(KLMPermissions uPerm, KLMPermissions operPermissions, KLMResource resource) {
		debug.entry("klmapi", className, "userHasPermission(KLMPermissions, KLMPermissions, KLMResource)");
		// Test if the user has any permission that matches the operation
		// permissions for this resource

		Iterator it = uPerm.getPermissions().iterator();
		while (it.hasNext()) {
			KLMPermission tmpP = (KLMPermission) it.next();
			if (userHasPermission(tmpP, operPermissions, resource)) {
				debug.exit("klmapi", className, "userHasPermission(KLMPermissions, KLMPermissions, KLMResource)", "return true");
				return true;
			}
		}
		debug.exit("klmapi", className, "userHasPermission(KLMPermissions, KLMPermissions, KLMResource)", "return false");
		return false;
	}

	/**
	 * Matches one user permission against the operation's requirements. A permission without a
	 * device type never grants a device type resource. Actions 32, 128, 256 and 512 are checked
	 * against the operation's matching permission but refused for a KLMConfig resource; action 64
	 * needs a KLMConfig resource; 1024 grants; any other value is refused. A permission with a
	 * device type needs a device type resource of the same name. It finds the operation's
	 * permission by name, then by family, and grants when both share one of the lowest six action
	 * bits.
	 */
	private boolean userHasPermission(KLMPermission uPerm, KLMPermissions operPermissions, KLMResource resource) {
		debug.entry("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource");
		debug.trace("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "operationPermissions: " + operPermissions + " resource: " + resource);
		String deviceType = uPerm.getDeviceTypeName();
		if (deviceType == null) {
			if (resource != null && resource instanceof KLMDeviceTypeObject) {
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "return false");
				return false;
			}
			// the user permission is not bound to a device type,
			// check it against the non device type permissions of the
			// operation
			switch (uPerm.getAction()) {
			case 32:
				if (resource != null && resource instanceof KLMConfig) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
							"To access config resource, but user's permission is klmAdminDeviceType, return false");
					return false;
				}
				if (operPermissions.hasPermission(KLMPermission.AdminDeviceType)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "op has admindevice type perm,return true");
					return true;
				}
				break;
			case 64:
				// if the user has config, but still trying to map a
				// key/cert to a device, denies the request
				if (resource == null) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
							"To access non config resource, but user's permission is config, return false");
					return false;
				} else if (resource instanceof KLMConfig) {
					if (operPermissions.hasPermission(KLMPermission.Configure)) {
						debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
								"To access config resource,and user permission is config, return true");
						return true;
					}
				}
				break;
			case 128:
				if (resource != null && resource instanceof KLMConfig) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
							"To access config resource, but user's permission is backup, return false");
					return false;
				}
				if (operPermissions.hasPermission(KLMPermission.Backup)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "return true");
					return true;
				}
				break;
			case 256:
				if (resource != null && resource instanceof KLMConfig) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
							"To access config resource, but user's permission is restore, return false");
					return false;
				}
				if (operPermissions.hasPermission(KLMPermission.Restore)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "return true");
					return true;
				}
				break;
			case 512:
				if (resource != null && resource instanceof KLMConfig) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
							"To access config resource, but user's permission is audit, return false");
					return false;
				}
				if (operPermissions.hasPermission(KLMPermission.Audit)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "return true");
					return true;
				}
				break;
			case 1024:
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "return true");
				return true;
			default: {
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "By default, return false");
				return false;
			}
			} // end ofswitch
		} // else
		else {
			// this is only for users who have some device type permission
			// which
			// needs to deal with one device type for user and the other for the
			// resource
			if (resource == null || resource instanceof KLMConfig) {
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
						"Not a device type resource, but user permission is device type, return false");
				return false;
			}
			// The cast relies on the test above, which excluded null and KLMConfig resources;
			// names are compared ignoring case.
			if (deviceType.equalsIgnoreCase(((KLMDeviceTypeObject) resource).getDeviceType().getName())) {

				KLMDeviceType uptObj = new KLMDeviceType();
				uptObj.setName(deviceType);
				// get a corresponding operation permission, make sure that the
				// op
				// perm has the device role name
				KLMPermission firstOperPerm = operPermissions.getPermission(uptObj);

				// could not find the name in the operPermissions
				// use the device type family to search again in
				// operPermissions
				if (firstOperPerm == null) {
					// Operation permissions built by parseRawPerms carry a family but no name, so
					// when the lookup by name misses, the family of the user's device type is
					// tried.
					uptObj = new KLMDeviceType();
					Integer i = (Integer) deviceFamilies.get(deviceType);
					if (i == null) {
						debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
								"device family ID of user permission is not found in operation permission, return false");
						return false;
					}
					uptObj.setBaseDeviceFamily(i.intValue());
					firstOperPerm = operPermissions.getPermission(uptObj);
					if (firstOperPerm == null) {
						debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
								"operation permission is not found for the family in user permission, return false");
						return false;
					}
				}

				if (firstOperPerm == null) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
							"operation permission not found for the device type, return false");
					return false;
				}
				// check user permission
				int uAction = uPerm.getAction();
				debug.trace("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource)", "user action is " + Integer.toHexString(uAction));
				int oAction = firstOperPerm.getAction();
				debug.trace("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource)", "operation action is " + Integer.toHexString(oAction));
				int i = 1;
				// Tests bits 1, 2, 4, 8, 16 and 32; the two conditions together hold only when the
				// bit is set in both values. Example: user 5 (1|4) and operation 6 (2|4) fail on
				// bits 1 and 2 and grant on bit 4.
				for (int ii = 0; ii < 6; ii++) {
					// if the user permission has the action i,
					// the operation permission has the same action and the
					// current action is i (bit set)
					// grant the user to have the permission.
					if (((uAction & i) == (oAction & i)) && ((uAction & i) == i)) {
						debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
								"Action in user permission matches the action in operation permission, return true");
						return true;
					}
					i = i << 1;
				}
			} else {
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
						"Device type resource does not match device type of user permission, return false");
				return false;
			}
		}
		debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", "return false at the end");

		return false;
	}

	/**
	 * Builds one resource per entry of deviceTypeMap, then appends the four config resources.
	 */
	private Collection<KLMResource> getAllDeviceTypeResources() {
		debug.entry("klmapi", className, "getAllDeviceTypeResources");
		Collection deviceTypeResources = new ArrayList();
		Set deviceIdSet = deviceTypeMap.keySet();
		com.ibm.tklm.common.vobjects.KLMDeviceType dt = new KLMDeviceType();
		for (Iterator i = deviceIdSet.iterator(); i.hasNext();) {
			Integer devId = (Integer) i.next();
			String deviceName = (String) deviceTypeMap.get(devId);
			dt.setInstanceId(devId.intValue());
			dt.setName(deviceName);
			KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(dt);
			deviceTypeResources.add(kdto);
		}
		deviceTypeResources.addAll(getConfigResources());
		debug.exit("klmapi", className, "getAllDeviceTypeResources", "return all resources:" + deviceTypeResources);
		return deviceTypeResources;
	}

	/**
	 * Returns the four config types as device type resources, each with its enum ordinal as id and
	 * its upper-cased name from deviceConfigTypes.
	 */
	private Collection<KLMResource> getConfigResources() {
		debug.entry("klmapi", className, "getConfigResources");
		ArrayList list = new java.util.ArrayList();

		// add sys as dt
		KLMDeviceType dt = new KLMDeviceType();
		dt.setInstanceId(KLMDeviceType.DefaultDeviceType.SPIKE.ordinal());
		dt.setName((String) deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SPIKE.ordinal()));
		list.add(new KLMDeviceTypeObject(dt));

		// add sysc as dt
		KLMDeviceType dtc = new KLMDeviceType();
		dtc.setInstanceId(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
		dtc.setName((String) deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal()));
		list.add(new KLMDeviceTypeObject(dtc));

		// add syss as dt
		KLMDeviceType dts = new KLMDeviceType();
		dts.setInstanceId(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
		dts.setName((String) deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SSL.ordinal()));
		list.add(new KLMDeviceTypeObject(dts));

		// add syssc as dt
		KLMDeviceType dtsc = new KLMDeviceType();
		dtsc.setInstanceId(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
		dtsc.setName((String) deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal()));
		list.add(new KLMDeviceTypeObject(dtsc));

		debug.exit("klmapi", className, "getConfigResources", "return config resources:" + list);
		return list;
	}

	/**
	 * Keeps the candidates the user may use for the operation. It then adds the four config
	 * resources when the user holds Configure and the operation both needs device type permissions
	 * and carries Configure. Every candidate must be a KLMDeviceTypeObject because of the cast.
	 */
	private Collection<KLMResource> getAccessibleResources(KLMPermissions uPerm, Collection allResources, KLMPermissions opePermissions) {
		debug.entry("klmapi", className, "getAccessibleResources(KLMPermissions, Collection, KLMPermissions)");
		Collection result = new ArrayList();
		Collection uPDT = uPerm.getDeviceTypePermissions();

		Iterator it = allResources.iterator();
		while (it.hasNext()) {
			KLMDeviceTypeObject dt = (KLMDeviceTypeObject) it.next();
			KLMDeviceType devT = dt.getDeviceType();
			if (hasPermission(uPerm, opePermissions, dt)) {
				result.add(dt);
			}

		}

		if (uPerm.hasPermission(KLMPermission.Configure) && (!opePermissions.getDeviceTypePermissions().isEmpty()) && opePermissions.hasPermission(KLMPermission.Configure)) {
			result.addAll(getConfigResources());
		}

		debug.exit("klmapi", className, "getAccessibleResources(KLMPermissions, Collection, KLMPermissions)");
		return result;
	}

	/**
	 * Finds the user's permission for the resource's device type and the operation's permission
	 * for that type's family, which matches how parseRawPerms stores operation permissions. It
	 * grants when their action values share a bit.
	 */
	private boolean hasPermission(KLMPermissions uPerm, KLMPermissions opePermissions, KLMDeviceTypeObject resource) {
		debug.entry("klmapi", className, "hasPermission");
		String dtn = resource.getDeviceType().getName();
		KLMPermission kp = uPerm.getPermission(resource.getDeviceType());
		if (kp != null) {
			debug.trace("klmapi", className, "hasPermission", "get a user permission " + kp + " based on target device type " + resource.getDeviceType());
			// the operation permission is looked up by the device family of
			// the resource and compared action by action.

			KLMDeviceType dt = new KLMDeviceType();
			dt.setBaseDeviceFamily(resource.getDeviceType().getBaseDeviceFamily());
			KLMPermission op = opePermissions.getPermission(dt);

			if (op != null) {
				debug.trace("klmapi", className, "hasPermission", "get an operation permission " + op);
				int uA = kp.getAction();
				int oA = op.getAction();
				if (hasAction(uA, oA)) {
					debug.exit("klmapi", className, "hasPermission", "return true");
					return true;
				} // else return false.
				else {
					debug.trace("klmapi", className, "hasPermission", "user has no action that target operation requires");
				}

			}
		}
		debug.exit("klmapi", className, "hasPermission", "return false");
		return false;
	}

	/**
	 * True when the two action values share any of the lowest six bits. Example: 3 and 2 share bit
	 * 2, so true; 1 and 4 share none, so false.
	 */
	private boolean hasAction(int uAction, int oAction) {
		debug.entry("klmapi", className, "hasAction");
		int i = 1;
		for (int ii = 0; ii < 6; ii++) {
			// if both the user permission and the operation permission
			// have the action i (bit set), grant the user the permission.
			if (((uAction & i) == i) && ((oAction & i) == i)) {
				debug.exit("klmapi", className, "hasAction", "return true");
				return true;
			}
			i = i << 1;
		}
		debug.exit("klmapi", className, "hasAction", "return false");
		return false;
	}

	/**
	 * Collects the family ids of the operation's device type permissions and returns every known
	 * device type in those families. Config types are added when asked for and the operation
	 * carries Configure.
	 */
	private Collection<KLMResource> getResources(KLMOperation operation, boolean incConfigs) {
		debug.entry("klmapi", className, "getResources");
		Collection result = new ArrayList();
		KLMPermissions ops = (KLMPermissions) operationPermTable.get(operation.getName());
		debug.trace("klmapi", className, "getResources", "get permissions for opertion" + operation.getName() + ":" + ops);
		Collection klmPermissions = ops.getDeviceTypePermissions();
		if (klmPermissions != null) {
			ArrayList famIds = new ArrayList();
			for (Iterator i = klmPermissions.iterator(); i.hasNext();) {
				KLMPermission tmp = (KLMPermission) i.next();
				KLMDeviceType dt = tmp.getDeviceType();
				int famId = dt.getBaseDeviceFamily();
				debug.trace("klmapi", className, "getResources", "Get a device type from a permission:" + dt);
				// Negative family ids are skipped, so a permission without a family contributes no
				// resources.
				if (famId > -1) {
					famIds.add(famId);
				}

			}

			// get all the device type objects whose families are in the famIds
			result.addAll(getDeviceTypeObjects(famIds));
		}
		if (incConfigs && ops.hasPermission(KLMPermission.Configure)) {
			result.addAll(getConfigResources());
		}
		debug.exit("klmapi", className, "getResources", "return all resources for this operation:" + result + ", including config resources?" + incConfigs);
		return result;
	}

	/**
	 * Scans deviceFamilies for types whose family is in the list, and each result carries name, id
	 * and family. Repeated family ids in the list do no harm, because only membership is tested.
	 */
	private Collection<KLMDeviceTypeObject> getDeviceTypeObjects(ArrayList fams) {
		debug.entry("klmapi", className, "getDeviceTypeObjects");
		Collection result = new java.util.ArrayList();
		Iterator it = deviceFamilies.keySet().iterator();
		while (it.hasNext()) {
			String objs = (String) it.next();
			Integer famId = (Integer) deviceFamilies.get(objs);
			debug.trace("klmapi", className, "getDeviceTypeObjects", "get deviceTypeName=" + objs + ", familyId=" + famId);
			if (fams.contains(famId)) {
				KLMDeviceType dt = new KLMDeviceType();
				dt.setName(objs);
				dt.setInstanceId(getDeviceTypeId(objs));
				dt.setBaseDeviceFamily(famId.intValue());
				KLMDeviceTypeObject kdto = new KLMDeviceTypeObject(dt);
				result.add(kdto);

			}
		}
		debug.exit("klmapi", className, "getDeviceTypeObjects", "return device type resource for the specified family ids" + result);
		return result;
	}

	/**
	 * Reverse lookup in deviceTypeMap by name; returns -1 when the name is absent.
	 */
	private int getDeviceTypeId(String dtTypeName) {
		debug.entry("klmapi", className, "getDeviceTypeId");
		Iterator it = deviceTypeMap.keySet().iterator();
		while (it.hasNext()) {
			Integer deviceTypeId = (Integer) it.next();
			String value = (String) deviceTypeMap.get(deviceTypeId);
			debug.trace("klmapi", className, "getDeviceTypeId", "get device type =" + value + " device Id =" + deviceTypeId);
			// Exact, case-sensitive match against the stored spelling.
			if (value.equals(dtTypeName)) {
				debug.exit("klmapi", className, "getDeviceTypeId");
				return deviceTypeId.intValue();
			}
		}
		debug.exit("klmapi", className, "getDeviceTypeId");
		return -1;
	}

	/**
	 * Refreshes device roles first when asked, so the user's role names are matched against
	 * current device types, then refreshes this user's entry. Data store or config failures become
	 * KLMAuthorizationException with the same message id and tokens. When init never completed,
	 * the operation table is loaded here and the class marked initialised.
	 */
	private void reload(String _userName, boolean reloadDeviceRoles) throws KLMAuthorizationException {

		try {
			if (reloadDeviceRoles) {
				// only used in device related operations
				// the device roles are to be reloaded
				this.loadDeviceRoles();
			}
			loadUserRoles(_userName);
		} catch (KLMException ke) {
			throw new KLMAuthorizationException(ke.getMessageID(), ke.getTokens());
		}
		if (initialized == false) {
			loadPermBundle();
			initialized = true;
		}
	}

	/**
	 * Grants action 31, the OR of the five device type bits, on every type in deviceTypeMap;
	 * config types are not included.
	 */
	private Collection getAllDeviceTypePermissions() {
		debug.entry("klmapi", className, "getAllDeviceTypePermissions");
		// all device type actions
		int allActions = 31;
		Collection allDeviceTypes = deviceTypeMap.values();
		debug.trace("klmapi", className, "getAllDeviceTypePermissions", "get device type collections:" + allDeviceTypes);

		Collection dPermissions = new java.util.ArrayList();
		// create permission for all these device types
		for (Iterator i = allDeviceTypes.iterator(); i.hasNext();) {
			String deviceTypeName = (String) i.next();
			dPermissions.add(new KLMPermission(allActions, deviceTypeName));
		}
		debug.exit("klmapi", className, "getAllDeviceTypePermissions", "return all permissions on all device types " + dPermissions);

		return dPermissions;
	}

	// helper method to retrieve the user cache
	static Hashtable getUserCache() {
		// Returns the live static table, so changes made through it alter cached decisions
		// directly.
		return userOpPermTable;
	}

	// helper method to retrieve the user's unique ids
	static List getUserIds() {
		// Returns the live list; removing an id makes the next check for that user reload its
		// roles.
		return userUniqueId;
	}

	// records an authorization decision in the audit log
	private void audit(KLMUserSession userSession, String decision, KLMOperation klmOperation, KLMResource resource, boolean result, String msg) {
		// The resource id reads "operation name: resource name", or just the operation name when
		// there is no resource, and stays null without an operation. Refusals carry the
		// authzRuleUnauthorized reason. A recording failure is only traced, so auditing does not
		// change the decision.
		try {
			String resourceId = null;
			if (klmOperation != null) {
				resourceId = klmOperation.getName();
				if (resource != null) {
					resourceId += ": " + resource.getResourceName();
				}
			}
			Authz_Event auditEvent = new Authz_Event(this, decision, new String[] { "TKLM_RBAC" }, userSession.getUsername(), resourceId, result);
			if (msg != null) {
				auditEvent.setAuditMsg(msg);
			}
			if (!result) {
				auditEvent.setAccessDecisionReason("authzRuleUnauthorized");
			}
			audit.record(auditEvent);
		} catch (KLMException ke) {
			debug.trace("klmapi", className, "audit", ke);
		}
	}

	/**
	 * Ignores the resource and formats the permissions alone.
	 */
	private String getPermissionsInString(KLMPermissions perms, KLMResource resource) {
		// resource related information such as device type is not used
		return getPermissionsInString(perms);
	}

	/**
	 * Formats the device type permissions first, then each permission whose action is one of the
	 * listed non device values. Each entry is in brackets and entries are separated by ", ".
	 * Example: one permission on Foo and one with action 64 give "[Foo|userdevicegroup, a|b], ["
	 * plus the action string for 64 and "]". Unlisted action values are left out.
	 */
	private String getPermissionsInString(KLMPermissions perms) {
		String result = "";
		Collection dtPerms = perms.getDeviceTypePermissions();
		if (dtPerms != null && !dtPerms.isEmpty()) {
			for (Iterator it = dtPerms.iterator(); it.hasNext();) {
				KLMPermission kp = (KLMPermission) it.next();
				if (result == "") {
					result += getDeviceTypePermissionInString(kp);
				} else {
					result += ", " + getDeviceTypePermissionInString(kp);
				}
			}
		}

		Iterator it = perms.getPermissions().iterator();
		while (it.hasNext()) {
			KLMPermission kp = (KLMPermission) it.next();
			String temp = "";
			switch (kp.getAction()) {
			case 32:
				temp = "[" + KLMPermission.getActionString(32) + "]";
				break;
			case 64:
				temp = "[" + KLMPermission.getActionString(64) + "]";
				break;
			case 128:
				temp = "[" + KLMPermission.getActionString(128) + "]";
				break;
			case 256:
				temp = "[" + KLMPermission.getActionString(256) + "]";
				break;
			case 512:
				temp = "[" + KLMPermission.getActionString(512) + "]";
				break;
			case 1024:
				temp = "[" + KLMPermission.getActionString(1024) + "]";
				break;
			case 2048:
				temp = "[" + KLMPermission.getActionString(2048) + "]";
				break;
			default:
				break;
			}
			if (temp != "") {
				if (result.length() == 0)
					result += temp;
				else
					result += ", " + temp;
			}
		}
		return result;
	}

	/**
	 * Takes the type's name from the permission if set, else from deviceTypeMap by instance id,
	 * else from deviceTypeMap using the family number as the key. The result looks like
	 * "[Foo|userdevicegroup, a|b]", with the action strings joined by "|".
	 */
	private String getDeviceTypePermissionInString(KLMPermission kp) {
		debug.entry("klmapi", className, "getDeviceTypePermissionInString");
		String result = "";
		String temp2 = "";
		String temp = null;
		if (kp.getDeviceType().getName() != null) {
			temp = kp.getDeviceType().getName();
		} else if (kp.getDeviceType().getInstanceId() != -1) {
			temp = ((String) this.deviceTypeMap.get(new Integer(kp.getDeviceType().getInstanceId())));
		} else {
			temp = ((String) this.deviceTypeMap.get(new Integer(kp.getDeviceType().getBaseDeviceFamily())));
		}
		String[] actions = kp.getActionAsString(kp.getAction());
		if (actions.length == 1) {
			temp2 = actions[0];
		} else {
			temp2 = actions[0];
			for (int i = 1; i < actions.length; i++) {
				temp2 += "|" + actions[i];
			}
		}

		result = "[" + temp + "|" + "userdevicegroup" + ", " + temp2 + "]";
		debug.exit("klmapi", className, "getDeviceTypePermissionInString", kp + " after format is " + result);
		return result;
	}

	/**
	 * Formats the action strings of one permission as "[a|b]".
	 */
	private String getPermissionInString(KLMPermission kp) {
		String operations = "";
		String temp2 = "";
		String[] actions = kp.getActionAsString(kp.getAction());
		if (actions.length == 1) {
			temp2 = actions[0];
		} else {
			temp2 = actions[0];
			for (int i = 1; i < actions.length; i++) {
				temp2 += "|" + actions[i];
			}

		}
		operations = "[" + temp2 + "]";
		return operations;
	}

	/**
	 * True only when both the user and the operation hold AdminDeviceType.
	 */
	private boolean userHasAdminDevicePermission(KLMPermissions userPermissions, KLMPermissions operPermissions) {
		debug.entry("klmapi", className, "userHasAdminDevicePermission");
		boolean result = false;
		if (userPermissions.hasPermission(KLMPermission.AdminDeviceType) && operPermissions.hasPermission(KLMPermission.AdminDeviceType)) {
			result = true;
		}
		debug.exit("klmapi", className, "userHasAdminDevicePermission");
		return result;
	}

	/**
	 * Judges KMIP sessions by the kind of credential they carry. A String credential names an
	 * owner. Objects with no owner are allowed unless they are managed crypto objects outside the
	 * GENERIC family; owned objects follow KMIPPolicy, where 0 allows only the owner, 1 allows
	 * everyone and -1 refuses. A DeviceMetadata credential ties the caller to one device type: the
	 * resource must belong to that type, machine affinity may be enforced, and delete-style
	 * operations need the type's enableKMIPDelete property. Any other credential is refused with
	 * CTGKM3096E.
	 */
	private void checkKMIPPermission(final com.ibm.tklm.server.api.KMIPUserSession userSessionP, KLMOperation operationP, KLMResource resourceP) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "checkKMIPPermission");

		com.ibm.tklm.server.api.KMIPUserSession userSession = userSessionP;

		Object creds = userSession.getCreds();

		if (creds instanceof java.lang.String) {
			debug.trace("klmapi", className, "checkKMIPPermission", "this KMIP user has String cred" + creds);
			// A String credential can only be checked against a KMIP object with an owner field;
			// any other resource is refused with CTGKM3092E.
			if (!(resourceP instanceof KMIPResourceObject)) {
				throw new KLMAuthorizationException("CTGKM3092E");
			}
			debug.trace("klmapi", className, "checkKMIPPermission", "this is KMIPResource" + resourceP);

			// this is case of non-device provisioned entities (key/cert)
			// at this point we should check policy to see if we should grant
			// permission to the key/cert
			String caller = null;
			String owner = null;
			KMIPResourceObject kmipObject = (KMIPResourceObject) resourceP;
			// owner is not specified
			if (kmipObject.getOwner() == null) {
				// No owner is recorded. A managed crypto object outside the GENERIC family is
				// refused, and anything else is allowed without an audit record.
				KMIPObject kObj = kmipObject.getObject();
				if (kObj != null && kObj instanceof KLMManagedCryptoObjectBase) {
					if ((((KLMManagedCryptoObjectBase) kObj).getDeviceType()) != com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()) {
						KLMAuthorizationException ae = new KLMAuthorizationException("CTGKM3090E");
						this.audit(userSession, "denied", operationP, kmipObject, false, ae.getMessage());
						throw ae;
					}
				}
				// return on kmip objects owner is not specified.
				return;

			}

			KMIPPolicy kmipPolicy = null;
			// The policy singleton decides by operation name and object type.
			kmipPolicy = KMIPPolicy.getInstance(null);
			String operation = operationP.getName();
			debug.trace("klmapi", className, "checkKMIPPermission", "oerpation name is " + operation);

			ObjectType sType = ((KMIPResourceObject) resourceP).getObject().getObjectType();

			debug.trace("klmapi", className, "checkKMIPPermission", "target obj type is " + sType);
			// A policy value other than 0, 1 or -1 leaves the switch, and the method returns
			// normally.
			switch (kmipPolicy.getPolicy(operation, sType)) {
			case 0:
				// private policy: only the owner may access the object
				creds = userSession.getCreds();

				if (creds == null) {
					KLMAuthorizationException ae = new KLMAuthorizationException("CTGKM3089E");
					this.audit(userSession, "denied", operationP, kmipObject, false, ae.getMessage());
					throw ae;
				}
				caller = (String) creds;

				owner = kmipObject.getOwner();

				// Owner and caller strings are compared exactly, case included.
				if (caller.equals(owner)) {
					// permit operation

					this.audit(userSession, "permitted", operationP, kmipObject, true, null);
					debug.exit("klmapi", className, "checkKMIPPermission");
					return;
				} else {
					// deny operation
					KLMAuthorizationException ae = new KLMAuthorizationException("CTGKM3090E");
					this.audit(userSession, "denied", operationP, kmipObject, false, ae.getMessage());
					throw ae;
				}
			case 1:
				// public policy: permit operation
				this.audit(userSession, "permitted", operationP, kmipObject, true, null);
				debug.exit("klmapi", className, "checkKMIPPermission");
				return;
			case -1:
				// undefined policy: deny operation
				KLMAuthorizationException ae = new KLMAuthorizationException("CTGKM3091E");
				this.audit(userSession, "denied", operationP, kmipObject, false, ae.getMessage());
				throw ae;
			}

		} else {
			// this is a device metadata

			if (creds instanceof com.ibm.tklm.common.vobjects.kmip.DeviceMetadata) {
				// All four metadata values are read up front because the machine-affinity checks
				// below use the serial number, machine id and machine text.
				String typeName = ((com.ibm.tklm.common.vobjects.kmip.DeviceMetadata) creds).getDeviceGroup();
				String dsnName = ((com.ibm.tklm.common.vobjects.kmip.DeviceMetadata) creds).getDeviceSerialNumber();
				String mtyp = ((com.ibm.tklm.common.vobjects.kmip.DeviceMetadata) creds).getMachineID();
				String mtxt = ((com.ibm.tklm.common.vobjects.kmip.DeviceMetadata) creds).getMachineText();
				debug.trace("klmapi", className, "checkKMIPPermission", "device type name in device meta data cred is " + typeName);
				// The device group names the device type this session is bound to; without one the
				// call is refused with CTGKM3093E.
				if (typeName == null) {
					throw new KLMAuthorizationException("CTGKM3093E");
				}

				// lookup the device type backed by this device type name
				com.ibm.tklm.common.vobjects.KLMDeviceType dtyp = null;
				try {
					dtyp = APIUtil.getDataStore().lookupDeviceType(typeName);
					debug.trace("klmapi", className, "checkKMIPPermission", "device type gotten from device meta data is " + dtyp);
				} catch (KLMException ke) {
					// device type not found.
					debug.trace("klmapi", className, "checkKMIPPermission getLocalizedMessage", ke.getLocalizedMessage());
					// A failed lookup is refused with CTGKM3087E and audited.
					KLMAuthorizationException excep = new KLMAuthorizationException("CTGKM3087E", ke);

					// audit the permission deny result
					this.audit(userSession, "denied", operationP, (KLMResource) resourceP, false, excep.getMessage());
					throw excep;
				}
				if (dtyp == null) {
					throw new KLMAuthorizationException("CTGKM3020E", new Object[] { typeName });
				}

				// if resource is device does resource match created device
				if (resourceP != null && resourceP instanceof KMIPResourceObject) {
					// An existing KMIP object must belong to the session's device type. A device
					// type of -1 on the object is read as the GENERIC family ordinal before it is
					// compared with the session type's instance id.
					KMIPObject resObject = ((KMIPResourceObject) resourceP).getObject();
					if (resObject != null && resObject instanceof KLMManagedCryptoObjectBase) {
						debug.trace("klmapi", className, "checkKMIPPermission", "resource is a KLMManagedCryptoObjectBase " + resObject);
						int deviceID = ((KLMManagedCryptoObjectBase) resObject).getDeviceType();
						if (deviceID == -1) {
							deviceID = com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
						}
						if (deviceID != dtyp.getInstanceId()) {
							throw new KLMAuthorizationException("CTGKM3095E");
						}
						// if resource type is ds5k
						// and machineAffinity is set
						// get the relationship (if any) for this machine +
						// resource
						// if a pending relationship exist then need to
						// reject call to throw/rewrap key
						int devType = dtyp.getBaseDeviceFamily();
						// Machine affinity applies only when the session type's base family equals
						// the ordinal of the DefaultDeviceType constant compared here.
						if (devType == com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
							// become a privileged user
							// get the machine affinity setting

							String machAffinity = null;
							final String affinityProp = "device.enableMachineAffinity";
							java.util.Properties props = null;
							final int famDevType = devType;

							try {
								if (devService == null) {
									devService = ServiceFactory.getDeviceService();
								}
								// The device type attributes are read as the server subject, so
								// the KMIP caller's own rights do not limit the lookup; failures
								// are refused with CTGKM3096E.
								props = (java.util.Properties) ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, new PrivilegedExceptionAction() {
									public Object run() throws Exception {
										return devService.getDeviceTypeAttributes(null, famDevType);
									}
								});
								if (props != null) {
									machAffinity = props.getProperty(affinityProp);
								}
								debug.trace("klmapi", className, "checkKMIPPermission", "machAffinity = " + machAffinity);

							} catch (KLMException ke) {
								debug.trace("klmapi", className, "checkKMIPPermission", "could not get the device properties..." + dsnName);
								throw new KLMAuthorizationException("CTGKM3096E");
							} catch (PrivilegedActionException pae) {
								debug.trace("klmapi", className, "checkKMIPPermission", "could not get the device properties..." + dsnName);
								KLMAuthorizationException exception = new KLMAuthorizationException("CTGKM3096E", pae);

								throw exception;

							}
							// The checks run only when device.enableMachineAffinity is "true" in
							// any case; a missing property or any other value skips them.
							if ("true".equalsIgnoreCase(machAffinity)) {
								// user has set machine affinity so check to
								// see
								// if there is a relationship for this
								// resource and the machine

								final String dsnRef = dsnName;
								KLMDevice dev = null;
								try {
									// Finds the device by the serial number from the metadata,
									// again as the server subject.
									dev = (KLMDevice) ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, new PrivilegedExceptionAction() {
										public Object run() throws Exception {
											return devService.getDeviceEntry(null, dsnRef);
										}
									});
								} catch (PrivilegedActionException pae) {
									debug.trace("klmapi", className, "checkKMIPPermission", "could not locate device..." + dsnName);
									throw new KLMAuthorizationException("CTGKM3096E", pae);
								}
								final KLMDevice deviceRef = dev;
								try {
									if (machService == null) {
										machService = ServiceFactory.getMachineIdentityService();
									}
									final String machineIDF = mtyp;
									final String machineTextF = mtxt;
									// A pending relationship between this device and the calling
									// machine is refused with CTGKM1430E. Otherwise the machine
									// must have affinity with the device, or CTGKM1436E names the
									// serial number and machine id.
									boolean result = ((Boolean) ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, new PrivilegedExceptionAction() {
										public Object run() throws Exception {
											return machService.isRelationshipPending(null, deviceRef.getDeviceUuid(), machineIDF, machineTextF);

										}
									})).booleanValue();

									debug.trace("klmapi", className, "checkKMIPPermission", "isRelationshipPending = " + result);
									if (result) {
										// relationship is pending
										throw new KLMAuthorizationException("CTGKM1430E");
									}

									result = ((Boolean) ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, new PrivilegedExceptionAction() {
										public Object run() throws Exception {
											return machService.isMachineAffinity(null, deviceRef.getDeviceUuid(), machineIDF, machineTextF);

										}
									})).booleanValue();

									debug.trace("klmapi", className, "checkKMIPPermission", "isMachineAffinity = " + result);

									if (!result) {
										// no machine affinity
										throw new KLMAuthorizationException("CTGKM1436E", new Object[] { dsnName, mtyp });
									}

								} catch (KLMException ke) {

									// Authorization exceptions raised above reach the caller
									// unchanged; other KLMExceptions are wrapped, so the caller
									// always sees KLMAuthorizationException.
									Throwable causeEx = (Exception) ke;
									debug.trace("klmapi", className, "checkKMIPPermission", causeEx);
									if (!(causeEx instanceof KLMAuthorizationException)) {
										causeEx = new KLMAuthorizationException(causeEx);
									}

									throw (KLMAuthorizationException) causeEx;
								} catch (PrivilegedActionException pae) {

									// runAsSpecified wraps checked failures of the action. The
									// inner exception is unwrapped, and wrapped again only when it
									// is not already an authorization exception.
									Exception causeEx = pae.getException();
									debug.trace("klmapi", className, "checkKMIPPermission", causeEx);
									if (!(causeEx instanceof KLMAuthorizationException)) {
										causeEx = new KLMAuthorizationException(causeEx);
									}

									throw (KLMAuthorizationException) causeEx;
								}
							}

						}
					}
				} else if (resourceP != null && resourceP instanceof KLMDeviceTypeObject) {
					// this is a call for creating a new key/cert
					// verify that device type ids are same
					KLMDeviceTypeObject dtobj = (KLMDeviceTypeObject) resourceP;
					// A device type resource, used when creating a key or certificate, is resolved
					// by instance id when that is not negative and otherwise by name. It must be
					// the same type as the session's, or CTGKM3095E is thrown.
					KLMDeviceType dt = dtobj.getDeviceType();
					String dname = dt.getName(); // may be an KLM* name
					int did = dt.getInstanceId();
					com.ibm.tklm.common.vobjects.KLMDeviceType ddt = null;
					if (did >= 0) {
						// may be an actual devicetype
						try {
							ddt = (com.ibm.tklm.common.vobjects.KLMDeviceType) APIUtil.getDataStore().lookupDeviceType(did);
							debug.trace("klmapi", className, "checkKMIPPermission", "device type gotten from KLMResource is " + ddt);
						} catch (KLMException ke) {
							// device type not found.
							debug.trace("klmapi", className, "checkKMIPPermission getLocalizedMessage", ke.getLocalizedMessage());
							KLMAuthorizationException excep = new KLMAuthorizationException("CTGKM3087E", ke);

							// audit the permission deny result
							this.audit(userSession, "denied", operationP, (KLMResource) resourceP, false, excep.getMessage());
							throw excep;
						}
					} else {
						// must have dname as an real device type name
						if (did < 0 && dname != null) {
							try {
								ddt = (com.ibm.tklm.common.vobjects.KLMDeviceType) APIUtil.getDataStore().lookupDeviceType(dname);
								debug.trace("klmapi", className, "checkKMIPPermission", "device type gotten from KLMResource is " + ddt);
							} catch (KLMException ke) {
								// device type not found.
								debug.trace("klmapi", className, "checkKMIPPermission getLocalizedMessage", ke.getLocalizedMessage());
								KLMAuthorizationException excep = new KLMAuthorizationException("CTGKM3087E", ke);

								// audit the permission deny result
								this.audit(userSession, "denied", operationP, (KLMResource) resourceP, false, excep.getMessage());
								throw excep;
							}
						} else {
							KLMAuthorizationException excep = new KLMAuthorizationException("CTGKM3094E");

							// audit the permission deny result
							this.audit(userSession, "denied", operationP, (KLMResource) resourceP, false, excep.getMessage());
							throw excep;
						}
					}
					if (ddt == null) {
						// could not find device type.
						throw new KLMAuthorizationException("CTGKM3020E", new Object[] { typeName });
					}
					if ((ddt.getInstanceId()) != (dtyp.getInstanceId())) {
						throw new KLMAuthorizationException("CTGKM3095E");
					}
				}
				if (operationP == KLMOperation.Certificate_Delete || operationP == KLMOperation.Device_Delete || operationP == KLMOperation.Group_Delete || operationP == KLMOperation.DeviceMachine_Delete
						|| operationP == KLMOperation.Group_DeleteEntry || operationP == KLMOperation.Key_Delete || operationP == KLMOperation.Machine_Delete
						|| operationP == KLMOperation.RollOverLTO_Delete || operationP == KLMOperation.RollOverTS3592_Delete || operationP == KLMOperation.KMIP_Destroy
						|| operationP == KLMOperation.KMIP_DeleteAttribute) {
					// check the device type for delete capability
					boolean deletable = false;
					// Delete-style operations pass only when the session's device type has the
					// extended property enableKMIPDelete set to "true" in any case; otherwise
					// CTGKM3087E is thrown and audited. Operations not in that list fall through
					// and are allowed.
					String deleteStr = dtyp.getExtendedProperties().getProperty("enableKMIPDelete");
					if ("true".equalsIgnoreCase(deleteStr)) {
						deletable = true;
					}
					if (deletable) {
						debug.exit("klmapi", className, "checkKMIPPermission", "allowed to delete the object");
						return;
					} else {
						KLMAuthorizationException exception = new KLMAuthorizationException("CTGKM3087E");
						this.audit(userSession, "denied", operationP, (KLMResource) resourceP, false, exception.getMessage());
						throw exception;
					}
				}
			} else {
				// not string or DevMetadata
				throw new KLMAuthorizationException("CTGKM3096E");
			}
		}
		// Reaching the end means no check refused, so the call is allowed.
		debug.exit("klmapi", className, "checkKMIPPermission");
	}

	/**
	 * Decides requests on the UNKNOWN, CONFLICTED and UNSET placeholder types; it returns true to
	 * permit and throws to refuse, and never returns false. Security officers pass, and deletes
	 * are refused for everyone else. A Configure holder passes for operations whose names start
	 * with "Key" or "Cert". The remaining operations are judged by action bits the user holds on
	 * three default device types, and anything not matched is refused with CTGKM3097E.
	 */
	private boolean checkPermissionForInternalType(KLMUserSession userSessionP, KLMOperation operationP, KLMDeviceTypeObject reDTObjP) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "checkPermissionForInternalType");
		// Fetched first because it reloads the user's roles on the first call for the unique id,
		// which the officer test then relies on.
		KLMPermissions klmPermissions = this.getUserPermissions(userSessionP);

		// if this is a security officer, s/he has all permissions.
		if (this.isSecurityOfficer(userSessionP)) {
			this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
			debug.exit("klmapi", className, "checkPermissionForInternalType");
			return true;
		}
		if (operationP.equals(KLMOperation.Certificate_Delete) || operationP.equals(KLMOperation.Key_Delete) || operationP.equals(KLMOperation.Device_Delete)) {
			// The refusal message names the action string for 1024 as the requirement.
			String errorActionStr = "[" + KLMPermission.getActionString(1024) + "]";
			KLMAuthorizationException kpe = null;
			kpe = new KLMAuthorizationException("CTGKM3022E", new Object[] { userSessionP.getUsername(), errorActionStr });
			this.audit(userSessionP, "denied", operationP, reDTObjP, false, kpe.getMessage());
			debug.exit("klmapi", className, "checkPermissionForInternalType");
			throw kpe;
		}
		if (klmPermissions != null) {
			// check if the caller has configuration permission.
			if (klmPermissions.hasPermission(KLMPermission.Configure)) {
				// The Configure rule works by name prefix, so every operation whose name starts
				// with "Key" or "Cert" is allowed for a Configure holder.
				if (operationP.getName().startsWith("Key") || operationP.getName().startsWith("Cert")) {
					this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			}
			// Name-only lookups: kp, kp2 and kp3 are the user's permissions on the first, second
			// and third default types, and each may be null.
			KLMDeviceType ktp = new KLMDeviceType();
			ktp.setName(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName());
			KLMPermission kp = klmPermissions.getPermission(ktp);
			ktp = new KLMDeviceType();
			ktp.setName(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName());
			KLMPermission kp2 = klmPermissions.getPermission(ktp);
			ktp = new KLMDeviceType();
			ktp.setName(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName());
			KLMPermission kp3 = klmPermissions.getPermission(ktp);
			// access is permitted only when the user has the action bit on
			// DS8K or TS3592 (LTO or TS3592 for devices)
			if (operationP.equals(KLMOperation.Certificate_Export) || operationP.equals(KLMOperation.Key_Export)) {
				// For keys and certificates, export needs bit 16, listing bit 1 and updating bit
				// 4, held on the first or third type. Example: kp with action 17 (16|1) passes
				// export and list but not update.
				if ((kp != null && (((kp.getAction()) & 16) == 16)
						|| ((kp3 != null && (((kp3.getAction()) & 16) == 16))))) {
					this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			} else if (operationP.equals(KLMOperation.Certificate_List) || operationP.equals(KLMOperation.Key_List)) {
				if ((kp != null && (((kp.getAction()) & 1) == 1))
						|| ((kp3 != null && (((kp3.getAction()) & 1) == 1)))) {
					this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			} else if (operationP.equals(KLMOperation.Certificate_Update) || operationP.equals(KLMOperation.Key_Update)) {
				if ((kp != null && (((kp.getAction()) & 4) == 4))
						|| ((kp3 != null && (((kp3.getAction()) & 4) == 4)))) {
					this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			} else if (operationP.equals(KLMOperation.Device_List)) {
				// Device list and update use the second or third type instead, with bits 1 and 4.
				if ((kp2 != null && (((kp2.getAction()) & 1) == 1))
						|| ((kp3 != null && (((kp3.getAction()) & 1) == 1)))) {
					this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			} else if (operationP.equals(KLMOperation.Device_Update)) {
				if ((kp2 != null && (((kp2.getAction()) & 4) == 4))
						|| ((kp3 != null && (((kp3.getAction()) & 4) == 4)))) {
					this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			} else if (operationP.equals(KLMOperation.DeviceType__InternalLookup)) {
				// Internal lookups are allowed for any user with permissions and are not audited.
				return true;
			} else if (operationP.equals(KLMOperation.KMIP_Put)) {
				// KMIP_Put is allowed for any user who has any permissions at all.
				this.audit(userSessionP, "permitted", operationP, reDTObjP, true, null);
				debug.exit("klmapi", className, "checkPermissionForInternalType");
				return true;
			}

		}

		// only if none of results is satisfied.
		KLMAuthorizationException kpe = null;
		// Reached by users with no permissions, and by operations or bit sets that none of the
		// rules above accept.
		kpe = new KLMAuthorizationException("CTGKM3097E");

		// audit the permission deny result
		this.audit(userSessionP, "denied", operationP, reDTObjP, false, kpe.getMessage());
		throw kpe;
	}
}
