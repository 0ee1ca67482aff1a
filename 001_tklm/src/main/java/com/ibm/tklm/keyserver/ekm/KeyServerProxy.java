package com.ibm.tklm.keyserver.ekm;

import java.util.Vector;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.transport.ConnectionHandler;
import com.ibm.tklm.keyserver.ekm.transport.Transport;

/**
 * The hub of the key server: owns the listeners (one EkmConnector for each transport plugin class
 * named) and the sessions their connections are dispatched to.
 */
public class KeyServerProxy {

	private EkmServer settings;
	private String[] pluginClasses;
	private ThreadGroup threadGroup = new ThreadGroup(KeyServerProxy.class.getName());
	private ThreadGroup sessionThreadGroup = new ThreadGroup(threadGroup, SessionHandler.class.getName());
	private Vector connectors = new Vector();
	private Vector sessions = new Vector();
	private Vector handlers = new Vector();
	private KMSDebug debug = KMSDebug.getInstance();

	private KeyServerProxy(EkmServer settings, String plugins) {
		this.settings = settings;
		this.pluginClasses = plugins.trim().split("\\s*,\\s*");
	}

	/**
	 * @param plugins class names of the transport plugins, comma separated
	 */
	public static KeyServerProxy create(EkmServer settings, String plugins) {
		return new KeyServerProxy(settings, plugins);
	}

	/**
	 * Opens the port of every plugin and starts its listening thread.
	 */
	public synchronized void start() throws KLMException {
		for (int i = 0; i < pluginClasses.length; i++) {
			EkmConnector connector = new EkmConnector(this, pluginClasses[i], settings.getConfig());
			connector.getTransport().connect();
			connectors.add(connector);
			connector.getThread().setDaemon(true);
			connector.getThread().start();
		}
	}

	/**
	 * Closes the listeners, the open connections and the sessions.
	 */
	public synchronized void stop() {
		for (int i = 0; i < connectors.size(); i++) {
			try {
				((EkmConnector) connectors.get(i)).getTransport().close();
			} catch (Exception e) {
				debug.trace(KeyServerProxy.class.getName(), KeyServerProxy.class.getName(), "stop", e);
			}
		}
		connectors.clear();
		Object[] open = handlers.toArray();
		for (int i = 0; i < open.length; i++) {
			try {
				((ConnectionHandler) open[i]).close();
			} catch (Exception e) {
				debug.trace(KeyServerProxy.class.getName(), KeyServerProxy.class.getName(), "stop", e);
			}
		}
		Object[] running = sessions.toArray();
		for (int i = 0; i < running.length; i++) {
			SessionHandler session = (SessionHandler) running[i];
			try {
				if (session.getTransportHandler() != null) {
					session.getTransportHandler().stop();
				} else if (session.getClientHandler() != null) {
					session.getClientHandler().stop();
				}
			} catch (RuntimeException e) {
				debug.trace(KeyServerProxy.class.getName(), KeyServerProxy.class.getName(), "stop", e);
			}
		}
	}

	public void close() {
		stop();
		sessions.clear();
		handlers.clear();
	}

	/**
	 * @return the connections accepted by the plugin of the given name, -1 when no plugin has it
	 */
	public int handle(String command) {
		for (int i = 0; i < connectors.size(); i++) {
			EkmConnector connector = (EkmConnector) connectors.get(i);
			if (connector.getTransport().getName().equalsIgnoreCase(command)) {
				return connector.getTransport().getCount();
			}
		}
		return -1;
	}

	/**
	 * Starts a session for a connection on the route its header names; a route without a handler
	 * closes the connection.
	 */
	public void dispatch(Transport transport, EkmServer context, int route, int minorType) throws Exception {
		SessionHandler session = new SessionHandler(this, transport, context, route, minorType);
		if (session.getThread() == null) {
			transport.close();
			return;
		}
		sessions.add(session);
		session.getThread().start();
	}

	public EkmServer getRequestContext() {
		return settings;
	}

	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	public ThreadGroup getSessionThreadGroup() {
		return sessionThreadGroup;
	}

	public void addHandler(ConnectionHandler handler) {
		handlers.add(handler);
	}

	void remove(SessionHandler session) {
		sessions.remove(session);
	}

	public void removeHandler(ConnectionHandler handler) {
		handlers.remove(handler);
	}
}
