/*
 * Defines operations as name-carrying value objects and publishes a catalogue of shared constants
 * for them. Equality and hashing depend only on the name, so an operation created at run time from
 * a string matches the constant bearing that string. Several aliases simply point at existing
 * constants. Two static helpers read an underscore-separated name: the first token serves as the
 * target type, and the second, upper-cased and passed through a small lookup table, as the KMIP
 * operation name.
 */
package com.ibm.tklm.server.api;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Class representing Operation objects. These can be either
 * pre-defined or multiple new operations can be created
 */
public class KLMOperation
{
  //////////////////////////////////
  // Pre-defined KLMOperations
  /////////////////////////////////
  public static final KLMOperation Backup                 = new KLMOperation("Backup");
  /**
   * Most names follow the Target_Action pattern the helpers below rely on: Backup_List gives
   * target Backup and operation GET, since LIST is remapped, while a single-word name such as
   * Backup has no action token at all.
   */
  public static final KLMOperation Backup_IsRunning       = new KLMOperation("Backup_IsRunning");
  public static final KLMOperation Backup_IsNeeded        = new KLMOperation("Backup_IsNeeded");
  public static final KLMOperation Backup_List            = new KLMOperation("Backup_List");
  public static final KLMOperation Backup_ListLastBackup  = new KLMOperation("Backup_ListLastBackup");
  public static final KLMOperation Restore                = new KLMOperation("Restore");
  public static final KLMOperation Restore_IsRunning      = new KLMOperation("Restore_IsRunning");
  public static final KLMOperation CertRequest_Create     = new KLMOperation("CertRequest_Create");
  public static final KLMOperation Certificate_Create     = new KLMOperation("Certificate_Create");
  public static final KLMOperation Certificate_Delete     = new KLMOperation("Certificate_Delete");
  public static final KLMOperation Certificate_List       = new KLMOperation("Certificate_List");
  public static final KLMOperation Certificate_Update     = new KLMOperation("Certificate_Update");
  public static final KLMOperation Certificate_Import     = new KLMOperation("Certificate_Import");
  public static final KLMOperation Certificate_Export     = new KLMOperation("Certificate_Export");
  public static final KLMOperation Config                 = new KLMOperation("Config");
  public static final KLMOperation Config_List            = new KLMOperation("Config_List");
  public static final KLMOperation RollOver_List          = new KLMOperation("RollOver_List");
  public static final KLMOperation RollOver_Delete        = new KLMOperation("RollOver_Delete");
  public static final KLMOperation RollOver_Add           = new KLMOperation("RollOver_Add");
  public static final KLMOperation DeviceType_AttributeUpdate                 = new KLMOperation("DeviceType_AttributeUpdate");
  public static final KLMOperation DeviceType_AttributeList                 = new KLMOperation("DeviceType_AttributeList");
  public static final KLMOperation DeviceType_AttributeDelete                 = new KLMOperation("DeviceType_AttributeDelete");
  public static final KLMOperation Device_Add             = new KLMOperation("Device_Add");
  public static final KLMOperation Device_Delete          = new KLMOperation("Device_Delete");
  public static final KLMOperation Device_List            = new KLMOperation("Device_List");
  public static final KLMOperation Device_Update            = new KLMOperation("Device_Update");
  public static final KLMOperation DeviceAudit_Query        = new KLMOperation("DeviceAudit_Query");
  public static final KLMOperation Group_Create           = new KLMOperation("Group_Create");
  public static final KLMOperation Group_List             = new KLMOperation("Group_List");
  public static final KLMOperation Group_AddEntry         = new KLMOperation("Group_AddEntry");
  public static final KLMOperation Group_Delete           = new KLMOperation("Group_Delete");
  public static final KLMOperation Group_DeleteEntry      = new KLMOperation("Group_DeleteEntry");
  public static final KLMOperation Group_GetNextKey       = new KLMOperation("Group_GetNextKey");
  public static final KLMOperation Group_UpdateEntry      = new KLMOperation("Group_UpdateEntry");
  public static final KLMOperation Key_Delete             = new KLMOperation("Key_Delete");
  public static final KLMOperation Key_Export             = new KLMOperation("Key_Export");
  public static final KLMOperation Key_Import             = new KLMOperation("Key_Import");
  /**
   * The field name and the string differ, and equality and the helpers use only the string. So
   * this equals any KLMOperation named Certificate_AsymImport and reports target Certificate and
   * operation ASYMIMPORT.
   */
  public static final KLMOperation AsymKey_ImportExport    = new KLMOperation("Certificate_AsymImport");
  public static final KLMOperation Key_Create             = new KLMOperation("Key_Create");
  public static final KLMOperation Key_List               = new KLMOperation("Key_List");
  public static final KLMOperation Key_Update             = new KLMOperation("Key_Update");
  public static final KLMOperation Key_Release            = new KLMOperation("Key_Release");
  public static final KLMOperation Keystore               = new KLMOperation("Keystore");
  public static final KLMOperation Keystore_List          = new KLMOperation("Keystore_List");
  public static final KLMOperation KeyServerStatus        = new KLMOperation("KeyServerStatus");
  /**
   * With no underscore in AdminDeviceType, getKMIPOperationTargetType returns the whole string and
   * getKMIPOperationName returns null.
   */
  public static final KLMOperation DeviceType_Admin                 = new KLMOperation("AdminDeviceType");
  public static final KLMOperation DeviceType_ListDeviceFamily      = new KLMOperation("DeviceType_ListDeviceFamily");
  public static final KLMOperation DeviceType_Update                = new KLMOperation("DeviceType_Update");
  public static final KLMOperation DeviceType_List                 = new KLMOperation("DeviceType_List");
  public static final KLMOperation RollOverLTO_Add                       = new KLMOperation("RollOverLTO_Add");
  public static final KLMOperation RollOverLTO_Delete                    = new KLMOperation("RollOverLTO_Delete");
  public static final KLMOperation RollOverLTO_List                      = new KLMOperation("RollOverLTO_List");
  public static final KLMOperation RollOverTS3592_Add                    = new KLMOperation("RollOverTS3592_Add");
  public static final KLMOperation RollOverTS3592_Delete                 = new KLMOperation("RollOverTS3592_Delete");
  public static final KLMOperation RollOverTS3592_List                   = new KLMOperation("RollOverTS3592_List");
  /**
   * The doubled underscore is only in the field name; the string has one, giving target DeviceType
   * and operation INTERNALLOOKUP.
   */
  public static final KLMOperation DeviceType__InternalLookup            = new KLMOperation("DeviceType_InternalLookup");
  public static final KLMOperation Permission_Get                        = new KLMOperation("Permission_Get");
  public static final KLMOperation CountReference                        = new KLMOperation("CountReference");
  public static final KLMOperation DestroyedObj_List               = new KLMOperation("DestroyedObj_List");


