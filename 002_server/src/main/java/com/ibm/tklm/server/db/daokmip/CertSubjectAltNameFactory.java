/*
 * Writes each subject alternative name of a certificate as one row of KMT_KMIP_ATTR_CERTSUBJECT,
 * numbered by INDEX_ID in list order.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;

import java.util.Iterator;
import java.util.List;

class CertSubjectAltNameFactory {

    private static CertSubjectAltNameFactory factory = null;
    private final static String className = CertSubjectAltNameFactory.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
  
    public static CertSubjectAltNameFactory getInstance() {
        if (CertSubjectAltNameFactory.factory == null) {
        	CertSubjectAltNameFactory.factory = new CertSubjectAltNameFactory();
        }
        return CertSubjectAltNameFactory.factory;
    }

    /**
     * Stored rows are neither read nor checked, and nothing is retried. The names come from
     * getValue(), which must be a Subject.SubjectValue or the cast fails. The iterator only
     * decides whether anything is written. The Subject given is returned unchanged.
     */
    Subject create(String uuid, Subject attr) throws TklmDataStoreException {
        if (attr == null) { 
            return null;
        }

        String methodName = "create(String, Subject)";
        debug.entry("klmstoreapi", CertSubjectAltNameFactory.className, methodName, new Object[] { uuid, attr.toString() });
        int index = 0;
        Insert ins = null;
        Iterator itr = attr.getIterator();
        if (itr.hasNext()) {
        	// The UUID is set once, and the name and index columns are added again for each insert
        	// on the same map.
        	NamedParameters queryNamedParametersMap = new NamedParameters();
        	queryNamedParametersMap.addParam(CertSubjectAltNameEntity.COLUMN_MANAGED_OBJECT_UUID, uuid);
        	List<String> val = ((Subject.SubjectValue)attr.getValue()).getSubjectANs();
        	for(Iterator<String> itr2 = val.iterator(); itr2.hasNext(); ) {
            	queryNamedParametersMap.addParam(CertSubjectAltNameEntity.COLUMN_ATTR_ALTERNATIVE_NAME, itr2.next());
            	// Indexes start at 0 for each call, so a list of three names is written at
            	// INDEX_ID 0, 1 and 2.
            	queryNamedParametersMap.addParam(CertSubjectAltNameEntity.COLUMN_INDEX, index++);
            	ins = new Insert();
            	ins.execute(CertSubjectAltNameEntity.TABLE_NAME, "", queryNamedParametersMap);
        	}
        }
        debug.exit("klmstoreapi", CertSubjectAltNameFactory.className, methodName, attr == null ? null : attr.toString());
        return attr;
    }

}
