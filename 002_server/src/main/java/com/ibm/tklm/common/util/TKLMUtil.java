package com.ibm.tklm.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Properties;

import javax.security.auth.Subject;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.websphere.security.auth.WSSubject;

/** Root directory, config file names and small helpers shared by both parts. */
public class TKLMUtil {

	/** The root directory of the runtime state, from the system property tklm.root set by the start. */
	public static final String TKLM_ROOT = System.getProperty("tklm.root");

	public static final String LINE_SEP = System.getProperty("line.separator");

	/** The main config file, relative to the config location. */
	public static final String CONFIG_FILE = File.separator + "config" + File.separator + "TKLMgrConfig.properties";

	public static final String REPLICATION_CONFIG_FILE = File.separator + "config" + File.separator + "ReplicationTKLMgrConfig.properties";

	public static final String TIP_PROPERTIES_FILE = File.separator + "config" + File.separator + "tip.properties";

	public static String getConfigLocation() {
		return TKLM_ROOT;
	}

	public static String getConfigFile() {
		return getConfigLocation() + CONFIG_FILE;
	}

	public static String getReplicationConfigFile() {
		return getConfigLocation() + REPLICATION_CONFIG_FILE;
	}

	public static Properties getTipProperties() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(getConfigLocation() + TIP_PROPERTIES_FILE)) {
			properties.load(in);
		}
		return properties;
	}

	public static Config getConfig() throws KLMException {
		return Config.getInstance();
	}

	public static KMSDebug getDebug() {
		return KMSDebug.getInstance();
	}

	public static Audit getAudit() {
		return Audit.getInstance();
	}

	/** The names of the principals of the caller's subject, or of the run-as subject; null if none. */
	public static String getCallerId() {
		try {
			Subject subject = WSSubject.getCallerSubject();
			if (subject == null) {
				subject = WSSubject.getRunAsSubject();
			}
			if (subject == null) {
				return null;
			}
			StringBuffer callerId = new StringBuffer();
			for (Principal principal : subject.getPrincipals()) {
				callerId.append(principal.getName());
			}
			return callerId.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeAuditRuntimeFailEvent(Object source, String message, Throwable t) {
		writeAuditRuntimeEvent(source, t == null ? message : message + " " + t.getLocalizedMessage(), false);
	}

	public static void writeAuditRuntimeSuccessEvent(Object source, String message) {
		writeAuditRuntimeEvent(source, message, true);
	}

	private static void writeAuditRuntimeEvent(Object source, String message, boolean success) {
		Audit audit = getAudit();
		try {
			if (audit.isOn("runtime", success ? "success" : "failure")) {
				audit.record(new Runtime_Event(source, "runtime", message, success));
			}
		} catch (KLMException e) {
			getDebug().trace("audit", "TKLMUtil", "writeAuditRuntimeEvent", e);
		}
	}

	/** Sets the certificate's algorithm (the JCA name, "EC" as "ECDSA") and key length in bits. */
	public static void setCertAlgAndLength(KLMCertificate certificate, PublicKey publicKey) {
		String algorithm = publicKey.getAlgorithm();
		certificate.setAlgorithm("EC".equals(algorithm) ? "ECDSA" : algorithm);
		int length = 0;
		if (publicKey instanceof RSAKey) {
			length = ((RSAKey) publicKey).getModulus().bitLength();
		} else if (publicKey instanceof ECKey) {
			length = ((ECKey) publicKey).getParams().getCurve().getField().getFieldSize();
		} else if (publicKey instanceof DSAKey) {
			length = ((DSAKey) publicKey).getParams().getP().bitLength();
		}
		certificate.setLength(Integer.valueOf(length));
	}

	/**
	 * The KMIP usage mask of the certificate's key usage extension, null without one: digital
	 * signature gives sign and verify, non-repudiation content commitment, key encipherment wrap and
	 * unwrap key, data encipherment encrypt and decrypt, then key agreement, certificate sign, CRL sign.
	 */
	public static UsageMask computeUsageMask(X509Certificate certificate) {
		boolean[] keyUsage = certificate.getKeyUsage();
		if (keyUsage == null) {
			return null;
		}
		int[] bits = { 0x3, 0x400, 0x30, 0xC, 0x800, 0x1000, 0x2000 };
		int mask = 0;
		for (int i = 0; i < bits.length && i < keyUsage.length; i++) {
			if (keyUsage[i]) {
				mask |= bits[i];
			}
		}
		return new UsageMask(new UsageMask.UsageMaskValue(mask));
	}

	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuffer hex = new StringBuffer(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString().toUpperCase();
	}

	public static byte[] hexStringToByteArray(String hex) {
		if (hex == null) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
