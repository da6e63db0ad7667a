/*
 * Opens the app's SQLite file at schema version 1 through SQLiteOpenHelper, creating the views and
 * favorites tables only when the file is first created.
 */
package com.selbevex.serialsonline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: table views holds one row for each watched episode URL, table favorites
 * the serials added to the favorites.
 */
public class DataBase extends SQLiteOpenHelper {
	
	public DataBase(Context context) {
		super(context, "serialsonline.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Neither table has a key or a unique constraint, so nothing here stops a URL from being
		// stored twice.
		db.execSQL("CREATE TABLE views (url TEXT)");
		db.execSQL("CREATE TABLE favorites (title TEXT, text TEXT, logo TEXT, url TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
