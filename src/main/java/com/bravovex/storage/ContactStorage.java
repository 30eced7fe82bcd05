/*
 * Stores friend contacts in a SQLite table named contact and reads them back as Contact objects.
 * The sql array holds the statements that create the table and its index. Write methods turn
 * Contact fields into ContentValues and either replace a whole row or update single columns by id,
 * and some of them also stamp lastActive with the current Unix time in seconds. Read methods query
 * different column sets and copy each cursor row into a new Contact; several list queries keep
 * rows only up to the first one whose emName is "admin". Picture lists are saved as a JSON string
 * through Model.gson() and parsed back only by the two full-detail lookups, and every database
 * handle comes from helper().
 */
package com.bravovex.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.bravovex.model.Contact;
import com.bravovex.model.ContactBase;
import com.bravovex.model.Message;
import com.bravovex.model.Model;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Contact
 * This table stores all the friend information.
 */
public class ContactStorage extends Storage {
	/**
	 * Log tag used when a database error is caught and logged instead of being thrown.
	 */
	private static final String TAG = ContactStorage.class.getSimpleName();
	/**
	 * Table name shared by the schema, the queries and updatePictures, which refers to it as
	 * ContactStorage.TABLE.
	 */
	public static final String TABLE = "contact";
	/**
	 * Statements meant to run in array order: the table first, then the index that names it. Both
	 * use IF NOT EXISTS, so running them against an existing database leaves the table and its
	 * data as they are. Columns not written by save (reserve1, reserve2) stay NULL for rows
	 * written there.
	 */
	public static final String[] sql = {
			"CREATE TABLE IF NOT EXISTS "+TABLE+" ( "
			+"id INTEGER PRIMARY KEY, "
			+"name TEXT, "
			+"namePY TEXT, "
			+"gender TINYINT(1), "
			+"age TEXT, "
			+"location TEXT, "
			+"year TEXT, "
			+"school TEXT, "
			+"schoolId INTEGER,"
			+"type INTEGER, "
			+"emotionalState TINYINT(1), "
			+"department TEXT, "
			+"avatar TEXT, "
			+"pictures TEXT,"
			+"emName TEXT,"
			+"emEnabled INTEGER, "
			+"reserve1 TEXT, "
			+"reserve2 TEXT,"
			
			+"unreadCount INTEGER, "
			+"lastContent TEXT, "
			+"lastTime INTEGER, "
			+"lastActive INTEGER, "
			+"lastStatus INTEGER,"
			
			+"birthday TEXT,"
			+"about TEXT,"
			+"hobby TEXT"
			+")",
			
			"CREATE INDEX IF NOT EXISTS "
			+" contactIdIndex ON "
			+TABLE
			+" ( id )"
	};
	
	/**
	 * Insert the contact, replacing any existing row with the same id.
	 * 
	 * @param contact
	 * @return true if the row was written, or false on a database error.
	 */
	public boolean save(Contact contact) {
		// Delegates to the overload that takes a database, so callers that already hold a handle
		// can write several contacts on it directly.
		SQLiteDatabase db = helper().getWritableDatabase();
		return save(contact, db);
	}
	
	public boolean exist(int id){
		SQLiteDatabase db = helper().getReadableDatabase();
		// count(id) always yields exactly one row, so moveToFirst succeeds and count is 0 when no
		// contact has this id.
		Cursor mCount= db.rawQuery("select count(id) from contact where id = " + id, null);
		mCount.moveToFirst();
		int count= mCount.getInt(0);
		mCount.close();
		return count > 0;
	}
	
