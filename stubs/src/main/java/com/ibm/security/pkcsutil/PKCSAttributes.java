// Stand-in for the maker's PKCS attribute set: the attributes in the order added.
package com.ibm.security.pkcsutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PKCSAttributes {
	private final List<PKCSAttribute> attributes;

	public PKCSAttributes(PKCSAttribute[] attributes) {
		this.attributes = new ArrayList<PKCSAttribute>(Arrays.asList(attributes));
	}

	public PKCSAttributes addAttribute(PKCSAttribute attribute) {
		attributes.add(attribute);
		return this;
	}

	public PKCSAttribute[] getAttributes() {
		return attributes.toArray(new PKCSAttribute[0]);
	}
}
