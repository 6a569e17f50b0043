package com.zalrozo.blellib.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the lock models found by scanning, one serialized LockerModel per lock serial, so the
 * next connect can skip the scan.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "locklib.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists sdk_lockmodel(lockModel BLOB, lockSn TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
