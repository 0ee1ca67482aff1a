package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The suite code and session version a finished message confirms.
 */
class ExpirationBlock extends TypedField {
	int suiteCode;
	int sessionVersion;

	void setSuiteCode(int suiteCode) {
		this.suiteCode = suiteCode;
	}

	void setSessionVersion(int sessionVersion) {
		this.sessionVersion = sessionVersion;
	}

	int getSuiteCode() {
		return suiteCode;
	}

	int getVersionCode() {
		return sessionVersion;
	}
}
