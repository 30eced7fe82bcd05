/*
 * Stores picture records in the SQLite table "picture" through the shared helper from Storage.
 * createTable runs the schema statements, save inserts a ContactBase.Picture under its own id,
 * fetch pages rows back newest first, and tableExists checks sqlite_master for the table. Unlike
 * the message table, the id here is supplied by the caller instead of generated.
 */
package com.bravovex.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.util.Log;

import com.bravovex.model.ContactBase;

import java.util.ArrayList;
import java.util.List;

public class PictureStorage extends Storage {

    private static final String TAG = PictureStorage.class.getSimpleName();

    public static final String TABLE = "picture";

    public static final String[] sql = new String[] {
            "CREATE TABLE IF NOT EXISTS " + TABLE
                    + " ( id INTEGER PRIMARY KEY, url TEXT, content TEXT, width INTEGER, height INTEGER, "
                    + "position INTEGER, likes INTEGER, time INTEGER, status INTEGER)",
            "CREATE INDEX IF NOT EXISTS  pictureIdIndex ON " + TABLE + " ( id )",
            "CREATE INDEX IF NOT EXISTS  pictureStatusIndex ON " + TABLE + " ( status )" };

    /**
     * Runs the statements in array order, so the table exists before its indexes are built; IF NOT
     * EXISTS leaves existing objects unchanged. The first SQLException is logged, stops the loop
     * and makes the result false.
     */
    public static boolean createTable() {
        try {
            SQLiteDatabase db = helper().getWritableDatabase();
            for (int i = 0; i < sql.length; i++) {
                db.execSQL(sql[i]);
            }
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Create picture table excpeiton", e);

            return false;
        }
    }

    /**
     * Inserts under the picture's own id; as id is INTEGER PRIMARY KEY the returned row id equals
     * it, and a row already using that id makes insertOrThrow fail, which is logged and returns
     * false.
     */
    public static boolean save(ContactBase.Picture pic) {
        SQLiteDatabase db = helper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", pic.id);
        values.put("url", pic.url);
        values.put("content", pic.description);
        values.put("width", pic.width);
        values.put("height", pic.height);
        values.put("position", pic.position);
        values.put("likes", pic.likeCount);
        values.put("content", pic.description);
        values.put("status", pic.status);
        values.put("time", pic.time);
        try {
            long rowId = db.insertOrThrow(TABLE, null, values);
            if (rowId > 0) {
                pic.id = (int) rowId;
            }
            return true;
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }

        return false;
    }

    /**
     * Pages matching rows newest first with the same "offset,count" limit form as
     * MessageStorage.fetch; position is not read back.
     */
    public List<ContactBase.Picture> fetch(String where, int offset, int limit) {
        SQLiteDatabase db = helper().getWritableDatabase();
        String[] columns = new String[] { "id", "url", "status", "width", "height", "content", "time", "likes" };
        Cursor cursor = db.query(TABLE,
                columns,
                where,
                null,
                null,
                null,
                "time desc",
                offset + "," + limit);

        List<ContactBase.Picture> locallist = new ArrayList<ContactBase.Picture>();
        while (cursor.moveToNext()) {
            // The Picture constructor takes a Parcel, so a freshly obtained one is passed and
            // recycled once construction returns; every loaded field is then set from the cursor.
            Parcel parcel = Parcel.obtain();
            ContactBase.Picture pic = new ContactBase.Picture(parcel);
            parcel.recycle();
            pic.id = cursor.getInt(cursor.getColumnIndex("id"));
            pic.url = cursor.getString(cursor.getColumnIndex("url"));
            pic.status = cursor.getInt(cursor.getColumnIndex("status"));
            pic.width = cursor.getInt(cursor.getColumnIndex("width"));
            pic.height = cursor.getInt(cursor.getColumnIndex("height"));
            pic.description = cursor.getString(cursor.getColumnIndex("content"));
            pic.time = cursor.getInt(cursor.getColumnIndex("time"));
            pic.likeCount = cursor.getInt(cursor.getColumnIndex("likes"));
            locallist.add(pic);
        }

        cursor.close();

        return locallist;
    }

    /**
     * True when sqlite_master lists a table named "picture"; the cursor is closed on both paths.
     */
    public boolean tableExists() {
        SQLiteDatabase db = helper().getReadableDatabase();

        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + TABLE + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

}
