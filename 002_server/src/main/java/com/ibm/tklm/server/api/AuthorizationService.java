/*
 * Exposes permission checks and permission lookups for a user session by handing every call, with
 * its arguments unchanged, to the AuthorizationServiceSpi held since construction. The class keeps
 * no other state and adds no logic, so all behaviour, including what each exception means, comes
 * from the SPI implementation.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.AuthorizationServiceSpi;

import java.util.Collection;

public class AuthorizationService implements KLMService
{
    private AuthorizationServiceSpi spi;

    /**
     * This constructor is public, unlike the package-private constructors of the other SPI-backed
     * services here. The spi is stored without a null check, so a null spi fails with
     * NullPointerException on the first method call.
     */
    public AuthorizationService(AuthorizationServiceSpi spi)
    {
        this.spi = spi;
    }

    /**
     * The method returns nothing, so any outcome a caller can act on arrives as a thrown
     * KLMAuthorizationException.
     */
    public void checkPermission(KLMUserSession session, KLMOperation operation, KLMResource target) throws KLMAuthorizationException
    {
        spi.checkPermission(session, operation, target);
    }

    public Collection getPermissions(KLMUserSession session) throws KLMAuthorizationException
    {
        return spi.getPermissions(session);
    }

    public com.ibm.tklm.common.vobjects.KLMPermission getPermission(KLMUserSession session, String logicalKey) throws KLMAuthorizationException
    {
        return spi.getPermission(session, logicalKey);
    }

    public Collection getDeviceTypePermissions(KLMUserSession session) throws KLMAuthorizationException
    {
        return spi.getDeviceTypePermissions(session);
    }

    public boolean isInPolicy(KLMUserSession session, String resourceGroup, String resourceType, String operation) throws KLMAuthorizationException
    {
        return spi.isInPolicy(session, resourceGroup, resourceType, operation);
    }

    /**
     * Gets a collection of resources on which the specified operation is allowed.
     *
     * @param session - KLMUserSession.
     * @param operation - KLMOperation.
     * @return Collection of resources.
     * @throws KLMAuthorizationException
     */
    public Collection getAccessibleResources(KLMUserSession session, KLMOperation operation) throws KLMAuthorizationException
    {
        return spi.getAccessibleResources(session, operation);
    }
}
