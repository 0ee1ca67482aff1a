/*
 * Forwards key pair creation and rekeying to the KeyPairOperationServiceSpi held in spi, passing
 * every argument in its received order and returning the spi's KLMKeyPair. Nothing is checked or
 * caught here, so KLMException from the spi reaches the caller unchanged.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.spi.KeyPairOperationServiceSpi;

import java.util.ArrayList;

public class KeyPairOperationService implements KLMService{
	private KeyPairOperationServiceSpi spi = null;
	
	/**
	 * Public, unlike the constructors of the other services in this package, so outside code can
	 * build it directly.
	 */
	public KeyPairOperationService(KeyPairOperationServiceSpi keyOpSpi){
		this.spi = keyOpSpi;
	}
	
	public KLMKeyPair createKeyPair(KLMUserSession session, String pTransUUID, KLMKeyStore pKs,
			Name[] privAtts, Attribute[] pTemplateAttrs, Name[] pubAtts,
			Attribute[] pubTemplateAttrs, Name[] privKey, Attribute[] privTemplateAttrs,
			ArrayList<Attribute> theAtts, ArrayList<Attribute> pubAtts2) 
	throws KLMException {
		// Eleven arguments pass straight through; the name and attribute arrays must line up
		// positionally with the spi signature.
		return spi.createKeyPair(session, pTransUUID, pKs, privAtts, pTemplateAttrs, pubAtts, pubTemplateAttrs, privKey, privTemplateAttrs, theAtts, pubAtts2);
	}//End of createKeyPair

	
	public KLMKeyPair rekey (KLMUserSession session, String privKeyId, KLMKey pEncKey, KLMKey newEncKey,
			Integer offset, Name[] privAtts, Attribute[] pTemplateAttrs,
			Name[] pubAtts, Attribute[] pubTemplateAttrs, Name[] privKey,
			Attribute[] privTemplateAttrs, ArrayList<Attribute> theAtts,
			ArrayList<Attribute> pubAtts2, boolean rekeyServerSide) throws KLMException {
		// Both the current and the new encryption key are forwarded, with the rekeyServerSide flag
		// last.
		return spi.rekey(session, privKeyId, pEncKey, newEncKey, offset, privAtts, pTemplateAttrs, pubAtts, pubTemplateAttrs, privKey, privTemplateAttrs, theAtts, pubAtts2, rekeyServerSide);
	}//End of rekey	
	
}
