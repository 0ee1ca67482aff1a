/*
 * Builds a listening TLS server socket for replication traffic from configuration settings. The
 * constructor fetches the shared configuration. openSocket then loads key and trust managers from
 * the TapeKS keystore, creates and initializes an SSLContext for the configured protocol, binds
 * the socket and passes it to configServerSocket. configServerSocket applies the protocol, cipher
 * suites and client-authentication mode, reading each through initProp. openSocket reports failure
 * by tracing the cause and returning null, so callers must check the result.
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
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

public class CreateServerSocket  {

    // configuration keys
	
	public static final String ATTR_PROTOCOLS = "TransportListener.ssl.protocols";
	public static final String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
	public static final String ATTR_CLIENTAUTHN = "TransportListener.ssl.clientauthentication";
	
	// debugger
	public static final String CREATESERVERSOCKET = "com.ibm.tklm.server.replication.transport.CreateServerSocket";

    /**
     * The debug facility is obtained first because every later trace uses it, and a KLMException
     * from the configuration lookup is traced rather than rethrown.
     */
    public CreateServerSocket() { 
    	
    	debug = KMSDebug.getDebug();
    	debug.entry("replication", CREATESERVERSOCKET, "CreateServerSocket()");
    	
    	try {
    		
	    	config=Config.getInstance();
	    	if (config == null) {
	    		config.init();
	    	}
    		
    	} catch (KLMException ke) {
    		debug.trace("replication", CREATESERVERSOCKET, "CreateServerSocket()", "Error getting instance of config file", ke);
    	}
    	
    	debug.exit("replication", CREATESERVERSOCKET, "CreateServerSocket()");
    	
    }
    
    public SSLServerSocket openSocket(int port, InetAddress address) {
    
	   	debug.entry("replication", CREATESERVERSOCKET, "openSocket()");
	   	
    	SSLServerSocket sock = null;

    	// If either load throws, the failure is only traced and the variable stays null, and that
    	// null is passed on unchanged to ctx.init below.
    	ReplicationKeystore sksKeyStore = new ReplicationKeystore(); 	
    	KeyManager[] km = null;
    	TrustManager[] tm = null;
    	SSLContext ctx = null;
    	
    	try {
    		km = sksKeyStore.loadKeyManagers("TapeKS", null);
    		
    	} catch (KLMException ke) {
    		debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "Error loading key manager for SSL connection.", ke);
    	}
    	
    	try {
    		tm = sksKeyStore.loadTrustManagers("TapeKS");

    	} catch (KLMException ke) {
    		debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "Error loading trust manager for SSL connection.", ke);
    	}
    	
    	// SSL context
    	try {
    		
    		String protocol = null;
    		
    		try {
    			// The context protocol is read with the full key only, without initProp's
    			// shortened-key fallback. A value stored only under ssl.protocols therefore leaves
    			// this at SSL_TLS, while configServerSocket would still find it.
    			protocol = (String)config.get("TransportListener.ssl.protocols");
    			
    		} catch (KLMException ke) {
    			debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "Error reading TransportListener.protocols from config file. Will defualt to SSL_TLS protocol", ke);
    		}
    		
    		if (protocol == null) protocol = "SSL_TLS";
    		
    		// An unknown protocol name or an unavailable provider ends the method here with null.
    		ctx = SSLContext.getInstance(protocol, "IBMJSSE2");
    		
    	} catch (NoSuchAlgorithmException nae) {
    		debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "No such algorithm when creating SSL context for SSL connection.", nae);
	    	debug.exit("replication", CREATESERVERSOCKET, "openSocket()");
	    	
	    	return null;
    		
    	} catch (NoSuchProviderException npe) {
    		debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "No such provider when creating SSL context for SSL connection.", npe);
	    	debug.exit("replication", CREATESERVERSOCKET, "openSocket()");
	    	
	    	return null;
    	}
    	
    	try {
    		// A null third argument makes the context use the default source of randomness.
    		ctx.init(km, tm, null);

    	} catch (KeyManagementException kme) {
    		debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "Error init context for SSL connection.", kme);
        	debug.exit("replication", CREATESERVERSOCKET, "openSocket()");
        	
        	return null;
    	}
    	
    	
    	SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
    	
    	try {
			// Binds to the given local address and port with a pending-connection backlog of 50.
			// Any exception here or in configServerSocket is traced with address:port and yields
			// null.
			sock = (SSLServerSocket)ssf.createServerSocket(port, 50, address);
    		configServerSocket(sock);
    		
    		debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "Created a server socket.");
    		
		} catch (Exception e) {
			debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "Exception when creating a server socket. Failed on " + address + ":" + port, e);
			return null;
		}
    	
    	if (sock == null) {
    		debug.trace("replication", CREATESERVERSOCKET, "openSocket()", "Server socket is null. Failed on " + address + ":" + port);
			return null;
    	}
    	
    	return sock;
    	
    }
    
    /**
     * Steps run in a fixed order: protocol, explicit cipher list, extra suites for SSL_TLSv2, then
     * client authentication. The SSL_TLSv2 step extends whatever suites the cipher step left
     * enabled.
     */
    private void configServerSocket(SSLServerSocket server) throws IOException, KLMException {

    	debug.entry("replication", CREATESERVERSOCKET, "configServerSocket()");
        
        // protocol 
        String protocol = null;
	    Object value = null;
        value = initProp(config, ATTR_PROTOCOLS);
    	if (value != null) protocol = (String)value;
    	else protocol = "SSL_TLS";
    	// Exactly one protocol is enabled, and it defaults to SSL_TLS when neither key form is
    	// set.
    	server.setEnabledProtocols(new String[] { protocol });
    	
    	// cipher suites
    	value = initProp(config, ATTR_CIPHERSUITES);
    	// A missing value, or JSSE_ALL in any letter case, keeps the socket's default suites.
    	// Otherwise the list is split on semicolons if one appears after the first character, else
    	// on commas, so A;B,C gives the two entries A and B,C.
    	if (value != null && !((String)value).equalsIgnoreCase("JSSE_ALL")) {
    		String delim = ",";
    		if (((String)value).indexOf(";") > 0) delim = ";";
    		StringTokenizer st = new StringTokenizer((String)value, delim);
    		String[] cipherSuites = new String[st.countTokens()];
    		int count = 0;
    		while (st.hasMoreTokens()) 
    			cipherSuites[count++] = st.nextToken();
    		server.setEnabledCipherSuites(cipherSuites);
    	}
    	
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
	        // The six listed suites are appended after the current ones. With 10 suites enabled,
	        // the new array has 16 entries, and the six added ones sit at indexes 10 to 15.
	        String[] currCs = server.getEnabledCipherSuites();
	        String[] newCs = new String[fipsCs.length + currCs.length];
	        for(int i=0; i< currCs.length; i++) {
	            newCs[i] = currCs[i];   
	        }        
	        for(int i=0; i< fipsCs.length; i++) {
	            newCs[i+currCs.length] = fipsCs[i];
	        }
	        server.setEnabledCipherSuites(newCs);        
        }
    	
        // client authentication: 1 = optional, 2 = required
        value = initProp(config, ATTR_CLIENTAUTHN);
        if (value != null) {
        	try {
        		// Only 1 (request a client certificate) and 2 (require one) change the socket. Any
        		// other number leaves the default, and a non-numeric value is traced and ignored.
        		int atnValue = new Integer((String)value).intValue();
        		switch (atnValue) {
	        		case 1:
	    				server.setWantClientAuth(true); 
	        			break;
	        		case 2:
	        			server.setNeedClientAuth(true); 
	        			break;
        		}
        	} catch (NumberFormatException nfe) {
        		debug.trace("transport", "com.ibm.tklm.server.replication.transport.CreateServerSocket", "configServerSocket()", nfe);
        	}
        }

		debug.exit("replication", CREATESERVERSOCKET, "configServerSocket()");
    	
    }
    
    /******************************************************************************
	 * initProp
	 *
	 * reads a property from the configuration
	 *
	 * @return the property value, or null if not found
	 ******************************************************************************/
	private Object initProp(Config cf, String key) throws KLMException {
		
		debug.entry("replication", CREATESERVERSOCKET, "initProp()");

		// if the full key is not set, fall back to the key without its first prefix
		Object value = cf.get(key); 
		if(value == null){			
		    // The key is cut after its first dot, so TransportListener.ssl.ciphersuites is retried
		    // as ssl.ciphersuites. A key with no dot gives indexOf -1, so the same key is looked
		    // up again.
		    value = cf.get(key.substring(key.indexOf(".")+1));
		    if(value == null){
	            debug.trace("transport", getClass().getName(), "initProp", key+" value can not be found in config");
		    }else{
	            debug.trace("transport", getClass().getName(), "initProp", key+"="+value);
		    }
		}
		debug.exit("replication", CREATESERVERSOCKET, "initProp()");
		return value;
	}
	
	//configuration file
    private Config config = null;
    
    // debugger
    private KMSDebug debug = null;
    
}
