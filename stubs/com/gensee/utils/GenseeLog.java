/*
 * Stand-in for the recording SDK's logger (com.gensee, not served anywhere): writes to the
 * Android log.
 */
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
