package ru.lenovo;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the "banner" code a repackager injected into the activity's start, which is not to
 * be had: lenovo() shows nothing and only logs which activity called it.
 */
public class banner_2 {
	public static void lenovo(Activity activity) {
		Log.i("banner_2", "lenovo " + activity.getClass().getName());
	}
}
