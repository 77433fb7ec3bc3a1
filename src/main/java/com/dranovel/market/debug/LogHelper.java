package com.dranovel.market.debug;

import android.content.Context;

/**
 * LogHelper the support Log level
 *
 */
public class LogHelper {

	/**
	 * init log helper,
	 */
	public static void initialize(Context context) {
	}

	/**
	 * @return log Override Level
	 */
	public static int getOverrideLevel() {
		// Zero means no override, so isLoggable falls back to the system Log.isLoggable check.
		return 0;
	}

}
