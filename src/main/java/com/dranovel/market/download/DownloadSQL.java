/*
 * Keeps one row per download in a single SQLite table named download, created on first open at
 * schema version 1. Rows are keyed in practice by url, which is declared unique. Every read runs
 * the same 15-column projection and copies the columns into a DownloadInfo by position. Every
 * write builds its values through convertTaskToValues. Update and delete match rows by url. The
 * download state is stored as the integer from State.value() and turned back into a State with
 * State.valueOf when read.
 */
package com.dranovel.market.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/*
 * 下载记录数据库表及基本操作(增、删、改、查)
 *
 */
public class DownloadSQL extends SQLiteOpenHelper {

    /**
     * The caller picks the database file name. The version is fixed at 1 with the default cursor
     * factory, and onUpgrade does nothing. Because onCreate runs only when the file is first
     * created, a change to the table here reaches only databases created after it.
     */
    public DownloadSQL(Context context, String dbName) {
        super(context, dbName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("DownloadDBHelper", "create download table.");
        // Builds "create table download(_id integer primary key autoincrement, url text unique,
        // downloadState integer, filepath text, ..., appId integer)" one piece at a time. The
        // column names written here must match the keys in convertTaskToValues and the projections
        // in the queries.
        StringBuffer stringBuffer = new StringBuffer("create table ");
        stringBuffer.append("download");
        stringBuffer.append("(");
        stringBuffer.append("_id");
        stringBuffer.append(" integer primary key autoincrement, ");

        stringBuffer.append("url");
        // The unique constraint allows at most one row per url. This is why query can stop at the
        // first row and why update and delete can match on url alone.
        stringBuffer.append(" text unique, ");
        stringBuffer.append("downloadState");
        stringBuffer.append(" integer,");

        stringBuffer.append("filepath");
        stringBuffer.append(" text, ");
        stringBuffer.append("filename");
        stringBuffer.append(" text, ");

        stringBuffer.append("imgUrl");
        stringBuffer.append(" text, ");
        stringBuffer.append("finishedSize");
        stringBuffer.append(" integer, ");
        stringBuffer.append("totalSize");
        stringBuffer.append(" integer, ");
        stringBuffer.append("downTm");
        stringBuffer.append(" integer, ");

        stringBuffer.append("verCode");
        stringBuffer.append(" integer, ");
        stringBuffer.append("packageName");
        stringBuffer.append(" text, ");
        stringBuffer.append("md5");
        stringBuffer.append(" text, ");
        stringBuffer.append("brief");
        stringBuffer.append(" text, ");
        stringBuffer.append("label");
        stringBuffer.append(" text, ");
        stringBuffer.append("verName");
        stringBuffer.append(" text, ");
        stringBuffer.append("appId");
        // The last column closes the parenthesis instead of adding a comma, so the statement stays
        // valid SQL.
        stringBuffer.append(" integer)");

        String tmpSQL = stringBuffer.toString();
        Log.i("DownloadDBHelper", tmpSQL);
        db.execSQL(tmpSQL);
    }

    /**
     * Runs only when the version passed to the constructor rises above the stored one. While that
     * version stays 1, this is never called.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 根据URL来查询特定下载任务 (查)
     *
     * @param downUrl
     * @return
     */
    public DownloadInfo query(String downUrl) {
        // Opens the database, creating it and running onCreate if it does not exist yet.
        SQLiteDatabase db = getReadableDatabase();
        // The order of these names sets the cursor indexes read below: 0 url, 1 downloadState, 2
        // filepath, and so on up to 14 verName. Reordering this array without changing the getters
        // would put values in the wrong fields.
        String[] col = new String[]{"url", "downloadState", "filepath", "filename",
                "imgUrl", "finishedSize", "totalSize", "packageName",
                "appId", "downTm", "verCode", "md5", "brief", "label", "verName"};

        // The url is bound as a selection argument rather than joined into the SQL. Since url is
        // unique, the cursor holds zero or one row.
        Cursor c = db.query("download", col, "url" + "=?", new String[]{downUrl}, null, null, null);
        DownloadInfo info = null;
        if (c != null) {
            // On a fresh cursor, moveToNext moves to the first row. If nothing matched, info stays
            // null, so callers get null for an unknown url.
            if (c.moveToNext()) {
                info = new DownloadInfo();
                info.setDownUrl(c.getString(0));
                // Reverses the State.value() mapping used when the row was written.
                info.setState(DownloadHandler.State.valueOf(c.getInt(1)));
                info.setFilePath(c.getString(2));
                info.setFileName(c.getString(3));
                info.setImgUrl(c.getString(4));
                info.setFinishedSize(c.getLong(5));
                // The totalSize column fills the info's file size.
                info.setFileSize(c.getLong(6));
                info.setPackageName(c.getString(7));
                info.setAppId(c.getInt(8));
                info.setDownTm(c.getInt(9));

                info.setVerCode(c.getInt(10));
                info.setMd5(c.getString(11));
                info.setBrief(c.getString(12));
                info.setLabel(c.getString(13));
                info.setVerName(c.getString(14));
            }
            // Only the cursor is closed. The database stays open inside the helper for later
            // calls.
            c.close();
        }
        return info;
    }

    /**
     * 根据包名来查询特定下载任务 (查)
     *
     * @param pkgName
     * @return
     */
    public DownloadInfo queryByPackageName(String pkgName) {
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{"url", "downloadState", "filepath", "filename",
                "imgUrl", "finishedSize", "totalSize", "packageName",
                "appId", "downTm", "verCode", "md5", "brief", "label", "verName"};

        // packageName is not unique, so several rows can match. Only the first row the cursor
        // returns is used, and with no ORDER BY the query does not fix which one that is.
        Cursor c = db.query("download", col, "packageName" + "=?", new String[]{pkgName}, null, null, null);
        DownloadInfo info = null;
        if (c != null) {
            if (c.moveToNext()) {
                info = new DownloadInfo();
                info.setDownUrl(c.getString(0));
                info.setState(DownloadHandler.State.valueOf(c.getInt(1)));
                info.setFilePath(c.getString(2));
                info.setFileName(c.getString(3));
                info.setImgUrl(c.getString(4));
                info.setFinishedSize(c.getLong(5));
                info.setFileSize(c.getLong(6));
                info.setPackageName(c.getString(7));
                info.setAppId(c.getInt(8));
                info.setDownTm(c.getInt(9));

                info.setVerCode(c.getInt(10));
                info.setMd5(c.getString(11));
                info.setBrief(c.getString(12));
                info.setLabel(c.getString(13));
                info.setVerName(c.getString(14));
            }
            c.close();
        }
        return info;
    }

    /**
     * 查询全部下载任务
     *
     * @return
     */
    public List<DownloadInfo> queryAllList() {
        // The list is created first, so callers get an empty list, never null, when the table is
        // empty or the cursor is null.
        List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{"url", "downloadState", "filepath", "filename",
                "imgUrl", "finishedSize", "totalSize", "packageName", "appId",
                "downTm", "verCode", "md5", "brief", "label", "verName"};

        // No selection and no ordering: every row, in whatever order SQLite returns.
        Cursor c = db.query("download", col, null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setDownUrl(c.getString(0));
                info.setState(DownloadHandler.State.valueOf(c.getInt(1)));
                info.setFilePath(c.getString(2));
                info.setFileName(c.getString(3));
                info.setImgUrl(c.getString(4));
                info.setFinishedSize(c.getLong(5));
                info.setFileSize(c.getLong(6));
                info.setPackageName(c.getString(7));
                info.setAppId(c.getInt(8));
                info.setDownTm(c.getInt(9));

                info.setVerCode(c.getInt(10));
                info.setMd5(c.getString(11));
                info.setBrief(c.getString(12));
                info.setLabel(c.getString(13));
                info.setVerName(c.getString(14));

                infoList.add(info);
            }
            c.close();
        }
        return infoList;
    }

