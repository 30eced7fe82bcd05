/*
 * Keeps one row per conversation in the SQLite table "dialog", holding its peer id, unread count
 * and the content, time and status of its latest message. Writes either replace whole rows, bump
 * or set the unread counter, or update only the last-message columns; reads copy cursor rows into
 * Talk objects and turn a stored SENDING status into 0. The two methods taking an SQLiteDatabase
 * use the handle the caller passes instead of fetching one from the shared helper.
 */
package com.bravovex.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravovex.model.Message;
import com.bravovex.model.Talk;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class TalkStorage extends Storage {

    private static final String TAG = TalkStorage.class.getSimpleName();

    public static final String TABLE = "dialog";

    public static final String[] sql = new String[] {
            "CREATE TABLE IF NOT EXISTS " + TABLE
                    + " ( id INTEGER PRIMARY KEY, type INTEGER, ontop TINYINT , svrId INTEGER, toId INTEGER, "
                    + "unreadCount INTEGER, lastContent TEXT, lastTime INTEGER, lastActive INTEGER, lastStatus INTEGER, "
                    + "reserved TEXT, reserved1 INTEGER, emName TEXT)",
            "CREATE INDEX IF NOT EXISTS  dialogIdIndex ON " + TABLE + " ( id )",
            "CREATE INDEX IF NOT EXISTS  dialogToIdIndex ON " + TABLE + " ( toId )",
            "CREATE INDEX IF NOT EXISTS  dialogUnreadCountIndex ON " + TABLE + " ( unreadCount )",
            "CREATE INDEX IF NOT EXISTS  dialogLastTimeIndex ON " + TABLE + " (lastTime)" };

    /**
     * Convenience overload that supplies the helper's writable database.
     */
    public boolean save(Talk talk) {
        SQLiteDatabase db = helper().getWritableDatabase();
        return save(talk, db);
    }

    /**
     * Writes with INSERT OR REPLACE keyed on the primary key id: an existing row with that id is
     * deleted and a new one inserted, so columns absent from the values, such as ontop, svrId and
     * reserved, fall back to null. lastActive is reset to the current Unix seconds, ignoring
     * talk.lastActive. False means replaceOrThrow threw and the error was logged.
     */
    public boolean save(Talk talk, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", talk.id);
        values.put("type", talk.type);
        values.put("toId", talk.toId);
        values.put("unreadCount", talk.unreadCount);
        values.put("lastContent", talk.lastContent);
        values.put("lastTime", talk.lastTime);
        values.put("lastStatus", talk.lastStatus);
        values.put("emName", talk.getEmName());
        values.put("lastActive", (int) (System.currentTimeMillis() / 1000));
        try {
            db.replaceOrThrow(TABLE, null, values);

            return true;
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        }

        return false;
    }

    /**
     * Increments inside one SQL statement, so the current value never has to be read into Java
     * first; an id with no row changes nothing.
     */
    public void increaseUnreadCount(int talkId) {
        SQLiteDatabase db = helper().getWritableDatabase();
        try {
            db.execSQL("UPDATE " + TABLE + " SET unreadCount = unreadCount + 1 WHERE id = " + talkId);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Overwrites the counter; unlike increaseUnreadCount it does not catch SQLException, so a
     * failure reaches the caller.
     */
    public void setUnreadCount(int talkId, int count) {
        ContentValues values = new ContentValues();
        values.put("unreadCount", count);
        SQLiteDatabase db = helper().getWritableDatabase();
        db.update(TABLE, values, "id=" + talkId, null);
    }

    /**
     * Loads one dialog by id or returns null when none exists; type and emName are not read.
     */
    public Talk fetchById(int talkId) {
        Talk talk = null;
        SQLiteDatabase db = helper().getReadableDatabase();
        String[] columns = new String[] { "id", "toId", "unreadCount", "lastContent", "lastTime", "lastActive",
                "lastStatus" };
        Cursor cursor = db.query(TABLE,
                columns,
                "id=" + talkId,
                null,
                null,
                null,
                "lastTime desc",
                "0,1");
        if (cursor.moveToFirst()) {
            talk = new Talk();
            talk.id = cursor.getInt(cursor.getColumnIndex("id"));
            talk.toId = cursor.getInt(cursor.getColumnIndex("toId"));
            talk.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
            talk.lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
            talk.lastTime = cursor.getInt(cursor.getColumnIndex("lastTime"));
            talk.lastActive = cursor.getInt(cursor.getColumnIndex("lastActive"));
            talk.lastStatus = cursor.getInt(cursor.getColumnIndex("lastStatus"));

            // A dialog whose last message is still SENDING is reported with lastStatus 0; every
            // read method in this class applies the same mapping.
            if (talk.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                talk.lastStatus = 0;
            }
        }
        cursor.close();

        return talk;
    }

    /**
     * emName is passed as a bound argument rather than concatenated; with several matches the one
     * with the latest lastTime is returned.
     */
    public Talk fetchByEmName(String emName) {
        Talk talk = null;
        SQLiteDatabase db = helper().getReadableDatabase();
        String[] columns = new String[] { "id", "toId", "unreadCount", "lastContent", "lastTime", "lastActive",
                "lastStatus", "emName" };
        Cursor cursor = db.query(TABLE,
                columns,
                "emName=?",
                new String[] { emName },
                null,
                null,
                "lastTime desc",
                "0,1");
        if (cursor.moveToFirst()) {
            talk = new Talk();
            talk.id = cursor.getInt(cursor.getColumnIndex("id"));
            talk.toId = cursor.getInt(cursor.getColumnIndex("toId"));
            talk.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
            talk.lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
            talk.lastTime = cursor.getInt(cursor.getColumnIndex("lastTime"));
            talk.lastActive = cursor.getInt(cursor.getColumnIndex("lastActive"));
            talk.emName = cursor.getString(cursor.getColumnIndex("emName"));
            talk.lastStatus = cursor.getInt(cursor.getColumnIndex("lastStatus"));

            if (talk.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                talk.lastStatus = 0;
            }
        }
        cursor.close();

        return talk;
    }

    /**
     * No limit is set; when several rows share a toId only the first, with the latest lastTime,
     * becomes the Talk.
     */
    public Talk fetchByToId(int toId) {
        Talk talk = null;
        SQLiteDatabase db = helper().getReadableDatabase();
        String[] columns = new String[] { "id", "toId", "unreadCount", "lastContent", "lastTime", "lastActive",
                "lastStatus", "emName" };
        Cursor cursor = db.query(TABLE,
                columns,
                "toId=" + toId,
                null,
                null,
                null,
                "lastTime desc",
                null);
        if (cursor.moveToFirst()) {
            talk = new Talk();
            talk.id = cursor.getInt(cursor.getColumnIndex("id"));
            talk.toId = cursor.getInt(cursor.getColumnIndex("toId"));
            talk.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
            talk.lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
            talk.lastTime = cursor.getInt(cursor.getColumnIndex("lastTime"));
            talk.lastActive = cursor.getInt(cursor.getColumnIndex("lastActive"));
            talk.emName = cursor.getString(cursor.getColumnIndex("emName"));
            talk.lastStatus = cursor.getInt(cursor.getColumnIndex("lastStatus"));

            if (talk.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                talk.lastStatus = 0;
            }
        }
        cursor.close();

        return talk;
    }

    /**
     * Returns all dialogs with the most recent lastTime first, in a list wrapped by
     * Collections.synchronizedList.
     */
    public List<Talk> fetchTalkList() {
        SQLiteDatabase db = helper().getReadableDatabase();
        String[] columns = new String[] { "id", "toId", "unreadCount", "lastContent", "lastTime", "lastActive",
                "lastStatus", "emName" };
        Cursor cursor = db.query(TABLE,
                columns,
                null,
                null,
                null,
                null,
                "lastTime desc",
                null);

        List<Talk> talks = Collections.synchronizedList(new LinkedList<Talk>());
        while (cursor.moveToNext()) {
            Talk talk = new Talk();
            talk.id = cursor.getInt(cursor.getColumnIndex("id"));
            talk.toId = cursor.getInt(cursor.getColumnIndex("toId"));
            talk.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
            talk.lastContent = cursor.getString(cursor.getColumnIndex("lastContent"));
            talk.lastTime = cursor.getInt(cursor.getColumnIndex("lastTime"));
            talk.lastActive = cursor.getInt(cursor.getColumnIndex("lastActive"));
            talk.lastStatus = cursor.getInt(cursor.getColumnIndex("lastStatus"));
            // emName is not read from its column here; it is set only when the newly created Talk
            // already has a non-null _contact.
            if (talk._contact != null) {
            	talk.emName = talk._contact.getEmName();
            }

            if (talk.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
                talk.lastStatus = 0;
            }

            talks.add(talk);
        }

        cursor.close();
        return talks;
    }

    /**
     * Counts dialogs with unread messages, not messages; count(unreadCount) equals the number of
     * matching rows because the filter unreadCount > 0 excludes nulls.
     */
    public int getUnreadDialogCount() {
        SQLiteDatabase db = helper().getWritableDatabase();
        Cursor cursor = db.rawQuery("select count(unreadCount) from " + TABLE + " where unreadCount > 0", null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Sums unread counts across dialogs; when no dialog qualifies, SQL sum yields NULL rather than
     * 0 and that single row is still read with getInt.
     */
    public int getUnreadMessageCount() {
        SQLiteDatabase db = helper().getReadableDatabase();
        Cursor cursor = db.rawQuery("select sum(unreadCount) from " + TABLE + " where unreadCount > 0", null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * True when any dialog has the given peer id toId.
     */
    public boolean exist(int toId) {
        SQLiteDatabase db = helper().getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(id) from " + TABLE + " where toId = " + toId, null);

        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Deletes by toId, not by the primary key, and reports true even when no row matched.
     */
    public boolean delete(int toId) {
        SQLiteDatabase db = helper().getWritableDatabase();
        try {
            db.delete(TABLE, "toId=" + toId, null);

            return true;
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Updates only the four last* columns of the row with talk.id, leaving the counter and emName
     * as stored, and takes lastActive from the talk; false when no row has that id.
     */
    public boolean saveLast(Talk talk) {
        ContentValues values = new ContentValues();
        values.put("lastContent", talk.lastContent);
        values.put("lastTime", talk.lastTime);
        values.put("lastActive", talk.lastActive);
        values.put("lastStatus", talk.lastStatus);
        SQLiteDatabase db = helper().getWritableDatabase();
        int ret = db.update(TABLE, values, "id=" + talk.id, null);
        return ret > 0;
    }

    /**
     * Sets only lastStatus; failures are not caught and no result is reported.
     */
    public void saveLastStatus(int talkId, int status) {
        ContentValues values = new ContentValues();
        values.put("lastStatus", status);
        SQLiteDatabase db = helper().getWritableDatabase();
        db.update(TABLE, values, "id=" + talkId, null);
    }

    /**
     * Deletes every dialog whose id is absent from the list, on the caller's database: ids [4, 9]
     * give "id not in (4,9)". An empty list gives "id not in ()", which matches and deletes every
     * row.
     */
    public void deleteNotIds(List<Integer> ids, SQLiteDatabase db) {
        String idstr = "";
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            Integer id = ids.get(i);
            idstr += id;
            if (i < size - 1) {
                idstr += ",";
            }
        }
        db.delete(TABLE, "id not in (" + idstr + ")", null);
    }

}
