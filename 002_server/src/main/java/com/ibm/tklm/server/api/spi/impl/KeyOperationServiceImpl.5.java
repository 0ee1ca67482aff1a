package com.ibm.tklm.server.api.spi.impl;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.crypto.SecretKey;

public class KeyOperationServiceImpl extends KeyOperationServiceSpi {

	private DataStoreLocal store = null;
	private static String className = KeyOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();

	private String[] parseAlias(String alias) throws KLMException {
		String[] aliasDecodes = null;
		// A plain alias is returned unchanged as a single entry. Anything else must parse as
		// prefix, start-end hex range.
		if (isAlias(alias)) {
			aliasDecodes = new String[1];
			aliasDecodes[0] = alias;
		} else {
			// try to parse the alias into 3 parts: 3 chararcter alias prefix,
			// start and end of alias range
			debug.trace("klmapi", className, "parseAlias",
					"try to parse as an alias range: " + alias);
			String[] strings = parseAliasRange(alias);
			BigInteger[] bigInts = validatePrefixRange(strings[0], strings[1],
					strings[2]);
			aliasDecodes = composeAliases(strings[0], bigInts[0], bigInts[1]);
		}
		return aliasDecodes;
	}
	
	private KLMKey[] constructKLMKeys(String[] keyAliasDecodes,
			KLMKeyStore cryptoAccess, int deviceType) throws KLMException {
		 TemplateService templateService = new TemplateServiceImpl();
		KLMKeyTemplate secretKeyTemplate = getSymKeyTemplate();
		KLMKey[] klmKeys = new KLMKey[keyAliasDecodes.length];
		
		// All keys in one batch share the same initial date and derived dates.
		Date initialDate = new Date();
		long currTime = initialDate.getTime();
	
		
		for (int i = 0; i < klmKeys.length; i++) {
			klmKeys[i] = fillInWithSecretKeyTemplate(secretKeyTemplate, initialDate, currTime);
		
			klmKeys[i].setAlias(keyAliasDecodes[i]);
			Name n = new Name(new Name.NameValue(Name.NameType.TEXT,
					keyAliasDecodes[i]));
			klmKeys[i].addName(n);
			// set device type
			
			klmKeys[i].setDeviceType(deviceType);
		}

		return klmKeys;
	}
	
	private String[] composeAliases(String prefix, BigInteger start, int length) {
		String[] aliases = new String[length];

		BigInteger[] startAndEnd = new BigInteger[2];

		// modify the return start key number by plus one to get new start value
		// if it is the first one, keep it as zero
		if (start == null) {
			startAndEnd[0] = new BigInteger("0");
		}
		else {
			startAndEnd[0] = start.add(BigInteger.ONE);
		}
		debug
				.trace("klmapi", className, "composeAliases",
						"get the new start big int = "
								+ startAndEnd[0].toString(16));
		startAndEnd[1] = new BigInteger((new Integer(length)).toString());
		// add new start number here also to get the correct end value
		if (start != null)
			startAndEnd[1] = startAndEnd[1].add(startAndEnd[0]);
		
		debug
				.trace("klmapi", className, "composeAliases",
						"get the new end big int = "
								+ startAndEnd[1].toString(16));
		
		return composeAliases(prefix, startAndEnd[0], startAndEnd[1]);
	}
	
