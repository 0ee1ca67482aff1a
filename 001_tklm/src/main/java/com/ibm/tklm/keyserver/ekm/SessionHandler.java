/*
 * Builds the worker for one incoming transport connection. It rejects a null server, then acts
 * only when sequence is 2: it traces the peer address, port, sequence and version, and picks one
 * of two Runnable handlers by version. The chosen handler is wrapped in a thread in the server's
 * session thread group. That thread is not started here; callers get it through getThread. The
 * handler later calls unregister so the server drops this session.
 */
package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.transport.Transport;

/**
 * Incoming request for processing.
 * 
 */
public class SessionHandler {

	private Thread thread;
	private ConnectionHandler clientHandler;
	private TransportHandler transportHandler;
	private KeyServerProxy server;
	private KMSDebug debugger = KMSDebug.getInstance();
	private static final String[] strings = { decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
	};
	private static String componentName = decode(prepare(""));

	/**
	 * Constructor for SessionHandler
	 * 
	 * @param server
	 * @param transport
	 * @param settings
	 * @param sequence
	 * @param version
	 * @throws KLMException 
	 */
	SessionHandler(KeyServerProxy server, Transport transport,
			EkmServer settings, int sequence, int version)
			throws KLMException {
		if (server == null) {
			throw new KLMException(strings[6]);
		}
		this.server = server;

		// For any sequence other than 2, no handler or thread is created, so all three getters
		// return null.
		if (sequence == 2) {
			debugger.trace(strings[4], componentName, strings[2],
					(strings[0] + transport.getInetAddress()));
			debugger.trace(strings[4], componentName, strings[2],
					(strings[7] + transport.getPort()));
			debugger.trace(strings[4], componentName, strings[2],
					(strings[5] + sequence + strings[3] + version));
			// The cast keeps only the low 16 bits, so 1 and 65537 both choose ConnectionHandler,
			// while any other value, such as 0 or 2, chooses TransportHandler.
			if ((short) version == 1) {
				debugger.trace(strings[4], componentName, strings[2], strings[1]);
				this.clientHandler = new ConnectionHandler(this, transport,
						settings);
				this.thread = new Thread(server.getSessionThreadGroup(),
						this.clientHandler);
			} else {
				debugger.trace(strings[4], componentName, strings[2], strings[8]);
				// Only one of clientHandler and transportHandler is ever set; the getter for the
				// other returns null.
				this.transportHandler = new TransportHandler(this, transport,
						settings);
				this.thread = new Thread(server.getSessionThreadGroup(),
						this.transportHandler);
			}
		}
	}

	/**
	 * INTERNAL METHOD: retrieve Thread.
	 * 
	 * @return thread
	 */
	Thread getThread() {
		return this.thread;
	}

	/**
	 * INTERNAL METHOD: retrieve TransportHandler.
	 * 
	 * @return transportHandler
	 */
	TransportHandler getTransportHandler() {
		return this.transportHandler;
	}

	/**
	 * INTERNAL METHOD: retrieve ConnectionHandler.
	 * 
	 * @return clientHandler
	 */
	ConnectionHandler getClientHandler() {
		return this.clientHandler;
	}

	/**
	 * Unregisters this instance from the server.
	 */
	public void unregister() {
		// TransportHandler.run calls this once its request worker has started or failed.
		server.remove(this);
	}

	/**
	 * A one-character input has that character XORed with 0x45 before decode applies its own keys.
	 * Longer inputs pass through unchanged.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x45;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by index mod 5 (92, 73, 72, 108, 69, then
	 * repeating), and returns the interned result.
	 */
	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 92;
				break;
			case 1:
				key = 73;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 69;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
	
}
