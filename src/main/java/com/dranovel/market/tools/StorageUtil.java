/*
 * Reports storage facts. It formats byte counts as text and reads free space through StatFs. It
 * also uses reflection on StorageManager and StorageVolume to check whether a volume is mounted
 * and to find internal and removable storage paths. Each public method catches its own failures
 * and returns null or false rather than throwing.
 */
package com.dranovel.market.tools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 系统Storage 相关
 * 
 */
public class StorageUtil {

    private static final String TAG = "Mark StorageUtil";

    public static final int INTERNAL_STORAGE = 0;
    public static final int EXTERNAL_STORAGE = 1;

    private enum StorageType {
        INTERNAL,
        EXTERNAL,
        MAX_STORAGE_TYPE;
    }

    /**
     * Picks the largest unit below the size, in steps of 1024. For example, 1536 gives "2 k" (1.5
     * rounded half up), and 1610612736 gives "1.5 G".
     */
    public static String formatSize(float size) {
        final long KB = 1024;
        final long MB = KB * 1024;
        final long GB = MB * 1024;
        String result = "";
        if (size < KB) {
            // Below 1 KB the float is truncated to int, so 1023.9 prints as "1023 bytes".
            result = String.format("%d bytes", (int)size);
        } else if (size < MB) {
            result = String.format("%.0f k", size / KB);
        } else if (size < GB) {
            result = String.format("%.0f M", size / MB);
        } else {
            result = String.format("%.1f G", size / GB);
        }
        return result;
    }

    /**
     * Returns null if StatFs rejects the path or it is null, because both exceptions are caught
     * before a size is set.
     */
    public static String getStorageformatSize(String storageDirectoryPath) {
        String size = null;
        try {
            StatFs statfs = new StatFs(storageDirectoryPath);
            long blockSize = statfs.getBlockSize();
            long blocks = statfs.getAvailableBlocks();
            // Both factors are long, so volumes larger than 2 GB do not overflow here.
            long availabe = blocks * blockSize;
            size = formatSize(availabe);
            Log.d(TAG, "storageDirectoryPath: " + storageDirectoryPath + "  size: " + size);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Calls StorageManager.getVolumeState by reflection. It is true only when the state equals
     * MEDIA_MOUNTED; a null path, a missing method or any thrown exception yields false.
     */
    public static boolean isStorageAvailable(Context context, String storagePath) {
        boolean isStorageAvailable = false;
        String storageState = null;
        StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        try {
            if (storagePath != null) {
                Class<?>[] paramClasses = { new String().getClass() };
                Method getVolumeStateMethod = mStorageManager.getClass().getMethod("getVolumeState",
                        paramClasses);
                Object[] params = { storagePath };
                storageState = (String)getVolumeStateMethod.invoke(mStorageManager, params);
                if (storageState != null) {
                    if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                        isStorageAvailable = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isStorageAvailable;
    }

    /**
     * 根据存储类型获取内置/外置存储卡路径
     */
    private static String getStoragePath(Context context, StorageType storageType) {
        StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        String result = null;
        Object[] storageVolumes = null;
        try {
            // getVolumeList is looked up by reflection; if that fails, no path can be chosen, so
            // null is returned at once.
            Method getListMethod = mStorageManager.getClass().getMethod("getVolumeList");
            storageVolumes = (Object[])getListMethod.invoke(mStorageManager);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        try {
            Class<?> mStorageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            Method isRemovableMethod = mStorageVolumeClass.getMethod("isRemovable");
            Method allowMassStorageMethod = mStorageVolumeClass.getMethod("allowMassStorage");
            Method getPathMethod = mStorageVolumeClass.getMethod("getPath");
            // INTERNAL takes the first non-removable volume, and EXTERNAL the first volume that is
            // removable and allows mass storage. If none match, or a reflective call throws,
            // result stays null.
            for (int i = 0; i < storageVolumes.length; i++) {
                Boolean isRemovable = (Boolean)isRemovableMethod.invoke(storageVolumes[i]);
                Boolean allowMassStorage = (Boolean)allowMassStorageMethod.invoke(storageVolumes[i]);
                String path = (String)getPathMethod.invoke(storageVolumes[i]);
                if (storageType == StorageType.INTERNAL) {
                    if (!isRemovable) {
                        result = path;
                        break;
                    }
                } else if (storageType == StorageType.EXTERNAL) {
                    if (isRemovable && allowMassStorage) {
                        result = path;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String getExternalStoragePath(Context context) {

        return getStoragePath(context, StorageType.EXTERNAL);
    }

    public static String getInternalStoragePath(Context context) {

        return getStoragePath(context, StorageType.INTERNAL);
    }
}
