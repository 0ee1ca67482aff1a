/*
 * Copies KMIP object attributes between relational rows and KMIPObject instances, in both
 * directions. On the read side, appendSinglevaluedAttributes(ResultSet, ...) fills one object from
 * the current row, and appendMultivaluedAttributes then loads the multi-valued attributes through
 * per-kind search and entity singletons keyed by the object's UUID. On the write side,
 * appendSinglevaluedAttributes(NamedParameters, ...) turns present attributes into named column
 * parameters, and the create, update and delete methods pass multi-valued attributes to the same
 * entity singletons. Column names are never hard-coded: each attribute keyword is resolved
 * together with the object type through KmipEntityInterface.ColumnMapper, so one keyword can map
 * to different columns for certificates, keys and other types. Both single-valued methods treat -1
 * as the "no value" placeholder, so values written by one are read back in the same form by the
 * other.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.server.api.kmip.StateHelper;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/*
 * This class contains operations shared by KMIP entities.
 */
public class KmipEntityUtils {
	
	/**
	 * Class name passed to every debug entry, trace and exit call and to the SQL exception
	 * handler, so log lines from both single-valued methods share one source tag.
	 */
	private static final String CLASS_NAME = KmipEntityUtils.class.getName();
	/**
	 * Shared debug logger, fetched once for the class and used by the read methods for entry, exit
	 * and trace output.
	 */
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Message key for the data store exception thrown when a stored usage value is not a string of
	 * 0 and 1 characters; the bad string and the object's UUID go in as message arguments.
	 */
	private static final String CTGKM0924E = "CTGKM0924E";

