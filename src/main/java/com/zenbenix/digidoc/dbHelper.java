/*
 * Stores subscription rows in a single SQLite table. Rows are only ever added, and getAllData
 * hands back a cursor that the caller must close.
 */
package com.zenbenix.digidoc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the phone subscription. Columns of getAllData(): 0 id, 1 tel ("tel:94" and the nine-digit
 * number, as the billing API names subscribers), 2 subscription id.
 */
public class dbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "subscription.db";
    public static final String TABLE_NAME = "subscription";

    public dbHelper(Context context) {
        // Schema version 1; a higher version runs onUpgrade, which drops the table and every row
        // in it.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, TEL TEXT, SUBID TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean insertData(String tel, String subId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("TEL", tel);
        contentValues.put("SUBID", subId);
        // insert returns -1 on failure. Nothing is unique apart from ID, so the same number can be
        // stored many times.
        return getWritableDatabase().insert(TABLE_NAME, null, contentValues) != -1;
    }

    public Cursor getAllData() {
        // ORDER BY ID lists rows in the order they were added, and the caller must close the
        // cursor.
        return getWritableDatabase().rawQuery("SELECT ID, TEL, SUBID FROM " + TABLE_NAME + " ORDER BY ID", null);
    }
}
