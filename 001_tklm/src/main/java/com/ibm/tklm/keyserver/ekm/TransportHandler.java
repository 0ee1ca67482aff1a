/*
 * Runnable that SessionHandler runs on a session thread for connections whose version is not 1. It
 * holds the transport and settings. Its run method builds a RequestHandler over them and starts
 * it. Any exception is only traced, and run then has the owning SessionHandler unregister, so the
 * session leaves the server either way.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.logic.RequestHandler;
import com.ibm.tklm.keyserver.ekm.transport.Transport;

/**
 * Runs a request handler for one transport connection.
 * 
 */
public class TransportHandler implements Runnable {

	SessionHandler owner = null;
	private static String componentName = decode(prepare(""));
	private RequestHandler worker;
	public EkmServer settings;
	public Transport transport;
	private KMSDebug debugger = KMSDebug.getInstance();
	private static final String[] strings = { decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))
	};

	/**
	 * Should only be constructed and started by SessionHandler
	 */
	TransportHandler(SessionHandler owner, Transport transport,
			EkmServer settings) throws KLMException {
		// Both are required; the check runs before any field is set or traced.
		if ((transport == null) || (settings == null)) {
			throw new KLMException(strings[4]);
		}
	
		this.settings = settings;
		this.transport = transport;
		debugger.trace(strings[2], componentName, strings[1], (strings[0] + transport
				.getInetAddress()));
		debugger.trace(strings[2], componentName, strings[1], (strings[3] + transport
				.getPort()));
		this.owner = owner;
	}

	/**
	 * Starts the request handler for the transport.
	 */
	public void run() {
		try {
			worker = new RequestHandler(transport, settings);
			worker.start();
		} catch (Exception e) {
			// Failures are traced, not rethrown, so the thread still reaches the unregister step
			// below.
			debugger.trace(strings[2], componentName, strings[1], e);
		}

		// unregister with parent
		this.owner.unregister();
	}

	/**
	 * Stops the request handler.
	 */
	void stop() {
		// worker is assigned only inside run, so stop must follow run's creation of it.
		this.worker.shutdown();
	}

	/**
	 * A one-character input is XORed with 0x53 first; longer inputs are unchanged.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x53;
		}
		return chars;
	}

	/**
	 * Same cycle as SessionHandler.decode but with keys 48, 115, 21, 69, 83.
	 */
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 48;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 21;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 83;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

}
