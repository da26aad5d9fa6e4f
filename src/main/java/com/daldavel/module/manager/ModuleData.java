/*
 * Collects the app and device details sent to the module servers. One shared instance keeps only
 * the application context and reads each value fresh on every call, so nothing is cached. Lookups
 * that can fail for lack of a service, a permission or the package give null instead of throwing.
 */
package com.daldavel.module.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.daldavel.module.activeuser.ActiveUser;

import java.util.Locale;

/**
 * The app's and the device's data that the module servers are sent.
 */
public class ModuleData {
	/**
	 * Made by the first getInstance call. Later calls ignore the context they are given.
	 */
	private static ModuleData instance;

	private final Context context;

	private ModuleData(Context context) {
		// Holding the application context rather than the caller's keeps the singleton from
		// pinning an activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized ModuleData getInstance(Context context) {
		if (instance == null) {
			instance = new ModuleData(context);
		}
		return instance;
	}

	public String getAppID() {
		return context.getPackageName();
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Null when the package manager cannot find this package.
			return null;
		}
	}

	public String getDID() {
		return ActiveUser.getDID();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getMobileCountryCode() {
		String operator = getNetworkOperator();
		// The operator string is MCC then MNC, so "310260" gives "310" here and "260" below. A
		// string shorter than three characters gives null.
		return operator.length() >= 3 ? operator.substring(0, 3) : null;
	}

	public String getMobileNetworkCode() {
		String operator = getNetworkOperator();
		// Needs more than three characters so the MNC part is non-empty. The empty string from
		// getNetworkOperator gives null in both methods.
		return operator.length() > 3 ? operator.substring(3) : null;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAndroidID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The phone number, or null without the permission to read it.
	 */
	public String getMobileDeviceNumber() {
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephony == null ? null : telephony.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getMacAddress() {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Null when the Wi-Fi service or its connection info is unavailable, or when access is
			// refused.
			return wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
		} catch (SecurityException e) {
			return null;
		}
	}

	private String getNetworkOperator() {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephony == null ? null : telephony.getNetworkOperator();
		// Never returns null, so the length checks above need no null guard.
		return operator == null ? "" : operator;
	}
}
