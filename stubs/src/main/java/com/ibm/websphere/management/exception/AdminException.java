/*
 * Stand-in for the host's admin exception, declared by ConfigServiceFactory.createConfigService.
 */
package com.ibm.websphere.management.exception;

public class AdminException extends Exception {
}
