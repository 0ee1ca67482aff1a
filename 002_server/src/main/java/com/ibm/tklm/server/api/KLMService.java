package com.ibm.tklm.server.api;

/**
 * Marker of the public services that ServiceFactory hands out.
 */
public interface KLMService {
}
