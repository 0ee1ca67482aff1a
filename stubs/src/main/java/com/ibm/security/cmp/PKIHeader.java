// Stand-in for the maker's CMP message header (RFC 4210): holds the header fields.
package com.ibm.security.cmp;

import java.math.BigInteger;
import java.util.Date;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.KeyIdentifier;

public class PKIHeader {
	private final BigInteger pvno;
	private final GeneralName sender;
	private final GeneralName recipient;
	private final Date messageTime;
	private final AlgorithmId protectionAlg;
	private final KeyIdentifier senderKID;
	private final KeyIdentifier recipKID;
	private final byte[] transactionID;
	private final byte[] senderNonce;
	private final byte[] recipNonce;
	private final String[] freeText;
	private final InfoTypeAndValue[] generalInfo;

	public PKIHeader(BigInteger pvno, GeneralName sender, GeneralName recipient, Date messageTime,
			AlgorithmId protectionAlg, KeyIdentifier senderKID, KeyIdentifier recipKID, byte[] transactionID,
			byte[] senderNonce, byte[] recipNonce, String[] freeText, InfoTypeAndValue[] generalInfo) {
		this.pvno = pvno;
		this.sender = sender;
		this.recipient = recipient;
		this.messageTime = messageTime;
		this.protectionAlg = protectionAlg;
		this.senderKID = senderKID;
		this.recipKID = recipKID;
		this.transactionID = transactionID;
		this.senderNonce = senderNonce;
		this.recipNonce = recipNonce;
		this.freeText = freeText;
		this.generalInfo = generalInfo;
	}

	public GeneralName getSender() {
		return sender;
	}

	public GeneralName getRecipient() {
		return recipient;
	}

	public byte[] getTransactionID() {
		return transactionID;
	}

	public byte[] getSenderNonce() {
		return senderNonce;
	}

	public byte[] getRecipNonce() {
		return recipNonce;
	}
}
