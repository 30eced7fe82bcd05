package com.bravovex.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravovex.app.BravoVexApplication;

/**
 * Opens the database of one user: each user id has its own file, id 0 is used while nobody is
 * logged in.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(int userId) {
		super(BravoVexApplication.instance(), "bravovex_" + userId + ".db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * Every statement is "IF NOT EXISTS", so running them again keeps the stored rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		String[][] tables = { ContactStorage.sql, TalkStorage.sql, MessageStorage.sql, PictureStorage.sql };
		for (String[] statements : tables) {
			for (String statement : statements) {
				db.execSQL(statement);
			}
		}
	}
}
