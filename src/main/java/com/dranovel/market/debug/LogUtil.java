package com.dranovel.market.debug;

import android.util.Log;

import com.dranovel.market.tools.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Utility class for logging. When basic (debug) logging is turned on, our log
 * messages will appear with a fixed prefix.
 * 
 */
public class LogUtil {

	/**
	 * Prefix for all log messages. This allows logs for a given application to
	 * be filtered in the logcat UI.
	 */
	public static final String MARKER_LOGTAG_PREFIX = "MARKET_";

	/**
	 * "Log" is far below the 16-character limit, so building TAG never calls w(TAG, ...) while TAG
	 * is still null.
	 */
	private static final Tag TAG =  new Tag("Log");

	public static final class Tag {
		/**
		 * Max tag length is 23, and they prefix with "MARKET_"
		 */
		private static final int MAX_TAG_LEN = 23 - MARKER_LOGTAG_PREFIX.length();

		final String mValue;

		public Tag(final String name) {
			// MAX_TAG_LEN is 23 - 7 = 16. A 20-character name gives lenDiff 4, logs a warning and
			// keeps the first 16 characters, so the result is exactly 23 characters including
			// "MARKET_".
			int lenDiff = name.length() - MAX_TAG_LEN;
			if (lenDiff > 0) {
				w(TAG, "Tag " + name + " is " + lenDiff + " chars longer than limit.");
			}
			// Short names are kept unchanged; only names longer than 16 characters are cut.
			// Log.isLoggable can throw IllegalArgumentException for tags over 23 characters, so
			// this keeps every prefixed tag within that length.
			mValue = MARKER_LOGTAG_PREFIX + (lenDiff > 0 ? name.substring(0, MAX_TAG_LEN) : name);
		}

		public String toString() {
			return mValue;
		}
	}

	/**
	 * Send a {@link android.util.Log#VERBOSE} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void v(final Tag tag, final String msg) {
		if (isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag.toString(), msg);
		}
	}

	/**
	 * Send a {@link android.util.Log#VERBOSE} log message.
	 *
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void v(final Tag tag, final String msg, final boolean isSave) {
		if (isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag.toString(), msg);
		}
		// The file write does not depend on the level check: with isSave set, the message is
		// appended even when logcat output is suppressed. The file is named after the prefixed
		// tag, so each tag gets its own file. Failures are swallowed because the boolean result is
		// ignored.
		if (isSave) {
			saveMessageToSD(tag.toString(), msg);
		}
	}

	/**
	 * Send a {@link android.util.Log#VERBOSE} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void v(final Tag tag, final String msg, final Throwable tr) {
		if (isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag.toString(), msg, tr);
		}
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void d(final Tag tag, final String msg) {
		if (isLoggable(tag, Log.DEBUG)) {
			Log.d(tag.toString(), msg);
		}
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message.
	 *
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void d(final Tag tag, final String msg, final boolean isSave) {
		if (isLoggable(tag, Log.DEBUG)) {
			Log.d(tag.toString(), msg);
		}
		// As in v(): saving is independent of isLoggable.
		if (isSave) {
			saveMessageToSD(tag.toString(), msg);
		}
	}

	/**
	 * Send a {@link android.util.Log#DEBUG} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void d(final Tag tag, final String msg, final Throwable tr) {
		if (isLoggable(tag, Log.DEBUG)) {
			Log.d(tag.toString(), msg, tr);
		}
	}

	/**
	 * Send an {@link android.util.Log#INFO} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void i(final Tag tag, final String msg) {
		if (isLoggable(tag, Log.INFO)) {
			Log.i(tag.toString(), msg);
		}
	}

	/**
	 * Send an {@link android.util.Log#INFO} log message.
	 *
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param isSave
	 *            The message can be save if you set it to true.
	 */
	public static void i(final Tag tag, final String msg, final boolean isSave) {
		if (isLoggable(tag, Log.INFO)) {
			Log.i(tag.toString(), msg);
		}
		if (isSave) {
			saveMessageToSD(tag.toString(), msg);
		}
	}

