// Stand-in helper for the maker's named JCA providers: a java.security.Provider under the maker's
// name whose services are the JDK providers' services (same algorithms and aliases, plus the
// maker's extra aliases); each instance is made by the JDK provider's own service. Key pair
// generators hand out RSA and EC public keys as X509Key (EC keys as this package's
// ECPublicKey/ECPrivateKey), as the maker's providers do.
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.security.x509.X509Key;

public class DelegatingProvider extends Provider {
	private static final long serialVersionUID = 1L;

	/** aliases: {type, alias, algorithm} */
	protected DelegatingProvider(String name, String info, String[] jdkProviders, String[][] aliases) {
		super(name, "17", info);
		Map<String, List<String>> extra = new HashMap<String, List<String>>();
		for (String[] aliasEntry : aliases) {
			extra.computeIfAbsent((aliasEntry[0] + "." + aliasEntry[2]).toUpperCase(), k -> new ArrayList<String>()).add(aliasEntry[1]);
		}
		for (String providerName : jdkProviders) {
			Provider jdk = Security.getProvider(providerName);
			if (jdk == null) {
				continue;
			}
			Map<String, List<String>> jdkAliases = new HashMap<String, List<String>>();
			for (Map.Entry<Object, Object> e : jdk.entrySet()) {
				String key = e.getKey().toString();
				if (key.startsWith("Alg.Alias.")) {
					String typeAlias = key.substring(10);
					String type = typeAlias.substring(0, typeAlias.indexOf('.'));
					jdkAliases.computeIfAbsent((type + "." + e.getValue()).toUpperCase(), k -> new ArrayList<String>())
							.add(typeAlias.substring(type.length() + 1));
				}
			}
			for (Service service : jdk.getServices()) {
				String key = (service.getType() + "." + service.getAlgorithm()).toUpperCase();
				List<String> names = new ArrayList<String>(jdkAliases.getOrDefault(key, new ArrayList<String>()));
				names.addAll(extra.getOrDefault(key, new ArrayList<String>()));
				putService(newService(service, names));
			}
		}
	}

	private static PublicKey toX509Key(PublicKey key) {
		if (key instanceof java.security.interfaces.ECPublicKey) {
			return new ECPublicKey((java.security.interfaces.ECPublicKey) key);
		}
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			return new RSAPublicKey((java.security.interfaces.RSAPublicKey) key);
		}
		return key;
	}

	private static PrivateKey toKey(PrivateKey key) {
		return key instanceof java.security.interfaces.ECPrivateKey
				? new ECPrivateKey((java.security.interfaces.ECPrivateKey) key)
				: key;
	}

	/** A service of this provider that the JDK service stands behind; key pair generators are wrapped. */
	private Service newService(Service jdk, List<String> aliases) {
		if (!jdk.getType().equals("KeyPairGenerator")) {
			return new HandedOn(this, jdk, aliases);
		}
		return new HandedOn(this, jdk, aliases) {
			public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
				return new Generator(KeyPairGenerator.getInstance(jdk.getAlgorithm(), jdk.getProvider()));
			}
		};
	}

	private static final class Generator extends KeyPairGeneratorSpi {
		private final KeyPairGenerator jdk;

		Generator(KeyPairGenerator jdk) {
			this.jdk = jdk;
		}

		public void initialize(int keysize, SecureRandom random) {
			jdk.initialize(keysize, random);
		}

		public void initialize(AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidAlgorithmParameterException {
			jdk.initialize(params, random);
		}

		public KeyPair generateKeyPair() {
			KeyPair pair = jdk.generateKeyPair();
			return new KeyPair(toX509Key(pair.getPublic()), toKey(pair.getPrivate()));
		}
	}

	private static final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey {
		private static final long serialVersionUID = 1L;

		RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
			super(key);
		}

		public BigInteger getModulus() {
			return ((java.security.interfaces.RSAPublicKey) key).getModulus();
		}

		public BigInteger getPublicExponent() {
			return ((java.security.interfaces.RSAPublicKey) key).getPublicExponent();
		}
	}

	private static class HandedOn extends Service {
		final Service jdk;

		HandedOn(Provider provider, Service jdk, List<String> aliases) {
			super(provider, jdk.getType(), jdk.getAlgorithm(), jdk.getClassName(), aliases, null);
			this.jdk = jdk;
		}

		public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
			return jdk.newInstance(parameter);
		}

		public boolean supportsParameter(Object parameter) {
			return jdk.supportsParameter(parameter);
		}
	}
}
