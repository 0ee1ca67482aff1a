package com.ibm.tklm.server.api.spi;

/*
 * Key distribution and key serving.
 */
public abstract class KeyDistributionKeyServingServiceSpi {
}
