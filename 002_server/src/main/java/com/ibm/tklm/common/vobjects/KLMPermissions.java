package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The permissions of a user or of an operation.
 */
public class KLMPermissions {
	private ArrayList<KLMPermission> permissions = new ArrayList<KLMPermission>();

	/** deviceTypeMap: device type names by id, as the permissions were read with. */
	public KLMPermissions(HashMap deviceTypeMap) {
	}

	public void add(Collection newPermissions) throws KLMException {
		permissions.addAll(newPermissions);
	}

	public Collection<KLMPermission> getPermissions() {
		return permissions;
	}

	/** The permissions on a device type. */
	public Collection getDeviceTypePermissions() {
		Collection<KLMPermission> result = new ArrayList<KLMPermission>();
		for (KLMPermission p : permissions) {
			if (p.getDeviceType() != null) {
				result.add(p);
			}
		}
		return result;
	}

	public boolean requireDeviceTypePermission() {
		return !getDeviceTypePermissions().isEmpty();
	}

	/** Whether a permission on no device type includes all action bits of the given one. */
	public boolean hasPermission(KLMPermission permission) {
		for (KLMPermission p : permissions) {
			if (p.getDeviceType() == null && (p.getAction() & permission.getAction()) == permission.getAction()) {
				return true;
			}
		}
		return false;
	}

	/** The permission on this device type: matched by name when it has one, else by family. */
	public KLMPermission getPermission(KLMDeviceType deviceType) {
		for (KLMPermission p : permissions) {
			KLMDeviceType own = p.getDeviceType();
			if (own != null && (deviceType.getName() != null ? deviceType.getName().equals(own.getName())
					: deviceType.getBaseDeviceFamily() == own.getBaseDeviceFamily())) {
				return p;
			}
		}
		return null;
	}

	public String toString() {
		return permissions.toString();
	}
}
