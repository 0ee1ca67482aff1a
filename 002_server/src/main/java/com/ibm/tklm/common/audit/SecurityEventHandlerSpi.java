package com.ibm.tklm.common.audit;

/** What a class named by the config key Audit.handler.class implements. */
public interface SecurityEventHandlerSpi {
}
