package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Outbound service provides method to push a KMIP object to a client
 *
 */

public class OutboundKMIPService {

    /**
     * Taken from the runtime class, so a subclass reports its own name in the debug trace.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();
    protected static KMSDebug debug = KMSDebug.getInstance();

    private AuthorizationService authService;
    
    /**
     * Push an existing key to a KMIP client.
     * @param clientKeyId client key ID (mapped to Name attribute), used when no unique identifier is given
     * @param kmipUniqueIdentifier unique identifier to existing key in KLM
     * 
     * @return the result reported by the outbound KMIP adapter.
     */
    public boolean pushObject (KLMUserSession session, Integer type, 
    							String clientKeyId,
    							String kmipUniqueIdentifier, 
    							String clientHostName,
    							int port) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "pushObject");

        // Looked up again on every call and stored in the field, so the field holds whatever the
        // factory returned last.
        authService = ServiceFactory.getAuthorizationService();

        // Authorization Check
        authService.checkPermission(session, KLMOperation.KMIP_Put, null);
        
		KMIPObject key = null;
		UniqueIdentifier uid = null;
		// Locate gets exactly one attribute. The unique identifier wins when both it and
		// clientKeyId are given.
		Attribute[] attributes = new Attribute[1];
		if (kmipUniqueIdentifier != null) {
		    uid = new UniqueIdentifier(kmipUniqueIdentifier);
		    attributes[0] = uid;
		} else {
		    // if the formal unique identifier was not set, then input name to
		    // retrieve the object
		    Name name = new Name(new Name.NameValue(0, clientKeyId));
		    attributes[0] = name;
		}

        KMIPService kmipService = new KMIPService(new KMIPServiceImpl());
        
        String [] object = kmipService.locate(1, null, attributes, session);
        // An empty locate result throws CTGKM0119E carrying whichever identifier was searched.
        // debug.exit is written before each throw so the trace stays paired with the entry.
        if (object.length == 0) {
        	if (kmipUniqueIdentifier != null) {
        		debug.exit("klmapi", CLASS_NAME, "pushObject");
        		throw new KLMException("CTGKM0119E", new Object[] {kmipUniqueIdentifier});
        	} else {
        		debug.exit("klmapi", CLASS_NAME, "pushObject");
        		throw new KLMException("CTGKM0119E", new Object[] {clientKeyId});
        	}
        }
        
        // Only the first located identifier is used. Any further matches are ignored.
        String keyId = object[0];
        key = kmipService.get(keyId, session);

        // A located identifier whose get returns null is reported with the same CTGKM0119E as a
        // failed locate.
        if (key == null) {
			if (kmipUniqueIdentifier != null) {
				debug.exit("klmapi", CLASS_NAME, "pushObject");
				throw new KLMException("CTGKM0119E",
						new Object[] { kmipUniqueIdentifier });
			} else {
				debug.exit("klmapi", CLASS_NAME, "pushObject");
				throw new KLMException("CTGKM0119E", new Object[] { clientKeyId });
			}
        }
     
        try {
        	// the adapter is loaded reflectively
        	Class klass = Class.forName("com.ibm.tklm.kmip.adapter.OutboundKMIPService");
        	
        	Object o = klass.newInstance();
        	// The lookup needs the exact parameter types. The int port and the literal 1 are boxed
        	// to Integer by invoke to match.
        	Method m = klass.getDeclaredMethod("push", new Class[] {Integer.class, String.class, KMIPObject.class, String.class, Integer.class });
        	
        	Object retObj = m.invoke(o, 1, new String(keyId), key, clientHostName, port);
        	
        	debug.exit("klmapi", CLASS_NAME, "pushObject");
        	// A null or non-Boolean result fails inside this try, so it surfaces as CTGKM0908I
        	// like any other push failure.
        	return (Boolean) retObj;
        } catch (InvocationTargetException e) {
       		// InvocationTargetException wraps an exception thrown by the adapter's push itself. It
       		// gets the same code as load and lookup failures, with the cause kept.
       		debug.trace("klmapi", CLASS_NAME, "pushObject", "Push operation failed!");
       		
       		throw new KLMException("CTGKM0908I", e);

        } catch (Exception e) {
       		debug.trace("klmapi", CLASS_NAME, "pushObject", "Push operation failed!");
       		
       		throw new KLMException("CTGKM0908I", e);
        }
    }  
    
 
}