	/**
	 * Builds one full row and writes it with REPLACE. SQLite REPLACE deletes any row with the same
	 * primary key before inserting, so a column missing from values ends up NULL rather than
	 * keeping its old value. This holds for pictures whenever the list is empty.
	 */
	public boolean save(Contact contact, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("id", contact.getId());
		values.put("name", contact.name);
		values.put("namePY", contact.namePY);
		values.put("age", contact.age);
		values.put("gender", contact.gender);
		values.put("location", contact.location);
		values.put("year", contact.year);
		values.put("school", contact.school);
		values.put("schoolId", contact.schoolId);
		values.put("type", contact.type);
		values.put("department", contact.department);
		values.put("emotionalState", contact.emotionalState);
		values.put("avatar", contact.avatar);
		values.put("emName", contact.emName);
		values.put("emEnabled", contact.emEnabled);
		values.put("unreadCount", contact.unreadCount);
		values.put("lastContent", contact.lastContent);
		values.put("lastTime", contact.lastTime);
		values.put("lastStatus", contact.lastStatus);
		// lastActive is not copied from the contact but set to the current time in seconds, e.g.
		// 1,700,000,000,000 ms becomes 1,700,000,000.
		values.put("lastActive", (int) (System.currentTimeMillis() / 1000) );
		values.put("birthday", contact.birthday);
		values.put("about", contact.about);
		values.put("hobby", contact.hobby);
		// Only a non-null, non-empty picture list is serialized, so a contact with no pictures is
		// saved with pictures NULL.
		if(contact.pictures != null && contact.pictures.size() > 0) {
			values.put("pictures", Model.gson().toJson(contact.pictures));
		}

		boolean ret = true;
		try {
			
			// replaceOrThrow reports failure as a SQLException instead of a -1 result, so the
			// catch below is what turns a failed write into false.
			db.replaceOrThrow("contact", null, values);
			
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Rewrites only the pictures column of the row with this id and leaves every other column as
	 * stored.
	 */
	public boolean updatePictures(int id, ContactBase.Picture[] pictures) {
		boolean ok = true;
		SQLiteDatabase db = helper().getWritableDatabase();
		ContentValues values = new ContentValues();
		if (pictures != null && pictures.length > 0){
			values.put("pictures", Model.gson().toJson(pictures));
		}
		String[] whereArgs = {String.valueOf(id)};
		// update returns the number of changed rows; 0 means no contact has this id, and the
		// method then returns false.
		int num=db.update(ContactStorage.TABLE, values, "id=?", whereArgs);
		if (num <= 0)
			ok = false;
		return ok;
	}


	/**
	 * Reads every contact in namePY order but fills only six fields, leaving the rest at their
	 * Contact defaults. Rows after the admin entry are still read from the cursor but are dropped.
	 */
	public static List<Contact> query() {
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = helper().getReadableDatabase();
		String[] projection = {
				"id", "name", "namePY", "avatar", "emName", "emEnabled"
		};
		// NOCASE compares ASCII letters without case, so "bob" sorts after "Alice" rather than
		// before it.
		Cursor cursor = db.query("contact", projection, null, null, null, null, "namePY  COLLATE NOCASE", null);
		boolean hasAdmin = false;
		boolean isAdmin=false;
		try {
			while (cursor.moveToNext())
			{
				Contact contact = new Contact();
				contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
				contact.name = cursor.getString(cursor.getColumnIndex("name"));
				contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
				contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
				contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));
				// Contacts are collected up to and including the first admin entry
				if (!hasAdmin) {
					isAdmin = "admin".equals(contact.emName);
					if (isAdmin) {
						hasAdmin = true;
					}
					contacts.add(contact);
				}
			}
		} catch (CursorIndexOutOfBoundsException e ) {
			// A column-index failure part way through ends the scan, and the rows collected so far
			// are returned.
			cursor.close();
			return contacts;
		} finally {
			cursor.close();
		}
		return contacts;
	}
	/**
	 * Returns one page of at most 10 contacts in namePY order. The admin cutoff is counted within
	 * the page only, because hasAdmin starts false on every call.
	 */
	public List<Contact> queryOfSet(int pageID) {
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = helper().getReadableDatabase();
		String[] projection = {
			"id", "name", "namePY", "avatar", "emName", "emEnabled"
		};
		// Offset is pageID*10, so pageID 0 gives rows 0 to 9 and pageID 2 gives rows 20 to 29. All
		// columns are selected, but only six are copied.
		String pagersql="select*from contact Order By namePY  COLLATE NOCASE Limit "+String.valueOf(10)+" Offset "+String.valueOf(pageID*10);
		Cursor cursor = db.rawQuery(pagersql, null);
		boolean hasAdmin = false;
		boolean isAdmin=false;
		while (cursor.moveToNext()){
			Contact contact = new Contact();
			contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
			contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
			contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));

