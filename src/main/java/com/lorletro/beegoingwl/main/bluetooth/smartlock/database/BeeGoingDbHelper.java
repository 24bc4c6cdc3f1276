/*
 * Creates the SQLite database that stores saved locks. The default constructor opens database
 * "BeeGoing" at version 1, and onCreate builds a single BeeGoing table with an autoincrement _ID
 * plus the mac, name, password and is_notify columns.
 */
package com.lorletro.beegoingwl.main.bluetooth.smartlock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BeeGoingDbHelper extends SQLiteOpenHelper {

    public BeeGoingDbHelper(Context context) {
        this(context, "BeeGoing", 1);
    }

    public BeeGoingDbHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public BeeGoingDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private void createTable(SQLiteDatabase db) {
        String createTableSql = "create table BeeGoing(_ID integer primary key autoincrement" + ",mac text" + ",name text" + ",password text" + ",is_notify integer" + ")";
        db.execSQL(createTableSql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Nothing happens on a version change, so raising the version leaves the existing table
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
