package com.daldavel.module.tracking;

import android.util.Log;

/**
 * Sends revenue events, each under the reference id (the market's order id) set before it. The
 * project has no tracking service, so the events go to the log.
 */
public class C2STrackingManager {
	private static String refId = null;

	public static synchronized void SetRefId(String id) {
		refId = id;
	}

	public void SendRevenueEvent(C2SRevenueInfo revenueInfo) {
		String id;
		synchronized (C2STrackingManager.class) {
			id = refId;
		}
		Log.i("C2STracking", "revenue " + revenueInfo.price + " " + revenueInfo.currency + " x" + revenueInfo.itemCount + " (" + revenueInfo.description + ") ref " + id);
	}
}
