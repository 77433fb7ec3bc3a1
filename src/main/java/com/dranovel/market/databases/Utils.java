/*
 * Holds the favorites provider's contract (MIME types, authority, table name, content URI, column
 * names and default order) plus a helper that removes a favorite by package name through the
 * ContentResolver.
 */
package com.dranovel.market.databases;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dranovel.market.net.AppInfo;

public class Utils {

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.dranovel.market";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.dranovel.market";
	
	/**
	 * Columns of the favorites table.
	 * */
	public static final class FavoritesAppColumns implements BaseColumns{

		public static final String AUTHORITY = "com.dranovel.market.databases.FavoritesProvider";
		
		public static final String TABLE_NAME = "favorites";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		
		public static final String _ID = "_id";
		public static final String APPID = "appId";
		public static final String NAME = "name";
		public static final String IMGURL = "imgUrl";
		public static final String PNAME = "pName";
		public static final String DOWNURL = "downUrl";
		public static final String MD5 = "md5";
		public static final String FILESIZE = "fileSize";
		public static final String DOWNTM = "downTm";
		public static final String BRIEF = "brief";
		public static final String VERCODE = "verCode";
		public static final String VERNAME = "verName";
		public static final String INTEGRAL = "integral";
		public static final String LABEL = "label";
		
		public static final String DEFAULT_SORT_ORDER = "_id asc";
	}
	
	/**
	 * Deletes every favorite row whose pName equals the app's package name and returns how many
	 * were removed; a null or empty name skips the call and returns -1, so -1 means nothing was
	 * tried rather than nothing matched. The app itself must be non-null.
	 */
	public static int deleteFavoritesApps(Context context, final AppInfo app){
		int num = -1;
		String pName = app.getpName();
		if(pName != null && !pName.isEmpty()){
			ContentResolver cr = context.getContentResolver();
			num = cr.delete(FavoritesAppColumns.CONTENT_URI, 
					FavoritesAppColumns.PNAME + " == ?", 
					new String[] { pName });
		}
		return num;
	}
}
