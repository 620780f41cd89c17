/*
 * Maps a Java field type to the SQLite storage class used for its column.
 */
package torsara.com.torsara.framework.db;

import java.util.Date;

/**
 * SQLite column types for model fields.
 */
public enum DBType {
    INTEGER, REAL, TEXT;

    public static DBType fromType(Class<?> type) {
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class
                || type == Short.class || type == short.class || type == Boolean.class || type == boolean.class
                || type == Date.class) {
            // Booleans and Dates are stored as integers too. Every type not listed here, String
            // included, falls through to TEXT.
            return INTEGER;
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return REAL;
        }
        return TEXT;
    }
}
