/*
 * Tests key REST endpoints: generating single keys and alias ranges, listing and filtering,
 * updating, deleting, export and import of a wrapped secret key, key groups and their usage
 * changes, key group rollovers, and pushing a key to a client over TCP. generateKey returns the
 * alias the server reports, and keyUuid turns an alias into a uuid. AdminRestTest also uses these
 * two helpers. push plays the client side of a push with a one-shot local socket listener and
 * checks which uuid arrived.
 */
package com.ibm.tklm.server.api.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/**
 * Keys, key groups with their rollover schedules, and the push of a key to a KMIP client.
 */
public class KeyRestTest extends RestTestBase {

	static final String UUID = "KEY-[0-9a-f-]{36}";

	static String generateKey(String alias, String usage) throws Exception {
		// The server extends the requested alias, so the first run of word characters starting
		// with it in the response is taken as the full alias.
		return find(alias + "\\w*", ok(call("POST", "v1/keys", body("alias", alias, "usage", usage))));
	}

	static String keyUuid(String alias) throws Exception {
		return find(UUID, ok(call("GET", "v1/keys?alias=" + alias, null)));
	}

	@Test
	public void keysAreGeneratedListedUpdatedAndDeleted() throws Exception {
		String alias = generateKey("rka", "GENERIC");
		// The range rkb0-2 asks for three keys. Splitting on rkb gives one more piece than there
		// are occurrences, so three aliases give four pieces.
		String range = ok(call("POST", "v1/keys", body("aliasRange", "rkb0-2", "usage", "GENERIC")));
		assertEquals(range, 3, range.split("rkb").length - 1);
		String uuid = keyUuid(alias);
		assertTrue(ok(call("GET", "v1/keys?usage=GENERIC", null)).contains(uuid));
		// %20 encodes the space in "state pending". A freshly generated key must not match that
		// filter.
		assertFalse(ok(call("GET", "v1/keys?attributes=state%20pending", null)).contains(uuid));
		ok(call("PUT", "v1/keys", body("uuid", uuid, "attributes", "information updated")));
		assertTrue(ok(call("GET", "v1/keys?uuid=" + uuid, null)).contains("updated"));
		ok(call("DELETE", "v1/keys/" + alias, null));
		assertFalse(ok(call("GET", "v1/keys?usage=GENERIC", null)).contains(uuid));
	}

	@Test
	public void secretKeyIsExportedAndImported() throws Exception {
		String alias = generateKey("rkx", "GENERIC");
		ok(call("POST", "v1/certificates", body("type", "selfsigned", "alias", "rkwrap", "cn", "rkwrap", "usage", "GENERIC", "validity", "365", "algorithm", "RSA")));
		File file = new File(System.getProperty("tklm.root"), "rkx.exp");
		file.delete();
		// The secret key is exported wrapped under the rkwrap certificate created just above.
		ok(call("PUT", "v1/keys/export", body("type", "secretkey", "alias", alias, "keyAlias", "rkwrap", "fileName", file.getPath())));
		assertTrue(file.length() > 0);
		ok(call("DELETE", "v1/keys/" + alias, null));
		// The import uses the same wrapping alias, and the answer must name the key's original
		// alias again.
		String imported = ok(call("POST", "v1/keys/import", body("type", "secretkey", "keyAlias", "rkwrap", "fileName", file.getPath(), "usage", "GENERIC")));
		assertTrue(imported, imported.contains(alias));
		// The re-imported key must also be pushable, which shows it is usable and not just listed.
		push(keyUuid(alias));
	}

	@Test
	public void keyGroupsAndTheirRolloversAreManaged() throws Exception {
		String alias = generateKey("rkg", "LTO");
		ok(call("POST", "v1/keygroups/rkgroup", body("usage", "LTO")));
		ok(call("POST", "v1/keygroupentry", body("name", "rkgroup", "entry", "alias " + alias)));
		String group = ok(call("GET", "v1/keygroups?name=rkgroup", null));
		assertTrue(group, group.contains(alias));
		ok(call("POST", "v1/deviceGroups/rklto", body("deviceFamily", "LTO")));
		String moved = keyUuid(generateKey("rku", "LTO"));
		// Setting the usage of a single key to RKLTO moves it into the device group created above.
		ok(call("PUT", "v1/keys", body("uuid", moved, "usage", "RKLTO")));
		assertTrue(ok(call("GET", "v1/keys?uuid=" + moved, null)).contains("\"usage\":\"RKLTO\""));
		// Changing the group's usage must also change the usage of its member key, as checked in
		// the next lines.
		ok(call("PUT", "v1/keygroups", body("name", "rkgroup", "usage", "RKLTO")));
		assertTrue(ok(call("GET", "v1/keygroups?name=rkgroup", null)).contains("RKLTO"));
		assertTrue(ok(call("GET", "v1/keys?alias=" + alias, null)).contains("\"usage\":\"RKLTO\""));
		ok(call("DELETE", "v1/keygroups/rkgroup", null));
		// The group's uuid is taken from the listing saved before the deletion.
		assertFalse(ok(call("GET", "v1/keygroups", null)).contains(find("KEYGROUP-[0-9a-f-]{36}", group)));
		ok(call("POST", "v1/keygroups/rkroll", body("usage", "LTO")));
		ok(call("POST", "v1/keygroups/rollover", body("usage", "LTO", "keyGroupName", "rkroll", "effectiveDate", "2099-01-01")));
		assertTrue(ok(call("GET", "v1/keygroups/rollover?usage=LTO", null)).contains("rkroll"));
		// The lowercase usage must find the same rollover, so the usage query ignores case.
		assertTrue(ok(call("GET", "v1/keygroups/rollover?usage=lto", null)).contains("rkroll"));
		String unknown = call("POST", "v1/keygroups/rollover", body("usage", "LTO", "keyGroupName", "rknone", "effectiveDate", "2099-01-01")).body();
		assertTrue(unknown, unknown.contains("CTGKM0562E"));
	}

	@Test
	public void keyIsPushedToAClient() throws Exception {
		push(keyUuid(generateKey("rkp", "GENERIC")));
	}

	static void push(String uuid) throws Exception {
		// Port 0 asks the system for a free port. Try-with-resources closes the listener even when
		// an assertion fails.
		try (ServerSocket listener = new ServerSocket(0)) {
			// Accepting runs asynchronously, so the listener waits while this thread sends the
			// push request.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket peer = listener.accept()) {
					DataInputStream in = new DataInputStream(peer.getInputStream());
					// Reads a UTF string id, then an int length and that many bytes, and replies
					// with boolean true.
					String id = in.readUTF();
					in.readFully(new byte[in.readInt()]);
					new DataOutputStream(peer.getOutputStream()).writeBoolean(true);
					return id;
				} catch (Exception e) {
					// The checked exception is wrapped. received.get() then rethrows it as an
					// ExecutionException and fails the test.
					throw new IllegalStateException(e);
				}
			});
			ok(call("POST", "v1/ckms/cryptographicobjects/push", body("uuid", uuid, "clientIPAddress", "localhost", "clientPort", String.valueOf(listener.getLocalPort()))));
			// get waits with no timeout until the listener has read a push.
			assertEquals(uuid, received.get());
		}
	}
}
