/*
 * Drives the certificate REST endpoints: self-signed creation, attribute updates, export of
 * private keys and certificates to files, deletion and re-import, certificate requests, KMIP
 * attribute edits, rollover scheduling and the truststore listing. createCertificate creates a
 * certificate and returns its uuid by matching UUID against the alias-filtered listing. Files are
 * written under the directory named by the tklm.root system property. file deletes any earlier
 * copy first, so a nonzero length afterwards shows that the current call wrote the file.
 */
package com.ibm.tklm.server.api.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Certificates, their KMIP attributes and rollover schedules, and the trusted list.
 */
public class CertificateRestTest extends RestTestBase {

	/**
	 * Matches the prefix followed by 36 hex digits and hyphens, the length of a textual UUID.
	 */
	static final String UUID = "CERTIFICATE-[0-9a-f-]{36}";

	/**
	 * Creates a self-signed RSA certificate valid for 365 days. It returns the first certificate
	 * uuid in the listing for that alias, and find fails the test if there is none.
	 */
	static String createCertificate(String alias, String usage) throws Exception {
		ok(call("POST", "v1/certificates", body("type", "selfsigned", "alias", alias, "cn", alias, "usage", usage, "validity", "365", "algorithm", "RSA",
				"o", "test", "country", "US")));
		return find(UUID, ok(call("GET", "v1/certificates?alias=" + alias, null)));
	}

	static File file(String name) {
		File file = new File(System.getProperty("tklm.root"), name);
		// The result of the delete is ignored, so a file that does not exist yet is fine.
		file.delete();
		return file;
	}

	@Test
	public void certificateIsCreatedUpdatedExportedDeletedAndImported() throws Exception {
		String uuid = createCertificate("rcself", "GENERIC");
		// Attributes are passed as a single "name value" string.
		ok(call("PUT", "v1/certificates", body("uuid", uuid, "attributes", "information updated")));
		assertTrue(ok(call("GET", "v1/certificates?uuid=" + uuid, null)).contains("updated"));
		// Trusted is set to y and then a different attribute is updated. The later check requires
		// trusted to still read "1", so an unrelated update must not reset it.
		ok(call("PUT", "v1/certificates", body("uuid", uuid, "attributes", "trusted y")));
		ok(call("PUT", "v1/certificates", body("uuid", uuid, "attributes", "information later")));
		find("\"trusted\":\"1\"", ok(call("GET", "v1/certificates?alias=rcself", null)));
		File key = file("rcself.p12");
		// Exports the private key by alias into a password-protected file.
		ok(call("PUT", "v1/keys/export", body("type", "privatekey", "alias", "rcself", "fileName", key.getPath(), "password", "Rc-self-pass1")));
		assertTrue(key.length() > 0);
		File file = file("rcself.pem");
		ok(call("PUT", "v1/certificates/export", body("uuid", uuid, "fileName", file.getPath(), "format", "base64")));
		assertTrue(file.length() > 0);
		// The certificate is deleted by its alias in the path, but the listing is then checked for
		// the uuid.
		ok(call("DELETE", "v1/certificates/rcself", null));
		assertFalse(ok(call("GET", "v1/certificates", null)).contains(uuid));
		// The base64 file exported above is imported again under a new alias.
		ok(call("POST", "v1/certificates/import", body("alias", "rcimport", "fileName", file.getPath(), "format", "base64", "usage", "GENERIC")));
		ok(call("GET", "v1/trustStoreCertificates", null));
	}

	@Test
	public void ecdsaCertificateKeyIsExported() throws Exception {
		// The usage SSLSERVER in the next request refers to the device group created here.
		ok(call("POST", "v1/deviceGroups/SSLSERVER", body("deviceFamily", "GENERIC")));
		ok(call("POST", "v1/certificates", body("type", "selfsigned", "alias", "rcec", "cn", "rcec", "usage", "SSLSERVER", "validity", "365", "algorithm", "ECDSA")));
		File key = file("rcec.p12");
		ok(call("PUT", "v1/keys/export", body("type", "privatekey", "alias", "rcec", "fileName", key.getPath(), "password", "Rc-self-pass1")));
		assertTrue(key.length() > 0);
	}

	@Test
	public void certificateRequestIsWritten() throws Exception {
		File file = file("rcreq.csr");
		ok(call("POST", "v1/certificates", body("type", "certreq", "alias", "rcreq", "cn", "rcreq", "usage", "GENERIC", "validity", "365", "algorithm", "RSA",
				"country", "US", "fileName", file.getPath())));
		assertTrue(file.length() > 0);
		// The subject name is built from cn and country only, in the order CN, C.
		find("\"subjectName\":\"CN=rcreq, C=US\"", ok(call("GET", "v1/certificates?alias=rcreq", null)));
	}

	@Test
	public void certificateIsListedWithoutUsageWithPrivateKeySubjectAndIssuer() throws Exception {
		// Created with usage SSL. The unfiltered listing, with no usage given, must still include
		// it.
		String uuid = createCertificate("rclist", "SSL");
		assertTrue(ok(call("GET", "v1/certificates", null)).contains(uuid));
		String listed = ok(call("GET", "v1/certificates?alias=rclist", null));
		// A self-signed certificate has the same issuer and subject, each in the order CN, O, C,
		// listed issuer first.
		find("\"issuerName\":\"CN=rclist, O=test, C=US\",\"subjectName\":\"CN=rclist, O=test, C=US\"", listed);
		find("\"hasPrivateKey\":\"true", listed);
		// The serial number is listed as a quoted string of decimal digits.
		find("\"serialNumber\":\"[0-9]+\"", listed);
	}

	@Test
	public void kmipAttributeIsAddedUpdatedAndDeleted() throws Exception {
		String uuid = createCertificate("rcattr", "GENERIC");
		ok(call("PUT", "v1/certificateAttributes", body("uuid", uuid, "operation", "add", "attrName", "CONTACT_INFORMATION", "attrValue", "VALUE first")));
		// Update replaces the value written by add, so only "second" is expected afterwards.
		ok(call("PUT", "v1/certificateAttributes", body("uuid", uuid, "operation", "update", "attrName", "CONTACT_INFORMATION", "attrValue", "VALUE second")));
		assertTrue(ok(call("GET", "v1/certificates?uuid=" + uuid, null)).contains("second"));
		ok(call("PUT", "v1/certificateAttributes", body("uuid", uuid, "operation", "delete", "attrName", "CONTACT_INFORMATION")));
	}

	@Test
	public void certificateRolloverIsScheduledListedAndDeleted() throws Exception {
		createCertificate("rcroll", "TS3592");
		ok(call("POST", "v1/certificates/rollover", body("usage", "TS3592", "alias", "rcroll", "certDefaultType", "1", "effectiveDate", "2099-01-01")));
		// Eight hex digits plus 27 more characters make 36. The first such match in the rollover
		// listing is taken as the schedule id to delete.
		String rollover = find("[0-9a-f]{8}-[0-9a-f-]{27}", ok(call("GET", "v1/certificates/rollover?usage=TS3592", null)));
		ok(call("DELETE", "v1/certificates/rollover/" + rollover, null));
		// The alias rcnone was never created. Only the message id in the body is checked, not the
		// status code.
		String unknown = call("POST", "v1/certificates/rollover", body("usage", "TS3592", "alias", "rcnone", "certDefaultType", "1", "effectiveDate", "2099-01-01")).body();
		assertTrue(unknown, unknown.contains("CTGKM0567E"));
	}
}
