package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MobileAppTracker (MAT) attribution SDK, which no registry serves: it keeps in
 * memory the ids and the measurements the game reports, logs each one and sends nothing.
 */
public class MobileAppTracker {

	public final String advertiserId;
	public final String conversionKey;
	public volatile String googleAdvertisingId;
	public volatile boolean limitAdTracking;
	public volatile String androidId;
	public String referralSource;
	public final List<String> measured = new ArrayList<String>();

	private MobileAppTracker(String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
	}

	public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
		return new MobileAppTracker(advertiserId, conversionKey);
	}

	public synchronized void setGoogleAdvertisingId(String id, boolean isLimitAdTrackingEnabled) {
		googleAdvertisingId = id;
		limitAdTracking = isLimitAdTrackingEnabled;
		Log.i("MobileAppTracker", "googleAdvertisingId " + id + " limited " + isLimitAdTrackingEnabled);
	}

	public synchronized void setAndroidId(String id) {
		androidId = id;
		Log.i("MobileAppTracker", "androidId " + id);
	}

	public synchronized void setReferralSources(Activity activity) {
		referralSource = activity.getCallingPackage();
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