	private KLMKey fillInWithSecretKeyTemplate(KLMKeyTemplate secretKeyTemplate, Date initialDate, long currTime) {
		debug.entry("klmapi",
				className, "fillInWithSecretKeyTemplate");
		KLMKey key = new KLMKey();

		int actDays = secretKeyTemplate.getActivationDays();
		int retDays = secretKeyTemplate.getRetirementDays();
		int totalDays = actDays + retDays;
		Date activationDate = null;
		Date deactivationDate = null;

		if (actDays > 0) {
			// days * 86400 is int arithmetic, and only the final * 1000L is long. Example: 2
			// activation days plus 30 retirement days gives activation at now + 2 days and
			// deactivation at now + 32 days.
			activationDate = new Date(currTime + actDays * 24 * 60
					* 60 * 1000L);
		} else {
			activationDate = initialDate;
		}
		// With no positive total the key gets no deactivation date.
		if (totalDays > 0) {
			deactivationDate = new Date(currTime + totalDays * 24 * 60
					* 60 * 1000L);
		}
		String algorithm = secretKeyTemplate.getKeyAlg("IBMJCE");
		int keysize = secretKeyTemplate.getKeysize();

		
		
		key.setActivationDate(activationDate);
		key.setAlgorithm(algorithm);
		key.setInitialDate(initialDate);
		key.setLength(keysize);
		key.setDeactivationDate(deactivationDate);
		key.setType(secretKeyTemplate.getKeyType());
	
		key.setFresh(true);

		debug.exit("klmapi",
				className, "fillInWithSecretKeyTemplate" 
					+ ", return klmkey: " + key);
		return key;
	}

	private String[] composeAliases(String prefix, BigInteger start,
			BigInteger end) {
		ArrayList list = new ArrayList();
		BigInteger cur = start;
		while (cur.compareTo(end) <= 0) {
			// Every alias is the prefix plus 18 hex digits taken from a 9-byte, right-aligned
			// buffer. For prefix "ABC" and value 255 this gives "ABC0000000000000000FF". A value
			// needing more than 9 bytes makes the arraycopy offset negative, so values must be
			// checked first.
			final byte[] aliasDecodes = { 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00,	0x00 };
			StringBuffer strb = new StringBuffer(prefix);
			byte[] bytes = cur.toByteArray();
			System.arraycopy(bytes, 0, aliasDecodes, aliasDecodes.length
					- bytes.length, bytes.length);
			bytes2hex(aliasDecodes, strb);
			String element = strb.toString();
			debug.trace("klmapi", className, "composeAliases", "get key alias="
					+ element);
			list.add(element);
			cur = cur.add(BigInteger.ONE);
		}

		return (String[]) (String[]) list.toArray(new String[list.size()]);
	}
	
	private void byte2hex(byte b, StringBuffer buf) {
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// Masking keeps negative bytes within 0..15 before indexing.
		int high = ((b & 0xf0) >> 4);
		int low = (b & 0x0f);
		buf.append(hexChars[high]);
		buf.append(hexChars[low]);
	}

	private void bytes2hex(byte[] bytes, StringBuffer buf) {
		for (byte bt : bytes) {
			byte2hex(bt, buf);
		}
	}
	
	private SecretKey[] doGenBatchSecretKey(int size, String batchAlias,
			int keyLenth, KLMKeyStore cryptoAccess) throws KLMException {

		Crypto crypto = new Crypto(cryptoAccess);
		SecretKey[] keys = crypto.generateSecretKeys(batchAlias,keyLenth, size);
		return keys;
	}

	private String[] parseAliasRange(String multiKeyName) {
		String[] aliasRange = { "", "", "" };
		String start = "";
		String SEPERATOR = "-";

		// Input like "ABC0001-00FF" splits into "ABC", "0001" and "00FF". Repeated dashes count as
		// one separator, and anything after a second dash is ignored.
		StringTokenizer st = new StringTokenizer(multiKeyName, SEPERATOR);
		if (st.hasMoreTokens())
			start = st.nextToken();

		if (st.hasMoreTokens())
			aliasRange[2] = st.nextToken();

		if (start != null) {
			// The first token must be at least 3 characters, otherwise substring throws.
			aliasRange[0] = start.substring(0, 3);
			aliasRange[1] = start.substring(3);
		}
		debug.trace("klmapi", className, "parseAliasRange",
				"after parsing, get alias in three parts: "
						+ aliasRange[0] + " " + aliasRange[1] + " "
						+ aliasRange[2]);
		return aliasRange;
	}

