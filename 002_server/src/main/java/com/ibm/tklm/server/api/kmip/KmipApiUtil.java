/*
 * Shared static helpers for the KMIP request services. They check which attribute names a request
 * may use, split request attributes into single values and two-ended ranges, and build a prototype
 * KMIP object from an object type code plus its attributes. They also resolve key groups for a
 * device through the server attributes y-KeyGroup, y-KeyGroupGetNext and y-Defaults.
 * getKeyGroupName turns such an attribute into a group name or alias, and getNextKeyFromTheGroup
 * turns a name like that into a key. A static initializer reads the default AES and Triple-DES
 * lengths from the data store configuration once, when the class loads.
 */
package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.IllegalCharacterException;
import com.ibm.tklm.common.exception.kmip.InvalidFieldException;
import com.ibm.tklm.common.exception.kmip.ItemNotFoundException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.GroupService;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.DataStoreConfig;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 *  Helper class for api services
 */
public class KmipApiUtil {
	/**
	 * Fully qualified class name, passed as the class argument of every debug entry, exit and
	 * trace call in the outer class.
	 */
	final private static String CLASS_NAME = KmipApiUtil.class.getName();

	private static KMSDebug debug = KMSDebug.getInstance();

	/**
	 * The server attribute for fetching key group names
	 */
	public static final String SERVER_ATTR_KEYGROUP = "y-KeyGroup";

	/**
	 * The server attribute for fetching the next key of a group
	 */
	public static final String SERVER_ATTR_KGGN = "y-KeyGroupGetNext";

	/**
	 * The server attribute for fetching the default settings
	 */
	public static final String SERVER_ATTR_DEFAULTS = "y-Defaults";

	/**
	 * Fallback lengths, used when the configured value is missing, blank, unreadable or not a
	 * number.
	 */
	private static final int DEFAULT_AES_ALG_LENGTH = 256;
	private static final int DEFAULT_TRIPLEDES_ALG_LENGTH = 168;
	/**
	 * Set only by the static initializer below, so they keep their class-load values until the
	 * class is reloaded.
	 */
	private static int aesAlgLength;
	private static int tripledesAlgLength;
	
	static{
		// The empty string lets a data store failure fall into the same blank-value branch as a
		// missing setting.
		String len = "";
		try {
			len = (String) DataStoreConfig.getInstance().get("algorithm.length.aes");
		} catch (TklmDataStoreException e) {
			len ="";
		}
		// A null, empty or whitespace-only setting means no override, so the default of 256
		// applies.
		if(len == null || len.trim().length() <=0 ) {
			aesAlgLength = DEFAULT_AES_ALG_LENGTH;
		}
		else{
			try{
				// Integer.valueOf does not trim, so a setting of " 128 " throws
				// NumberFormatException and falls back to 256, while "128" gives 128.
				aesAlgLength = Integer.valueOf(len);
			}
			catch(NumberFormatException n){
				aesAlgLength = DEFAULT_AES_ALG_LENGTH;
			}
		}
		
		// Reset before the second lookup so a value left over from the AES read can never be
		// mistaken for the Triple-DES setting.
		len = "";
		try {
			len = (String) DataStoreConfig.getInstance().get("algorithm.length.tripledes");
		} catch (TklmDataStoreException e) {
			len ="";
		}
		if(len == null || len.trim().length() <=0 ) {
			tripledesAlgLength = DEFAULT_TRIPLEDES_ALG_LENGTH;
		}
		else{
			try{
				tripledesAlgLength = Integer.valueOf(len);
			}
			catch(NumberFormatException n){
				tripledesAlgLength = DEFAULT_TRIPLEDES_ALG_LENGTH;
			}
		}
	}
	
	/**
	 * Returns the value fixed at class load, either the configured "algorithm.length.tripledes" or
	 * 168.
	 */
	public static int getDefaultTripleDESAlgorithmLength() {
		return tripledesAlgLength;
	}

	public static int getDefaultAESAlgorithmLength() {
		return aesAlgLength;
	}

