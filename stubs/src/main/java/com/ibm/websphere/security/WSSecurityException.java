/*
 * Stand-in for the host's security exception, declared by the security context stand-ins
 * (ContextManagerFactory.getServerSubject, WSSubject).
 */
package com.ibm.websphere.security;

public class WSSecurityException extends Exception {
}
