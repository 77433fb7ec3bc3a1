/*
 * Exposes the favorites table through a ContentProvider in two URI forms: the whole table
 * (favorites) and one row by numeric id (favorites/#). Each operation matches the URI, turns an
 * item URI into an _id condition ANDed with any caller selection, and runs on the DatabaseHelper's
 * database; delete, insert and update then notify observers. Queries go through an identity
 * projection map and register their cursor for change notifications, so writes made here refresh
 * open cursors. Unmatched URIs throw IllegalArgumentException, and insert accepts only the table
 * form.
 */
package com.dranovel.market.databases;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dranovel.market.databases.Utils.FavoritesAppColumns;

import java.util.HashMap;

public class FavoritesProvider extends ContentProvider {
	
	private DatabaseHelper mOpenHelper;
	
	private static final int PART = 1;
	private static final int PART_ITEM = 2;
	
	private static UriMatcher mMatcher;
	
	/**
	 * Maps each column to itself; once set on the query builder, any requested column not listed
	 * here is rejected with an IllegalArgumentException.
	 */
	private static HashMap<String, String> mFavoritesProjectionMap;
	static{
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI(FavoritesAppColumns.AUTHORITY, "favorites", PART);
		// The # wildcard matches only digits, so a PART_ITEM URI ends in a numeric id segment.
		mMatcher.addURI(FavoritesAppColumns.AUTHORITY, "favorites/#", PART_ITEM);
		
		mFavoritesProjectionMap = new HashMap<String, String>();
		mFavoritesProjectionMap.put(FavoritesAppColumns._ID, FavoritesAppColumns._ID);
		mFavoritesProjectionMap.put(FavoritesAppColumns.APPID, FavoritesAppColumns.APPID);
		mFavoritesProjectionMap.put(FavoritesAppColumns.NAME, FavoritesAppColumns.NAME);
		mFavoritesProjectionMap.put(FavoritesAppColumns.IMGURL, FavoritesAppColumns.IMGURL);
		mFavoritesProjectionMap.put(FavoritesAppColumns.PNAME, FavoritesAppColumns.PNAME);
		mFavoritesProjectionMap.put(FavoritesAppColumns.DOWNURL, FavoritesAppColumns.DOWNURL);
		mFavoritesProjectionMap.put(FavoritesAppColumns.MD5, FavoritesAppColumns.MD5);
		mFavoritesProjectionMap.put(FavoritesAppColumns.FILESIZE, FavoritesAppColumns.FILESIZE);
		mFavoritesProjectionMap.put(FavoritesAppColumns.DOWNTM, FavoritesAppColumns.DOWNTM);
		mFavoritesProjectionMap.put(FavoritesAppColumns.BRIEF, FavoritesAppColumns.BRIEF);
		mFavoritesProjectionMap.put(FavoritesAppColumns.VERCODE, FavoritesAppColumns.VERCODE);
		mFavoritesProjectionMap.put(FavoritesAppColumns.VERNAME, FavoritesAppColumns.VERNAME);
		mFavoritesProjectionMap.put(FavoritesAppColumns.INTEGRAL, FavoritesAppColumns.INTEGRAL);
		mFavoritesProjectionMap.put(FavoritesAppColumns.LABEL, FavoritesAppColumns.LABEL);
	}
	
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (mMatcher.match(uri)) {
		case PART:
			count = db.delete(FavoritesAppColumns.TABLE_NAME, selection, selectionArgs);
			break;
		case PART_ITEM:
			String favoriteId = null;
			if(uri.getPathSegments() != null){
				// The last path segment is the row id, e.g. favorites/7 with selection appId=?
				// becomes _id=7 AND (appId=? ), and the caller's arguments still bind to that
				// selection's placeholders.
				favoriteId = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
			}
			if(favoriteId != null){
				count = db.delete(FavoritesAppColumns.TABLE_NAME, FavoritesAppColumns._ID
						+ "=" + favoriteId
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + " ) " : ""), selectionArgs);
			}else{
				count = 0;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown Type URI " + uri);
		}
		// Observers of the given URI are notified even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (mMatcher.match(uri)) {
		case PART:
			type = Utils.CONTENT_TYPE;
			break;
		case PART_ITEM:
			type = Utils.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknow MimeType Uri: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (mMatcher.match(uri) != PART) {
			throw new IllegalArgumentException("Unknow Type Insert Uri: " + uri);
		}
		Uri retUri;
		long rowId = 0;
		// Null values insert nothing and return null instead of throwing.
		if(initialValues == null){
			retUri = null;
		}else{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			rowId = db.insert(FavoritesAppColumns.TABLE_NAME, null, initialValues);
			if(rowId > 0){
				// The new row's URI is CONTENT_URI plus the row id, e.g. favorites/12;
				// SQLiteDatabase.insert returns -1 on failure, which leads to the SQLException
				// branch.
				retUri = ContentUris.withAppendedId(FavoritesAppColumns.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(retUri, null);
			}else{
				throw new SQLException("Failed to insert data into: " + uri);
			}
		}
		return retUri;
	}

	@Override
	public boolean onCreate() {
		// DatabaseHelper opens the database in its constructor, so the table is created while the
		// provider starts.
		mOpenHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
		sqb.setTables(FavoritesAppColumns.TABLE_NAME);
		switch (mMatcher.match(uri)) {
		case PART:
			sqb.setProjectionMap(mFavoritesProjectionMap);
			break;
		case PART_ITEM:
			sqb.setProjectionMap(mFavoritesProjectionMap);
			String favoriteId = null;
			if(uri.getPathSegments() != null){
				favoriteId = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
			}
			if(favoriteId != null){
				// The builder ANDs this condition with the caller's selection, so a row must
				// satisfy both.
				sqb.appendWhere(FavoritesAppColumns._ID + "=" + favoriteId);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown type Uri: " + uri);
		}
		// Without a sort order, rows come back by ascending _id.
		String orderBy = TextUtils.isEmpty(sortOrder) ? 
				FavoritesAppColumns.DEFAULT_SORT_ORDER : sortOrder;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor retCursor = sqb.query(db, projection, selection, selectionArgs, 
				null, null, orderBy);
		// Registering the URI lets the cursor learn of notifyChange calls made on it by this
		// provider's writes.
		retCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return retCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (mMatcher.match(uri)) {
		case PART:
			count = db.update(FavoritesAppColumns.TABLE_NAME, values, selection, selectionArgs);
			break;
		case PART_ITEM:
			String favoriteId = null;
			if(uri.getPathSegments() != null){
				favoriteId = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
			}
			if(favoriteId != null){
				// Same id-plus-selection rule as delete, e.g. favorites/7 updates only row 7, and
				// only if the extra selection also holds.
				count = db.update(FavoritesAppColumns.TABLE_NAME, values, FavoritesAppColumns._ID
						+ "=" + favoriteId
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			}else{
				count = 0;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknow type Uri: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
