/*
 * Declares nothing beyond KLMService; implementing it only adds this type.
 */
package com.ibm.tklm.server.api;

public interface UserService extends KLMService {
}
