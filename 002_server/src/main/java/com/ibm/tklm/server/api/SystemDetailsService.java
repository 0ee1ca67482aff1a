/*
 * Gathers the key server's network address and transport status into one JSON object for the
 * console. getSystemDetails calls each public getter in turn and stores its result under a fixed
 * key. Every getter except getIPAddr asks ServiceFactory for a new KeyServerService and fetches a
 * fresh TklmKeyServerStatus with the caller's sessions, so one getSystemDetails call performs
 * eleven status lookups. The getters read a flag from the status, or a property from its
 * transport, KMIP or SPIKE property set, and return an empty string or false when the property is
 * absent. A KLMException from the factory or the status call propagates out of getSystemDetails;
 * only getIPAddr catches its own errors.
 */
package com.ibm.tklm.server.api;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmKeyServerStatus;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Properties;

import javax.servlet.http.HttpSession;

// Container class that is used to get the system details
public class SystemDetailsService {
	private final static String CLASS_NAME = SystemDetailsService.class.getName();
	
	protected static Audit audit = APIUtil.getAudit();
	/**
	 * Shared by all instances and set once when the class loads; every getter writes its entry and
	 * trace output through debug.
	 */
	protected static KMSDebug debug = APIUtil.getDebug();

    public SystemDetailsService() {
        
    }
    
    public JSONObject getSystemDetails(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
    	final String METHOD_NAME = "getSystemDetails()";
    	
    	debug.entry("console", CLASS_NAME, METHOD_NAME);
    	
    	JSONObject payload = new JSONObject();
    	
    	// IPAddr needs no session. The remaining entries pass both sessions unchanged to the key
    	// server status lookup, and the first lookup that throws aborts the whole payload.
    	payload.put("IPAddr", this.getIPAddr());
    	payload.put("keyStoreInitialized", this.getKeyStoreInitialized(session, httpSession));
    	payload.put("TCPTransportsInitialized", this.getTCPTransportsInitialized(session, httpSession));
    	payload.put("SSLTransportsInitialized", this.getSSLTransportsInitialized(session, httpSession));
    	payload.put("SSLPort", this.getSSLport(session, httpSession));
    	payload.put("TCPPort", this.getTCPport(session, httpSession));
    	payload.put("SSLConfigured", this.getSSLConfigured(session, httpSession));
    	payload.put("SPIKEConfigured", this.getSPIKEConfigured(session, httpSession));
    	payload.put("SPIKECert", this.getSPIKECert(session, httpSession));
    	payload.put("KMIPConfigured", getKMIPConfigured(session, httpSession));
    	payload.put("KMIPSSLport", getKMIPSSLport(session, httpSession));
    	payload.put("KMIPStatus", getKMIPStatus(session, httpSession));

		// Logged once after all entries are set, under the "server" component, while the
		// individual getters trace under "console".
		debug.trace("server", CLASS_NAME, METHOD_NAME, payload.toString());

    	return payload;
    } // end -- getSystemDetails

    /**
     * Returns the status flag exactly as the status object holds it, with no default applied.
     */
    public Boolean getKMIPStatus(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Boolean enabled = status.getKMIPStatus();

		return enabled;
	} // end -- getKMIPStatus
    
    /**
     * Returns the raw property text without parsing it. An absent key yields "", so the console
     * receives an empty string instead of a missing entry. The KMIP property set is dereferenced
     * directly and must not be null.
     */
    public String getKMIPSSLport(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		String port = "";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Properties props = status.getKMIPProperties();
		
		if (props.containsKey("KMIPListener.ssl.port")) {
			port = (String)props.get("KMIPListener.ssl.port");
		}

		return port;
	} // end -- getKMIPSSLport

	/**
	 * Stricter than getSSLConfigured: it requires both the SSL certificate alias in the transport
	 * properties and the KMIP SSL port in the KMIP properties, and both values must be non-empty.
	 * For example, alias "srvcert" with port "" gives false, while alias "srvcert" with port
	 * "5696" gives true.
	 */
	public Boolean getKMIPConfigured(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		Boolean configured = false;
		String propCert = "config.keystore.ssl.certalias";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Properties props = status.getTransportProperties();
		Properties props1 = status.getKMIPProperties();

		if (props.containsKey(propCert) && props1.containsKey("KMIPListener.ssl.port")) {
			String certstr = props.getProperty(propCert);
			String portstr = props1.getProperty("KMIPListener.ssl.port");
			
			if (!certstr.equals("") && !portstr.equals("")) {
				configured = true;
			}
		}

		return configured;
	} // end -- getKMIPConfigured

	/**
	 * The certificate alias comes from the SPIKE property set, not the transport set; an absent
	 * key returns "".
	 */
	public String getSPIKECert(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";

		String cert = "";
		String spcert = "config.keystore.IKEV2SERVER.certalias";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Properties props = status.getSpikeProperties();
		
		if (props.containsKey(spcert)) {
			cert = (String)props.get(spcert);
		}
		
		return cert;
	} // end -- getSPIKECert
	