    /**
     * 查询正在下载的任务
     *
     * @return
     */
    public List<DownloadInfo> queryDownloadingList() {
        List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{"url", "downloadState", "filepath", "filename",
                "imgUrl", "finishedSize", "totalSize", "packageName", "appId",
                "downTm", "verCode", "md5", "brief", "label", "verName"};

        // Keeps rows whose stored state value is 1 or 2. Sorting by _id descending puts the most
        // recently inserted rows first, because autoincrement ids only grow.
        Cursor c = db.query("download", col, "downloadState = 2 OR downloadState = 1", null, null, null, "_id desc");
        if (c != null) {
            while (c.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setDownUrl(c.getString(0));
                info.setState(DownloadHandler.State.valueOf(c.getInt(1)));
                info.setFilePath(c.getString(2));
                info.setFileName(c.getString(3));
                info.setImgUrl(c.getString(4));
                info.setFinishedSize(c.getLong(5));
                info.setFileSize(c.getLong(6));
                info.setPackageName(c.getString(7));
                info.setAppId(c.getInt(8));
                info.setDownTm(c.getInt(9));

                info.setVerCode(c.getInt(10));
                info.setMd5(c.getString(11));
                info.setBrief(c.getString(12));
                info.setLabel(c.getString(13));
                info.setVerName(c.getString(14));

                infoList.add(info);
            }
            c.close();
        }
        return infoList;
    }

