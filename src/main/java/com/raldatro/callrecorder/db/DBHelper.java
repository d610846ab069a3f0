/*
 * Creates and versions the SQLite file callrecorder.db with three tables: settings (an integer id
 * to text), records (one row per call) and conv_list (one row per user1 key). When the version
 * number changes, all three tables are dropped and recreated, so stored rows are lost, not
 * migrated.
 */
package com.raldatro.callrecorder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "callrecorder.db";
    /**
     * Raising this number makes onUpgrade run on existing databases, which wipes every row in the
     * three tables.
     */
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, data TEXT)");
        // Autoincrement: recordings are named after the id, so an id must not come back.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, name TEXT, data1 INTEGER, data2 INTEGER, time INTEGER)");
        db.execSQL("CREATE TABLE conv_list (user1 TEXT PRIMARY KEY, msg TEXT, data1 INTEGER, data2 INTEGER, msgcount INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS records");
        db.execSQL("DROP TABLE IF EXISTS conv_list");
        onCreate(db);
    }
}
