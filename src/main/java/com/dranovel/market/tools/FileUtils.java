/*
 * Helpers for the external storage path and for deleting files. getSDPath returns the external
 * storage root only while storage is mounted. delFolder empties a directory recursively, deepest
 * entries first, and can also remove the directory itself; deleteFile removes a single regular
 * file and reports whether it succeeded.
 */
package com.dranovel.market.tools;

import android.os.Environment;

import java.io.File;

/**
 * 文件相关的工具方法
 */
public class FileUtils {

	/**
	 * 获取SD卡根目录(不带结尾的"/")，SD卡不可用时返回null
	 */
	public static String getSDPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File sdDir = Environment.getExternalStorageDirectory();
		if (sdDir == null) {
			return null;
		}
		return sdDir.getAbsolutePath();
	}

	/**
	 * 删除文件夹下的所有内容
	 * 
	 * @param folderPath 文件夹路径
	 * @param deleteSelf 是否连同文件夹本身一起删除
	 */
	public static void delFolder(String folderPath, boolean deleteSelf) {
		if (folderPath == null) {
			return;
		}
		File folder = new File(folderPath);
		if (!folder.exists()) {
			return;
		}
		// listFiles returns null when the path is not a readable directory, so a plain file path
		// is only deleted when deleteSelf is true.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// Subdirectories are emptied first and then removed (deleteSelf true), because
					// File.delete cannot remove a directory that still has contents.
					delFolder(file.getAbsolutePath(), true);
				} else {
					file.delete();
				}
			}
		}
		if (deleteSelf) {
			folder.delete();
		}
	}

	/**
	 * 删除单个文件
	 */
	public static boolean deleteFile(String filePath) {
		if (filePath == null) {
			return false;
		}
		File file = new File(filePath);
		// Returns false for directories and for missing paths, and leaves them untouched.
		return file.isFile() && file.delete();
	}
}