    /**
     * 查询已下载的任务
     *
     * @return
     */
    public List<DownloadInfo> queryDownloadedList() {
        List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();
        SQLiteDatabase db = getReadableDatabase();
        String[] col = new String[]{"url", "downloadState", "filepath", "filename",
                "imgUrl", "finishedSize", "totalSize", "packageName", "appId",
                "downTm", "verCode", "md5", "brief", "label", "verName"};

        // Keeps rows with stored state value 5, newest insert first, in the same way as the
        // in-progress list.
        Cursor c = db.query("download", col, "downloadState=5",
                null, null, null, "_id desc");
        if (c != null) {
            while (c.moveToNext()) {
                DownloadInfo info = new DownloadInfo();
                info.setDownUrl(c.getString(0));
                info.setState(DownloadHandler.State.valueOf(c.getInt(1)));
                info.setFilePath(c.getString(2));
                info.setFileName(c.getString(3));
                info.setImgUrl(c.getString(4));
                info.setFinishedSize(c.getLong(5));
                info.setFileSize(c.getLong(6));
                info.setPackageName(c.getString(7));
                info.setAppId(c.getInt(8));
                info.setDownTm(c.getInt(9));

                info.setVerCode(c.getInt(10));
                info.setMd5(c.getString(11));
                info.setBrief(c.getString(12));
                info.setLabel(c.getString(13));
                info.setVerName(c.getString(14));

                infoList.add(info);
            }
            c.close();
        }
        return infoList;
    }

    /**
     * 对象转为ContentValues
     *
     * @param info
     * @return
     */
    private ContentValues convertTaskToValues(DownloadInfo info) {
        // The keys are the column names from onCreate. _id is left out, so insert lets SQLite
        // assign it and update leaves it unchanged.
        ContentValues values = new ContentValues();
        values.put("url", info.getDownUrl());
        values.put("downloadState", info.getState().value());
        values.put("filepath", info.getFilePath());
        values.put("filename", info.getFileName());
        values.put("imgUrl", info.getImgUrl());
        // finishedSize and totalSize receive the long values from the info; the queries read them
        // back with getLong.
        values.put("finishedSize", info.getFinishedSize());
        values.put("totalSize", info.getFileSize());
        values.put("packageName", info.getPackageName());
        values.put("appId", info.getAppId());
        values.put("downTm", info.getDownTm());
        values.put("verCode", info.getVerCode());
        values.put("md5", info.getMd5());
        values.put("brief", info.getBrief());
        values.put("label", info.getLabel());
        values.put("verName", info.getVerName());
        return values;
    }

    /**
     * 下载记录插入 (增)
     *
     * @param info
     */
    public void insert(DownloadInfo info) {
        // SQLiteDatabase.insert reports a constraint failure by returning -1 instead of throwing.
        // A second insert with an existing url therefore leaves the stored row as it was, and the
        // result is ignored here. Use update for an existing url.
        getWritableDatabase().insert("download", null, convertTaskToValues(info));
    }

    /**
     * 下载记录更新 (改)
     *
     * @param info
     */
    public void update(DownloadInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = convertTaskToValues(info);
        // Rewrites every column of the row whose url equals info's url, including url itself with
        // the same value. If no such row exists, nothing changes, so the record must have been
        // inserted first.
        db.update("download", values, "url" + "=?", new String[]{info.getDownUrl()});
    }

    /**
     * 下载记录删除 (删)
     *
     * @param info
     */
    public void delete(DownloadInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the row with the info's url. When none matches, zero rows are affected and no
        // error is raised.
        db.delete("download", "url" + "=?", new String[]{info.getDownUrl()});
    }

}
