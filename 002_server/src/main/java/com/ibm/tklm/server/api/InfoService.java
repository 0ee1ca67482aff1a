package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.Versions;
import com.ibm.tklm.server.api.spi.InfoServiceSpi;

public class InfoService implements KLMService {

    /** SPI to perform actual service implementation */
    private InfoServiceSpi spi;

    /** Package visibility */
    InfoService(InfoServiceSpi spi) {
        this.spi = spi;
    }

    /**
     * Get TKLM versions
     * @param userSession - the user session
     * @return The versions
     * @throws KLMException
     */
    public Versions getVersions(KLMUserSession userSession) throws KLMException {
        // The session is not checked here, and any KLMException comes straight from the SPI.
        return spi.getVersions(userSession);
    }

}
