/*
 * Holds the client hello, client record and client key exchange of one handshake in three fields
 * with no checks. Each add overload does the same as its setter, and getRandomA, getRandomB and
 * getSeed return those same three objects, so every getter yields null until its message is
 * stored.
 */
package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The messages of a handshake kept for the signatures over them: hello, record, key exchange.
 */
class KeyMaterial {
	private ClientHello hello;
	private ClientRecord record;
	private ClientKeyExchange keyExchange;

	void setHello(ClientHello hello) {
		this.hello = hello;
	}

	void setRecord(ClientRecord record) {
		this.record = record;
	}

	void setKeyExchange(ClientKeyExchange keyExchange) {
		this.keyExchange = keyExchange;
	}

	ClientHello getHello() {
		return hello;
	}

	ClientRecord getRecord() {
		return record;
	}

	ClientKeyExchange getKeyExchange() {
		return keyExchange;
	}

	void add(ClientHello hello) {
		setHello(hello);
	}

	void add(ClientRecord record) {
		setRecord(record);
	}

	void add(ClientKeyExchange keyExchange) {
		setKeyExchange(keyExchange);
	}

	ClientHello getRandomA() {
		return hello;
	}

	ClientRecord getRandomB() {
		return record;
	}

	ClientKeyExchange getSeed() {
		return keyExchange;
	}
}
