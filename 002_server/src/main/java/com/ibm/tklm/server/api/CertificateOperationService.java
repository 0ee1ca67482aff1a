/*
 * Handles certificate work behind one class: request and self-signed generation, import, export,
 * search, paging, expiry listing, and KMIP certify and recertify. Every method forwards its
 * arguments in the same order to the CertificateOperationServiceSpi set at construction and
 * returns the SPI result unchanged. No method validates, converts or catches anything, so each
 * KLMException comes straight from the SPI. Most methods take a KLMUserSession first, four take
 * none, and certify and recertify take it last, so argument order differs between methods.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CertificateOperationService implements KLMService
{
    /**
     * Set once by the constructor and never reassigned in this class; every method reads it, and
     * the class holds no other state.
     */
    private CertificateOperationServiceSpi spi;

    /**
     * Package-private, so only code in com.ibm.tklm.server.api can create this service. A null spi
     * is accepted here and only fails, with NullPointerException, when a method is first called.
     */
    CertificateOperationService(CertificateOperationServiceSpi spi)
    {
        this.spi = spi;
    }

    /**
     * Generates a PKCS10 certificate signing request.
     *
     * @param deviceType
     * @param alias
     * @param ksName
     * @param commonName
     * @param oName
     * @param oUnit
     * @param localityName
     * @param stateName
     * @param countryCode
     * @param emailAddress
     * @param validityPeriod
     * @param keyStore
     * @param signatureAlgorithm
     * @throws KLMException
     */
    public byte[] generateCertRequest(KLMUserSession session, String deviceType, String alias, String ksName,
                                      String commonName, 
                                      String oName, 
                                      String oUnit, 
                                      String localityName, 
                                      String stateName, 
                                      String countryCode, 
                                      String emailAddress,
                                      int validityPeriod,
                                      KLMKeyStore keyStore,
                                      String signatureAlgorithm) throws KLMException
    {
        // The subject fields are positional and mostly adjacent Strings, so swapping two of them,
        // such as localityName and stateName, compiles and is forwarded unnoticed. validityPeriod is a
        // primitive int, so a value is always supplied.
        return spi.generateCertRequest(session, deviceType, alias, ksName, commonName, oName, oUnit, localityName, stateName, countryCode,
                                       emailAddress, validityPeriod, keyStore, signatureAlgorithm);
    }

    /**
     * Generates a self signed certificate.
     * @throws KLMException
     */
    public void generateSelfSignedCertificate(KLMUserSession session, String commonName, 
                                              String oUnit, 
                                              String oName, 
                                              String localityName, 
                                              String stateName,
                                              String countryCode, 
                                              String emailAddress, 
                                              String keyLabel,
                                              String certLabel, 
                                              int keySize,
                                              KLMKeyStore keyStore,
                                              String signatureAlgorithm) throws KLMException
    {
        // The subject name parameters come in a different order from generateCertRequest: here
        // oUnit precedes oName, while there oName precedes oUnit. Copying an argument list between
        // the two methods therefore swaps organisation and unit without a compile error. keySize
        // is an int and is forwarded as given.
        spi.generateSelfSignedCertificate(session, commonName, oUnit, oName, localityName, stateName,
                                          countryCode, emailAddress, keyLabel, certLabel, keySize, keyStore, signatureAlgorithm);
    }

    /**
     * Destroys a certificate from keystore
     *
     * @param certificate
     * @throws KLMException
     */
    public void destroyCertificate(KLMUserSession session, KLMCertificate certificate) throws KLMException
    {
        // The whole KLMCertificate bean is forwarded, and nothing here reads its fields to pick
        // the certificate.
        spi.destroyCertificate(session, certificate);
    }

    /**
     * Searches a certificate.
     *
     * @param certLabel
     * @throws KLMException
     */
    public KLMCertificate searchCertificate(KLMUserSession session, String certLabel) throws KLMException
    {
        // This two-argument overload has no keystore. It and the three-argument overload below
        // reach different SPI overloads; neither defaults to the other.
        return spi.searchCertificate(session, certLabel);
    }

    /**
     * Searches a certificate.
     *
     * @param certLabel
     * @param keyStore - key store properties
     * @return KLMCertificate
     * @throws KLMException
     */
    public KLMCertificate searchCertificate(KLMUserSession session, String certLabel, KLMKeyStore keyStore) throws KLMException
    {
        // Passing a null keyStore still selects this overload and reaches the SPI's three-argument
        // search, not the two-argument one.
        return spi.searchCertificate(session, certLabel, keyStore);
    }

    /**
     * Search certificates by a template arg - any of its properties.
     *
     * @param klmCertificate - Template argument.
     * @return collection of KLMCertificates.
     * @throws KLMException
     */
    public Collection<KLMCertificate> searchCertificates(KLMUserSession session, KLMCertificate klmCertificate) throws KLMException
    {
        // The template bean is forwarded as is, together with the session, unlike getCertificates
        // below, which calls the one-argument SPI overload.
        return spi.searchCertificates(session, klmCertificate);
    }

    /**
     * Searches certificates by template without a session, so no permission is checked.
     */
    public Collection<KLMCertificate> getCertificates(KLMCertificate klmCertificate) throws KLMException
    {
        // Reaches spi.searchCertificates with only the template, the one search in this class that
        // passes no KLMUserSession. The public name differs from the SPI method it calls.
        return spi.searchCertificates(klmCertificate);
    }

    /**
     * offset and limit are primitive ints forwarded without range checks, so negative or zero
     * values reach the SPI unchanged. For example, offset 20 with limit 10 is passed exactly as 20
     * and 10.
     */
    public Collection<KLMCertificate> searchCertificates(KLMUserSession session, 
                                                         KLMCertificate klmCertificate,
    		                                             int offset,
    		                                             int limit) throws KLMException
    {
        return spi.searchCertificates(session, klmCertificate, offset, limit);
    }
    
    public Collection<KLMCertificate> searchCertificates(KLMUserSession session, 
                                                         KLMCertificate klmCertificate,
    		                                             int offset,
    		                                             int limit,
    		                                             String orderBy,
    		                                             Map<String, String> displaySequence,
    		                                             boolean ascending,
    		                                             CountHolder pageSet) throws KLMException
    {
        // pageSet is a CountHolder handed to the SPI untouched, and this class neither reads nor
        // fills it. orderBy and displaySequence are likewise passed through, so no column names
        // are checked here.
        return spi.searchCertificates(session, klmCertificate, offset, limit, orderBy, displaySequence, ascending, pageSet);
    }

    /**
     * Updates a certificate
     * @param oldKeyLabel : Existing cert label
     * @param updatedCertificate : Updated cert bean
     * @throws KLMException
     */
    public void updateCertificate(KLMUserSession session, String oldKeyLabel, KLMCertificate updatedCertificate) throws KLMException
    {
        // The label parameter is named oldKeyLabel, while the javadoc calls it an existing cert
        // label. Either way it is forwarded in the same position, ahead of the updated bean.
        spi.updateCertificate(session, oldKeyLabel, updatedCertificate);
    }

    /**
     * Imports a certificate
     *
     * @param keyLabel
     * @param certLabel
     * @param klmCertificate
     * @param keyStore : user input
     * @param id
     * @throws KLMException
     */
    public String importCertificate(KLMUserSession session, String keyLabel,
                                    String certLabel, KLMCertificate klmCertificate,
                                    KLMKeyStore keyStore, 
                                    String id) throws KLMException
    {
        // Returns the SPI's String result unchanged; the id argument is forwarded last, after the
        // keystore.
        return spi.importCertificate(session, keyLabel, certLabel, klmCertificate, keyStore, id);
    }
    
    /**
     * Register a certificate.
     *
     * @param x509Cert
     * @param attributes
     * @param policies
     * @param newKeyStore
     * @param aliasToDB
     * @param kmipAttrs
     * @throws KLMException
     */
    public KLMCertificate registerCert(KLMUserSession session, X509Certificate x509Cert, Attribute[] attributes, Name[] policies, KLMKeyStore newKeyStore, 
                                       String aliasToDB,
                                       ArrayList<Attribute> kmipAttrs) throws KLMException 
    {
        // kmipAttrs is declared as ArrayList rather than List, so callers holding another List
        // implementation must copy it into an ArrayList first. The attributes and policies arrays
        // are passed as is.
        return spi.registerCert(session, x509Cert, attributes, policies, newKeyStore, aliasToDB, kmipAttrs);
    }

    /**
     * Imports a trusted certificate
     * @param keyLabel
     * @param certLabel
     * @param klmCertificate
     * @throws KLMException
     */
    public String importTrustedCertificate(String keyLabel,
                                           String certLabel, 
                                           KLMCertificate klmCertificate) throws KLMException
    {
        // Takes no session and passes none, unlike searchTrustedCertificates, which forwards one.
        return spi.importTrustedCertificate(keyLabel, certLabel, klmCertificate);
    }

    /**
     * Searches trusted certificates
     * @param certLabelSearchCriteria
     * @throws KLMException
     */
    public Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession session, String certLabelSearchCriteria) throws KLMException
    {
        return spi.searchTrustedCertificates(session, certLabelSearchCriteria);
    }

    /**
     * Deletes a trusted certificate
     * @param certLabel
     * @throws KLMException
     */
    public void deleteTrustedCertificate(String certLabel) throws KLMException
    {
        // Deletion is by label only, with no session argument. Nothing here confirms that the
        // certificate exists before forwarding.
        spi.deleteTrustedCertificate(certLabel);
    }

    /**
     * Exports certificate
     *
     * @param keyLabel
     * @param certLabel
     * @param exportedCertLabel
     * @throws KLMException
     */
    public void exportCertificate(KLMUserSession session, String keyLabel, String certLabel, String exportedCertLabel) throws KLMException
    {
        // keyLabel, certLabel and exportedCertLabel are three adjacent Strings, so the compiler
        // does not check their order at the call site.
        spi.exportCertificate(session, keyLabel, certLabel, exportedCertLabel);
    }

    /**
     * days is a primitive int and key a boxed Integer, so key may be null while days always has a
     * value. sortBy is a plain String.
     */
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession session, int days, String label, Integer key, String sortBy) throws KLMException
    {
        return spi.getToBeExpiredCertificates(session, days, label, key, sortBy);
    }
    
    /**
     * Paged form of the sortBy overload. It uses pageBegin and pageEnd where the search methods
     * use offset and limit, and forwards all eleven arguments in order.
     */
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession session, 
                                                           int days,
                                                           String label, 
                                                           Integer key, 
                                                           String sortBy,
                                                           int pageBegin,
                                                           int pageEnd,
                                                           String orderBy,
                                                           Map<String, String> displaySequence,
                                                           boolean ascending,
                                                           CountHolder pageSet) throws KLMException
    {
        return spi.getToBeExpiredCertificates(session, days, label, key, sortBy, pageBegin, pageEnd, orderBy, displaySequence, ascending, pageSet);
    }
    
    /**
     * This overload differs from the first only in its fifth parameter, String[] instead of
     * String. A call passing a literal null there is therefore ambiguous and does not compile; the
     * caller must cast, for example (String[]) null, to pick this one.
     */
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession session, int days, String label, Integer key, String[] deviceGroups) throws KLMException
    {
        return spi.getToBeExpiredCertificates(session, days, label, key, deviceGroups);
    }
    /**
     * The same pairing applies here: a literal null for deviceGroups clashes with the paged sortBy
     * overload, so it needs a cast to String[] or String.
     */
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession session, 
                                                           int days,
                                                           String label, 
                                                           Integer key, 
                                                           String[] deviceGroups,
                                                           int pageBegin,
                                                           int pageEnd,
                                                           String orderBy,
                                                           Map<String, String> displaySequence,
                                                           boolean ascending,
                                                           CountHolder pageSet) throws KLMException
    {
        return spi.getToBeExpiredCertificates(session, days, label, key, deviceGroups, pageBegin, pageEnd, orderBy, displaySequence, ascending, pageSet);
    }

    /**
     * Searches certificates with its private key.
     *
     * @param klmCertificate
     * @throws KLMException
     */
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession session, KLMCertificate klmCertificate) throws KLMException
    {
        // This two-argument search forwards only the template. The overloads below add offset and
        // limit, then ordering and a CountHolder.
        return spi.searchCertificatesWithPrivateKey(session, klmCertificate);
    }
    
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession session, 
                                                                       KLMCertificate klmCertificate,
                                                                       int offset,
                                                                       int limit) throws KLMException
    {
        return spi.searchCertificatesWithPrivateKey(session, klmCertificate, offset, limit);
    }
    
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession session, 
                                                                       KLMCertificate klmCertificate,
                                                                       int offset,
                                                                       int limit,
                                                                       String orderBy,
                                                                       Map<String, String> displaySequence,
                                                                       boolean ascending,
                                                                       CountHolder pageSet) throws KLMException
    {
        // Passes the same ordering and paging arguments as the matching searchCertificates
        // overload, in the same order, to the SPI's private-key search.
        return spi.searchCertificatesWithPrivateKey(session, klmCertificate, offset, limit, orderBy, displaySequence, ascending, pageSet);
    }
    /**
     * Search certificates by the given search parameters
     *
     * @param searchParams
     * @return collection of KLMCertificates.
     * @throws KLMException
     */
    public Collection<KLMCertificate> searchByFilter(KLMUserSession session, TklmSearchParameters searchParams) throws KLMException
    {
        // The filter object is forwarded whole, and no field of TklmSearchParameters is read here.
        return spi.searchByFilter(session, searchParams);
    }
    
    public int countDevicesReferencingCert(KLMUserSession session, KLMCertificate certificate) throws KLMException
    {
        // Returns the SPI's int count as is. This class adds no caching, so each call asks the SPI
        // again.
        return spi.countDevicesReferencingCert(session, certificate);
    }

    /**
     * Create initial metadata for keys/certificate generated through request generation process
     * 
     * @param keyName
     * @param certOwner
     * @param usages
     * @param policies
     */
    public void createKeyStoreEntryMetaData(String keyName, String certOwner, String usages, String policies) throws KLMException
    {
        // Takes no session. usages and policies are each a single String rather than a collection,
        // forwarded in the order keyName, certOwner, usages, policies.
        spi.createKeyStoreEntryMetaData(keyName, certOwner, usages, policies);
    }
    
    public String addPendingClientCert(KLMUserSession session, KLMClientCertificate clientCert) throws KLMException
    {
        // Returns the String the SPI produces for the added pending client certificate without
        // inspecting it.
        return spi.addPendingClientCert(session, clientCert);
    }
    
    public KMIPObject recertify(String certificate,
            					int conOrder,
            					Integer conMod,
            					Name[] attrNames,
            					Attribute[] attrs,
            					byte[] issuerPin,
            					ArrayList<Attribute> kmipExtendedAttrs,
            					KLMUserSession session) throws KLMException {
        
        // Unlike most methods here, recertify takes the session as its last argument and forwards
        // it last. conMod is a boxed Integer that may be null, while conOrder is an int.
        return spi.recertify(certificate, conOrder, conMod, attrNames, attrs, issuerPin, kmipExtendedAttrs, session);
    }

    public KMIPObject certify(String csr,
            				  int conOrder,
            				  Name[] attrNames,
            				  Attribute[] attrs,
            				  byte[] issuerPin,
            				  ArrayList<Attribute> kmipExtendedAttrs,
            				  KLMUserSession session) throws KLMException {
        
        // certify matches recertify without conMod, takes csr where recertify takes certificate,
        // and again passes the session last.
        return spi.certify(csr, conOrder, attrNames, attrs, issuerPin, kmipExtendedAttrs, session);
    }

}
