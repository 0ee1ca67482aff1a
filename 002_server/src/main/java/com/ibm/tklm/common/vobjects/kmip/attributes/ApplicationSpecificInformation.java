/*
 * A multi-valued attribute whose entries each pair a namespace with an identifier string.
 * getValueAt casts the base class's value to that pair.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;

public class ApplicationSpecificInformation extends MultiValuedAttribute {

	public ApplicationSpecificInformation() {
		super(Types.APPLICATION_SPECIFIC_INFORMATION);
	}

	public ApplicationSpecificInformationValue getValueAt(int index) {
		return (ApplicationSpecificInformationValue) super.getValueAt(index);
	}

	public static class ApplicationSpecificInformationValue implements AVI {
		private String namespace;
		private String identifier;

		public ApplicationSpecificInformationValue(String namespace, String identifier) {
			this.namespace = namespace;
			this.identifier = identifier;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String toString() {
			// Prints the namespace, a space, then the identifier; String.valueOf turns a missing
			// part into "null".
			return String.valueOf(namespace) + " " + String.valueOf(identifier);
		}
	}
}
