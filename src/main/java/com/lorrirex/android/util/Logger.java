/*
 * Wraps android.util.Log with one method per level. Each method derives a tag from the class the
 * caller passes and writes the message only when Log.isLoggable allows that level for the tag.
 */
package com.lorrirex.android.util;

import android.util.Log;

public class Logger {
	public static void debug(Class<?> klass, String msg) {
		String tag = getTagFromClass(klass);
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void error(Class<?> klass, String msg) {
		String tag = getTagFromClass(klass);
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, msg);
		}
	}

	public static void info(Class<?> klass, String msg) {
		String tag = getTagFromClass(klass);
		if (Log.isLoggable(tag, Log.INFO)) {
			Log.i(tag, msg);
		}
	}

	public static void verbose(Class<?> klass, String msg) {
		String tag = getTagFromClass(klass);
		if (Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, msg);
		}
	}

	public static void warn(Class<?> klass, String msg) {
		String tag = getTagFromClass(klass);
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, msg);
		}
	}

	/**
	 * Longest tag accepted by Log.isLoggable.
	 */
	private static final int MAX_EMBEDDED_CLASS_NAME_LENGTH = 23;

	/**
	 * Truncates the simple class name to 23 characters, the longest tag Log.isLoggable accepts;
	 * e.g. ServiceLocationListActivity (27 characters) becomes ServiceLocationListActi, while
	 * shorter names pass through whole.
	 */
	private static String getTagFromClass(Class<?> klass) {
		int length = klass.getSimpleName().length();
		String simpleClassName = klass.getSimpleName();

		if (length > MAX_EMBEDDED_CLASS_NAME_LENGTH) {
			length = MAX_EMBEDDED_CLASS_NAME_LENGTH;
		}

		return simpleClassName.substring(0, length);

	}
}
