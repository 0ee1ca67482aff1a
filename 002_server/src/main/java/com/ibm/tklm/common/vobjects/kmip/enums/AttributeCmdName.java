package com.ibm.tklm.common.vobjects.kmip.enums;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute.Types;

/**
 * The attribute names a REST command takes, each with the KMIP attribute it stands for.
 */
public enum AttributeCmdName {
	NAME(Types.NAME), OBJECT_GROUP(Types.OBJECT_GROUP), CRYPTO_PARAMS(Types.CRYPTOGRAPHIC_PARAMETERS), LINK(Types.LINK),
	APPLICATION_SPECIFIC_INFORMATION(Types.APPLICATION_SPECIFIC_INFORMATION), CONTACT_INFORMATION(Types.CONTACT_INFORMATION),
	CUSTOM_ATTRIBUTES(null);

	private final Types type;

	AttributeCmdName(Types type) {
		this.type = type;
	}

	public String cmdName() {
		return name();
	}

	/** The KMIP attribute name of a command name; any other name (a custom one) is returned as it is. */
	public static String toAttrName(String cmdName) {
		for (AttributeCmdName c : values()) {
			if (c.cmdName().equals(cmdName) && c.type != null) {
				return c.type.getName();
			}
		}
		return cmdName;
	}
}
