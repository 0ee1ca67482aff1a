/*
 * Reads rows of the KMT_MACHINE table into KLMMachineIdentifier objects through one lazily created
 * shared instance. lookup, searchAll and the three searchByTemplate overloads each get a ResultSet
 * from a new Search and pass it to processResultSet, which maps every row and closes the result
 * set and its statement. The template searches build their filter with getNamedParametersMap.
 * lookupForUpdate takes its own path through Search.lookupForUpdate and processForUpdateRow,
 * filling only UUID and version. The lookups throw ObjectDoesNotExistException when nothing
 * matches, while the template searches return null instead of an empty collection.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MachineMetaDataSearch {

    /**
     * Passed as the class tag to every debug entry, exit and trace call, and to the SQL exception
     * handler.
     */
    private final static String CLASS_NAME = MachineMetaDataSearch.class.getName();
    //Reference to the debug variable
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Shared instance returned by getInstance; it stays null until the first call.
     */
    private static MachineMetaDataSearch theInstance;

    static {
        theInstance = null;
    }

    /**
     * Private, so instances can only be obtained through getInstance.
     */
    private MachineMetaDataSearch() {
    }

    /**
     * Builds the instance on the first call while the field is still null, and returns that same
     * object on later calls.
     */
    public static MachineMetaDataSearch getInstance() {
        if (theInstance == null) {
            theInstance = new MachineMetaDataSearch();
        }
        return theInstance;
    }

    /**
     * Returns the machine whose UUID column equals uuid. A null uuid returns null before any query
     * and before the exit trace. If several rows match, only the first one the collection's
     * iterator yields is returned.
     */
    public KLMMachineIdentifier lookup(String uuid) throws TklmDataStoreException {
        debug.entry("klmapi", CLASS_NAME, "lookup (MachineUUID)", new Object[]{uuid});
        if (uuid == null) {
            return null;
        }
        // processResultSet closes this result set and its statement, so rs must not be read again
        // after it is passed on.
        ResultSet rs = new Search().searchByName("KMT_MACHINE", "", "UUID", uuid);
        Collection<KLMMachineIdentifier> machines = processResultSet(rs);
        KLMMachineIdentifier machine = null;
        if (machines.size() > 0) {
            machine = machines.iterator().next();
        }
        // An empty result becomes an exception tagged with the UUID and MACHINETYPE, so a non-null
        // uuid never produces a null return.
        if (machine == null) {
            ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
            ex.setObjectUUID(uuid);
            ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.MACHINETYPE);
            throw ex;
        }
        debug.exit("klmapi", CLASS_NAME, "lookup (MachineUUID)", machine);
        return machine;
    }

    /**
     * Returns every machine row. The result can be empty but not null, because processResultSet
     * always returns its list.
     */
    public Collection<KLMMachineIdentifier> searchAll() throws TklmDataStoreException {
        debug.entry("klmapi", CLASS_NAME, "searchAll()");
        ResultSet rs = new Search().searchAll("KMT_MACHINE", "");
        Collection<KLMMachineIdentifier> machines = processResultSet(rs);
        debug.exit("klmapi", CLASS_NAME, "searchAll()", "Number of machines found: " + machines.size());
        return machines;
    }

    /**
     * Filters KMT_MACHINE with the parameters from getNamedParametersMap. The template must be
     * non-null, since its getters are called directly. When nothing matches, it returns null
     * rather than an empty collection.
     */
    public Collection<KLMMachineIdentifier> searchByTemplate(KLMMachineIdentifier machineSearchTemplate)
            throws TklmDataStoreException {
        debug.entry("klmapi", CLASS_NAME, "searchByTemplate()");

        ResultSet rs = new Search().searchByANDFilter("KMT_MACHINE", "",
                getNamedParametersMap(machineSearchTemplate));
        Collection<KLMMachineIdentifier> searchResultsList = processResultSet(rs);
        // Callers must null-check the result. The success exit is logged under "klmstoreapi",
        // while the empty case is logged under "klmapi".
        if (searchResultsList == null || searchResultsList.size() == 0) {
            debug.exit("klmapi", CLASS_NAME, "searchByTemplate()", "The search criteria does not match any device.");
            return null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate()", searchResultsList);
        return searchResultsList;
    }

    /**
     * Convert the ResultSet (from a query) to a collection of machine identifiers and close it.
     */
    private Collection<KLMMachineIdentifier> processResultSet(
            ResultSet rs) throws TklmStoreSqlException {
        debug.entry("klmapi", CLASS_NAME, "processResultSet(rs)");
        Collection<KLMMachineIdentifier> searchResultsList = new ArrayList<KLMMachineIdentifier>();

        try {
            // Each row becomes one identifier with all six columns. FAMILYTYPE and VERSION are
            // read with getInt, which returns 0 for an SQL NULL.
            while (rs.next()) {
                KLMMachineIdentifier currentMachine = new KLMMachineIdentifier();
                currentMachine.setUuid(rs.getString("UUID"));
                currentMachine.setDescription(rs.getString("DESCRIPTION"));
                currentMachine.setMachineText(rs.getString("MACHINETEXT"));
                currentMachine.setMachineID(rs.getString("MACHINEID"));
                currentMachine.setFamilyType(rs.getInt("FAMILYTYPE"));
                currentMachine.setVersion(rs.getInt("VERSION"));
                searchResultsList.add(currentMachine);
            }
        } catch (SQLException e) {
            // If the shared handler returns instead of throwing, the machines mapped before the
            // failure are still returned.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", e);
        } finally {
            try {
                if (rs != null) {
                    // The statement is fetched before rs.close(), because getStatement cannot be
                    // called on a closed result set.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, "processResultSet(rs)", e);
            }
        }

        debug.exit("klmapi", CLASS_NAME, "processResultSet(rs)", "Number of machines found: " + searchResultsList.size());

        return searchResultsList;
    }

    /**
     * Given a machine identifier object will return the named parameters map. If the UUID is set, only the UUID is used.
     */
    private NamedParameters getNamedParametersMap(KLMMachineIdentifier machineSearchTemplate) {
        debug.entry("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", new Object[]{machineSearchTemplate});
        NamedParameters parms = new NamedParameters();
        // A set UUID wins over every other field. For example, a template with UUID "u1" and
        // version 3 filters on UUID alone.
        if (machineSearchTemplate.getUuid() != null) {
            debug.trace("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", "UUID=" + machineSearchTemplate.getUuid());
            parms.addParam("UUID", machineSearchTemplate.getUuid());
            debug.exit("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", "UUID specified-Other parameters will not be used.");
            return parms;
        } else {
            // Without a UUID, each non-null string field adds one equality parameter. A template
            // with all fields unset yields an empty parameter set.
            if (machineSearchTemplate.getMachineText() != null) {
                String machineText = machineSearchTemplate.getMachineText();
                debug.trace("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", "Machine text=" + machineText);
                parms.addParam("MACHINETEXT", machineText);
            }
            if (machineSearchTemplate.getDescription() != null) {
                String description = machineSearchTemplate.getDescription();
                debug.trace("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", "Machine description=" + description);
                parms.addParam("DESCRIPTION", description);
            }
            if (machineSearchTemplate.getMachineID() != null) {
                String machineID = machineSearchTemplate.getMachineID();
                debug.trace("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", "MachineID=" + machineID);
                parms.addParam("MACHINEID", machineID);
            }
            // For the int fields, any negative value means "not set", so 0 is a real filter.
            // familyType 0 adds FAMILYTYPE=0, while -1 adds nothing. VERSION follows the same
            // rule.
            if (machineSearchTemplate.getFamilyType() > -1) {
                int familyType = machineSearchTemplate.getFamilyType();
                debug.trace("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", "Family type=" + familyType);
                parms.addParam("FAMILYTYPE", familyType);
            }
            if (machineSearchTemplate.getVersion() > -1) {
                int version = machineSearchTemplate.getVersion();
                debug.trace("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)", "version=" + version);
                parms.addParam("VERSION", machineSearchTemplate.getVersion());
            }

        }
        debug.exit("klmapi", CLASS_NAME, "getNamedParametersMap(machineSearchTemplate)");
        return parms;
    }

    /**
     * Reads the row for uuid through Search.lookupForUpdate and keeps only UUID and version, which
     * is what MachineMetaDataUpdate needs for its version check. A null uuid returns null; a
     * missing row throws ObjectDoesNotExistException.
     */
    public KLMMachineIdentifier lookupForUpdate(String uuid) throws TklmDataStoreException {
        String methodName = "lookupMachineForUpdate (String)";
        debug.entry("klmapi", CLASS_NAME, methodName, new Object[]{uuid});
        if (uuid == null) {
            return null;
        }
        Search s = new Search();
        ResultSet rs = s.lookupForUpdate("KMT_MACHINE", "", uuid);
        KLMMachineIdentifier machineObjectForUpdate = null;
        try {
            // Only the first row is read. The ObjectDoesNotExistException thrown in the else
            // branch is not an SQLException, so it skips the catch, and the finally block still
            // closes the statement and result set.
            if (rs.next()) {
                machineObjectForUpdate = processForUpdateRow(rs);
            } else {
                debug.exit("klmapi", CLASS_NAME, methodName, "Machine with uuid " + uuid + "does not exist.");
                ObjectDoesNotExistException ex = new ObjectDoesNotExistException();
                ex.setObjectUUID(uuid);
                ex.setObjectType(TklmDataStoreException.OBJECT_TYPE.MACHINETYPE);
                throw ex;
            }
        } catch (SQLException e) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, e);
            }
        }
        debug.exit("klmapi", CLASS_NAME, methodName, machineObjectForUpdate.toString());
        return machineObjectForUpdate;
    }

    /**
     * Reads UUID and VERSION from the row the cursor is already on, so the caller must have called
     * rs.next() and gotten true first.
     */
    private KLMMachineIdentifier processForUpdateRow(ResultSet rs) throws SQLException {
        String method = "processForUpdateRow(ResultSet)";
        KLMMachineIdentifier machineIdentifier = new KLMMachineIdentifier();
        machineIdentifier.setUuid(rs.getString("UUID"));
        machineIdentifier.setVersion(rs.getInt("VERSION"));
        debug.exit("klmapi", CLASS_NAME, method, "UUID=" + machineIdentifier.getUuid() + ",Version=" + machineIdentifier.getVersion());
        return machineIdentifier;
    }

    /**
     * Paged variant: offset and count are passed unchanged to Search.searchByANDFilter. The
     * UUID-first filtering and the null-on-empty return match the unpaged overload.
     */
    public Collection<KLMMachineIdentifier> searchByTemplate(KLMMachineIdentifier machineSearchTemplate, int offset, int count)
            throws TklmDataStoreException {
        debug.entry("klmapi", CLASS_NAME, "searchByTemplate(machineSearchTemplate, offset, count)");
        ResultSet rs = new Search().searchByANDFilter("KMT_MACHINE", "", getNamedParametersMap(machineSearchTemplate), offset,
                count);
        Collection<KLMMachineIdentifier> searchResultsList = processResultSet(rs);
        if (searchResultsList == null || searchResultsList.size() == 0) {
            debug.exit("klmapi", CLASS_NAME, "searchByTemplate(machineSearchTemplate, offset, count)",
                    "The search criteria does not match any device.");
            return null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(machineSearchTemplate, offset, count)", searchResultsList);
        return searchResultsList;
    }

    /**
     * Passes ordering, the column-to-SQL map, isConjunction and countHolder unchanged to Search.
     * The filter values still come from getNamedParametersMap, so a set UUID overrides the other
     * template fields. Its debug traces reuse the three-argument overload's method label.
     */
    public Collection<KLMMachineIdentifier> searchByTemplate(KLMMachineIdentifier machineSearchTemplate, int offset, int count,
            String orderByColName, Map<String, String> columnSQLMap, boolean isConjunction, CountHolder countHolder)
                    throws TklmDataStoreException {
        debug.entry("klmapi", CLASS_NAME, "searchByTemplate(machineSearchTemplate, offset, count)");
        ResultSet rs = new Search().searchByANDFilter("KMT_MACHINE", "", getNamedParametersMap(machineSearchTemplate), offset,
                count, orderByColName, columnSQLMap, isConjunction, countHolder);
        Collection<KLMMachineIdentifier> searchResultsList = processResultSet(rs);
        if (searchResultsList == null || searchResultsList.size() == 0) {
            debug.exit("klmapi", CLASS_NAME, "searchByTemplate(machineSearchTemplate, offset, count)",
                    "The search criteria does not match any device.");
            return null;
        }
        debug.exit("klmstoreapi", CLASS_NAME, "searchByTemplate(machineSearchTemplate, offset, count)", searchResultsList);
        return searchResultsList;
    }

}