	public static final KLMOperation Machine_Add             = new KLMOperation("Machine_Add");
	public static final KLMOperation Machine_Delete          = new KLMOperation("Machine_Delete");
	public static final KLMOperation Machine_Update           = new KLMOperation("Machine_Update");
	public static final KLMOperation Machine_List            = new KLMOperation("Machine_List");
	
	public static final KLMOperation Version_Info            = new KLMOperation("Version_Info");


	/* Device Machine aliases */

	public static final KLMOperation DeviceMachine_Add             = Machine_Add;
	/**
	 * DeviceMachine_Add and DeviceMachine_Delete are the very Machine_Add and Machine_Delete
	 * instances, so == holds between them and getName reports the Machine_ names.
	 */
	public static final KLMOperation DeviceMachine_Delete          = Machine_Delete;
	
	/**
	 * This and the following aliases all reuse the Machine_List instance, so a comparison against
	 * any one of them matches the others and Machine_List, and they cannot be told apart.
	 */
	public static final KLMOperation IsMachineAffinity             = Machine_List;
	
	public static final KLMOperation IsRelationshipPending             = Machine_List;
	
	public static final KLMOperation DeviceMachine_List            = Machine_List;
	
	public static final KLMOperation MachineAffinity_List            = Machine_List;
	
	
	/* KMIP operations support */
	public static final KLMOperation KMIP_Create  = new KLMOperation("CREATE");
	/**
	 * These KMIP names carry no Target_ prefix, so the helpers read their first word as the
	 * target. CREATE gives target CREATE and a null operation, while CREATE_KEY_PAIR gives target
	 * CREATE and operation KEY, ignoring the further token.
	 */
	public static final KLMOperation KMIP_CreateKeyPair = new KLMOperation("CREATE_KEY_PAIR");
	public static final KLMOperation KMIP_Register = new KLMOperation("REGISTER");
	public static final KLMOperation KMIP_Locate = new KLMOperation("LOCATE");
	public static final KLMOperation KMIP_Get = new KLMOperation("GET");
	public static final KLMOperation KMIP_Check = new KLMOperation("CHECK");
	public static final KLMOperation KMIP_GetAttributes = new KLMOperation("GET_ATTRIBUTES");
	public static final KLMOperation KMIP_GetAttributeList = new KLMOperation("GET_ATTRIBUTE_LIST");
	public static final KLMOperation KMIP_Modify = new KLMOperation("MODIFY_ATTRIBUTE");
	public static final KLMOperation KMIP_AddAttribute = new KLMOperation("ADD_ATTRIBUTE");
	public static final KLMOperation KMIP_DeleteAttribute = new KLMOperation("DELETE_ATTRIBUTE");
	public static final KLMOperation KMIP_Destroy = new KLMOperation("DESTROY");
	public static final KLMOperation KMIP_Archive = new KLMOperation("ARCHIVE");
	public static final KLMOperation KMIP_Certify = new KLMOperation("CERTIFY");
	public static final KLMOperation KMIP_Recertify = new KLMOperation("RE_CERTIFY");
	public static final KLMOperation KMIP_ObtainLease = new KLMOperation("OBTAIN_LEASE");
	public static final KLMOperation KMIP_Query = new KLMOperation("QUERY");
	public static final KLMOperation KMIP_Put = new KLMOperation("PUT");
	public static final KLMOperation KMIP_Cancel = new KLMOperation("CANCEL");
	public static final KLMOperation KMIP_Poll = new KLMOperation("POLL");
	public static final KLMOperation KMIP_Rekey = new KLMOperation("RE_KEY");
	public static final KLMOperation KMIP_RekeyKeyPair = new KLMOperation("RE_KEY_KEY_PAIR");
	public static final KLMOperation KMIP_Revoke = new KLMOperation("REVOKE");
	public static final KLMOperation KMIP_Activate = new KLMOperation("ACTIVATE");
	public static final KLMOperation KMIP_Validate = new KLMOperation("VALIDATE");
	/**
	 * These two return to the Target_Action form: target KMIPObj with operation DELETE, or GET for
	 * KMIPObj_List through the LIST mapping.
	 */
	public static final KLMOperation KMIPObj_Delete          = new KLMOperation("KMIPObj_Delete");
	public static final KLMOperation KMIPObj_List            = new KLMOperation("KMIPObj_List");

