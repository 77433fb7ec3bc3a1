/*
 * Caches the home-page response as a Java-serialized RespHomePage file under the app cache
 * directory, and reads it back only while it is younger than MAINFRAME_AVAILABLE_TIME. The save
 * time lives in the "count" shared preferences under "LoadMainFrameTime". Saving resets that time
 * to -1 first and stores the real time only after the object is written. A failed or interrupted
 * write therefore leaves -1, which the reader treats as expired. I/O failures in either method are
 * caught and only logged.
 */
package com.dranovel.market;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranovel.market.net.resp.RespHomePage;
import com.dranovel.market.tools.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MarketMainFrameCache {

    public static final String TAG = MarketMainFrameCache.class.getName();

    /**
     * Relative to context.getCacheDir(); the leading slash is needed because getAbsolutePath
     * returns no trailing separator.
     */
    public static final String MAINFRAME_CACHE_PATH = "/PhiCommMarket/cache/mainframe/";

    public static final String MAINFRAME_FILE_NAME = "MainFrame";
    public static final String MAINFRAME_FILE_PATH =  MAINFRAME_CACHE_PATH + MAINFRAME_FILE_NAME;

    /**
     * 1000*60*60*24*3 = 259,200,000 ms, i.e. three days; the product fits in int before it is
     * widened to long.
     */
    public static final long MAINFRAME_AVAILABLE_TIME = 1000 * 60 * 60 * 24 * 3;

    /**
     * A null mainFrame writes nothing and leaves both the old file and the old timestamp in place.
     */
    public static void saveMainFrameToCache(Context context, RespHomePage mainFrame) {


        if (mainFrame != null) {
            String cacheDir = context.getCacheDir().getAbsolutePath();
            String filePath = cacheDir + MAINFRAME_CACHE_PATH;
            File dir = new File(filePath);
            // mkdirs creates the whole chain, since the file cannot be created inside a missing
            // directory.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            filePath = cacheDir + MAINFRAME_FILE_PATH;
            File file = new File(filePath);
            try {
                SharedPreferences pf = context.getSharedPreferences("count", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pf.edit();
                // Marks the cache invalid before touching the file, so an exception during the
                // write leaves it unreadable rather than stale-but-trusted.
                editor.putLong("LoadMainFrameTime", -1);
                editor.commit();
                file.createNewFile();
                FileOutputStream outStream = new FileOutputStream(file);
                ObjectOutputStream oos = new ObjectOutputStream(outStream);
                oos.writeObject(mainFrame);
                outStream.flush();
                outStream.close();
                oos.close();
                // Reached only when serialization succeeded; this timestamp is what makes the file
                // readable.
                editor.putLong("LoadMainFrameTime", System.currentTimeMillis());
                editor.commit();
                Log.i(TAG, "Saving main frame info successful");
            } catch (IOException e) {
                Log.i(TAG, "Saving main frame info failed");
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null when the file is missing, expired, or fails to open or deserialize.
     */
    public static RespHomePage readMainFrameFromCache(Context context) {
        RespHomePage mainFrame = null;
        String cacheDir = context.getCacheDir().getAbsolutePath();
        String filePath = cacheDir + MAINFRAME_FILE_PATH;
        File file = new File(filePath);
        if (file.exists()) {
            SharedPreferences pf = context.getSharedPreferences("count", Context.MODE_PRIVATE);
            long loadTime = pf.getLong("LoadMainFrameTime", -1);
            long dif = System.currentTimeMillis() - loadTime;
            // loadTime < 0 catches the -1 marker, and dif < 0 catches a save time in the future.
            // For example, a save at t=1,000,000 read at t=260,200,001 gives dif 259,200,001, one
            // past the limit, so it counts as expired.
            if (loadTime < 0 || dif < 0 || dif > MAINFRAME_AVAILABLE_TIME) {
                Log.i(TAG, "Main frame info is out of time");
            }else {
                try {
                    FileInputStream freader = new FileInputStream(file);
                    ObjectInputStream ois = new ObjectInputStream(freader);
                    // The cast expects exactly what saveMainFrameToCache wrote;
                    // ClassNotFoundException is caught and leaves the result null.
                    mainFrame = (RespHomePage) ois.readObject();
                    freader.close();
                    ois.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return mainFrame;
    }

}
