/*
 * Serves client records, and the relations between clients and key or certificate labels, by
 * calling the data store from APIUtil.getDataStore in every method. There is no SPI and no field,
 * so each call looks up the store afresh. None of the methods takes a KLMUserSession, and results
 * and exceptions come straight from the data store.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.util.Collection;

/**
 * Client and client key/cert relation operations backed by the data store.
 */
public class ClientService implements KLMService
{
    /**
     * Takes no arguments because the class keeps no state, so instances are interchangeable.
     */
    public ClientService()
    {}

    public KLMClient getClient(String name, int type) throws KLMException
    {
        return APIUtil.getDataStore().getClient(name, type);
    }

    public Collection<KLMClient> getAllClients() throws KLMException
    {
        return APIUtil.getDataStore().getClientList();
    }

    /**
     * The paged form forwards offset and limit without checks, while the no-argument form calls a
     * separate, unpaged data store method.
     */
    public Collection<KLMClient> getAllClients(int offset, int limit) throws KLMException
    {
        return APIUtil.getDataStore().getClientList(offset, limit);
    }
    
    public Collection<KLMClient> searchClient(KLMClient client) throws KLMException
    {
        return APIUtil.getDataStore().searchClient(client);
    }

    public KLMClient addClient(KLMClient client) throws KLMException
    {
        return APIUtil.getDataStore().addClient(client);
    }

    public void deleteClient(String name) throws KLMException
    {
        // Deletes by name alone with no type, while getClient needs both a name and an int type.
        APIUtil.getDataStore().deleteClient(name);
    }

    //client key cert relation methods
    public KLMClientKeyCertRelation addClientKeyCertRelation(KLMClientKeyCertRelation kccr) throws KLMException
    {
        return APIUtil.getDataStore().addClientKeyCertRelation(kccr);
    }

    public Collection<KLMClientKeyCertRelation> getClientKeyCertsByClient(String clientName) throws KLMException
    {
        return APIUtil.getDataStore().searchClientKeyCertRelationByClient(clientName);
    }

    /**
     * Despite the KeyCert in the method name, the value passed to the search is a certificate
     * label.
     */
    public Collection<KLMClientKeyCertRelation> getClientKeyCertsByKeyCert(String certLabel) throws KLMException
    {
        return APIUtil.getDataStore().searchClientKeyCertRelationByKeyCert(certLabel);
    }
    
    /**
     * From a direction of Cert to Assigned Client
     * @param certLabel
     * @return # of clients associated with the Cert
     * @throws KLMException
     */
    public int getClientCount(String certLabel) throws KLMException
    {
    	return APIUtil.getDataStore().getClientCount(certLabel);
    }

    public Collection<KLMClientKeyCertRelation> searchClientKeyCertRelation(KLMClientKeyCertRelation clientKeyCertRelation) throws KLMException
    {
        // The relation bean is forwarded as a search template; no field of it is read here.
        return APIUtil.getDataStore().searchClientKeyCertRelation(clientKeyCertRelation);
    }
}
