/*
 * Writes debug log lines under one tag, but only after setDebugMode() has been called; nothing
 * turns it off again.
 */
package com.belnonex.android.managers;

import android.util.Log;

public class Logger {

	private static final String TAG = "concierge";
	private static boolean mIsDebugMode = false;
	
	private Logger() {}
	
	public static void setDebugMode() {
		mIsDebugMode = true;
	}
	
	private static void d(String message) {
		if (mIsDebugMode) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Joins each parameter's string form with a trailing space, so trace("a", 1) logs "a 1 "; a
	 * null element prints as "null".
	 */
	public static void trace(Object... params) {
		if (params != null) {
			StringBuilder message = new StringBuilder();
			for (Object i : params) {
				message.append(i);
				message.append(" ");
			}
			d(message.toString());
		}
	}

	/**
	 * Logs the exception line, then one indented line per stack frame.
	 */
	public static void traceException(String area, String method, Exception e) {
		d(area + "." + method + ": " + e.toString());

		StackTraceElement[] sta = e.getStackTrace();
		for (StackTraceElement ste : sta) {
			d("|   " + ste.toString());
		}
	}

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }

}
