/*
 * Declares the creation of a key pair and the rekeying of an existing one. Each takes separate
 * name and attribute arrays for the template, the private key and the public key, plus a digest
 * attribute list for each half.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.ArrayList;

/*
 * Key pair creation and rekey.
 */
public abstract class KeyPairOperationServiceSpi {
	public abstract KLMKeyPair createKeyPair(KLMUserSession session, String keyUsage, KLMKeyStore ks, Name[] templateName, Attribute[] templateAttribute, Name[] privateKeyName, Attribute[] privateKeyAttribute, Name[] publicKeyName, Attribute[] publicKeyAttribute, ArrayList<Attribute> privateDigest, ArrayList<Attribute> publicDigest) throws KLMException;
	/**
	 * Rekey receives both existing halves, an Integer key length and a keepAlias flag.
	 */
	public abstract KLMKeyPair rekey(KLMUserSession session, String rekeyPurpose, KLMKey existingPrivateKLMKey, KLMKey existingPublicKLMKey, Integer keyLength, Name[] templateNames, Attribute[] templateAttributes, Name[] privateKeyNames, Attribute[] privateKeyAttributes, Name[] publicKeyNames, Attribute[] publicKeyAttributes, ArrayList<Attribute> existingPrivDigest, ArrayList<Attribute> existingPubDigest, boolean keepAlias) throws KLMException;
}