	/**
	 * Send a {@link android.util.Log#INFO} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void i(final Tag tag, final String msg, final Throwable tr) {
		if (isLoggable(tag, Log.INFO)) {
			Log.i(tag.toString(), msg, tr);
		}
	}

	/**
	 * Send an {@link android.util.Log#WARN} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void w(final Tag tag, final String msg) {
		if (isLoggable(tag, Log.WARN)) {
			Log.w(tag.toString(), msg);
		}
	}

	/**
	 * Send an {@link android.util.Log#WARN} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param isSave
	 *            The message can be save if you set it to true.
	 */
	public static void w(final Tag tag, final String msg, final boolean isSave) {
		if (isLoggable(tag, Log.WARN)) {
			Log.w(tag.toString(), msg);
		}
		if (isSave) {
			saveMessageToSD(tag.toString(), msg);
		}
	}

	/**
	 * Send a {@link android.util.Log#WARN} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void w(final Tag tag, final String msg, final Throwable tr) {
		if (isLoggable(tag, Log.WARN)) {
			Log.w(tag.toString(), msg, tr);
		}
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 */
	public static void e(final Tag tag, final String msg) {
		if (isLoggable(tag, Log.ERROR)) {
			Log.e(tag.toString(), msg);
		}
	}

	/**
	 * Send an {@link android.util.Log#ERROR} log message.
	 *
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param isSave
	 *            The message can be save if you set it to true.
	 */
	public static void e(final Tag tag, final String msg, final boolean isSave) {
		if (isLoggable(tag, Log.ERROR)) {
			Log.e(tag.toString(), msg);
		}
		if (isSave) {
			saveMessageToSD(tag.toString(), msg);
		}
	}

	/**
	 * Send a {@link android.util.Log#ERROR} log message and log the exception.
	 * 
	 * @param tag
	 *            Used to identify the source of a log message. It usually
	 *            identifies the class or activity where the log call occurs.
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public static void e(final Tag tag, final String msg, final Throwable tr) {
		if (isLoggable(tag, Log.ERROR)) {
			Log.e(tag.toString(), msg, tr);
		}
	}

    /**
     * Returns false when there is no SD path, or when creating, writing or closing the file fails.
     * Each call appends one line ending in CRLF to <sd>/PhiCommMarket/debug/<fileName>.log.
     */
    private static boolean saveMessageToSD(String fileName, String message) {
        String rootFilePath = FileUtils.getSDPath();
        if (rootFilePath == null) return false;

        String debugDirectory = rootFilePath + "/PhiCommMarket/" + "debug" + File.separator;
        final File dir = new File(debugDirectory);
        // mkdirs also creates missing parent levels; its result is ignored. A failure shows up
        // later as an IOException from createNewFile.
        if (!dir.exists() && !dir.isDirectory()) {
        	dir.mkdirs();
        }

        String debugFileName = debugDirectory + fileName + ".log";
        File debugFile = new File(debugFileName);
        if (!debugFile.exists()) {
        	try {
        		debugFile.createNewFile();
        	} catch (IOException e) {
        		e.printStackTrace();
        		return false;
        	}
        }

        FileWriter fw = null;
        try {
        	// Append mode keeps earlier messages; the file is reopened and closed on every call.
        	fw = new FileWriter(debugFileName, true);
        	fw.write(message);
        	fw.write("\r\n");
        } catch(IOException e) {
        	e.printStackTrace();
        	return false;
        } finally {
        	if (fw != null) {
        		try {
        			fw.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        			return false;
        		}
        	}
        }
        return true;
    }

	/**
	 * A non-zero override level replaces the system check entirely and acts as a minimum. For
	 * example, override Log.INFO (4) passes INFO, WARN and ERROR and blocks DEBUG and VERBOSE.
	 * getOverrideLevel currently always returns 0, so only the system check runs.
	 */
	private static boolean isLoggable(final Tag tag, final int level) {
		 try {
		 if (LogHelper.getOverrideLevel() != 0) {
		 return (LogHelper.getOverrideLevel() <= level);
		 } else {
		 // Enabling the bare "MARKET_" tag turns on every tag at once; otherwise each tag must be
		 // enabled on its own.
		 return Log.isLoggable(MARKER_LOGTAG_PREFIX, level) || Log.isLoggable(tag.toString(), level);
		 }
		 } catch (final IllegalArgumentException e) {
		 e(TAG, "Tag too long:" + tag);
		 return false;
		 }
	}
}