	/* 
	 * Appends all single valued attributes for a KMIP Object, given a colNameSet.
	 * Column names are resolved per object type through the column mapper.
	 * @param rs a ResultSet that is positioned at the row containing the kmip object to be added to 
	 * @param kmipObject - a KMIPObject to append to
	 * @param colNameSet is a set of column names that is used to determine if a table contains the column names of interest 
	 */
	public static void appendSinglevaluedAttributes(ResultSet rs, KMIPObject kmipObject, Set<String> colNameSet) throws TklmDataStoreException{
		// Reads each attribute only if its mapped column is in colNameSet, so one method serves
		// tables that hold different subsets of the columns. Values are wrapped in attribute
		// objects and set on kmipObject in place; nothing is returned.
		debug.entry("klmstoreapi", CLASS_NAME, 
				"appendSinglevaluedAttributes(ResultSet rs, KMIPObject kmipObject, Set<String> colNameSet)", new Object[] { rs, kmipObject, colNameSet });
		
		// A null ResultSet leaves the object untouched.
		if (rs == null) 
			return;

		// A null object type is still passed to the column mapper, so the mapper decides which
		// column name applies to an object without an ObjectType attribute.
		ObjectType.ObjectTypes objectType = null;
		if(kmipObject.getObjectType() != null){
			objectType = kmipObject.getObjectType().getObjectType();
		}
		String objectTypeVal = "";
	
		//fetch UUID first
		objectTypeVal = "UUID";
		// The UUID is read before everything else, in its own try block, so a failure here is
		// swallowed and the other columns are still read. It also has to come first because the
		// usage-mask error below puts the UUID in its message.
		String colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
		if(colNameSet.contains(colName)){
			try {
				kmipObject.setUUID(rs.getString(colName));
			} catch (SQLException ignore) {
			}
		}
		
		// Single valued object attributes
		try {						
			objectTypeVal = "ALGORITHM";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if (colNameSet.contains(colName)) {
				// A SQL NULL column sets nothing, so any attribute already on the object is kept.
				String key = rs.getString(colName);
				if (key != null)
					kmipObject.setAlgorithm(new Algorithm(key));
			}
			objectTypeVal = "CRYPTO_LENGTH";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if (colNameSet.contains(colName)) {
				// The column is read as an Object and cast to Integer, so the driver must return
				// an Integer for it. A stored -1 is the placeholder for no length and is skipped.
				Object len = rs.getObject(colName);
				if (len != null) {
					int intValue = ((Integer)len).intValue();
					if (intValue != -1) {
						kmipObject.setLength(new Length(intValue));
					}
				}
			}
			objectTypeVal = "DIGITAL_SIGNATURE_ALGORITHM";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if (colNameSet.contains(colName)) {
				String digitalSignatureAlgorithm = rs.getString(colName);
				debug.trace("klmstoreapi", CLASS_NAME, "appendSinglevaluedAttributes(ResultSet rs, KMIPObject kmipObject, Set<String> colNameSet)",
						digitalSignatureAlgorithm);
				if (digitalSignatureAlgorithm != null) {
					// The column holds the signature algorithm as decimal text. It is parsed with
					// Integer.parseInt, so non-numeric text raises NumberFormatException, which
					// this method's SQLException handler does not catch.
					kmipObject.setDigitalSignatureAlgorithm( new DigitalSignatureAlgorithm( new DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue(Integer.parseInt(digitalSignatureAlgorithm)) ) );
				}
			}
			objectTypeVal = "CERTIFICATE_LENGTH";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if (colNameSet.contains(colName)) {
				Object len = rs.getObject(colName);
				if (len != null) {
					int intValue = ((Integer)len).intValue();
					if (intValue != -1) {
						kmipObject.setCertificateLength(new CertificateLength(intValue));
					}
				}
			}
			objectTypeVal = "CONTACT_INFO";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)) {
				String key = rs.getString(colName);
				if (key != null) {
					kmipObject.setContactInformation(new ContactInformation(key) );
				}
			}
			objectTypeVal = "OPERATIONAL_POLICY";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if (colNameSet.contains(colName)) {
				String key = rs.getString(colName);
				if (key != null)
					kmipObject.setOperationPolicyName(new OperationPolicyName(key) );
			}
			objectTypeVal = "CRYPTO_USAGE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				String asBitString = rs.getString(colName);
				if (asBitString != null) {
					// Any character other than 0 or 1 stops the whole read with CTGKM0924E.
					// Attributes already set on the object stay set.
					if (!validateBitString(asBitString)) {
						Object[] objs = {asBitString, kmipObject.getUUID()};
						throw new TklmDataStoreException(CTGKM0924E, objs);
					}
					// UsageSet turns the checked bit string into an int mask. A result of -1
					// leaves the usage mask unset.
					UsageSet bitSet = new UsageSet(asBitString);
					int usageValue = bitSet.getAsInt();
					if (usageValue != -1) {
						kmipObject.setUsageMask(new UsageMask(
								new UsageMask.UsageMaskValue(usageValue)));
					}
				}
			}
			objectTypeVal = "REVOKE_REASON_CODE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				// The revocation reason is built from two columns. Whichever column is read first
				// creates the RevocationReason, and the second one updates the same value object.
				// For example, code 1 then message "key lost" gives RevocationReason(1, "key
				// lost").
				Object value = rs.getObject(colName);
				if (value != null) {
					RevocationReason r = (RevocationReason)kmipObject.getRevokeReason();
					if (r == null) {
						int intValue = ((Integer)value).intValue();
						if (intValue != -1) {
							// If the stored code is -1 and no reason exists yet, r stays null and
							// the setter below is passed null.
							r = new RevocationReason(intValue, null);
						}
					} else {
						((RevocationReason.RevocationReasonValue)r.getValue()).setReasonCode(((Integer)value).intValue());
					}
					kmipObject.setRevokeReason(r);
				}
			}
			objectTypeVal = "REVOKE_REASON_MESSAGE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				String value = rs.getString(colName);
				if (value != null) {
					RevocationReason r = (RevocationReason)kmipObject.getRevokeReason();
					if (r == null) {
						// A message without a prior reason creates one with code -1, the same
						// placeholder the write path skips when storing the code.
						r = new RevocationReason(-1, value);
					} else {
						((RevocationReason.RevocationReasonValue)r.getValue()).setRevocationMessage(value);
					}
					kmipObject.setRevokeReason(r);
				}
			}
			objectTypeVal = "USAGE_TOTAL";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				// Usage limits come from three columns: total, current and type, read in that
				// order. The first non-null column creates a UsageLimits of type BYTE, with -1 in
				// the half not yet read, and later columns update it. For example, total 100,
				// current 40 and type 2 end as type values()[2], total 100, current 40.
				BigDecimal value = rs.getBigDecimal(colName);
				if (value != null) {
					UsageLimits ul = kmipObject.getUsageLimits();
					if (ul == null) {
						// longValue() drops any fractional part of the stored decimal.
						ul = new UsageLimits(UsageLimits.Type.BYTE, Long.valueOf(value.longValue()), Long.valueOf(-1));
					}else {
						((UsageLimits.UsageLimitsValue)ul.getValue()).setTotal(value.longValue());
					}
					kmipObject.setUsageLimits(ul);
				}
			}
			objectTypeVal = "USAGE_VALUE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				BigDecimal value = rs.getBigDecimal(colName);
				if (value != null) {
					UsageLimits ul = kmipObject.getUsageLimits();
					if (ul == null) {
						ul = new UsageLimits(UsageLimits.Type.BYTE, Long.valueOf(-1), Long.valueOf(value.longValue()));
					}else {
						((UsageLimits.UsageLimitsValue)ul.getValue()).setCurrent(value.longValue());
					}
					kmipObject.setUsageLimits(ul);
				}
			}
			objectTypeVal = "USAGE_LIMIT_TYPE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Object value = rs.getObject(colName);
				if (value != null) {
					int intValue = ((Integer)value).intValue();
					if (intValue != -1) {
						UsageLimits ul = kmipObject.getUsageLimits();
						if (ul == null) {
							// The stored number is used directly as an index into
							// UsageLimits.Type.values(), the same ordinal the write path stores.
							ul = new UsageLimits(UsageLimits.Type.values()[intValue], Long.valueOf(-1), Long.valueOf(-1));
						}
						((UsageLimits.UsageLimitsValue)ul.getValue()).setType(UsageLimits.Type.values()[intValue]);
						kmipObject.setUsageLimits(ul);
					}
				}
			}
			objectTypeVal = "LEASE_TIME";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				// The lease time uses the same Integer cast and -1 placeholder as the length
				// columns.
				Object value = rs.getObject(colName);
				if (value != null) {
					int intValue = ((Integer)value).intValue();
					if (intValue != -1) {
						kmipObject.setLeaseTime( new LeaseTime( intValue ));
					}
				}
			}
			/* ---------------------------------
			 * Dates
			 */
			objectTypeVal = "ACTIVATIONDATE";
			// Each date column is copied as is into its date attribute. A SQL NULL leaves that
			// date unset, and the state computed at the end of this method sees only the dates
			// that were found.
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setActivation(new Activation(timestamp) );
				}
			}
			objectTypeVal = "ARCHIVE_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setArchive(new Archive(timestamp) );
				}
			}
			objectTypeVal = "COMPROMISEDATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setCompromise(new Compromise(timestamp) );
				}
			}
			objectTypeVal = "INITIAL_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setInitial(new Initial(timestamp) );
				}
			}
			objectTypeVal = "DESTROYDATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setDestroy(new Destroy(timestamp) );
				}
			}
			objectTypeVal = "DEACTIVATION_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setDeactivation(new Deactivation(timestamp) );
				}
			}
			objectTypeVal = "LAST_CHANGED_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setLastChanged(new LastChanged(timestamp) );
				}
			}
			objectTypeVal = "COMPROMISE_OCCURRENCE_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setCompromiseOccurrence(new CompromiseOccurrence(timestamp) );
				}
			}
			objectTypeVal = "PROCESS_START_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setProcessStart(new ProcessStart(timestamp) );
				}
			}
			objectTypeVal = "PROTECT_STOP_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setProtectStop(new ProtectStop(timestamp) );
				}
			}
			objectTypeVal = "ORIGINAL_CREATION_DATE";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Timestamp timestamp = rs.getTimestamp(colName);
				if (timestamp != null) {
					kmipObject.setOriginalCreation(new OriginalCreation(timestamp) );
				}
			}
			objectTypeVal = "SUBJECTNAME";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				// Every object type gets a Subject with an empty alternative-name list. For
				// certificates it is replaced further down, and the alternative names come later
				// from appendMultivaluedAttributes.
				String subject = rs.getString(colName);
				if (subject != null) {
					Subject.SubjectValue sv = new Subject.SubjectValue(subject, new ArrayList<String>(0));
					kmipObject.setSubject(new Subject(sv));
				}		
			}
			
			// Certificate only data
			if (kmipObject instanceof KLMCertificate) {
		    	// Certificate type, issuer, serial number and the pending flag apply only to
		    	// certificates. The pending column further down is read only for keys.
		    	KLMCertificate certificate = (KLMCertificate)kmipObject;
		    	objectTypeVal = "CERTIFICATE_TYPE";
		    	colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
		    	if(colNameSet.contains(colName)){
					Object type = rs.getObject(colName);
					if (type != null) {
						int intValue = ((Integer)type).intValue();
						if (intValue != -1) {
							// The stored number is passed to Type.TypeValue unchanged; -1 means no
							// type.
							certificate.setCertificateType(new Type(new Type.TypeValue(intValue)));
						}
					}
				}
		    	objectTypeVal = "ISSUERNAME";
		    	colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
		    	if(colNameSet.contains(colName)){
					String name = rs.getString(colName);
					if(name != null) {
						// The issuer name is stored with a null serial number. The serial column
						// just below fills it in, so this column must be read before that one.
						certificate.setIssuer(new Issuer(new Issuer.IssuerValue(name, null)));
					}
				}
		    	objectTypeVal = "SERIALNUMBER";
		    	colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
		    	if(colNameSet.contains(colName)){
					String serial = rs.getString(colName);
					if(serial != null) {
				        // The serial keeps any issuer name already set. For example, issuer
				        // "CN=CA" and serial "5" give Issuer("CN=CA", "5"). A serial alone gives
				        // Issuer(null, "5").
				        Issuer issuer = certificate.getIssuer();
				        Issuer inm = null;
				        if (issuer == null) {
				        	inm = new Issuer(new Issuer.IssuerValue(null, serial));
				        } else {
				        	String i = ((Issuer.IssuerValue)issuer.getValue()).getIssuer();
				        	inm = new Issuer(new Issuer.IssuerValue(i, serial));
				        }
				      	certificate.setIssuer(inm);
					}
				}
		    	// For certificates this replaces the Subject set above from the same column. The DN is the same,
		    	// but the alternative-name list is null rather than empty.
		    	objectTypeVal = "SUBJECTNAME";
		    	colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
		    	if(colNameSet.contains(colName)){
					String name = rs.getString(colName);
					if(name != null) {
						certificate.setSubject(new Subject(new Subject.SubjectValue(name, (String[])null)));
					}
				}
		    	// A certificate with a unique identifier is marked pending only when neither
		    	// issuer column produced an Issuer; a serial number alone is enough to clear
		    	// pending.
		    	if (certificate.getUniqueIdentifier() != null) {
		    		if (certificate.getIssuer() == null) {
		    			certificate.setPending(true);
		       		} else {
		       			certificate.setPending(false);
		       		}
		    	}
		    } else if (kmipObject instanceof KLMKey) {
		    	KLMKey key = (KLMKey)kmipObject;
		    	objectTypeVal = "PENDING";
		    	colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
		    	if(colNameSet.contains(colName)){
					Object pending = rs.getObject(colName);
					if (pending != null) {
						// Only a stored 1 sets pending. NULL, which the write path stores for a
						// non-pending key, and any other value leave the key's flag as it already
						// was.
						if (((Integer)pending).intValue() == 1) {
							key.setPending(true);
						}
					}
				}
			}
			objectTypeVal = "FORMAT";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				Object index = rs.getObject(colName);
				if (index != null) {
					int intValue = ((Integer)index).intValue();
					// The stored ordinal is checked against the size of KeyFormat, so an
					// out-of-range number such as 99 is silently ignored instead of failing.
					if ((intValue >= 0) && (intValue < KeyFormat.values().length)) {
						kmipObject.setKeyFormat(KeyFormat.values()[intValue]);
					}
				}
			}
			objectTypeVal = "OWNER";
			colName = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			if(colNameSet.contains(colName)){
				// Unlike the other columns, owner is copied even when NULL, so a NULL column
				// clears any owner already on the object.
				String owner = rs.getString(colName);

				kmipObject.setOwner(owner);
			}
			// the computed state is only set when it isn't 'unused'
				int currentState = StateHelper.getState(kmipObject, new Date()).ordinal();
				// StateHelper works from the activation, deactivation, compromise and other dates
				// set above and from the current time, so this step must stay after all date
				// reads.
				if(currentState != StateType.UNUSED.ordinal()){
					kmipObject.setState(
							new State(new State.StateValue(currentState)));
				}
		
		} catch (SQLException e) {
			// Any SQLException from a column read ends reading at that column and goes to the
			// shared handler. Attributes read before it remain on the object.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, 
					"appendSinglevaluedAttributes(ResultSet rs, KMIPObject kmipObject, Set<String> colNameSet)", e);
		} finally {
			// The exit trace runs in finally, so it is logged with the partly filled object even
			// when reading stops early.
			debug.exit("klmstoreapi", CLASS_NAME, 
					"appendSinglevaluedAttributes(ResultSet rs, KMIPObject kmipObject, Set<String> colNameSet)", new Object[] {kmipObject});	
		}	
	}
	
	/* 
	 * Appends all single valued attributes for a KMIP Object, given a named parameter for every property present in the object. 
	 * Column names are resolved per object type through the column mapper.
	 * @param parameters - The set of named parameters to append new attribute column values for creating row entries(s) for a KMIP object
	 * @param kmipObject - a KMIPObject to append to
	 */
	public static void appendSinglevaluedAttributes(NamedParameters parameters, KMIPObject kmipObject) throws TklmDataStoreException{
		
		// Holds the attribute keyword last passed to the column mapper. Each present attribute
		// adds one parameter named by its mapped column, and an absent attribute adds none.
		String objectTypeVal = "";
		ObjectType.ObjectTypes objectType = null; 
		if(kmipObject.getObjectType() != null){
			objectType = kmipObject.getObjectType().getObjectType();
		}
		
		// A value is added only when both the attribute and its value object are present.
		Algorithm valAlgorithm = kmipObject.getAlgorithm2();
		if (valAlgorithm != null) {
			Algorithm.AlgorithmValue v = (Algorithm.AlgorithmValue)valAlgorithm.getValue();
			if (v != null) {
				objectTypeVal = "ALGORITHM";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), v.getValue());
			}
		}
		Length valCryptographicLength = kmipObject.getLength2();
		if (valCryptographicLength != null) {
			Length.LengthValue v = ((Length.LengthValue)valCryptographicLength.getValue());
			if (v != null) {
				objectTypeVal = "CRYPTO_LENGTH";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), v.getValue());
			}			
		}
		if (kmipObject instanceof KLMCertificate) {
			// The signature algorithm is stored as its int value, which the read path parses back
			// from the column text.
			DigitalSignatureAlgorithm valDigitalSignatureAlgorithm = kmipObject.getDigitalSignatureAlgorithm2();
			if (valDigitalSignatureAlgorithm != null) {
				DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue v = (DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue)valDigitalSignatureAlgorithm.getValue();
				if (v != null) {
					objectTypeVal = "DIGITAL_SIGNATURE_ALGORITHM";
					parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), v.getIntValue());
				}			
			}
		}
		if (kmipObject instanceof KLMCertificate) {
			// Certificate length, like the signature algorithm, is written only for certificates.
			CertificateLength valCertificateLength = kmipObject.getCertificateLength2();
			if (valCertificateLength != null) {
				CertificateLength.CertificateLengthValue v = (CertificateLength.CertificateLengthValue)valCertificateLength.getValue();
				if (v != null) {
					objectTypeVal = "CERTIFICATE_LENGTH";
					parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), v.getValue());
				}			
			}
		}
		ContactInformation valContactInformation = kmipObject.getContactInformation();

		if (valContactInformation != null) {
			// The value object is read without a null check, so a ContactInformation here must
			// carry a value.
			ContactInformation.ContactInformationValue v = (ContactInformation.ContactInformationValue)valContactInformation.getValue();   
			String value = v.getInfo();
			if (value != null) {
				objectTypeVal = "CONTACT_INFO";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), value);
			}
		}
		
		OperationPolicyName valOperationPolicyName = kmipObject.getOperationPolicyName();
		if (valOperationPolicyName != null) {
			OperationPolicyName.OperationPolicyNameValue v = (OperationPolicyName.OperationPolicyNameValue)valOperationPolicyName.getValue();   
			String policyName = v.getValue();
			if (policyName != null) {
				objectTypeVal = "OPERATIONAL_POLICY";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), policyName);
			}
		}
		
		UsageMask valUsageMask = kmipObject.getUsageMask();
		if (valUsageMask != null) {
			UsageMask.UsageMaskValue v = (UsageMask.UsageMaskValue)valUsageMask.getValue();
			// The read path accepts only a string of 0 and 1 characters in this column, so this
			// string form has to match that for the row to be readable again.
			String usage = v.getValue().toString();
			if (usage != null) {
				objectTypeVal = "CRYPTO_USAGE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), usage);
			}
		}
		
		RevocationReason valRevokeReason = kmipObject.getRevokeReason();
		if (valRevokeReason != null) {
			// A code of -1 is the placeholder the read path uses when only a message was stored,
			// so it is not written. The message is written independently.
			int revokeCode = ((RevocationReason.RevocationReasonValue)valRevokeReason.getValue()).getReasonCode();
			if (revokeCode != -1) {
				objectTypeVal = "REVOKE_REASON_CODE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), revokeCode);
			}
			String message = ((RevocationReason.RevocationReasonValue)valRevokeReason.getValue()).getRevocationMessage();
			if (message != null) {
				objectTypeVal = "REVOKE_REASON_MESSAGE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), message);
			}
		}
		
		UsageLimits valUsageLimits = kmipObject.getUsageLimits();
		if (valUsageLimits != null) {
			// Total and current are written separately, so a UsageLimits that was created from
			// only one column on read writes only that column back.
			Long valLong = ((UsageLimits.UsageLimitsValue)valUsageLimits.getValue()).getTotal();
			if ((valLong != null) && (valLong != Long.valueOf(-1))) {
				objectTypeVal = "USAGE_TOTAL";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), BigDecimal.valueOf(valLong));
			}
			valLong = ((UsageLimits.UsageLimitsValue)valUsageLimits.getValue()).getCurrent();
			if ((valLong != null) && (valLong != Long.valueOf(-1))) {
				objectTypeVal = "USAGE_VALUE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), BigDecimal.valueOf(valLong));
			}
			// The type is stored by ordinal, the same index the read path uses with
			// UsageLimits.Type.values().
			int typeIndex = ((UsageLimits.UsageLimitsValue)valUsageLimits.getValue()).getType().ordinal();
			
			if (typeIndex != -1) {
				objectTypeVal = "USAGE_LIMIT_TYPE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), typeIndex);
			}
		}
		
		LeaseTime valLeaseTime = kmipObject.getLeaseTime();
		if (valLeaseTime != null) {
			// A lease time of -1 is the read-side placeholder and is not written.
			int invalLeaseTime = ((LeaseTime.LeaseTimeValue)valLeaseTime.getValue()).getValue();
			if (invalLeaseTime != -1) {
				objectTypeVal = "LEASE_TIME";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), invalLeaseTime);
			}
		}
		
		// a UUID parameter marks a record that is being created
		boolean bNewRecord = parameters.contains(KmipEntityInterface.ColumnMapper.getColumnName("UUID", objectType));
		
		// A new record always gets INITIAL_DATE. When the object has no Initial, the current time
		// is used and also set on the object, so the compromise-occurrence and last-changed steps
		// below see the same instant.
		if (bNewRecord) {
			Initial valInitial = kmipObject.getInitial();
			Timestamp tsInitial = null;
			if (valInitial == null) {
				tsInitial = new Timestamp(new Date().getTime());
				kmipObject.setInitial(new Initial(tsInitial));
			} else {
				tsInitial = new Timestamp(((AttributeDate.AttributeDateValue)valInitial.getValue()).getDate().getTime());
			}
			objectTypeVal = "INITIAL_DATE";
			parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsInitial);
		}
		
		Deactivation valDeactivation = kmipObject.getDeactivation();
		if (valDeactivation != null) {
			// Each date attribute is converted from its AttributeDateValue Date to a SQL Timestamp
			// with the same millisecond value.
			Timestamp tsDeactivation = new Timestamp(((AttributeDate.AttributeDateValue)valDeactivation.getValue()).getDate().getTime());
			if (tsDeactivation != null) {
				objectTypeVal = "DEACTIVATION_DATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsDeactivation);
			}
		}
		
		Activation valActivation = kmipObject.getActivation();
		if (valActivation != null) {
			Timestamp tsActivation = new Timestamp(((AttributeDate.AttributeDateValue)valActivation.getValue()).getDate().getTime());
			if (tsActivation != null) {
				objectTypeVal = "ACTIVATIONDATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsActivation);
			}
		}
		
		Compromise valCompromise = kmipObject.getCompromise();
		if (valCompromise != null) {
			Timestamp tsCompromise = new Timestamp(((AttributeDate.AttributeDateValue)valCompromise.getValue()).getDate().getTime());
			if (tsCompromise != null) {
				objectTypeVal = "COMPROMISEDATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsCompromise);
			}
			
			// When a compromise date is set but no occurrence date, the occurrence column is
			// filled with the object's Initial date. For a new record that is the object itself.
			// Otherwise the stored object is looked up by UUID, so this relies on a record already
			// existing for that UUID.
			if (kmipObject.getCompromiseOccurrence() == null) {
				Timestamp tsInitial = null;
				KMIPObject kmipObj;
				if (bNewRecord) {
					kmipObj = kmipObject;
				} else {
					String uuid = kmipObject.getUUID();
		    		kmipObj = KmipEntitySearch.getInstance().getObject(uuid);
				}
				tsInitial = new Timestamp(((AttributeDate.AttributeDateValue)kmipObj.getInitial().getValue()).getDate().getTime());
				objectTypeVal = "COMPROMISE_OCCURRENCE_DATE";
	    		 // The occurrence is added only as a parameter and not set on the object, so the
	    		 // occurrence block below finds none and does not add the column a second time.
	    		 parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsInitial);
			}
		}
		
		Archive valArchive = kmipObject.getArchive();
		if (valArchive != null) {
			Timestamp tsArchive = new Timestamp(((AttributeDate.AttributeDateValue)valArchive.getValue()).getDate().getTime());
			if (tsArchive != null) {
				objectTypeVal = "ARCHIVE_DATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsArchive);
			}
		}
		
		Destroy valDestroy = kmipObject.getDestroy();
		if (valDestroy != null) {
			Timestamp tsDestroy = new Timestamp(((AttributeDate.AttributeDateValue)valDestroy.getValue()).getDate().getTime());
			if (tsDestroy != null) {
				objectTypeVal = "DESTROYDATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsDestroy);
			}
		}
		
		CompromiseOccurrence valCompromiseOccurrence = kmipObject.getCompromiseOccurrence();
		if (valCompromiseOccurrence != null) {
			// An explicit occurrence date is written as given. The compromise block above adds
			// this column only when none is present, so the two never both add it.
			Timestamp tsCompromiseOccurrence = new Timestamp(((AttributeDate.AttributeDateValue)valCompromiseOccurrence.getValue()).getDate().getTime());
			if (tsCompromiseOccurrence != null) {
				objectTypeVal = "COMPROMISE_OCCURRENCE_DATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsCompromiseOccurrence);
			}
		}
		
		ProcessStart valProcessStart = kmipObject.getProcessStart();
		if (valProcessStart != null) {
			Timestamp tsProcessStart = new Timestamp(((AttributeDate.AttributeDateValue)valProcessStart.getValue()).getDate().getTime());
			if (tsProcessStart != null) {
				objectTypeVal = "PROCESS_START_DATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsProcessStart);
			}
		}
		
		ProtectStop valProtectStop = kmipObject.getProtectStop();
		if (valProtectStop != null) {
			Timestamp tsProtectStop = new Timestamp(((AttributeDate.AttributeDateValue)valProtectStop.getValue()).getDate().getTime());
			if (tsProtectStop != null) {
				objectTypeVal = "PROTECT_STOP_DATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsProtectStop);
			}
		}
		
		OriginalCreation valOriginalCreation = kmipObject.getOriginalCreation();
		if (valOriginalCreation != null) {
			Timestamp tsOriginalCreation = new Timestamp(((AttributeDate.AttributeDateValue)valOriginalCreation.getValue()).getDate().getTime());
			if (tsOriginalCreation != null) {
				objectTypeVal = "ORIGINAL_CREATION_DATE";
				parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), tsOriginalCreation);
			}
		}

	    
		 // Only keys get the TYPE column, holding the name of the object type constant rather than
		 // its ordinal.
		 if (kmipObject instanceof KLMKey) {
			ObjectType t = kmipObject.getObjectType();
			if (t != null) {
				ObjectType.ObjectTypeValue value = (ObjectType.ObjectTypeValue)t.getValue();
				if (value != null) {
					String type = value.getType().name();
					objectTypeVal = "TYPE";
					parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), type);
				}
			}
	    }
		 
		 if (kmipObject instanceof KLMCertificate) {
			 Issuer issuer = kmipObject.getIssuer();
		        if (issuer != null) {
			        Issuer.IssuerValue s = (Issuer.IssuerValue)issuer.getValue();
			        if (s != null) {
			        	objectTypeVal = "ISSUERNAME";
			        	// Issuer name and serial number are both added whenever an issuer value
			        	// exists, even when one of them is null. These are the two columns the
			        	// read path merges back into one Issuer.
			        	parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), s.getIssuer());
			        	objectTypeVal = "SERIALNUMBER";
			        	parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), s.getSerialNumber());
			        }
			      }
				 Subject subject = kmipObject.getSubject();
			        if (subject != null) {
			        	Subject.SubjectValue s = (Subject.SubjectValue)subject.getValue();
			        	if (s != null) {
			        		objectTypeVal = "SUBJECTNAME";
			        		// Only the subject DN goes into this row; the alternative names are
			        		// written through CertSubjectAltNameEntity in
			        		// createMultivaluedAttributes.
			        		parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), s.getSubjectDN());
			        	}
			        }
				 Type certType = kmipObject.getCertificateType();
			        if (certType != null) {
			        	Type.TypeValue s = (Type.TypeValue)certType.getValue();
			        	if (s != null) {
			        		objectTypeVal = "CERTIFICATE_TYPE";
			        		// The certificate type is stored as its number, which the read path
			        		// wraps back into a Type.
			        		parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), s.getValue());
			        	}
			        }
		 }
	    if (kmipObject instanceof KLMKey) {
	            // Pending 1 writes 1 and pending 0 writes SQL NULL; any other value adds no
	            // parameter. The read path treats only 1 as pending.
	            int pending = ((KLMKey)kmipObject).getPending();
	            objectTypeVal = "PENDING";
	        	String column = KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
				if (pending == 1) {
	            parameters.addParam(column, 1);
	        } else if (pending == 0) {
	          parameters.addNullParam(column);
	            }
	        }
		
		if (kmipObject instanceof KLMKey || kmipObject instanceof SecretData) {
			KeyFormat format = kmipObject.getKeyFormat();
        	// Keys and secret data store the format ordinal, checked against the KeyFormat size on
        	// read.
        	if (format != null) {
        		objectTypeVal = "FORMAT";
        		parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), format.ordinal());
        	}
		}
		
		String owner = kmipObject.getOwner();
		if (owner != null) {
			objectTypeVal = "OWNER";
			KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType);
			// Owner is added under the literal name OWNER, not the mapped column name.
			parameters.addParam("OWNER", owner);	
		}

		if (parameters == null || parameters.size() <= 0)
			return;
		
		// For a new record LastChanged is set to the Initial date, and otherwise to now. A new
		// record without an Initial got one above, so the two columns share one
		// instant. This is skipped when no parameter was added.
		Timestamp lastChanged = null;
		Initial dob = kmipObject.getInitial();
		if(bNewRecord && dob != null){
			lastChanged = new Timestamp( ((AttributeDate.AttributeDateValue)dob.getValue()).getDate().getTime());
		}else{
			lastChanged = new Timestamp(new Date().getTime());
		}
		// The object's LastChanged is updated in memory as well, so the caller holds the same
		// instant that is written to the column.
		kmipObject.setLastChanged(new LastChanged( lastChanged ));
		
		objectTypeVal = "LAST_CHANGED_DATE";
		parameters.addParam(KmipEntityInterface.ColumnMapper.getColumnName(objectTypeVal, objectType), lastChanged);	

	}
	
	/*
	 * Deletes the multivalued KMIP attributes stored for the given KMIP object,
	 * for every attribute kind the object holds
	 */
	public static void deleteMultivaluedAttributes(KMIPObject kmipObject)throws TklmDataStoreException{
		
		 // For each multi-valued attribute kind present on the object, every stored row of that
		 // kind for the UUID is deleted. Kinds that are null on the object are left in storage.
		 String uuid = kmipObject.getUUID();
		    if (kmipObject.getAlternativeNames() != null) {
		      AlternativeNameEntity.getInstance().deleteByUuid(uuid);
		    }
		    if (kmipObject.getApplicationSpecificInformation() != null) {
		      ApplicationSpecificInformationEntity.getInstance().deleteByUuid(uuid);
		    }
		    if (kmipObject.getObjectGroups() != null) {
		      ObjectGroupEntity.getInstance().deleteByUuid(uuid);
		    }
		    if (kmipObject.getCustoms() != null) {
		      CustomAttributeEntity.getInstance().deleteByUuid(uuid);
		    }
		    if (kmipObject.getNames() != null) {
		      ObjectNameEntity.getInstance().deleteByUuid(uuid);
		    }
		    if (kmipObject.getParameters() != null) {
		      CryptoParametersEntity.getInstance().deleteByUuid(uuid);
		    }
		    if (kmipObject.getDigest() != null) {
		      DigestEntity.getInstance().deleteByUuid(uuid);
		    }
		    if (kmipObject.getLink() != null) {
		      LinkEntity.getInstance().deleteByUuid(uuid);
		    }
		 
		
	}
	
	/* Creates all multivalued KMIP attributes for a given input KMIP object uuid
	 * The entity classes perform the actual DB operations
 */

	
	public static void createMultivaluedAttributes(KMIPObject kmipObject) throws TklmDataStoreException{

		  // Each present attribute is handed to its entity's create method together with the UUID.
		  // The UUID should be set before this is called, since every row is keyed by it.
		  String uuid = kmipObject.getUUID();
		    AlternativeName aname = kmipObject.getAlternativeNames();
		    if (aname != null) {
		      AlternativeNameEntity.getInstance().create(uuid, aname);
		    }
		    ApplicationSpecificInformation asi = kmipObject.getApplicationSpecificInformation();
		    if (asi != null) {
		      ApplicationSpecificInformationEntity.getInstance().create(uuid, asi);
		    }
		    Parameters p = kmipObject.getParameters();
		    if (p != null) {
		      CryptoParametersEntity.getInstance().create(uuid, p);
		    }
		    // Customs are a raw Map whose values are cast to Custom, and one create call is made
		    // per map value.
		    Map c = kmipObject.getCustoms();
		    if (c != null)
		      for (Custom cobj : (Collection<Custom>)c.values()) {
		        CustomAttributeEntity.getInstance().create(uuid, cobj);
		      }
		    Digest d = kmipObject.getDigest();
		    if (d != null) {
		      DigestEntity.getInstance().create(uuid, d);
		    }
		    Link l = kmipObject.getLink();
		    if (l != null) {
		      LinkEntity.getInstance().create(uuid, l);
		    }
		    Name n = kmipObject.getNames();
		    if (n != null) {
		      ObjectNameEntity.getInstance().create(uuid, n);
		    }
		    ObjectGroup og = kmipObject.getObjectGroups();
		    if (og != null) {
		      ObjectGroupEntity.getInstance().create(uuid, og);
		    }
		    if (kmipObject instanceof KLMCertificate) {
		      // For certificates the Subject goes to the subject-alternative-name entity, which
		      // pairs with the DN column written by the single-valued write path.
		      Subject sub = kmipObject.getSubject();
		      if (sub != null) {
		        CertSubjectAltNameEntity.getInstance().create(uuid, sub);
		      }
		    }

	}
	
	
	/* Updates all multivalued KMIP attributes for a given input KMIP object uuid,
	 * modifying the stored attribute when present and adding it otherwise
 */
	public static void updateMultivaluedAttributes(KMIPObject kmipObject) throws TklmDataStoreException{
		    // Without a UUID nothing is updated.
		    String uuid = kmipObject.getUUID();
		    if (uuid == null) {
		      return;
		    }
		    // The stored object is loaded once. For each attribute kind present on the input,
		    // modify is used if the stored object already has that kind, otherwise add. Kinds
		    // absent on the input are left unchanged.
		    KMIPObject existingObj = KmipEntitySearch.getInstance().getObject(uuid);
		    AlternativeName aname = kmipObject.getAlternativeNames();
		    if (aname != null) {
		      if (existingObj.getAlternativeNames() != null) {
		        KmipAttributeModify.getInstance().modifyAttribute(existingObj, aname);
		      } else {
		        KmipAttributeModify.getInstance().addAttribute(existingObj, aname);
		      }
		    }
		    ApplicationSpecificInformation asi = kmipObject.getApplicationSpecificInformation();
		    if (asi != null) {
		      if (existingObj.getApplicationSpecificInformation() != null) {
		        KmipAttributeModify.getInstance().modifyAttribute(existingObj, asi);
		      } else {
		        KmipAttributeModify.getInstance().addAttribute(existingObj, asi);
		      }
		    }
		    Parameters p = kmipObject.getParameters();
		    if (p != null) {
		      if (existingObj.getParameters() != null) {
		        KmipAttributeModify.getInstance().modifyAttribute(existingObj, p);
		      } else {
		        KmipAttributeModify.getInstance().addAttribute(existingObj, p);
		      }
		    }
		    // Customs are matched one by one by attribute name. A name the stored object lacks is
		    // added, and an existing one is modified.
		    Map<String, Custom> cs = kmipObject.getCustoms();
		    if (cs != null) {
		      Map<String, Custom> existingCustoms = existingObj.getCustoms();
		      for (Custom c : cs.values()) {
		        if (existingCustoms != null && existingCustoms.get(c.getAttributeName()) != null) {
		          KmipAttributeModify.getInstance().modifyAttribute(existingObj, c);
		        } else {
		          KmipAttributeModify.getInstance().addAttribute(existingObj, c);
		        }
		      }
		    }
		    Digest d = kmipObject.getDigest();
		    if (d != null) {
		      if (existingObj.getDigest() != null) {
		        KmipAttributeModify.getInstance().modifyAttribute(existingObj, d);
		      } else {
		        KmipAttributeModify.getInstance().addAttribute(existingObj, d);
		      }
		    }
		    Link l = kmipObject.getLink();
		    if (l != null) {
		      if (existingObj.getLink() != null) {
		        KmipAttributeModify.getInstance().modifyAttribute(existingObj, l);
		      } else {
		        KmipAttributeModify.getInstance().addAttribute(existingObj, l);
		      }
		    }
		    Name n = kmipObject.getNames();
		    if (n != null) {
		      if (existingObj.getNames() != null) {
		        KmipAttributeModify.getInstance().modifyAttribute(existingObj, n);
		      } else {
		        KmipAttributeModify.getInstance().addAttribute(existingObj, n);
		      }
		    }
		    ObjectGroup og = kmipObject.getObjectGroups();
		    if (og != null) {
		      if (existingObj.getObjectGroups() != null) {
		        KmipAttributeModify.getInstance().modifyAttribute(existingObj, og);
		      } else {
		        KmipAttributeModify.getInstance().addAttribute(existingObj, og);
		      }
		    }
		    if (kmipObject instanceof KLMCertificate) {
		      Subject subname = kmipObject.getSubject();
		      if (subname != null) {
		        if (existingObj.getSubject() != null) {
		          KmipAttributeModify.getInstance().modifyAttribute(existingObj, subname);
		        } else {
		          KmipAttributeModify.getInstance().addAttribute(existingObj, subname);
		        }
		      }
		    }

	}
	
	public static void updateMultivaluedAttributes(KMIPObject existingObj, KMIPObject kmipObject) throws TklmDataStoreException{
	    // This does the same work as the single-argument form but uses the caller's existingObj
	    // instead of a lookup. The choice between modify and add depends on it, so existingObj has
	    // to reflect what is stored for this UUID.
	    String uuid = kmipObject.getUUID();
	    if (uuid == null) {
	      return;
	    }
	    AlternativeName aname = kmipObject.getAlternativeNames();
	    if (aname != null) {
	      if (existingObj.getAlternativeNames() != null) {
	        KmipAttributeModify.getInstance().modifyAttribute(existingObj, aname);
	      } else {
	        KmipAttributeModify.getInstance().addAttribute(existingObj, aname);
	      }
	    }
	    ApplicationSpecificInformation asi = kmipObject.getApplicationSpecificInformation();
	    if (asi != null) {
	      if (existingObj.getApplicationSpecificInformation() != null) {
	        KmipAttributeModify.getInstance().modifyAttribute(existingObj, asi);
	      } else {
	        KmipAttributeModify.getInstance().addAttribute(existingObj, asi);
	      }
	    }
	    Parameters p = kmipObject.getParameters();
	    if (p != null) {
	      if (existingObj.getParameters() != null) {
	        KmipAttributeModify.getInstance().modifyAttribute(existingObj, p);
	      } else {
	        KmipAttributeModify.getInstance().addAttribute(existingObj, p);
	      }
	    }
	    Map<String, Custom> cs = kmipObject.getCustoms();
	    if (cs != null) {
	      Map<String, Custom> existingCustoms = existingObj.getCustoms();
	      for (Custom c : cs.values()) {
	        if (existingCustoms != null && existingCustoms.get(c.getAttributeName()) != null) {
	          KmipAttributeModify.getInstance().modifyAttribute(existingObj, c);
	        } else {
	          KmipAttributeModify.getInstance().addAttribute(existingObj, c);
	        }
	      }
	    }
	    Digest d = kmipObject.getDigest();
	    if (d != null) {
	      if (existingObj.getDigest() != null) {
	        KmipAttributeModify.getInstance().modifyAttribute(existingObj, d);
	      } else {
	        KmipAttributeModify.getInstance().addAttribute(existingObj, d);
	      }
	    }
	    Link l = kmipObject.getLink();
	    if (l != null) {
	      if (existingObj.getLink() != null) {
	        KmipAttributeModify.getInstance().modifyAttribute(existingObj, l);
	      } else {
	        KmipAttributeModify.getInstance().addAttribute(existingObj, l);
	      }
	    }
	    Name n = kmipObject.getNames();
	    if (n != null) {
	      if (existingObj.getNames() != null) {
	        KmipAttributeModify.getInstance().modifyAttribute(existingObj, n);
	      } else {
	        KmipAttributeModify.getInstance().addAttribute(existingObj, n);
	      }
	    }
	    ObjectGroup og = kmipObject.getObjectGroups();
	    if (og != null) {
	      if (existingObj.getObjectGroups() != null) {
	        KmipAttributeModify.getInstance().modifyAttribute(existingObj, og);
	      } else {
	        KmipAttributeModify.getInstance().addAttribute(existingObj, og);
	      }
	    }
	    if (kmipObject instanceof KLMCertificate) {
	      Subject subname = kmipObject.getSubject();
	      if (subname != null) {
	        if (existingObj.getSubject() != null) {
	          KmipAttributeModify.getInstance().modifyAttribute(existingObj, subname);
	        } else {
	          KmipAttributeModify.getInstance().addAttribute(existingObj, subname);
	        }
	      }
	    }

}
	
	
	/*
	 * A helper method to append multi valued KMIP attribute members to the
	 * KMIPObject from database, looked up by the UUID of the object
	 */
	public static void appendMultivaluedAttributes(KMIPObject kmipObject) throws TklmDataStoreException{
	         // Fills the multi-valued attributes on an object whose UUID is already set, usually
	         // after the single-valued read. A null object or a null UUID returns with nothing
	         // loaded.
	         String methodName = "appendMultivaluedAttributes(KMIPObject)";
	         if (kmipObject == null) {
	                 return;
	         }  
	         String objectId = kmipObject.getUUID();
	         debug.trace("klmstoreapi", CLASS_NAME, methodName, kmipObject.toString());
	         //ID is the unique ID here
	         if (objectId == null) {
	                 return;
	         }

	         // Each lookup result is added only when non-null, so kinds with no stored rows leave
	         // the object's current value in place.
	         ObjectGroup objectGroup = ObjectGroupSearch.getInstance().lookup(objectId);
	         if(objectGroup != null)
	        	 kmipObject.addObjectGroup(objectGroup);
	         
	         ApplicationSpecificInformation applicationSpecificInformation = ApplicationSpecificInformationSearch.getInstance().lookup(objectId);
	         if(applicationSpecificInformation != null)
	        	 kmipObject.addApplicationSpecificInformation(applicationSpecificInformation);
	         
	         Parameters cryptoParameter = CryptoParametersSearch.getInstance().lookup(objectId);
	         if(cryptoParameter != null)
                 kmipObject.addParameters(cryptoParameter); 
             
	        	 // Every stored custom attribute is added. For managed crypto objects, three
	        	 // reserved custom names are also copied into the matching object flags.
	        	 for(Custom customAttribute : CustomAttributeSearch.getInstance().lookupAllBy(objectId)){
	        		 kmipObject.addCustom(customAttribute);
	        		 if(kmipObject instanceof KLMManagedCryptoObjectBase){
	        		        if(Attribute.Types.FRESH_SIMULATION.getName().equals(customAttribute.getAttributeName())){
	        		            KLMManagedCryptoObjectBase klmManagedCryptoObject = (KLMManagedCryptoObjectBase)kmipObject;
	        		            // Only the first value of the custom attribute is used, through
	        		            // its iterator.
	        		            IndexedAttributeValue cai = (IndexedAttributeValue)customAttribute.getIterator().next();
	        		            boolean isFreshValue = false;
	        		            String freshvalue =  ((Custom.CustomValue)cai.getAVI()).getValueAsString();
	        		            // The comparison ignores case, so "TRUE" sets fresh, while "yes"
	        		            // or any other text sets it false.
	        		            if("true".equalsIgnoreCase(freshvalue)){
	        		                isFreshValue = true;
	        		            }
	        		            klmManagedCryptoObject.setFresh(isFreshValue);
	        		            debug.trace("klmstoreapi", CLASS_NAME, methodName, "set Fresh to " + isFreshValue);
	        		        }else if(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName().equals(customAttribute.getAttributeName())){
	        		            KLMManagedCryptoObjectBase klmManagedCryptoObject = (KLMManagedCryptoObjectBase)kmipObject;
	        		            IndexedAttributeValue cai = (IndexedAttributeValue)customAttribute.getIterator().next();
	        		            boolean isKeyValuePresent = false;
	        		            String keyValuePresentValue = ((Custom.CustomValue)cai.getAVI()).getValueAsString();
	        		            if("true".equalsIgnoreCase(keyValuePresentValue)){
	        		                    isKeyValuePresent = true;
	        		            }
	        		            // The same "true" test as fresh, ignoring case, decides the
	        		            // key-value-present flag.
	        		            klmManagedCryptoObject.setKeyValuePresent(isKeyValuePresent);
	        		            debug.trace("klmstoreapi", CLASS_NAME, methodName, "set KeyValuePresent to " + isKeyValuePresent);
	        		        }else if(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName().equals(customAttribute.getAttributeName())){
	        		            KLMManagedCryptoObjectBase klmManagedCryptoObject = (KLMManagedCryptoObjectBase)kmipObject;
	        		            IndexedAttributeValue cai = (IndexedAttributeValue)customAttribute.getIterator().next();
	        		            String keyValueLocation = ((Custom.CustomValue)cai.getAVI()).getValueAsString();
	        		            // The location string is copied unchanged, including null.
	        		            klmManagedCryptoObject.setKeyValueLocation(keyValueLocation);
	        		            debug.trace("klmstoreapi", CLASS_NAME, methodName, "set KeyValueLocation to " + keyValueLocation);
	        		        } 
	        		    	}
	         }
	    
	         Digest digest = DigestEntity.getInstance().lookup(objectId);
	         if(digest != null)
                 kmipObject.addDigest(digest);
	         
	         Link link = LinkEntity.getInstance().lookup(objectId);
	         if(link != null)
                 kmipObject.addLink(link);
	         
	         Name name = ObjectNameEntity.getInstance().lookup(objectId);
	         if(name != null)
                 kmipObject.addName(name);
	         
	         AlternativeName alternativeName = AlternativeNameEntity.getInstance().lookup(objectId);
	         if(alternativeName != null)
                 kmipObject.addAlternativeName(alternativeName);           
	        
	         // Certificates merge two sources. The DN comes from the Subject already on the
	         // object, set by the single-valued read, and the alternative names come from
	         // CertSubjectAltNameEntity. The Subject is replaced only when that list is non-empty.
	         // For example, DN "CN=a" with names [x, y] gives Subject("CN=a", [x, y]).
	         if (kmipObject instanceof KLMCertificate) {
	                 Subject subName = CertSubjectAltNameEntity.getInstance().lookup(objectId);
	                    String subject = null;
	                    ArrayList<String> subjectAlternativeName = null;
                         if (subName != null) {
                                 Subject subjectDN = kmipObject.getSubject();
                                 if (subjectDN != null) {
                                         Subject.SubjectValue s = (Subject.SubjectValue)subjectDN.getValue();
                                     if (s != null) {
                                         subject = s.getSubjectDN();
                                     }
                                 }
                                 Subject.SubjectValue v = (Subject.SubjectValue)subName.getValue();
                                 if (v != null) {
                                         subjectAlternativeName = v.getSubjectANs();
                                         }
                                 if (subjectAlternativeName != null && subjectAlternativeName.size() > 0) {
                                         kmipObject.setSubject(
                                         new Subject(new Subject.SubjectValue(subject, subjectAlternativeName)));
                                                 }                            
                         }
	         }
	        
	}
	
	/**
	 * Picks an object type from the prefix of a stored string. For example, "CERTIFICATE_X" gives
	 * CERTIFICATE, "KEY_Y" gives SYMMETRIC_KEY, "K_TEMPLATE_Z" gives TEMPLATE, and anything else
	 * gives UNUSED. A null argument throws NullPointerException.
	 */
	public static ObjectType.ObjectTypes getObjectType(String objectType) {
 	   ObjectType.ObjectTypes result = ObjectType.ObjectTypes.UNUSED;
 	   // Prefixes are tested in this order. "K_SEC_DATA" and "K_TEMPLATE" do not start with "KEY",
 	   // so the order does not change any result among these four.
 	   if (objectType.startsWith("CERTIFICATE")) {
 	      result = ObjectType.ObjectTypes.CERTIFICATE;
 	   } else if (objectType.startsWith("KEY")) {
 	      result = ObjectType.ObjectTypes.SYMMETRIC_KEY;
 	   } else if (objectType.startsWith("K_SEC_DATA")) {
 	      result = ObjectType.ObjectTypes.SECRET_DATA;
 	   } else if  (objectType.startsWith("K_TEMPLATE")) {
 		  result =ObjectType.ObjectTypes.TEMPLATE;
 	   }
 	   
 	   return result;
 	}
	
	/*
	 * Validate 0 and 1 string 
	 */
	private static boolean validateBitString(String input) {
		// Returns true only if every character is 0 or 1. An empty string passes, because the loop
		// never runs. For example, "0110" is true and "01a1" is false.
		char []chars = input.toCharArray();
		for (int x=0; x<chars.length; x++) {
			char bit = chars[x];
			if (!(bit == '0' || bit == '1')) {
				return false;
			}
		}
		
		return true;
	}
}