	private BigInteger[] validatePrefixRange(String prefix,
			String aliasRangeStart, String aliasRangeEnd) throws KLMException {
		BigInteger[] startAndEnd = new BigInteger[2];
		startAndEnd[0] = null;
		startAndEnd[1] = null;
		if (!APIUtil.isAlphabetic(prefix)) {
			
			throw new KLMException("CTGKM0401E", new Object[] { prefix });
		}

		if (aliasRangeStart == null || aliasRangeStart.equals("")
				|| aliasRangeEnd == null || aliasRangeEnd.equals("")) {
			throw new KLMException("CTGKM0402E", new Object[] {
					aliasRangeStart, aliasRangeEnd });
		}

		final byte[] byteStart = { 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,	0x00 };
		final byte[] byteEnd = { 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00 };

		// isCharHex accepts only uppercase, so input is uppercased here. Non-hex text, including a
		// sign, is rejected before BigInteger can parse it.
		isStringHex(aliasRangeStart.toUpperCase());
		isStringHex(aliasRangeEnd.toUpperCase());

		startAndEnd[0] = new BigInteger(aliasRangeStart, 16);
		byte[] bytes = startAndEnd[0].toByteArray();
		startAndEnd[1] = new BigInteger(aliasRangeEnd, 16);
		byte[] end = startAndEnd[1].toByteArray();

		// This check must come before the copies below, or a negative destination offset would
		// throw.
		if (bytes.length > byteStart.length || end.length > byteEnd.length) {
			throw new KLMException("CTGKM0404E");
		}

		// An end equal to the start is allowed and yields one alias.
		if (startAndEnd[1].compareTo(startAndEnd[0]) < 0) {
			throw new KLMException("CTGKM0405E");
		}
		
		// the most significant of the 9 bytes must stay zero
		System.arraycopy(bytes, 0, byteStart, byteStart.length - bytes.length,
				bytes.length);
		System.arraycopy(end, 0, byteEnd, byteEnd.length - end.length,
				end.length);
		if (byteStart[0] != (byte) 0x00 || byteEnd[0] != (byte) 0x00) {
			throw new KLMException("CTGKM0406E");
		}

		return startAndEnd;
	}

	private void isStringHex(String strg) throws KLMException {
		for (int i = 0; i < strg.length(); i++) {
			if (!isCharHex(strg.charAt(i))) {
				throw new KLMException("CTGKM0407E");
							}
		}
	}

	private boolean isCharHex(char ch) {
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		for (int i = 0; i < hexChars.length; i++) {
			if (ch == hexChars[i])
				return true;
		}
		return false;
	}
	

	private PublicKey getPublicKey(String alias, KLMKeyStore cryptoAccess)
			throws KLMException {
		debug.entry("klmapi", className, "getPublicKey");

		PublicKey pubKey = null;
		try {

debug.trace("klmapi",className, "getPublicKey", "Call meta data to get certificate material, keystore name is " +  cryptoAccess.getKeyStoreName() + "key alias is " + alias);
			
			
			// A null certificate throws inside this try, so the caller sees CTGKM0581E wrapping
			// CTGKM0408E.
			KLMCertificate cert = this.store.getCertificateMaterialByAlias(alias);
				
			if (cert == null) {
				throw new KLMException("CTGKM0408E", new Object[]{alias});
			}
			
			pubKey = cert.getCertificateMaterial().getPublicKey();

		} catch (Exception e) {
			debug.trace("klmapi", className, "getPublicKey", e);
			throw new KLMException("CTGKM0581E", e);
		}

		debug.exit("klmapi", className, "getPublicKey");
		return pubKey;
	}

