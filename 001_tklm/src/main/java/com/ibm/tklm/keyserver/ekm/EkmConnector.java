package com.ibm.tklm.keyserver.ekm;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.transport.PluginLoader;
import com.ibm.tklm.keyserver.ekm.transport.TransportConfigException;

/**
 * EkmConnector Plugin connection data.
 * 
 */
public class EkmConnector {

	private static final String message = decode("".toCharArray());
	private Config config;
	private Thread thread;
	private KeyServerProxy server;
	private String address;
	private PluginLoader transport;

	/**
	 * Constructor for EkmConnector
	 * 
	 * @param server
	 * @param addr
	 * @throws KLMException
	 */
	EkmConnector(KeyServerProxy server, String addr) throws KLMException {
		if (server == null) {
			throw new KLMException(message);
		}
		this.server = server;
		this.address = addr;
		try {
			this.transport = PluginLoader.create(addr);

			this.transport.configure(config);//set plugin configuration
			this.transport.setOwner(server);//identify owning server
			this.thread = new Thread(server.getThreadGroup(), this.transport);
		} catch (Exception e) {
			throw new KLMException(e.toString());//pass up de stack
		}//catch
	}

	/**
	 * Constructor for EkmConnector
	 * 
	 * @param server
	 * @param addr
	 * @param config
	 * @throws KLMException 
	 * @throws TransportConfigException 
	 */
	EkmConnector(KeyServerProxy server, String addr, Config config)
			throws TransportConfigException, KLMException {
		this.setConfig(config);
		if (server == null) {
			throw new KLMException(message);
		}
		this.server = server;
		this.address = addr;
		try {
			this.transport = PluginLoader.create(addr);

			this.transport.configure(config);//set plugin configuration
			this.transport.setOwner(server);//identify owning server
			this.thread = new Thread(server.getThreadGroup(), this.transport);
		} catch (TransportConfigException tce) {
			throw tce;//pass up de stack
		} catch (KLMException ke) {
			throw ke;//pass up de stack
		}//catch
	}

	/**
	 * No public access to the Thread object, parent object use only.
	 * 
	 * @return thread
	 */
	Thread getThread() {
		return this.thread;
	}

	/**
	 * Access method to obtain the transport reference object.
	 * 
	 * @return transport
	 */
	PluginLoader getTransport() {
		return this.transport;
	}

	/**
	 * Address of the transport plugin
	 * 
	 * @return address
	 */
	String getAddress() {
		return this.address;
	}

	void setConfig(Config config) {
		this.config = config;
	}

	private static String decode(char[] chars) {
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 92;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 2;
				break;
			case 3:
				key = 30;
				break;
			default:
				key = 94;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
