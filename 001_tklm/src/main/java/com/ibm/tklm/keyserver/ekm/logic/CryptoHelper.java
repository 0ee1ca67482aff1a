/*
 * Performs the key server's cryptographic work through the Java security APIs: hashing, secret key
 * generation, wrapping and unwrapping secret keys with public and private keys, building public
 * and secret keys, signature and HMAC checks, symmetric encryption with optional associated data,
 * and looking up certificates and signing keys in the data store. The constructor reads two server
 * settings. One chooses the provider name, and registers the FIPS provider when asked. The other
 * sets useOaepParams, which decides whether extra algorithm parameters are built. Most operations
 * have two paths: when useProviderObject is true they take the engine from the shared provider
 * object while holding its lock, otherwise they look it up by providerName. Failures are logged
 * through the logger's exit call and rethrown, mostly as KLMException, and the text for log
 * arguments, config keys and algorithm names is read by index from the static strings table.
 */
package com.ibm.tklm.keyserver.ekm.logic;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

	/**
	 * Shared debug logger; branch choices go to trace, and each failure path calls exit with the
	 * failing step's table entry before throwing, so a thrown error always has a matching log
	 * record.
	 */
	private KMSDebug logger = KMSDebug.getInstance();

	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		int length;
		// only a one-character array is masked here; longer ones are returned as they are
		do {
			length = c.length;
			if (length >= 2) {
				return c;
			}
		} while (length == 0);
		c[0] ^= 0x60;
		return c;
	}

	/**
	 * Changes each char of the array in place by XOR with a value picked by position (i % 5 cycles
	 * through five constants), then returns the interned String so equal results share one
	 * instance.
	 */
	private static String xorToString(char[] c) {
		int i = 0;
		// the first character is masked before the length is checked
		do {
			int x;
			switch (i % 5) {
			case 0:
				x = 0x57;
				break;
			case 1:
				x = 0x62;
				break;
			case 2:
				x = 0x7a;
				break;
			case 3:
				x = 0x15;
				break;
			default:
				x = 0x60;
			}
			c[i] ^= x;
			i++;
		} while (i < c.length);
		return new String(c).intern();
	}

	/**
	 * Text looked up by index throughout the class as logger arguments, configuration keys,
	 * provider names, algorithm names and exception messages; it is filled once when the class
	 * loads, so every index used must stay below its length.
	 */
	private static final String[] strings;

	/**
	 * Passed as the second argument of every logger call so all records from this class carry the
	 * same source.
	 */
	private static String logSource;

	static {
		// Sized 67 because the highest index read anywhere in the class is 66, in verifyHmac.
		strings = new String[67];
		strings[0] = xorToString(toXorChars(""));
		strings[1] = xorToString(toXorChars(""));
		strings[2] = xorToString(toXorChars(""));
		strings[3] = xorToString(toXorChars(""));
		strings[4] = xorToString(toXorChars(""));
		strings[5] = xorToString(toXorChars(""));
		strings[6] = xorToString(toXorChars(""));
		strings[7] = xorToString(toXorChars(""));
		strings[8] = xorToString(toXorChars(""));
		strings[9] = xorToString(toXorChars(""));
		strings[10] = xorToString(toXorChars(""));
		strings[11] = xorToString(toXorChars(""));
		strings[12] = xorToString(toXorChars(""));
		strings[13] = xorToString(toXorChars(""));
		strings[14] = xorToString(toXorChars(""));
		strings[15] = xorToString(toXorChars(""));
		strings[16] = xorToString(toXorChars(""));
		strings[17] = xorToString(toXorChars(""));
		strings[18] = xorToString(toXorChars(""));
		strings[19] = xorToString(toXorChars(""));
		strings[20] = xorToString(toXorChars(""));
		strings[21] = xorToString(toXorChars(""));
		strings[22] = xorToString(toXorChars(""));
		strings[23] = xorToString(toXorChars(""));
		strings[24] = xorToString(toXorChars(""));
		strings[25] = xorToString(toXorChars(""));
		strings[26] = xorToString(toXorChars(""));
		strings[27] = xorToString(toXorChars(""));
		strings[28] = xorToString(toXorChars(""));
		strings[29] = xorToString(toXorChars(""));
		strings[30] = xorToString(toXorChars(""));
		strings[31] = xorToString(toXorChars(""));
		strings[32] = xorToString(toXorChars(""));
		strings[33] = xorToString(toXorChars(""));
		strings[34] = xorToString(toXorChars(""));
		strings[35] = xorToString(toXorChars(""));
		strings[36] = xorToString(toXorChars(""));
		strings[37] = xorToString(toXorChars(""));
		strings[38] = xorToString(toXorChars(""));
		strings[39] = xorToString(toXorChars(""));
		strings[40] = xorToString(toXorChars(""));
		strings[41] = xorToString(toXorChars(""));
		strings[42] = xorToString(toXorChars(""));
		strings[43] = xorToString(toXorChars(""));
		strings[44] = xorToString(toXorChars(""));
		strings[45] = xorToString(toXorChars(""));
		strings[46] = xorToString(toXorChars(""));
		strings[47] = xorToString(toXorChars(""));
		strings[48] = xorToString(toXorChars(""));
		strings[49] = xorToString(toXorChars(""));
		strings[50] = xorToString(toXorChars(""));
		strings[51] = xorToString(toXorChars(""));
		strings[52] = xorToString(toXorChars(""));
		strings[53] = xorToString(toXorChars(""));
		strings[54] = xorToString(toXorChars(""));
		strings[55] = xorToString(toXorChars(""));
		strings[56] = xorToString(toXorChars(""));
		strings[57] = xorToString(toXorChars(""));
		strings[58] = xorToString(toXorChars(""));
		strings[59] = xorToString(toXorChars(""));
		strings[60] = xorToString(toXorChars(""));
		strings[61] = xorToString(toXorChars(""));
		strings[62] = xorToString(toXorChars(""));
		strings[63] = xorToString(toXorChars(""));
		strings[64] = xorToString(toXorChars(""));
		strings[65] = xorToString(toXorChars(""));
		strings[66] = xorToString(toXorChars(""));
		logSource = xorToString(toXorChars(""));
	}

	/**
	 * Set by the constructor to one of two table entries; every name-based getInstance call uses
	 * it, and generateKey, unwrapKey and destroyKey compare it against table entries to choose
	 * provider-specific behavior.
	 */
	String providerName = null;

	/**
	 * Serves both as the engine source and as the lock on the provider-object path; that path
	 * synchronizes on it, so it must be non-null whenever useProviderObject is true.
	 */
	Provider provider = null;

	/**
	 * Chooses between the provider-object path and the name path in digest, generateKey, wrapKey,
	 * unwrapKey, createPublicKey, createSecretKey and verifySignature; encryptWithIv, doCipher,
	 * hmac, verifyHmac and sign do not read it.
	 */
	boolean useProviderObject = false;

	/**
	 * Consulted only on the name path of generateKey and unwrapKey, and there only when
	 * providerName also matches one of two table entries.
	 */
	private boolean useOaepParams = false;

	private boolean ready = false;

	public CryptoHelper(EkmServer ekmServer) throws KLMException {
		logger.entry(strings[0], logSource, strings[42]);

		// The config value is cast to String, so a non-String value under this key fails here with
		// ClassCastException.
		String userFipsMode = (String) ekmServer.getConfig().get(strings[41]);
		// The comparison ignores case; a missing setting (null) falls to the else branch rather
		// than throwing.
		if (userFipsMode != null && userFipsMode.compareToIgnoreCase(strings[40]) == 0) {
			providerName = strings[39];
			// Registering the FIPS provider lets the later lookups by name find it;
			// Security.addProvider leaves an already installed provider in place, so building a
			// second helper does not add a duplicate.
			Security.addProvider(new IBMJCEFIPS());
		} else {
			providerName = strings[38];
		}

		String vendorUseOaepParam = (String) ekmServer.getConfig().get(strings[37]);
		// A missing setting is replaced by a default table entry, so the compareToIgnoreCase below
		// never runs on null.
		if (vendorUseOaepParam == null) {
			vendorUseOaepParam = strings[36];
		}
		if (vendorUseOaepParam.compareToIgnoreCase(strings[35]) == 0) {
			logger.trace(strings[0], logSource, strings[42], strings[34]);
			useOaepParams = true;
		} else {
			logger.trace(strings[0], logSource, strings[42], strings[33]);
			useOaepParams = false;
		}

		logger.exit(strings[0], logSource, strings[42]);
	}

	public byte[] computeHash(String alg, byte[] data, int offset, int len) throws KLMException {
		// Plain delegation: same algorithm, range and fallback rules as digest.
		return digest(alg, data, offset, len);
	}

	/** The entries gathered into one list, in their order. */
	public java.util.ArrayList digestAll(byte[][] list) {
		// No hashing happens here: each array reference is added as it stands, so later changes to
		// an input array show in the list, and a null argument throws NullPointerException.
		java.util.ArrayList all = new java.util.ArrayList();
		for (int i = 0; i < list.length; i++) {
			all.add(list[i]);
		}
		return all;
	}

	/**
	 * Returns the hash of data[offset .. offset+len); an out-of-range offset or length makes
	 * MessageDigest.update throw IllegalArgumentException, which is not caught here.
	 */
	public byte[] digest(String alg, byte[] data, int offset, int len) throws KLMException {

		String fcn = strings[29];
		byte[] digest = null;

		if (useProviderObject) {
			// The digest is computed while holding the provider's lock, so concurrent callers
			// sharing that provider run one at a time.
			synchronized (provider) {
				MessageDigest messageDigest;
				try {
					messageDigest = MessageDigest.getInstance(alg, provider);
				} catch (NoSuchAlgorithmException ne) {
					try {
						messageDigest = MessageDigest.getInstance(alg);
					} catch (NoSuchAlgorithmException e) {
						logger.exit(strings[0], logSource, fcn, strings[3] + e);
						throw new KLMException(ne);
					}
				}
				messageDigest.update(data, offset, len);
				digest = messageDigest.digest();
			}
		} else {
			MessageDigest messageDigest;
			try {
				messageDigest = MessageDigest.getInstance(alg, providerName);
			} catch (Exception e) {
				logger.trace(strings[0], logSource, fcn, strings[28] + e);
				try {
					messageDigest = MessageDigest.getInstance(alg);
				} catch (NoSuchAlgorithmException e1) {
					logger.exit(strings[0], logSource, fcn, strings[3] + e1);
					throw new KLMException(e);
				}
			}
			messageDigest.update(data, offset, len);
			digest = messageDigest.digest();
		}

		return digest;
	}

	/**
	 * Creates a new secret key for the named algorithm. Lookup failures surface as
	 * NoSuchAlgorithmException rather than KLMException, while parameter building or init failures
	 * on the name path surface as KLMException.
	 */
	SecretKey generateKey(String algorithm) throws KLMException, NoSuchAlgorithmException {

		SecretKey key = null;
		if (useProviderObject) {
			synchronized (provider) {
				KeyGenerator keyGenerator;
				try {
					keyGenerator = KeyGenerator.getInstance(algorithm, provider);
				} catch (NoSuchAlgorithmException e) {
					logger.exit(strings[0], logSource, strings[56], strings[3] + e);
					throw new NoSuchAlgorithmException(e.getMessage());
				} catch (Error e) {
					String stackTrace = null;
					StackTraceElement[] sel = e.getStackTrace();
					for (int i = 0; i < sel.length; i++) {
						if (stackTrace == null) {
							stackTrace = sel[i].toString() + "\n";
						} else {
							stackTrace = stackTrace + sel[i].toString() + "\n";
						}
					}
					logger.trace(strings[0], logSource, strings[44], strings[1] + stackTrace);
					logger.exit(strings[0], logSource, strings[44], strings[3] + e);
					throw new NoSuchAlgorithmException(stackTrace + "\n" + e.getMessage());
				}
				// Only when the generator's algorithm equals table entry 47 is the key size forced
				// to 256 bits; other algorithms keep the provider's default size.
				if (keyGenerator.getAlgorithm().equals(strings[47])) {
					keyGenerator.init(256);
				}
				key = keyGenerator.generateKey();
			}
		} else {
			KeyGenerator keyGenerator;
			try {
				keyGenerator = KeyGenerator.getInstance(algorithm, providerName);
			} catch (Exception e) {
				logger.exit(strings[0], logSource, strings[49], strings[3] + e);
				throw new NoSuchAlgorithmException(e.getMessage());
			} catch (Error e) {
				String stackTrace = null;
				StackTraceElement[] sel = e.getStackTrace();
				for (int i = 0; i < sel.length; i++) {
					if (stackTrace == null) {
						stackTrace = sel[i].toString() + "\n";
					} else {
						stackTrace = stackTrace + sel[i].toString() + "\n";
					}
				}
				logger.trace(strings[0], logSource, strings[51], strings[1] + stackTrace);
				logger.exit(strings[0], logSource, strings[51], strings[3] + e.getMessage());
				throw new NoSuchAlgorithmException(stackTrace + "\n" + e.getMessage());
			}

			AlgorithmParameterSpec algParam = null;
			// Extra parameters are built only when the provider name matches entry 15 or 25,
			// ignoring case, and useOaepParams is set; otherwise algParam stays null and the plain
			// init below is used.
			if ((providerName.equalsIgnoreCase(strings[15]) || providerName.equalsIgnoreCase(strings[25]))
					&& useOaepParams) {
				if (keyGenerator.getAlgorithm().equals(strings[47])) {
					logger.trace(strings[0], logSource, strings[55], strings[58] + providerName);
					try {
						// The parameter class is loaded by name through reflection, so it need not
						// be present at compile time; for the entry-47 algorithm it is built with
						// an int argument of 256, otherwise with its no-argument constructor.
						Class aesAlgParams = Class.forName(strings[23]);
						Object[] aesAlgParamsArg = { new Integer(256) };
						algParam = (AlgorithmParameterSpec) aesAlgParams.getConstructor(Integer.TYPE).newInstance(
								aesAlgParamsArg);
					} catch (Exception e) {
						logger.exit(strings[0], logSource, strings[45], strings[3] + e);
						throw new KLMException(e);
					}
				} else {
					logger.trace(strings[0], logSource, strings[46], strings[48] + providerName);
					try {
						Class aesAlgParams = Class.forName(strings[23]);
						Object[] aesAlgParamsArg = {};
						algParam = (AlgorithmParameterSpec) aesAlgParams.getConstructor().newInstance(aesAlgParamsArg);
					} catch (Exception e) {
						logger.exit(strings[0], logSource, strings[50], strings[3] + e);
						throw new KLMException(e);
					}
				}
			}

			if (algParam != null) {
				try {
					// A null SecureRandom is passed, leaving the source of randomness to the
					// provider.
					keyGenerator.init(algParam, null);
				} catch (InvalidAlgorithmParameterException e) {
					logger.exit(strings[0], logSource, strings[52], strings[3] + e);
					throw new KLMException(e);
				}
			} else {
				// Same 256-bit rule as the provider-object path, applied only when no parameter
				// object was built.
				if (keyGenerator.getAlgorithm().equals(strings[47])) {
					logger.trace(strings[0], logSource, strings[53], strings[54] + providerName);
					keyGenerator.init(256);
				} else {
					logger.trace(strings[0], logSource, strings[57], strings[43] + providerName);
				}
			}
			key = keyGenerator.generateKey();
		}

		return key;
	}

	/**
	 * Wraps the same secret key once per public key; ret[j] always holds the wrapping under
	 * pkey[j]. An empty key array returns an empty result, though the cipher is still looked up
	 * first.
	 */
	public byte[][] wrapKey(final PublicKey[] pkey, final SecretKey dek) throws KLMException {

		byte[][] ret = new byte[pkey.length][];

		if (useProviderObject) {
			synchronized (provider) {

				Cipher cipher;
				try {
					cipher = Cipher.getInstance(strings[22], provider);
				} catch (Exception ne) {
					logger.exit(strings[0], logSource, strings[63], strings[3] + ne);
					throw new KLMException(ne.getMessage());
				} catch (Error e) {
					String stackTrace = null;
					StackTraceElement[] sel = e.getStackTrace();
					for (int i = 0; i < sel.length; i++) {
						if (stackTrace == null) {
							stackTrace = sel[i].toString() + "\n";
						} else {
							stackTrace = stackTrace + sel[i].toString() + "\n";
						}
					}
					logger.trace(strings[0], logSource, strings[62], strings[1] + stackTrace);
					logger.exit(strings[0], logSource, strings[62], strings[3] + e.getMessage());
					throw new KLMException(stackTrace + "\n" + e.getMessage());
				}

				// One cipher instance is reinitialized for each key; any failure aborts the whole
				// call, so callers never receive a partly filled array.
				for (int j = 0; j < pkey.length; j++) {
					try {
						cipher.init(Cipher.WRAP_MODE, pkey[j]);
						ret[j] = cipher.wrap(dek);
					} catch (Exception e) {
						logger.exit(strings[0], logSource, strings[61], strings[3] + e);
						throw new KLMException(e.getMessage());
					}
				}
			}
		} else {

			Cipher cipher;
			try {
				cipher = Cipher.getInstance(strings[22], providerName);
			} catch (Exception ne) {
				logger.exit(strings[0], logSource, strings[60], strings[3] + ne);
				throw new KLMException(ne.getMessage());
			} catch (Error e) {
				String stackTrace = null;
				StackTraceElement[] sel = e.getStackTrace();
				for (int i = 0; i < sel.length; i++) {
					if (stackTrace == null) {
						stackTrace = sel[i].toString() + "\n";
					} else {
						stackTrace = stackTrace + sel[i].toString() + "\n";
					}
				}
				logger.trace(strings[0], logSource, strings[59], strings[1] + stackTrace);
				logger.exit(strings[0], logSource, strings[59], strings[3] + e.getMessage());
				throw new KLMException(stackTrace + "\n" + e.getMessage());
			}
			for (int j = 0; j < pkey.length; j++) {
				try {
					cipher.init(Cipher.WRAP_MODE, pkey[j]);
					ret[j] = cipher.wrap(dek);
				} catch (Exception e) {
					logger.exit(strings[0], logSource, strings[5], strings[3] + e);
					throw new KLMException(e.getMessage());
				}
			}
		}
		return ret;
	}

	/**
	 * Recovers a secret key from wrappedKey with the private key; keyAlg names the algorithm of
	 * the recovered key, and the result is cast to SecretKey.
	 */
	public SecretKey unwrapKey(final byte[] wrappedKey, final PrivateKey pkey, final String keyAlg)
			throws KLMException {
		SecretKey key = null;

		if (useProviderObject) {
			synchronized (provider) {
				Cipher cipher;
				try {
					cipher = Cipher.getInstance(strings[22], provider);
				} catch (Exception ne) {
					logger.exit(strings[0], logSource, strings[21], strings[3] + ne);
					throw new KLMException(ne.getMessage());
				} catch (Error e) {
					String stackTrace = null;
					StackTraceElement[] sel = e.getStackTrace();
					for (int i = 0; i < sel.length; i++) {
						if (stackTrace == null) {
							stackTrace = sel[i].toString() + "\n";
						} else {
							stackTrace = stackTrace + sel[i].toString() + "\n";
						}
					}
					logger.trace(strings[0], logSource, strings[20], strings[1] + stackTrace);
					logger.exit(strings[0], logSource, strings[20], strings[3] + e);
					throw new KLMException(stackTrace + "\n" + e.getMessage());
				}

				try {
					// The provider-object path always initializes without extra parameters, even
					// when useOaepParams is set.
					cipher.init(Cipher.UNWRAP_MODE, pkey);
					key = (SecretKey) cipher.unwrap(wrappedKey, keyAlg, Cipher.SECRET_KEY);
				} catch (Exception e) {
					logger.exit(strings[0], logSource, strings[19], strings[3] + e);
					throw new KLMException(e.getMessage());
				}
			}

		} else {
			Cipher cipher;
			try {
				cipher = Cipher.getInstance(strings[22], providerName);
			} catch (Exception ne) {
				logger.exit(strings[0], logSource, strings[18], strings[3] + ne);
				throw new KLMException(ne.getMessage());
			} catch (Error e) {
				String stackTrace = null;
				StackTraceElement[] sel = e.getStackTrace();
				for (int i = 0; i < sel.length; i++) {
					if (stackTrace == null) {
						stackTrace = sel[i].toString() + "\n";
					} else {
						stackTrace = stackTrace + sel[i].toString() + "\n";
					}
				}
				logger.trace(strings[0], logSource, strings[17], strings[1] + stackTrace);
				logger.exit(strings[0], logSource, strings[17], strings[3] + e.getMessage());
				throw new KLMException(stackTrace + "\n" + e.getMessage());
			}
			try {
				// Uses the same provider-name and useOaepParams test as generateKey and the same
				// reflectively loaded class from entry 23, built with its no-argument constructor;
				// any reflection failure lands in the catch below as a KLMException.
				if ((providerName.equalsIgnoreCase(strings[15]) || providerName.equalsIgnoreCase(strings[25]))
						&& useOaepParams) {
					logger.trace(strings[0], logSource, strings[16], strings[14]);
					Class rsaAlgParams = Class.forName(strings[23]);
					Object[] rsaAlgParamsArg = {};
					AlgorithmParameterSpec algParam = (AlgorithmParameterSpec) rsaAlgParams.getConstructor()
							.newInstance(rsaAlgParamsArg);
					cipher.init(Cipher.UNWRAP_MODE, pkey, algParam, null);
				} else {
					cipher.init(Cipher.UNWRAP_MODE, pkey);
				}
				key = (SecretKey) cipher.unwrap(wrappedKey, keyAlg, Cipher.SECRET_KEY);
			} catch (Exception e) {
				logger.exit(strings[0], logSource, strings[24], strings[3] + e);
				throw new KLMException(e.getMessage());
			}
		}
		return key;
	}

	/**
	 * Builds the public key from its X.509 encoding using table entry 22, the same entry the wrap
	 * and unwrap ciphers use; a decoded key that is not an RSAPublicKey fails the cast and is
	 * rethrown as KLMException.
	 */
	RSAPublicKey createPublicKey(X509EncodedKeySpec keySpec) throws KLMException {
		RSAPublicKey pub = null;
		if (useProviderObject) {
			synchronized (provider) {
				try {
					KeyFactory keyFac = KeyFactory.getInstance(strings[22], provider);
					pub = (RSAPublicKey) keyFac.generatePublic(keySpec);
				} catch (Exception e) {
					logger.exit(strings[0], logSource, strings[32], strings[3] + e);
					throw new KLMException(e.getMessage());
				}
			}
		} else {
			try {
				KeyFactory keyFac = KeyFactory.getInstance(strings[22], providerName);
				pub = (RSAPublicKey) keyFac.generatePublic(keySpec);
			} catch (Exception e) {
				logger.exit(strings[0], logSource, strings[31], strings[3] + e);
				throw new KLMException(e.getMessage());
			}
		}
		return pub;
	}

	/**
	 * Creates a SecretKey from the given key spec with the configured provider.
	 */
	SecretKey createSecretKey(String algorithm, SecretKeySpec keyBytes) throws KLMException {
		// keyBytes is already a SecretKeySpec; running it through the factory returns the key
		// object the chosen provider builds from it, which may be a provider-specific class.
		SecretKey key = null;
		if (useProviderObject) {
			synchronized (provider) {
				try {
					SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm, provider);
					SecretKey sk = skf.generateSecret(keyBytes);
					key = sk;
				} catch (Exception e) {
					logger.exit(strings[0], logSource, strings[11], strings[3] + e);
					throw new KLMException(e.getMessage());
				}
			}
		} else {
			try {
				SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm, providerName);
				SecretKey sk = skf.generateSecret(keyBytes);
				key = sk;
			} catch (Exception e) {
				logger.exit(strings[0], logSource, strings[10], strings[3] + e);
				throw new KLMException(e.getMessage());
			}
		}
		return key;
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * digestAlgorithm is used as a Signature algorithm name; challengeBytes are the signed data
	 * and challengeResponse the signature. A well-formed but wrong signature returns false, while
	 * one that cannot be parsed makes verify throw, which becomes a KLMException.
	 */
	public boolean verifySignature(PublicKey pub, String digestAlgorithm, byte[] challengeResponse,
			byte[] challengeBytes) throws KLMException {
		// Compute the new signature, and verify it against the response.
		boolean verified = false;
		if (useProviderObject) {
			synchronized (provider) {
				try {
					Signature dsa = Signature.getInstance(digestAlgorithm, provider);
					dsa.initVerify(pub);
					dsa.update(challengeBytes);
					verified = dsa.verify(challengeResponse);
				} catch (Exception e) {
					logger.exit(strings[0], logSource, strings[30], strings[3] + e);
					throw new KLMException(e.getMessage());
				}
			}
		} else {
			try {
				Signature dsa = Signature.getInstance(digestAlgorithm, providerName);
				dsa.initVerify(pub);
				dsa.update(challengeBytes);
				verified = dsa.verify(challengeResponse);
			} catch (Exception e) {
				logger.exit(strings[0], logSource, strings[30], strings[3] + e);
				throw new KLMException(e.getMessage());
			}
		}
		return verified;
	}

	/**
	 * Always uses the default provider list, never providerName, and the same algorithm name
	 * serves as the key algorithm of the spec. An empty secret makes SecretKeySpec throw
	 * IllegalArgumentException, rethrown as KLMException.
	 */
	public byte[] hmac(String hmacAlgorithm, byte[] secret, byte[] data, int offset, int len) throws KLMException {
		Mac mac = null;
		try {
			final SecretKeySpec keySpec = new SecretKeySpec(secret, hmacAlgorithm);
			mac = Mac.getInstance(hmacAlgorithm);
			mac.init(keySpec, null);
			mac.update(data, offset, len);
			return mac.doFinal();
		} catch (Exception e) {
			logger.exit(strings[0], logSource, strings[13], strings[3] + e);
			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * Recomputes the MAC over all of data, not a sub-range, using the Mac and key algorithms from
	 * table entries 65 and 66, and compares it with hmacReceived.
	 */
	public boolean verifyHmac(String digestAlgorithm, byte[] secret, byte[] data, byte[] hmacReceived)
			throws KLMException {
		Mac mac = null;
		try {
			final SecretKeySpec keySpec = new SecretKeySpec(secret, strings[66]);
			mac = Mac.getInstance(strings[65]);
			mac.init(keySpec, null);
			mac.update(data);
			final byte[] calculatedHmac = mac.doFinal();
			// MessageDigest.isEqual returns false when lengths differ, so a truncated MAC never
			// matches.
			if (!MessageDigest.isEqual(hmacReceived, calculatedHmac)) {
				return false;
			}
		} catch (Exception e) {
			logger.exit(strings[0], logSource, strings[64], strings[3] + e);
			throw new KLMException(e.getMessage());
		}
		return true;
	}

	/**
	 * Output: 0: ciphertext, 1: iv
	 */
	public byte[][] encryptWithIv(String algorithm, SecretKey key, byte[] text, boolean enable_PE_LargeEncryptedValueTest)
			throws KLMException {
		byte[][] ret = new byte[2][];
		Cipher cipher = null;

		try {
			cipher = Cipher.getInstance(algorithm, providerName);
		} catch (Exception ne) {
			logger.exit(strings[0], logSource, strings[4], strings[3] + ne);
			throw new KLMException(ne.getMessage());
		} catch (Error e) {
			String stackTrace = null;
			StackTraceElement[] sel = e.getStackTrace();
			for (int i = 0; i < sel.length; i++) {
				if (stackTrace == null) {
					stackTrace = sel[i].toString() + "\n";
				} else {
					stackTrace = stackTrace + sel[i].toString() + "\n";
				}
			}
			logger.trace(strings[0], logSource, strings[2], strings[1] + stackTrace);
			logger.exit(strings[0], logSource, strings[2], strings[3] + e.getMessage());
			throw new KLMException(stackTrace + "\n" + e.getMessage());
		}

		byte[] value = null;
		if (enable_PE_LargeEncryptedValueTest) {

			int cleartext_length = text.length;
			byte[] padding = null;
			// Pads the cleartext up to the next multiple of 16: for 20 bytes, (16 - 20 % 16) % 16
			// = 12 pad bytes holding 1 to 11 then 0, giving 32 bytes; for 32 bytes the result is 0
			// and nothing is added.
			int padding_bytes_needed = (16 - cleartext_length % 16) % 16;
			if (padding_bytes_needed != 0) {
				// create array to store padding bits.
				padding = new byte[padding_bytes_needed];
				// padding bytes hold the values 1, 2, 3, ... n-1
				byte paddingVal = 0x01;
				for (int i = 0; i < padding_bytes_needed - 1; i++) {
					padding[i] = paddingVal++;
				}
				// set last byte to zero
				padding[padding_bytes_needed - 1] = (byte) 0x00;
			}
			value = new byte[cleartext_length + padding_bytes_needed];

			// copy cleartext bits.
			System.arraycopy(text, 0, value, 0, cleartext_length);

			// copy padding bits if needed
			if (padding_bytes_needed != 0) {
				System.arraycopy(padding, 0, value, cleartext_length, padding_bytes_needed);
			}

		} else {
			// Without the flag the cleartext is copied unchanged, so the cipher never works on the
			// caller's array.
			value = new byte[text.length];
			System.arraycopy(text, 0, value, 0, text.length);
		}

		byte[] encryptedValue = null;
		byte[] iv = null;
		try {
			// No IV is supplied, so the cipher generates its own, which is read back with getIV
			// after encryption.
			cipher.init(Cipher.ENCRYPT_MODE, key);

			encryptedValue = cipher.doFinal(value);
			iv = cipher.getIV();

		} catch (Exception e) {
			logger.exit(strings[0], logSource, strings[5], strings[3] + e);
			throw new KLMException(e.getMessage());
		}
		ret[0] = new byte[encryptedValue.length];
		ret[1] = new byte[iv.length];
		System.arraycopy(encryptedValue, 0, ret[0], 0, encryptedValue.length);
		System.arraycopy(iv, 0, ret[1], 0, iv.length);
		return ret;
	}

	/**
	 * Acts only when providerName equals table entry 27; a key that is not a PKCS11Key then fails
	 * the cast, which is caught and rethrown as KLMException.
	 */
	void destroyKey(SecretKey k) throws KLMException {
		try {
			if (providerName.equalsIgnoreCase(strings[27])) {
				// only destroy if this is not a persistent object in the
				// interface.
				if (((PKCS11Key) k).getToken() == false) {
					// the getObject() method is unique to the PKCS11Key
					// class.
					((PKCS11Key) k).getObject().destroy();
				}
			}
		} catch (Exception e) {
			logger.exit(strings[0], logSource, strings[26], strings[3] + e);
			throw new KLMException(e.getMessage());
		}
	}

	public byte[] encrypt(String algorithm, byte[] keyBytes, String keyAlgorithm, byte[] data, byte[] iv,
			byte[] extraInput) throws Exception {
		// extraInput, when non-null, becomes the cipher's associated data.
		return doCipher(algorithm, Cipher.ENCRYPT_MODE, keyBytes, keyAlgorithm, data, iv, extraInput);
	}

	public byte[] decrypt(String algorithm, byte[] keyBytes, String keyAlgorithm, byte[] data, byte[] iv,
			byte[] extraInput) throws Exception {
		return doCipher(algorithm, Cipher.DECRYPT_MODE, keyBytes, keyAlgorithm, data, iv, extraInput);
	}

	// the form CertificateCryptoProvider calls: the mac bytes are the cipher's associated data
	public byte[] encrypt(String algorithm, byte[] data, String keyAlgorithm, byte[] iv, byte[] keyBytes,
			byte[] mac, byte[] tag) throws Exception {
		// Here data comes second and keyBytes fifth, unlike the six-argument overload; the mac
		// bytes go to doCipher as associated data.
		return doCipher(algorithm, Cipher.ENCRYPT_MODE, keyBytes, keyAlgorithm, data, iv, mac);
	}

	public byte[] decrypt(String algorithm, byte[] data, String keyAlgorithm, byte[] iv, byte[] keyBytes,
			byte[] mac, byte[] tag) throws Exception {
		return doCipher(algorithm, Cipher.DECRYPT_MODE, keyBytes, keyAlgorithm, data, iv, mac);
	}

	/**
	 * Always initializes with an IvParameterSpec, so the transformation must accept an IV; a null
	 * iv makes IvParameterSpec throw IllegalArgumentException, which is caught and rethrown as
	 * KLMException.
	 */
	protected byte[] doCipher(String algorithm, int opmode, byte[] keyBytes, String keyAlgorithm, byte[] data,
			byte[] iv, byte[] extraInput) throws Exception {

		Cipher cipher = null;
		IvParameterSpec ivec;
		try {
			cipher = Cipher.getInstance(algorithm, providerName);
		} catch (Exception ne) {
			logger.exit(strings[0], logSource, strings[9], strings[3] + ne);
			throw new KLMException(ne.getMessage());
		} catch (Error e) {
			String stackTrace = null;
			StackTraceElement[] sel = e.getStackTrace();
			for (int i = 0; i < sel.length; i++) {
				if (stackTrace == null) {
					stackTrace = sel[i].toString() + "\n";
				} else {
					stackTrace = stackTrace + sel[i].toString() + "\n";
				}
			}
			logger.trace(strings[0], logSource, strings[8], strings[1] + stackTrace);
			logger.exit(strings[0], logSource, strings[8], strings[3] + e.getMessage());
			throw new KLMException(stackTrace + "\n" + e.getMessage());
		}
		try {
			SecretKeySpec k = new SecretKeySpec(keyBytes, keyAlgorithm);
			ivec = new IvParameterSpec(iv);
			cipher.init(opmode, k, ivec);
			if (extraInput != null) {
				// Associated data must be supplied after init and before doFinal; a cipher that
				// does not support it throws, and the catch below wraps that in KLMException.
				cipher.updateAAD(extraInput);
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			logger.exit(strings[0], logSource, strings[7], strings[3] + e);
			throw new KLMException(e.getMessage());
		}
	}

	/**
	 * No certificate is parsed: the list holds one digest per input array, computed with the
	 * algorithm from table entry 12, in input order; any digest failure aborts the whole call.
	 */
	public ArrayList getCertificates(byte[][] certBytes) throws Exception {
		ArrayList certsAliasesInKS = new ArrayList();
		for (int i = 0; i < certBytes.length; i++) {
			byte[] certDigest = digest(strings[12], certBytes[i], 0, certBytes[i].length);
			certsAliasesInKS.add(certDigest);
		}
		return certsAliasesInKS;
	}

	public java.security.cert.Certificate[] getCertificateChain(String fullAlias) throws Exception {
		if (fullAlias == null) {
			// A null alias is rejected with a table message before the data store is asked.
			throw new KLMException(strings[6]);
		}
		// The chain always has exactly one entry, the certificate stored under that alias.
		java.security.cert.Certificate[] certChain = new java.security.cert.Certificate[1];
		certChain[0] = APIUtil.getDataStore().getCertificateMaterialByAlias(fullAlias).getCertificateMaterial();
		return certChain;
	}

	public java.security.cert.Certificate[] getCertificates(ArrayList fullAliases) throws Exception {
		// A null or empty list returns null, not an empty array; entries must be Strings, or the
		// cast below throws ClassCastException.
		if (fullAliases == null || fullAliases.size() < 1) {
			return null;
		}
		java.security.cert.Certificate[] certChain = new java.security.cert.Certificate[fullAliases.size()];

		for (int i = 0; i < fullAliases.size(); i++) {
			certChain[i] = APIUtil.getDataStore().getCertificateMaterialByAlias((String) fullAliases.get(i))
					.getCertificateMaterial();

		}
		return certChain;
	}

	/**
	 * Two null arrays compare as not equal here, unlike java.util.Arrays.equals, which treats them
	 * as equal.
	 */
	private boolean arraysEqual(byte[] data1, byte[] data2) {

		if ((data1 == null) || (data2 == null)) {
			return false;
		}

		if (data1.length != data2.length) {
			return false;
		}

		for (int i = 0; i < data1.length; i++) {
			if (data1[i] != data2[i]) {
				return false;
			}
		}

		return true;
	}

	public byte[] sign(String signingKeyLabel, String algorithm, byte[] dataToSign,
			java.security.cert.Certificate cert, char[] tklmSigningKeyPwd) throws Exception {
		// Uses the default provider list, not providerName; the private key is the first entry the
		// data store returns for the label, and exceptions reach the caller as they are rather
		// than wrapped in KLMException.
		Signature sig = Signature.getInstance(algorithm);
		PrivateKey privateKey = (PrivateKey) APIUtil.getDataStore().getKeyMaterialByAlias(signingKeyLabel,
				ObjectTypes.PRIVATE_KEY)[0].getKeyMaterial();
		sig.initSign(privateKey);
		sig.update(dataToSign);
		return sig.sign();
	}

	public boolean isReady() {
		return ready;
	}
}
