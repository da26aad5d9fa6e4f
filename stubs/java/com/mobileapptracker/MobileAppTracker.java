package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MobileAppTracker (MAT) attribution SDK, which no registry serves: it keeps in
 * memory the device's android id and the measurements the game reports, logs what it is given
 * and sends nothing.
 */
public class MobileAppTracker {

	public volatile String androidId;
	public final List<String> measured = new ArrayList<String>();

	public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		Log.i("MobileAppTracker", "advertiser " + advertiserId);
		return new MobileAppTracker();
	}

	public synchronized void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled) {
		Log.i("MobileAppTracker", "googleAdvertisingId " + id + " limited " + isLimitAdTrackingEnabled);
	}

	public synchronized void setAndroidId(String id) {
		androidId = id;
		Log.i("MobileAppTracker", "androidId " + id);
	}

	public synchronized void setReferralSources(Activity activity) {
		Log.i("MobileAppTracker", "referral " + activity.getCallingPackage());
	}

	public synchronized void measureSession() {
		record("session");
	}

	public synchronized void measureEvent(String eventName, double revenue, String currencyCode, String itemId, String itemName) {
		record(eventName + " " + revenue + " " + currencyCode + " " + itemId + " " + itemName);
	}

	private void record(String measurement) {
		measured.add(measurement);
		Log.i("MobileAppTracker", "measure " + measurement);
	}
}
