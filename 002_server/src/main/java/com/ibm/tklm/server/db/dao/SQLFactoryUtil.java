/*
 * Static helpers that build SQL text fragments from arrays: comma-separated lists of quoted
 * strings or bare ints, and "column= ?" conditions joined by AND. There is also an instance method
 * that converts a Date to a Timestamp with the same milliseconds. The helpers share no state.
 */
package com.ibm.tklm.server.db.dao;

import java.sql.Timestamp;
import java.util.Date;

public class SQLFactoryUtil {

    /**
     * Same as the two-argument form with toUpperCase false.
     */
    public static String SqlOr(String[] lista) {
        return SqlOr(lista, false);
    }

    /**
     * For example, {"a","O'B"} gives "'a','O''B'". A null or empty array gives null. A null
     * element becomes 'null' when not upper-casing, but throws NullPointerException when
     * toUpperCase is true.
     */
    public static String SqlOr(String[] lista, boolean toUpperCase) {

        String sqlQualifier = null;
        String listaElement = null;
        if (lista != null && lista.length > 0) {
            for (int i = 0; i < lista.length; i++) {
                listaElement = null;
                if (toUpperCase) {
                    listaElement = lista[i].toUpperCase();
                } else {
                    listaElement = lista[i];
                }
                // escape quotes so the value stays a single SQL literal
                if (listaElement != null) {
                    listaElement = listaElement.replace("'", "''");
                }
                if (i == 0) {
                    sqlQualifier = "'" + listaElement + "'";
                } else {
                    sqlQualifier = sqlQualifier + ",'" + listaElement + "'";
                }
            }
        }

        return sqlQualifier;
    }

    /**
     * For example, {1,2,3} gives "1,2,3". A null or empty array gives "", unlike the string form,
     * which gives null.
     */
    public static String SqlOr(int[] lista) {
        String sqlQualifier = "";
        if (lista != null && lista.length > 0) {
            for (int i = 0; i < lista.length; i++) {

                if (i == 0) {
                    sqlQualifier = "" + lista[i];
                } else {
                    sqlQualifier = sqlQualifier + "," + lista[i];
                }
            }
        }

        return sqlQualifier;
    }

    /**
     * Instance method, unlike the other helpers. A null date gives null; otherwise the epoch
     * milliseconds are carried over unchanged.
     */
    public Timestamp convertToTimestamp(Date date) {
        Timestamp tempTimestampObj = null;
        if (date != null) {
            tempTimestampObj = new Timestamp(date.getTime());
        }
        return tempTimestampObj;
    }

    /**
     * For example, {"name","type"} gives "name= ? AND type= ?". Values must then be bound in array
     * order. A null or empty array gives null, and elements are inserted as column names without
     * quoting.
     */
    public static String createWhereClauseSQLstmt(String[] list, boolean toUpperCase) {

        String whereClause = null;
        String listaElement = null;
        if (list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                listaElement = null;
                if (toUpperCase) {
                    listaElement = list[i].toUpperCase();
                } else {
                    listaElement = list[i];
                }
                if (i == 0) {
                    whereClause = listaElement + "= ?";
                } else {
                    whereClause = whereClause + " AND " + listaElement + "= ?";
                }
            }
        }
        return whereClause;
    }

}
