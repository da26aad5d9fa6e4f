/*
 * Fetches the Google advertising ID and its limit-ad-tracking flag and passes both to the
 * activity's mobileAppTracker. If Play Services cannot supply them, or a null is hit on the way,
 * it passes the device's ANDROID_ID instead. Both paths call mobileAppTracker, so the activity
 * must have it assigned before this runs.
 */
package com.rentevo.darknessreborn2.android.google.global.normal;

import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdRunnable implements Runnable {

    final UnityPlayerNativeActivity activity;

    AdvertisingIdRunnable(UnityPlayerNativeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // getAdvertisingIdInfo blocks while it connects to Play Services, so running this on a
            // worker thread keeps the caller from waiting.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
            activity.mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
        } catch (IOException	| GooglePlayServicesNotAvailableException |
        		GooglePlayServicesRepairableException | NullPointerException e) {

            // Api is not available, or unable to connect to Google Play Services: fall back to ANDROID_ID.
            String androidId = Settings.Secure.getString(
            		activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            activity.mobileAppTracker.setAndroidId(androidId);
    	}
    }

}
