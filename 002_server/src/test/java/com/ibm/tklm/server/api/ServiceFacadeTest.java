/*
 * Runs the service facades from ServiceFactory against a program that is started once for the
 * whole class, so every test shares the same data store and users file. Most tests act as the
 * admin session: they create keys, certificates, groups or devices in defaultKeyStore under the
 * GENERIC device type and read them back, using names that differ from test to test so they do not
 * collide. The permission tests add users with chosen groups to the users file and expect
 * KLMAuthorizationException with a given message id.
 */
package com.ibm.tklm.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.ObtainLeaseResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.server.ServerStartListener;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service jobs through the ServiceFactory facades on a started program.
 */
public class ServiceFacadeTest {

	private static final String USAGE = "GENERIC";
	private static KLMUserSession admin;

	@BeforeClass
	public static void start() throws Exception {
		// Must run before any facade call; the admin session is made only after the start.
		ServerStartListener.start();
		admin = new KLMUserSession("SKLMAdmin", false);
	}

	/**
	 * The key store is named and nothing else is set; every key and certificate in these tests
	 * goes to defaultKeyStore.
	 */
	private static KLMKeyStore keyStore() {
		KLMKeyStore ks = new KLMKeyStore();
		ks.setKeyStoreName("defaultKeyStore");
		return ks;
	}

	/** A user of the users file with these groups (roles); the facades take its session without a sign-in. */
	private static KLMUserSession user(String name, String groups) throws Exception {
		// The file is opened in append mode, so each call adds one line and earlier users stay.
		try (FileWriter users = new FileWriter(new File(System.getProperty("tklm.root"), "config/users.properties"), true)) {
			users.write("\n" + name + "=salt:hash:" + groups + "\n");
		}
		return new KLMUserSession(name, false);
	}

	private static String generateKey(String prefix) throws Exception {
		// Asks for one key with the given prefix and returns its alias, the first entry of the
		// successful alias list.
		return ServiceFactory.getKeyOperationService().generateKeys(admin, USAGE, null, prefix, 1, keyStore()).getSuccessfulAliasList().get(0);
	}

	@Test
	public void keyIsGeneratedAndFoundByAlias() throws Exception {
		String alias = generateKey("sfa");
		KLMKey template = new KLMKey();
		template.setAlias(alias);
		// A KLMKey with only the alias set serves as the search template, so exactly one match is
		// expected.
		Collection found = ServiceFactory.getKeyOperationService().searchKeys(admin, template);
		assertEquals(1, found.size());
		assertEquals(alias, ((KLMKey) found.iterator().next()).getAlias());
	}

	@Test
	public void selfSignedCertificateIsCreatedAndExported() throws Exception {
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		service.generateSelfSignedCertificate(admin, USAGE, "sfcert", "sfcert", "test", "org", "here", "state", null, "US", 365, keyStore(), "RSA");
		KLMCertificate cert = service.searchCertificate(admin, "sfcert", keyStore());
		assertNotNull(cert);
		File file = new File(System.getProperty("tklm.root"), "sfcert.pem");
		// Any earlier export is removed first, so the length check sees only the file written by
		// this run.
		file.delete();
		service.exportCertificate(admin, file.getPath(), "base64", cert.getUUID());
		assertTrue(file.length() > 0);
	}

	@Test
	public void certificateDestroyDateAloneIsUpdated() throws Exception {
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		service.generateSelfSignedCertificate(admin, USAGE, "sfdates", "sfdates", "test", "org", "here", "state", null, "US", 365, keyStore(), "RSA");
		KLMCertificate cert = service.searchCertificate(admin, "sfdates", keyStore());
		KLMCertificate update = new KLMCertificate();
		// The destroy date is one day, 86400000 ms, after the deactivation date, and it is the
		// only field set on the update object.
		update.setDestroyDate(new Date(cert.getDeactivationDate().getTime() + 86400000L));
		service.updateCertificate(admin, cert.getUUID(), update);
		assertNotNull(service.searchCertificate(admin, "sfdates", keyStore()).getDestroyDate());
	}

