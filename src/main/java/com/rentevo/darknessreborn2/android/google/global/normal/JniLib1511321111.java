/*
 * Runs, by index, calls made on a UnityPlayerNativeActivity, its ToastThread or the log: call
 * reads the index from the last argument and posts a toast, writes a log line or runs one activity
 * body. Activity bodies reach the activity's fields through VarHandles and its superclass's
 * methods through one private lookup, all built once in static fields, so a field or method that
 * does not match fails with IllegalStateException. The MAT flags written by index 5 decide whether
 * indexes 6 and 23 report to the tracker.
 */
package com.rentevo.darknessreborn2.android.google.global.normal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.daldavel.module.activity.C2SModuleNativeActivity;
import com.mobileapptracker.MobileAppTracker;
import com.unity3d.player.UnityPlayer;

import org.zalrato.android.MDLLog;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.Locale;

/**
 * The method bodies of UnityPlayerNativeActivity, its ToastThread and MDLLog. Each call passes the
 * receiver first (none for MDLLog) and the body's index last; cV, cL and cZ differ only in what
 * they return.
 */
public final class JniLib1511321111 {

	/** MAT's account ids were kept in the native library; these take their place. */
	static final String MAT_ADVERTISER_ID = "REPLACE_WITH_ADVERTISER_ID";
	static final String MAT_CONVERSION_KEY = "REPLACE_WITH_CONVERSION_KEY";

	/**
	 * Must stay above the VarHandle fields: static initializers run in order of declaration, and
	 * field() reads ACTIVITY.
	 */
	private static final MethodHandles.Lookup ACTIVITY = activityLookup();
	/**
	 * A field missing under this name and type makes class initialization fail.
	 */
	private static final VarHandle APPLY_MAT = field("mApplyMAT", boolean.class);
	private static final VarHandle MAT_INITED = field("mMATInited", boolean.class);
	private static final VarHandle MD5_THREAD = field("md5thread", UnityPlayerNativeActivity.MetaInfMD5Thread.class);

	private JniLib1511321111() {
	}

	public static void cV(Object... a) {
		call(a);
	}

	public static Object cL(Object... a) {
		return call(a);
	}

	public static boolean cZ(Object... a) {
		// Unboxing throws NullPointerException when the body returns null, so cZ suits only bodies
		// that return a boolean, such as 8, 17 to 19 and 24.
		return (Boolean) call(a);
	}

