/*
 * Changes one attribute of a stored managed object in three ways: remove, replace and add. Each
 * public method branches on the attribute type. Single-valued attributes are written as columns of
 * the object's own row; they are collected in a NamedParameters, and a shared tail stamps
 * LAST_CHANGED_DATE and sends one Update, keyed by UUID, to the table chosen by the object type.
 * Multi-valued attributes go instead to the matching entity singleton's delete, update or create.
 * Current values are read from the KMIPObject passed in, not queried again, so it must reflect the
 * stored row. Failures are built by four private exception factories.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.AttributeInstanceNotFoundException;
import com.ibm.tklm.common.exception.db.dao.AttributeNotSuppliedException;
import com.ibm.tklm.common.exception.db.dao.PreexistingAttributeException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName.AlternativeNameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation.ApplicationSpecificInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate.AttributeDateValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation.ContactInformationValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.KeyValueLocationSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link.LinkValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name.NameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup.ObjectGroupValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName.OperationPolicyNameValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm.AlgorithmValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest.DigestValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime.LeaseTimeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length.LengthValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason.RevocationReasonValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits.UsageLimitsValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask.UsageMaskValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface.ColumnMapper;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface.TableSchemaInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds no state besides its debug handle, so one shared instance serves every caller. Each method
 * works only on the KMIPObject and Attribute it is given and on the database calls it makes.
 */
public class KmipAttributeModify {

  /**
   * Trace sink used with the component tag klmstoreapi for entry, for exit and for the message of
   * each exception just before it is thrown.
   */
  private final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Passed as the source class to every trace call in this class.
	 */
	public static final String CLASS_NAME = KmipAttributeModify.class
			.getName();

	/**
	 * Filled by the first getInstance call and reused by every later one.
	 */
	private static KmipAttributeModify theInstance = null;

  /**
   * Message key given to PreexistingAttributeException when addAttribute finds that the attribute
   * already has a stored value.
   */
  private static final String CTGKM0918E = "CTGKM0918E";
  /**
   * Message key for the plain TklmDataStoreException raised when modifyAttribute gets a new value
   * that is missing, null or the -1 marker.
   */
  private static final String CTGKM0921E = "CTGKM0921E";
  /**
   * Message key for AttributeNotSuppliedException, raised when the input carries no usable value,
   * for example an empty value iterator for a multi-valued attribute.
   */
  private static final String CTGKM0925E = "CTGKM0925E";

