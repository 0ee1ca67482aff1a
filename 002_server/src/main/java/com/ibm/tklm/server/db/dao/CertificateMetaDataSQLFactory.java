/*
 * Builds SQL text for certificate metadata queries by reading base statements from DataStoreConfig
 * by key and appending generated pieces. generateSQL and the private-key search put configured
 * statements first. generateSearchByTemplateFilterSQL turns a KLMCertificate template into
 * AND-joined conditions over a certificate table aliased T1. The private-key search statements are
 * cached per alias count in the shared instance's map. Filter values are written into the text
 * directly, except the hash value, which is left as a ? parameter for the caller to bind.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.daokmip.KMIPSQLFactory;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CertificateMetaDataSQLFactory {
    private final static String CLASS_NAME = CertificateMetaDataSQLFactory.class.getName();

    public final static String QUERY_KS_SELECT = "cert.query.KeyStoreSelect";

    private final static String QUERY_CERTS_WITH_PRIVATEKEY = "cert.query.Alias";

    private final static String QUERY_CERTS_WITH_PRIVATEKEY_AND_ALIAS = "cert.query.SelectedAlias";

    private static CertificateMetaDataSQLFactory factory = null;

    /**
     * Cache of generated private-key search statements, keyed by table, query key and alias count.
     * Entries are never removed, so DataStoreConfig is read only on the first request for a given
     * count.
     */
    private Map<String, String> searchSqlMap = null;

    private final static String SEMICOLON = ":";

    private final KMSDebug debug = KMSDebug.getDebug();

    private CertificateMetaDataSQLFactory() {
        searchSqlMap = new HashMap<String, String>();
    }

    public static CertificateMetaDataSQLFactory getInstance() {
        if (factory == null) {
            factory = new CertificateMetaDataSQLFactory();
        }
        return factory;
    }

    /**
     * The argument text itself is appended, not a value looked up under it. It goes directly after
     * the configured keystore select statement with no separator, so it must already be SQL that
     * continues that statement.
     */
    public String generateSQL(String queryKey) throws TklmDataStoreException {
        debug.entry("klmstoreapi", CLASS_NAME,
                "generateSQL(String queryKey)", new Object[] { queryKey });
        StringBuilder sb = new StringBuilder();
        sb.append(getSQL(QUERY_KS_SELECT));
        sb.append(queryKey);

        debug.exit("klmstoreapi", CLASS_NAME,
                "generateSQL(String queryKey)", sb.toString());
        return sb.toString();
    }

    /**
     * A null or empty list gives the plain alias query. Otherwise the selected-alias statement is
     * followed by one ? per alias, so the caller must bind exactly that many values. Example:
     * three aliases give cache key KMT_CERT:cert.query.Alias:3 and the suffix " (?,?,?)".
     */
    public String generateSearchCertsWithPrivateKeySQL(
            Collection<String> aliasList) throws TklmDataStoreException {
        int aliasListSize = (aliasList == null) ? 0 : aliasList.size();
        debug.entry("klmstoreapi", CLASS_NAME,
                "generateSearchCertsWithPrivateKeySQL()");
        // Keying on the size alone works because the generated text depends only on how many
        // aliases there are, not on their values.
        String cacheKey = "KMT_CERT" + SEMICOLON + QUERY_CERTS_WITH_PRIVATEKEY + SEMICOLON + aliasListSize;
        String sql = searchSqlMap.get(cacheKey);
        if (sql == null) {
            try {
                if (aliasListSize==0) {
                    sql = getSQL(QUERY_CERTS_WITH_PRIVATEKEY);
                } else {
                    StringBuilder sb = new StringBuilder();
                    String statement = getSQL(QUERY_CERTS_WITH_PRIVATEKEY_AND_ALIAS);

                    // In other cases, use the where clause.
                    sb.append(" ("); // Append the opening "("

                    // Append the list of "?", with a comma in-between.
                    for (int i = 0; i < aliasListSize; i++) {
                        sb.append("?,");
                    }
                    // delete the trailing comma.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(")"); // Append the closing ")"
                    sql = statement + sb.toString();
                }
            } catch (Exception e) {
                throw new TklmDataStoreException(e);
            }
            searchSqlMap.put(cacheKey, sql);
        }
        debug.exit("klmstoreapi", CLASS_NAME,
                "generateSearchCertsWithPrivateKeySQL()", sql);
        return sql;
    }

    /**
     * The configured value is cast to String, so a non-string entry raises ClassCastException.
     */
    public String getSQL(String queryKey) throws TklmDataStoreException {
        return (String) DataStoreConfig.getInstance().get(queryKey);
    }

    // Doubles single quotes so a value cannot break out of its SQL literal
    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    /**
     * Returns a condition list without the WHERE keyword, for a query whose certificate table is
     * aliased T1, and T2 and T3 when keystore name or alias are used. A null field, or a negative
     * trusted or version value, means no filter on that column. Example: description web%, trusted
     * 1, nothing else set, non-client template gives T1.DESCRIPTION LIKE 'web%' AND T1.TRUSTED=1
     * AND T1.PENDING_TRUST=0.
     */
    String generateSearchByTemplateFilterSQL(KLMCertificate template,
            boolean searchPendingTrustAlso) {
        StringBuffer b = new StringBuffer();
        String UUID = template.getUUID();

        // A UUID is returned as the only condition. Every other template field, including the
        // PENDING_TRUST clause at the end, is then ignored.
        if (UUID != null) {
            b.append("T1.UUID='" + escapeQuotes(UUID) + "'");
            return b.toString();
        }

        // Keystore name and alias are matched only when pending-trust certificates are included.
        // The alias is compared in lower case.
        if (searchPendingTrustAlso) {
            String keyStoreName = template.getKeyStoreName();
            if (keyStoreName != null) {
                if (b.length() > 0)
                    b.append(" AND ");
                // Assume the Key Store table is aliased as "T2"
                b.append("T2.KEYSTORENAME" + "='" + escapeQuotes(keyStoreName) + "'");
            }

            String alias = template.getAlias();
            if (alias != null) {
                alias = alias.toLowerCase();
                if (b.length() > 0)
                    b.append(" AND ");
                // Assume the Alias table is aliased as "T3"
                b.append("T3.ALIAS" + "='" + escapeQuotes(alias) + "'");
            }
        }

        // A pending value of 1 keeps only rows with no serial number and adds the pending-object
        // condition from KMIPSQLFactory for alias T1. The AND before that condition is always
        // needed because the serial-number clause precedes it.
        if (template.getPending() == 1) {
            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.SERIALNUMBER IS NULL ");
            
            //create the pending only WHERE clause
            String sql = KMIPSQLFactory.generatePendingSQL("T1", ObjectType.ObjectTypes.CERTIFICATE);
            b.append(" AND " + sql);
        }

        String desc = template.getDescription();
        if (desc != null) {
            String operator = null;
            // A % in the value switches to LIKE so wildcards work; otherwise an exact match is
            // used. Issuer, owner and subject name follow the same rule.
            if (desc.contains("%"))
                operator = " LIKE ";
            else
                operator = " = ";

            if (b.length() > 0)
                b.append(" AND ");

            b.append("T1.DESCRIPTION" + operator + "'"
                    + escapeQuotes(desc) + "'");
        }

        Date dt = template.getArchiveDate();
        if (dt != null) {
            // Dates are written through Timestamp.toString, in yyyy-mm-dd hh:mm:ss.fffffffff form,
            // and matched exactly.
            Timestamp time = new Timestamp(dt.getTime());

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.ARCHIVETIME='" + time + "'");
        }

        Date activationDate = template.getActivationDate();
        if (activationDate != null) {
            Timestamp time = new Timestamp(activationDate.getTime());

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.ACTIVATIONDATE" + "='" + time
                    + "'");
        }

        Date compromiseDate = template.getCompromiseDate();
        if (compromiseDate != null) {
            Timestamp time = new Timestamp(compromiseDate.getTime());

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.COMPROMISEDATE" + "='" + time
                    + "'");
        }

        // The initial date is matched against CREATIONDATE, and further down the deactivation date
        // against EXPIRATIONDATE.
        Date initialDate = template.getInitialDate();
        if (initialDate != null) {
            Timestamp time = new Timestamp(initialDate.getTime());

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.CREATIONDATE" + "='" + time
                    + "'");
        }

        Date destroyDate = template.getDestroyDate();
        if (destroyDate != null) {
            Timestamp time = new Timestamp(destroyDate.getTime());

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.DESTROYDATE" + "='" + time
                    + "'");
        }

        Date endDate = template.getDeactivationDate();
        if (endDate != null) {
            Timestamp time = new Timestamp(endDate.getTime());

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.EXPIRATIONDATE"+ "='" + time
                    + "'");
        }

        String issuerName = template.getIssuerName();
        if (issuerName != null) {
            String operator = null;
            if (issuerName.contains("%"))
                operator = " LIKE ";
            else
                operator = " = ";

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.ISSUERNAME" + operator + "'"
                    + escapeQuotes(issuerName) + "'");
        }

        String owner = template.getOwner();
        if (owner != null) {
            String operator = null;
            if (owner.contains("%"))
                operator = " LIKE ";
            else
                operator = " = ";

            if (b.length() > 0)
                b.append(" AND ");
            b
                    .append("T1.OWNER" + operator + "'"
                            + escapeQuotes(owner) + "'");
        }

        int trusted = template.getTrusted();
        if (trusted >= 0) {
            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.TRUSTED=" + trusted);
        }

        BigInteger serialNumber = template.getSerialNumber();
        if (serialNumber != null && serialNumber != BigInteger.valueOf(-1)) {
            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.SERIALNUMBER" + "='"
                    + serialNumber + "'");
        }

        String subjectName = template.getSubjectName();
        if (subjectName != null) {
            String operator = null;
            if (subjectName.contains("%"))
                operator = " LIKE ";
            else
                operator = " = ";

            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.SUBJECTNAME" + operator + "'"
                    + escapeQuotes(subjectName) + "'");
        }

        // Only a placeholder is written, so a caller that sets a hash value must bind it; its
        // position depends on any other ? in the full statement.
        if (template.getHashValue() != null) {
            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.HASHVALUE=?");
        }
        int version = template.getVersion();
        if (version >= 0) {
            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.VERSION=" + version);
        }

        // Client-certificate templates match only pending rows (1), and all other templates match
        // only non-pending rows (0).
        if (template instanceof KLMClientCertificate) {
            if (b.length() > 0)
                b.append(" AND ");
           b.append("T1.PENDING_TRUST=1");
        } else {
            if (b.length() > 0)
                b.append(" AND ");
            b.append("T1.PENDING_TRUST=0");  
        }

        return b.toString();
    }
}
