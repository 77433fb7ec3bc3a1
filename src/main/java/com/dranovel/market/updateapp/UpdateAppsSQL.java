/*
 * SQLiteOpenHelper for the single table "ignore", which stores one row per ignored AppInfo. The
 * query(), queryAllList() and convertTaskToValues() methods all use the same column names. The two
 * read methods also read the cursor by position, in the order of their col arrays.
 */
package com.dranovel.market.updateapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranovel.market.net.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class UpdateAppsSQL extends SQLiteOpenHelper {
	/**
	 * Raising this value makes the helper call onUpgrade, which leaves the table unchanged.
	 */
	private static final int DB_VERSION = 1;

	public UpdateAppsSQL(Context context, String dbName) {
		// The application context is used so the helper keeps no reference to the caller.
		super(context.getApplicationContext(), dbName, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists ignore("
				+ 
				"_id integer PRIMARY KEY AUTOINCREMENT, " + 
				" versionCode integer, " + 
				" fileSize inerger, " + 
				" downTm inerger, " + 
				" integral inerger, " + 
				" downloadUrl TEXT, " + 
				"packageName TEXT, " + 
				"brief TEXT, " + 
				"verName TEXT, " + 
				"md5 TEXT, " + 
				"imgUrl TEXT, " + 
				"name TEXT, " + 
				"appid integer) ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public AppInfo query(String packageName, int versionCode) {
		SQLiteDatabase db = getReadableDatabase();
		String[] col = { "versionCode",
				"fileSize", "downTm",
				"integral", "downloadUrl",
				"packageName", "brief",
				"verName", "md5",
				"imgUrl", "name",
				"appid" };
		String selection = "packageName" + "=? AND "
				+ "versionCode" + "=?";
		// The version code is bound as text, for example 7 becomes "7", and SQLite compares it
		// against the integer column.
		String[] selectionArgs = { packageName, "" + versionCode };
		Cursor c = db.query("ignore", col, selection,
				selectionArgs, null, null, null);
		AppInfo appInfo = null;
		if (c != null) {
			// Only the first matching row is read; with no match, null is returned.
			if (c.moveToNext()) {
				appInfo = new AppInfo();
				// Each index refers to a position in col, so reordering col without reordering
				// these reads would put values into the wrong fields.
				appInfo.setVerCode(c.getInt(0));
				appInfo.setFileSize(c.getLong(1));
				appInfo.setDownTm(c.getInt(2));
				appInfo.setIntegral(c.getInt(3));
				appInfo.setDownUrl(c.getString(4));
				appInfo.setpName(c.getString(5));
				appInfo.setBrief(c.getString(6));
				appInfo.setVerName(c.getString(7));
				appInfo.setMd5(c.getString(8));
				appInfo.setImgUrl(c.getString(9));
				appInfo.setName(c.getString(10));
				appInfo.setId(c.getInt(11));
			}
			c.close();
		}
		return appInfo;
	}

	public List<AppInfo> queryAllList() {
		// Returns an empty list, never null, when the table has no rows.
		List<AppInfo> list = new ArrayList<AppInfo>();

		SQLiteDatabase db = getReadableDatabase();
		String[] col = { "versionCode",
				"fileSize", "downTm",
				"integral", "downloadUrl",
				"packageName", "brief",
				"verName", "md5",
				"imgUrl", "name",
				"appid" };

		Cursor c = db.query("ignore", col, null, null, null, null,
				null);
		if (c != null) {
			while (c.moveToNext()) {
				AppInfo appInfo = new AppInfo();
				appInfo.setVerCode(c.getInt(0));
				appInfo.setFileSize(c.getLong(1));
				appInfo.setDownTm(c.getInt(2));
				appInfo.setIntegral(c.getInt(3));
				appInfo.setDownUrl(c.getString(4));
				appInfo.setpName(c.getString(5));
				appInfo.setBrief(c.getString(6));
				appInfo.setVerName(c.getString(7));
				appInfo.setMd5(c.getString(8));
				appInfo.setImgUrl(c.getString(9));
				appInfo.setName(c.getString(10));
				appInfo.setId(c.getInt(11));
				list.add(appInfo);
			}
			c.close();
		}
		return list;
	}

	public void insert(AppInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		// The only unique key is _id, so ignoring the same app twice stores two rows.
		db.insert("ignore", null, convertTaskToValues(info));
	}

	public void delete(AppInfo info) {
		SQLiteDatabase db = getWritableDatabase();
		// Rows are matched on package name alone, so this removes every version stored for that
		// package, whatever version code info holds.
		String selection = "packageName" + "=?";
		String[] selectionArgs = { info.getpName() };
		db.delete("ignore", selection, selectionArgs);
	}

	public boolean queryAppInfoExsited(AppInfo info) {
		return false;
	}

	public void update() {
	}

	private ContentValues convertTaskToValues(AppInfo appInfo) {
		// Each key matches a column name in onCreate, so no value is silently dropped on insert.
		ContentValues cv = new ContentValues();
		cv.put("versionCode", appInfo.getVerCode());
		cv.put("fileSize", appInfo.getFileSize());
		cv.put("downTm", appInfo.getDownTm());
		cv.put("integral", appInfo.getIntegral());
		cv.put("downloadUrl", appInfo.getDownUrl());
		cv.put("packageName", appInfo.getpName());
		cv.put("brief", appInfo.getBrief());
		cv.put("verName", appInfo.getVerName());
		cv.put("md5", appInfo.getMd5());
		cv.put("imgUrl", appInfo.getImgUrl());
		cv.put("name", appInfo.getName());
		cv.put("appid", appInfo.getId());
		return cv;
	}
}