	@Test
	public void keyGroupIsCreatedWithAKey() throws Exception {
		KLMKeyGroup group = new KLMKeyGroup();
		group.setGroupName("sfgroup");
		// The group takes the instance id of the GENERIC device type, looked up by that name.
		group.setDeviceType(ServiceFactory.getDeviceService().lookupDeviceType(admin, USAGE).getInstanceId());
		GroupService groups = ServiceFactory.getGroupService();
		groups.createGroup(admin, group);
		KLMKey key = new KLMKey();
		key.setAlias(generateKey("sfg"));
		key.setKeyStoreName("defaultKeyStore");
		// A bare object carrying only the group name is enough for addGroupEntry and getGroup to
		// find the group.
		KLMKeyGroup named = new KLMKeyGroup();
		named.setGroupName("sfgroup");
		groups.addGroupEntry(admin, key, named);
		assertEquals(1, ((KLMKeyGroup) groups.getGroup(admin, named)).getKeyCount());
	}

	@Test
	public void deviceIsAddedToADeviceType() throws Exception {
		DeviceService devices = ServiceFactory.getDeviceService();
		// Empty name and value arrays add the device with no extra attributes.
		assertTrue(devices.addDevice(admin, "SF0000000001", USAGE, new String[0], new Object[0]));
		boolean found = false;
		for (KLMDevice device : devices.listDevices(admin, USAGE)) {
			// With |=, found stays true once any listed device has this serial number.
			found |= "SF0000000001".equals(device.getSerialNumber());
		}
		assertTrue(found);
	}

	@Test
	public void userWithoutPermissionIsDenied() throws Exception {
		try {
			// The tests never write sfnobody to the users file, so this session has no role;
			// CTGKM3023E is the id expected for this denial.
			ServiceFactory.getKeyOperationService().generateKeys(new KLMUserSession("sfnobody", false), USAGE, null, "sfd", 1, keyStore());
			fail("a user without the permission created a key");
		} catch (KLMAuthorizationException expected) {
			assertEquals("CTGKM3023E", expected.getMessageID());
		}
	}

	@Test
	public void certificateSearchByFilterIsForCallersOfEveryDeviceType() throws Exception {
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		service.generateSelfSignedCertificate(admin, USAGE, "sffilter", "sffilter", "test", "org", "here", "state", null, "US", 365, keyStore(), "RSA");
		// An empty filter spans every device type, which the admin may search.
		assertFalse(service.searchByFilter(admin, new TklmSearchParameters()).isEmpty());
		try {
			service.searchByFilter(user("sfviewer", "klmView,GENERIC"), new TklmSearchParameters());
			fail("a viewer of one device type listed the certificates of all");
		} catch (KLMAuthorizationException expected) {
			assertEquals("CTGKM3025E", expected.getMessageID());
		}
	}

	@Test
	public void deviceTypeOperationWithoutADeviceTypeIsDeniedButConfigTypesStayListable() throws Exception {
		CertificateOperationService service = ServiceFactory.getCertOperationService();
		try {
			// An empty certificate names no device type, so the count spans all of them and a
			// viewer limited to GENERIC is refused.
			service.countDevicesReferencingCert(user("sfcounter", "klmView,GENERIC"), new KLMCertificate());
			fail("a viewer of one device type counted the references of all");
		} catch (KLMAuthorizationException expected) {
			assertEquals("CTGKM3025E", expected.getMessageID());
		}
		KLMCertificate ssl = new KLMCertificate();
		// A user with only klmConfigure still gets a result once the template names the SSL device
		// type.
		ssl.setDeviceTypes(new ArrayList<Integer>(Arrays.asList(ServiceFactory.getDeviceService().lookupDeviceType(admin, "SSL").getInstanceId())));
		assertNotNull(service.searchCertificates(user("sfconfig", "klmConfigure"), ssl));
	}

	@Test
	public void obtainLeaseGivesTheStoredLeaseTime() throws Exception {
		String alias = generateKey("sfl");
		KLMKey template = new KLMKey();
		template.setAlias(alias);
		String uuid = ((KLMKey) ServiceFactory.getKeyOperationService().searchKeys(admin, template).iterator().next()).getUUID();
		// the server sets Lease Time, a client may not: store it as the server does
		APIUtil.getKMIPDataStore().addAttribute(ObjectType.ObjectTypes.SYMMETRIC_KEY, uuid, new LeaseTime(600));
		KMIPService kmip = ServiceFactory.getKMIPService();
		// the answer has no getter: read its lease time field
		Field leaseTime = ObtainLeaseResponse.class.getDeclaredField("leaseTime");
		// setAccessible lets the read below get past Java's access checks on this field.
		leaseTime.setAccessible(true);
		// 600 was stored above, so obtainLease must answer with that stored value.
		assertEquals(600, leaseTime.getInt(kmip.obtainLease(uuid, admin)));
	}
}
