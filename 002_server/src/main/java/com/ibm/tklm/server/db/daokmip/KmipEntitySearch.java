/*
 * Runs KMIP object searches against the key store database. Search attributes are turned into a
 * KmipObjectLocateSQLBuilder, whose SQL text and positional parameter list are bound to a prepared
 * statement, and each returned UUID becomes a KMIPObject that carries only its UUID and owner.
 * Both locate variants share buildLocateQuery: the plain one runs the builder SQL as it is, while
 * the paged one first rewrites the text to exclude destroyed rows and to add device type, LIKE and
 * sort filters, then wraps it in a row-number window and also runs the unwindowed text to count
 * all matches. The other public methods route a UUID by its prefix to the key, certificate, secret
 * data or template entity, to read a whole object or selected attributes. The only mutable shared
 * state is the lazily created single instance, and each query method closes its statements in a
 * finally block.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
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
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.HashAlgorithmType;
import com.ibm.tklm.common.vobjects.kmip.enums.LinkType;
import com.ibm.tklm.common.vobjects.kmip.enums.ReasonCodeType;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.daokmip.KmipObjectLocateSQLBuilder.MatchType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Search facade with no per-call state; callers obtain it through getInstance because the
 * constructor is private.
 */
public class KmipEntitySearch  {

	/**
	 * Class name passed to every debug entry, exit and trace call and to the SQL exception
	 * handler.
	 */
	private static final String CLASS_NAME = KmipEntitySearch.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug(); 	
	/**
	 * Debug module name under which all trace output of this class is filed.
	 */
	private static final String MODULE = "klmstoreapi";
	
	/**
	 * Accepts a comma-separated list of column names, each starting with a letter or underscore
	 * and possibly dotted, each optionally followed by ASC or DESC in any letter case. For example
	 * "NAME_VALUE desc, T.UUID" matches, while "UUID)" or "1 ASC" do not. The paged locate appends
	 * the sort text to ORDER BY only after it passes this pattern.
	 */
	private static final Pattern SORT_COLUMNS = Pattern.compile(
			"[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?(\\s*,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:ASC|DESC))?)*");
	
	/**
	 * Created on the first call to getInstance and returned on every later call.
	 */
	private static KmipEntitySearch theInstance = null;
	
	private KmipEntitySearch() {
		
	}
	
	/**
	 * Creates the instance on first use and hands back that same object afterwards.
	 */
	public static KmipEntitySearch getInstance() {
		
		if (theInstance == null) {
			theInstance = new KmipEntitySearch();
		}
		return theInstance;
	}
	
