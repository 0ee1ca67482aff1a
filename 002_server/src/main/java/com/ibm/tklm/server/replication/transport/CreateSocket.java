/*
 * Opens an outgoing TLS connection for replication traffic. The constructor fetches and
 * initializes the shared configuration. openSocket loads key and trust managers from the TapeKS
 * keystore, builds an SSLContext for the configured protocol and connects to the given address and
 * port. It then calls configSocket to apply the protocol, extra suites and read timeout. The
 * protocol passes between the two methods through the protocol field, so configSocket relies on
 * openSocket having set it first, and failures surface as a null socket.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CreateSocket {

    // configuration keys
	public static final String ATTR_PROTOCOLS = "TransportListener.ssl.protocols";
	public static final String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
	public static final String ATTR_CLIENTAUTHN = "TransportListener.ssl.clientauthentication";
	
	// debugger
	public static final String CREATESOCKET = "com.ibm.tklm.server.replication.transport.CreateSocket";

    /**
     * init is called on the configuration whenever getInstance returns one, and a KLMException
     * from either call is traced, not rethrown.
     */
    public CreateSocket() { 
    	
    	debug = KMSDebug.getDebug();
    	debug.entry("replication", CREATESOCKET, "CreateSocket()");
    	
    	try {
    		
	    	config = Config.getInstance();
	    	if (config != null) {
	    		config.init();
	    	}
	    	
    	} catch (KLMException ke) {
    		debug.trace("replication", CREATESOCKET, "CreateSocket()", "Error getting instance of config file", ke);
    	}
    	
    	debug.exit("replication", CREATESOCKET, "CreateSocket()");
    	
    }
    
    public SSLSocket openSocket(int port, InetAddress address) {
    
    	debug.entry("replication", CREATESOCKET, "openSocket()");
    	
    	// Creates the socket connection
    	SSLSocket sock = null;
    	 		 
    	ReplicationKeystore sksKeyStore = new ReplicationKeystore();
    	
    	KeyManager[] km = null;
    	TrustManager[] tm = null;
    	SSLContext ctx = null;
    	
    	// A load failure here returns null at once, so ctx.init is reached only when both loads
    	// completed without an exception.
    	try {
    		km = sksKeyStore.loadKeyManagers("TapeKS", null);

    	} catch (KLMException ke) {
    		debug.trace("replication", CREATESOCKET, "openSocket()", "Error loading key manager for SSL connection.", ke);
    		debug.exit("replication", CREATESOCKET, "openSocket()");
    		
    		return null;
    	}
    	
    	try {
    		tm = sksKeyStore.loadTrustManagers("TapeKS");

    	} catch (KLMException ke) {
    		debug.trace("replication", CREATESOCKET, "openSocket()", "Error loading trust manager for SSL connection.", ke);
    		debug.exit("replication", CREATESOCKET, "openSocket()");
    		
    		return null;
    	}
    	
    	// SSL context
    	try {

    		// Attempt to read protocol from the configuration file. If you can not get a
    		// protocol value from the configuration file, default to SSL_TLS protocol.
    		try { 
    			// The value goes into the protocol field, not a local, because configSocket reads
    			// it later to set the enabled protocols. Only the full key is consulted here.
    			protocol = (String)config.get("TransportListener.ssl.protocols");
    		} catch (KLMException ke) {
    			debug.trace("replication", CREATESOCKET, "openSocket()", "Error reading TransportListener.protocols from config file. Will defualt to SSL_TLS protocol", ke);
    		}
    		
    		if (protocol == null)	protocol = "SSL_TLS";
    		ctx = SSLContext.getInstance(protocol, "IBMJSSE2");
    		
    	} catch (NoSuchAlgorithmException nae) {
    		debug.trace("replication", CREATESOCKET, "openSocket()", "No such algorithm when creating SSL context for SSL connection.", nae);
	    	debug.exit("replication", CREATESOCKET, "openSocket()");
    		
    		return null;
    		
    	} catch (NoSuchProviderException npe) {
    		debug.trace("replication", CREATESOCKET, "openSocket()", "No such provider when creating SSL context for SSL connection.", npe);
	    	debug.exit("replication", CREATESOCKET, "openSocket()");
	    	
    		return null;
    	}
    	
    	try {
    		ctx.init(km, tm, null);

    	} catch (KeyManagementException kme) {
    		debug.trace("replication", CREATESOCKET, "openSocket()", "Error init context for SSL connection.", kme);
        	debug.exit("replication", CREATESOCKET, "openSocket()");
        	
        	return null;
    	}
    	
    	SSLSocketFactory sf = null;
    	
    	try {
    		sf = ctx.getSocketFactory();

    	} catch (Exception e) {
    		debug.trace("replication", CREATESOCKET, "openSocket()", "Could not get Socketfactory for SSL connection.", e);
        	debug.exit("replication", CREATESOCKET, "openSocket()");
        	
        	return null;
    	}

    	try {
    		// This call returns a socket already connected to the remote end. configSocket still
    		// runs before the socket is returned, so its settings apply before the first read or
    		// write starts the handshake.
    		sock = (SSLSocket) sf.createSocket(address, port);
    		configSocket(sock);
    		
    		debug.trace("replication", CREATESOCKET, "openSocket()", "Created a socket.");
    		 
    	} catch (Exception e) {
    		debug.trace("replication", CREATESOCKET, "openSocket()", "Exception when creating a socket. Failed on " + address + ":" + port, e);
    		debug.exit("replication", CREATESOCKET, "openSocket()");
    		
    		return null;
    	}
    	
    	if (sock == null) {
    		
    		debug.trace("replication", CREATESOCKET, "openSocket()", "Socket is null. Failed on " + address + ":" + port);
    		debug.exit("replication", CREATESOCKET, "openSocket()");
			
    		return null;
			
    	}
    	
    	debug.exit("replication", CREATESOCKET, "openSocket()");
    	
    	return sock;
    	
    }
    
    /**
     * The timeout is read before the socket is touched. A failed config read therefore returns
     * early and leaves both the protocols and the read timeout unchanged by this method.
     */
    private void configSocket(SSLSocket client) throws IOException, KLMException {

    	debug.entry("replication", CREATESOCKET, "configSocket()");
    	
    	String timeout = null;
    	
    	// timeout 
    	try {
    		timeout = (String)config.get("TransportListener.ssl.timeout");

    	} catch (KLMException ke) {
    		debug.trace("replication", CREATESOCKET, "configSocket()", "Error reading TransportListener.ssl.timeout from config file", ke);
        	debug.exit("replication", CREATESOCKET, "configSocket()");
    		
    		return;
    	}

        // protocol 
    	client.setEnabledProtocols(new String[] { protocol });
    	
        // for SSL_TLSv2 protocol, make sure some of the fips cipher suites
        // are supported.
        if (protocol.equals("SSL_TLSv2")) {
	        String[] fipsCs = {
	        		"SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
	    	        "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
	    	        "SSL_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
	    	        "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
	    	        "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
	    	        "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA" };
	        // The six listed suites are appended after those enabled for the chosen protocol. With
	        // 20 enabled, the new array holds 26, with the six added ones at indexes 20 to 25.
	        String[] currCs = client.getEnabledCipherSuites();
	        String[] newCs = new String[fipsCs.length + currCs.length];
	        for(int i=0; i< currCs.length; i++) {
	            newCs[i] = currCs[i];   
	        }        
	        for(int i=0; i< fipsCs.length; i++) {
	            newCs[i+currCs.length] = fipsCs[i];
	        }
	        client.setEnabledCipherSuites(newCs);        
        }

        // default timeout in milliseconds
        int timeoutValue = 1000 * 10;
        
        // The timeout is in milliseconds and defaults to 10000 when unset, so 5000 gives a
        // five-second limit. A non-numeric value returns early, which skips setSoTimeout but keeps
        // the protocol settings above.
        try {
        	
        	if (timeout != null)
        		timeoutValue = Integer.parseInt(timeout);
        	
		} catch (NumberFormatException nfe) {
			debug.trace("replication", CREATESOCKET, "configSocket()", "Error parsing TransportListener.ssl.timeout: " + timeout );
			debug.exit("replication", CREATESOCKET, "configSocket()");
			
			return;
		}

        // The timeout bounds each blocking read, and 0 means wait indefinitely. A negative value
        // makes this call throw, which openSocket catches and turns into null.
        client.setSoTimeout(timeoutValue);
       
        debug.exit("replication", CREATESOCKET, "configSocket()");
    	
    }
    
	// configuration file 
	private Config config = null;
	
	// debugger
    private KMSDebug debug = null;
    
    // protocol
    private String protocol = null;
    
}
