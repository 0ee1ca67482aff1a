/*
 * Exercises the administrative REST endpoints against the shared embedded server: entity counts
 * and backup info, config and replication-config properties, client listing and deletion, and the
 * paged v2 console tables. Each request goes through call, which adds the administrator's token,
 * and most go through ok, which requires status 200 and returns the body. Most checks are
 * substring or regex tests on that JSON text. Some tests create keys through the KeyRestTest
 * helpers so that a table or filter has a known uuid to look for.
 */
package com.ibm.tklm.server.api.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.api.ClientService;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.Test;

/**
 * Counts, clients, config and replication-config properties, backup info and the v2 console
 * tables.
 */
public class AdminRestTest extends RestTestBase {

	@Test
	public void countsAndBackupInfoAnswer() throws Exception {
		// Only checks that the digit 0 appears somewhere in the counts JSON, not the value of any
		// particular count.
		assertTrue(ok(call("GET", "v1/ckms/counts", null)).contains("0"));
		ok(call("GET", "v1/ckms/counts/PendingDevice", null));
		ok(call("GET", "v1/backupInfo", null));
	}

	@Test
	public void propertiesAreSetReadAndDeleted() throws Exception {
		// The same set, read and delete sequence runs against both property stores, so both must
		// behave the same way.
		for (String path : new String[] { "v1/configProperties", "v1/replicationConfigProperties" }) {
			// One PUT sets two properties at once. The number 10 is sent as a JSON number and read
			// back as text containing 10.
			ok(call("PUT", path, body("rest.test.property", "restvalue", "rest.test.number", 10)));
			assertTrue(ok(call("GET", path + "/rest.test.property", null)).contains("restvalue"));
			assertTrue(ok(call("GET", path + "/rest.test.number", null)).contains("10"));
			// The property to remove is named in the JSON body under propertyName, not in the
			// path.
			ok(call("DELETE", path, body("propertyName", "rest.test.number")));
			// After only the number is deleted, the other property must still be listed.
			assertTrue(ok(call("GET", path, null)).contains("restvalue"));
			ok(call("DELETE", path, body("propertyName", "rest.test.property")));
			assertFalse(ok(call("GET", path, null)).contains("restvalue"));
		}
		// Covers a value that contains an equals sign and an empty value. The pair must come back
		// exactly as the JSON member "rest.test.pair":"a=b".
		ok(call("PUT", "v1/configProperties", body("rest.test.pair", "a=b", "rest.test.empty", "")));
		assertTrue(ok(call("GET", "v1/configProperties", null)).contains("\"rest.test.pair\":\"a=b\""));
		ok(call("DELETE", "v1/configProperties", body("propertyName", "rest.test.pair")));
		ok(call("DELETE", "v1/configProperties", body("propertyName", "rest.test.empty")));
	}

	@Test
	public void clientsAreListedAndDeleted() throws Exception {
		KLMClient client = new KLMClient();
		client.setName("rclient");
		// The client is added through ClientService directly, so the REST listing must also show
		// clients written by the service layer.
		String uuid = new ClientService().addClient(client).getUuid();
		assertTrue(ok(call("GET", "v1/clients", null)).contains("rclient"));
		ok(call("DELETE", "v1/clients/" + uuid, null));
		assertFalse(ok(call("GET", "v1/clients", null)).contains("rclient"));
		// An unknown client uuid answers 500, and the body carries both the message id and the
		// uuid it failed on.
		HttpResponse<String> answer = call("DELETE", "v1/clients/CLIENT-nope", null);
		assertEquals(500, answer.statusCode());
		assertTrue(answer.body(), answer.body().contains("CTGKM3040E") && answer.body().contains("CLIENT-nope"));
	}

	@Test
	public void consoleTablesArePaged() throws Exception {
		// For each table, the Range header items=0-9 asks for the first ten items. Each answer
		// must be 200 and carry a Content-Range header.
		for (String path : new String[] { "v2/keys?deviceType=GENERIC", "v2/keygroups?deviceType=LTO", "v2/certificates?deviceType=GENERIC",
				"v2/devices?deviceType=DS5K", "v2/devicetype?type=admin", "v2/machines?deviceFamilyId=4", "v2/kmipobject",
				"v2/kmipobject/objectType", "v2/devices?deviceType=TS3592&primaryCert=*" }) {
			HttpResponse<String> answer = call("GET", path, null, "Range", "items=0-9");
			ok(answer);
			assertTrue(path, answer.headers().firstValue("Content-Range").isPresent());
		}
		// A freshly generated GENERIC key must appear within the first hundred rows of the keys
		// table.
		String uuid = KeyRestTest.keyUuid(KeyRestTest.generateKey("rav", "GENERIC"));
		assertTrue(ok(call("GET", "v2/keys?deviceType=GENERIC", null, "Range", "items=0-99")).contains(uuid));
	}

	@Test
	public void consoleAliasPickerTakesWildcardFilters() throws Exception {
		String path = "v2/certificates?deviceType=GENERIC&type=primary&";
		// name=* matches every certificate, and the entry named SystemDefault must be among items
		// 1 to 10.
		assertTrue(ok(call("GET", path + "name=*", null, "Range", "items=1-10")).contains("SystemDefault"));
		ok(call("GET", path + "cn=*rav*", null, "Range", "items=1-10"));
	}

	@Test
	public void consoleDeviceTableAnswersItsResultOnErrors() throws Exception {
		// The first case sends no Range header. The second sends a range with no end index. Each
		// must answer 500 and still return a JSON result.
		for (String[] range : new String[][] { {}, { "Range", "items=9" } }) {
			HttpResponse<String> answer = call("GET", "v2/devices?deviceType=DS5K", null, range);
			assertEquals(500, answer.statusCode());
			// The JSON parser returns integers as Long, so the expected value is written as 1L.
			assertEquals(answer.body(), 1L, ((Map) parse(answer.body())).get("ResultCode"));
		}
	}

	@Test
	public void kmipObjectsAreFilteredByType() throws Exception {
		String uuid = KeyRestTest.keyUuid(KeyRestTest.generateKey("rot", "GENERIC"));
		// A wide range of 0-999 keeps the new key on the page. The SYMMETRIC_KEY filter must
		// include it and the CERTIFICATE filter must leave it out.
		assertTrue(ok(call("GET", "v2/kmipobject?objectType=SYMMETRIC_KEY", null, "Range", "items=0-999")).contains(uuid));
		assertFalse(ok(call("GET", "v2/kmipobject?objectType=CERTIFICATE", null, "Range", "items=0-999")).contains(uuid));
		// Looks up a single object by the uuid in the path, with the type filter still applied.
		assertTrue(ok(call("GET", "v2/kmipobject/" + uuid + "?objectType=SYMMETRIC_KEY", null)).contains(uuid));
	}
}
