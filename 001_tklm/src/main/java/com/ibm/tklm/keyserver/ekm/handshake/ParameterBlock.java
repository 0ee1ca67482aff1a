package com.ibm.tklm.keyserver.ekm.handshake;

/**
 * The timeouts a session offers: connect and response, in seconds.
 */
class ParameterBlock extends TypedField {
	int connectTimeout;
	int responseTimeout;

	void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	int getParamA() {
		return connectTimeout;
	}

	int getParamB() {
		return responseTimeout;
	}
}