			if (!hasAdmin) {
				isAdmin = "admin".equals(contact.emName);
				if (isAdmin) {
					hasAdmin = true;
				}
				contacts.add(contact);
			}
		}
		cursor.close();
		return contacts;
	}

	public List<Contact> queryOfSetLast(int pageID) {
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = helper().getReadableDatabase();
		String[] projection = {
			"id", "name", "namePY", "avatar", "emName", "emEnabled"
		};
		// In SQLite, "LIMIT a, b" means skip a rows and return up to b. Here that is skip 10 and
		// return pageID*10: pageID 3 gives up to 30 rows starting at the 11th, and pageID 0 gives
		// none.
		String pagersql="select*from contact Order By namePY  COLLATE NOCASE Limit "+String.valueOf(10)+" , "+String.valueOf(pageID*10);
		Cursor cursor = db.rawQuery(pagersql, null);
		boolean hasAdmin = false;
		boolean isAdmin=false;
		while (cursor.moveToNext()){
			Contact contact = new Contact();
			contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
			contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
			contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));

			if (!hasAdmin) {
				isAdmin = "admin".equals(contact.emName);
				if (isAdmin) {
					hasAdmin = true;
				}
				contacts.add(contact);
			}
		}
		cursor.close();
		return contacts;
	}
	
	/**
	 * Substring search on name with the key wrapped in %, e.g. "an" matches "Dan" and "Anna". Any
	 * % or _ inside the key still act as LIKE wildcards. No ORDER BY is given, so the row order is
	 * whatever SQLite returns, and the admin cutoff applies to that order.
	 */
	public List<Contact> fetchByName(String key){
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = helper().getReadableDatabase();
		String[] projection = {
				"id", "name", "namePY", "avatar", "emName", "emEnabled"
		};
		// The key is a bound argument, so quotes in it are matched as text rather than ending the
		// SQL string.
		Cursor cursor = db.query(TABLE, projection, "name like ?", new String[] { "%"+key+"%" }, null, null, null, null);
		boolean hasAdmin = false;
		boolean isAdmin=false;
		while (cursor.moveToNext()){
			Contact contact = new Contact();
			contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
			contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
			contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));

			if (!hasAdmin) {
				isAdmin = "admin".equals(contact.emName);
				if (isAdmin) {
					hasAdmin = true;
				}
				contacts.add(contact);

			}
		}

		cursor.close();
		return contacts;
	}


	/**
	 * Prefix search on namePY sorted without case, e.g. key "zh" matches "zhang". id is not
	 * selected, so the returned contacts keep Contact's default id. The admin cutoff is not
	 * applied here.
	 */
	public List<Contact> contactFetchByNamePY(String key) {
		List<Contact> contacts = new ArrayList<Contact>();
		SQLiteDatabase db = helper().getReadableDatabase();
		String projection[] = {
				"name", "namePY", "avatar", "emName", "emEnabled"
		};
		Cursor cursor = db.query(TABLE, projection, "namePY like ?", new String[] { key+"%" }, null, null, "namePY  COLLATE NOCASE", null);
		while (cursor.moveToNext()){
			Contact contact = new Contact();
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
			contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
			contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}
	
	/**
	 * Loads the full profile of one contact, but not the conversation columns (unreadCount,
	 * lastContent, lastTime, lastActive, lastStatus). Returns null when no row has this id.
	 */
	public Contact fetchById(int id) {
		SQLiteDatabase db = helper().getReadableDatabase();
		String projection[] = {
				"id", "name", "namePY",
				"age", "gender", "location",
				"year", "school", "schoolId",
				"department", "emotionalState",
				"avatar", "pictures",
				"emName", "emEnabled", "type",
				"birthday", "about", "hobby"
		};
		String where = "id="+id;
		
		// The final "1" is the LIMIT, so at most one row is read even though id is unique.
		Cursor cursor = db.query(TABLE, projection, where, null, null, null, null, "1");
		try {
			if (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
				contact.name = cursor.getString(cursor.getColumnIndex("name"));
				contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
				contact.age = cursor.getString(cursor.getColumnIndex("age"));
				contact.gender = cursor.getInt(cursor.getColumnIndex("gender"));
				contact.location = cursor.getString(cursor.getColumnIndex("location"));
				contact.school = cursor.getString(cursor.getColumnIndex("school"));
				contact.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
				contact.emotionalState = cursor.getInt(cursor.getColumnIndex("emotionalState"));
				contact.year = cursor.getString(cursor.getColumnIndex("year"));
				contact.department = cursor.getString(cursor.getColumnIndex("department"));
				contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
				contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));
				contact.type = cursor.getInt(cursor.getColumnIndex("type"));
				contact.birthday=cursor.getString(cursor.getColumnIndex("birthday"));
				contact.about=cursor.getString(cursor.getColumnIndex("about"));
				contact.hobby=cursor.getString(cursor.getColumnIndex("hobby"));
				
				String picturesJSON = cursor.getString(cursor.getColumnIndex("pictures"));
				// An empty or NULL pictures column skips parsing. A JSON parse error is swallowed,
				// and pictures then keeps whatever value Contact gives it by default.
				if(!TextUtils.isEmpty(picturesJSON)) {
					try {
						// The anonymous TypeToken subclass keeps the generic element type, so Gson
						// builds ContactBase.Picture objects rather than generic maps.
						contact.pictures = Model.gson().fromJson(picturesJSON, new TypeToken<List<ContactBase.Picture>>(){}.getType());
					}catch(Exception e){
						
					}
					
				}
	
				return contact;
			}
			cursor.close();
		} finally {
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Static lookup of the six list fields for one id, usable without an instance. Returns null
	 * when no row matches, and the finally block closes the cursor on both paths.
	 */
	public static Contact queryById(int id){
		SQLiteDatabase db = helper().getReadableDatabase();
		String projection[] = {
				"id", "name", "namePY", "avatar", "emName", "emEnabled"
		};
		String where = "id="+id;

		Cursor cursor = db.query(TABLE, projection, where, null, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
				contact.name = cursor.getString(cursor.getColumnIndex("name"));
				contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
				contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
				contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));
				return contact;
			}
		} finally {
			cursor.close();
		}

		return null;
	}

	/**
	 * Finds a contact by emName through a bound argument and returns only the first row if several
	 * share it. Unlike fetchById, it also loads unreadCount, lastContent and lastTime, but not
	 * birthday, about or hobby.
	 */
	public Contact fetchByEmName(String emName) {
		SQLiteDatabase db = helper().getReadableDatabase();
		String projection[] = {
				"id", "name", "namePY",
				"age", "gender", "location",
				"year", "school", "schoolId",
				"department", "emotionalState",
				"avatar", "pictures",
				"emName", "emEnabled","lastContent","lastTime","unreadCount","type"
		};
		Cursor cursor = db.query(TABLE, projection, "emName=?", new String[]{emName}, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setId(cursor.getInt(cursor.getColumnIndex("id")));
				contact.name = cursor.getString(cursor.getColumnIndex("name"));
				contact.namePY = cursor.getString(cursor.getColumnIndex("namePY"));
				contact.age = cursor.getString(cursor.getColumnIndex("age"));
				contact.gender = cursor.getInt(cursor.getColumnIndex("gender"));
				contact.location = cursor.getString(cursor.getColumnIndex("location"));
				contact.school = cursor.getString(cursor.getColumnIndex("school"));
				contact.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
				contact.emotionalState = cursor.getInt(cursor.getColumnIndex("emotionalState"));
				contact.year = cursor.getString(cursor.getColumnIndex("year"));
				contact.department = cursor.getString(cursor.getColumnIndex("department"));
				contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
				contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));
				contact.type = cursor.getInt(cursor.getColumnIndex("type"));
				contact.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadCount"));
				contact.lastContent =cursor.getString(cursor.getColumnIndex("lastContent"));
				// lastTime is read as an int, matching the int second values written by the other
				// methods.
				contact.lastTime=cursor.getInt(cursor.getColumnIndex("lastTime"));
				String picturesJSON = cursor.getString(cursor.getColumnIndex("pictures"));
				if(!TextUtils.isEmpty(picturesJSON)){
					try{
						contact.pictures=Model.gson().fromJson(picturesJSON, new TypeToken<List<ContactBase.Picture>>(){}.getType());
					}catch (Exception e){
					}
				}
				return contact;
			} else {
				// No matching emName gives null; the finally block still closes the cursor after
				// either return.
				return null;
			}
		} finally {
			cursor.close();
		}
	}
	/**
	 * 
	 * @return list of contacts
	 */
	public List<Contact> fetchContactList() {
		// Builds the conversation list ordered by lastTime descending, so the most recent
		// conversation comes first. The list is wrapped with Collections.synchronizedList, so each
		// single add, remove or get takes the list's lock, while iteration still needs the caller
		// to hold that lock.
		SQLiteDatabase db = helper().getReadableDatabase();
		String[] projection = {
				"id", "name", "avatar", "emEnabled",
				"unreadCount", "lastContent", "lastTime", "lastActive", "lastStatus", "emName","type"
		};
		
		Cursor cursor = db.query(TABLE, projection, null, null, null, null, "lastTime desc", null);
		List<Contact> list = Collections
				.synchronizedList(new LinkedList<Contact>());
		while(cursor.moveToNext()) {
			Contact contact = new Contact();
			contact.name = cursor.getString(cursor.getColumnIndex("name"));
			contact.id = cursor.getInt(cursor.getColumnIndex("id"));
			contact.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			contact.emName = cursor.getString(cursor.getColumnIndex("emName")) == null ? null : contact.emName;
			contact.emEnabled = cursor.getInt(cursor.getColumnIndex("emEnabled"));
			contact.unreadCount = cursor.getInt(cursor
					.getColumnIndex("unreadCount"));
			contact.lastContent = cursor.getString(cursor
					.getColumnIndex("lastContent"));
			contact.lastTime = cursor.getInt(cursor.getColumnIndex("lastTime"));
			contact.lastActive = cursor.getInt(cursor
					.getColumnIndex("lastActive"));
			contact.lastStatus = cursor.getInt(cursor
					.getColumnIndex("lastStatus"));
			// This read assigns emName from the column, and it is the value the returned contact
			// carries.
			contact.emName = cursor.getString(cursor.getColumnIndex("emName"));
			contact.type = cursor.getInt(cursor.getColumnIndex("type"));
			
			// If the lastStatus is 'sending' when it's retrieved from db, it's guaranteed
			// it's not actually sending since this data entry was loaded from db as is,
			// so the status is reset to 0.
			if(contact.lastStatus == Message.MessageStatus.SENDING.ordinal()) {
				contact.lastStatus = 0;
			}
			list.add(contact);
		}			
		cursor.close();
		
		return list;
	}
	
	/**
	 * Static delete by id. A missing id deletes nothing, and a SQLException is logged rather than
	 * passed to the caller.
	 */
	public static void delete(int id) {
		SQLiteDatabase db = helper().getWritableDatabase();
		try {
			db.delete("contact", "id=" + id, null);
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
	}
	
	public void increaseUnreadCount(int id) {
		SQLiteDatabase db = helper().getWritableDatabase();
		try {
			// The increment happens inside one SQL statement, so the read and the write of
			// unreadCount are not split across separate calls.
			db.execSQL("UPDATE " + TABLE
					+ " SET unreadCount = unreadCount + 1 WHERE id = " + id);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Overwrites unreadCount with the given value, e.g. 0 after a conversation is read. It does
	 * not touch lastActive and returns no result.
	 */
	public void setUnreadCount(int id, int unread) {
		ContentValues values = new ContentValues();
		values.put("unreadCount", unread);
		SQLiteDatabase db = helper().getWritableDatabase();
		db.update(TABLE, values, "id=" + id, null);
	}
	
	/**
	 * Sets one column named by key to a string value for this id. key is used as a column name, so
	 * it must match a column in the table.
	 */
	public void update(int id, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		// lastActive is refreshed in the same update, so the other columns keep their stored
		// values.
		values.put("lastActive", (int) (System.currentTimeMillis() / 1000));
		SQLiteDatabase db = helper().getWritableDatabase();
		db.update(TABLE, values, "id=" + id, null);
	}

	/**
	 * Deletes every contact whose id is not in contactIds and takes the caller's database handle,
	 * so it can run inside the caller's transaction.
	 */
	public void deleteNotIds(List<Integer> contactIds, SQLiteDatabase db) {
		int size = contactIds.size();
		
		String str = "";
		// Joins the ids with commas and no trailing comma: [3, 7, 9] becomes "3,7,9" and the
		// clause "id not in (3,7,9)".
		for(int i = 0; i < size; i++) {
			Integer id = contactIds.get(i);
			str += id;
			if(i < size-1) {
				str += ",";
			}
		}
		// SQLite accepts an empty list here, so an empty contactIds gives "id not in ()", which is
		// true for every row and deletes all contacts.
		db.delete("contact", "id not in (" + str + ")", null);
	}
}
