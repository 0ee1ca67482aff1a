/*
 * Maps a KMIP operation and an object type, both passed as enum ordinals, to the set of attribute
 * names that a request for that pair may carry. Every set is a static TreeSet of strings built
 * once when the class loads: the symmetric create set at its field declaration, and all the others
 * in the static initializer, from Attribute.Types names. getAllowedAttributesList only picks one
 * of these sets by comparing its two ints with ordinal() values, and it returns the set itself, so
 * every caller shares the same instances. Any operation or object type outside the listed pairs
 * ends in an AuthorizationException.
 */
package com.ibm.tklm.server.api.kmip;

import com.ibm.tklm.common.exception.kmip.AuthorizationException;
import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.OperationType;

import java.util.TreeSet;

/**
 * Holds the names of the attributes that each KMIP operation accepts, per object type.
 */
public class AttributeChecker {
	
	/**
	 * Runs an if/else chain on operation; for register, add, modify and delete it then runs a
	 * second chain on objectType. Both ints must be ordinal() values of OperationType and
	 * ObjectType.ObjectTypes, so reordering either enum changes which set a number selects.
	 * Example: DELETE_ATTRIBUTE with SECRET_DATA reaches the delete branch and returns the
	 * seven-name secret-data delete set, which holds NAME but not ACTIVATION_DATE. An unlisted
	 * operation throws the same AuthorizationException as an unlisted object type, so callers
	 * cannot tell the two apart by exception type.
	 */
	public static TreeSet<String> getAllowedAttributesList(int operation, int objectType) throws KMIPException{
	
		// For CREATE, objectType is never read: whatever type is passed, the symmetric create set
		// comes back.
		if (operation == OperationType.CREATE.ordinal()){
			return attributesCreateSymmetric;		}
		else if (operation == OperationType.CREATE_KEY_PAIR.ordinal()) {
			// Create key pair also ignores objectType; unlike the symmetric create set, its set
			// allows OBJECT_TYPE and leaves out PROCESS_START_DATE and PROTECT_STOP_DATE.
			return attributesCreateKeyPair;
		}
		else if (operation == OperationType.REGISTER.ordinal()) {
			// Certificate is tested by a separate if rather than as the head of the else-if chain
			// below; because that branch returns, the result is the same as a joined chain.
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesRegisterCertificate;
			// A PUBLIC_KEY or a PRIVATE_KEY ordinal selects the one key-pair register set, so both
			// halves of a pair accept the same names.
			if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesRegisterSymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal() || objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal() )
				return attributesRegisterKeyPair;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal() )
				return attributesRegisterSecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesRegisterTemplate;
			else 
				throw new AuthorizationException(); // object type not found
		}
		else if (operation == OperationType.RE_KEY.ordinal()) {
			// RE_KEY ignores objectType and returns only the set built for the no-offset case,
			// which holds four lifecycle dates; this method never returns the with-offset set.
			return attributesRekeyWithoutOffset;
		}
		else if (operation == OperationType.RE_KEY_KEYPAIR.ordinal()) {
			// The key-pair rekey likewise returns its no-offset set, with the same four dates,
			// whatever objectType is.
			return attributesRekeyKeyPairWithoutOffset;
		}
		else if (operation == OperationType.ADD_ATTRIBUTE.ordinal()) {
			// Add uses the same object-type dispatch as register, but its sets are narrower. For
			// example, the symmetric add set drops CRYPTOGRAPHIC_ALGORITHM, CRYPTOGRAPHIC_LENGTH
			// and CRYPTOGRAPHIC_USAGE_MASK, which register accepts.
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesAddCertificate;
			if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesAddSymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal() || objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal() )
				return attributesAddAsymmetric;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal() )
				return attributesAddSecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesAddTemplate;
			else 
				throw new AuthorizationException(); // object type not found			
			}
		else if (operation == OperationType.MODIFY_ATTRIBUTE.ordinal()) {
			// Each modify set holds the names of the matching add set except
			// ORIGINAL_CREATION_DATE, so a name that add accepts can still be refused here.
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesModifyCertificate;
			if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesModifySymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal() || objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal() )
				return attributesModifyAsymmetric;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal() )
				return attributesModifySecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesModifyTemplate;
			else 
				throw new AuthorizationException(); // object type not found			
			}
		else if (operation == OperationType.DELETE_ATTRIBUTE.ordinal()) {
			// The delete sets for keys, secret data and certificates hold no lifecycle dates, so
			// ACTIVATION_DATE or DEACTIVATION_DATE, accepted by add and modify, falls outside
			// them; only the template delete set keeps the dates.
			if (objectType == ObjectType.ObjectTypes.CERTIFICATE.ordinal())
				return attributesDeleteCertificate;
			if (objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY.ordinal())
				return attributesDeleteSymmetric;
			else if (objectType == ObjectType.ObjectTypes.PUBLIC_KEY.ordinal() || objectType == ObjectType.ObjectTypes.PRIVATE_KEY.ordinal() )
				return attributesDeleteAsymmetric;
			else if (objectType == ObjectType.ObjectTypes.SECRET_DATA.ordinal() )
				return attributesDeleteSecretData;
			else if (objectType == ObjectType.ObjectTypes.TEMPLATE.ordinal())
				return attributesDeleteTemplate;
			else 
				throw new AuthorizationException(); // object type not found			
		}
		
		else if (operation == OperationType.LOCATE.ordinal()) {
			// Locate ignores objectType and returns the widest set, the only one holding STATE,
			// DIGEST, LEASE_TIME and the three certificate fields.
			return attributesLocate;
		}
		else 
			// operation not supported
			throw new AuthorizationException();
	}
	
	
    /**
     * This is the only set created at its declaration. The static block fills it without calling
     * new, which works because static field initializers that appear earlier in the text run
     * before the static block.
     */
    private static TreeSet<String> attributesCreateSymmetric = new TreeSet<String>();
	/**
	 * This and every field below start as null and receive a set in the static block, which
	 * completes during class initialization before any outside caller can run
	 * getAllowedAttributesList.
	 */
	private static  TreeSet<String> attributesCreateKeyPair ;
	/**
	 * Chosen only for REGISTER with SYMMETRIC_KEY; for CREATE the separate create set is used.
	 */
	private static  TreeSet<String> attributesRegisterSymmetric;
	/**
	 * Shared by REGISTER requests for both PUBLIC_KEY and PRIVATE_KEY.
	 */
	private static  TreeSet<String> attributesRegisterKeyPair;
	/**
	 * The certificate register set is the only register set without
	 * APPLICATION_SPECIFIC_INFORMATION.
	 */
	private static  TreeSet<String> attributesRegisterCertificate;
	private static  TreeSet<String> attributesRegisterSecretData;
	/**
	 * The template register set is the only register set that holds UNIQUE_IDENTIFIER.
	 */
	private static  TreeSet<String> attributesRegisterTemplate;
	private static  TreeSet<String> attributesAddSymmetric;
	/**
	 * Returned for ADD_ATTRIBUTE on either half of a key pair.
	 */
	private static  TreeSet<String> attributesAddAsymmetric;
	private static  TreeSet<String> attributesAddSecretData;
	private static  TreeSet<String> attributesAddCertificate;
	private static  TreeSet<String> attributesAddTemplate;
	private static  TreeSet<String> attributesModifySymmetric ;
	/**
	 * Returned for MODIFY_ATTRIBUTE on either half of a key pair.
	 */
	private static  TreeSet<String> attributesModifyAsymmetric;
	private static  TreeSet<String> attributesModifySecretData;
	private static  TreeSet<String> attributesModifyCertificate;
	private static  TreeSet<String> attributesModifyTemplate;
	private static  TreeSet<String> attributesDeleteSymmetric;
	/**
	 * Returned for DELETE_ATTRIBUTE on either half of a key pair.
	 */
	private static  TreeSet<String> attributesDeleteAsymmetric;
	private static  TreeSet<String> attributesDeleteSecretData;
	private static  TreeSet<String> attributesDeleteCertificate;
	private static  TreeSet<String> attributesDeleteTemplate;
	/**
	 * Returned for LOCATE whatever objectType is passed.
	 */
	private static  TreeSet<String> attributesLocate ;
	/**
	 * Public and created empty in the static block. getAllowedAttributesList never returns it, so
	 * any use goes through this field directly.
	 */
	public static TreeSet<String> attributesRekeyWithOffset;
	/**
	 * Returned for every RE_KEY call, because the method has no offset input to choose between the
	 * two rekey sets.
	 */
	private static  TreeSet<String> attributesRekeyWithoutOffset;
	/**
	 * Public and created empty, like the symmetric with-offset set; getAllowedAttributesList never
	 * returns it.
	 */
	public static TreeSet<String> attributesRekeyKeyPairWithOffset;
	/**
	 * Returned for every RE_KEY_KEYPAIR call.
	 */
	private static  TreeSet<String> attributesRekeyKeyPairWithoutOffset;

	
	static {
	
	
		
		
		// The static block runs once, in textual order. Each set is created with new and then
		// filled by add calls; a TreeSet keeps the names sorted and ignores a repeated add, so
		// listing a name twice leaves one entry. The symmetric create list adds 19 names:
		// identity, cryptographic settings, four lifecycle dates, grouping, link, application and
		// contact data, and the simulation and key-value-location names.
		attributesCreateSymmetric.add(Attribute.Types.NAME.getName());
		attributesCreateSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesCreateSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesCreateSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesCreateSymmetric.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesCreateSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesCreateSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesCreateSymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesCreateSymmetric.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesCreateSymmetric.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesCreateSymmetric.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesCreateSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesCreateSymmetric.add(Attribute.Types.LINK.getName());
		attributesCreateSymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesCreateSymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());
		// The three simulation names and KEY_VALUE_LOCATION are added to create and register sets
		// alike, so a request may carry them in either operation.
		attributesCreateSymmetric.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesCreateSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
		attributesCreateSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesCreateSymmetric.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());

		// Adds the same 19 names as the symmetric create set plus ORIGINAL_CREATION_DATE, giving
		// 20.
		attributesRegisterSymmetric = new TreeSet<String>();
		attributesRegisterSymmetric.add(Attribute.Types.NAME.getName());
		attributesRegisterSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesRegisterSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesRegisterSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesRegisterSymmetric.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesRegisterSymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterSymmetric.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesRegisterSymmetric.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesRegisterSymmetric.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterSymmetric.add(Attribute.Types.LINK.getName());
		attributesRegisterSymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterSymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesRegisterSymmetric.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesRegisterSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
		attributesRegisterSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesRegisterSymmetric.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		// ORIGINAL_CREATION_DATE is the one name by which each key register set exceeds its create
		// set.
		attributesRegisterSymmetric.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());

		
		
		// Adds 18 names. Compared with the symmetric create set it adds OBJECT_TYPE and leaves out
		// PROCESS_START_DATE and PROTECT_STOP_DATE.
		attributesCreateKeyPair = new TreeSet<String>();
		attributesCreateKeyPair.add(Attribute.Types.NAME.getName());
		attributesCreateKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesCreateKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesCreateKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesCreateKeyPair.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesCreateKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesCreateKeyPair.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesCreateKeyPair.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesCreateKeyPair.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesCreateKeyPair.add(Attribute.Types.OBJECT_GROUP.getName());
		// OBJECT_TYPE appears in the key-pair create and register sets and in locate, but in no
		// symmetric, secret-data, certificate or template set.
		attributesCreateKeyPair.add(Attribute.Types.OBJECT_TYPE.getName());
		attributesCreateKeyPair.add(Attribute.Types.LINK.getName());
		attributesCreateKeyPair.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesCreateKeyPair.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesCreateKeyPair.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesCreateKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
		attributesCreateKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesCreateKeyPair.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		
		
		// Adds the 18 key-pair create names plus ORIGINAL_CREATION_DATE, giving 19; this set
		// serves both public and private key registration.
		attributesRegisterKeyPair = new TreeSet<String>();
		attributesRegisterKeyPair.add(Attribute.Types.NAME.getName());
		attributesRegisterKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesRegisterKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesRegisterKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesRegisterKeyPair.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterKeyPair.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterKeyPair.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesRegisterKeyPair.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterKeyPair.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterKeyPair.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterKeyPair.add(Attribute.Types.OBJECT_TYPE.getName());
		attributesRegisterKeyPair.add(Attribute.Types.LINK.getName());
		attributesRegisterKeyPair.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterKeyPair.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesRegisterKeyPair.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesRegisterKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
		attributesRegisterKeyPair.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesRegisterKeyPair.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesRegisterKeyPair.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		
		
		// Adds 10 names. It has no cryptographic algorithm, length, parameters, usage limits or
		// key-value-location names, but it keeps CRYPTOGRAPHIC_USAGE_MASK and
		// OPERATION_POLICY_NAME.
		attributesRegisterCertificate = new TreeSet<String>();
		attributesRegisterCertificate.add(Attribute.Types.NAME.getName());		
		attributesRegisterCertificate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterCertificate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterCertificate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterCertificate.add(Attribute.Types.LINK.getName());
		attributesRegisterCertificate.add(Attribute.Types.CONTACT_INFORMATION.getName());		
		attributesRegisterCertificate.add(Attribute.Types.FRESH_SIMULATION.getName());		
		attributesRegisterCertificate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesRegisterCertificate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterCertificate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		
		// Adds 14 names. Unlike the symmetric register set, it leaves out CRYPTOGRAPHIC_ALGORITHM,
		// CRYPTOGRAPHIC_LENGTH, CRYPTOGRAPHIC_PARAMETERS, USAGE_LIMITS, PROCESS_START_DATE and
		// PROTECT_STOP_DATE.
		attributesRegisterSecretData = new TreeSet<String>();
		attributesRegisterSecretData.add(Attribute.Types.NAME.getName());		
		attributesRegisterSecretData.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterSecretData.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterSecretData.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterSecretData.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterSecretData.add(Attribute.Types.OBJECT_GROUP.getName());		
		attributesRegisterSecretData.add(Attribute.Types.LINK.getName());
		attributesRegisterSecretData.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
		attributesRegisterSecretData.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		
		// used for rekey with no offset supplied
				attributesRekeyWithoutOffset = new TreeSet<String>();
				// These are the four lifecycle dates that a rekey may name when no offset is
				// given. The with-offset set created just below receives no names.
				attributesRekeyWithoutOffset.add(Attribute.Types.ACTIVATION_DATE.getName());
				attributesRekeyWithoutOffset.add(Attribute.Types.PROCESS_START_DATE.getName());
				attributesRekeyWithoutOffset.add(Attribute.Types.PROTECT_STOP_DATE.getName());
				attributesRekeyWithoutOffset.add(Attribute.Types.DEACTIVATION_DATE.getName());
	
				// used for rekey with offset supplied
				attributesRekeyWithOffset = new TreeSet<String>();
				
		// used for rekeyKeyPair with no offset supplied
		attributesRekeyKeyPairWithoutOffset = new TreeSet<String>();
		// Holds the same four dates as the symmetric rekey set but is a separate TreeSet, so
		// changing one leaves the other as it was.
		attributesRekeyKeyPairWithoutOffset.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRekeyKeyPairWithoutOffset.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesRekeyKeyPairWithoutOffset.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesRekeyKeyPairWithoutOffset.add(Attribute.Types.DEACTIVATION_DATE.getName());

		// used for rekeyKeyPair with offset supplied
		attributesRekeyKeyPairWithOffset = new TreeSet<String>();
	
		// Adds 14 names. Compared with symmetric register, it drops the algorithm, length, policy
		// name, usage mask, FRESH_SIMULATION and KEY_VALUE_PRESENT_SIMULATION.
		attributesAddSymmetric = new TreeSet<String>();
		attributesAddSymmetric.add(Attribute.Types.NAME.getName());
		attributesAddSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesAddSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesAddSymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddSymmetric.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesAddSymmetric.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesAddSymmetric.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesAddSymmetric.add(Attribute.Types.LINK.getName());
		attributesAddSymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddSymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());		
		attributesAddSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesAddSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesAddSymmetric.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		
		
		// Adds 13 names, the symmetric add set without ORIGINAL_CREATION_DATE.
		attributesModifySymmetric = new TreeSet<String>();
		attributesModifySymmetric.add(Attribute.Types.NAME.getName());
		attributesModifySymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesModifySymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesModifySymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifySymmetric.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesModifySymmetric.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesModifySymmetric.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifySymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesModifySymmetric.add(Attribute.Types.LINK.getName());
		attributesModifySymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifySymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesModifySymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesModifySymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		
		
		// Adds 12 names, the symmetric add set without PROCESS_START_DATE and PROTECT_STOP_DATE.
		attributesAddAsymmetric = new TreeSet<String>();
		attributesAddAsymmetric.add(Attribute.Types.NAME.getName());
		attributesAddAsymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesAddAsymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesAddAsymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddAsymmetric.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddAsymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesAddAsymmetric.add(Attribute.Types.LINK.getName());
		attributesAddAsymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddAsymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());		
		attributesAddAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesAddAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesAddAsymmetric.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		
		
		// Adds 11 names, the asymmetric add set without ORIGINAL_CREATION_DATE.
		attributesModifyAsymmetric = new TreeSet<String>();
		attributesModifyAsymmetric.add(Attribute.Types.NAME.getName());
		attributesModifyAsymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesModifyAsymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesModifyAsymmetric.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifyAsymmetric.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifyAsymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesModifyAsymmetric.add(Attribute.Types.LINK.getName());
		attributesModifyAsymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifyAsymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesModifyAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesModifyAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		
		
		
		// Adds 10 names. Unlike the key add sets it has neither CRYPTOGRAPHIC_PARAMETERS nor
		// USAGE_LIMITS.
		attributesAddSecretData = new TreeSet<String>();
		attributesAddSecretData.add(Attribute.Types.NAME.getName());		
		attributesAddSecretData.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddSecretData.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddSecretData.add(Attribute.Types.OBJECT_GROUP.getName());		
		attributesAddSecretData.add(Attribute.Types.LINK.getName());
		attributesAddSecretData.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddSecretData.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesAddSecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesAddSecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		attributesAddSecretData.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		
		
		// Adds 9 names, the secret-data add set without ORIGINAL_CREATION_DATE.
		attributesModifySecretData = new TreeSet<String>();
		attributesModifySecretData.add(Attribute.Types.NAME.getName());		
		attributesModifySecretData.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifySecretData.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifySecretData.add(Attribute.Types.OBJECT_GROUP.getName());		
		attributesModifySecretData.add(Attribute.Types.LINK.getName());
		attributesModifySecretData.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifySecretData.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesModifySecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesModifySecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		
		
		
		
		// Adds 9 names. It keeps CRYPTOGRAPHIC_PARAMETERS but has no usage limits and no
		// key-value-location names.
		attributesAddCertificate = new TreeSet<String>();
		attributesAddCertificate.add(Attribute.Types.NAME.getName());		
		attributesAddCertificate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesAddCertificate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddCertificate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddCertificate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesAddCertificate.add(Attribute.Types.LINK.getName());		
		attributesAddCertificate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddCertificate.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesAddCertificate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		
		
		// Adds 8 names, the certificate add set without ORIGINAL_CREATION_DATE.
		attributesModifyCertificate = new TreeSet<String>();
		attributesModifyCertificate.add(Attribute.Types.NAME.getName());		
		attributesModifyCertificate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesModifyCertificate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifyCertificate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifyCertificate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesModifyCertificate.add(Attribute.Types.LINK.getName());
		attributesModifyCertificate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifyCertificate.add(Attribute.Types.CONTACT_INFORMATION.getName());

		// Adds 9 names. It has no lifecycle dates and no ORIGINAL_CREATION_DATE, so a delete
		// request that names any date is outside this set.
		attributesDeleteSymmetric = new TreeSet<String>();
		attributesDeleteSymmetric.add(Attribute.Types.NAME.getName());
		attributesDeleteSymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesDeleteSymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesDeleteSymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesDeleteSymmetric.add(Attribute.Types.LINK.getName());
		attributesDeleteSymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteSymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());	
		attributesDeleteSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesDeleteSymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		
		
		// Adds the same 9 names as the symmetric delete set, built as its own instance.
		attributesDeleteAsymmetric = new TreeSet<String>();
		attributesDeleteAsymmetric.add(Attribute.Types.NAME.getName());
		attributesDeleteAsymmetric.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesDeleteAsymmetric.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesDeleteAsymmetric.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesDeleteAsymmetric.add(Attribute.Types.LINK.getName());
		attributesDeleteAsymmetric.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteAsymmetric.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesDeleteAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesDeleteAsymmetric.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		
		// Adds 7 names, the secret-data modify set without ACTIVATION_DATE and DEACTIVATION_DATE.
		attributesDeleteSecretData = new TreeSet<String>();
		attributesDeleteSecretData.add(Attribute.Types.NAME.getName());		
		attributesDeleteSecretData.add(Attribute.Types.OBJECT_GROUP.getName());		
		attributesDeleteSecretData.add(Attribute.Types.LINK.getName());
		attributesDeleteSecretData.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteSecretData.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesDeleteSecretData.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());	
		attributesDeleteSecretData.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		
		// Adds 6 names. Compared with the certificate modify set it drops the two dates.
		attributesDeleteCertificate = new TreeSet<String>();
		attributesDeleteCertificate.add(Attribute.Types.NAME.getName());		
		attributesDeleteCertificate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesDeleteCertificate.add(Attribute.Types.OBJECT_GROUP.getName());		
		attributesDeleteCertificate.add(Attribute.Types.LINK.getName());
		attributesDeleteCertificate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteCertificate.add(Attribute.Types.CONTACT_INFORMATION.getName());
		
		// Adds 16 names. It alone among the register sets has UNIQUE_IDENTIFIER, and it has
		// neither LINK nor any simulation or key-value-location name.
		attributesRegisterTemplate = new TreeSet<String>();
		// UNIQUE_IDENTIFIER appears only here and in the locate set.
		attributesRegisterTemplate.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesRegisterTemplate.add(Attribute.Types.NAME.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesRegisterTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesRegisterTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesRegisterTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesRegisterTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesRegisterTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesRegisterTemplate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesRegisterTemplate.add(Attribute.Types.CONTACT_INFORMATION.getName());	
		attributesRegisterTemplate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		
		
		// Adds 15 names, the template register set without UNIQUE_IDENTIFIER. Unlike the key add
		// sets, it still allows the algorithm, length, policy name and usage mask.
		attributesAddTemplate = new TreeSet<String>();
		attributesAddTemplate.add(Attribute.Types.NAME.getName());		
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesAddTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesAddTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesAddTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesAddTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesAddTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesAddTemplate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesAddTemplate.add(Attribute.Types.CONTACT_INFORMATION.getName());
		attributesAddTemplate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
	
		
		// Adds 14 names, the template add set without ORIGINAL_CREATION_DATE.
		attributesModifyTemplate = new TreeSet<String>();
		attributesModifyTemplate.add(Attribute.Types.NAME.getName());			
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesModifyTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesModifyTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesModifyTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesModifyTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesModifyTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesModifyTemplate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesModifyTemplate.add(Attribute.Types.CONTACT_INFORMATION.getName());

		// Adds the same 14 names as the template modify set. It is the only delete set that keeps
		// the lifecycle dates and the algorithm, length, policy name and usage mask.
		attributesDeleteTemplate = new TreeSet<String>();
		attributesDeleteTemplate.add(Attribute.Types.NAME.getName());			
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesDeleteTemplate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesDeleteTemplate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesDeleteTemplate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesDeleteTemplate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesDeleteTemplate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesDeleteTemplate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesDeleteTemplate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesDeleteTemplate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesDeleteTemplate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesDeleteTemplate.add(Attribute.Types.CONTACT_INFORMATION.getName());
		
		// Adds 35 names, the largest set. It takes most of the names used elsewhere and adds
		// state, the other lifecycle and archive dates, revocation reason, digest, lease time and
		// the certificate fields.
		attributesLocate = new TreeSet<String>();
		// STATE and the dates that follow, from INITIAL_DATE to LAST_CHANGED_DATE, appear in no
		// other set, so only locate accepts them.
		attributesLocate.add(Attribute.Types.STATE.getName());
		attributesLocate.add(Attribute.Types.INITIAL_DATE.getName());
		attributesLocate.add(Attribute.Types.ORIGINAL_CREATION_DATE.getName());
		attributesLocate.add(Attribute.Types.DESTROY_DATE.getName());
		attributesLocate.add(Attribute.Types.COMPROMISE_OCCURRENCE_DATE.getName());
		attributesLocate.add(Attribute.Types.COMPROMISE_DATE.getName());
		attributesLocate.add(Attribute.Types.REVOCATION_REASON.getName());
		attributesLocate.add(Attribute.Types.UNIQUE_IDENTIFIER.getName());
		attributesLocate.add(Attribute.Types.OBJECT_TYPE.getName());
		attributesLocate.add(Attribute.Types.ARCHIVE_DATE.getName());
		attributesLocate.add(Attribute.Types.LAST_CHANGED_DATE.getName());
		// LEASE_TIME and DIGEST are also found only in this set.
		attributesLocate.add(Attribute.Types.LEASE_TIME.getName());		
		attributesLocate.add(Attribute.Types.DIGEST.getName());
		attributesLocate.add(Attribute.Types.NAME.getName());
		attributesLocate.add(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName());
		attributesLocate.add(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName());
		attributesLocate.add(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName());
		attributesLocate.add(Attribute.Types.OPERATION_POLICY_NAME.getName());
		attributesLocate.add(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName());
		attributesLocate.add(Attribute.Types.USAGE_LIMITS.getName());
		attributesLocate.add(Attribute.Types.ACTIVATION_DATE.getName());
		attributesLocate.add(Attribute.Types.PROCESS_START_DATE.getName());
		attributesLocate.add(Attribute.Types.PROTECT_STOP_DATE.getName());
		attributesLocate.add(Attribute.Types.DEACTIVATION_DATE.getName());
		attributesLocate.add(Attribute.Types.OBJECT_GROUP.getName());
		attributesLocate.add(Attribute.Types.LINK.getName());
		attributesLocate.add(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName());
		attributesLocate.add(Attribute.Types.CONTACT_INFORMATION.getName());	
		// The three certificate fields are in no certificate register or add set, only here.
		attributesLocate.add(Attribute.Types.CERTIFICATE_TYPE.getName());
		attributesLocate.add(Attribute.Types.CERTIFICATE_ISSUER.getName());
		attributesLocate.add(Attribute.Types.CERTIFICATE_SUBJECT.getName());
		attributesLocate.add(Attribute.Types.FRESH_SIMULATION.getName());
		attributesLocate.add(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());	
		attributesLocate.add(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
		attributesLocate.add(Attribute.Types.KEY_VALUE_LOCATION.getName());
		
		
	}
}
