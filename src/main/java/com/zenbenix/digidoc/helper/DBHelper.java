/*
 * Records the documents and their page paths in two SQLite tables. PolygonViewScreen appends page
 * paths, and the lists read them back. The tables are not linked: insertPath accepts any id,
 * whether or not insertId registered it. A schema upgrade drops both tables.
 */
package com.zenbenix.digidoc.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The saved documents: the numbers n of the folders "Doc Scanner<n>" that HomeActivity lists, and
 * the page paths of each document in the order they were added.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "documents.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE documents (id INTEGER PRIMARY KEY)");
        // pages has no key, so the same path can be stored more than once.
        db.execSQL("CREATE TABLE pages (doc_id INTEGER, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS documents");
        db.execSQL("DROP TABLE IF EXISTS pages");
        onCreate(db);
    }

    /** Registers document number id; registering it again changes nothing. */
    public void insertId(int id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        // CONFLICT_IGNORE skips a row whose id already exists instead of failing.
        getWritableDatabase().insertWithOnConflict("documents", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<Integer> getAllIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Ascending, so document numbers are listed from lowest to highest.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM documents ORDER BY id", null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    public void insertPath(int id, String path) {
        ContentValues values = new ContentValues();
        values.put("doc_id", id);
        values.put("path", path);
        getWritableDatabase().insert("pages", null, values);
    }

    public ArrayList<String> getAllPath(int id) {
        ArrayList<String> paths = new ArrayList<>();
        // The id is bound as a parameter. Rows get their rowid on insert, so this lists pages in
        // the order insertPath added them.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT path FROM pages WHERE doc_id = ? ORDER BY rowid",
                new String[]{String.valueOf(id)});
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        return paths;
    }
}
