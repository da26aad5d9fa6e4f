/*
 * Static logging calls that pass a class name, a message and an optional exception to
 * JniLib1511321111.cV, with each overload adding its own distinct integer.
 */
package org.zalrato.android;

import com.rentevo.darknessreborn2.android.google.global.normal.JniLib1511321111;

public class MDLLog {

	public static Boolean loggingEnabled = false;

	public static void d(String className, String message) {
		JniLib1511321111.cV(className, message, 235);
	}

	/**
	 * The exception goes in before the integer argument, unlike the two-argument overload.
	 */
	public static void d(String className, String message, Exception e) {
		JniLib1511321111.cV(className, message, e, 236);
	}

	public static void e(String className, String message) {
		JniLib1511321111.cV(className, message, 237);
	}

	public static void e(String className, String message, Exception e) {
		JniLib1511321111.cV(className, message, e, 238);
	}
}