	/**
	 * Runs an unpaged locate. The builder SQL may already end in a row limit derived from
	 * maxNumberToReturn; it is executed with its parameters, and each UUID row becomes a
	 * KMIPObject whose owner comes from a separate getOwner query. Returns null when the builder
	 * produced no parameters and an empty list when nothing matches. If an SQLException occurs,
	 * the default handler decides the outcome, and if it returns normally the method returns
	 * whatever locateResults holds at that point.
	 */
	public Collection<KMIPObject> locate(
			Attribute[] valueSearchCriteria, 
			Collection<Attribute[]> rangeSeachCriteria, int maxNumberToReturn) throws TklmDataStoreException {
		
		debug.entry(MODULE, CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)");
		Collection<KMIPObject> locateResults = null;
		
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
		try {
			// The builder carries both the SQL text and the ordered values its placeholders
			// expect, so the two are always used together from the same builder.
			KmipObjectLocateSQLBuilder sqlBuilder = buildLocateQuery(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn);
            String sql = sqlBuilder.getSQL();
            
            debug.trace(MODULE, CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)", sql);
            
            /*
             * If the SQL builder doesn't have any parameters at this point
             * in time that means that no criteria could be generated. In
             * such cases, there are no matches and null is returned.
             */
            if (sqlBuilder.getParameterList().size() == 0) {
            	return locateResults;
            }
            
            /*
             * Create and populate any parameters in the statement
             * that were generated in the SQL builder.
             */
            System.out.println ("SQL : "+sql);
            connection = ConnectionFactory.getInstance().getConnection(); 
            pstmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Values are bound from index 1 in list order, so the list order must match the order
            // of the question marks in sql.
            setParameters(pstmt, sqlBuilder.getParameterList());
            rs = pstmt.executeQuery( );
            
            /*
             * Build result collection and then return the locate list. 
             */
            locateResults = new ArrayList<KMIPObject>();    
            // One KMIPObject is built per row, with only UUID and owner filled in; the other
            // attributes are read later through getObject or getAttributes.
            while(rs.next()) {
            	String uuid = rs.getString("UUID");
            	KMIPObject object = new KMIPObject();
            	object.setUUID(uuid);
            	// Each row costs one extra owner query, run against the table that the UUID's
            	// object type selects.
            	object.setOwner(getOwner(uuid));
            	locateResults.add(object);
            }
		} catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)", sqle);
		} finally {
            // The statement reached through the result set is the same one held in pstmt, so it is
            // closed twice; JDBC treats a second close as a no-op. Close failures are swallowed so
            // they cannot replace an exception already in flight.
            if (rs != null) {
                try  {
                    rs.getStatement().close();
                    rs.close();
                } catch (SQLException e)  {
                }
            }
            if (pstmt != null) {
                try  {
                    pstmt.close();
                } catch (SQLException e)  {
                }
            }
		}
		
		debug.exit(MODULE, CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)");
		return locateResults;
	}
	
	/**
	 * Paged and filtered locate. offset and count are row-number bounds, not a start and a page
	 * size: offset 20 with count 30 returns rows 21 to 30. filters must be non-null because it is
	 * dereferenced on every path, and cntHolder receives the number of all matches regardless of
	 * the window. When sortcol is not null it must match SORT_COLUMNS, otherwise an SQLException
	 * is raised and handed to the default handler. Returns null when the builder produced no
	 * parameters.
	 */
	public Collection<KMIPObject> locate(
			Attribute[] valueSearchCriteria, 
			Collection<Attribute[]> rangeSeachCriteria, int maxNumberToReturn,int offset,int count,String sortcol,Map<String,String> filters,boolean needCount,
			CountHolder cntHolder) throws TklmDataStoreException {
		
		debug.entry(MODULE, CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)");
		Collection<KMIPObject> locateResults = null;
		
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        PreparedStatement countPstmt = null;
        ResultSet countRs = null;
        // Exclusive lower row number: the outer WHERE keeps only rows numbered above it.
        int startIndex = offset;
        // Inclusive upper row number, written into FETCH FIRST n ROWS ONLY on the inner query.
        int endIndex = count;
        // Holds the latest device type splice. It is shared by the certificate and key passes, so
        // the key pass starts from text the certificate pass may already have changed.
        String newSQL = "";
        // Number of rows in the unwindowed query, reported through cntHolder.
        int count1 = 0;
        // Set once the SQL is found to combine subqueries with INTERSECT or UNION, so the trailing
        // destroy date clause and the whole-query device type subquery are not appended later.
        boolean intersectFlag = false;
        
		try {
			// Same builder call as the plain locate; any row limit it appends is cut off below and
			// replaced by the paging window.
			KmipObjectLocateSQLBuilder sqlBuilder = buildLocateQuery(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn);
            String sql = sqlBuilder.getSQL();
            
            // When the builder's SQL has no FETCH, it is taken whole.
            // Everything from FETCH onward is cut off because the row limit is applied again by
            // the paging wrapper built below. The unlimited sql1 is also run on its own as the
            // count query.
            String sql1 = sql.indexOf("FETCH") >= 0 ? sql.substring(0,sql.indexOf("FETCH")) : sql;
            
            // Every INTERSECT is preceded by AND DESTROYDATE IS NULL, which extends the condition
            // of the subquery before it. For example "... WHERE X = ? INTERSECT SELECT UUID FROM B
            // WHERE Y = ?" becomes "... WHERE X = ?  AND DESTROYDATE IS NULL INTERSECT  SELECT
            // UUID FROM B WHERE Y = ?".
            if(sql1.contains("INTERSECT")){
            	sql1 = sql1.replace("INTERSECT", " AND DESTROYDATE IS NULL INTERSECT ");
            	intersectFlag = true;
            	// The device type filter applies only when the caller passed a DEVICE_TYPE_ID key;
            	// its value goes through deviceTypeIdValue before it is written into the SQL text.
            	if(!filters.isEmpty()){
                	if(filters.containsKey("DEVICE_TYPE_ID")){
                		if(sql1.contains("KMT_CERT")){
                    		// Scans forward one character at a time from the first KMT_CERT
                    		// reference for the first INTERSECT after it. It then splices a device
                    		// type subquery on the certificate string table just before that
                    		// operator. left stops one character short of the operator, which
                    		// drops the space the earlier replace put there. If no INTERSECT
                    		// follows the table name, nothing is spliced.
                    		int index = sql1.indexOf("KMT_CERT");
                    		while(index < sql1.length()){
                    			if(sql1.charAt(index)=='I'){
                    				// Nine is the length of INTERSECT; Math.min keeps the
                    				// substring inside the text when the candidate lies near its
                    				// end.
                    				String str = sql1.substring(index,Math.min(index+9, sql1.length()));
                    				System.out.println("STR : "+str);
                    				if(str.equals("INTERSECT")){
                    					String addString = " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = "+deviceTypeIdValue(filters)+" ";
                    					String left = sql1.substring(0,index-1);
                    					String right = sql1.substring(index,sql1.length());
                    					newSQL = left+addString+right;
                    					System.out.println("SQL 1 : "+newSQL);
                    					break;
                    				}
                    			}
                    			index++;
                    		}
                    	}
                		// Adopts the certificate splice so that the key pass searches the updated
                		// text.
                		if(!newSQL.isEmpty()){
                    		sql1 = newSQL;
                    	}
                    	if(sql1.contains("KMT_KEY")){
                    		// Same splice for the key string table, starting from the first
                    		// KMT_KEY reference. If the key pass finds nothing, newSQL still holds
                    		// the certificate result, which sql1 already equals.
                    		int index = sql1.indexOf("KMT_KEY");
                    		while(index < sql1.length()){
                    			if(sql1.charAt(index)=='I'){
                    				// Nine characters, the length of INTERSECT, bounded by the end
                    				// of the text.
                    				String str = sql1.substring(index,Math.min(index+9, sql1.length()));
                    				System.out.println("STR : "+str);
                    				if(str.equals("INTERSECT")){
                    					String addString = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = "+deviceTypeIdValue(filters)+" ";
                    					String left = sql1.substring(0,index-1);
                    					String right = sql1.substring(index,sql1.length());
                    					newSQL = left+addString+right;
                    					System.out.println("SQL 2: "+newSQL);
                    					break;
                    				}
                    			}
                    			index++;
                    		}
                    	}
                    	if(!newSQL.isEmpty()){
                    		sql1 = newSQL;
                    	}
                	}
                }
            	
            }
            
            // For UNION, the destroy date condition is placed before each space-delimited UNION,
            // and the device type subquery is spliced just before the first UNION that follows the
            // table reference. The splice uses INTERSECT, which standard SQL binds more tightly
            // than UNION, so it narrows the branch before it rather than the whole union: "A UNION
            // B" becomes "(A INTERSECT D) UNION B".
            if(sql1.contains("UNION")){
            	sql1 = sql1.replace(" UNION ", " AND DESTROYDATE IS NULL UNION ");
            	intersectFlag=true;
            	if(!filters.isEmpty()){
            		if(filters.containsKey("DEVICE_TYPE_ID")){
            			if(sql1.contains("KMT_CERT")){
            				int index = sql1.indexOf("KMT_CERT");
            				while(index < sql1.length()){
            					if(sql1.charAt(index)=='U'){
            						// Five is the length of UNION.
            						String str = sql1.substring(index,index+5);
            						System.out.println("STR : "+str);
            						if(str.equals("UNION")){
            							String addString = " INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = "+deviceTypeIdValue(filters)+" ";
            							// Stops one character short of UNION, dropping the space
            							// the earlier replace left there.
            							String left = sql1.substring(0,index-1);
            							String right = sql1.substring(index,sql1.length());
            							newSQL = left+addString+right;
            							System.out.println("SQL 3: "+newSQL);
            							break;
            						}
            					}
            					index++;
            				}
            			}
            			// Carries the certificate splice into the key pass, as in the INTERSECT
            			// case.
            			if(!newSQL.isEmpty()){
                    		sql1 = newSQL;
                    	}
            			if(sql1.contains("KMT_KEY")){
            				// Key table pass of the UNION splice, starting at the first KMT_KEY
            				// reference.
            				int index = sql1.indexOf("KMT_KEY");
            				while(index < sql1.length()){
            					if(sql1.charAt(index)=='U'){
            						String str = sql1.substring(index,index+5);
            						System.out.println("STR : "+str);
            						if(str.equals("UNION")){
            							String addString = " INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = "+deviceTypeIdValue(filters)+" ";
            							String left = sql1.substring(0,index-1);
            							String right = sql1.substring(index,sql1.length());
            							newSQL = left+addString+right;
            							System.out.println("SQL 4: "+newSQL);
            							break;
            						}
            					}
            					index++;
            				}
            			}
            			if(!newSQL.isEmpty()){
                    		sql1 = newSQL;
                    	}
            		}
            	}
            }
            
            // For a single query with no set operator and no KMT_KMIP_GLOBAL_NAMES reference, the
            // destroy date condition is appended at the very end, on the assumption that the text
            // ends in a condition AND can extend. The device type subquery is then intersected
            // with the whole query. With DEVICE_TYPE_ID "7", a key query ends "... AND DESTROYDATE
            // IS NULL INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = 7".
            if(intersectFlag==false && !sql1.contains("KMT_KMIP_GLOBAL_NAMES")){
            	sql1 = sql1+" AND DESTROYDATE IS NULL";
            	if(sql1.contains("KMT_KEY")){
            		if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")){
            			sql1 = sql1+" INTERSECT SELECT UUID FROM KMT_KEYSTR_RN WHERE DEVICE_TYPE_ID = "+deviceTypeIdValue(filters);
            		}
                }
                
                // A query touching both key and certificate tables receives both intersections,
                // one after the other.
                if(sql1.contains("KMT_CERT")){
                	if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")){
                		sql1 = sql1+" INTERSECT SELECT UUID FROM KMT_CERTSTR_RN WHERE DEVICE_TYPE_ID = "+deviceTypeIdValue(filters);
                	}
                }
            }
            
            
            // The mere presence of the UUID or NAME_VALUE key switches equality to LIKE; the
            // pattern itself is the builder's bound parameter, in which setParametersForFilter
            // turns each '*' into '%'. Only the exact texts "UUID = " and "NAME_VALUE = ", with
            // single spaces, are rewritten, and every occurrence of them is.
            if(!filters.isEmpty()){
            	if(filters.containsKey("UUID")){
            		if(sql1.contains("UUID =")){
            			sql1 = sql1.replace("UUID = ", " UUID LIKE ");
            		}
            		
            	}
            	if(filters.containsKey("NAME_VALUE")){
            		if(sql1.contains("NAME_VALUE =")){
            			sql1 = sql1.replace("NAME_VALUE = ", " NAME_VALUE LIKE ");
            		}
            	}
            }
            
            // The pattern is tested on the trimmed text, but the text is appended as given, where
            // extra spaces do not matter to SQL. ORDER BY is placed inside the inner query, ahead
            // of FETCH FIRST, so the window is cut from sorted rows, and the count query carries
            // the ordering as well.
            if(sortcol!=null){
            	if(!SORT_COLUMNS.matcher(sortcol.trim()).matches()){
            		throw new SQLException("Invalid sort column");
            	}
            	sql1 = sql1+" ORDER BY "+sortcol;
            }
            // Wraps the filtered query. The inner part keeps the first endIndex rows, ROWNUMBER()
            // OVER() numbers them from 1, and the outer WHERE drops the first startIndex. With
            // offset 10 and count 25 the result is rows 11 to 25, which is 15 rows. Both numbers
            // are concatenated as text, so the wrapper adds no placeholders and one parameter list
            // fits both this statement and the count statement.
            String pagingSql = "SELECT * FROM (SELECT ROWNUMBER() OVER() AS ROW_NUM, INNER_TABLE.* FROM("
                    + sql1
                    + "  FETCH FIRST "+String.valueOf(endIndex)+" ROWS ONLY) AS INNER_TABLE) AS OUTER_TABLE "
                    + "WHERE OUTER_TABLE.ROW_NUM > "+String.valueOf(startIndex);
            
            debug.trace(MODULE, CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)", sql1);
            
            /*
             * If the SQL builder doesn't have any parameters at this point
             * in time that means that no criteria could be generated. In
             * such cases, there are no matches and null is returned.
             */
            if (sqlBuilder.getParameterList().size() == 0) {
            	// Reached only after the sort check, so an invalid sort column is reported even
            	// for criteria that would have produced no query.
            	return locateResults;
            }
            
            /*
             * Create and populate any parameters in the statement
             * that were generated in the SQL builder.
             */
            
            
            connection = ConnectionFactory.getInstance().getConnection(); 
            pstmt = connection.prepareStatement(pagingSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The count statement runs sql1 itself, without the window, so it sees every matching
            // row.
            countPstmt = connection.prepareStatement(sql1, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            
            // Both statements receive the same values in the same order, because their
            // placeholders are identical.
            setParametersForFilter(pstmt, sqlBuilder.getParameterList());
            setParametersForFilter(countPstmt, sqlBuilder.getParameterList());
            
            // The page query runs before the count query, and both result sets stay open together
            // on the same connection.
            rs = pstmt.executeQuery( );
            countRs = countPstmt.executeQuery();
            
            /*
             * Build result collection and then return the locate list. 
             */
            locateResults = new ArrayList<KMIPObject>();    
            while(rs.next()) {
            	String uuid = rs.getString("UUID");
            	KMIPObject object = new KMIPObject();
            	object.setUUID(uuid);
            	object.setOwner(getOwner(uuid));
            	locateResults.add(object);
            }
            // The total is found by stepping through every row of the count result.
            while (countRs.next())
            {
                count1++;
            }
            
            // The total ignores offset and count: with 57 matches listed 10 at a time, every page
            // reports 57.
            cntHolder.setCount(count1);
		} catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)", sqle);
		} finally {
            if (rs != null) {
                try  {
                    rs.getStatement().close();
                    rs.close();
                } catch (SQLException e)  {
                }
            }
            // The count statement is closed through its result set and then again directly,
            // mirroring the page statement.
            if (countRs != null) {
                try  {
                    countRs.getStatement().close();
                    countRs.close();
                } catch (SQLException e)  {
                }
            }
            if (pstmt != null) {
                try  {
                    pstmt.close();
                } catch (SQLException e)  {
                }
            }
            if (countPstmt!= null) {
                try  {
                    countPstmt.close();
                } catch (SQLException e)  {
                }
            }
		}
		
		debug.exit(MODULE, CLASS_NAME, "locate(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn, offset, count, sortcol, filters, needCount, cntHolder)");
		return locateResults;
	}
	
	
	/**
	 * Looks up one object and returns all of its attributes, or only those whose type is in
	 * selectedAttributes when that set is non-null. The object type and the UUID prefix must
	 * agree, for example PRIVATE_KEY with a "KEY..." UUID or CERTIFICATE with "CERTIFICATE...".
	 * Any other pairing, an object that is not found, or an object without an attribute map yields
	 * null, and an empty selection yields an empty collection.
	 */
	public Collection<Attribute> getAttributes(ObjectType.ObjectTypes objectType, String uuid, Set<Attribute.Types> selectedAttributes) throws TklmDataStoreException {
		
		KMIPObject kmipObject = null;
		
		if (((objectType == ObjectType.ObjectTypes.SYMMETRIC_KEY) ||
				(objectType == ObjectType.ObjectTypes.PRIVATE_KEY) ||
				(objectType == ObjectType.ObjectTypes.PUBLIC_KEY)) && (uuid.startsWith("KEY"))) {
			kmipObject = KmipKeyEntity.getInstance().lookupByUuid(uuid);
		} else if ((objectType == ObjectType.ObjectTypes.CERTIFICATE) && (uuid.startsWith("CERTIFICATE"))) {
			kmipObject = KmipCertificateEntity.getInstance().lookupByUuid(uuid);
		} else if ((objectType == ObjectType.ObjectTypes.SECRET_DATA) && (uuid.startsWith("K_SEC_DATA"))) {
			kmipObject = KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
		} else if ((objectType == ObjectType.ObjectTypes.TEMPLATE) && (uuid.startsWith("K_TEMPLATE"))) {
			kmipObject = KmipTemplateEntity.getInstance().lookupByUuid(uuid);
		}
		
		if (kmipObject == null) {
			return null;
		}

		Map<Attribute.Types, Attribute> attributeMap = kmipObject.getAttributeMap();
		
		if (attributeMap == null) {
			return null;
		}
		
		// Capacity follows the selection size, or the map size when everything is wanted; selected
		// types the object lacks are simply absent from the result.
		Collection<Attribute> selectedSet = new ArrayList<Attribute>(selectedAttributes == null ? attributeMap.size() : selectedAttributes.size());
		for (Attribute attribute : attributeMap.values()) {
			if (selectedAttributes == null || selectedAttributes.contains(attribute.getType())) {
				selectedSet.add(attribute);
			}
		}

		return selectedSet;
	}
	
	/**
	 * Gets a kmip object that matches the identifier
	 * @param uuid The UUID of the object
	 * @return Kmip Object that has a UUID matching the input parameter.
	 * @throws TklmDataStoreException
	 */
	public KMIPObject getObject(String uuid) throws TklmDataStoreException{
		
		KMIPObject kmipObject = null;
		// Routes by UUID prefix alone. A UUID matching none of the four prefixes returns null
		// without any lookup, and a null uuid fails with NullPointerException at the first
		// startsWith.
		if (uuid.startsWith("KEY")) {
			kmipObject = KmipKeyEntity.getInstance().lookupByUuid(uuid);
		} else if ( uuid.startsWith("CERTIFICATE")) {
			kmipObject = KmipCertificateEntity.getInstance().lookupByUuid(uuid);
		} else if ( uuid.startsWith("K_SEC_DATA")) {
			kmipObject = KmipSecretDataEntity.getInstance().lookupByUuid(uuid);
		} else if ( uuid.startsWith("K_TEMPLATE")) {
			kmipObject = KmipTemplateEntity.getInstance().lookupByUuid(uuid);
		}
		
		return kmipObject;
	}
	
	/**
	 * Reads the OWNER column for one object. The table-specific SQL comes from the builder for the
	 * object type derived from the UUID, and the UUID is bound as its single parameter. Returns
	 * null when no row matches, uses only the first row if several do, and leaves SQL failures to
	 * the default handler.
	 */
	private String getOwner(String uuid) throws TklmDataStoreException {
       
		debug.entry(MODULE, CLASS_NAME, "getOwner(String uuid)", new Object[]{uuid});
		String owner = null;
		
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
		try {
            String sql = KmipObjectLocateSQLBuilder.getOwnerSQL(KmipEntityUtils.getObjectType(uuid));
            
            debug.trace(MODULE, CLASS_NAME, "getOwner(String uuid)", sql);
            
            
            /*
             * Create the statement and bind the UUID.
             */
            connection = ConnectionFactory.getInstance().getConnection(); 
            pstmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The owner SQL is expected to hold exactly one placeholder, for the UUID.
            pstmt.setString(1, uuid);
            rs = pstmt.executeQuery( );
            
            /*
             * Read the owner of the object. 
             */
            if(rs.next()) {
            	owner = rs.getString("OWNER");
            }
		} catch (SQLException sqle) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "getOwner(String uuid)", sqle);
		} finally {
            if (rs != null) {
                try  {
                    rs.getStatement().close();
                    rs.close();
                } catch (SQLException e)  {
                }
            }
            if (pstmt != null) {
                try  {
                    pstmt.close();
                } catch (SQLException e)  {
                }
            }
		}
		
		debug.exit(MODULE, CLASS_NAME, "getOwner(String uuid)");
		return owner;
	}
	/**
	 * Turns KMIP search attributes into builder calls. When both value and range criteria are
	 * absent, every object type is searched with only the row limit. Otherwise value criteria are
	 * grouped by type and applied in a fixed order, and a UNIQUE_IDENTIFIER criterion or a usable
	 * NAME criterion returns at once, so later value criteria and all range criteria are not
	 * applied. Range criteria come next, followed by the row limit when maxNumberToReturn is
	 * positive. An invalid range pair raises TklmDataStoreException with key CTGKM0922E.
	 */
	private static KmipObjectLocateSQLBuilder buildLocateQuery(
			Attribute[] valueSearchCriteria, 
			Collection<Attribute[]> rangeSeachCriteria, int maxNumberToReturn) throws TklmDataStoreException {
		
		debug.entry(MODULE, CLASS_NAME, "buildLocateQuery(Attribute[], Collection<Attribute[]>, " +
											"int)" + "(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)", 
											new Object[] {Attribute.toString(valueSearchCriteria), 
															Attribute.rangeToString(rangeSeachCriteria), 
															Integer.valueOf(maxNumberToReturn)});
		
		KmipObjectLocateSQLBuilder sqlBuilder = new KmipObjectLocateSQLBuilder();
		
		/*
		 * If the search criteria is null or empty then objects of all 
		 * possible object types should be included in the search.
		 */
		if ((valueSearchCriteria == null) || (valueSearchCriteria.length == 0))
		if ((rangeSeachCriteria == null) || (rangeSeachCriteria.size() == 0)) {
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.CERTIFICATE);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.SYMMETRIC_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.PRIVATE_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.PUBLIC_KEY);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.SECRET_DATA);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.TEMPLATE);
			sqlBuilder.addObjectTypeToSearch(ObjectType.ObjectTypes.OPAQUE_OBJECT);
			sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
			return sqlBuilder;
		}
		
		/*
		 * Capture the value attribute search criteria in a map. Use arrays
		 * to capture values instead of singular values.
		 */
		Map<Attribute.Types, Collection<Attribute>> valueAttributeMap = sortValueAttributes(valueSearchCriteria);
		
		if (valueAttributeMap.size() > 0) {
			
			
			Collection<Attribute> sortedValues = null;
			
			/*
			 * Some of the attributes that can be specified in the search criteria
			 * require a very specific matching algorithm where all attributes have
			 * to match exactly for the object to be returned. It doesn't make sense
			 * to build fancy SQL statements for these cases, just get the best possible
			 * search filters into the SQL statement to reduce the total number of
			 * records that need to be retrieved from the database.
			 */
			
			/*
			 * Object Type 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.OBJECT_TYPE);
			// All requested object types are recorded before the identifier and name shortcuts
			// below can return.
			if (sortedValues != null) {
				Iterator<Attribute> iterator = sortedValues.iterator();
				while (iterator.hasNext()) {
					Attribute attribute = iterator.next();
					ObjectType.ObjectTypeValue value = (ObjectType.ObjectTypeValue)((ObjectType)attribute).getValue();
					sqlBuilder.addObjectTypeToSearch(value.getType());
				}
			}
			
			/*
			 * Unique Identifier 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.UNIQUE_IDENTIFIER);
			if (sortedValues != null) {
				// All identifiers go into a single exact match. If the builder then holds any
				// criteria, the method returns early, so an identifier search ignores every
				// criterion checked after it.
				String[] values = new String[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					Attribute attribute = iterator.next();
					UniqueIdentifier.UniqueIdentifierValue value = (UniqueIdentifier.UniqueIdentifierValue)attribute.getValue();
					values[i++] = value.getValue();
				}
				sqlBuilder.appendUniqueIndentifierSQL(values, MatchType.EXACT);
				if (!sqlBuilder.isEmpty()) {
					if (maxNumberToReturn > 0) {
						sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
					}
					return sqlBuilder;
				}
			}
			
			/* 
			 * Object Name
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.NAME);
			if (sortedValues != null) {
				// Only the first Name attribute in the set is read; its indexed values supply the
				// name strings and types.
				Iterator<?> names = sortedValues.iterator().next().getIterator();  //It should be only one
				List<String> nameStrings = new ArrayList<String>();
				List<Integer> nameTypes = new ArrayList<Integer>();
				// Cleared by any entry whose type is missing or has ordinal 0, and set again by
				// any later non-blank name, so the outcome depends on entry order. For [("k1",
				// ordinal 1)] it ends true and the method returns. For [("k1", 1), ("k2", null)]
				// it ends false and the search goes on with the other criteria, the name SQL
				// having been appended already.
				boolean generatedValidQuery = false;
				while(names.hasNext()) {
					Name.NameValue nameValue = (Name.NameValue) ((IndexedAttributeValue) names.next()).getAVI();
					String name = nameValue.getName();
					nameStrings.add(name);
					if ((name != null) && (name.trim().length() > 0)) {
						generatedValidQuery = true;
					}
					Name.NameType type = nameValue.getType();
					Integer typeInt = null;
					if (type != null) {
						typeInt = Integer.valueOf(type.ordinal());
						// Types with ordinal 0 are not collected, so nameTypeValues can be shorter
						// than nameValues.
						if(typeInt.intValue() >= 1) {
							nameTypes.add(typeInt);
						} else {
							generatedValidQuery = false;
						}						
					} else {
						generatedValidQuery = false;
					}
					
				}
				String[] nameValues = new String[nameStrings.size()];
				Integer[] nameTypeValues = new Integer[nameTypes.size()];
				nameStrings.toArray(nameValues);
				nameTypes.toArray(nameTypeValues);
				sqlBuilder.appendObjectNameSQL(nameValues, nameTypeValues, MatchType.EXACT);
				if (generatedValidQuery) {
					if (maxNumberToReturn > 0) {
						sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
					}
					return sqlBuilder;
				}
			}
			
			/*
			 * Activation Date
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.ACTIVATION_DATE);
			if (sortedValues != null) {
				// Each date becomes a Timestamp with the same millisecond value and is matched
				// exactly; date ranges are handled in the range loop below.
				Timestamp[] dates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					dates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendActivationDateSQL(dates, MatchType.EXACT);
			}
			
			/*
			 * Application Specific Information
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION);
			if (sortedValues != null) {
				// Only the first ApplicationSpecificInformation attribute is read. Namespaces and
				// identifiers go into parallel arrays whose entry i comes from the same value.
				Iterator<?> appSpecificInfos = sortedValues.iterator().next().getIterator();
				List<String> namespaces = new ArrayList<String>();
				List<String> datas = new ArrayList<String>();
				while(appSpecificInfos.hasNext()) {
					ApplicationSpecificInformation.ApplicationSpecificInformationValue appSpecificValue = 
						(ApplicationSpecificInformation.ApplicationSpecificInformationValue) ((IndexedAttributeValue) appSpecificInfos.next()).getAVI();
					String namespace = appSpecificValue.getNamespace();
					String identifier = appSpecificValue.getIdentifier();
					datas.add(identifier);
					namespaces.add(namespace);
				}
				String[] namespaceValues = new String[namespaces.size()];
				String[] dataValues = new String[datas.size()];
				namespaces.toArray(namespaceValues);
				datas.toArray(dataValues);
				sqlBuilder.appendAppSpecificInfoSQL(namespaceValues, dataValues, MatchType.EXACT);
			}
			
			/*
			 * Archive Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.ARCHIVE_DATE);
			if (sortedValues != null) {
				Timestamp[] archiveDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					archiveDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendArchiveDateSQL(archiveDates, MatchType.EXACT);
			}
			
			/* 
			 * Certficate Issuer DN/SN 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CERTIFICATE_ISSUER);
			if (sortedValues != null) {
				// One issuer is used, with its DN and serial number passed as a matching pair;
				// issuer alternative names are added only when the list is non-empty.
				Attribute issuerAttr = sortedValues.iterator().next();  //It should be only one
				Issuer.IssuerValue iValue = (Issuer.IssuerValue)((Issuer)issuerAttr).getValue();
				String issuerDNString = iValue.getIssuer();
				String issuerSnString = iValue.getSerialNumber();
				sqlBuilder.appendCertificateIssuerSQL(new String[]{issuerDNString}, 
															new String[]{issuerSnString}, MatchType.EXACT);
				List<String> issuerAlternativeName = ((Issuer.IssuerValue)((Issuer)issuerAttr).getValue()).getIssuerANs();
				if(issuerAlternativeName !=null && issuerAlternativeName.size()>0) {
					String[] issuerANStrings = new String[issuerAlternativeName.size()];
					issuerAlternativeName.toArray(issuerANStrings);
					sqlBuilder.appendCertIssuerAltNameSQL(issuerANStrings, MatchType.EXACT);
				}
			}
			/*
			 * Certficate Subject DN 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CERTIFICATE_SUBJECT);
			if (sortedValues != null) {
				// One subject is used for its DN; subject alternative names are added only when
				// present.
				Attribute subjectAttr = sortedValues.iterator().next();  //It should be only one
				Subject.SubjectValue sValue = (Subject.SubjectValue)((Subject)subjectAttr).getValue();
				String subjectDNString = sValue.getSubjectDN();
				sqlBuilder.appendCertificateSubjectSQL(new String[]{subjectDNString}, MatchType.EXACT);
				List<String> subjectAlternativeName = ((Subject.SubjectValue)((Subject)subjectAttr).getValue()).getSubjectANs();
				if(subjectAlternativeName !=null && subjectAlternativeName.size()>0) {
					String[] subjectANStrings = new String[subjectAlternativeName.size()];
					subjectAlternativeName.toArray(subjectANStrings);
					sqlBuilder.appendCertSubjectAltNameSQL(subjectANStrings, MatchType.EXACT);
				}
			}
			/* 
			 * Certficate Type 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CERTIFICATE_TYPE);
			if (sortedValues != null) {
				// Every certificate type in the set becomes one candidate in a single exact match.
				Integer[] certTypes = new Integer[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					Type attribute = (Type)iterator.next();
					Type.TypeValue value = (Type.TypeValue)attribute.getValue();
					Integer type = value.getValue();
					certTypes[i++] = type;
				}
				sqlBuilder.appendCertificateTypeSQL(certTypes, MatchType.EXACT);
			}
			
			/*
			 * Compromise Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.COMPROMISE_DATE);
			if (sortedValues != null) {
				Timestamp[] compromiseDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					compromiseDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendCompromiseDateSQL(compromiseDates, MatchType.EXACT);
			}
			
			/*
			 * Compromise Occurrence Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.COMPROMISE_OCCURRENCE_DATE);
			if (sortedValues != null) {
				Timestamp[] compromiseOccurrenceDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					compromiseOccurrenceDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendCompromiseOccurrenceDateSQL(compromiseOccurrenceDates, MatchType.EXACT);
			}
			
			/*
			 * Contact Information 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CONTACT_INFORMATION);
			if (sortedValues != null) {
				// Every contact information string in the set becomes one exact candidate.
				String[] contactInfos = new String[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					ContactInformation attribute = (ContactInformation)iterator.next();
					ContactInformation.ContactInformationValue value = (ContactInformation.ContactInformationValue)attribute.getValue();
					String info = value.getInfo();
					contactInfos[i++] = info;
				}
				sqlBuilder.appendContactInfoSQL(contactInfos, MatchType.EXACT);
			}
			
			/*
			 * Cryptographic Algorithm 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM);
			if (sortedValues != null) {
				// Algorithms are matched by their string values.
				String[] algorithmStrings = new String[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					Algorithm attribute = (Algorithm)iterator.next();
					Algorithm.AlgorithmValue value = (Algorithm.AlgorithmValue)attribute.getValue();
					String info = value.getValue();
					algorithmStrings[i++] = info;					
				}
				sqlBuilder.appendCryptoAlgorithmSQL(algorithmStrings, MatchType.EXACT);
			}
			
			/*
			 * Cryptographic Length 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CRYPTOGRAPHIC_LENGTH);
			if (sortedValues != null) {
				// Lengths are matched as integers; a length range is handled separately in the
				// range loop.
				Integer[] lengths = new Integer[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					Length attribute = (Length)iterator.next();
					Length.LengthValue value = (Length.LengthValue)attribute.getValue();
					Integer length = value.getValue();
					lengths[i++] = length;
				}
				sqlBuilder.appendCryptoLengthSQL(lengths, MatchType.EXACT);
			}
			
			/*
			 * Digital Signature Algorithm 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM);			
			if (sortedValues != null) {
				// Signature algorithms are matched by their string codes.
				String[] algorithmCodes = new String[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					DigitalSignatureAlgorithm attribute = (DigitalSignatureAlgorithm)iterator.next();
					DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue value = 
						(DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue)attribute.getValue();
					String code = value.getValue();
					algorithmCodes[i++] = code;					
				}
				sqlBuilder.appendDigitalSignatureAlgorithmSQL(algorithmCodes, MatchType.EXACT);
			}
			/*
			 * Certificate Length 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CERTIFICATE_LENGTH);			
			if (sortedValues != null) {
				Integer[] lengthCodes = new Integer[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					CertificateLength attribute = (CertificateLength)iterator.next();
					CertificateLength.CertificateLengthValue value = 
						(CertificateLength.CertificateLengthValue) attribute.getValue();
					Integer code = value.getValue();
					lengthCodes[i++] = code;					
				}
				sqlBuilder.appendCertificateLengthSQL(lengthCodes, MatchType.EXACT);
			}
			/*
			 * X.509 Certificate Identifier 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.X509_CERTIFICATE_IDENTIFIER);
			if (sortedValues != null) {
				// The identifier is read as an Issuer value, and its issuer and serial number are
				// matched as a pair; only the first such attribute is used.
				Issuer certIdentifier = (Issuer) sortedValues.iterator().next();
				Issuer.IssuerValue certIdentifierValue = 
					(Issuer.IssuerValue) certIdentifier.getValue();
				String issuer = certIdentifierValue.getIssuer();
				String serialNumber = certIdentifierValue.getSerialNumber();
				sqlBuilder.appendX509CertificateIdentifierSQL(new String[]{issuer},
															new String[]{serialNumber}, MatchType.EXACT);
			}
			/*
			 * Cryptographic Parameters
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS);
			if (sortedValues != null) {
				// Only the first Parameters attribute is read. Each field present in a value goes
				// into its own list and absent fields add nothing, so the four arrays can differ
				// in length.
				Iterator<?> cryptoParams = sortedValues.iterator().next().getIterator();
				List<Integer> hashes = new ArrayList<Integer>();
				List<Integer> modes = new ArrayList<Integer>();
				List<Integer> paddings = new ArrayList<Integer>();
				List<Integer> roles = new ArrayList<Integer>();
				while(cryptoParams.hasNext()) {
					Parameters.ParametersValue paramsValue = 
						(Parameters.ParametersValue) ((IndexedAttributeValue) cryptoParams.next()).getAVI();
					Parameters.Hash hash = paramsValue.getHash();
					if(hash != null) {
						int hashInt = hash.getValue();
						// Treat unused hash same as specifying null
						if(hashInt == -1) {
							hashes.add(null);
						} else {
							hashes.add(Integer.valueOf(hashInt));
						}
					}
					Parameters.Mode mode = paramsValue.getMode();
					if(mode != null) {
						int modeInt = mode.getValue();
						// As with hash and role, -1 stands for an unused mode and is passed as
						// null.
						if(modeInt == -1) {
							modes.add(null);
						} else {
							modes.add(Integer.valueOf(modeInt));
						}
					}
					Parameters.Padding padding = paramsValue.getPadding();
					if(padding != null) {
						int paddingInt = padding.getValue();
						// As with hash and role, -1 stands for an unused padding and is passed as
						// null.
						if(paddingInt == -1) {
							paddings.add(null);
						} else {
							paddings.add(Integer.valueOf(paddingInt));
						}
					}
					Parameters.Role role = paramsValue.getRole();
					if(role != null) {
						int roleInt = role.getValue();
						// Treat unused role same as specifying null
						if(roleInt == -1) {
							roles.add(null);
						} else {
							roles.add(Integer.valueOf(roleInt));
						}
					}
				}
				Integer[] hashValues = new Integer[hashes.size()];
				Integer[] modeValues = new Integer[modes.size()];
				Integer[] paddingValues = new Integer[paddings.size()];
				Integer[] roleValues = new Integer[roles.size()];
				hashes.toArray(hashValues);
				modes.toArray(modeValues);
				paddings.toArray(paddingValues);
				roles.toArray(roleValues);
				sqlBuilder.appendCryptoParamSQL(hashValues, modeValues, 
												paddingValues, roleValues, MatchType.EXACT);
			}
							
			/* 
			 * Cryptographic Usage Mask 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK);
			if (sortedValues != null) {
				Integer[] masks = new Integer[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					UsageMask attribute = (UsageMask)iterator.next();
					UsageMask.UsageMaskValue value = (UsageMask.UsageMaskValue)attribute.getValue();
					int maskInt = value.getIntValue();
					masks[i++] = Integer.valueOf(maskInt);
				}
				// The usage mask is the one value criterion passed with WILDCARD instead of EXACT,
				// so the builder applies its wildcard rule to masks rather than plain equality.
				sqlBuilder.appendUsageMaskSQL(masks, MatchType.WILDCARD);
			}
			
			/* 
			 * Custom Client Attribute 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CUSTOMCLIENT);
			// Each custom client attribute in the set gets its own builder call, carrying its name
			// and its values as strings paired index by index with their value types.
			if (sortedValues != null) {				
				Iterator<Attribute> iterator1 = sortedValues.iterator();
				while(iterator1.hasNext()){
					Attribute attr = iterator1.next();
					Iterator<?> customCliValues = attr.getIterator();
					String attrName = attr.getAttributeName();
					List<Object> valueList = new ArrayList<Object>();
					List<Integer> valueTypeList = new ArrayList<Integer>();
					while(customCliValues.hasNext()) {
						Custom.CustomValue attrValue = (Custom.CustomValue) ((IndexedAttributeValue) customCliValues.next()).getAVI();
						String value = attrValue.getValueAsString();
						Integer valueType = attrValue.getValueType();
						valueList.add(value);
						valueTypeList.add(valueType);
					}
					Object[] values = new Object[valueList.size()];
					Integer[] valueTypes = new Integer[valueTypeList.size()];
					valueList.toArray(values);
					valueTypeList.toArray(valueTypes);
					sqlBuilder.appendCustomAttributeSQL(attrName, values, valueTypes, MatchType.EXACT);
				}
				
			}
			
			/* 
			 * Custom Server Attribute 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.CUSTOMSERVER);
			// Server-side custom attributes use the same builder call and the same name, value and
			// value type pairing as the client attributes.
			if (sortedValues != null) {				
				Iterator<Attribute> iterator1 = sortedValues.iterator();
				while(iterator1.hasNext()){
					Attribute attr = iterator1.next();
					Iterator<?> customCliValues = attr.getIterator();
					String attrName = attr.getAttributeName();
					List<Object> valueList = new ArrayList<Object>();
					List<Integer> valueTypeList = new ArrayList<Integer>();
					while(customCliValues.hasNext()) {
						Custom.CustomValue attrValue = (Custom.CustomValue) ((IndexedAttributeValue) customCliValues.next()).getAVI();
						String value = attrValue.getValueAsString();
						Integer valueType = attrValue.getValueType();
						valueList.add(value);
						valueTypeList.add(valueType);
					}
					Object[] values = new Object[valueList.size()];
					Integer[] valueTypes = new Integer[valueTypeList.size()];
					valueList.toArray(values);
					valueTypeList.toArray(valueTypes);
					sqlBuilder.appendCustomAttributeSQL(attrName, values, valueTypes, MatchType.EXACT);
				}
			}
			
			/*
			 * Deactivation Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.DEACTIVATION_DATE);
			if (sortedValues != null) {
				Timestamp[] deactivationDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					deactivationDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendDeactivationDateSQL(deactivationDates, MatchType.EXACT);
			}
			
			/*
			 * Destroy Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.DESTROY_DATE);
			if (sortedValues != null) {
				Timestamp[] destroyDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					destroyDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendDestroyDateSQL(destroyDates, MatchType.EXACT);
			}
			
			/*
			 * Digest
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.DIGEST);
			if (sortedValues != null) {
				// Only the first Digest attribute is read. Null digests and UNUSED algorithms are
				// skipped, so the digest and algorithm arrays can differ in length; algorithmInt
				// must be non-null because intValue is called on it.
				Iterator<?> digestValues = sortedValues.iterator().next().getIterator();
				List<byte[]> digests = new ArrayList<byte[]>();
				List<Integer> algorithms = new ArrayList<Integer>();
				while(digestValues.hasNext()) {
					Digest.DigestValue digestValue = 
						(Digest.DigestValue) ((IndexedAttributeValue) digestValues.next()).getAVI();
					byte[] digest = digestValue.getDigest();
					if(digest != null) {
						digests.add(digest);
					}
					Integer algorithmInt = digestValue.getValue();
					if(algorithmInt.intValue() != HashAlgorithmType.UNUSED.ordinal()) {
						algorithms.add(algorithmInt);
					}
				}
				byte[][] digestsArray = new byte[digests.size()][];
				Integer[] algorithmArray = new Integer[algorithms.size()];
				digests.toArray(digestsArray);
				algorithms.toArray(algorithmArray);
				sqlBuilder.appendDigestSQL(algorithmArray, digestsArray, MatchType.EXACT);
			}
			
			/*
			 * Initial Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.INITIAL_DATE);
			if (sortedValues != null) {
				Timestamp[] initialDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					initialDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendInitialDateSQL(initialDates, MatchType.EXACT);
			}
			
			/*
			 * Original Creation Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.ORIGINAL_CREATION_DATE);
			if (sortedValues != null) {
				Timestamp[] originalCreationDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					originalCreationDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendOriginalCreationDateSQL(originalCreationDates, MatchType.EXACT);
			}
			
			/*
			 * Last Changed Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.LAST_CHANGED_DATE);
			if (sortedValues != null) {
				Timestamp[] lastChangedDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					lastChangedDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendLastChangedDateSQL(lastChangedDates, MatchType.EXACT);
			}
			
			/*
			 * Lease Time 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.LEASE_TIME);
			if (sortedValues != null) {
				Integer[] leaseTimes = new Integer[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					LeaseTime attribute = (LeaseTime)iterator.next();
					LeaseTime.LeaseTimeValue value = (LeaseTime.LeaseTimeValue)attribute.getValue();
					Integer leaseTime = value.getValue();
					leaseTimes[i++] = leaseTime;
				}
				sqlBuilder.appendLeaseTimeSQL(leaseTimes, MatchType.EXACT);
			}
			
			/*
			 * Link
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.LINK);
			if (sortedValues != null) {
				// Only the first Link attribute is read. Each UUID keeps its position, and a link
				// type equal to the UNUSED pseudo-ordinal becomes null at the same index.
				Iterator<?> links = sortedValues.iterator().next().getIterator();
				List<String> uuidStrings = new ArrayList<String>();
				List<Integer> linkTypeInts = new ArrayList<Integer>();
				while(links.hasNext()) {
					Link.LinkValue linkValue = 
						(Link.LinkValue) ((IndexedAttributeValue) links.next()).getAVI();
					String uuidString = linkValue.getUuidString();
					Integer linkType = linkValue.getLinkValue();
					uuidStrings.add(uuidString);
					if(linkType.intValue() == LinkType.UNUSED.getPseudoOrdinal()) {
						linkTypeInts.add(null);
					} else {
						linkTypeInts.add(linkType);
					}
				}
				String[] uuidStringsArray = new String[uuidStrings.size()];
				uuidStrings.toArray(uuidStringsArray);
				Integer[] linkTypesArray = new Integer[linkTypeInts.size()];
				linkTypeInts.toArray(linkTypesArray);
				sqlBuilder.appendObjectLinkSQL(uuidStringsArray, linkTypesArray, MatchType.EXACT);
			}
			
			/*
			 * Object Group
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.OBJECT_GROUP);
			if (sortedValues != null) {
				// Only the first ObjectGroup attribute is read; all of its group names form one
				// exact match.
				Iterator<?> objectGroupValues = sortedValues.iterator().next().getIterator();
				List<String> objectGroupNames = new ArrayList<String>();
				while(objectGroupValues.hasNext()) {
					ObjectGroup.ObjectGroupValue value = 
						(ObjectGroup.ObjectGroupValue) ((IndexedAttributeValue) objectGroupValues.next()).getAVI();
					objectGroupNames.add(value.getValue());
				}
				String[] objectGroupNameArray = new String[objectGroupNames.size()];
				objectGroupNames.toArray(objectGroupNameArray);
				sqlBuilder.appendObjectGroupNameSQL(objectGroupNameArray, MatchType.EXACT);
			}
			
			/* 
			 * Operation Policy Name 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.OPERATION_POLICY_NAME);
			if (sortedValues != null) {
				// Every policy name in the set becomes one exact candidate.
				String[] policyNames = new String[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					OperationPolicyName attribute = (OperationPolicyName)iterator.next();
					OperationPolicyName.OperationPolicyNameValue value = (OperationPolicyName.OperationPolicyNameValue)attribute.getValue();
					String info = value.getValue();
					policyNames[i++] = info;
				}
				sqlBuilder.appendOperationalPolicySQL(policyNames, MatchType.EXACT);
			}
			
			/*
			 * Process Start Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.PROCESS_START_DATE);
			if (sortedValues != null) {
				Timestamp[] processStartDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					processStartDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendProcessStartDateSQL(processStartDates, MatchType.EXACT);
			}
			
			/*
			 * Protect Stop Date 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.PROTECT_STOP_DATE);
			if (sortedValues != null) {
				Timestamp[] protectStopDates = new Timestamp[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					AttributeDate attribute = (AttributeDate)iterator.next();
					AttributeDate.AttributeDateValue value = (AttributeDate.AttributeDateValue)attribute.getValue();
					Date date = value.getDate();
					protectStopDates[i++] = new Timestamp(date.getTime());
				}
				sqlBuilder.appendProtectStopDateSQL(protectStopDates, MatchType.EXACT);
			}
			
			/* 
			 * Revocation Reason 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.REVOCATION_REASON);
			if (sortedValues != null) {
				// Only one revocation reason is used. An UNUSED reason code becomes a null
				// candidate, and the message is always appended, even when it is null.
				RevocationReason revokeReasonAttr = (RevocationReason) sortedValues.iterator().next();
				RevocationReason.RevocationReasonValue revokeReasonValue =  
					(RevocationReason.RevocationReasonValue) revokeReasonAttr.getValue();
				String revkMessage = revokeReasonValue.getRevocationMessage();
				int revkCode = revokeReasonValue.getReasonCode();
				if(revkCode == ReasonCodeType.UNUSED.ordinal()) {
					sqlBuilder.appendRevokeReasonSQL(new Integer[]{null}, MatchType.EXACT);
				} else {
					sqlBuilder.appendRevokeReasonSQL(new Integer[]{revkCode}, MatchType.EXACT);
				}				
				sqlBuilder.appendRevokeMessageSQL(new String[]{revkMessage}, MatchType.EXACT);
			}
			
			/*
			 * State 
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.STATE);
			if (sortedValues != null) {
				// Each state is matched by its integer value.
				Integer[] stateInts = new Integer[sortedValues.size()];
				Iterator<Attribute> iterator = sortedValues.iterator();
				int i = 0;
				while (iterator.hasNext()) {
					State attribute = (State)iterator.next();
					State.StateValue value = (State.StateValue)attribute.getValue();
					Integer leaseTime = value.getIntValue();
					stateInts[i++] = leaseTime;
				}
				sqlBuilder.appendStateSQL(stateInts, MatchType.EXACT);
			}
			
			/*
			 * Usage Limits
			 */
			sortedValues = valueAttributeMap.get(Attribute.Types.USAGE_LIMITS);
			if (sortedValues != null) {
				// Only one UsageLimits attribute is used. Current and total are rebuilt as
				// BigInteger through toString so that setParameters binds them as BigDecimal, and
				// the type is passed as its enum ordinal. Each missing part becomes null, and all
				// three parts are appended.
				UsageLimits usageLimits = (UsageLimits) sortedValues.iterator().next();
				UsageLimits.UsageLimitsValue usageLimitsValue =  
					(UsageLimits.UsageLimitsValue) usageLimits.getValue();
				BigInteger bigCurrent = null;
				if(usageLimitsValue.getCurrent() != null) {
					bigCurrent = new BigInteger(usageLimitsValue.getCurrent().toString());
				}
				BigInteger bigTotal = null;
				if(usageLimitsValue.getTotal() != null) {
					bigTotal = new BigInteger(usageLimitsValue.getTotal().toString());
				}
				Integer binaryValue = null;
				if(usageLimitsValue.getType() != null) {
					binaryValue = usageLimitsValue.getType().ordinal();
				}
				sqlBuilder.appendUsageLimitTotalSQL(new BigInteger[]{bigTotal}, MatchType.EXACT);
				sqlBuilder.appendUsageLimitValueSQL(new BigInteger[]{bigCurrent}, MatchType.EXACT);
				sqlBuilder.appendUsageLimitTypeSQL(new Integer[]{binaryValue}, MatchType.EXACT);
			}
		}
		
		/*
		 * Capture the range values by building the extent of the range and then
		 * passing it to the SQL builder.
		 */
		if (rangeSeachCriteria != null ){
		// Each range entry is a pair [start, end], either of which may be null for an open bound;
		// elements past the second are ignored.
		for (Attribute[] rangeMaxMin : rangeSeachCriteria) {

			// Check for valid range start (attribute[0]) and range end (attribute[1]) pair
			if (rangeMaxMin.length < 2) {
				throw createInvalidRangeSpecificationException(rangeMaxMin);
			}
			
			Attribute rangeStart = null;
			Attribute rangeEnd = null;
			
			if (rangeMaxMin[0] != null) {
				rangeStart = rangeMaxMin[0];
			}
			
			if (rangeMaxMin[1] != null) {
				rangeEnd = rangeMaxMin[1];
			}
			
			// Check to see that range start and range end don't apply to mixed attribute types
			Attribute.Types startType = null;
			Attribute.Types endType = null;
			Attribute.Types rangeType = null;
			
			if (rangeStart != null) {
				startType = rangeStart.getType();
				rangeType = startType;
			}
			
			// When both bounds are present the end's type is used, and the mismatch check below
			// rejects differing types anyway.
			if (rangeEnd != null) {
				endType = rangeEnd.getType();
				rangeType = endType;
			}
			
			// Check to see if this range should have been a value search instead
			if (valueAttributeMap.keySet().contains(rangeType)) {
				continue;
			}
			
			// If no range start or end exists then there's no range to apply
			if ((startType == null) && (endType == null)) {
				throw createInvalidRangeSpecificationException(rangeMaxMin);
			}
			
			// If both range start and end exist, but are different types, throw an exception
			if ((startType != null) && (endType != null)) {
				if (!startType.equals(endType)) {
					throw createInvalidRangeSpecificationException(rangeMaxMin);
				}
			}

			/*
			 * If range syntax is valid and attribute is valid, build range search sql.
			 */
			if (rangeType == Attribute.Types.ACTIVATION_DATE) {						
				// Date ranges become two-element Timestamp arrays with null for a missing bound;
				// the remaining date types below follow the same pattern.
				sqlBuilder.appendActivationDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.ARCHIVE_DATE) {
				sqlBuilder.appendArchiveDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.COMPROMISE_DATE) {
				sqlBuilder.appendCompromiseDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.COMPROMISE_OCCURRENCE_DATE) {
				sqlBuilder.appendCompromiseOccurrenceDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.DEACTIVATION_DATE) {
				sqlBuilder.appendDeactivationDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.DESTROY_DATE) {
				sqlBuilder.appendDestroyDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.INITIAL_DATE) {
				sqlBuilder.appendInitialDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.ORIGINAL_CREATION_DATE) {
				sqlBuilder.appendOriginalCreationDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.LAST_CHANGED_DATE) {
				sqlBuilder.appendLastChangedDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.PROCESS_START_DATE) {
				sqlBuilder.appendProcessStartDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.PROTECT_STOP_DATE) {
				sqlBuilder.appendProtectStopDateSQL(createDateRangeArray(rangeStart, rangeEnd), 
						MatchType.RANGE);
			} else if (rangeType == Attribute.Types.USAGE_LIMITS) {
				// Usage limit ranges carry both current and total bounds; the type part of the
				// limits is not used for ranges.
				UsageLimits usageLimitsStart = null;
				UsageLimits usageLimitsEnd = null;
				UsageLimits.UsageLimitsValue uStartValue = null;
				UsageLimits.UsageLimitsValue uEndValue = null;
				BigInteger currentStart = null;
				BigInteger currentEnd = null;
				BigInteger totalStart = null;
				BigInteger totalEnd = null;
				if(rangeStart != null) {
					usageLimitsStart = (UsageLimits) rangeStart;
					uStartValue = (UsageLimits.UsageLimitsValue) usageLimitsStart.getValue();
					// As in the value search, a missing current or total is passed on as null.
					currentStart = uStartValue.getCurrent() == null ? null : new BigInteger(uStartValue.getCurrent().toString());
					totalStart = uStartValue.getTotal() == null ? null : new BigInteger(uStartValue.getTotal().toString());
				}
				if(rangeEnd != null) {
					usageLimitsEnd = (UsageLimits) rangeEnd;
					uEndValue = (UsageLimits.UsageLimitsValue) usageLimitsEnd.getValue();					
					currentEnd = uEndValue.getCurrent() == null ? null : new BigInteger(uEndValue.getCurrent().toString());
					totalEnd = uEndValue.getTotal() == null ? null : new BigInteger(uEndValue.getTotal().toString());
				}
				// Total and current ranges are appended as separate criteria, each as [start,
				// end].
				sqlBuilder.appendUsageLimitTotalSQL(new BigInteger[]{totalStart, totalEnd}, MatchType.RANGE);
				sqlBuilder.appendUsageLimitValueSQL(new BigInteger[]{currentStart, currentEnd}, MatchType.RANGE);
			} else if (rangeType == Attribute.Types.CRYPTOGRAPHIC_LENGTH) {
				// A missing end is passed to the builder as a null bound.
				Integer cryptoStart = rangeStart == null ? null : ((Length.LengthValue) (((Length) rangeStart).getValue())).getValue();
				Integer cryptoEnd = rangeEnd == null ? null : ((Length.LengthValue) (((Length) rangeEnd).getValue())).getValue();
				sqlBuilder.appendCryptoLengthSQL(new Integer[]{cryptoStart, cryptoEnd}, MatchType.RANGE);
			} else if (rangeType == Attribute.Types.LEASE_TIME) {
				// A missing range attribute, or a missing value inside one, is passed as a null
				// bound.
				LeaseTime.LeaseTimeValue leaseStart = rangeStart == null ? null : (LeaseTime.LeaseTimeValue)((LeaseTime)rangeStart).getValue();
				LeaseTime.LeaseTimeValue leaseEnd = rangeEnd == null ? null : (LeaseTime.LeaseTimeValue)((LeaseTime)rangeEnd).getValue();
				Integer leaseStartVal = null;
				if(leaseStart != null) {
					leaseStartVal = leaseStart.getValue();
				}
				Integer leaseEndVal = null;
				if(leaseEnd != null) {
					leaseEndVal = leaseEnd.getValue();
				}
				sqlBuilder.appendLeaseTimeSQL(new Integer[] {leaseStartVal, leaseEndVal},
						MatchType.RANGE);					
			} else {
				// Any other attribute type cannot be searched as a range and raises CTGKM0922E.
				throw createInvalidRangeSpecificationException(rangeMaxMin);
			}
		}
		}
		//Apply max number limit even when there are no results
		if (maxNumberToReturn > 0) {
			sqlBuilder.appendMaxNumberLimit(maxNumberToReturn);
		}
		
		debug.exit(MODULE, CLASS_NAME, "buildLocateQuery(Attribute[], Collection<Attribute[]>, " +
				"int)" + "(valueSearchCriteria, rangeSeachCriteria, maxNumberToReturn)");
		return sqlBuilder;
	}
	
	/**
	 * Groups criteria by attribute type into HashSets, so duplicates by equals collapse and the
	 * original order within a group is not kept. A null array yields an empty map, and a null
	 * element fails at getType with NullPointerException.
	 */
	private static Map<Attribute.Types, Collection<Attribute>> sortValueAttributes(final Attribute[] criteria) {
		
		Map<Attribute.Types, Collection<Attribute>> valueAttributeMap = new HashMap<Attribute.Types, Collection<Attribute>>();
		if (criteria == null) {
			return valueAttributeMap;
		}
		
		for (int i = 0; i < criteria.length; i++) {
			
			Attribute attribute = criteria[i];
			Attribute.Types type = attribute.getType();
			
			Collection<Attribute> collection = valueAttributeMap.get(type);
			if (collection == null) {
				collection = new HashSet<Attribute>();
				valueAttributeMap.put(type, collection);
			}
			
			collection.add(attribute);
		}
		
		return valueAttributeMap;
	}
	
	/**
	 * Parses the DEVICE_TYPE_ID filter and rewrites it as a plain decimal long, so only an
	 * optional minus sign and digits reach the SQL text. " 042 " becomes "42" and "-3" stays "-3",
	 * while "7a" or a number outside the long range throws SQLException "Invalid DEVICE_TYPE_ID",
	 * which locate hands to the default handler. A missing value returns null, which concatenation
	 * writes as the text null.
	 */
	private static String deviceTypeIdValue(Map<String, String> filters) throws SQLException {
		String value = filters.get("DEVICE_TYPE_ID");
		if (value == null) {
			return null;
		}
		try {
			return Long.toString(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid DEVICE_TYPE_ID");
		}
	}
	
	/**
	 * Both bounds must be AttributeDate instances when present. Returns {start, end} with null for
	 * an absent bound, each converted to a Timestamp at the same millisecond.
	 */
	private static Timestamp[] createDateRangeArray(final Attribute rangeStart, final Attribute rangeEnd) {
		
		AttributeDate.AttributeDateValue startValue = null;
		Timestamp startTimestamp = null;
		AttributeDate.AttributeDateValue endValue = null;
		Timestamp endTimestamp = null;
		
		if (rangeStart != null) {
			startValue = (AttributeDate.AttributeDateValue)((AttributeDate)rangeStart).getValue();
			Date startDate = startValue.getDate();
			startTimestamp = new Timestamp(startDate.getTime());
		}

		if (rangeEnd != null) {
			endValue = (AttributeDate.AttributeDateValue)((AttributeDate)rangeEnd).getValue();
			Date endDate = endValue.getDate();
			endTimestamp = new Timestamp(endDate.getTime());
		}
		
		return new Timestamp[] { startTimestamp, endTimestamp };
	}
	
	/**
	 * Binds each value by its runtime type at 1-based positions in list order: Timestamp, String,
	 * Integer as int, BigInteger as BigDecimal, and byte[] as a hex String from
	 * Digest.toHexString. Any other type throws CTGKM0923E naming the class. The bound values are
	 * gathered into one trace message.
	 */
	private static void setParameters(PreparedStatement pstmt, List<Object> parameterList) throws SQLException, TklmDataStoreException {
		
		debug.entry(MODULE, CLASS_NAME, "setParameters(PreparedStatement, parameterList)");
		
		int paramIndex = 1;
		StringBuffer paramValues = new StringBuffer();
		
		Iterator<Object> iterator = parameterList.iterator();
		while (iterator.hasNext()) {
			
			Object parameter = iterator.next();
			
			String value = parameter.toString();
			
			if (parameter instanceof Timestamp) {
				pstmt.setTimestamp(paramIndex, (Timestamp)parameter);
			} else if (parameter instanceof String) {
				pstmt.setString(paramIndex, (String)parameter);
			} else if (parameter instanceof Integer) {
				pstmt.setInt(paramIndex, ((Integer)parameter).intValue());
			} else if (parameter instanceof BigInteger) {
				pstmt.setBigDecimal(paramIndex, new BigDecimal((BigInteger)parameter));
			} else if (parameter instanceof byte[]) {
				value = Digest.toHexString((byte[])parameter);
				pstmt.setString(paramIndex, value);
			} else {
				throw createInvalidParameterTypeException(parameter);
			}

			paramValues.append("\nParameter " + paramIndex + ": " + (value == null ? "null" : value.toString()));
			paramIndex++;
		}

		debug.trace(MODULE, CLASS_NAME, "setParameters(PreparedStatement, parameterList)", paramValues.toString());
		debug.exit(MODULE, CLASS_NAME, "setParameters(PreparedStatement, parameterList)");
	}
	/**
	 * Binds values as setParameters does, except that every '*' in a String becomes '%', so "KEY*"
	 * is bound as "KEY%" and works as a LIKE pattern. The replacement applies to all string
	 * parameters, not only those placed under LIKE.
	 */
	private static void setParametersForFilter(PreparedStatement pstmt, List<Object> parameterList) throws SQLException, TklmDataStoreException {
		
		debug.entry(MODULE, CLASS_NAME, "setParametersForFilter(PreparedStatement, parameterList)");
		
		int paramIndex = 1;
		StringBuffer paramValues = new StringBuffer();
		
		Iterator<Object> iterator = parameterList.iterator();
		while (iterator.hasNext()) {
			
			Object parameter = iterator.next();
			
			String value = parameter.toString();
			
			if (parameter instanceof Timestamp) {
				pstmt.setTimestamp(paramIndex, (Timestamp)parameter);
			} else if (parameter instanceof String) {
				// '*' wildcards from the filter are turned into SQL LIKE wildcards
				if(((String)parameter).contains("*")) {
					pstmt.setString(paramIndex, ((String)parameter).replace("*", "%"));
				} else {
					pstmt.setString(paramIndex, (String)parameter);
				}
			} else if (parameter instanceof Integer) {
				pstmt.setInt(paramIndex, ((Integer)parameter).intValue());
			} else if (parameter instanceof BigInteger) {
				pstmt.setBigDecimal(paramIndex, new BigDecimal((BigInteger)parameter));
			} else if (parameter instanceof byte[]) {
				value = Digest.toHexString((byte[])parameter);
				pstmt.setString(paramIndex, value);
			} else {
				throw createInvalidParameterTypeException(parameter);
			}

			paramValues.append("\nParameter " + paramIndex + ": " + (value == null ? "null" : value.toString()));
			paramIndex++;
		}

		debug.trace(MODULE, CLASS_NAME, "setParametersForFilter(PreparedStatement, parameterList)", paramValues.toString());
		debug.exit(MODULE, CLASS_NAME, "setParametersForFilter(PreparedStatement, parameterList)");
	}
	
	/*
	 * Exception Creation Helpers
	 */
	
	private static TklmDataStoreException createInvalidRangeSpecificationException(Attribute[] rangeSpec) {
		// Message key CTGKM0922E, with the offending range array or the text "null" as its insert.
		return new TklmDataStoreException("CTGKM0922E", new Object[] { rangeSpec != null ? rangeSpec  : "null" });
	}
	
	private static TklmDataStoreException createInvalidParameterTypeException(Object param) {
		// Message key CTGKM0923E, with the canonical class name of the unsupported parameter, or
		// "null", as its insert.
		return new TklmDataStoreException("CTGKM0923E", new Object[] { param != null ? param.getClass().getCanonicalName() : "null" });
	}
	/**
	 * String constants equal to the two message keys used by the helpers above.
	 */
	private final static String CTGKM0922E = "CTGKM0922E";
	private final static String CTGKM0923E = "CTGKM0923E";
	
}
