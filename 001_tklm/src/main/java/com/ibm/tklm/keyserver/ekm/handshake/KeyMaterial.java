package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The messages of a handshake kept for the signatures over them: hello, record, key exchange.
 */
class KeyMaterial {
	private ClientHello hello;
	private ClientRecord record;
	private ClientKeyExchange keyExchange;

	void a(ClientHello hello) {
		this.hello = hello;
	}

	void a(ClientRecord record) {
		this.record = record;
	}

	void a(ClientKeyExchange keyExchange) {
		this.keyExchange = keyExchange;
	}

	ClientHello a() {
		return hello;
	}

	ClientRecord b() {
		return record;
	}

	ClientKeyExchange c() {
		return keyExchange;
	}

	void add(ClientHello hello) {
		a(hello);
	}

	void add(ClientRecord record) {
		a(record);
	}

	void add(ClientKeyExchange keyExchange) {
		a(keyExchange);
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
