package com.ibm.tklm.server.api.spi;

/*
 * Audit records.
 */
public abstract class AuditServiceSpi {
}
