package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.KMIPServiceSpi;

/*
 * The KMIP operations as KMIPServiceSpi implements them.
 */
public class KMIPServiceImpl extends KMIPServiceSpi {

	public KMIPServiceImpl() throws KLMException {
	}
}
