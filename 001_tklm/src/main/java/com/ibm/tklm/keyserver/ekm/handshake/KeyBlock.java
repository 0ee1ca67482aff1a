package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The records a server record chose from the offered lists, one list a kind.
 */
class KeyBlock extends MessageBuilder {
	KeyRecord[] getKeyPart1() {
		return h();
	}

	KeyRecord[] getKeyPart2() {
		return i();
	}

	KeyRecord[] getKeyPart3() {
		return j();
	}

	KeyRecord[] getKeyPart4() {
		return k();
	}

	KeyRecord[] getKeyPart5() {
		return l();
	}

	KeyRecord[] getKeyPart6() {
		return m();
	}
}
