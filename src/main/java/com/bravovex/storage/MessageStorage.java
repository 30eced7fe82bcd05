/*
 * Persists chat messages in the SQLite table "message" and reads them back as Message objects,
 * each method taking its database from the shared helper inherited from Storage. Writes fill a
 * ContentValues map and insert or update rows; reads copy each cursor row column by column into a
 * new Message and then close the cursor. Status is stored as a MessageStatus ordinal, so the count
 * queries depend on the order of that enum's constants. Time filters compare the time column
 * against Unix seconds.
 */
package com.bravovex.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravovex.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageStorage extends Storage {

    private static final String TAG = MessageStorage.class.getSimpleName();

    public static final String TABLE = "message";

    /**
     * Schema statements: the table, then indexes on id, on status, and on dialogId with status and
     * time for per-dialog filtering. IF NOT EXISTS lets them run again on an existing database
     * without error.
     */
    public static final String[] sql = new String[] {
            "CREATE TABLE IF NOT EXISTS " + TABLE
                    + " ( id INTEGER PRIMARY KEY AUTOINCREMENT, svrId INTEGER, type INTEGER, format INTEGER, status INTEGER, "
                    + "time INTEGER, createTime INTEGER, dialogId INTEGER, content TEXT, imgPath TEXT, reserved TEXT, "
                    + "lvbuffer BLOB )",
            "CREATE INDEX IF NOT EXISTS  messageIdIndex ON " + TABLE + " ( id )",
            "CREATE INDEX IF NOT EXISTS  messageStatusIndex ON " + TABLE + " ( status )",
            "CREATE INDEX IF NOT EXISTS  messageDialogStatusTimeIndex ON " + TABLE + " (dialogId ,status, time)" };

    /**
     * Inserts a new row whose id comes from AUTOINCREMENT; createTime is stamped with the current
     * Unix seconds instead of being taken from the message. On success the generated row id is
     * written back into message.id, and false is returned only when insertOrThrow raises an
     * SQLException, which is logged.
     */
    public boolean save(Message message) {
        SQLiteDatabase db = helper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("svrId", message.svrId);
        values.put("type", message.type);
        values.put("format", message.format);
        values.put("status", message.status);
        values.put("time", message.time);
        values.put("createTime", System.currentTimeMillis() / 1000);
        values.put("dialogId", message.dialogId);
        values.put("content", message.content);
        try {
            long rowId = db.insertOrThrow(TABLE, null, values);
            if (rowId > 0) {
                message.id = (int) rowId;
            }
            return true;
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }

        return false;
    }

    /**
     * Sets status on every row matching the raw where clause, passed without bind arguments; a
     * null clause updates the whole table. Failures are logged and swallowed, so the caller cannot
     * tell whether anything changed.
     */
    public void updateStatus(String where, int status) {
        SQLiteDatabase db = helper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", status);
        try {
            db.update(TABLE, values, where, null);
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Lists every message but loads only the id column; all other fields keep the defaults of a
     * new Message.
     */
    public List<Message> queryAll() {
        List<Message> messages = new ArrayList<Message>();

        SQLiteDatabase db = helper().getReadableDatabase();
        String[] columns = new String[] { "id" };

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, columns, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Message message = new Message();

                message.id = cursor.getInt(cursor.getColumnIndex("id"));

                messages.add(message);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Returns one dialog's messages oldest first, closing the cursor in finally even when reading
     * a row throws.
     */
    public static List<Message> query(int dialogId) {
        List<Message> messages = new ArrayList<Message>();

        SQLiteDatabase db = helper().getReadableDatabase();
        String[] columns = new String[] { "id", "svrId", "status", "type", "format", "content", "createTime", "time",
                "dialogId" };

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE,
                    columns,
                    "dialogId=" + dialogId,
                    null,
                    null,
                    null,
                    "time ASC",
                    null);
            while (cursor.moveToNext()) {
                Message message = new Message();

                message.id = cursor.getInt(cursor.getColumnIndex("id"));
                message.svrId = cursor.getInt(cursor.getColumnIndex("svrId"));
                message.status = cursor.getInt(cursor.getColumnIndex("status"));
                message.type = cursor.getInt(cursor.getColumnIndex("type"));
                message.format = cursor.getInt(cursor.getColumnIndex("format"));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.time = cursor.getInt(cursor.getColumnIndex("time"));
                message.dialogId = cursor.getInt(cursor.getColumnIndex("dialogId"));
                messages.add(message);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * Pages through messages matching a raw where clause, newest first, with svrId and then id
     * breaking ties of equal time. The limit uses SQLite's "offset,count" form: offset 20 and
     * limit 10 give "20,10", the 21st to 30th rows in that order.
     */
    public List<Message> fetch(String where, int offset, int limit) {
        SQLiteDatabase db = helper().getWritableDatabase();
        String[] columns = new String[] { "id", "svrId", "status", "type", "format", "content", "createTime", "time",
                "dialogId" };
        Cursor cursor = db.query(TABLE,
                columns,
                where,
                null,
                null,
                null,
                "time desc, svrId desc, id desc",
                offset + "," + limit);

        List<Message> locallist = new ArrayList<Message>();
        while (cursor.moveToNext()) {
            Message msg = new Message();
            msg.id = cursor.getInt(cursor.getColumnIndex("id"));
            msg.svrId = cursor.getInt(cursor.getColumnIndex("svrId"));
            msg.status = cursor.getInt(cursor.getColumnIndex("status"));
            msg.type = cursor.getInt(cursor.getColumnIndex("type"));
            msg.format = cursor.getInt(cursor.getColumnIndex("format"));
            msg.content = cursor.getString(cursor.getColumnIndex("content"));
            msg.time = cursor.getInt(cursor.getColumnIndex("time"));
            msg.dialogId = cursor.getInt(cursor.getColumnIndex("dialogId"));

            locallist.add(msg);
        }

        cursor.close();

        return locallist;
    }

    /**
     * Builds an IN clause from the ids, skipping the comma after the last one: [3, 5, 8] gives "id
     * in (3,5,8)". An empty list gives "id in ()", which SQLite accepts and which matches no row.
     */
    public void saveStatus(List<Integer> ids, int status) {
        SQLiteDatabase db = helper().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("status", status);

        String where = "id in (";
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            where += ids.get(i);
            if (i < size - 1) {
                where += ",";
            }
        }
        where += ")";

        db.update(TABLE, values, where, null);
    }

    public int getUnreadMessageCount() {
        SQLiteDatabase db = helper().getWritableDatabase();
        // count(*) always yields exactly one row, so moveToFirst succeeds even when nothing
        // matches and the count is then 0.
        Cursor cursor = db.rawQuery("select count(*) from " + TABLE + " where status = " + Message.MessageStatus.UNREAD.ordinal(), null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Returns true unless execSQL throws, including when no row matched; an exception is dropped
     * without logging.
     */
    public boolean deleteByDialogId(int dialogId) {
        boolean value = false;
        SQLiteDatabase db = helper().getWritableDatabase();
        try {
            db.execSQL("delete from " + TABLE + " where dialogId=" + dialogId);

            value = true;
        } catch (SQLException e) {
        }

        return value;
    }

    /**
     * Same contract as deleteByDialogId, for the single row with this local id.
     */
    public boolean deleteById(int id) {
        boolean value = false;
        SQLiteDatabase db = helper().getWritableDatabase();
        try {
            db.execSQL("delete from " + TABLE + " where id=" + id);

            value = true;
        } catch (SQLException e) {
        }

        return value;
    }

    /**
     * The cutoff is now in seconds minus 86400: at now = 1,000,000 it is 913,600, and only rows
     * with time strictly above it are counted, so time must be stored in seconds.
     */
    public int getFailedCountInLast24Hour(int dialogId) {
        SQLiteDatabase db = helper().getReadableDatabase();
        long lastDay = System.currentTimeMillis() / 1000 - 24 * 60 * 60;
        Cursor cursor = db.rawQuery("select count(*) from " + TABLE + " where dialogId = " + dialogId + " " +
                "AND status = " + Message.MessageStatus.SEND_FAILED.ordinal() + " " +
                "AND time > " + lastDay, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * True when at least one row carries the given server id.
     */
    public boolean exist(int svrId) {
        SQLiteDatabase db = helper().getReadableDatabase();

        Cursor cursor = db.rawQuery("select count(*) from " + TABLE + " where svrId = " + svrId, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

}
