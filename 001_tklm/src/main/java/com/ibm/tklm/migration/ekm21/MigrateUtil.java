package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.server.api.ServiceFactory;

import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

/**
 * Helpers of the migration: the key manager's config file, the templates migrated objects start
 * from, the default keystore name, KMIP algorithm names and the migration log (MigrateComp.MIG_LOG).
 */
public class MigrateUtil {

	// Writes the properties into the key manager's config file, keeping its other entries
	public static void writeToTKLMConfigFile(Properties props) throws KLMException {
		Config config = Config.getInstance();
		config.reload();
		for (String key : props.stringPropertyNames()) {
			config.replace(key, props.getProperty(key));
		}
		config.write();
	}

	// A certificate dated by the default certificate template
	public static KLMCertificate readTemplates() throws KLMException {
		KLMCertificate cert = new KLMCertificate();
		fillIn(cert, ServiceFactory.getTemplateService().getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS"));
		return cert;
	}

	// A key as the default key template gives it (public and private keys)
	public static KLMKey readKeyTemplates() throws KLMException {
		return readKeyTemplate("KLM_KEY_METADATA_DEFAULTS");
	}

	// A key as the default symmetric (AES) key template gives it
	public static KLMKey readSecretKeyTemplate() throws KLMException {
		return readKeyTemplate("KLM_SYMMETRICKEY_AES_METADATA_DEFAULTS");
	}

	private static KLMKey readKeyTemplate(String templateName) throws KLMException {
		KLMKeyTemplate template = (KLMKeyTemplate) ServiceFactory.getTemplateService().getTemplate(templateName);
		KLMKey key = new KLMKey();
		fillIn(key, template);
		key.setAlgorithm(template.getKeyAlg());
		key.setLength(template.getKeysize());
		return key;
	}

	// Made now, activated after the template's activation days (active at once without them),
	// retired after its retirement days (never without them)
	private static void fillIn(KLMManagedCryptoObjectBase object, KLMTemplate template) {
		Date now = new Date();
		Date activation = new Date(now.getTime() + template.getActivationDays() * 86400000L);
		object.setInitialDate(now);
		object.setActivationDate(activation);
		if (template.getRetirementDays() > 0) {
			object.setDeactivationDate(new Date(activation.getTime() + template.getRetirementDays() * 86400000L));
		}
		object.setState(activation.after(now) ? KeyState.PREACTIVE : KeyState.ACTIVE);
	}

	// The name of the key manager's keystore, as the config file gives it
	public static String readDefaultKeyStoreName() throws KLMException {
		return (String) Config.getInstance().get("config.keystore.name");
	}

	// The KMIP name of a JCE key algorithm: DESede is TRIPLE_DES, EC names are ECDSA, others stay
	public static String KeyToKMIPAlgorithm(String algorithm) {
		if (algorithm.equals("DESede")) {
			return AlgorithmType.TRIPLE_DES.name();
		}
		if (algorithm.startsWith("EC")) {
			return AlgorithmType.ECDSA.name();
		}
		return algorithm;
	}

	// Whether the certificate is valid now
	public static boolean validateCert(X509Certificate cert) {
		try {
			cert.checkValidity();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	// Appends a line to the migration log
	public static void writeMigrateLog(String line) throws KLMException {
		try (FileWriter out = new FileWriter(MigrateComp.MIG_LOG, true)) {
			out.write(line + TKLMUtil.LINE_SEP);
		} catch (IOException e) {
			throw new KLMException(e);
		}
	}
}
