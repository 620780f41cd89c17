/*
 * Keeps one shared SQLiteOpenHelper for the torsara.db database, which the ORM uses for every read
 * and write. When the database is first created, it runs the table script that ORM generates.
 * Instance creation and writable access both lock on the application context. When the stored
 * version differs, every user table is dropped and the script runs again.
 */
package torsara.com.torsara.framework.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.utils.RLog;

public class SQLiteWorker extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "torsara.db";

    public static SQLiteWorker instance;
    SQLiteDatabase db;

    /**
     * Creates the instance on first call and checks again inside the lock, so a thread that waited
     * on the lock reuses the instance built meanwhile.
     */
    public static SQLiteWorker getInstance() {
        if (instance == null) {
            synchronized (TorsaraApplication.getContext()) {
                if (instance == null) {
                    instance = new SQLiteWorker(TorsaraApplication.getContext());
                }
            }
        }
        return instance;
    }

    public SQLiteDatabase getWrappedWritableDB() {
        synchronized (TorsaraApplication.getContext()) {
            return getWritableDatabase();
        }
    }

    private SQLiteWorker(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the writable database here runs onCreate or onUpgrade at once if the file is new
        // or its version differs.
        db = getWrappedWritableDB();
    }

    public static void dropDB(Context ctx){
        boolean drop = ctx.deleteDatabase(DATABASE_NAME);
        RLog.d("HTTPsss", drop?"DB SUCCESSFULLY DELETED:-)":"DB DID NOT DELETED!:-;");
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String quaries = ORM.buildCreateTablesQuery();
        // ORM ends each statement with a newline, so splitting yields one statement per entry;
        // blank entries from its extra newlines are skipped below.
        String[] split = quaries.split("\n");
        for (String s : split) {
            try {
                if (!s.trim().isEmpty()) {
                    database.execSQL(s);
                    RLog.d("DataBase", "---TABLES CREATED---- : " + s);
                }
            } catch (Exception e){
                // A failing statement is only logged, so the remaining tables are still created.
                RLog.d("DataBase", "Erro @ SQLiteWorker.onCreate " + e.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion !=oldVersion) {
            // The open database's tables are dropped and created anew; its file stays, as the
            // upgrade runs on it.
            List<String> tables = new ArrayList<>();
            // Android's and SQLite's internal tables are left out of the drop list.
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
            cursor.close();
            // Names are collected and the cursor closed before any table is dropped.
            for (String table : tables) {
                database.execSQL("DROP TABLE " + table);
            }
            onCreate(database);
        }
    }
}
