/*
 * Declares nothing beyond KLMService, so implementers take on only its type.
 */
package com.ibm.tklm.server.api;

public interface PolicyService extends KLMService {
}
