/*
 * Reads all crypto parameters rows of one managed object back into a Parameters value. lookup
 * queries by UUID in ascending INDEX_ID order and rebuilds each row's mode, hash, padding and
 * role. It adds each row under its stored index. SQL NULL and the -1 written by the entity and
 * factory both become a null part. Closing the statement and result set is attempted in a finally
 * block.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Hash;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Mode;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Padding;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.ParametersValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters.Role;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

class CryptoParametersSearch {

	private static final String CLASS_NAME = CryptoParametersSearch.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static CryptoParametersSearch theInstance = null;

	private CryptoParametersSearch() {
		// Hide constructor
	}

	public static CryptoParametersSearch getInstance() {
		if (theInstance == null) {
			theInstance = new CryptoParametersSearch();
		}
		return theInstance;
	}
	
	public Parameters lookup(String keyUuid) throws TklmDataStoreException {
		
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[]{keyUuid});
		
		// Stays null when the key has no rows, so callers get null rather than an empty
		// Parameters.
		Parameters returnValue = null;
		NamedParameters lookupParameters = new NamedParameters();
		lookupParameters.addParam(CryptoParametersEntity.COLUMN_MANAGED_OBJECT_UUID, keyUuid);
		String[] orderBy = {CryptoParametersEntity.COLUMN_INDEX, " ASC "};
		
		// If the search itself throws, the exception leaves before the try block, with no result
		// set to close.
		ResultSet rs = new Search().searchByANDFilter(
								CryptoParametersEntity.TABLE_NAME, null, 
								lookupParameters, orderBy, 0);
        
        try {
			while(rs.next()) {
				int index = rs.getInt(CryptoParametersEntity.COLUMN_INDEX);
				
				// getObject is used so that SQL NULL shows up as null. The casts below expect the
				// driver to return Integer for these columns.
				Object modeValue = rs.getObject(CryptoParametersEntity.COLUMN_MODE);
				Object hashValue = rs.getObject(CryptoParametersEntity.COLUMN_HASH);
				Object paddingValue = rs.getObject(CryptoParametersEntity.COLUMN_PADDING);
				Object roleValue = rs.getObject(CryptoParametersEntity.COLUMN_ROLE);
				
	        	Mode mode = null;
	        	if (modeValue != null) {
	        		int tmp = ((Integer)modeValue ).intValue();
	        		// -1 is the marker for an absent part, written by
	        		// CryptoParametersEntity.update and CryptoParametersFactory.create.
	        		if (tmp != -1) {
	        			mode = new Mode(tmp);
	        		}
	        	}
	        	Hash hash = null;
	        	if (hashValue != null) {
	        		int tmp = ((Integer)hashValue ).intValue();
	        		if (tmp != -1) {
	        			hash = new Hash(tmp);
	        		}
	        	}
	        	Padding padding = null;
	        	if (paddingValue != null) {
	        		int tmp = ((Integer)paddingValue ).intValue();
	        		if (tmp != -1) {
	        			padding = new Padding(tmp);
	        		}
	        	}
	        	Role role = null;
	        	if (roleValue != null) {
	        		int tmp = ((Integer)roleValue ).intValue();
	        		if (tmp != -1) {
	        			role = new Role(tmp);
	        		}
	        	}
	        	
	        	if (returnValue == null) {
	        		returnValue = new Parameters();
	        	}
	        	returnValue.addEntry(
	        			new IndexedAttributeValue(index, new ParametersValue(mode, hash, padding, role)));
			}
		} catch (SQLException sqlEx) {
			// A failure while reading rows goes to the shared handler, and rows read before it
			// stay in returnValue.
			Utils.defaultSqlExceptionHandler(
					CryptoParametersSearch.CLASS_NAME, "lookup(String)", sqlEx);
		} finally {
			try {
				if(rs != null) {
					rs.getStatement().close();
					rs.close();
				}
			} catch (SQLException sqlEx) {

			} finally {
				rs = null;
			}
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", returnValue);
		return returnValue;
	}
}