	/**
	 * One lock shared by all key groups, so callers of getNextKeyFromTheGroup are serialised even
	 * when they ask for different groups.
	 */
	private static Object KEY_GET_NEXT_SYNCH_OBJECT = new Object();

	/**
	 * Every helper is static, so an instance carries no state of its own.
	 */
	public KmipApiUtil() {
	}

	/**
	 * Returns a treeset that contains all the attribute names allowed for
	 * range.
	 * 
	 * @return A treeset that contains all the attribute names allowed for
	 *         range.
	 */
	public static TreeSet<String> getRangeAllowedAttributes() {
		// Built fresh on each call, so a caller may change the returned set without affecting
		// later checks.
		TreeSet<String> rangeAttrs = new TreeSet<String>();
		rangeAttrs.add(Attribute.Types.ARCHIVE_DATE.getName());
		rangeAttrs.add(Attribute.Types.COMPROMISE_DATE.getName());
		rangeAttrs.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE.getName());
		rangeAttrs.add(Attribute.Types.ACTIVATION_DATE.getName());
		rangeAttrs.add(Attribute.Types.DEACTIVATION_DATE.getName());
		rangeAttrs.add(Attribute.Types.DESTROY_DATE.getName());
		rangeAttrs.add(Attribute.Types.INITIAL_DATE.getName());
		rangeAttrs.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		rangeAttrs.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		rangeAttrs.add(Attribute.Types.PROCESS_START_DATE.getName());
		rangeAttrs.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		rangeAttrs.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		rangeAttrs.add(Attribute.Types.LEASE_TIME.getName());
		rangeAttrs.add(Attribute.Types.USAGE_LIMITS.getName());

