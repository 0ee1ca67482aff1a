/*
 * Backs up the DB2 database behind the current JDBC connection and keeps a last backup date in the
 * KMT_BACKUP table. backup gets the database name from the connection URL through parseURL and
 * runs the backup through the jdbc Backup helper. It fills a KLMBackupDatabaseItem from the
 * returned timestamp, finds the matching file in the backup directory with setDB2BackupFileName,
 * and saves the directory under the tklm.backup.db2.dir configuration key. getLastBackupDate and
 * updateLastBackupDate read and write the LASTBACKUPDATE column separately from backup.
 * createRestoreUTCStoptime is a static helper that backup also uses.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.BackupException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.db.dao.jdbc.Backup;
import com.ibm.tklm.server.db.dao.jdbc.DataBaseMetaData;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class Db2Backup extends TklmEntity {

    private static final String className = Db2Backup.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();
    /**
     * SimpleDateFormat pattern for the rollforward stop time: the date parts joined by hyphens,
     * then the 24-hour hour, minute and second joined by dots, so a time of 14:05:09 ends in
     * -14.05.09.
     */
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd-HH.mm.ss";

    public static final String TABLE_NAME = "KMT_BACKUP";
    public static final String COLUMN_LASTBACKUPDATE = "LASTBACKUPDATE";

    /**
     * Selects LASTBACKUPDATE with no WHERE clause; getLastBackupDate uses only the first row
     * returned.
     */
    private static final String GET_LASTBACKUPTIMESTAMP = "SELECT " + COLUMN_LASTBACKUPDATE + " FROM " + TABLE_NAME;

    /**
     * Lazily created shared instance; the constructor is private, so getInstance is the only way
     * to obtain one.
     */
    private static Db2Backup theInstance = null;

    private Db2Backup() {
    }

    public static Db2Backup getInstance() {
        if (theInstance == null) {
            // There is a slight chance that the instance might be created twice but that should be ok as long as all the
            // data is in DB.
            theInstance = new Db2Backup();
        }
        return theInstance;
    }

    /**
     * Throws BackupException before any database work when the URL cannot be parsed or backupDir
     * is null. Returns null when the backup result set has no row, but the configuration is still
     * updated in that case.
     */
    public KLMBackupDatabaseItem backup(String backupDir) throws TklmDataStoreException {

        debug.entry("klmstoreapi", className, "backup");
        KLMBackupDatabaseItem klmdbItem = null;

        // The URL supplies the name of the database to back up, and the product version is copied
        // into the returned item.
        String dburl = DataBaseMetaData.getInstance().getURL();
        String dbversion = DataBaseMetaData.getInstance().getProductVersion();
        String dbName = parseURL(dburl);

        if (dbName == null) {
            // There was some problem in parsing the url, hence cannot proceed further
            BackupException ex = new BackupException("CTGKM0802E", new Object[] {dburl});
            ex.setExceptionType(ex.DBNAME);
            throw ex;
        }

        if (backupDir == null) {
            BackupException ex = new BackupException("CTGKM0803E");
            ex.setExceptionType(ex.BACKUPDIR);
            throw ex;
        }

        Backup bkup = new Backup();

        ResultSet rs = null;
        try {
            // Column 1 of the first row is the backup timestamp as a string. It is stored on the
            // item and is later used as the substring that identifies the backup file.
            rs = bkup.backup(dbName, backupDir);

            if (rs.next()) {
                klmdbItem = new KLMBackupDatabaseItem();
                String timestamp = rs.getString(1);
                debug.trace("klmstoreapi", className, "backup", "Timestamp=" + timestamp);
                klmdbItem.setDatabaseType(KLMBackupDatabaseItem.DB_TYPE.DB2);
                klmdbItem.setBackupTimestamp(timestamp);
                klmdbItem.setDBVersion(dbversion);
                // The stop time is the current time after the backup call returns, not the
                // timestamp reported for the backup.
                final String rollforwardStopTime = Db2Backup.createRestoreUTCStoptime(new Date());
                debug.trace("klmstoreapi", className, "backup", "rollforwardStopTime=" + rollforwardStopTime);
                klmdbItem.setRollforwardStopTime(rollforwardStopTime);
                klmdbItem.setBackupDirectoryPath(backupDir);
            }
        } catch (SQLException e) {
            // Three recognised SQL errors become a BackupException with its own message code and
            // type. The checks run in this order, so an error that matches more than one check
            // gets the first matching type.
            if (Utils.isOnlineBackupNotEnabled(e)) {
                BackupException ex = new BackupException("CTGKM0804E");
                ex.setExceptionType(ex.ONLINE_BACK_NOT_ENABLED);
                throw ex;
            } else if (Utils.isInvalidBackupPath(e)) {
                BackupException ex = new BackupException("CTGKM0805E", new Object[] {backupDir});
                ex.setExceptionType(ex.INVALIDPATH);
                throw ex;
            } else if (Utils.isNoDiskSpaceError(e)) {
                BackupException ex = new BackupException("CTGKM0915E", new Object[] {backupDir});
                ex.setExceptionType(ex.NODISKSPACE);
                throw ex;
            } else {
                Utils.defaultSqlExceptionHandler(Db2Backup.class.getName(), "backup", e);
            }
        } finally {
            // Closing in finally releases the result set whether the backup succeeded or threw.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                Utils.defaultSqlExceptionHandler(Db2Backup.class.getName(), "backup", e);
            }
        }

        // Runs after the result set is closed and only when a row was read, because the file
        // lookup needs the backup timestamp.
        if (klmdbItem != null) {
            setDB2BackupFileName(klmdbItem);
        }

        try {
            // Saves the backup directory in the data store configuration and writes it out. A
            // KLMException here is wrapped in TklmDataStoreException, even though the backup
            // itself has already finished.
            com.ibm.tklm.server.db.DataStoreConfig.getInstance().replace("tklm.backup.db2.dir", backupDir);
            com.ibm.tklm.server.db.DataStoreConfig.getInstance().write();
        } catch (KLMException e) {
            debug.trace("klmstoreapi", className, "backup", e);
            throw new TklmDataStoreException(e);
        }

        debug.exit("klmstoreapi", className, "backup");

        return klmdbItem;
    }

    /*
     * Extracts the database name from a DB2 JDBC URL of the form jdbc:db2://host:port/dbname.
     */
    private String parseURL(String dburl) {

        String methodName = "parseURL(dbUrl)";

        debug.entry("klmstoreapi", className, methodName);

        String protocol = null;
        String colon = null;
        String subProtocol = null;
        String slash1 = null;
        String slash2 = null;
        String host = null;
        String port = null;
        String colon1 = null;
        String dbNamePart = null;
        String dbName = null;

        if (dburl != null) {

            debug.trace("klmstoreapi", className, methodName, "dbUrl=" + dburl);

            StringTokenizer dburlTokens = new StringTokenizer(dburl, ":/", true);

            if (dburlTokens.hasMoreTokens()) {
                protocol = dburlTokens.nextToken();
            } else {
                return null;
            }

            // The protocol and subprotocol are compared case-insensitively, while colons must
            // match exactly.
            if (protocol != null && protocol.toLowerCase().equals("jdbc")) {
                debug.trace("klmstoreapi", className, methodName, "protocol=" + protocol);
            } else {
                return null;
            }

            if (dburlTokens.hasMoreTokens()) {
                colon = dburlTokens.nextToken();
            } else {
                return null;
            }

            if (colon != null && colon.equals(":")) {
                debug.trace("klmstoreapi", className, methodName, "colon=" + colon);
            } else {
                return null;
            }

            if (dburlTokens.hasMoreTokens()) {
                subProtocol = dburlTokens.nextToken();
            } else {
                return null;
            }

            if (subProtocol != null && subProtocol.toLowerCase().equals("db2")) {
                debug.trace("klmstoreapi", className, methodName, "subProtocol=" + subProtocol);
            } else {
                return null;
            }

            if (dburlTokens.hasMoreTokens()) {
                colon = dburlTokens.nextToken();
            } else {
                return null;
            }

            if (colon != null && colon.equals(":")) {
            } else {
                return null;
            }

            if (dburlTokens.hasMoreTokens()) {
                slash1 = dburlTokens.nextToken();
            } else {
                return null;
            }

            // A URL that ends right after the first slash sets slash2 to a blank here instead of
            // failing; the next token check then returns null.
            if (dburlTokens.hasMoreTokens()) {
                slash2 = dburlTokens.nextToken();
            } else {
                // Do not return error; just initialize to a blank
                slash2 = "";
            }

            // The pair is rejected only when neither token is a slash, so a slash followed by a
            // name also passes this check.
            if (slash1 != null && slash2 != null) {
                if (!slash1.equals("/") && !slash2.equals("/")) {
                    return null;
                }
            } else {
                return null;
            }

            debug.trace("klmstoreapi", className, methodName, "slash1=" + slash1);
            debug.trace("klmstoreapi", className, methodName, "slash2=" + slash2);

            if (dburlTokens.hasMoreTokens()) {
                colon1 = dburlTokens.nextToken();
            } else {
                return null;
            }

            if (colon1 != null && !colon1.equals(":") && !colon1.equals("/")) {
                host = colon1;
                if (dburlTokens.hasMoreTokens()) {
                    colon1 = dburlTokens.nextToken();
                } else {
                    return null;
                }
                debug.trace("klmstoreapi", className, methodName, "host=" + host);
            }

            // The port is optional. If the URL ends right after the port, colon1 stays a colon, no
            // name is read, and null is returned.
            if (colon1.equals(":")) {
                if (dburlTokens.hasMoreTokens()) {
                    port = dburlTokens.nextToken();
                    debug.trace("klmstoreapi", className, methodName, "port=" + port);
                    if (dburlTokens.hasMoreTokens()) {
                        colon1 = dburlTokens.nextToken();
                    }
                }
            }

            // Only the single token after this slash becomes the name, so anything after a further
            // colon or slash is ignored.
            if (colon1.equals("/")) {
                if (dburlTokens.hasMoreTokens()) {
                    dbNamePart = dburlTokens.nextToken();
                } else {
                    return null;
                }

                if (dbNamePart != null) {
                    dbName = dbNamePart;
                }
                debug.trace("klmstoreapi", className, methodName, "dbName=" + dbName);
            }
        }
        debug.exit("klmstoreapi", className, methodName);
        return dbName;
    }

    /**
     * Stores on the item the canonical path of the first regular file in the backup directory
     * whose name contains the backup timestamp. Does nothing when the path is null or the
     * directory does not exist. listFiles has no defined order, so when several files match, which
     * one is picked is not fixed.
     */
    private void setDB2BackupFileName(KLMBackupDatabaseItem klmdbItem) {
        String backupPath = klmdbItem.getBackupDirectoryPath();
        if (backupPath == null) {
            return;
        }
        File file = new File(backupPath);
        if (!file.exists()) {
            return;
        }
        String timeStamp = klmdbItem.getBackupTimestamp();
        File[] files = file.listFiles();
        for (File fi : files) {
            if (fi.isDirectory()) {
                continue;
            }
            if (fi.getName().contains(timeStamp)) {
                try {
                    // If the canonical path cannot be resolved, the stack trace is printed, the
                    // file path stays unset, and the loop still stops.
                    klmdbItem.setBackupFilePath(fi.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /* Formats the given time in the default time zone. This time will be used as the rollforward stop time during restore. */
    public static String createRestoreUTCStoptime(Date localTime) {
        // A new formatter is created on every call, so separate callers share no SimpleDateFormat
        // instance.
        DateFormat dateFormat = new SimpleDateFormat(UTC_DATE_FORMAT);
        // Using the default zone means the string is in the JVM's local time.
        TimeZone tz = TimeZone.getDefault();
        dateFormat.setTimeZone(tz);

        return dateFormat.format(localTime);
    }

    /*
     * Get the last backup date if it has been persisted in the backup database table.
     */
    public Date getLastBackupDate() throws TklmDataStoreException {

        String methodName = "getLastBackupTimestamp ()";

        debug.entry("admin", className, methodName);

        ResultSet rs = null;
        final Search keySearchTag = new Search();

        // The parameter set is empty because the query has no placeholders.
        rs = keySearchTag.executeSQL(GET_LASTBACKUPTIMESTAMP, new NamedParameters());

        try {
            // Returns the first row's value, since a Timestamp is a Date. Returns null when the
            // column is NULL, when there is no row, or when no result set came back.
            if (rs != null && rs.next()) {
                return rs.getTimestamp(1);
            }
        } catch (SQLException sqlex) {
            Utils.defaultSqlExceptionHandler(className, methodName, sqlex);
        } finally {

            try {
                if (rs != null) {
                    // The statement is closed before the result set. This finally block also runs
                    // after the return above, and by then the Timestamp has already been read.
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlex) {
                Utils.defaultSqlExceptionHandler(className, methodName, sqlex);
            }
        }

        return null;
    }

    /*
     * Update the backup timestamp.
     */
    public void updateLastBackupDate(Date timeStamp) throws TklmDataStoreException {

        String methodName = "updateLastBackupTimestamp (timestamp)";

        debug.entry("admin", className, methodName);

        final Update updateTag = new Update();
        final NamedParameters whereParams = new NamedParameters();
        final NamedParameters columnNameValues = new NamedParameters();
        // The cast gives the null the Timestamp type, so the Timestamp form of addParam is chosen
        // and the stored date is cleared.
        if (timeStamp == null) {
            columnNameValues.addParam(COLUMN_LASTBACKUPDATE, (Timestamp) null);
        } else {
            columnNameValues.addParam(COLUMN_LASTBACKUPDATE, new Timestamp(timeStamp.getTime()));
        }

        // Passes an empty where parameter set, and LASTBACKUPDATE is the only column value
        // supplied.
        updateTag.execute(TABLE_NAME, "", columnNameValues, whereParams);

        debug.exit("admin", className, methodName);

    }

}
