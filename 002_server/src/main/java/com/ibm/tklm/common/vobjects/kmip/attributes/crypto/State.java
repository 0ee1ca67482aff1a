/*
 * Holds the single-valued KMIP State attribute as an int, which getName maps to a StateType
 * constant name.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;

public class State extends Attribute {

	public State(StateValue value) {
		super(Types.STATE, value);
	}

	public StateValue getValue() {
		return (StateValue) super.getValue();
	}

	public State(int value) {
		this(new StateValue(value));
	}

	/** The state name, as in StateType. */
	public String getName() {
		// The stored int is used as a StateType position. A number outside the enum throws
		// ArrayIndexOutOfBoundsException.
		return StateType.values()[getValue().getIntValue()].name();
	}

	public static class StateValue implements AVI {
		private int intValue;

		public StateValue(int intValue) {
			this.intValue = intValue;
		}

		public int getIntValue() {
			return intValue;
		}

		public String toString() {
			// Prints the raw number, not the state name.
			return String.valueOf(intValue);
		}
	}
}
