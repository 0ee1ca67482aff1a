package com.ibm.tklm.keyserver.ekm.handshake;

import java.util.Vector;

/**
 * The records a hello offers, in six lists by kind: suites, typed suites, hashes, typed records,
 * chains and alerts.
 */
class MessageBuilder {
	private static final byte[] KINDS = { 1, 2, 3, 4, -7, -6 };
	private Vector[] lists = { new Vector(), new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };

	void add(KeyRecord record) {
		for (int i = 0; i < KINDS.length; i++) {
			if (KINDS[i] == record.getType()) {
				lists[i].add(record);
			}
		}
	}

	private KeyRecord[] list(int index) {
		return (KeyRecord[]) lists[index].toArray(new KeyRecord[0]);
	}

	KeyRecord[] getSuites() {
		return list(0);
	}

	KeyRecord[] getTypeTwo() {
		return list(1);
	}

	KeyRecord[] getHashes() {
		return list(2);
	}

	KeyRecord[] getTypes() {
		return list(3);
	}

	KeyRecord[] getChains() {
		return list(4);
	}

	KeyRecord[] getAlerts() {
		return list(5);
	}
}
