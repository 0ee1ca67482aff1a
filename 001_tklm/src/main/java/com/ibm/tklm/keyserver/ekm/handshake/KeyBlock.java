package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The records a server record chose from the offered lists, one list a kind.
 */
class KeyBlock extends MessageBuilder {
	KeyRecord[] getKeyPart1() {
		return getSuites();
	}

	KeyRecord[] getKeyPart2() {
		return getTypeTwo();
	}

	KeyRecord[] getKeyPart3() {
		return getHashes();
	}

	KeyRecord[] getKeyPart4() {
		return getTypes();
	}

	KeyRecord[] getKeyPart5() {
		return getChains();
	}

	KeyRecord[] getKeyPart6() {
		return getAlerts();
	}
}
