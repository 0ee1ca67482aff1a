/*
 * Writes the running application's name into the OWNERTOKEN column of the KMT_SCH_TASK row whose
 * TASKID matches. It uses one lazily created shared instance and the Update helper. The name is
 * looked up from JNDI at java:app/AppName on each call.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SchedulerTaskDataUpdate {

    private KMSDebug debug = KMSDebug.getDebug();

    private final static String TABLE_NAME = "KMT_SCH_TASK";

    private final static String FILTER_COLUMN = "TASKID";

    private final static String UPDATE_COLUMN_NAME = "OWNERTOKEN";

    /**
     * Public and used as the class tag in debug entry and exit calls.
     */
    public final static String className = SchedulerTaskDataUpdate.class.getName();

    private static SchedulerTaskDataUpdate theInstance;

    static {
        theInstance = null;
    }

    private SchedulerTaskDataUpdate() {
    }

    /**
     * Creates the instance on the first call while the field is null, and returns it afterwards.
     */
    public static SchedulerTaskDataUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new SchedulerTaskDataUpdate();
        }
        return theInstance;
    }

    public void update(String taskId) throws TklmDataStoreException {
        String method = "update(taskId)";
        // A null taskId only logs entry and exit and writes nothing.
        if (taskId == null) {
            debug.entry("klmstoreapi", className, method, new Object[]{"Null parameter"});
            debug.exit("klmstoreapi", className, method);
            return;
        }

        debug.entry("klmstoreapi", className, method, new Object[]{taskId});

        NamedParameters whereList = new NamedParameters();

        whereList.addParam(FILTER_COLUMN, taskId);

        NamedParameters updateList = new NamedParameters();
        // The owner name is fetched anew on every update rather than cached.
        updateList.addParam(UPDATE_COLUMN_NAME, getApplicationName());

        Update u = new Update();
        u.execute(TABLE_NAME, "", updateList, whereList);
        debug.exit("klmstoreapi", className, method);
    }

    /**
     * A NamingException gives an empty string, so the update still runs and writes that empty
     * value. A bound object that is not a String would throw ClassCastException, which is not
     * caught here.
     */
    private String getApplicationName() {
        try {
            InitialContext ic = new InitialContext();
            return (String) ic.lookup("java:app/AppName");
        } catch (NamingException e) {
            return "";
        }
    }

}
