/*
 * Keeps one XML configuration document in memory and writes it back to disk, for a single shared
 * instance. getInstance must run first: it stores the Config and Audit, builds the shared parser
 * and creates the instance, whose constructor loads the file named by the configuration, or by a
 * default URL, into the static cached document. updateAttributes and updateAttributesWithConfig
 * change attributes on the cached document and then call save. save stores a Base64 digest of
 * selected attribute values in the document, writes it as indented XML to a side file, and swaps
 * that file in place of the original.
 */
package com.ibm.tklm.keyserver.ekm.keygroups.xml;

import com.ibm.misc.BASE64Encoder;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigXmlStore  {

    /**
     * Shared by every caller: getDocument returns this same object, so changes made to it are what
     * save(null) later writes.
     */
    private static Document cachedDocument;

	private String traceName = strings[13];
	
	private static String currentFileUrl;
    private BASE64Encoder encoder;
    
    private static Config config;
    private static Audit audit;
    private static KMSDebug debug;

    public static final int INITIAL_CAPACITY = 100;
    public static final int MAX_CAPACITY = 200;
    public static final float LOAD_FACTOR = 0.75f;
    
    private static DocumentBuilder builder;
    private static DocumentBuilderFactory builderFactory;
    
    private PrintWriter writer;
    
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ConfigXmlStore instance;
    private static final String charsetName;

    private static final String defaultUrl;
    
    
    /**
     * Together with charsetName and defaultUrl, set once in the static initializer from the
     * decoded values.
     */
    static final String configKey;

   
    /**
     * Use getInstance instead
     */
    private ConfigXmlStore() throws KLMException {    
    	// cachedDocument is static, so a document already in memory is not read again.
    	if(cachedDocument == null){
    		 load();
    	}    
       
    }
    
	
	/**
	 * Rejects a null Config or Audit before changing any shared state. Every call replaces the
	 * static config, audit, debug and parser, even when the instance already exists.
	 */
	public static ConfigXmlStore getInstance( Config cfg, Audit aud) throws  KLMException{
		if(cfg == null || aud == null){
			throw new KLMException(strings[6]); 
		}
		
        config = cfg;
        audit = aud;
        
        debug = KMSDebug.getInstance();
        
        
        builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(true);
		// Keep external entities and DTDs out of the parsed configuration file
		try {
			// Failures to set these features are ignored, so a parser that lacks one still gets
			// built.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
	    try {
				// If this fails the exception is swallowed, and builder keeps its previous value,
				// which is null on the first call.
				builder = builderFactory.newDocumentBuilder();
				
		    } catch (Exception e) {
			}
			
        if(instance == null){    
        	instance = new ConfigXmlStore();
        }
       
        return instance;		
	}


	 
	 /**
	  * Parse errors are only traced, so cachedDocument keeps whatever it held before.
	  */
	 private void loadFromStream(InputStream stream)throws IllegalStateException, KLMException {
		 try{
			 cachedDocument = parseDocument(stream);	
	     } catch (Exception e) {
	    	 debug.trace(strings[1], traceName, strings[28], strings[27], e);
	     }
	 }
	
	 /**
	  * Falls back to an empty document only when nothing is cached yet; a missing file never
	  * discards a document already in memory.
	  */
	 synchronized public void load () throws KLMException {

		  debug.entry(strings[1], traceName, strings[8]);
		  try{		   
			  String fileToBeLoaded = getFilePath();
			  FileInputStream inFile = null;		
			   if(!(new File(fileToBeLoaded)).exists() || fileToBeLoaded.equals("")){
				}
				else {
					// Opens the file inside a privileged block through FileOpenAction, so the read
					// runs with this code's own permissions.
					inFile = (FileInputStream) AccessController.doPrivileged ( new FileOpenAction( this, fileToBeLoaded ) );
					
				}
				if (inFile == null) {
					debug.trace(strings[1], traceName, strings[8], strings[10]);
					if (cachedDocument == null)
						cachedDocument = builder.newDocument();
				}
				else {
					loadFromStream(inFile);
				}

		  }catch (Exception e) {
			   debug.trace(strings[1], traceName, strings[8], strings[9], e);
		  }
		  debug.exit(strings[1], traceName, strings[8]);
	 }

	 
	 public Document getDocument() throws Exception{
		 debug.entry(strings[1], traceName, strings[0]);
		 if(cachedDocument!=null){
			 debug.exit(strings[1], traceName, strings[0]);
			 return cachedDocument;
		 }else{
			 debug.exit(strings[1], traceName, strings[0]);
			 return null;
		 }
	 }

	/**
	 * Also records the configured URL in the static currentFileUrl on each call. A configured URL
	 * that is malformed is printed and ignored, and the default URL's file part is used instead.
	 */
	public String getFilePath() throws Exception {
		debug.entry(strings[1], traceName, strings[26]);
		URL configFileUrl;
		try {
			currentFileUrl = (String) config.get(configKey);

			configFileUrl = null;

			String filePath = null;
			if (currentFileUrl != null) {
				try {
					configFileUrl = new URL(currentFileUrl);
					// The plus sign is escaped first because URLDecoder turns a bare plus into a
					// space. For example, file:/opt/a+b%20c.xml gives /opt/a%2Bb%20c.xml, which
					// decodes to /opt/a+b c.xml.
					filePath = URLDecoder.decode(configFileUrl.getFile().replace("+", "%2B"), StandardCharsets.UTF_8);

				} catch (Exception e) {
					e.printStackTrace();
					filePath = null;
				}
			}

			if (filePath != null)
				return filePath;
			configFileUrl = new URL(defaultUrl);
			// The default URL's file part is returned without percent-decoding.
			filePath = configFileUrl.getFile();

			return filePath;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	 
	 
	 
	 // Stores a digest of the listed attribute values in the document, then writes it to the configuration file
	 public synchronized void save( Document document ) throws KLMException {

		debug.entry(strings[1], traceName, strings[25]);
		try {
			NodeList attributeNodes = null;
			// A non-null argument takes priority over the cached document; with neither, nothing
			// is written.
			if (document != null)
				attributeNodes = document.getElementsByTagName(strings[5]);
			else if (cachedDocument != null)
				attributeNodes = cachedDocument
						.getElementsByTagName(strings[5]);
			else
				return;

			// Joins one attribute of every matching element, in document order and with no
			// separator, so the digest depends on both the values and their order.
			StringBuffer buffer = new StringBuffer();
			for (int index = 0; index < attributeNodes.getLength(); index++) {
				Element attributeElement = (Element) attributeNodes
						.item(index);
				buffer.append(attributeElement.getAttribute(strings[3]));
			}

			byte[] data = buffer.toString().getBytes(charsetName);
			byte[] digestBytes = digest(strings[24], data, 0, data.length);
			if (encoder == null) {
				encoder = new BASE64Encoder();
			}

			String encodedDigest = encoder.encode(digestBytes);
			NodeList digestNodes = null;
			if (document != null)
				digestNodes = document
						.getElementsByTagName(strings[23]);
			else
				digestNodes = cachedDocument
						.getElementsByTagName(strings[23]);
			// The digest is stored only on the first matching element; when there is none, the
			// file is still written without a digest.
			if (digestNodes.getLength() != 0) {
				Element digestElement = (Element) digestNodes
						.item(0);
				digestElement.setAttribute(
						strings[22], encodedDigest);
			}

			String filePath = getFilePath();

			File fileToSave = new File(filePath);
			// Writes to a side file next to the target first, so the old file is replaced only
			// after the new content is flushed and closed.
			File targetFile = new File(filePath + strings[21]);
			// If the side file cannot be created and its parent directory already exists, the
			// error is raised; otherwise the directories are created and creation is tried once
			// more.
			if (!targetFile.exists()) {
				try {
					targetFile.createNewFile();
				}
				catch (IOException e) {
					File absoluteFile = targetFile.getAbsoluteFile();
					File parentFile = absoluteFile.getParentFile();
					if (parentFile.exists()) {
						KLMException kle = (KLMException) new KLMException()
								.initCause(e);
						throw kle;
					}

					boolean success = parentFile.mkdirs();
					if (success) {}

					try {
						targetFile.createNewFile();
					} catch (IOException e1) {
						KLMException kle = (KLMException) new KLMException()
								.initCause(e1);
						throw kle;
					}

				}
			}

			// writeNode prints through this field, so it is usable only while save holds it open.
			writer = new PrintWriter(new FileWriter(targetFile));
			try {
				if (document != null) {
					writer.println(strings[20]);
					Node rootNode = document.getFirstChild();
					if (rootNode != null)
						writeNode("", rootNode);
				} else {
					writer.println(strings[20]);
					Node rootNode = cachedDocument.getFirstChild();
					if (rootNode != null)
						writeNode("", rootNode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			writer.flush();
			writer.close();

			// The old file is deleted before the rename, because File.renameTo may fail on some
			// platforms when the destination exists.
			if (fileToSave.exists()) {
				fileToSave.delete();
			}
			targetFile.renameTo(fileToSave);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new KLMException(strings[19]);
		}
		debug.exit(strings[1], traceName, strings[25]);
	}
	 
	
	 /**
	  * Handles only element nodes; text, comment and other node kinds are skipped. Each level of
	  * depth adds one tab to the prefix.
	  */
	 private void writeNode(String prefix, Node node) {
	 switch ( node.getNodeType() )
	 {
	 case Node.ELEMENT_NODE:
	 writer.print(prefix + "" + node.getNodeName());

	 NamedNodeMap attrs = node.getAttributes();
	 for (int i = 0; i < attrs.getLength(); i++)
	 {
	 Node attr = attrs.item(i);
	 writer.print(" " + attr.getNodeName() + strings[11]);
	 // The ampersand is replaced first so that the entities added afterwards are not escaped
	 // twice. For example, a<b&c becomes a&lt;b&amp;c.
	 writer.print(attr.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			 .replace("\"", "&quot;").replace("'", "&apos;") + "");
	 }
	 writer.println("");

	 Node child = node.getFirstChild();
	 while (child != null)
	 {
	 writeNode(prefix + "\t", child);
	 child = child.getNextSibling();
	 }
	 writer.println(prefix + strings[12] + node.getNodeName() + "");
	 }
	 }
	 
	 
	 

	 /**
	  * config and audit are static fields, so non-null arguments replace them for every user of
	  * the class. It returns without saving when no document is cached.
	  */
	 public void updateAttributesWithConfig( Config config, Audit audit, HashMap attrNames)
	 throws KLMException {
		 if(config != null){
				this.config = config;
			}
			if(audit != null){
				this.audit = audit;
			}
			 debug = KMSDebug.getInstance();
			debug.entry(strings[1], traceName, strings[7]);

			if(cachedDocument == null){
				 return;
			}
			
			try	{
				if (attrNames != null){
					try	{
						NodeList models = cachedDocument.getElementsByTagName(strings[5]);
						for (int i = 0; i < models.getLength(); i++) {

							Element model = (Element) models.item(i);
							String modelId = model.getAttribute(strings[3]);
							// Map keys are matched against each element's identifying attribute. A
							// mapped value that is not a String raises a ClassCastException, which
							// is rethrown as a KLMException.
							if(attrNames.containsKey(modelId)){
								String value = (String)attrNames.get(modelId);
								model.setAttribute(strings[2], value);
							}
						}	
					} catch (Exception e)	{
						throw new KLMException(e);
					}
				}
					// save runs even when attrNames is null, so the digest is recomputed and the
					// file rewritten from the cached document.
					save((Document) null);
				}	
				
				catch (Exception e)	{
					throw new KLMException(e.toString());
				}
				debug.exit(strings[1], traceName, strings[7]);		 
	 }


	 
	 

	 /**
	  * Behaves like updateAttributesWithConfig but keeps the current config and audit. It relies
	  * on debug having been set by getInstance.
	  */
	 public void updateAttributes(HashMap attrNames)
	 throws KLMException {			
			debug.entry(strings[1], traceName, strings[4]);

			if(cachedDocument == null){				 
				 return;
			}
			try	{
				if (attrNames != null){
					try	{
						NodeList models = cachedDocument.getElementsByTagName(strings[5]);
						for (int i = 0; i < models.getLength(); i++) {

							Element model = (Element) models.item(i);
							String modelId = model.getAttribute(strings[3]);
							if(attrNames.containsKey(modelId)){
								String value = (String)attrNames.get(modelId);
								model.setAttribute(strings[2], value);
							}
						}	
					} catch (Exception e)	{
						throw new KLMException(e);
					}
				}
					save((Document) null);
				}	
				
				catch (Exception e)	{
					throw new KLMException(e.toString());
				}
				debug.exit(strings[1], traceName, strings[4]);	 
	 }
	 
	 
	 
	 
	 /**
	  * Hashes only data[offset] through data[offset + len - 1].
	  */
	 public byte[] digest( String digestType, byte[] data, int offset, int len )
	 throws KLMException
	 {
	 debug.entry(strings[1], traceName, strings[16]);

	    MessageDigest messageDigest = null;

		try {
			// Tries the provider named by Crypto first. If that fails, any installed provider is
			// tried, and when that also fails the first error is thrown wrapped in a KLMException.
			messageDigest = MessageDigest.getInstance(digestType, Crypto.getStaticProviderName());
		} catch (Exception er) {
			debug.trace(strings[15], traceName,
					strings[16], strings[14]
							+ er.getMessage());
			try {
				messageDigest = MessageDigest.getInstance(digestType);
			} catch (NoSuchAlgorithmException ex) {
				debug.exit(strings[15], traceName,
						strings[16], strings[17]
								+ ex.getMessage());
				throw new KLMException(er);
			}
		}

		

	 messageDigest.update(data, offset, len);
	 byte[] digest = messageDigest.digest();

     debug.exit(strings[1], traceName, strings[16]);


	 return digest;
	 }
	 
	 
	 /**
	  * Uses the static builder, so getInstance must have run first. A stream that reports no
	  * available bytes, such as an empty file, gives a new empty document instead of a parse
	  * error, and any Throwable from parsing is wrapped in a KLMException.
	  */
	 public static Document parseDocument( InputStream in ) throws SAXException, IOException, KLMException
	 {
		Document document = null;
		 try{
			if(in.available()>0)
			 document = (builder.parse(in));
		 }catch(Throwable t){
			 throw new KLMException(t);
		 }
	 if ( (document == null))
	 {
		 document = (builder.newDocument());
	 }
	 if ( (document == null) )
	 {
		 throw new KLMException(strings[18]);
	 }

	 return document;
	 }

	 static private final String[] strings;

	 static {
	     // Holds 29 slots, which are filled by the default case and cases 0 through 27, one value
	     // each.
	     String[] out = new String[29];
	     String decodedConfigKey = null;
	     String decodedCharsetName = null;
	     String decodedDefaultUrl = null;
	     int si = 0;
	     // Starting at 28 sends the first three decoded values to the config key, charset name and
	     // default URL; state -1 then reaches the default case, which fills slot 0.
	     int state = 28;
	     String s = "";
	     decode:
	     for (;;) {
	         // Each character is XORed with a repeating five-value key
	         char[] c = s.toCharArray();
	         int i = 0;
	         do {
	             int key;
	             switch (i % 5) {
	             case 0:
	                 key = 119;
	                 break;
	             case 1:
	                 key = 110;
	                 break;
	             case 2:
	                 key = 48;
	                 break;
	             case 3:
	                 key = 104;
	                 break;
	             default:
	                 key = 52;
	                 break;
	             }
	             c[i] = (char) (c[i] ^ key);
	             i++;
	         } while (i < c.length);
	         // Interning lets equal decoded strings share one instance.
	         String value = new String(c).intern();
	         switch (state) {
	         case 0:
	             out[si++] = value;
	             state = 1;
	             s = "";
	             break;
	         case 1:
	             out[si++] = value;
	             state = 2;
	             s = "";
	             break;
	         case 2:
	             out[si++] = value;
	             state = 3;
	             s = "";
	             break;
	         case 3:
	             out[si++] = value;
	             state = 4;
	             s = "";
	             break;
	         case 4:
	             out[si++] = value;
	             state = 5;
	             s = "";
	             break;
	         case 5:
	             out[si++] = value;
	             state = 6;
	             s = "";
	             break;
	         case 6:
	             out[si++] = value;
	             state = 7;
	             s = "";
	             break;
	         case 7:
	             out[si++] = value;
	             state = 8;
	             s = "";
	             break;
	         case 8:
	             out[si++] = value;
	             state = 9;
	             s = "";
	             break;
	         case 9:
	             out[si++] = value;
	             state = 10;
	             s = "";
	             break;
	         case 10:
	             out[si++] = value;
	             state = 11;
	             s = "";
	             break;
	         case 11:
	             out[si++] = value;
	             state = 12;
	             s = "";
	             break;
	         case 12:
	             out[si++] = value;
	             state = 13;
	             s = "";
	             break;
	         case 13:
	             out[si++] = value;
	             state = 14;
	             s = "";
	             break;
	         case 14:
	             out[si++] = value;
	             state = 15;
	             s = "";
	             break;
	         case 15:
	             out[si++] = value;
	             state = 16;
	             s = "";
	             break;
	         case 16:
	             out[si++] = value;
	             state = 17;
	             s = "";
	             break;
	         case 17:
	             out[si++] = value;
	             state = 18;
	             s = "";
	             break;
	         case 18:
	             out[si++] = value;
	             state = 19;
	             s = "";
	             break;
	         case 19:
	             out[si++] = value;
	             state = 20;
	             s = "";
	             break;
	         case 20:
	             out[si++] = value;
	             state = 21;
	             s = "";
	             break;
	         case 21:
	             out[si++] = value;
	             state = 22;
	             s = "";
	             break;
	         case 22:
	             out[si++] = value;
	             state = 23;
	             s = "";
	             break;
	         case 23:
	             out[si++] = value;
	             state = 24;
	             s = "";
	             break;
	         case 24:
	             out[si++] = value;
	             state = 25;
	             s = "";
	             break;
	         case 25:
	             out[si++] = value;
	             state = 26;
	             s = "";
	             break;
	         case 26:
	             out[si++] = value;
	             state = 27;
	             s = "";
	             break;
	         case 27:
	             out[si++] = value;
	             // The last slot ends the loop, so after slot 28 no more values are read.
	             break decode;
	         case 28:
	             decodedConfigKey = value;
	             state = 29;
	             s = "";
	             break;
	         case 29:
	             decodedCharsetName = value;
	             state = 30;
	             s = "";
	             break;
	         case 30:
	             decodedDefaultUrl = value;
	             state = -1;
	             s = "";
	             break;
	         default:
	             out[si++] = value;
	             state = 0;
	             s = "";
	             break;
	         }
	     }
	     strings = out;
	     configKey = decodedConfigKey;
	     charsetName = decodedCharsetName;
	     defaultUrl = decodedDefaultUrl;
	     // Both are reset so that the first getInstance call builds the parser and the constructor
	     // performs the first load.
	     cachedDocument = null;
	     builder = null;
	 } 
}
