/*
 * Adds no methods to KLMService; it only narrows the marker type.
 */
package com.ibm.tklm.server.api;

public interface LKLMService extends KLMService {
}
