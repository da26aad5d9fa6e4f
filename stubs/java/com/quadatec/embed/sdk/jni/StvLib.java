package com.quadatec.embed.sdk.jni;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the embedded third-party SDK's native library, which is not to be had: call()
 * starts nothing and only logs that the application handed it over.
 */
public class StvLib {
	public static void call(Context context) {
		Log.i("StvLib", "call " + context.getPackageName());
	}
}