	private void doExportSecretKey(String[] batchAliases, PublicKey pubKey,
			KLMKeyStore cryptoAccess, String exportFileAbsoluteName)
			throws KLMException {
		FileOutputStream exportFile = null;
		try {
			exportFile = new FileOutputStream(exportFileAbsoluteName);
		} catch (IOException e) {
			debug.trace("klmapi", className, "doExportSecretKey", e);
			throw new KLMException("CTGKM0409E", new Object[]{exportFileAbsoluteName});
		}

		Crypto crypto = new Crypto(cryptoAccess);

		for (String batchAlias : batchAliases) {
			exportSecretKeyToOutputStream(batchAlias, pubKey, cryptoAccess,
					exportFile, crypto);
		}

		try {
			exportFile.close();
		} catch (IOException ioexception) {
		}
	}

	private void exportSecretKeyToOutputStream(String keyAlias,
			PublicKey pubKey, KLMKeyStore cryptoAccess,
			OutputStream outputStream, Crypto crypto) throws KLMException {
		SecretKey secKey = getSecretKey(keyAlias, cryptoAccess);
		// getSecretKey can return null when stored material is absent.
		if (secKey == null) {
			throw new KLMException("CTGKM0565E", new Object[]{keyAlias});
		}
		byte[] encryptedSecKey = crypto.encryptKey(pubKey, secKey);
		DerOutputStream dos = new DerOutputStream();
		try {
			dos.putGeneralString(keyAlias);
			dos.putGeneralString(secKey.getAlgorithm());
			dos.putOctetString(encryptedSecKey);
			// The length written ahead of each record counts the tag byte plus the DER body. For a
			// 50-byte body it is 51, written as 00 00 00 33.
			int structLen = 1 + dos.toByteArray().length;
			byte derTag = getDerTag();

			// Each record is a 4-byte big-endian length, one tag byte, then the DER body holding
			// alias, algorithm name and the wrapped key. Records are appended in the order of the
			// aliases.
			outputStream.write(toByte4FromInt(structLen));
			outputStream.write(derTag);
			outputStream.write(dos.toByteArray());
		} catch (IOException e) {
			debug.trace("klmapi", className, "exportSecretKeyToOutputStream", e);
			throw new KLMException("CTGKM0410E");
		}
	}

	private final byte[] toByte4FromInt(int l) {
		// Big-endian: 0x12345678 becomes 12 34 56 78.
		return new byte[] { (byte) (l >> 24), (byte) (l >> 16), (byte) (l >> 8),
				(byte) l };
	}

	private byte getDerTag() {
		// Class byte 0x80 (context-specific), constructed form, tag number 0.
		return DerValue
				.createTag((byte) Byte.MIN_VALUE, true, (byte) 0);
	}
	
	private SecretKey getSecretKey(String key, KLMKeyStore cryptoAccess)
			throws KLMException {
		debug.entry("klmapi", className, "getSecretKey");

		SecretKey secKey = null;
		KLMKey klmKey = null;
		try {
			KLMKey[] klmKeys = this.store.getKeyMaterialByAlias(key, null);
			if (klmKeys != null && klmKeys.length > 0) {
				klmKey = klmKeys[0];
			}
			
		} catch (Exception e) {
			debug.trace("klmapi", className, "getSecretKey", e);
			throw new KLMException("CTGKM0581E", e);
		}
		if (klmKey == null) {
			throw new KLMException("CTGKM0565E", new Object[]{key});
		}

		try {
			// A stored key that is not a SecretKey becomes CTGKM0411E. Null material passes the
			// cast and is returned as null.
			secKey = (SecretKey) klmKey.getKeyMaterial();
		} catch (ClassCastException cce) {
			debug.trace("klmapi", className, "getSecretKey", cce);
			throw new KLMException("CTGKM0411E", new Object[]{key});
		}

		debug.exit("klmapi", className, "getSecretKey");
		return secKey;
	}