	/**
	 * True only when the SPIKE certificate alias key is present with a non-empty value. An absent
	 * key and an empty value both leave the initial false.
	 */
	public Boolean getSPIKEConfigured(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		Boolean configured  = false;
		String spcert = "config.keystore.IKEV2SERVER.certalias";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Properties props = status.getSpikeProperties();
		
		if (props.containsKey(spcert)) {
			String cert = (String)props.get(spcert);
			if (cert.equals("")) {
				configured = false;
			}
			else {
				configured = true;
			}
		}
		return configured;
	} // end -- getSPIKEConfigured
	
	/**
	 * Reads the transport listener's SSL port, which is separate from the KMIP SSL port; an absent
	 * key returns "".
	 */
	public String getSSLport(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		String port = "";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Properties props = status.getTransportProperties();
		
		if (props.containsKey("TransportListener.ssl.port")) {
			port = (String)props.get("TransportListener.ssl.port");
		}

		return port;
	} // end -- getSSLport

	/**
	 * Only the presence of both keys counts, not their values. A transport set that holds the SSL
	 * port key and the certificate alias key with empty values still reports true here.
	 */
	public Boolean getSSLConfigured(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		Boolean configured = false;
		String propCert = "config.keystore.ssl.certalias";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Properties props = status.getTransportProperties();
		
		if (props.containsKey("TransportListener.ssl.port") && props.containsKey(propCert)) {
			configured = true;
		}

		return configured;
	} // end -- getSSLConfigured
	
	/**
	 * Reads the plain TCP listener port from the transport properties, returning "" when the key
	 * is absent.
	 */
	public String getTCPport(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		String port = "";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
		Properties props = status.getTransportProperties();
		
		if (props.containsKey("TransportListener.tcp.port")) {
			port = (String)props.get("TransportListener.tcp.port");
		}

		return port;
	} // end -- getTCPport

	/**
	 * The three initialized-state getters return the status flags unchanged and differ only in
	 * which flag they read.
	 */
	public Boolean getSSLTransportsInitialized(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
	    Boolean ssl = status.getSSLTransportsInitializedState();

	    return ssl;
	} // end -- getSSLTransportsInitialized

	public Boolean getTCPTransportsInitialized(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
        Boolean tcp = status.getTCPTransportsInitializedState();

        return tcp;
	} // end -- getTCPTransportsInitialized

	public Boolean getKeyStoreInitialized(final KLMUserSession session, final HttpSession httpSession) throws KLMException {
		final String METHOD_NAME = "getSystemDetails()";
		
		KeyServerService service = ServiceFactory.getKeyServerService();
		TklmKeyServerStatus status = service.getKeyServerStatus(session, httpSession);
		
		debug.trace("console", CLASS_NAME, METHOD_NAME, status.toString());
        Boolean key = status.getKeyStoresInitializedState();

        return key;
	} // end -- getKeyStoreInitialized

	public String getIPAddr() {
		final String METHOD_NAME = "getSystemDetails()";
		
		// Returned when no address qualifies or when any step below throws.
		String ipAddr = "localhost";
		
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			
			debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getLocalHost(): " + inetAddress);
			
			String hostName = inetAddress.getHostName();
			debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getHostName(): " + hostName);
			
			debug.trace("console", CLASS_NAME, METHOD_NAME, "InetAddress.getAllByName(): ");
			
			// Resolves every address registered for the local host name, which can include
			// loopback, link-local, IPv4 and IPv6 entries.
			InetAddress addrs[] = InetAddress.getAllByName(hostName);
			
			String hostAddress = "";
			InetAddress address = null;
			
			for (int i=0; i < addrs.length; i++) {
				debug.trace("console", CLASS_NAME, METHOD_NAME, "    hostAddress: " + addrs[i].getHostAddress());	
			
				if (addrs[i].isLoopbackAddress()) { 
					debug.trace("console", CLASS_NAME, METHOD_NAME, "         Loopback Address - don't display");
				}
		
				if (addrs[i].isLinkLocalAddress()) {
					debug.trace("console", CLASS_NAME, METHOD_NAME, "         Link Local Address - don't display");
				}
				
				if (hostAddress.equals("")) {
					if (!addrs[i].isLoopbackAddress() && (!addrs[i].isLinkLocalAddress())) {
						hostAddress = addrs[i].getHostAddress();
						address = addrs[i];
					}
				}   
			}
			
			// ipAddr changes only after the loop completes, so an exception during resolution
			// leaves it at "localhost".
			if (!hostAddress.equals("")) {
				ipAddr = hostAddress;
				
				// The address family is only traced. An IPv6 result is returned in the same
				// textual form as an IPv4 one.
				debug.trace("console", CLASS_NAME, METHOD_NAME, "instanceOf  IPv4: " + (address instanceof Inet4Address));
				debug.trace("console", CLASS_NAME, METHOD_NAME, "instanceOf  IPv6: " + (address instanceof Inet6Address));
				
			}
		} 
		catch (Exception e) {
			// Any exception, including a failure to resolve the local host, is traced and not
			// rethrown, so this getter never makes getSystemDetails fail.
			debug.trace("console", CLASS_NAME, METHOD_NAME, "Unable to get IP Address");
			debug.trace("console", CLASS_NAME, METHOD_NAME, e);
		}
		return ipAddr;
	} // end -- getIPAddr    
} // end -- SystemDetailsService