		return rangeAttrs;
	}

	/**
	 * Checks whether each attribute listed in the parameter list is allowed
	 * for range search. If one or more is not allowed, throws an exception.
	 * 
	 * @param attrs
	 *            A TreeSet of attribute names (strings) to check
	 * @throws KMIPException
	 *             If one or more attribute in attrs is not allowed for range.
	 */
	public static void checkRangeAttributes(TreeSet<String> attrs)
			throws KMIPException {
		// A null or empty request has nothing to check and passes.
		if (attrs == null || attrs.size() == 0)
			return;

		// Each name in attrs is tested against the eleven date attributes plus cryptographic
		// length, lease time and usage limits.
		TreeSet<String> rangeAllowedAttrs = getRangeAllowedAttributes();
		StringBuilder notAllowedAttrs = null;
		if (rangeAllowedAttrs != null && rangeAllowedAttrs.size() > 0) {
			// Every rejected name is collected rather than stopping at the first, so the trace
			// lists them all, for example "A, B" when two names fail.
			for (String attr : attrs) {
				if (!rangeAllowedAttrs.contains(attr)) {
					if (notAllowedAttrs != null) {
						notAllowedAttrs.append(", ");
						notAllowedAttrs.append(attr);
					} else {
						notAllowedAttrs = new StringBuilder();
						notAllowedAttrs.append(attr);
					} // end if
				} // end if
			} // end for
			
			if (notAllowedAttrs != null) {
				debug.trace("klmapi", CLASS_NAME, "checkRangeAttributes(TreeSet<String>)",
						"The following attribute(s) are not allowed for range "
						+ "search: " + notAllowedAttrs.toString());
				// The exception carries no attribute names, so the names appear only in the trace
				// output.
				throw new InvalidFieldException();
			} // end if
		} // end if
		
		return;
	} // end checkRangeAttributes() method


    /**
     * Compares a list of attribute names against a list of names that are
     * allowed for a particular operation. If one or more of the attribute
     * names is not allowed, an AuthorizationException is thrown.
     */
    public static void checkAllowedAttributes(TreeSet<String> allowedAttrs,
    		TreeSet<String> reqAttrs, int opTypeValue, KLMUserSession session)
    		throws AuthorizationException {
    	// No requested attributes means nothing to reject.
    	if (reqAttrs == null || reqAttrs.size() == 0)
    		return;

    	// The session type decides how "y-" server attributes are treated below.
    	boolean kmipSession = false;
    	if (session != null && session instanceof KMIPUserSession)
    		kmipSession = true;

    	if (allowedAttrs != null && allowedAttrs.size() > 0) {
    		StringBuilder notAllowedAttrs = null;
    		for (String attr : reqAttrs) {
    			// Names starting with "x-" always pass, and so do names in allowedAttrs; only the
    			// rest go through the server-attribute rules.
    			if (!attr.startsWith("x-") && !allowedAttrs.contains(attr)) {
    				/*
    				 * "y-" attributes are always allowed for non-KMIP sessions.
    				 * KMIP sessions may use them for Locate, and y-KeyGroup or
    				 * y-Defaults for Create and Register.
    				 */
    				boolean serverAttr = attr.startsWith("y-");

    				// A non-KMIP session starts with the special case already granted, so any "y-"
    				// attribute passes for it.
    				boolean kmipSpecialCase = !kmipSession;
    				if (kmipSession) {
    					if (OperationType.LOCATE.ordinal() == opTypeValue) {
    						kmipSpecialCase = true;
    					} // end if
    					else if (OperationType.CREATE.ordinal() == opTypeValue) {
    						  // For Create and Register on a KMIP session, only y-KeyGroup and
    						  // y-Defaults are exempt, compared case-insensitively, so a KMIP
    						  // Create naming y-KeyGroupGetNext is rejected.
    						  if (attr.equalsIgnoreCase(SERVER_ATTR_KEYGROUP)
    								  || attr.equalsIgnoreCase(SERVER_ATTR_DEFAULTS))
    							  kmipSpecialCase = true;
    					  }
    					else if (OperationType.REGISTER.ordinal() == opTypeValue) {
    							if (attr.equalsIgnoreCase(SERVER_ATTR_KEYGROUP)
    								  || attr.equalsIgnoreCase(SERVER_ATTR_DEFAULTS))
    							  kmipSpecialCase = true;
    				  }
    				} // end if

    				// A name is rejected if it is not a "y-" attribute at all, or if it is one but
    				// no exemption applied.
    				if (!kmipSpecialCase || !serverAttr) {
    					if (notAllowedAttrs != null) {
    						notAllowedAttrs.append(", ");
    						notAllowedAttrs.append(attr);
    					} else {
    						notAllowedAttrs = new StringBuilder();
    						notAllowedAttrs.append(attr);
    					} // end if
    				} // end if
    			} // end if
    		} // end for

    		if (notAllowedAttrs != null) {
    			// opTypeValue is read as an ordinal of OperationType to put the operation name
    			// into message CTGKM1544E together with the rejected names.
    			String opName = OperationType.values()[opTypeValue].name();
    			throw new AuthorizationException("CTGKM1544E", new Object[] {
    					opName, notAllowedAttrs.toString() });
    		} // end if
    	} // end if

    	return;
    } // end checkAllowedAttributes() method

	/**
	 * objectType must equal the ordinal of an ObjectType.ObjectTypes constant; private, public and
	 * symmetric keys all become KLMKey and differ only in the ObjectType attribute set on them.
	 */
	public static KMIPObject processKmipObject(int objectType, Attribute[] attributes) {

		// For a code not matched below, this plain KMIPObject is returned without any object type
		// set, but the attributes are still applied.
		KMIPObject protoObject = new KMIPObject();

		if (objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal()) {
			protoObject = new KLMKey();
			ObjectType ot = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY.name()));
			protoObject.setObjectType(ot);
		}
		else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal()) {
			protoObject = new KLMKey();
			ObjectType ot = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY.name()));
			protoObject.setObjectType(ot);
		}
		else if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal()) {
			protoObject = new KLMKey();
			ObjectType ot = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY.name()));
			protoObject.setObjectType(ot);
		}
		else if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal()) {
			protoObject = new KLMCertificate();
			ObjectType ot = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE.name()));
			protoObject.setObjectType(ot);
		}
		else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal()) {
			protoObject = new SecretData();
			ObjectType ot = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA.name()));
			protoObject.setObjectType(ot);
		}
		else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal()) {
			protoObject = new KMIPTemplate();
			ObjectType ot = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE.name()));
			protoObject.setObjectType(ot);
		}

		// Now iterate over the list and process attributes
		process(protoObject, attributes);
		// Returns the subtype chosen above, so a caller may downcast it, for example to
		// KLMCertificate for the certificate code.
		return protoObject;
	}

	/**
	 * Dispatches each attribute by its name and casts it to the matching class, so an attribute
	 * whose runtime class does not fit its name raises ClassCastException; null entries and names
	 * not matched here are skipped.
	 */
	private static void process(KMIPObject protoObject, Attribute [] attributes) {

		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i] != null) {
				String attrName = attributes[i].getAttributeName();
				// Setters such as setAlgorithm keep only the last attribute of that name, while
				// add methods such as addName accumulate every one.
				if (attrName.equals(Attribute.Types.NAME.getName())) {
					protoObject.addName((Name) attributes[i]);
				} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
					protoObject.setAlgorithm((Algorithm) attributes[i]);
				}  else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName())) {
					protoObject.setLength((Length) attributes[i]);
				}  else if (attrName.equals(Attribute.Types.OBJECT_GROUP.getName())) {
					protoObject.addObjectGroup((ObjectGroup) attributes[i]);
				} else if (attrName.equals(Attribute.Types.LINK.getName())) {
					protoObject.addLink((Link) attributes[i]);
				} else if (attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
					protoObject.addApplicationSpecificInformation((ApplicationSpecificInformation) attributes[i]);
				} else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
					protoObject.setContactInformation((ContactInformation) attributes[i]);
				} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
					protoObject.addParameters((Parameters) attributes[i]);
				}  else if (attrName.equals(Attribute.Types.OPERATION_POLICY_NAME.getName())) {
					protoObject.setOperationPolicyName((OperationPolicyName) attributes[i]); 
				} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
					protoObject.setUsageMask((UsageMask) attributes[i]); 
				} else if (attrName.equals(Attribute.Types.USAGE_LIMITS.getName())) {
					protoObject.setUsageLimits((UsageLimits) attributes[i]);
				} 
				// DATES
				else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName())) {
					// A past activation date is replaced with the current time before it is stored
					// on the object.
					protoObject.setActivation(setValidatedActivationDate((Activation)attributes[i]));
				} else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName())) {
					protoObject.setProcessStart((ProcessStart)attributes[i]); 
				} else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName())) {
					protoObject.setProtectStop((ProtectStop)attributes[i]); 
				} else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName())) {
					protoObject.setDeactivation((Deactivation)attributes[i]);
				} 
				// Cert specific attributes
				else if (attrName.equals(Attribute.Types.CERTIFICATE_TYPE.getName())) {
					protoObject.setCertificateType((Type)attributes[i]); 
				}else if (attrName.equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
					protoObject.setSubject((Subject)attributes[i]); 
				}else if (attrName.equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) {
					protoObject.setIssuer((Issuer)attributes[i]); 
				} 
				else if (attrName.startsWith("x-") || attrName.startsWith("y-")) {
					protoObject.addCustom((Custom) attributes[i]);
				}
				// Cert specific attributes
				else if (attrName.equals(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM.getName())) {
					protoObject.setDigitalSignatureAlgorithm((DigitalSignatureAlgorithm)attributes[i]); 
				} else if (attrName.equals(Attribute.Types.CERTIFICATE_LENGTH.getName())) {
					protoObject.setCertificateLength((CertificateLength)attributes[i]); 
				} else if (attrName.equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) {
					protoObject.setX509CertificateIdentifier((X509CertificateIdentifier)attributes[i]); 
				}  
			} // if one att not null
		} // for all the attributes in the array
	}
	
	/**
	 * Returns the argument unchanged when it is null or not in the past; otherwise it returns a
	 * new Activation for the current time, leaving the argument itself unmodified.
	 */
	public static Activation setValidatedActivationDate(Activation activation){
		Activation validatedActivation = activation;
		if(activation != null){
			// Both times are compared in milliseconds since the epoch; the value is assumed to be
			// an AttributeDateValue.
			long self = System.currentTimeMillis();
			long act = ((AttributeDate.AttributeDateValue)activation.getValue()).getDate().getTime();
			
			debug.trace("klmapi", CLASS_NAME, "setValidatedActivationDate(Activation)", "now = " + self + ", act = " + act);

			// With now = 1000 and act = 500 the result is a new Activation at 1000; with act =
			// 2000, or act equal to now, the original is kept.
			if (self > act) {
				Date now = new Date(self);
				validatedActivation = new Activation(now);
			}
		}
	
		return validatedActivation;
	}

	/*
	 * This is just an overloaded convenience method.
	 */
	public static void setValidatedActivationDate(KMIPObject object){
		
		// The object is updated in place and only when it already has an activation date, so no
		// date is ever added.
		Activation activation = object.getActivation();
		if(activation != null){
			object.setActivation(setValidatedActivationDate(activation));
		}
	}

 	/*
	 * Splits the attributes into single values and ranges. An attribute name
	 * given twice becomes a range; a name given more often is rejected.
	 */
	 public static ValuesAndRanges parseAttrs(Attribute[] atts) throws InvalidFieldException{
		 
		 // The method name is used only as a label for the debug entry and exit traces.
		 String method = "parseAttrs(Attribute[]";
		 debug.entry("klmapi", CLASS_NAME, method);
	
		 ValuesAndRanges vr = new ValuesAndRanges();
		 // A null array yields an empty result, while a null element makes add throw
		 // InvalidFieldException.
		 if(atts != null){
			for(int i = 0; i < atts.length; i++){
				vr.add(atts[i]);
			}
		 }
		 
		debug.exit("klmapi", CLASS_NAME, method);
		 
		return vr;
	 }

	/**
	 * Maps each attribute name to a two-element array holding the lower and upper ends of a range,
	 * in the order they were added.
	 */
	public static class Ranges {
		
		private static final String CLASS_NAME = Ranges.class.getName();
	    private HashMap<String, Attribute[]> ranges;

		public Ranges() {
			ranges = new HashMap<String, Attribute[]>();
		}
		
		/**
		 * Rejects a null end, two different names, and a name that already has a pair, so each
		 * name owns at most one range.
		 */
		public void addPair(Attribute a1, Attribute a2) throws InvalidFieldException{ 
			debug.entry("klmapi", CLASS_NAME, "addPair(Attribute, Attribute)");
			if(a1 != null && a2 != null){
				String a1Name = a1.getAttributeName();
				String a2Name = a2.getAttributeName();
				
				if(a1Name.equals(a2Name)){
					// The duplicate check is what makes a third attribute of the same name fail in
					// ValuesAndRanges.add.
					if(ranges.get(a1Name) == null){
						Attribute[] avals = {a1, a2};
						ranges.put(a1Name, avals);
					}else{
						debug.trace("klmapi", CLASS_NAME, "addPair(Attribute, Attribute)", "Ranges already has an attribute pair with that name");
						throw new InvalidFieldException();
					}
				}else{
					debug.trace("klmapi", CLASS_NAME, "addPair(Attribute, Attribute)", "addPair requires the attributes to have the same name");
					throw new InvalidFieldException();
				}
			}else{
				debug.trace("klmapi", CLASS_NAME, "addPair(Attribute, Attribute)", "addPair requires a pair of Attributes");
				throw new InvalidFieldException();
			}
		}
		
		/**
		 * Returns null when the name has no range, and ValuesAndRanges.add relies on this to
		 * detect a repeat.
		 */
		public Attribute[] getPair(String name){
			return ranges.get(name);
		}
		
		/**
		 * @return the attribute pairs by attribute name
		 */
		public HashMap<String, Attribute[]> getAttrPairs() {
			// Returns the internal map itself, so changes a caller makes show up in this Ranges.
			return ranges;
		}		
	}
	
	/**
	 * Keeps a single-valued map and a Ranges; after each successful add, a name is in at most one
	 * of them.
	 */
	public static class ValuesAndRanges{
		
		private static final String CLASS_NAME = ValuesAndRanges.class.getName();
		/**
		 * Holds the names seen exactly once so far, each with its only attribute.
		 */
		private HashMap<String, Attribute> values;
		private Ranges ranges;
		
       /**
        * With A1, A2 and A3 sharing one name: A1 goes into values; A2 moves both into ranges as
        * [A1, A2] and clears values; A3 finds the pair and the addPair call throws.
        */
       public void add(Attribute a) throws InvalidFieldException{
    	   if(a == null){
    		   debug.trace("klmapi", CLASS_NAME, "add(Attribute)", "add requires an Attribute");
    		   throw new InvalidFieldException();
    	   }
			String aName = a.getAttributeName();
    	   
			// Passing the same attribute as both ends forces the duplicate-name rejection in
			// addPair.
			if(ranges.getPair(aName) != null){
			   ranges.addPair(a, a);
			}
			
			Attribute returnedAttr = values.get(aName);
			if(returnedAttr == null){
			   values.put(aName, a);
			}else{
				// The earlier attribute becomes the lower end and the new one the upper end, and
				// the name leaves values so it is not both a value and a range.
				ranges.addPair(returnedAttr, a);
				values.remove(aName);
			}
        }

		public HashMap<String, Attribute> getValues() {
			return values;
		}
		
		public Ranges getRanges(){
			return ranges;
		}

		{
		// instance initializer
			values = new HashMap<String, Attribute>();
			// The initializer runs before any constructor, so add can be called on every new
			// instance.
			ranges = new Ranges();
		}
	}
	
	/**
	 * Returns the key group name requested by a y-KeyGroup, y-KeyGroupGetNext
	 * or y-Defaults attribute, or null when none applies.
	 */
	public static String getKeyGroupName(Attribute[] atts, KLMUserSession userSession) throws KMIPException {
		// atts must be non-null with non-null elements, because the scan below reads each
		// element's name.
		debug.entry("klmapi", CLASS_NAME, "getKeyGroupName");
		String attrName = null;
		Attribute attr = null;
		// If several server attributes appear, the last one in the array wins.
		for(int i = 0; i < atts.length; i++ ) {
			if (atts[i].getAttributeName().equals(SERVER_ATTR_KEYGROUP)
					|| atts[i].getAttributeName().equals(SERVER_ATTR_KGGN)
					|| atts[i].getAttributeName().equals(SERVER_ATTR_DEFAULTS)
					)
			{
				  attrName = atts[i].getAttributeName();
				  attr = atts[i];
			}
		}
		
		// A request without any of the three server attributes needs no group lookup.
		if (attrName == null || attr == null) {
			debug.exit("klmapi", CLASS_NAME, "getKeyGroupName", "null");
			return null;
		}
		
		if (attrName.equals(SERVER_ATTR_KGGN)
				|| attrName.equals(SERVER_ATTR_KEYGROUP)
				|| attrName.equals(SERVER_ATTR_DEFAULTS)
				)
		{
			String groupName = null;
			DeviceService deviceService = null;

			try {				
				deviceService = ServiceFactory.getDeviceService();
				String errorMessage = null;
				String deviceSerialNumber = null;
				// Only a KMIPUserSession can supply device metadata, so any other session, or a
				// missing session, ends with a null result rather than an error.
				if (userSession == null) {
					errorMessage = "y-KeyGroup or y-KeyGroupGetNext or y-Defaults, but no device info";
				} 
				else {
					DeviceMetadata deviceInfo = null;
					if (userSession instanceof KMIPUserSession) {
						deviceInfo = ((KMIPUserSession) userSession)
								.getDeviceMetadata();
					}
					if (deviceInfo == null) {
						errorMessage = "y-KeyGroup or y-KeyGroupGetNext or y-Defaults, but no device info";
					} 
					else {
						deviceSerialNumber = deviceInfo.getDeviceSerialNumber();
						// The device is looked up by serial number, so an empty serial number also
						// gives null.
						if (deviceSerialNumber == null
								|| deviceSerialNumber.equals("")) {
							errorMessage = "y-KeyGroupGetNext or y-Defaults, but no DeviceSerialNumber";
						}
					}
				}
				
				if (errorMessage != null) {
					debug.trace("klmapi", CLASS_NAME, "getKeyGroupName", errorMessage);
					debug.exit("klmapi", CLASS_NAME, "getKeyGroupName", "null");
					return null;
				}
				
				// The device entry is fetched for all three attributes, although only y-Defaults
				// reads its fields below.
				KLMDevice device = (KLMDevice) deviceService.getDeviceEntry(userSession, deviceSerialNumber);
				// For y-Defaults the device's own symmetric alias wins, and the device type's
				// "symmetricKeySet" property is used only when no alias is set.
				if (attrName.equals(SERVER_ATTR_DEFAULTS)) {
					KLMDeviceType deviceType = deviceService.lookupDeviceType(userSession, device.getDeviceType());
					String alias = device.getSymAlias();
					if (alias != null)
						return alias;
					// If neither the alias nor the property is present, y-Defaults resolves to
					// null instead of throwing.
					Properties properties = deviceType.getExtendedProperties();
					groupName = null;
					if (properties != null) {
						groupName = properties.getProperty("symmetricKeySet");
						if (groupName != null) {
							debug.exit("klmapi", CLASS_NAME, "getKeyGroupName", groupName);
							return groupName;							

						}
					}
					return null;
				}
				
				// For y-KeyGroup and y-KeyGroupGetNext, the group name is the first value of the
				// attribute, which must be a CustomServer.
				groupName = ((Custom.CustomValue) ((CustomServer) attr).getValueAt(0)).getValueAsString();
				
				// An explicit but empty group value is an error (CTGKM1545E), unlike a missing
				// device, which yields null.
				if (groupName == null) {
					throw new KLMException("CTGKM1545E");
				}
				debug.exit("klmapi", CLASS_NAME, "getKeyGroupName", groupName);
				return groupName;
			} catch (KLMException e) {
				debug.trace("klmapi", CLASS_NAME, "getKeyGroupName", e);
				// Every KLMException from the lookups, including CTGKM1545E, reaches the caller as
				// ItemNotFoundException.
				throw new ItemNotFoundException(e);
			}
			
		}
		debug.exit("klmapi", CLASS_NAME, "getKeyGroupName", "null");
		return null;
			
	}

	/**
	 * Returns the next active key of the named key group, or the key with
	 * that alias when no such group exists.
	 */
	public static KLMKey getNextKeyFromTheGroup(String groupName, KLMUserSession userSession) throws KMIPException {
		// The session's credentials must be a DeviceMetadata, since they are cast below to find
		// the device group.
		debug.entry("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", new Object[]{groupName});
		if (groupName == null)
			return null;
		
		KLMKey theKey = null;
		try {
			GroupService groupService = null;
			// The query object asks for a key-type group with this name, limited to the device's
			// type when that type is known.
			KLMKeyGroup keyGroupInfo = new KLMKeyGroup();
			keyGroupInfo.setType(KLMGroup.GROUP_TYPE.KEY.getGroupType());
			keyGroupInfo.setGroupName(groupName);

			DeviceService deviceService = ServiceFactory.getDeviceService();
			DeviceMetadata deviceInfo = (DeviceMetadata) userSession
						.getCreds();

			KLMDeviceType deviceType = deviceService.lookupDeviceType(
					userSession, deviceInfo.getDeviceGroup());
				
			int deviceTypeId = -1; // This will get everything
			if (deviceType != null) {
				deviceTypeId = deviceType.getInstanceId();
			}
			
			keyGroupInfo.setDeviceType(deviceTypeId);
			
			groupService = ServiceFactory.getGroupService();
			// A null result means no group has this name, and the name is then tried as a key
			// alias instead.
			KLMKeyGroup klmKeyGroup = (KLMKeyGroup) groupService.getGroup(userSession, keyGroupInfo);
			if (klmKeyGroup != null) {// This is the success path.  If the group is
				// not found, take the other path.
				List<?> theList = klmKeyGroup.getKeyIDs();
				// A group with no keys is an error, because the loop below would have nothing to
				// rotate through.
				if (theList == null || theList.size() == 0) {
					throw new KLMException("CTGKM1537E", new Object[] { groupName }); // the group holds no keys
				}
				int count = 0;
				// Holding the lock keeps the successive getNextKey calls of one request from
				// interleaving with another request's calls.
				synchronized (KEY_GET_NEXT_SYNCH_OBJECT) {		
					// At most one getNextKey call per key in the group: with three keys where the
					// first two are not ACTIVE, the third call ends the loop, and the third key is
					// returned whatever its state.
					do {
						theKey = groupService.getNextKey(userSession, klmKeyGroup);
						count++;	
					} while ((theKey == null || theKey.getState() != KeyState.ACTIVE) && (count < theList.size()));  // Stop at the first ACTIVE key, or once every key
					// in the group has been tried.
				}
			} else {
				// No group was found. Look for a key whose alias matches the name.
				KLMKey inkey = new KLMKey();
				// The alias search uses only the alias field set on an otherwise empty key as its
				// criteria.
				inkey.setAlias(groupName);
				Collection<KLMKey> keys = APIUtil.getDataStore().searchKeysMeta(inkey);
				if (!keys.isEmpty()) {
					// Only the first key the search returns is used, and none being found leaves
					// the result null without an exception.
					Iterator<KLMKey> iter = keys.iterator();
					while (iter.hasNext()) {
						theKey = iter.next();
						break; // only expect 1.
					}		
				} else {
					debug.trace("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", "Error: key Not found");
				}

			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", e);
			throw new ItemNotFoundException(e);			
		}


		// The UUID is computed only for the exit trace, and null is traced when no key was found.
		String keyId = null;
		if (theKey != null) {
			keyId = theKey.getUUID();
		}
		
		debug.exit("klmapi", CLASS_NAME, "getNextKeyFromTheGroup", keyId);
		return theKey;
	}


	/**
	 * Throws if a Name or Object Group value contains a reserved character
	 * (*, | or %).
	 */
	public static void validateReservedChars(Attribute attribute) throws IllegalCharacterException {
		// The character class holds '*', '|' and '%'; matches must cover the whole string, so the
		// surrounding ".*" lets the character appear anywhere, for example "key*1" fails and
		// "key1" passes.
		final String RESERVED_CHARS_REGEX = ".*[\\*|%].*";  
		String attributeValue = null;
		
		if (attribute != null) {
			// Only Name and ObjectGroup attributes are checked, and any other attribute type or
			// null passes untouched.
			if (attribute instanceof Name) {
				
				Iterator<?> iter2 = ((Name) attribute).getIterator();
				while (iter2.hasNext()) {
					IndexedAttributeValue iav = (IndexedAttributeValue) iter2.next();
					
					Name.NameValue value = (Name.NameValue) iav.getAVI();
					if (value != null) {
						attributeValue = value.getName();
						// Every value of a multi-valued Name is checked, and the first one holding
						// a reserved character stops the check with the exception.
						if (attributeValue != null && attributeValue.matches(RESERVED_CHARS_REGEX)) {
							throw new IllegalCharacterException();
						}
					}
				}
			} else if (attribute instanceof ObjectGroup) {
				
				// Object Group values get the same per-value check as names, through their own
				// value class.
				Iterator<?> iter2 = ((ObjectGroup) attribute).getIterator();
				while (iter2.hasNext()) {
					IndexedAttributeValue iav = (IndexedAttributeValue) iter2.next();			
					ObjectGroup.ObjectGroupValue value = (ObjectGroup.ObjectGroupValue) iav.getAVI();
					if (value != null) {
						attributeValue = value.getValue();
						if (attributeValue != null && attributeValue.matches(RESERVED_CHARS_REGEX)) {
							throw new IllegalCharacterException();
						}
					}
				}
			} 
		}
		
	}

}
