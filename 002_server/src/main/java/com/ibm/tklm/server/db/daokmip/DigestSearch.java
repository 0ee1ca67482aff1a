package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>Manage database lookups of KMIP digest rows.</p>
 */
class DigestSearch 
{
    private static final String CLASS_NAME = DigestSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
	
	private static DigestSearch theInstance = null;
	
	/**
	 * <p>Construct a digest search instance.</p>
	 */
	private DigestSearch() {}
	
	/**
	 * <p>Obtain/create the single instance of this digest search utility.</p>
	 */
	public static DigestSearch getInstance()
	{
		if ( theInstance == null )
			theInstance = new DigestSearch();
		return theInstance;
	}
	
	/**
	 * <p>Lookup a digest by the managed object's UUID.</p>
	 * 
	 * @param aUuid Uuid of the object with digests which keys are to be searched.
	 * 
	 * @return Digest of the object or null if none exist.
	 * 
	 * @exception TklmDataStoreException on errors (but not if the row doesn't
	 * exist.)
	 */
	public Digest lookup(String aUuid)
	throws TklmDataStoreException
	{
		debug.entry("klmstoreapi", CLASS_NAME, "lookup(String)", new Object[] {aUuid} );
	    Digest   digest    = null;
		NamedParameters key=new NamedParameters();
		key.addParam("MANAGED_OBJECT_UUID",aUuid);
		String orderBy[] = {"INDEX_ID"," ASC "};
		// Rows come back in ascending INDEX_ID order, so entries are added to the digest in index
		// order.
		ResultSet rs=new Search().searchByANDFilter("KMT_KMIP_ATTR_DIGEST", null, key, orderBy, 0);

        try {
            while (rs.next()) {
            	
            	int indexID=rs.getInt("INDEX_ID");
            	String digVal=rs.getString("DIGEST_VALUE");
            	int algoDigVal=rs.getInt("HASHING_ALGORITHM");
            	int format=rs.getInt("KEY_FORMAT");
            	// The digest is created only when the first row arrives, so an object with no
            	// digest rows yields null, not an empty Digest.
            	if(digest == null) digest = new Digest();
            	digest.addEntry(new IndexedAttributeValue(indexID, 
            			new Digest.DigestValue(algoDigVal, Digest.toHexBytes(digVal), format)));
            }
        } catch (SQLException e) {
        	Utils.defaultSqlExceptionHandler(CLASS_NAME, "lookup(String)", e);
		} finally {
			// The statement is closed along with the result set, and close failures are ignored so
			// they cannot replace the result or an exception already in flight.
			try { if (rs != null) { rs.getStatement().close(); rs.close(); } } catch (SQLException e) { }
			rs = null;
		}
	
		
		debug.exit("klmstoreapi", CLASS_NAME, "lookup(String)", digest );
		return digest;
	}
}
