package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * A pair of negotiated codes: the suite and its key options.
 */
class KeyParams extends TypedField {
	private int suite;
	private int options;

	KeyParams(int suite, int options) {
		this.suite = suite;
		this.options = options;
	}

	// the suite code
	int getSuiteCode() {
		return suite;
	}

	int getValue() {
		return suite;
	}

	// the key options
	int getKeyOptions() {
		return options;
	}

	// the key algorithm code
	int getCode() {
		return options;
	}
}
