/*
 * Pins the integers that stand for enum constants and permission roles. Device type constants must
 * share their ordinal with the base family of the same name. Group and member types must map back
 * from their numbers. Permission actions must map to and from role names as bit values, which
 * KLMPermissions then checks by action and by device type name.
 */
package com.ibm.tklm.common.vobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ibm.tklm.common.vobjects.KLMDeviceType.BaseDeviceFamily;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;

/**
 * The numbers stored for enum constants and permission actions.
 */
public class StoredNumbersTest {

	@Test
	public void deviceTypesShareThePositionOfTheirFamily() {
		assertEquals(1, BaseDeviceFamily.TS3592.ordinal());
		assertEquals(2, BaseDeviceFamily.LTO.ordinal());
		for (BaseDeviceFamily family : BaseDeviceFamily.values()) {
			// These two families are skipped here; MANY_DEVICES_TO_MANY_KEYS is matched below
			// against a constant spelled differently.
			if (family != BaseDeviceFamily.INTERNAL && family != BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS) {
				assertEquals(family.ordinal(), DefaultDeviceType.valueOf(family.name()).ordinal());
			}
		}
		assertEquals(BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal(), DefaultDeviceType.ManyDevicesToManyKeys.ordinal());
		assertEquals("DS5K", KLMDevice.getDeviceType(DefaultDeviceType.DS5K.ordinal()));
		// A number with no device type constant comes back as its own decimal text.
		assertEquals("100", KLMDevice.getDeviceType(100));
	}

	@Test
	public void groupAndMemberTypesMapFromStoredNumbers() {
		assertEquals(KLMGroup.GROUP_TYPE.KEY, KLMGroup.GROUP_TYPE.getGroupTypeVal(1));
		assertEquals(KLMGroup.GROUP_TYPE.DEVICE, KLMGroup.GROUP_TYPE.getGroupTypeVal(KLMGroup.GROUP_TYPE.DEVICE.getGroupType()));
		// A group type number that matches no constant gives null, not an exception.
		assertNull(KLMGroup.GROUP_TYPE.getGroupTypeVal(9));
		assertEquals("CERTIFICATE", KLMGroup.MEMBER_TYPE.getMemberTypeName(KLMGroup.MEMBER_TYPE.CERTIFICATE.getMemberType()));
		assertEquals(4, ObjectTypes.PRIVATE_KEY.ordinal());
	}

	@Test
	public void permissionActionsFollowTheRoleNames() {
		assertEquals(1024, KLMPermission.getAction("klmSecurityOfficer"));
		assertEquals(0, KLMPermission.getAction("nobody"));
		assertEquals("klmBackup", KLMPermission.getActionString(128));
		// 5 is binary 101, which has two set bits, so two action names come back.
		assertEquals(2, new KLMPermission(5, "LTO").getActionAsString(5).length);
		KLMPermissions permissions = new KLMPermissions(null);
		try {
			permissions.add(java.util.Arrays.asList(KLMPermission.SecurityOfficer, new KLMPermission(31, "LTO")));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// SecurityOfficer was added, so a permission with action 1024, the klmSecurityOfficer
		// value, is held; Audit was never added and is refused.
		assertEquals(true, permissions.hasPermission(new KLMPermission(1024)));
		assertEquals(false, permissions.hasPermission(KLMPermission.Audit));
		KLMDeviceType lto = new KLMDeviceType();
		lto.setName("LTO");
		// The permission for a device type is found by the type's name, LTO here, and carries the
		// action 31 it was added with.
		assertEquals(31, permissions.getPermission(lto).getAction());
	}
}
