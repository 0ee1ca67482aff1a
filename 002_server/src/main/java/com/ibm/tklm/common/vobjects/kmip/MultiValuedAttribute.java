package com.ibm.tklm.common.vobjects.kmip;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * An attribute that an object may hold several instances of, each under its own index.
 */
public class MultiValuedAttribute extends Attribute {

	protected MultiValuedAttribute(Types type) {
		super(type);
	}

	protected MultiValuedAttribute(Types type, AVI value) {
		super(type, value);
	}
}
