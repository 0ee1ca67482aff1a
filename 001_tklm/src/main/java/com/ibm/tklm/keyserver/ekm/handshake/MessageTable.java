package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The records a session offers in its hello, by kind; one table is shared. The code names no
 * record to offer, so the lists are empty.
 */
class MessageTable {
	private static final MessageTable table = new MessageTable();

	// the shared table
	static MessageTable getInstance() {
		return table;
	}

	static MessageTable create() {
		return table;
	}

	CipherSuiteField[] getSuites() {
		return new CipherSuiteField[0];
	}

	KeyRecordTypeTwo[] getTypeTwo() {
		return new KeyRecordTypeTwo[0];
	}

	HashField[] getHashes() {
		return new HashField[0];
	}

	TypedRecord[] getTypes() {
		return new TypedRecord[0];
	}

	ChainField[] getChains() {
		return new ChainField[0];
	}

	AlertField[] getAlerts() {
		return new AlertField[0];
	}
}
