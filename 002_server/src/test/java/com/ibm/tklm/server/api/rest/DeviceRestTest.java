/*
 * Tests device management over REST: device groups and their attributes, device types, devices,
 * machines, and the links between machines and devices. addDevice is also a shared helper. The
 * final test turns on machine affinity for the DS5K group and links machines to every DS5K device,
 * then reads a later page of the v2 devices table.
 */
package com.ibm.tklm.server.api.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Device groups with their attributes, device types, devices, machines and machine-device links.
 */
public class DeviceRestTest extends RestTestBase {

	@Test
	public void deviceGroupIsCreatedWithAttributesAndDeleted() throws Exception {
		// The base group listing must include the LTO family.
		assertTrue(ok(call("GET", "v1/deviceGroups/base", null)).contains("LTO"));
		ok(call("POST", "v1/deviceGroups/rdgroup", body("deviceFamily", "LTO")));
		// The group is created with a lowercase name and listed in uppercase.
		assertTrue(ok(call("GET", "v1/deviceGroups?name=rdgroup", null)).contains("RDGROUP"));
		// Attributes are set as a "name value" string and removed by naming only the attribute.
		ok(call("PUT", "v1/deviceGroupAttributes", body("name", "rdgroup", "attributes", "shortName rdshort")));
		assertTrue(ok(call("GET", "v1/deviceGroupAttributes?name=rdgroup", null)).contains("rdshort"));
		ok(call("DELETE", "v1/deviceGroupAttributes", body("name", "rdgroup", "attribute", "shortName")));
		assertFalse(ok(call("GET", "v1/deviceGroupAttributes?name=rdgroup", null)).contains("rdshort"));
		ok(call("DELETE", "v1/deviceGroups/rdgroup", null));
		assertFalse(ok(call("GET", "v1/deviceGroups", null)).contains("RDGROUP"));
		assertTrue(ok(call("GET", "v1/deviceTypes", null)).contains("LTO"));
		assertTrue(ok(call("GET", "v1/deviceTypes/admin", null)).contains("LTO"));
	}

	/**
	 * Returns the first device uuid in the listing for that type. This is the new device only when
	 * no earlier device of the type comes first in the answer.
	 */
	static String addDevice(String serialNumber, String type) throws Exception {
		ok(call("POST", "v1/devices", body("serialNumber", serialNumber, "type", type)));
		return find("DEVICE-[0-9a-f-]{36}", ok(call("GET", "v1/devices?type=" + type, null)));
	}

	@Test
	public void deviceIsAddedUpdatedAndDeleted() throws Exception {
		String uuid = addDevice("RDSERIAL0001", "GENERIC");
		ok(call("PUT", "v1/devices", body("uuid", uuid, "attributes", "description rdupdated")));
		assertTrue(ok(call("GET", "v1/devices?uuid=" + uuid, null)).contains("rdupdated"));
		ok(call("DELETE", "v1/devices/" + uuid, null));
		assertFalse(ok(call("GET", "v1/devices", null)).contains(uuid));
	}

	@Test
	public void unknownDeviceUuidAnswersItsOwnResult() throws Exception {
		// A lookup by an unknown uuid still answers 200, with a text saying zero devices were
		// found.
		assertTrue(ok(call("GET", "v1/devices?uuid=DEVICE-nope", null)).contains("0 devices found."));
		// Both deleting and updating an unknown uuid must answer 500, naming the message id and
		// the uuid.
		for (HttpResponse<String> answer : new HttpResponse[] { call("DELETE", "v1/devices/DEVICE-nope", null),
				call("PUT", "v1/devices", body("uuid", "DEVICE-nope", "attributes", "description rdnone")) }) {
			assertEquals(500, answer.statusCode());
			assertTrue(answer.body(), answer.body().contains("CTGKM0569E") && answer.body().contains("DEVICE-nope"));
		}
	}

	@Test
	public void machineIsLinkedToADevice() throws Exception {
		String uuid = addDevice("rdserial", "DS5K");
		ok(call("POST", "v1/machines", body("machineID", "0123456789ABCDEF", "machineText", "rdmachine")));
		assertTrue(ok(call("GET", "v1/machines", null)).contains("rdmachine"));
		// The machine-device link is removed before the machine itself is deleted.
		ok(call("POST", "v1/machines/device", body("deviceUUID", uuid, "machineID", "0123456789ABCDEF")));
		assertTrue(ok(call("GET", "v1/machines/device?machineID=0123456789ABCDEF", null)).contains(uuid));
		ok(call("DELETE", "v1/machines/device", body("deviceUUID", uuid, "machineID", "0123456789ABCDEF")));
		ok(call("DELETE", "v1/machines", body("machineID", "0123456789ABCDEF")));
		assertFalse(ok(call("GET", "v1/machines", null)).contains("rdmachine"));
		// with machine affinity, a later page of devices lists each device's machines from the first
		ok(call("PUT", "v1/deviceGroupAttributes", body("name", "DS5K", "attributes", "device.enableMachineAffinity true")));
		ok(call("POST", "v1/devices", body("serialNumber", "rdserial2", "type", "DS5K")));
		// Collects every DS5K device uuid in the listing, including the one added just above.
		Matcher devices = Pattern.compile("DEVICE-[0-9a-f-]{36}").matcher(ok(call("GET", "v1/devices?type=DS5K", null)));
		String[] machines = { "0123456789ABCDE1", "0123456789ABCDE2" };
		for (String machine : machines) {
			ok(call("POST", "v1/machines", body("machineID", machine)));
		}
		// Links both machines to each DS5K device found.
		while (devices.find()) {
			for (String machine : machines) {
				ok(call("POST", "v1/machines/device", body("deviceUUID", devices.group(), "machineID", machine)));
			}
		}
		// The range starts at item 1, not at the first row, yet the answer must still show the
		// first machine id.
		assertTrue(ok(call("GET", "v2/devices?deviceType=DS5K", null, "Range", "items=1-9")).contains(machines[0]));
	}
}