	private void doExportCertToPkcs12(String certAlias,
			KLMKeyStore cryptoAccess, PrintStream pkcs12File, String password)
			throws KLMException {
		debug.entry("klmapi", className, "doExportCertToPkcs12");

		KLMKey certObj = null;
		KLMCertificate[] certs = null;
		
		try {
			// Only the first private-key entry for the alias is used.
			KLMKey[] certs1 = this.store.getKeyMaterialByAlias(certAlias, ObjectType.ObjectTypes.PRIVATE_KEY);
			if (certs1 != null && certs1.length > 0) {
				certObj = certs1[0];
			}
			try {

				
debug.trace("klmapi",className, "getPublicKey", "Call meta data to get certificate, keystore name is " +  cryptoAccess.getKeyStoreName() + "key alias is " + certAlias);
				// A missing certificate ends up wrapped in CTGKM0581E by both catch blocks.
				KLMCertificate cert = this.store.lookupCertificateByAlias(certAlias,  cryptoAccess.getKeyStoreName());
					
				if (cert == null) {
					throw new KLMException("CTGKM0408E", new Object[]{certAlias});
				}
				certs = new KLMCertificate[1];
				certs[0] = cert;
				// The certificate material, when found, replaces the material on the looked-up
				// certificate before the chain is built.
				KLMCertificate certMaterial = this.store.getCertificateMaterialByAlias(certAlias);
				if (certMaterial != null) {
					certs[0].setCertificateMaterial(certMaterial.getCertificateMaterial());
				}
				
			} catch (Exception e) {
				debug.trace("klmapi", className, "getPublicKey", e);
				throw new KLMException("CTGKM0581E", e);
			}
			
		} catch (Exception e) {
			debug.trace("klmapi", className, "doExportCertToPkcs12", e);
			throw new KLMException("CTGKM0581E", e);
		}

		if (certObj == null) {
			throw new KLMException("CTGKM0565E", new Object[]{certAlias});
		}

		if (certs == null || certs.length == 0) {
			throw new KLMException("CTGKM0408E", new Object[]{certAlias});
		}

		PrivateKey secKey = null;
		X509Certificate[] certChain = new X509Certificate[certs.length];
		try {
			secKey = (PrivateKey) certObj.getKeyMaterial();
		} catch (ClassCastException cce) {
			throw new KLMException("CTGKM0412E", new Object[]{certAlias});
		}

		for (int i = 0; i < certChain.length; i++) {
			certChain[i] = ((X509Certificate) certs[i].getCertificateMaterial());
		}

		Crypto crypto = new Crypto(cryptoAccess);

		byte[] encodedPkcs12 = null;

		// The password is checked only after the lookups, so lookup failures are reported first.
		if (password == null || password.equals("")) {
			throw new KLMException("CTGKM0748E");
		}
		encodedPkcs12 = crypto.pkcs12Encode(secKey, certChain, certAlias,
				password.toCharArray());
		try {
			pkcs12File.write(encodedPkcs12);
		} catch (IOException ioe) {
			debug.trace("klmapi", className, "doExportCertToPkcs12", ioe);
			throw new KLMException("CTGKM0410E");
		}

		debug.exit("klmapi", className, "doExportCertToPkcs12");
	}
	
	private KLMTemplate[] getPrivateKeyTemplates(String usage) throws KLMException {

		APIUtil.validatePrivateKeyUsage(usage);
		KLMTemplate[] templates = new KLMTemplate[2];
		TemplateService ts = ServiceFactory.getTemplateService();
		// SPIKE and SPIKEClient usages, matched case-insensitively, get the SPIKE templates. Index
		// 0 holds the key template and index 1 the certificate template.
		if ((usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())) || (usage.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName()))) {
	
			templates[0] = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_SPIKE");
			templates[1] = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_SPIKE");
		}
		else {
			templates[0] = (KLMKeyTemplate) ts.getTemplate("KLM_KEY_METADATA_DEFAULTS");
			templates[1] = (KLMCertificateTemplate) ts.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
		}
		
		return templates;
	}
}