	private static Object call(Object[] a) {
		// The index is always the last argument, so a[0] is the receiver, or the tag for log
		// bodies, and a body's own arguments start at a[1].
		int index = (Integer) a[a.length - 1];
		if (index == 3) {
			UnityPlayerNativeActivity.ToastThread thread = (UnityPlayerNativeActivity.ToastThread) a[0];
			// The toast is posted to the main looper whatever thread this call comes from.
			new Handler(Looper.getMainLooper()).post(new ToastRunnable(thread));
			return null;
		}
		if (index >= 235 && index <= 238) {
			// 235 and 236 log at debug and 237 and 238 at error, the even ones with an exception;
			// all four are dropped while MDLLog.loggingEnabled is false.
			if (MDLLog.loggingEnabled) {
				if (index == 235) Log.d((String) a[0], (String) a[1]);
				else if (index == 236) Log.d((String) a[0], (String) a[1], (Exception) a[2]);
				else if (index == 237) Log.e((String) a[0], (String) a[1]);
				else Log.e((String) a[0], (String) a[1], (Exception) a[2]);
			}
			return null;
		}
		// Any index outside 3, 4 to 26 and 235 to 238 is refused here, before a[0] is cast to the
		// activity.
		if (index < 4 || index > 26) throw new IllegalArgumentException("JniLib index " + index);
		UnityPlayerNativeActivity activity = (UnityPlayerNativeActivity) a[0];
		// Read before the switch, so cases that use player need onCreate (15) to have run first;
		// case 15 itself replaces the field.
		UnityPlayer player = activity.mUnityPlayer;
		switch (index) {
		case 4: // GameExit
			activity.finish();
			return null;
		case 5: // MATInitSDK
			boolean applyMAT = (Boolean) a[1];
			// The apply flag is stored on every call, but the tracker is built only on the first
			// call with true; MAT_INITED keeps later calls from building another one.
			APPLY_MAT.set(activity, applyMAT);
			if (applyMAT && !(boolean) MAT_INITED.get(activity)) {
				activity.mobileAppTracker = MobileAppTracker.init(activity.getApplicationContext(), MAT_ADVERTISER_ID, MAT_CONVERSION_KEY);
				new Thread(new AdvertisingIdRunnable(activity)).start();
				MAT_INITED.set(activity, true);
			}
			return null;
		case 6: // MATPurchaseCompleted(curCode, curName, curPrice, skuCode, skuName)
			if (matRunning(activity)) {
				// Passes a[3] as the amount with a[1] (curCode), a[4] and a[5]; curName in a[2] is
				// not used.
				activity.mobileAppTracker.measureEvent("purchase", (Float) a[3], (String) a[1], (String) a[4], (String) a[5]);
			}
			return null;
		case 7: // NPlayGetToken
			return activity.mNPlayToken;
		case 8: // dispatchKeyEvent
			KeyEvent key = (KeyEvent) a[1];
			// ACTION_MULTIPLE events go straight to the Unity player; all others take the
			// superclass's dispatchKeyEvent and return its boolean.
			if (key.getAction() == KeyEvent.ACTION_MULTIPLE) return player.injectEvent(key);
			return superCall(activity, "dispatchKeyEvent", boolean.class, KeyEvent.class, key);
		case 9: // getLanguage
			return Locale.getDefault().toString();
		case 10: // getLanguageISO_639_1
			return Locale.getDefault().getLanguage();
		case 11: // getMcc
			return mcc(activity);
		case 12: // getMccName
			TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String country = telephony.getNetworkCountryIso();
			// Falls back to the SIM's country when the network country is null or empty.
			return country == null || country.isEmpty() ? telephony.getSimCountryIso() : country;
		case 13: // getMetaInfHash
			// Throws NullPointerException until onCreate has stored the MD5 thread.
			return ((UnityPlayerNativeActivity.MetaInfMD5Thread) MD5_THREAD.get(activity)).getMd5();
		case 14: // onConfigurationChanged
			// The superclass sees the new configuration before the Unity player does.
			superCall(activity, "onConfigurationChanged", void.class, Configuration.class, a[1]);
			player.configurationChanged((Configuration) a[1]);
			return null;
		case 15: // onCreate
			// Superclass first, then the Unity player becomes the content view and takes focus;
			// the MD5 thread is stored before it starts so index 13 can find it.
			superCall(activity, "onCreate", void.class, Bundle.class, a[1]);
			activity.mUnityPlayer = new UnityPlayer(activity);
			activity.setContentView(activity.mUnityPlayer);
			activity.mUnityPlayer.requestFocus();
			UnityPlayerNativeActivity.MetaInfMD5Thread md5thread = activity.new MetaInfMD5Thread();
			MD5_THREAD.set(activity, md5thread);
			md5thread.start();
			return null;
		case 16: // onDestroy
			// On destroy the order is the reverse of onCreate: the player quits before the
			// superclass's onDestroy.
			player.quit();
			superCall(activity, "onDestroy", void.class);
			return null;
		case 17: // onGenericMotionEvent
		case 24: // onTouchEvent
			return player.injectEvent((InputEvent) a[1]);
		case 18: // onKeyDown
		case 19: // onKeyUp
			// These take (keyCode, event), so the event is a[2]; the key code is not used.
			return player.injectEvent((InputEvent) a[2]);
		case 20: // onNewIntent
			superCall(activity, "onNewIntent", void.class, Intent.class, a[1]);
			// setIntent makes later getIntent calls return this new intent.
			activity.setIntent((Intent) a[1]);
			return null;
		case 21: // onPause
			superCall(activity, "onPause", void.class);
			player.pause();
			return null;
		case 22: // onRequestPermissionsResult
			MethodType permissions = MethodType.methodType(void.class, int.class, String[].class, int[].class);
			// Three parameters, so the MethodType is built here rather than by the one-parameter
			// overload.
			return superCall(activity, "onRequestPermissionsResult", permissions, a[1], a[2], a[3]);
		case 23: // onResume
			superCall(activity, "onResume", void.class);
			player.resume();
			if (matRunning(activity)) {
				activity.mobileAppTracker.setReferralSources(activity);
				activity.mobileAppTracker.measureSession();
			}
			return null;
		case 25: // onWindowFocusChanged
			superCall(activity, "onWindowFocusChanged", void.class, boolean.class, a[1]);
			player.windowFocusChanged((Boolean) a[1]);
			return null;
		// Index 26 is the only one left; the new ToastThread gets the activity and the text before
		// it starts.
		default: // 26: setToastText
			UnityPlayerNativeActivity.ToastThread toast = activity.new ToastThread();
			toast.SetContext(activity);
			toast.SetText((String) a[1]);
			toast.start();
			return null;
		}
	}