	public static final KLMOperation License_Import = new KLMOperation("License_Import");
	public static final KLMOperation License_Count = new KLMOperation("License_Count");
	
	public static final KLMOperation TrustStore = new KLMOperation("TrustStore");


  //////////////////////////////////
  // Instance fields/methods
  /////////////////////////////////
  private String name;
  /**
   * The name is kept as given. With a null name, hashCode throws NullPointerException, and so does
   * another operation's equals when this one is passed to it.
   */
  public KLMOperation(String name) {
    this.name = name;
  }
  public String getName() {
    return name;
  }

  /**
   * Same-name operations are equal even as separate instances, e.g. new
   * KLMOperation("Key_List").equals(Key_List) is true; a null argument fails the instanceof test
   * and gives false, while subclasses pass that test.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
		if ((obj instanceof KLMOperation) &&
        (((KLMOperation)obj).getName().equals(name))) {
      return true;
    }
    return false;

  }
  /**
   * Built from the name alone, so operations that are equal by name land in the same HashMap or
   * HashSet bucket; the fixed offset shifts every value equally and changes nothing about
   * equality.
   */
  public int hashCode() {
    return 428567 + name.hashCode();
  }
  /**
   * Returns the bare name, e.g. Key_Create, which is also the form the static helpers below take
   * as input.
   */
  public String toString() {
    return name;
  }

  /**
   * Translates an upper-cased action token into the KMIP operation name used in its place. It is
   * filled once in the static block and only read afterwards, so tokens other than LIST pass
   * through unchanged.
   */
  private static HashMap kmipMap = new HashMap();

  static {
	  kmipMap.put("LIST", "GET");
  }

  /**
   * Skips the first underscore-separated token, upper-cases the second and swaps it through
   * kmipMap: Key_List gives GET, Key_Create gives CREATE. StringTokenizer drops empty tokens, so
   * _Key_List still yields GET. A one-token name such as Config gives null, and a null klmopName
   * throws NullPointerException.
   */
  static public String getKMIPOperationName(String klmopName) {
      String toReturn = null;
      StringTokenizer st = new StringTokenizer(klmopName,"_");

      if (st.hasMoreTokens()) {
          st.nextToken();
      }

      // operation
      if (st.hasMoreTokens()) {
          toReturn = st.nextToken();
      }

      if (toReturn != null) {
          toReturn = toReturn.toUpperCase();
          String tmp = (String) kmipMap.get(toReturn);
          if (tmp != null) {
              toReturn = tmp;
          }
      }

      return toReturn;
  }

  /**
   * Returns the first token in its original case, e.g. Device_Add gives Device; a name without
   * underscores comes back whole, and an empty or all-underscore name gives null.
   */
  static public String getKMIPOperationTargetType(String klmopName) {

      String toReturn = null;
      StringTokenizer st = new StringTokenizer(klmopName,"_");

      // target type
      if (st.hasMoreTokens()) {
          toReturn = st.nextToken();
      }

      return toReturn;
  }

}