  /**
   * Private so that instances come only from getInstance.
   */
  private KmipAttributeModify() {
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static KmipAttributeModify getInstance() {
    if (KmipAttributeModify.theInstance == null) {
      KmipAttributeModify.theInstance = new KmipAttributeModify();
    }
    return KmipAttributeModify.theInstance;
  }
  
  /**
   * Removes one attribute instance and returns it. A null object or type, or a negative index,
   * returns null with no write. Single-valued attributes are cleared by writing null into their
   * columns, or -1 for length, revocation code and usage-limit type; the index is ignored for
   * them. Multi-valued attributes are deleted through their entity, using only the value at
   * attributeValueIndex. A type with no branch falls through and returns null. An attribute that
   * the object does not hold raises AttributeInstanceNotFoundException.
   */
  public Attribute deleteAttribute(KMIPObject object, Attribute.Types attrType, String customAttrName, int attributeValueIndex) throws TklmDataStoreException {
      String methodName = "deleteAttribute";
      String entryMethodName = methodName + "(KMIPObject, attrType, customAttrName, attributeValueIndex)";
      debug.entry("klmstoreapi", CLASS_NAME, entryMethodName, new Object[]{object, attrType, customAttrName, attributeValueIndex});
      Attribute deletedAttribute = null;
      
      // The index must be zero or more even for single-valued types that never read it. For
      // example, index -1 with ACTIVATION_DATE returns null and leaves the activation date in
      // place.
      if (object == null ||
              attrType == null ||
              attributeValueIndex < 0) {
          return deletedAttribute;
      }
      
      // Only single-valued branches create this. It stays null for entity-backed attributes and
      // for unmatched types, and that null is what skips the Update at the end.
      NamedParameters objectParameters = null;
      String uuid = object.getUUID();
      // The type chooses the table name in the final Update and, through ColumnMapper, the column
      // names used in every branch.
      ObjectTypes type = object.getObjectType().getObjectType();
      
      if (attrType.equals(Attribute.Types.ACTIVATION_DATE)) {
          // Single-valued branches test presence only on the passed object, so the outcome depends
          // on the object matching the stored row.
          Activation dbValue = object.getActivation();
          if (dbValue == null) {
              //deleted or not existent.
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          // Sets the activation column to SQL null. The column name is looked up per object type
          // because each type maps to its own table.
          objectParameters.addNullParam(ColumnMapper.getColumnName("ACTIVATIONDATE", object.getObjectType().getObjectType()));
          // The returned attribute is the value read from the object before the write, so the
          // caller learns what was removed.
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.ALTERNATIVE_NAME)) {
          AlternativeName dbValue = object.getAlternativeNames();
          // An absent or empty list is reported as not found here. attributeValueIndex is not
          // compared with the list size; a null from getValueAt is reported as not found below.
          if (dbValue == null || dbValue.size() <= 0) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          // Whatever getValueAt returns for this index is cast to AlternativeNameValue; a null
          // result is reported as not found below.
          AlternativeNameValue dbValue1 = (AlternativeNameValue) dbValue.getValueAt(attributeValueIndex);
          if (dbValue1 == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          // A fresh AlternativeName that holds just this one value at its original index, so the
          // entity delete targets that instance and leaves the other alternative names alone.
          AlternativeName attributeValue = new AlternativeName();
          attributeValue.setValue(attributeValueIndex, dbValue1);
          // The delete happens through the entity. objectParameters stays null, so the object row
          // and its LAST_CHANGED_DATE are not touched by this method.
          AlternativeNameEntity.getInstance().delete(uuid, attributeValue);
          deletedAttribute = attributeValue;
      }else if (attrType.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION)) {
          ApplicationSpecificInformation dbValue = object.getApplicationSpecificInformation();
          // Same presence rule as for alternative names: a missing or empty list is reported as
          // not found, and the requested index is passed to the exception.
          if (dbValue == null || dbValue.size() <= 0) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          // The cast expects the list to hold ApplicationSpecificInformationValue entries.
          ApplicationSpecificInformationValue dbValue1 = (ApplicationSpecificInformationValue) dbValue.getValueAt(attributeValueIndex);
          if (dbValue1 == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          // Built like the alternative-name case so that only the value at attributeValueIndex
          // reaches the entity delete.
          ApplicationSpecificInformation attributeValue = new ApplicationSpecificInformation();
          attributeValue.setValue(attributeValueIndex, dbValue1);
          // ApplicationSpecificInformationEntity removes the instance; no column of the object row
          // is written here.
          ApplicationSpecificInformationEntity.getInstance().delete(uuid, attributeValue);
          deletedAttribute = attributeValue;
      }else if (attrType.equals(Attribute.Types.ARCHIVE_DATE)) {
          // Archive date follows the activation pattern: a missing value is not found, otherwise
          // its column is set to null.
          Archive dbValue = object.getArchive();
          if (dbValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          // ARCHIVE_DATE is the logical column name; ColumnMapper turns it into the name used by
          // this object type's table.
          objectParameters.addNullParam(ColumnMapper.getColumnName("ARCHIVE_DATE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.COMPROMISE_DATE)) {
          Compromise dbValue = object.getCompromise();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          // COMPROMISEDATE has no underscore, unlike COMPROMISE_OCCURRENCE_DATE in the next
          // branch. modifyAttribute and addAttribute use the same spellings, so a rename must be
          // made in all three methods.
          objectParameters.addNullParam(ColumnMapper.getColumnName("COMPROMISEDATE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.COMPROMISE_OCCURRENCE_DATE)) {
          CompromiseOccurrence dbValue = object.getCompromiseOccurrence();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("COMPROMISE_OCCURRENCE_DATE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.CONTACT_INFORMATION)) {
          // Contact information is handled as a single value held in one column and cleared to
          // null.
          ContactInformation dbValue = object.getContactInformation();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("CONTACT_INFO", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM)) {
          // getAlgorithm2 supplies the stored algorithm attribute for this presence test; null
          // means there is nothing to delete.
          Algorithm dbValue = object.getAlgorithm2();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("ALGORITHM", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH)) {
          Length dbValue = object.getLength2();
          if (dbValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          int defaultValue = -1;
          // Writes -1 instead of null. modifyAttribute and addAttribute treat a length of -1 as no
          // length, so when a cleared length reads back as -1, a later addAttribute with 256 is
          // accepted and modifyAttribute reports not found.
          objectParameters.addParam(ColumnMapper.getColumnName("CRYPTO_LENGTH", object.getObjectType().getObjectType()), defaultValue);
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS)) {
          Parameters dbValue = object.getParameters();
          // Crypto parameters are multi-valued and go through CryptoParametersEntity, like names
          // and links.
          if (dbValue == null || dbValue.size() <= 0) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          ParametersValue dbValue1 = (ParametersValue) dbValue.getValueAt(attributeValueIndex);
          if (dbValue1 == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          // Holds only the chosen ParametersValue at its index, so a single parameter set is
          // removed.
          Parameters attributeValue = new Parameters();
          attributeValue.setValue(attributeValueIndex, dbValue1);
          // The entity delete is given the object's UUID and the one-value Parameters built above.
          CryptoParametersEntity.getInstance().delete(uuid, attributeValue);
          deletedAttribute = attributeValue;
      }else if (attrType.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK)) {
          UsageMask dbValue = object.getUsageMask();
          if (dbValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          // Clearing CRYPTO_USAGE removes the whole mask at once, because the mask is one column.
          objectParameters.addNullParam(ColumnMapper.getColumnName("CRYPTO_USAGE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.CUSTOMCLIENT) ||
              attrType.equals(Attribute.Types.CUSTOMSERVER)) {
          // Custom attributes are found by name, so a name is required. A null name, or one that
          // trims to fewer than two characters such as 'a' or ' b ', returns null with no error
          // and no delete.
          if (customAttrName == null || customAttrName.trim().length() < 2) {
              return deletedAttribute;
          }
        // The object's custom attributes, keyed by attribute name. A null map skips the branch, so
        // the method returns null without raising not found.
        Map<String, Custom> dbValues = object.getCustoms();
        
        if (dbValues != null) {
            // The lookup uses the exact, untrimmed name the caller gave, although the length check
            // above trimmed it.
            Custom dbValue = dbValues.get(customAttrName);
            if (dbValue == null || dbValue.size() <= 0) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
            }
            
            // The value at the requested index. Other values under the same name are left in
            // place.
            Custom.CustomValue dbValue1 = (Custom.CustomValue) dbValue.getValueAt(attributeValueIndex);
            if (dbValue1 == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
            }
            Custom attributeValue = null;
            // The stored subtype decides which constructor is used, so the entity delete receives
            // a CustomServer or a CustomClient that matches what was stored. If the stored value
            // is neither, attributeValue stays null, nothing is deleted and null is returned.
            if(dbValue instanceof CustomServer) {
                attributeValue = new CustomServer(customAttrName);
                attributeValue.setValue(attributeValueIndex, dbValue1);
                CustomAttributeEntity.getInstance().delete(uuid, (CustomServer)attributeValue);
            }else if (dbValue instanceof CustomClient) {
                attributeValue = new CustomClient(customAttrName);
                attributeValue.setValue(attributeValueIndex, dbValue1);
                CustomAttributeEntity.getInstance().delete(uuid, (CustomClient)attributeValue);
            }
            deletedAttribute = attributeValue;
        }

      }else if (attrType.equals(Attribute.Types.KEY_VALUE_LOCATION)) {
          // The same name check as for custom attributes applies here. The lookup below uses the
          // fixed key y-KeyValueLocation and does not read customAttrName.
          if (customAttrName == null || customAttrName.trim().length() < 2) {
              return deletedAttribute;
          }

          Map<String, Custom> dbValues = object.getCustoms();
          
          if (dbValues != null) {
              // The key value location is kept as a custom attribute under this fixed name, in the
              // same map as the other customs.
              Custom dbValue = dbValues.get("y-KeyValueLocation");
              if (dbValue == null || dbValue.size() <= 0) {
                TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
                debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
                throw cannotFindEx;
              }
              
              // Read as a plain Object and turned into a string. That string is wrapped again as a
              // CustomValue under a new CustomServer, so that the custom entity can delete it.
              Object dbValue1 = dbValue.getValueAt(attributeValueIndex);
              if (dbValue1 == null) {
                TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
                debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
                throw cannotFindEx;
              }
                  String valueString = dbValue1.toString();
                  Custom.CustomValue attributeValue2 = new Custom.CustomValue(valueString);
                  
                  Custom attributeValue = new CustomServer("y-KeyValueLocation");
                  attributeValue.setValue(attributeValueIndex, attributeValue2);
              CustomAttributeEntity.getInstance().delete(uuid, (CustomServer)attributeValue);
              // The caller gets a KeyValueLocationSimulation built from the same string, not the
              // custom attribute that was deleted.
              deletedAttribute = new KeyValueLocationSimulation(valueString);
          }

      }else if (attrType.equals(Attribute.Types.DEACTIVATION_DATE)) {
          // Deactivation date is cleared like the other dates: presence test on the object, then
          // the column set to null.
          Deactivation dbValue = object.getDeactivation();
          if (dbValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("DEACTIVATION_DATE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.DESTROY_DATE)) {
          // Destroy date uses the logical column DESTROYDATE, without an underscore.
          Destroy dbValue = object.getDestroy();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("DESTROYDATE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.DIGEST)) {
          Digest dbValue = object.getDigest();
          if (dbValue == null || dbValue.size() <= 0) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          // The value at the index is the one removed.
          DigestValue dbValue1 = (DigestValue) dbValue.getValueAt(attributeValueIndex);
          if (dbValue1 == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          Digest attributeValue = new Digest();
          attributeValue.setValue(attributeValueIndex, dbValue1);
          // The entity delete receives a Digest built directly from the single value, while the
          // returned attribute places that value at its original index.
          DigestEntity.getInstance().delete(uuid, new Digest(dbValue1));
          deletedAttribute = attributeValue;
      }else if (attrType.equals(Attribute.Types.LEASE_TIME)) {
          LeaseTime dbValue = object.getLeaseTime();
          if (dbValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          // Lease time is cleared to null, not to the -1 that the length branch writes.
          objectParameters.addNullParam(ColumnMapper.getColumnName("LEASE_TIME", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.LINK)) {
          // Links are multi-valued; an absent or empty list is reported as not found, with the
          // requested index.
          Link dbValue = object.getLink();
          if (dbValue == null || dbValue.size() <= 0) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          LinkValue dbValue1 = (LinkValue) dbValue.getValueAt(attributeValueIndex);
          if (dbValue1 == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          Link attributeValue = new Link();
          attributeValue.setValue(attributeValueIndex, dbValue1);
          // Removes one link through LinkEntity; the object row is not updated.
          LinkEntity.getInstance().delete(uuid, attributeValue);
          deletedAttribute = attributeValue;
      }else if (attrType.equals(Attribute.Types.NAME)) {
          Name dbValue = object.getNames();
          if (dbValue == null || dbValue.size() <= 0) {
             TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
             debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
             throw cannotFindEx;
          }
          // Names are looked up by index in the list the object returned from getNames.
          NameValue dbValue1 = (NameValue) dbValue.getValueAt(attributeValueIndex);
          if (dbValue1 == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          Name attributeValue = new Name();
          attributeValue.setValue(attributeValueIndex, dbValue1);
          // ObjectNameEntity removes only the name carried at attributeValueIndex.
          ObjectNameEntity.getInstance().delete(uuid, attributeValue);
          deletedAttribute = attributeValue;
      }else if (attrType.equals(Attribute.Types.OBJECT_GROUP)) {
          ObjectGroup dbValue = object.getObjectGroups();
          if (dbValue == null || dbValue.size() <= 0) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          ObjectGroupValue dbValue1 = (ObjectGroupValue)dbValue.getValueAt(attributeValueIndex);
          if (dbValue1 == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(attributeValueIndex, object, attrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
          }
          ObjectGroup attributeValue = new ObjectGroup();
          attributeValue.setValue(attributeValueIndex, dbValue1);
          // Group membership is removed through ObjectGroupEntity; no column of the object row
          // changes.
          ObjectGroupEntity.getInstance().delete(uuid, attributeValue);
          deletedAttribute = attributeValue;
      }else if (attrType.equals(Attribute.Types.OPERATION_POLICY_NAME)) {
          OperationPolicyName dbValue = object.getOperationPolicyName();
          if (dbValue == null) {
               TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
               debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
               throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          // The logical column name is OPERATIONAL_POLICY, mapped per object type like the others.
          objectParameters.addNullParam(ColumnMapper.getColumnName("OPERATIONAL_POLICY", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.PROCESS_START_DATE)) {
          ProcessStart dbValue = object.getProcessStart();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("PROCESS_START_DATE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.PROTECT_STOP_DATE)) {
          // Protect stop date is cleared like process start date, each in its own column.
          ProtectStop dbValue = object.getProtectStop();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("PROTECT_STOP_DATE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.REVOCATION_REASON)) {
          RevocationReason dbValue = object.getRevokeReason();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          // Both parts of the reason are cleared: the code to -1 and the message to null.
          // modifyAttribute treats a stored reason as absent only when the message is null and the
          // code is -1, and addAttribute adds each part only when that part is unset, so both
          // writes are needed.
          objectParameters = new NamedParameters();
          int defaultValue = -1;
          objectParameters.addParam(ColumnMapper.getColumnName("REVOKE_REASON_CODE", object.getObjectType().getObjectType()), defaultValue);
          objectParameters.addNullParam(ColumnMapper.getColumnName("REVOKE_REASON_MESSAGE", object.getObjectType().getObjectType()));
          deletedAttribute = dbValue;
      }else if (attrType.equals(Attribute.Types.USAGE_LIMITS)) {
          UsageLimits dbValue = object.getUsageLimits();
          if (dbValue == null) {
              TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, attrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
              throw cannotFindEx;
          }
          
          // Usage limits span three columns: the total and the current value become null and the
          // limit type becomes -1.
          objectParameters = new NamedParameters();
          objectParameters.addNullParam(ColumnMapper.getColumnName("USAGE_TOTAL", object.getObjectType().getObjectType()));
          objectParameters.addNullParam(ColumnMapper.getColumnName("USAGE_VALUE", object.getObjectType().getObjectType()));
          int defaultValue = -1;
          objectParameters.addParam(ColumnMapper.getColumnName("USAGE_LIMIT_TYPE", object.getObjectType().getObjectType()), defaultValue);
          deletedAttribute = dbValue;
      }

      // Shared tail for single-valued deletes: one Update on the object's row.
      if (objectParameters != null) {
          NamedParameters whereParameters = new NamedParameters();
          // The row is chosen by UUID alone, through the UUID column name for this object type.
          whereParameters.addParam(ColumnMapper.getColumnName("UUID", object.getObjectType().getObjectType()), object.getUUID());
          
          //Update the last changed date value to now.
          Timestamp now = new Timestamp(new Date().getTime());
          // LAST_CHANGED_DATE is passed as is, not through ColumnMapper, so every object table
          // must use that exact column name. It is stamped only when a column of the row is
          // written.
          objectParameters.addParam("LAST_CHANGED_DATE", now);

          // One statement writes the cleared columns and the timestamp together, to the table that
          // TableSchemaInfo gives for the object type.
          new Update().execute(
          TableSchemaInfo.getTableName(type),
          null,
          objectParameters,
          whereParameters);
      }

      debug.exit("klmstoreapi", CLASS_NAME, entryMethodName);
      // A null result here means that no branch matched, or that a custom or key-value-location
      // branch found no map or no matching subtype.
      return deletedAttribute;
  }

  /**
   * Replaces the value of one attribute and returns the input itself. For single-valued attributes
   * the stored value must exist and the new one must be present; the column is written only when
   * the two differ. For multi-valued attributes the first value in the input, with its index
   * defaulting to 0, is compared with the stored value at that index, and the whole input goes to
   * the entity update when they differ. A null object or input returns null.
   */
  public Attribute modifyAttribute(KMIPObject object, Attribute input) throws TklmDataStoreException {
      String methodName = "modifyAttribute";
      String entryMethodName = methodName + "(KMIPObject, Attribute)";
      debug.entry("klmstoreapi", CLASS_NAME, entryMethodName, new Object[]{object, input});
      Attribute updatedAttribute = null;
      
      // A null object or input returns null before any lookup or write.
      if (object == null) {
          return null;
      }
      
      if(input == null) {
          return updatedAttribute;
      }

     // The input itself is returned whether or not anything was written, so the result does not
     // show whether the row changed.
     Attribute output = input;
     NamedParameters objectParameters = null;
     String uuid = object.getUUID();
     ObjectTypes type = object.getObjectType().getObjectType();
     Attribute.Types anAttrType = input.getType();
     // Index of the multi-valued instance to replace. It stays 0 when the first supplied value
     // carries no index.
     int domainIndex = 0;
     
    // The date branches share one pattern: read the stored date and refuse if it is absent, read
    // the new date and refuse if it is null, and write a Timestamp only when the dates differ. For
    // example, a stored 10:00 and a new 10:00 write nothing, not even LAST_CHANGED_DATE.
    if (anAttrType.equals(Attribute.Types.ACTIVATION_DATE)) {
        Date dbValue1 = null;
        Date appValue1 = null;
      Activation dbValue = object.getActivation();
      if (dbValue != null) {
          AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
          if (dbValue2 != null) {
              dbValue1 = dbValue2.getDate();
          }
      }
      // modifyAttribute does not create values; an attribute that is not stored yet has to go
      // through addAttribute.
      if (dbValue1 == null) {
        //invalid database entry.
          TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
          throw cannotFindEx;
      }
      

      //verify existing attribute values. Only perform an update if there is a change.
      AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
      if (appValue2 != null) {
          appValue1 = appValue2.getDate();
      }
      // A null new date cannot be used to clear the value; deleteAttribute does that.
      if (appValue1 == null) {
              TklmDataStoreException cannotDeleteMandatoryEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotDeleteMandatoryEx.getMessage());
              throw cannotDeleteMandatoryEx;
      }
      
      if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          // The Date is turned into a java.sql.Timestamp with the same millisecond value for the
          // column.
          objectParameters.addParam(ColumnMapper.getColumnName("ACTIVATIONDATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.ALTERNATIVE_NAME)) {
      AlternativeNameValue aValue = null;
      AlternativeNameValue dbValue1 = null;
      // Only the first value of the input is read, because the loop breaks after one pass. Later
      // values take no part in the comparison, but they are still in the input passed to the
      // entity update.
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          // A missing index leaves domainIndex at 0, so the first stored instance is the one
          // compared.
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aValue = (AlternativeNameValue) avValue.getAVI();
        break;
      }

      // An empty iterator leaves aValue null, and that is reported as not supplied.
      if (aValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      // A null list leaves dbValue1 null and is reported as not found, the same as an index with
      // no stored value.
      AlternativeName dbValues = object.getAlternativeNames();
      if (dbValues !=  null ) {
        dbValue1 = (AlternativeNameValue) dbValues.getValueAt(domainIndex);
      }
      if (dbValue1 == null) {
            // This not-found exception is given null in place of domainIndex.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      // Equal values skip the update entirely. When they differ, the entity receives the whole
      // input, not only the compared value.
      if (!dbValue1.equals(aValue)) {           
          AlternativeNameEntity.getInstance().update(uuid, (AlternativeName)input);
      }
      
      }else if (anAttrType.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION)) {
      ApplicationSpecificInformationValue aAttrValue = null;
      ApplicationSpecificInformationValue dbAttrValue = null;
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aAttrValue = (ApplicationSpecificInformationValue) avValue.getAVI();
        break;
      }

      if (aAttrValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      ApplicationSpecificInformation dbAttr = object.getApplicationSpecificInformation();
      if (dbAttr !=  null ) {
        // The stored value at domainIndex is compared, and the not-found report below carries that
        // index.
        dbAttrValue = (ApplicationSpecificInformationValue)dbAttr.getValueAt(domainIndex);
      }
      if (dbAttrValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(domainIndex, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      // The whole input goes to ApplicationSpecificInformationEntity when the selected value
      // differs.
      if (!dbAttrValue.equals(aAttrValue)) {           
          ApplicationSpecificInformationEntity.getInstance().update(uuid, (ApplicationSpecificInformation)input);
      }

      }else if(anAttrType.equals(Attribute.Types.ARCHIVE_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        // Archive date uses the same checks as activation date, against the ARCHIVE_DATE column.
        Archive dbValue = object.getArchive();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("ARCHIVE_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.COMPROMISE_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        // Compromise date is written to COMPROMISEDATE when it differs from the stored date.
        Compromise dbValue = object.getCompromise();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("COMPROMISEDATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.COMPROMISE_OCCURRENCE_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        // Compromise occurrence date has its own column, separate from the compromise date.
        CompromiseOccurrence dbValue = object.getCompromiseOccurrence();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("COMPROMISE_OCCURRENCE_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.CONTACT_INFORMATION)) {
          String dbValue1 = null;
          String appValue1 = null;
        // Contact information is compared and stored as the text returned by getInfo.
        ContactInformation dbValue = object.getContactInformation();
        if (dbValue != null) {
            ContactInformationValue dbValue2 = (ContactInformationValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getInfo();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        ContactInformationValue appValue2 = (ContactInformation.ContactInformationValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getInfo();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        // String.equals is case-sensitive, so a change in letter case alone counts as a change and
        // is written.
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("CONTACT_INFO", object.getObjectType().getObjectType()), appValue1);
      }

      }else if (anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM)) {
          String dbValue1 = null;
          String appValue1 = null;
        // The algorithm is compared and stored as the string from AlgorithmValue.getValue.
        Algorithm dbValue = object.getAlgorithm2();
        if (dbValue != null) {
            AlgorithmValue dbValue2 = (AlgorithmValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AlgorithmValue appValue2 = (Algorithm.AlgorithmValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("ALGORITHM", object.getObjectType().getObjectType()), appValue1);
      }

      }else if (anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH)) {
          // -1 marks no length on both sides. A stored 128 and a new 256 write 256; a stored 128
          // and a new 128 write nothing; a stored -1 raises not found; a new -1 raises the
          // invalid-new-value error.
          int dbValue1 = -1;
          int appValue1 = -1;
        Length dbValue = object.getLength2();
        if (dbValue != null) {
            LengthValue dbValue2 = (LengthValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        if (dbValue1 == -1 ) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        LengthValue appValue2 = (Length.LengthValue)input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == -1 ) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (appValue1 != dbValue1) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("CRYPTO_LENGTH", object.getObjectType().getObjectType()), appValue1);
      }

      }else if (anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS)) {
      // Same first-value-only pattern as alternative names; CryptoParametersEntity receives the
      // whole input when the selected stored set differs.
      ParametersValue aAttrValue = null;
      ParametersValue dbAttrValue = null;
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aAttrValue = (ParametersValue) avValue.getAVI();
        break;
      }

      if (aAttrValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      Parameters dbAttr = object.getParameters();
      if (dbAttr !=  null ) {
        dbAttrValue = (ParametersValue)dbAttr.getValueAt(domainIndex);
      }
      if (dbAttrValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(domainIndex, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      if (!dbAttrValue.equals(aAttrValue)) {           
          CryptoParametersEntity.getInstance().update(uuid, (Parameters)input);
      }

      }else if (anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK)) {
          UsageSet dbValue1 = null;
          UsageSet appValue1 = null;
        // The mask is compared as a UsageSet with equals and stored as its toString text in the
        // CRYPTO_USAGE column, so the column holds that text form.
        UsageMask dbValue = object.getUsageMask();
        if (dbValue != null) {
            UsageMaskValue dbValue2 = (UsageMaskValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        UsageMaskValue appValue2 = (UsageMask.UsageMaskValue)input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == null) { 
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("CRYPTO_USAGE", object.getObjectType().getObjectType()), appValue1.toString());
      }

      }else if (anAttrType.equals(Attribute.Types.CUSTOMSERVER) ||
              anAttrType.equals(Attribute.Types.CUSTOMCLIENT)) {
      // Custom attributes are matched by the input's own attribute name, not by the CUSTOMSERVER
      // or CUSTOMCLIENT type; both types look in the same map.
      Custom.CustomValue aAttrValue = null;
      Custom.CustomValue dbAttrValue = null;
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aAttrValue = (Custom.CustomValue) avValue.getAVI();
        break;
      }

      if (aAttrValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      Map<String, Custom> dbValuesMap = object.getCustoms();
      Custom dbValues = null;
      if (dbValuesMap != null) {
        // A name that is not in the map leaves dbValues null, which is reported as not found with
        // the index.
        dbValues = dbValuesMap.get(((Custom)input).getAttributeName());
      }

      if (dbValues !=  null) {
        dbAttrValue = (Custom.CustomValue)dbValues.getValueAt(domainIndex);
      }
      if (dbAttrValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(domainIndex, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      if (!dbAttrValue.equals(aAttrValue)) {           
          // The whole input is passed to the custom entity, cast to Custom.
          CustomAttributeEntity.getInstance().update(uuid, (Custom)input);
      }

      }else if (anAttrType.equals(Attribute.Types.DEACTIVATION_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        // Deactivation date follows the common date pattern against DEACTIVATION_DATE.
        Deactivation dbValue = object.getDeactivation();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("DEACTIVATION_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.DESTROY_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        // Destroy date is written to DESTROYDATE only when it differs.
        Destroy dbValue = object.getDestroy();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("DESTROYDATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.DIGEST)) {
      // Digest follows the multi-valued pattern. Its not-found report, like those for names, links
      // and groups, carries no index.
      DigestValue aAttrValue = null;
      DigestValue dbAttrValue = null;
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aAttrValue = (DigestValue) avValue.getAVI();
        break;
      }

      if (aAttrValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      Digest dbValues = object.getDigest();
      if (dbValues !=  null ) {
        dbAttrValue = (DigestValue) dbValues.getValueAt(domainIndex);
      }
      if (dbAttrValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      if (!dbAttrValue.equals(aAttrValue)) {           
          DigestEntity.getInstance().update(uuid, (Digest)input);
      }

      }else if (anAttrType.equals(Attribute.Types.LEASE_TIME)) {
          // -1 stands for no lease time, both for the stored value and for the new one.
          int dbValue1 = -1;
          int appValue1 = -1;
        LeaseTime dbValue = object.getLeaseTime();
        if (dbValue != null) {
            LeaseTimeValue dbValue2 = (LeaseTimeValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        if (dbValue1 == -1 || dbValue1 == -1) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        LeaseTimeValue appValue2 = (LeaseTime.LeaseTimeValue)input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == -1 ) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (appValue1 != dbValue1) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          // The new lease time is written as an int to LEASE_TIME.
          objectParameters.addParam(ColumnMapper.getColumnName("LEASE_TIME", object.getObjectType().getObjectType()), appValue1);
      }

      }else if (anAttrType.equals(Attribute.Types.LINK)) {
      // Links are replaced through LinkEntity with the whole input when the first supplied value
      // differs from the stored one at its index.
      LinkValue aAttrValue = null;
      LinkValue dbAttrValue = null;
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aAttrValue = (LinkValue) avValue.getAVI();
        break;
      }

      if (aAttrValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      Link dbValues = object.getLink();
      if (dbValues !=  null ) {
        dbAttrValue = (LinkValue) dbValues.getValueAt(domainIndex);
      }
      if (dbAttrValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      if (!dbAttrValue.equals(aAttrValue)) {           
          LinkEntity.getInstance().update(uuid, (Link)input);
      }

      }else if (anAttrType.equals(Attribute.Types.NAME)) {
      NameValue aAttrValue = null;
      NameValue dbAttrValue = null;
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aAttrValue = (NameValue) avValue.getAVI();
        break;
      }

      if (aAttrValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      // Names come from getNames, the same list deleteAttribute reads.
      Name dbValues = object.getNames();
      if (dbValues !=  null ) {
        dbAttrValue = (NameValue) dbValues.getValueAt(domainIndex);
      }
      if (dbAttrValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      if (!dbAttrValue.equals(aAttrValue)) {           
          ObjectNameEntity.getInstance().update(uuid, (Name)input);
      }

      }else if (anAttrType.equals(Attribute.Types.OBJECT_GROUP)) {
      ObjectGroupValue aAttrValue = null;
      ObjectGroupValue dbAttrValue = null;
      Iterator values = input.getIterator();
      while (values.hasNext()) {
          IndexedAttributeValue avValue = (IndexedAttributeValue) values.next();
          Integer indexVal = avValue.getIndex();
          if(indexVal != null) {
              domainIndex = indexVal.intValue();
          }
        aAttrValue = (ObjectGroupValue) avValue.getAVI();
        break;
      }

      if (aAttrValue == null) {
          TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
          debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
          throw attrNotSuppliedEx;
      }
      
      // Object groups are compared at domainIndex and updated through ObjectGroupEntity when
      // different.
      ObjectGroup dbValues = object.getObjectGroups();
      if (dbValues !=  null ) {
        dbAttrValue = (ObjectGroupValue) dbValues.getValueAt(domainIndex);
      }
      if (dbAttrValue == null) {
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
      }
            
      if (!dbAttrValue.equals(aAttrValue)) {           
          ObjectGroupEntity.getInstance().update(uuid, (ObjectGroup)input);
      }

      }else if (anAttrType.equals(Attribute.Types.OPERATION_POLICY_NAME)) {
          String dbValue1 = null;
          String appValue1 = null;
        // Operation policy name is compared as a string and written to OPERATIONAL_POLICY.
        OperationPolicyName dbValue = object.getOperationPolicyName();
        if (dbValue != null) {
            OperationPolicyNameValue dbValue2 = (OperationPolicyNameValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        OperationPolicyNameValue appValue2 = (OperationPolicyName.OperationPolicyNameValue)input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("OPERATIONAL_POLICY", object.getObjectType().getObjectType()), appValue1);
      }

      }else if (anAttrType.equals(Attribute.Types.PROCESS_START_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        // Process start date follows the common date pattern.
        ProcessStart dbValue = object.getProcessStart();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("PROCESS_START_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.PROTECT_STOP_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        // Protect stop date follows the common date pattern against PROTECT_STOP_DATE.
        ProtectStop dbValue = object.getProtectStop();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 == null) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("PROTECT_STOP_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.REVOCATION_REASON)) {
          // A revocation reason has a code and a message. The stored reason counts as absent only
          // when both are unset, that is a null message and a code of -1; the same test on the new
          // value raises the invalid-new-value error. Each part is then written on its own, so one
          // call may write one part, both or neither.
          int dbValue1 = -1;
          String dbValue2 = null;
          int appValue1 = -1;
          String appValue2 = null;
        RevocationReason dbValue = object.getRevokeReason();
        if (dbValue != null) {
            RevocationReasonValue dbValue3 = (RevocationReasonValue)dbValue.getValue();
            if (dbValue3 != null) {
                dbValue1 = dbValue3.getReasonCode();
                dbValue2 = dbValue3.getRevocationMessage();
            }
        }
        if (dbValue2 == null && dbValue1 == -1) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        RevocationReasonValue appValue = (RevocationReason.RevocationReasonValue)input.getValue();
        if (appValue != null) {
            appValue1 = appValue.getReasonCode();
            appValue2 = appValue.getRevocationMessage();
        }
        if (appValue2 == null && appValue1 == -1) {
              TklmDataStoreException cannotAddEx = createInvalidNewValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        
        // A new message is written only when it is non-null and differs. A new value with a null
        // message keeps the stored message. Example: a stored code 2 with message A and a new code
        // 3 with no message write only the code.
        if (appValue2 != null && !appValue2.equals(dbValue2)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          objectParameters.addParam(ColumnMapper.getColumnName("REVOKE_REASON_MESSAGE", object.getObjectType().getObjectType()), appValue2);
      }
          // The code is replaced only by a code other than -1 that differs. A new value that
          // carries only a message keeps the stored code.
          if (appValue1 != -1 && appValue1 != dbValue1) {
              //verify existing parameters and initialize if null
              if (objectParameters == null) {
                  objectParameters = new NamedParameters();
              }
              objectParameters.addParam(ColumnMapper.getColumnName("REVOKE_REASON_CODE", object.getObjectType().getObjectType()), appValue1);
      }

      }else if (anAttrType.equals(Attribute.Types.USAGE_LIMITS)) {
          // Usage limits hold a current count, a total and a limit type; the type is kept as the
          // ordinal position of its constant.
          Long dbValue1 = null;
          Long dbValue2 = null;
          int dbValue3 = -1;
          Long appValue1 = null;
          Long appValue2 = null;
          int appValue3 = -1;
        UsageLimits dbValue = object.getUsageLimits();
        if (dbValue != null) {
            UsageLimitsValue dbValue4 = (UsageLimitsValue)dbValue.getValue();
            if (dbValue4 != null) {
                dbValue1 = dbValue4.getCurrent();
                dbValue2 = dbValue4.getTotal();
                // The ordinal is what is stored and compared, so reordering the constants of that
                // type changes what the stored numbers mean.
                dbValue3 = dbValue4.getType().ordinal();
            }
        }
        // Reported absent only when all three parts are unset.
        if (dbValue1 == null && dbValue2 == null && dbValue3 == -1) {
          //invalid database entry.
            TklmDataStoreException cannotFindEx = createCannotFindInstanceException(null, object, anAttrType.getName(), methodName);
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotFindEx.getMessage());
            throw cannotFindEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        UsageLimitsValue appValue = (UsageLimits.UsageLimitsValue)input.getValue();
        if (appValue != null) {
            appValue1 = appValue.getCurrent();
            appValue2 = appValue.getTotal();
            appValue3 = appValue.getType().ordinal();
        }
        // This branch reports an empty new value as not supplied, where the other single-valued
        // branches of modifyAttribute use the invalid-new-value error.
        if (appValue1 == null && appValue2 == null && appValue3 == -1) {
              TklmDataStoreException cannotAddEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
        }
        // Each part is compared on its own. Example: stored current 5, total 10 and type ordinal
        // 0, with new current 6, no total and the same type, write only USAGE_VALUE as 6.
        if (appValue1 != null && !appValue1.equals(dbValue1)) {
            //verify existing parameters and initialize if null
            if (objectParameters == null) {
                objectParameters = new NamedParameters();
            }
            // The Long count reaches the column as an exact BigDecimal.
            objectParameters.addParam(ColumnMapper.getColumnName("USAGE_VALUE", object.getObjectType().getObjectType()), BigDecimal.valueOf(appValue1));
      }
        if (appValue2 != null && !appValue2.equals(dbValue2)) {
            //verify existing parameters and initialize if null
            if (objectParameters == null) {
                objectParameters = new NamedParameters();
            }
            objectParameters.addParam(ColumnMapper.getColumnName("USAGE_TOTAL", object.getObjectType().getObjectType()), BigDecimal.valueOf(appValue2));
      }
        // The type part has no null test: a new value that passed the check above has a type
        // ordinal of 0 or more, so it is written whenever it differs from the stored one.
        if (appValue3 != dbValue3) {
            //verify existing parameters and initialize if null
            if (objectParameters == null) {
                objectParameters = new NamedParameters();
            }
            objectParameters.addParam(ColumnMapper.getColumnName("USAGE_LIMIT_TYPE", object.getObjectType().getObjectType()), appValue3);
      }

      }

    // Same tail as in deleteAttribute: one Update by UUID with the changed columns and a fresh
    // LAST_CHANGED_DATE. It is skipped when nothing changed or when an entity did the update.
    if (objectParameters != null) {
        NamedParameters likeParams = new NamedParameters();
        // likeParams serves as the WHERE parameters and matches the row by UUID.
        likeParams.addParam(ColumnMapper.getColumnName("UUID", object.getObjectType().getObjectType()), object.getUUID());

        //Update the last changed date value to now.
        Timestamp now = new Timestamp(new Date().getTime());
        objectParameters.addParam("LAST_CHANGED_DATE", now);

        new Update().execute(
              TableSchemaInfo.getTableName(type),
              null,
          objectParameters,
              likeParams);
    }
        
    debug.exit("klmstoreapi", CLASS_NAME, entryMethodName);
    // Returns the input reference whether or not a write happened.
    return output;
  }


  /**
   * Adds a value for one attribute and returns the result. A single-valued attribute must be
   * absent on the object and present in the input, otherwise PreexistingAttributeException or
   * AttributeNotSuppliedException is raised; the value then goes to its column. Multi-valued
   * attributes are handed to their entity's create with no presence check here, and the method
   * returns what create returns. Other types return the input with no write.
   */
  public Attribute addAttribute(KMIPObject object, Attribute input) throws TklmDataStoreException {
      String methodName = "addAttribute";
      String entryMethodName = methodName + "(KMIPObject, Attribute)";
      debug.entry("klmstoreapi", CLASS_NAME, entryMethodName, new Object[]{object, input});
      Attribute addedAttribute = null;
      
      if (object == null) {
          return null;
      }
      
      if(input == null) {
          return addedAttribute;
      }

     // Replaced by the entity's create result in the multi-valued branches; otherwise the input is
     // returned.
     Attribute output = input;
     NamedParameters objectParameters = null;
     String uuid = object.getUUID();
     ObjectTypes type = object.getObjectType().getObjectType();
     Attribute.Types anAttrType = input.getType();

    // The date branches mirror modifyAttribute with the tests reversed: a stored date refuses the
    // add, and a missing new date is reported as not supplied.
    if(anAttrType.equals(Attribute.Types.ACTIVATION_DATE)) {
          Date dbValue1 = null;
          Date appValue1 = null;
        Activation dbValue = object.getActivation();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        // An existing value has to be changed with modifyAttribute instead.
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        // By now dbValue1 is null and appValue1 is not, so this test always passes and the date is
        // always written.
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("ACTIVATIONDATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if(anAttrType.equals(Attribute.Types.ALTERNATIVE_NAME)) {
      //Special case for Attributes where the Entity create is supported. 
      output = AlternativeNameEntity.getInstance().create(uuid, (AlternativeName) input);
      
      }else if(anAttrType.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION)) {
      //Special case for Attributes where the Entity create is supported. 
      output = ApplicationSpecificInformationEntity.getInstance().create(uuid, (ApplicationSpecificInformation) input);
      
      }else if(anAttrType.equals(Attribute.Types.ARCHIVE_DATE)) {
          // Archive date can be added only while the object holds none.
          Date dbValue1 = null;
          Date appValue1 = null;
        Archive dbValue = object.getArchive();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("ARCHIVE_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if(anAttrType.equals(Attribute.Types.COMPROMISE_DATE)) {
          // Compromise date is added under the same rule: refused if stored, required in the
          // input.
          Date dbValue1 = null;
          Date appValue1 = null;
        Compromise dbValue = object.getCompromise();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("COMPROMISEDATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if(anAttrType.equals(Attribute.Types.COMPROMISE_OCCURRENCE_DATE)) {
          // Compromise occurrence date is added under the same rule.
          Date dbValue1 = null;
          Date appValue1 = null;
        CompromiseOccurrence dbValue = object.getCompromiseOccurrence();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("COMPROMISE_OCCURRENCE_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if(anAttrType.equals(Attribute.Types.CONTACT_INFORMATION)) {
          // Contact information can be added only when the object has none.
          String dbValue1 = null;
          String appValue1 = null;
        ContactInformation dbValue = object.getContactInformation();
        if (dbValue != null) {
            ContactInformationValue dbValue2 = (ContactInformationValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getInfo();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        ContactInformationValue appValue2 = (ContactInformation.ContactInformationValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getInfo();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("CONTACT_INFO", object.getObjectType().getObjectType()), appValue1);
      }

      }else if(anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM)) {
          // The algorithm can be added only when getAlgorithm2 yields no stored string.
          String dbValue1 = null;
          String appValue1 = null;
        Algorithm dbValue = object.getAlgorithm2();
        if (dbValue != null) {
            AlgorithmValue dbValue2 = (AlgorithmValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AlgorithmValue appValue2 = (Algorithm.AlgorithmValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("ALGORITHM", object.getObjectType().getObjectType()), appValue1);
      }

      }else if(anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH)) {
          int dbValue1 = -1;
          int appValue1 = -1;
        Length dbValue = object.getLength2();
        if (dbValue != null) {
            LengthValue dbValue2 = (LengthValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        // A stored -1 counts as no length, so a length that reads back as -1 can be added again. A
        // stored 128 refuses the add.
        if (dbValue1 != -1) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        LengthValue appValue2 = (Length.LengthValue)input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == -1) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        // Here dbValue1 is -1 and appValue1 is not, so the length is always written.
        if (appValue1 != dbValue1) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("CRYPTO_LENGTH", object.getObjectType().getObjectType()), appValue1);
      }

      }else if(anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS)) {
      //Special case for Attributes where the Entity create is supported. 
      output = CryptoParametersEntity.getInstance().create(uuid, (Parameters) input);
      
      }else if(anAttrType.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK)) {
          UsageSet dbValue1 = null;
          UsageSet appValue1 = null;
        UsageMask dbValue = object.getUsageMask();
        if (dbValue != null) {
            UsageMaskValue dbValue2 = (UsageMaskValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        // Any non-null stored UsageSet refuses the add; only null counts as absent.
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        UsageMaskValue appValue2 = (UsageMask.UsageMaskValue)input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("CRYPTO_USAGE", object.getObjectType().getObjectType()), appValue1.toString());
      }

      }else if(anAttrType.equals(Attribute.Types.CUSTOMSERVER) ||
              anAttrType.equals(Attribute.Types.CUSTOMCLIENT)) {
      //Special case for Attributes where the Entity create is supported. 
      output = CustomAttributeEntity.getInstance().create(uuid, (Custom) input);
      
      }else if (anAttrType.equals(Attribute.Types.DEACTIVATION_DATE)) {
          // Deactivation date is added only when absent.
          Date dbValue1 = null;
          Date appValue1 = null;
        Deactivation dbValue = object.getDeactivation();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("DEACTIVATION_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.DESTROY_DATE)) {
          // Destroy date is added only when absent and written to DESTROYDATE.
          Date dbValue1 = null;
          Date appValue1 = null;
        Destroy dbValue = object.getDestroy();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("DESTROYDATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.DIGEST)) {
      //Special case for Attributes where the Entity create is supported. 
      output = DigestEntity.getInstance().create(uuid, (Digest) input);
      
      }else if(anAttrType.equals(Attribute.Types.LEASE_TIME)) {
          int dbValue1 = -1;
          int appValue1 = -1;
        LeaseTime dbValue = object.getLeaseTime();
        if (dbValue != null) {
            LeaseTimeValue dbValue2 = (LeaseTime.LeaseTimeValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        // Lease time uses -1 as absent, like length.
        if (dbValue1 != -1) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        LeaseTimeValue appValue2 = (LeaseTime.LeaseTimeValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == -1 ) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (appValue1 != dbValue1) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("LEASE_TIME", object.getObjectType().getObjectType()), appValue1);
      }

      }else if(anAttrType.equals(Attribute.Types.LINK)) {
      //Special case for Attributes where the Entity create is supported. 
      output = LinkEntity.getInstance().create(uuid, (Link) input);
      
      }else if(anAttrType.equals(Attribute.Types.NAME)) {
      //Special case for Attributes where the Entity create is supported. 
      output = ObjectNameEntity.getInstance().create(uuid, (Name) input);
      
      }else if(anAttrType.equals(Attribute.Types.OBJECT_GROUP)) {
      //Special case for Attributes where the Entity create is supported. 
      output = ObjectGroupEntity.getInstance().create(uuid, (ObjectGroup) input);
      
      }else if (anAttrType.equals(Attribute.Types.OPERATION_POLICY_NAME)) {
          // Operation policy name is added only when none is stored.
          String dbValue1 = null;
          String appValue1 = null;
        OperationPolicyName dbValue = object.getOperationPolicyName();
        if (dbValue != null) {
            OperationPolicyNameValue dbValue2 = (OperationPolicyNameValue)dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getValue();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        OperationPolicyNameValue appValue2 = (OperationPolicyName.OperationPolicyNameValue)input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getValue();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("OPERATIONAL_POLICY", object.getObjectType().getObjectType()), appValue1);
      }

      }else if (anAttrType.equals(Attribute.Types.PROCESS_START_DATE)) {
          // Process start date is added only when absent.
          Date dbValue1 = null;
          Date appValue1 = null;
        ProcessStart dbValue = object.getProcessStart();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("PROCESS_START_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.PROTECT_STOP_DATE)) {
          // Protect stop date is added only when absent.
          Date dbValue1 = null;
          Date appValue1 = null;
        ProtectStop dbValue = object.getProtectStop();
        if (dbValue != null) {
            AttributeDateValue dbValue2 = (AttributeDateValue) dbValue.getValue();
            if (dbValue2 != null) {
                dbValue1 = dbValue2.getDate();
            }
        }
        if (dbValue1 != null) {
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
        }

        //verify existing attribute values. Only perform an update if there is a change.
        AttributeDateValue appValue2 = (AttributeDate.AttributeDateValue) input.getValue();
        if (appValue2 != null) {
            appValue1 = appValue2.getDate();
        }
        if (appValue1 == null) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        
        if (!appValue1.equals(dbValue1)) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("PROTECT_STOP_DATE", object.getObjectType().getObjectType()), new Timestamp(appValue1.getTime()));
      }

      }else if (anAttrType.equals(Attribute.Types.REVOCATION_REASON)) {
          // Revocation reason has no presence check up front; its message and its code are added
          // separately. If the input has neither, it is reported as not supplied.
          int dbValue1 = -1;
          String dbValue2 = null;
          int appValue1 = -1;
          String appValue2 = null;
        RevocationReason dbValue = object.getRevokeReason();
        if (dbValue != null) {
            RevocationReasonValue dbValue3 = (RevocationReasonValue)dbValue.getValue();
            if (dbValue3 != null) {
                dbValue1 = dbValue3.getReasonCode();
                dbValue2 = dbValue3.getRevocationMessage();
            }
        }

        //verify existing attribute values. Only perform an update if there is a change.
        RevocationReasonValue appValue = (RevocationReason.RevocationReasonValue)input.getValue();
        if (appValue != null) {
            appValue1 = appValue.getReasonCode();
            appValue2 = appValue.getRevocationMessage();
        }
        if (appValue2 == null && appValue1 == -1) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
        // The message is added only when none is stored. A stored message refuses the add even
        // when the new value has no message. For example, a stored message with code -1 plus a new
        // code 3 and no message fails here, before the code is looked at.
        if (dbValue2 == null && appValue2 != null) {
            //verify existing parameters and initialize if null
            if (objectParameters == null) {
                objectParameters = new NamedParameters();
            }
            objectParameters.addParam(ColumnMapper.getColumnName("REVOKE_REASON_MESSAGE", object.getObjectType().getObjectType()), appValue2);
        }else if (dbValue2 != null){
              TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
      }
      // The code is checked apart from the message. It is added only when no code is stored. A
      // stored code is refused even if the new value carries no code. A stored -1 with a new -1
      // writes nothing and throws nothing.
      if (dbValue1 == -1 && appValue1 != -1) {
              //verify existing parameters and initialize if null
              if (objectParameters == null) {
                  objectParameters = new NamedParameters();
              }
              objectParameters.addParam(ColumnMapper.getColumnName("REVOKE_REASON_CODE", object.getObjectType().getObjectType()), appValue1);
      }else if (dbValue1 != -1){
              TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
      }

     }else if (anAttrType.equals(Attribute.Types.USAGE_LIMITS)) {
          // Usage limits are added part by part, like the revocation reason.
          Long dbValue1 = null;
          Long dbValue2 = null;
          int dbValue3 = -1;
          Long appValue1 = null;
          Long appValue2 = null;
          int appValue3 = -1;
        UsageLimits dbValue = object.getUsageLimits();
        if (dbValue != null) {
            UsageLimitsValue dbValue4 = (UsageLimitsValue)dbValue.getValue();
            if (dbValue4 != null) {
                dbValue1 = dbValue4.getCurrent();
                dbValue2 = dbValue4.getTotal();
                dbValue3 = dbValue4.getType().ordinal();
            }
        }

        //verify existing attribute values. Only perform an update if there is a change.
        UsageLimitsValue appValue = (UsageLimits.UsageLimitsValue)input.getValue();
        if (appValue != null) {
            appValue1 = appValue.getCurrent();
            appValue2 = appValue.getTotal();
            appValue3 = appValue.getType().ordinal();
        }
        if (appValue1 == null && appValue2 == null && appValue3 == -1) {
              TklmDataStoreException attrNotSuppliedEx = createAttributeNotSuppliedException(object, anAttrType.getName(), methodName);
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, attrNotSuppliedEx.getMessage());
              throw attrNotSuppliedEx;
        }
      // A stored current count refuses the add even when the input has no count.
      if (dbValue1 == null && appValue1 != null) {
            //verify existing parameters and initialize if null
            if (objectParameters == null) {
                objectParameters = new NamedParameters();
            }
            //If we get here, there is no existing actual value.
            objectParameters.addParam(ColumnMapper.getColumnName("USAGE_VALUE", object.getObjectType().getObjectType()), BigDecimal.valueOf(appValue1));
    }else if (dbValue1 != null){
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
    }
      // The total follows the same rule: added when none is stored, refused when one is.
      if (dbValue2 == null && appValue2 != null) {
              //verify existing parameters and initialize if null
              if (objectParameters == null) {
                  objectParameters = new NamedParameters();
              }
              //If we get here, there is no existing actual value.
              objectParameters.addParam(ColumnMapper.getColumnName("USAGE_TOTAL", object.getObjectType().getObjectType()), BigDecimal.valueOf(appValue2));
      }else if (dbValue2 != null){
              TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
              debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
              throw cannotAddEx;
      }
      // A stored usage-limits value has a type ordinal of 0 or more. So whenever the object
      // already holds such a value, this branch refuses the add, even after the first two parts
      // were accepted, and the columns gathered above are never written.
      if (dbValue3 == -1 && appValue3 != -1) {
          //verify existing parameters and initialize if null
          if (objectParameters == null) {
              objectParameters = new NamedParameters();
          }
          //If we get here, there is no existing actual value.
          objectParameters.addParam(ColumnMapper.getColumnName("USAGE_LIMIT_TYPE", object.getObjectType().getObjectType()), appValue3);
      }else if (dbValue3 != -1){
            TklmDataStoreException cannotAddEx = createCannotAddValueException(object, anAttrType.getName());
            debug.trace("klmstoreapi", CLASS_NAME, entryMethodName, cannotAddEx.getMessage());
            throw cannotAddEx;
    }

      }

    // Same tail as in modifyAttribute, run only when a column was gathered.
    if (objectParameters != null) {
        NamedParameters likeParams = new NamedParameters();
        likeParams.addParam(ColumnMapper.getColumnName("UUID", object.getObjectType().getObjectType()), object.getUUID());

        //Update the last changed date value to now.
        Timestamp now = new Timestamp(new Date().getTime());
        objectParameters.addParam("LAST_CHANGED_DATE", now);

        new Update().execute(
              TableSchemaInfo.getTableName(type),
              null,
          objectParameters,
              likeParams);
    }
        
    debug.exit("klmstoreapi", CLASS_NAME, entryMethodName);
    // For entity-backed attributes this is the attribute that create returned; for the rest it is
    // the input.
    return output;
  }

  /**
   * Fill-ins are the UUID, the best name found and the attribute name, in that order.
   */
  private TklmDataStoreException createCannotAddValueException(KMIPObject object, String attrName) {
      String objName = null;
      objName = tryRealHardToFindANameForThisObject(object);
      
      Object[] msgFillIns = {object.getUUID(), objName, attrName};
      TklmDataStoreException cannotAddEx = new PreexistingAttributeException(CTGKM0918E, msgFillIns);
      return cannotAddEx;
  }
  
  /**
   * The index is null for single-valued attributes and on several multi-valued not-found paths;
   * the method name shows which public method failed.
   */
  private TklmDataStoreException createCannotFindInstanceException(Integer domainIndex, KMIPObject object, String attrName, String methodName) {
      TklmDataStoreException cannotFindEx = new AttributeInstanceNotFoundException(domainIndex, object.getUUID(), 
            tryRealHardToFindANameForThisObject(object), attrName, methodName);
     return cannotFindEx;
    }
    
  /**
   * The fill-in order starts with the method name, then UUID, name and attribute name. This
   * differs from the other factories, so the message text has to match this order.
   */
  private TklmDataStoreException createAttributeNotSuppliedException(KMIPObject object, String attrName, String methodName) {
      Object[] msgFillIns = {methodName, object.getUUID(), tryRealHardToFindANameForThisObject(object), attrName};
      TklmDataStoreException attrNotSuppliedEx = new AttributeNotSuppliedException(CTGKM0925E, msgFillIns);
      return attrNotSuppliedEx;
  }
  
  /**
   * A plain TklmDataStoreException, not a subtype, so a caller that catches only the specific
   * exception types will not catch it.
   */
  private TklmDataStoreException createInvalidNewValueException(KMIPObject object, String attrName) {
      Object[] msgFillIns = {object.getUUID(), tryRealHardToFindANameForThisObject(object), attrName};
      TklmDataStoreException invalidNewValueEx = new TklmDataStoreException(CTGKM0921E, msgFillIns);
      return invalidNewValueEx;
  }

  /**
   * Returns the object's first name or, for a KLMManagedCryptoObjectBase with no first name, its
   * alias. Returns null when neither exists or the object is null. Used only to make error
   * messages readable.
   */
  private String tryRealHardToFindANameForThisObject(KMIPObject object) {
      String objName = null;
      if(object != null) {
        objName = object.getFirstName();
          // The alias fallback applies only to objects of that base class; any other KMIPObject
          // without a first name yields null.
          if(objName == null && object instanceof KLMManagedCryptoObjectBase) {
              KLMManagedCryptoObjectBase kmco = (KLMManagedCryptoObjectBase)object;
              objName = kmco.getAlias();
          }
      }
      return objName;
  }
}
