/*
 * Serves one drive on a Spike connection as its own thread. The constructor gives the worker a
 * private ProtocolSession. run executes a QueuePump for this worker under the server subject.
 * handleRequest feeds one request to a session and returns the session's next message, and
 * shutdown clears the running flag.
 */
package com.ibm.tklm.keyserver.ekm.logic.spike;

import java.util.LinkedList;

import javax.security.auth.Subject;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.handshake.ProtocolSession;
import com.ibm.tklm.keyserver.ekm.logic.CryptoHelper;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.ws.security.core.ContextManagerFactory;

/**
 * The worker of one drive on a Spike connection: its requests are queued by SpikeLogic, taken by
 * a QueuePump and answered through the drive's own protocol session.
 */
class SpikeWorker extends Thread {
	/**
	 * Starts true; shutdown is the only method here that clears it.
	 */
	boolean running = true;
	final LinkedList queue = new LinkedList();
	final ProtocolSession session;
	final SpikeLogic connection;
	private KMSDebug debug = KMSDebug.getInstance();

	SpikeWorker(Transport transport, EkmServer params, SpikeLogic connection) throws KLMException {
		this.connection = connection;
		try {
			// Errors while building the session surface as KLMException: those already of that
			// type are rethrown unchanged, and all others are wrapped.
			session = new ProtocolSession(new CertificateCryptoProvider(new CryptoHelper(params), params));
		} catch (KLMException e) {
			throw e;
		} catch (Exception e) {
			throw new KLMException(e);
		}
	}

	@Override
	public void run() {
		try {
			// The pump runs with the server subject's identity. Any exception is traced and ends
			// the thread without being rethrown.
			Subject subject = ContextManagerFactory.getInstance().getServerSubject();
			ContextManagerFactory.getInstance().runAsSpecified(subject, new QueuePump(this));
		} catch (Exception e) {
			debug.trace(getTag(), getTag(), getName(), e);
		}
	}

	LinkedList getQueue() {
		return queue;
	}

	void shutdown() {
		running = false;
	}

	/** Hands the request to the protocol session; its next message is the answer. */
	byte[] handleRequest(ProtocolSession protocolSession, byte[] request) {
		try {
			protocolSession.processMessage(request);
			// The reply is read only after processMessage returns. A failure in either step is
			// traced and gives null, so callers must treat null as no reply.
			return protocolSession.getMessageBytes();
		} catch (Exception e) {
			debug.trace(getTag(), getTag(), getName(), e);
			return null;
		}
	}

	static KMSDebug getDebug(SpikeWorker worker) {
		return worker.debug;
	}

	static String getTag() {
		return SpikeWorker.class.getName();
	}

	static String getReasonString(byte reason) {
		// Wraps the single reason byte in an array so the shared hex helper can format it.
		return SpikeLogic.byteArrayToHexString(new byte[] { reason });
	}

	static PropertyResource getResource() {
		return Messages.getBundle();
	}

	static PropertyResource getResourceBundle() {
		return Messages.getBundle();
	}
}
