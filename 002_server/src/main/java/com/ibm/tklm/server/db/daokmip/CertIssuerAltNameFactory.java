/*
 * Writes each issuer alternative name of a certificate as one row of KMT_KMIP_ATTR_CERTISSUER,
 * numbered by INDEX_ID in list order.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Iterator;
import java.util.List;

class CertIssuerAltNameFactory {

    private static CertIssuerAltNameFactory factory = null;
    private final static String className = CertIssuerAltNameFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
  
    public static CertIssuerAltNameFactory getInstance() {
        if (CertIssuerAltNameFactory.factory == null) {
        	CertIssuerAltNameFactory.factory = new CertIssuerAltNameFactory();
        }
        return CertIssuerAltNameFactory.factory;
    }

    /**
     * Stored rows are neither read nor checked, and nothing is retried. The names come from
     * getValue(), which must be an Issuer.IssuerValue or the cast fails. The iterator only decides
     * whether anything is written. The Issuer given is returned unchanged.
     */
    Issuer create(String uuid, Issuer attr) throws TklmDataStoreException {
        if (attr == null) { 
            return null;
        }

        String methodName = "create(String, Issuer)";
        debug.entry("klmstoreapi", CertIssuerAltNameFactory.className, methodName, new Object[] { uuid, attr.toString() });
        int index = 0;
        Insert ins = null;
        Iterator itr = attr.getIterator();
        if (itr.hasNext()) {
        	// The UUID is set once, and the name and index columns are added again for each insert
        	// on the same map.
        	NamedParameters queryNamedParametersMap = new NamedParameters();
        	queryNamedParametersMap.addParam(CertIssuerAltNameEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
        	List<String> val = ((Issuer.IssuerValue)attr.getValue()).getIssuerANs();
        	for(Iterator<String> itr2 = val.iterator(); itr2.hasNext(); ) {
            	queryNamedParametersMap.addParam(CertIssuerAltNameEntity.COLUMN_ATTR_ALTERNATIVE_NAME, itr2.next());
            	// Indexes start at 0 for each call, so a list of two names is written at INDEX_ID
            	// 0 and 1.
            	queryNamedParametersMap.addParam(CertIssuerAltNameEntity.COLUMN_INDEX, index++);
            	ins = new Insert();
            	ins.execute(CertIssuerAltNameEntity.TABLE_NAME, "", queryNamedParametersMap);
        	}
        }
        debug.exit("klmstoreapi", CertIssuerAltNameFactory.className, methodName, attr == null ? null : attr.toString());
        return attr;
    }

}
