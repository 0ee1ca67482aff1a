/*
 * Holds the multi-valued KMIP Cryptographic Parameters attribute. Each ParametersValue combines up
 * to four optional components: block cipher mode, hash, padding and role. Each component stores
 * only the position of a constant in its ParameterTypes enum. The string constructor turns
 * constant names into those positions, and toString prints the positions back.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.MultiValuedAttribute;
import com.ibm.tklm.common.vobjects.kmip.enums.ParameterTypes;

public class Parameters extends MultiValuedAttribute {

	public Parameters() {
		super(Types.CRYPTOGRAPHIC_PARAMETERS);
	}

	public ParametersValue getValueAt(int index) {
		return (ParametersValue) super.getValueAt(index);
	}

	/** One component of the parameters: its stored position in its ParameterTypes enum. */
	public static class Component {
		private int value;

		public Component(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Hash, Mode, Padding and Role differ only in type. That gives each of ParametersValue's four
	 * constructor slots its own type, so they cannot be passed in the wrong order.
	 */
	public static class Hash extends Component {
		public Hash(int value) {
			super(value);
		}
	}

	public static class Mode extends Component {
		public Mode(int value) {
			super(value);
		}
	}

	public static class Padding extends Component {
		public Padding(int value) {
			super(value);
		}
	}

	public static class Role extends Component {
		public Role(int value) {
			super(value);
		}
	}

	public static class ParametersValue implements AVI {
		private Mode mode;
		private Hash hash;
		private Padding padding;
		private Role role;

		public ParametersValue(Mode mode, Hash hash, Padding padding, Role role) {
			this.mode = mode;
			this.hash = hash;
			this.padding = padding;
			this.role = role;
		}

		public Mode getMode() {
			return mode;
		}

		public Hash getHash() {
			return hash;
		}

		public Padding getPadding() {
			return padding;
		}

		public Role getRole() {
			return role;
		}

		/** Each name is a constant of its ParameterTypes enum, or null when absent. */
		public ParametersValue(String mode, String hash, String padding, String role) {
			this(mode == null ? null : new Mode(ParameterTypes.BlockCipherModeType.valueOf(mode).ordinal()),
					hash == null ? null : new Hash(ParameterTypes.HashAlgorithmType.valueOf(hash).ordinal()),
					padding == null ? null : new Padding(ParameterTypes.PaddingType.valueOf(padding).ordinal()),
					role == null ? null : new Role(ParameterTypes.RoleType.valueOf(role).ordinal()));
		}

		/**
		 * Absent components print as "null". A value with only a mode at position 1 gives "1 null
		 * null null".
		 */
		public String toString() {
			return (mode == null ? null : mode.getValue()) + " " + (hash == null ? null : hash.getValue()) + " "
					+ (padding == null ? null : padding.getValue()) + " " + (role == null ? null : role.getValue());
		}
	}
}
