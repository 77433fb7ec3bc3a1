/*
 * Opens market.db at schema version 1 and creates its single favorites table the first time the
 * file is made. The column names come from FavoritesAppColumns, the same constants the provider's
 * projection map uses.
 */
package com.dranovel.market.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dranovel.market.databases.Utils.FavoritesAppColumns;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "market.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the database here forces onCreate to run during construction, so the table
		// exists as soon as the helper does; this is disk work on the calling thread.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds, for example, create table favorites(_id integer primary key autoincrement, appId
		// integer, name text, ..., label text), where the last column closes the parenthesis.
		StringBuffer sql = new StringBuffer("create table ");
		sql.append(FavoritesAppColumns.TABLE_NAME);
		sql.append("(");
		sql.append(FavoritesAppColumns._ID);
		sql.append(" integer primary key autoincrement, ");
		sql.append(FavoritesAppColumns.APPID);
		sql.append(" integer, ");
		sql.append(FavoritesAppColumns.NAME);
		sql.append(" text, ");
		sql.append(FavoritesAppColumns.IMGURL);
		sql.append(" text, ");
		sql.append(FavoritesAppColumns.PNAME);
		sql.append(" text, ");
		sql.append(FavoritesAppColumns.DOWNURL);
		sql.append(" text, ");
		sql.append(FavoritesAppColumns.MD5);
		sql.append(" text, ");
		sql.append(FavoritesAppColumns.FILESIZE);
		sql.append(" integer, ");
		sql.append(FavoritesAppColumns.DOWNTM);
		sql.append(" integer, ");
		sql.append(FavoritesAppColumns.BRIEF);
		sql.append(" text, ");
		sql.append(FavoritesAppColumns.VERCODE);
		sql.append(" integer, ");
		sql.append(FavoritesAppColumns.VERNAME);
		sql.append(" text, ");
		sql.append(FavoritesAppColumns.INTEGRAL);
		sql.append(" integer, ");
		sql.append(FavoritesAppColumns.LABEL);
		sql.append(" text)");

		String str_sql = sql.toString();
		Log.i("DownloadDBHelper", str_sql);
		db.execSQL(str_sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
	}

}
