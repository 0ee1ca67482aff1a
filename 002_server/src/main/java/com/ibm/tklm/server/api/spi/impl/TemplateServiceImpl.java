/*
 * Turns template XML stored in the data store into typed template objects. The lookups fetch a
 * stored row through the data store and hand it to createTemplate. That method maps the row's type
 * string to 1, 2 or 3. parseTemplateXML then reads the TKLMTemplate root and its Element children
 * into a name-to-value map, and a per-type builder turns the map into a certificate, key or UI
 * template. Data store and parse failures reach callers as KLMTemplateException, keeping a data
 * store message ID and tokens when one is present. Generate, update, delete and search always
 * throw, and all tracing goes through one shared debug object under the "klmapi" component.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMTemplateException;
import com.ibm.tklm.common.exception.TemplateNotFoundException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUITemplate;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.vobjects.TklmTemplate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TemplateServiceImpl extends TemplateServiceSpi {

	// ======================================================================
	// Class Constants
	// ======================================================================
	// XML of TKLMTemplate, all names are case-sensitive
	// <TKLMTemplate TemplateName="ExampleTemplate">
	// <Element ElementID="Attr1Name" ElementValue="Attr1Value"/>
	// <Element ElementID="Attr2Name" ElementValue="Attr2Value"/>
	// <Element ElementID="AttrXNam" ElementValue="AttrXValue"/>
	// </TKLMTemplate>
	private static final String NODE_TKLMTemplate = "TKLMTemplate";
	/**
	 * Public, and also used as a map key. parseTemplateXML stores the root's name under it, so a
	 * UI template also gets an attribute definition named TemplateName whose default is that name.
	 */
	public static final String ATTR_TemplateName = "TemplateName";

	/**
	 * Every child element of the root must carry this tag; any other tag aborts parsing.
	 */
	private static final String NODE_ELEMENT = "Element";
	/**
	 * ElementID becomes the map key and ElementValue the map value, so keys here are
	 * case-sensitive.
	 */
	private static final String ATTR_ElementID = "ElementID";
	private static final String ATTR_ElementValue = "ElementValue";

	/**
	 * These are map keys read by both the certificate and key builders. A missing key yields 0, or
	 * an empty policy set for POLICY_IDS.
	 */
	private static final String ATTR_ACTIVATION_START_IN_DAYS = "ACTIVATION_START_IN_DAYS";
	private static final String ATTR_EXPIRATION_DAYS = "EXPIRATION_DAYS";
	private static final String ATTR_COMPROMISED_DAYS = "COMPROMISED_DAYS";
	private static final String ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION = "RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION";
	private static final String ATTR_POLICY_IDS = "POLICY_IDS";

	/**
	 * Read only by the key template builder; Algorithm and KeyType are passed through as raw
	 * strings.
	 */
	private static final String ATTR_ALGORITHM_NAME = "Algorithm";
	private static final String ATTR_KEY_TYPE = "KeyType";
	private static final String ATTR_KEY_SIZE = "KeySize";

	/**
	 * Passed as the source class on every trace call.
	 */
	private static final String CLASS_NAME = TemplateServiceImpl.class.getName();
	/**
	 * Static and shared by all instances; every trace call and isEnabled go through it.
	 */
	private static KMSDebug debug = APIUtil.getDebug();

	// ======================================================================
	// Methods
	// ======================================================================

	// Not implemented
	@Override
	public KLMTemplate generateTemplate(Collection<String> attributes)
			throws KLMTemplateException {
		// Unsupported operation: it always throws CTGKM0600E with the method name as its token.
		trace(Level.WARNING, "generateTemplate", "Method Not Implemented");
		throw new KLMTemplateException("CTGKM0600E",
				new Object[] { "generateTemplate" });
	}

	// Not implemented
	@Override
	public boolean updateTemplate(String templateName, KLMTemplate template)
			throws KLMTemplateException {
		// Unsupported: always throws CTGKM0600E naming updateTemplate.
		trace(Level.WARNING, "updateTemplate", "Method Not Implemented");
		throw new KLMTemplateException("CTGKM0600E",
				new Object[] { "updateTemplate" });
	}

	// Not implemented
	@Override
	public boolean deleteTemplate(String templateName)
			throws KLMTemplateException {
		// Unsupported: always throws CTGKM0600E naming deleteTemplate.
		trace(Level.WARNING, "deleteTemplate", "Method Not Implemented");
		throw new KLMTemplateException("CTGKM0600E",
				new Object[] { "deleteTemplate" });
	}

	// Not implemented
	@Override
	public Collection<KLMTemplate> searchTemplates(String attributes)
			throws KLMTemplateException {
		// Unsupported: always throws CTGKM0600E naming searchTemplates.
		trace(Level.WARNING, "searchTemplates", "Method Not Implemented");
		throw new KLMTemplateException("CTGKM0600E",
				new Object[] { "searchTemplates" });
	}

	// Get the template metadata associated with the given template name,
	// throws TemplateNotFoundException if no match
	@Override
	public KLMTemplate getTemplate(String templateName)
			throws KLMTemplateException {
		// Looks up one stored row by name and converts it. All failures leave as
		// KLMTemplateException, either unchanged, rebuilt from a message ID, or wrapping the
		// cause.
		try {
			trace(Level.FINER, "getTemplate", "Template name \"" + templateName
					+ "\"");

			// Get DataStore instance
			DataStoreLocal dbApi = APIUtil.getDataStore();

			// Search for matching template
			trace(Level.FINER, "getTemplate", "Calling searchTemplateMetaByName("
					+ templateName + ")");
			TklmTemplate dbTemplate = dbApi.searchTemplateMetaByName(templateName);

			// A null row is treated as no match.
			if (dbTemplate == null)
				throw new TemplateNotFoundException(templateName);

			// Create the returned KLMTemplate from the XML String
			return createTemplate(dbTemplate);
		} catch (KLMTemplateException klmex) {
			trace(Level.WARNING, "getTemplate", "KLMException, template name "
					+ "\"" + templateName + "\"", klmex);
			// Rethrown unchanged so callers keep the original message ID. This catch sits before
			// the generic Exception catch so such errors are not wrapped a second time.
			throw klmex;
		} catch (TklmDataStoreException dsex) {
			trace(Level.WARNING, "getTemplate", "DataStoreException, template name "
					+ "\"" + templateName + "\"", dsex);

			// With a message ID, the new exception is built from that ID and its tokens, so
			// callers see the data store's message rather than a wrapped cause.
			if (dsex.getMessageID() != null) {
				trace(Level.WARNING, "getTemplate",
						"DataStoreException, has message ID");
				throw new KLMTemplateException(dsex.getMessageID(),
						dsex.getTokens());
			} else {
				throw new KLMTemplateException(dsex);
			}
		} catch (Exception ex) {
			// Everything else, including runtime failures from parsing or the data store lookup,
			// is wrapped.
			trace(Level.WARNING, "getTemplate", "Exception, template name "
					+ "\"" + templateName + "\"", ex);
			throw new KLMTemplateException(ex);
		}
	}

	/**
	 * Creates a certificate, key or UI template from the template data
	 * stored in the DB.
	 * 
	 * @param dbTemplate
	 *            template data retrieved from DB
	 * @return certificate/key/UI template
	 */
	private KLMTemplate createTemplate(TklmTemplate dbTemplate)
			throws KLMTemplateException {
		trace(Level.FINER, "createTemplate", "enter");

		
		// The -1 never survives: the parse either succeeds or the catch assigns 1, 2 or 3.
		int templateType = -1;
		final String strTemplateType = dbTemplate.getTemplateType();
		
		// Template Type is stored as String in the DB, either as a numeric
		// value or as a type name; first try the numeric value
		try {
			// A numeric string is used as is. For example, "3" gives 3, but "7" also gives 7 and
			// is later rejected by the type switch with CTGKM0600E.
			templateType = Integer.parseInt(strTemplateType);
		} catch (final NumberFormatException nfex) {
			// Names are matched ignoring case, so "key_template" gives 3. A null type string also
			// lands here, because parseInt(null) throws NumberFormatException, and it falls
			// through to 2.
			if ("CERT_TEMPLATE".equalsIgnoreCase(strTemplateType)) {
				templateType = 1;
			} else if ("KEY_TEMPLATE".equalsIgnoreCase(strTemplateType)) {
				templateType = 3;
			} else {
				// UI_TEMPLATE or any other value
				templateType = 2;
			}
		}

		// The name and application name come from the stored row, not from the XML, and these are
		// what the builders receive.
		final String applicationName = dbTemplate.getApplicationName();
		final String templateName = dbTemplate.getTemplateName();
		final String xmlData = dbTemplate.getTemplate();

		// The full XML is only concatenated into a message when klmapi debug is on, which avoids
		// building a large string otherwise.
		if (isEnabled(Level.FINEST)) {
			trace(Level.FINEST, "createTemplate", "Name " + templateName
					+ ", Type " + templateType + " (" + strTemplateType
					+ "), ApplicationName " + "\"" + applicationName + "\""
					+ ", XML: \n" + xmlData);
		}

		// Parse XML into name=value pairs
		final Map<String, String> attributes = parseTemplateXML(xmlData);
		// Convert the name=value pairs into a KLMTemplate derived class
		// e.g. KLMCertificateTemplate, KLMKeyTemplate, KLMUITemplate
		final KLMTemplate template = createTemplate(attributes, templateName,
				templateType, applicationName);
		// The template is never null here, because each builder returns a new object and an
		// unknown type throws.
		trace(Level.FINEST, "createTemplate", "Returning class "
				+ template.getClass().getName() + ": "
				+ template.toString());
		return template;
	}

	/**
	 * This method is used to read template XML file from local location instead
	 * of reading from database
	 * 
	 * @param templateName
	 *            name of the template file, without the ".xml" extension
	 * @return template holding the file contents
	 * @throws KLMTemplateException
	 *             if the file cannot be read
	 */
	@SuppressWarnings("unused")
	private TklmTemplate getFileTemplate(String templateName) throws KLMTemplateException,
			NamingException, CreateException, TklmDataStoreException {

		// The file is looked up as the template name plus ".xml" under /opt. For example,
		// "MyKeyTemplate" is read from /opt/MyKeyTemplate.xml.
		String templateFileName = "/opt/" + templateName + ".xml";

		trace(Level.FINE, "getFileTemplate", "Template name " + "\""
				+ templateName + "\"" + ", reading from file ");
		try {

			// Open template Detail file for reading
			File templateFile = new File(templateFileName);

			// The file length sets the buffer size. A missing file reports length 0, and the
			// FileInputStream constructor then fails with an IOException.
			int fileSize = (int) templateFile.length();

			byte fileData[] = new byte[fileSize];

			InputStream fIn = new BufferedInputStream(new FileInputStream(
					templateFile));

			// Read the file
			int c = fileSize;
			int cCount = 0;

			// A single read may return fewer bytes than asked, so reading repeats until the buffer
			// is full or the stream ends (a negative return). Afterwards c holds the bytes not
			// read, so fileSize - c is the count actually read.
			while (c > 0) {
				int cRead = fIn.read(fileData, cCount, c);
				if (cRead < 0) {
					break;
				}
				cCount += cRead;
				c -= cRead;
			}

			trace(Level.FINE, "getFileTemplate", "Read " + (fileSize - c)
					+ " bytes from Template file " + templateFileName);

			TklmTemplate dummyTemplate = new TklmTemplate();

			// The bytes are decoded as UTF-8 into the row's template text, which is the same field
			// createTemplate later parses.
			dummyTemplate.setTemplate(new String(fileData, "UTF-8"));

			String templateType;
			String templateUsage;

			// The type comes from the file name. "Certificate" is checked first, so
			// "CertificateKey" gives "1", "MyKeyTemplate" gives "3" and anything else gives "2".
			if (templateName.indexOf("Certificate") != -1) {
				templateType = "1"; // Certificate Template
				templateUsage = "DummyAppName";
			} else if (templateName.indexOf("Key") != -1) {
				templateType = "3"; // CreateKey Template
				templateUsage = "DummyAppName";
			} else {
				templateType = "2"; // DemoTemplate
				templateUsage = "DummyAppName";
			}

			dummyTemplate.setTemplateType(templateType);
			dummyTemplate.setApplicationName(templateUsage);
			// The application name and ID are fixed values, not read from the file.
			dummyTemplate.setTemplateId("12345");

			return dummyTemplate;

		} catch (IOException ioex) {
			// Debugging
			System.out.println("Error opening template file " + templateFileName
					+ ": " + ioex.toString());
			trace(Level.WARNING, "getFileTemplate",
					"Exception, template file name " + "\"" + templateFileName
							+ "\"", ioex);

			// Read failures are printed to stdout, traced, and wrapped as a KLMTemplateException.
			throw new KLMTemplateException(ioex);
		}
	}

	@Override
	public KLMTemplate getTemplate(String applicationName, String templateType)
			throws KLMTemplateException {
		// Lookup by application name and type. Only a result of exactly one row is converted.
		try {
			trace(Level.FINER, "getTemplate", "ApplicationName name " + "\""
					+ applicationName + "\"" + ", templateType " + templateType);

			// Get DataStore instance
			DataStoreLocal dbApi = APIUtil.getDataStore();

			// Search for template
			TklmTemplate[] templates = null;
			dbApi.searchTemplateMeta(applicationName, templateType);

			// Check that exactly one template was returned, else Exception
			if (templates == null || templates.length != 1) {
				trace(Level.WARNING, "getTemplate", "DataStore "
						+ "did not return a single match for search: "
						+ "applicationName name " + "\"" + applicationName + "\""
						+ ", templateType " + templateType);
				throw new TemplateNotFoundException("usage=" + applicationName
						+ ":type=" + templateType);
			}

			// Create the returned KLMTemplate from the XML String
			return createTemplate(templates[0]);
		} catch (KLMTemplateException klmex) {
			trace(Level.WARNING, "getTemplate", "Exception, applicationName name "
					+ "\"" + applicationName + "\"" + ", templateType "
					+ templateType, klmex);
			throw klmex;
		} catch (TklmDataStoreException dsex) {
			trace(Level.WARNING, "getTemplate", "Exception, applicationName name "
					+ "\"" + applicationName + "\"" + ", templateType "
					+ templateType, dsex);

			// Same message ID handling as the name lookup, so data store messages reach callers
			// unchanged.
			if (dsex.getMessageID() != null) {
				trace(Level.WARNING, "getTemplate",
						"DataStoreException, has message ID");
				throw new KLMTemplateException(dsex.getMessageID(),
						dsex.getTokens());
			} else {
				throw new KLMTemplateException(dsex);
			}
		} catch (KLMException ex) {
			trace(Level.WARNING, "getTemplate", "Exception, applicationName name "
					+ "\"" + applicationName + "\"", ex);
			throw new KLMTemplateException(ex);
		}
	}

	@Override
	public Collection<KLMTemplate> getTemplates(String applicationName)
			throws KLMTemplateException {
		// Lookup of every template for an application; the null type argument leaves the type
		// unrestricted in the search call.
		try {
			trace(Level.FINER, "getTemplates", "ApplicationName name " + "\""
					+ applicationName + "\"");

			// Get DataStore instance
			DataStoreLocal dbApi = APIUtil.getDataStore();

			// Search for templates
			TklmTemplate[] templates = null;
			dbApi.searchTemplateMeta(applicationName, null);

			// Check that at least one Template was returned, else Exception
			if (templates == null) {
				trace(Level.FINE, "getTemplate", "DataStore "
						+ "did not return any match for search: "
						+ "applicationName name " + "\"" + applicationName + "\"");
				throw new TemplateNotFoundException("usage=" + applicationName);
			}

			// The collection is a HashSet, so order is not kept and templates that are equal under
			// KLMTemplate's equals appear once.
			Collection<KLMTemplate> collection = new HashSet<KLMTemplate>(
					templates.length);

			// A single row that fails to convert aborts the whole call. No partial collection is
			// returned.
			for (final TklmTemplate tmplt : templates) {
				// Create the returned KLMTemplate from the XML String
				collection.add(createTemplate(tmplt));
			}

			return collection;
		} catch (KLMTemplateException klmex) {
			trace(Level.WARNING, "getTemplate", "Exception, applicationName name "
					+ "\"" + applicationName + "\"", klmex);
			throw klmex;
		} catch (TklmDataStoreException dsex) {
			trace(Level.WARNING, "getTemplate", "Exception, applicationName name "
					+ "\"" + applicationName + "\"", dsex);

			if (dsex.getMessageID() != null) {
				trace(Level.WARNING, "getTemplate",
						"DataStoreException, has message ID");
				throw new KLMTemplateException(dsex.getMessageID(),
						dsex.getTokens());
			} else {
				throw new KLMTemplateException(dsex);
			}
		} catch (KLMException ex) {
			trace(Level.WARNING, "getTemplate", "Exception, applicationName name "
					+ "\"" + applicationName + "\"", ex);
			throw new KLMTemplateException(ex);
		}
	}

	// ======================================================================
	// Private Methods
	// ======================================================================
	/**
	 * Convert the name=value pairs into a KLMTemplate derived class
	 * 
	 * @param attributes
	 *            Attribute/value pairs
	 * @param templateName
	 *            Name of the template
	 * @param templateType
	 *            1 = certificate, 2 = UI, 3 = key template
	 * @param applicationName
	 *            Name of the application that uses the template
	 * @return KLMTemplate
	 */
	private KLMTemplate createTemplate(Map<String, String> attributes,
			String templateName, int templateType, String applicationName)
			throws KLMTemplateException {

		KLMTemplate template = null;
		// Codes: 1 means certificate, 2 means UI, 3 means key. Other values can only come from a
		// numeric type string, because named types always map into 1 to 3.
		switch (templateType) {
		case 1:
			template = createCertificateTemplate(attributes, templateName,
					applicationName);
			break;
		case 3:
			template = createKeyTemplate(attributes, templateName,
					applicationName);
			break;
		case 2:
			template = createUITemplate(attributes, templateName,
					applicationName);
			break;
		default:
			trace(Level.WARNING, "createTemplate",
					"Not Implemented: create for Template type="
							+ templateType);
			throw new KLMTemplateException("CTGKM0600E",
					new Object[] { "createTemplate(, " + templateType + ')' });
		}

		return template;
	}

	private KLMTemplate createCertificateTemplate(
			Map<String, String> attributes, String templateName,
			String applicationName) throws KLMTemplateException {

		// Each value is 0 when absent or blank. For example, EXPIRATION_DAYS="abc" throws
		// CTGKM0623E with tokens "abc" and EXPIRATION_DAYS.
		int activationStartAfterDays = getInteger(attributes,
				ATTR_ACTIVATION_START_IN_DAYS);
		int expirationAfterDays = getInteger(attributes, ATTR_EXPIRATION_DAYS);
		int compromiseAfterDays = getInteger(attributes, ATTR_COMPROMISED_DAYS);
		int expirationActiveAfterDays = getInteger(attributes,
				ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION);
 
		// POLICY_IDS="p1, p2,p1" becomes the set {p1, p2}. An absent key gives an empty set.
		Collection<String> policies = getCommaSeparatedListAsSet(attributes,
				ATTR_POLICY_IDS);

		KLMCertificateTemplate certTmplt = new KLMCertificateTemplate(
				activationStartAfterDays, expirationAfterDays,
				compromiseAfterDays, expirationActiveAfterDays, policies,
				applicationName);

		return certTmplt;
	}

	private KLMTemplate createKeyTemplate(Map<String, String> attributes,
			String templateName, String applicationName)
			throws KLMTemplateException {

		// KeySize goes through the same integer rules as the day counts, so a missing size becomes
		// 0.
		int size = getInteger(attributes, ATTR_KEY_SIZE);
		// Algorithm and KeyType are not validated and are null when their Element is absent.
		String algorithm = attributes.get(ATTR_ALGORITHM_NAME);
		String keyType = attributes.get(ATTR_KEY_TYPE);
		int activationStartAfterDays = getInteger(attributes,
				ATTR_ACTIVATION_START_IN_DAYS);
		int expirationAfterDays = getInteger(attributes, ATTR_EXPIRATION_DAYS);
		int compromiseAfterDays = getInteger(attributes, ATTR_COMPROMISED_DAYS);
		int expirationActiveAfterDays = getInteger(attributes,
				ATTR_RETIREMENT_NUMBER_OF_DAYS_AFTER_ACTIVATION);
		
		Collection<String> policies = getCommaSeparatedListAsSet(attributes,
				ATTR_POLICY_IDS);

		KLMKeyTemplate keyTmplt = new KLMKeyTemplate(size, algorithm,
				activationStartAfterDays, expirationAfterDays,
				compromiseAfterDays, expirationActiveAfterDays, policies,
				applicationName);
		// The key type is not a constructor argument, so it is applied afterwards through the
		// setter.
		keyTmplt.setKeyType(keyType);

		return keyTmplt;
	}

	// For UI Template each name=value pair in the XML is an attribute
	// definition. e.g. CERTIFICATE_COMMON_NAME_ENABLED=true, CERTIFICATE_COMMON_NAME_VISIBLE=false
	private KLMTemplate createUITemplate(Map<String, String> attributes,
			String templateName, String applicationName)
			throws KLMTemplateException {

		// The name and application name come from the stored row. Every map entry, including
		// TemplateName, becomes part of an attribute definition.
		KLMUITemplate uitemplate = new KLMUITemplate();
		uitemplate.setName(templateName);
		uitemplate.setApplicationName(applicationName);

		// Loop through attributes
		for (String key : attributes.keySet()) {
			String value = attributes.get(key);
			String attrName = key;
			String suffix = null;
			
			// Determine if attribute name has a suffix, if so separate it
			int pos = key.lastIndexOf('_');
			if (pos != -1) {
				suffix = key.substring(pos).toUpperCase();
								
				if (("_ENABLED".equals(suffix))
						|| ("_VISIBLE".equals(suffix))
						|| ("_DEFAULT".equals(suffix))) {
					// "_DEFAULT" is also stripped, so "CN_DEFAULT" and a plain "CN" both set CN's
					// default. If both are present, HashMap iteration order decides which value
					// wins.
					attrName = key.substring(0, pos);
				} else {
					suffix = null;
				}
			}
			
			// Get or create corresponding attribute definition data structure
			KLMUITemplate.AttributeDefinition attr = uitemplate
					.getAttributeDefinition(attrName);
			if (attr == null) {
				attr = new KLMUITemplate.AttributeDefinition();
				attr.setName(attrName);
				uitemplate.setAttributeDefinition(attr);
			}
			
			// Set attribute default value, Enabled, or Visible
			if ("_ENABLED".equals(suffix)) {
				// Boolean.valueOf is true only for "true" in any case. "yes", "1" or "" all give
				// false.
				attr.setIsEnabled(Boolean.valueOf(value));
			} else if ("_VISIBLE".equals(suffix)) {
				attr.setIsVisible(Boolean.valueOf(value));
			} else {
				attr.setDefault(value);
			}
		}

		return uitemplate;
	}

	/**
	 * Shared by day counts and key size. A missing or blank value gives 0, and anything else must
	 * parse as a whole int.
	 */
	private static int getInteger(Map<String, String> attributes, String name)
			throws KLMTemplateException {
		String strVal = attributes.get(name);
		int days = 0;

		if (strVal != null && strVal.trim().length() != 0) {

			try {
				// The string is parsed untrimmed, so " 5" or an out-of-range value such as
				// "3000000000" throws NumberFormatException and ends as CTGKM0623E.
				days = (new Integer(strVal)).intValue();
			} catch (NumberFormatException nfe) {
				trace(Level.WARNING, "getDays",
						"Invalid number " + "\"" + strVal + "\"" + " for XML attribute "
								+ name);
				throw new KLMTemplateException("CTGKM0623E", new Object[] {
						strVal, name });
			}


		}
		return days;
	}

	private static String[] getCommaSeparatedListAsArray(
			Map<String, String> attributes, String name) {
		final String value = attributes.get(name);

		// A null or empty value gives an empty array, never a single empty string.
		if (value == null || value.length() == 0) {
			return new String[] {};
		}

		// Separate with comma even if there are white spaces around it:
		// both "a, b, c" and "a,b,c" become {"a", "b", "c"}
		final String[] items = value.split("\\s*,\\s*");

		return items;
	}

	private static Collection<String> getCommaSeparatedListAsSet(
			Map<String, String> attributes, String name) {

		final String[] items = getCommaSeparatedListAsArray(attributes, name);

		// The HashSet drops duplicates and ordering: "a,a,b" becomes a two-element set.
		Collection<String> list = new HashSet<String>(Arrays.asList(items));
		return list;
	}

	private Map<String, String> parseTemplateXML(String xml)
			throws KLMTemplateException {

		// Parsing failures have already become CTGKM0620E inside createDOMDoc.
		Element docElement = createDOMDoc(xml).getDocumentElement();

		// The root element should be the TKLMTemplate node
		if (!NODE_TKLMTemplate.equals(docElement.getTagName())) {
			trace(Level.WARNING, "parseTemplateXML", "Invalid root element "
					+ "\"" + docElement.getTagName() + "\""
					+ ", expecting " + "\"" + NODE_TKLMTemplate + "\"");
			throw new KLMTemplateException("CTGKM0621E", new Object[] {
					docElement.getTagName(), NODE_TKLMTemplate });
		}

		// Retrieve the required Template name, an Exception is thrown
		// if this is not specified
		String templateName = null;
		// The TemplateName attribute must exist but may be empty. Only its absence throws
		// CTGKM0622E.
		NamedNodeMap attrMap = docElement.getAttributes();
		Node attr = (attrMap != null ? attrMap.getNamedItem(ATTR_TemplateName)
				: null);
		if (attr == null) {
			trace(Level.WARNING, "parseTemplateXML", "Root element "
					+ "\"" + docElement.getTagName() + "\"" + ", expected attribute "
					+ "\"" + ATTR_TemplateName + "\"" + " missing");
			throw new KLMTemplateException("CTGKM0622E", new Object[] {
					ATTR_TemplateName, docElement.getTagName() });
		}
		templateName = attr.getNodeValue();
		// Save the template name as an attribute name=value
		Map<String, String> attributes = new HashMap<String, String>();
		// Stored before the children are read, so a child whose ElementID is "TemplateName"
		// overwrites it.
		attributes.put(ATTR_TemplateName, templateName);

		// Loop through sub-elements of root element
		NodeList nodeList = docElement.getElementsByTagName("*");
		int attrCount = 0;
		String elementId = null;
		String elementValue = null;
		Node node;
		for (int i = 0; i < nodeList.getLength(); ++i) {
			node = nodeList.item(i);
			// Ignore null or any Nodes that are not Elements
			if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// Elements other than "Element" are an error
			if (!(NODE_ELEMENT.equals(node.getNodeName()))) {
				trace(Level.WARNING, "parseTemplateXML", "TemplateName="
						+ templateName + ", " + "XML element node "
						+ "\"" + node.getNodeName() + "\"" + " not recognized, expecting "
						+ "\"" + NODE_ELEMENT + "\"");
				throw new KLMTemplateException("CTGKM0621E", new Object[] {
						node.getNodeName(), templateName });
			}

			// attrCount is the 1-based position among Element nodes and is used only to point at
			// the offending node in messages.
			++attrCount;

			// Required Element ID
			elementId = getRequiredAttribute(node, ATTR_ElementID, true,
					attrCount, templateName);

			// Required Element Value, which can be empty string
			elementValue = getRequiredAttribute(node, ATTR_ElementValue, false,
					attrCount, templateName);

			// Set the attribute ID = value
			attributes.put(elementId, elementValue);
		}

		trace(Level.FINEST, "parseTemplateXML", "Returning "
				+ attributes.size() + " attributes" + ", including "
				+ ATTR_TemplateName + " = " + templateName);
		return attributes;
	}

	// get the named attribute for the XML Element Node; an empty value is
	// only reported when warnIfEmpty is set
	private String getRequiredAttribute(Node node, String attrName,
			boolean warnIfEmpty, int attrCount, String templateName)
			throws KLMTemplateException {

		// Element nodes always have an attribute map in DOM, so getAttributes is not checked for
		// null.
		String elementName = node.getNodeName();
		// could be null
		Node attrNode = node.getAttributes().getNamedItem(attrName);
		String value = (attrNode != null) ? attrNode.getNodeValue() : null;

	    // A missing attribute and an empty one are traced differently. Only the missing case makes
	    // value null and throws below.
	    if (attrNode == null) {
			trace(Level.WARNING, "parseTemplateXML", "Template name=" + templateName
					+ ": " + "XML attribute " + "\"" + attrName + "\""
					+ " missing from " + "\"" + NODE_ELEMENT + "\"" + " #" + attrCount);
		} 
	    else if (value == null || warnIfEmpty && value.trim().length() == 0) {
			trace(Level.WARNING, "parseTemplateXML", "XML attribute " + "\"" + attrName
					+ "\"" + " empty value " + "\" for " + NODE_ELEMENT + "\"" +" #" + attrCount);
		}


		if (value == null) {
			// When debug is on, all of the element's attributes are dumped to help locate the bad
			// node.
			if (isEnabled(Level.FINEST)) {
				trace(Level.FINEST, "parseTemplateXML", getElementNode(node,
						attrCount));
			}
			throw new KLMTemplateException("CTGKM0622E", new Object[] {
					attrName, elementName, templateName });
		}

		return value;
	}

	/**
	 * Produces text such as: Element #3, XML attributes: ElementID="X" ElementValue="Y".
	 */
	private static String getElementNode(Node node, int count) {

		NamedNodeMap nodeMap = node.getAttributes();

		StringBuffer sb = new StringBuffer(256);
		sb.append(node.getNodeName() + " #" + count + ", XML attributes: ");

		for (int index = 0; index < nodeMap.getLength(); index++) {
			Node item = nodeMap.item(index);

			if (index != 0)
				sb.append(" ");

			// if Attribute
			if (item instanceof Attr)
				sb.append(item.getNodeName()).append('=').append("\"")
						.append(item.getNodeValue()).append("\"");
			else if (item == null) {
				sb.append("[Child #" + index + " is null]");
			} else {
				sb.append("[NodeName " + item.getNodeName());
				sb.append(", NodeType=" + item.getNodeType());
				sb.append(", NodeValue=" + item.getNodeValue()).append(']');
			}
		}

		return (sb.toString());
	}

	private Document createDOMDoc(String xml) throws KLMTemplateException {
		DocumentBuilder docBuilder = null;
		StringReader reader = null;
		try {
			// A new factory is made on every call, so no parser state is shared between parses.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilder = factory.newDocumentBuilder();
			reader = new StringReader(xml);
			return docBuilder.parse(new InputSource(reader));

		} catch (Exception ex) {

			trace(Level.WARNING, "createDOMDoc", "Exception parsing "
					+ "\"" + xml + "\"", ex);

			throw new KLMTemplateException("CTGKM0620E", ex);
		}
	}

	// =============================================================
	// Debug methods
	// =============================================================
	private static void trace(Level level, String s, String s1) {
		// Every message goes to the klmapi component with this class as its source. The level
		// argument is not forwarded to the debug object.
		debug.trace("klmapi", CLASS_NAME, s, s1);
	}

	private static void trace(Level level, String s, String s1, Throwable throwable) {
		debug.trace("klmapi", CLASS_NAME, s, s1, throwable);
	}

	/**
	 * Returns the klmapi debug switch for any level passed in, so FINEST and FINER guards behave
	 * alike.
	 */
	private boolean isEnabled(Level level) {
		return debug.isOn("klmapi");
	}
}