	private static boolean matRunning(UnityPlayerNativeActivity activity) {
		// All three must hold; a later case 5 with false stops tracking without dropping the
		// tracker.
		return (boolean) APPLY_MAT.get(activity) && (boolean) MAT_INITED.get(activity) && activity.mobileAppTracker != null;
	}

	/** The carrier's mobile country code: network operator, else SIM operator, else the configuration; "" when none. */
	private static String mcc(UnityPlayerNativeActivity activity) {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		for (String operator : new String[] { telephony.getNetworkOperator(), telephony.getSimOperator() }) {
			// The first three digits of an operator string are the country code: "310260" gives
			// "310"; null or shorter strings are skipped.
			if (operator != null && operator.length() >= 3) return operator.substring(0, 3);
		}
		int mcc = activity.getResources().getConfiguration().mcc;
		// Configuration.mcc is 0 when undefined, which gives "".
		return mcc == 0 ? "" : String.valueOf(mcc);
	}

	private static Object superCall(UnityPlayerNativeActivity activity, String name, Class<?> returnType, Class<?> parameterType, Object argument) {
		return superCall(activity, name, MethodType.methodType(returnType, parameterType), argument);
	}

	private static Object superCall(UnityPlayerNativeActivity activity, String name, Class<?> returnType) {
		return superCall(activity, name, MethodType.methodType(returnType));
	}

	/** Calls C2SModuleNativeActivity's method as super.name(...) would from UnityPlayerNativeActivity. */
	private static Object superCall(UnityPlayerNativeActivity activity, String name, MethodType type, Object... arguments) {
		try {
			// findSpecial with UnityPlayerNativeActivity as caller binds like invokespecial, so
			// the activity's own override is skipped and C2SModuleNativeActivity's method runs;
			// this needs the private lookup in that class.
			return ACTIVITY.findSpecial(C2SModuleNativeActivity.class, name, type, UnityPlayerNativeActivity.class)
					.bindTo(activity).invokeWithArguments(arguments);
		} catch (RuntimeException | Error e) {
			// Unchecked throwables pass through unchanged; checked ones are wrapped with the
			// method's name.
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static MethodHandles.Lookup activityLookup() {
		try {
			// A lookup with private access in the activity class, needed for its fields and as the
			// caller for findSpecial.
			return MethodHandles.privateLookupIn(UnityPlayerNativeActivity.class, MethodHandles.lookup());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static VarHandle field(String name, Class<?> type) {
		try {
			return ACTIVITY.findVarHandle(UnityPlayerNativeActivity.class, name, type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(name, e);
		}
	}
}
