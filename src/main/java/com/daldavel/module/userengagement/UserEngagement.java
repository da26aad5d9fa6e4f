/*
 * Queues user-engagement events parsed from scheme URLs and hands them to a callback as JSON
 * strings, or returns them all at once through getReceivedEvents. The queue uees is shared by
 * processEngagementScheme, sendCallback and makeEvents, and each of them empties it when it
 * delivers. Events queued while no callback exists wait until setCallback flushes them. Coupon
 * consumption runs on a new thread and reports code and message to the coupon callback.
 */
package com.daldavel.module.userengagement;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagement {
	
	/**
	 * Overwritten by every getInstance call; used for the package-name scheme check and for
	 * runOnUiThread in coupon results.
	 */
	private static Activity activity = null;
	private static UserEngagement instance = new UserEngagement();
	
	private UserEngagementEventCB ueecb = null;
	private UserEngagementCouponCB ueccb = null;
	
	// external scheme queue
	private ArrayList<UserEngagementEvent> uees = new ArrayList<UserEngagementEvent>();
	
	private UserEngagement() {}
	
	public static Activity getActivity()
	{
		return activity;
	}
	
	public static UserEngagement getInstance(Activity activity)
	{
		UserEngagement.activity = activity;
		return instance;
	}
	
	/**
	 * Wraps one event as {"events":[{"index":0,"event":{...}}]} and returns null when the event's
	 * result is not OK, which makes sendCallback report a failure instead.
	 */
	private String makeEvent(UserEngagementEvent uee) 
	{		
		String result = null;
		JSONArray events = new JSONArray();
		
		try {
			
			UserEngagementProcessResult uepr = uee.getUEPR();
			if (uepr != UserEngagementProcessResult.UserEngagementProcessResultOK) {
				return result;
			}
			
			JSONObject object = new JSONObject();

			object.put("index", 0);
			object.put("event", uee.getJSON());
			
			events.put(0, object);
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Reports to the stored callback field, not to a callback passed to sendCallback.
			ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);
			return result;
		}
		
		JSONObject jsonResult = new JSONObject();
		
		try {
			jsonResult.put("events", events);
			result = jsonResult.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			ueecb.onFailedWithScheme(UserEngagementProcessResult.UserEngagementProcessResultInvalidJsonFormat);
		}
		
		return result;
	}
	
	/**
	 * Numbers OK events consecutively from 0 and skips failed ones. For example, a queue of ok,
	 * failed, ok gives indexes 0 and 1, and an empty queue gives {"events":[]}.
	 */
	private String makeEvents()
	{		
		String result = null;
		JSONArray events = new JSONArray();
		
		int index = 0;
		for (UserEngagementEvent uee : uees) {
			try {
				UserEngagementProcessResult uepr = uee.getUEPR();
				if (uepr == UserEngagementProcessResult.UserEngagementProcessResultOK) {
					JSONObject object = new JSONObject();
					object.put("index", index);
					object.put("event", uee.getJSON());
					events.put(index++, object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		JSONObject jsonResult = new JSONObject();
		
		try {
			// Drops failed events too, without any callback.
			uees.clear();
			
			jsonResult.put("events", events);
			result = jsonResult.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;		
	}
	
	/**
	 * Queues the event and tries to deliver it at once. With no callback passed and none set, the
	 * event stays queued until setCallback or getReceivedEvents. Returns whether the scheme parsed OK.
	 */
	private boolean processEngagementScheme(String scheme, UserEngagementEventCB ueecb, Object param)
	{
		boolean ret = false;
		
		try
		{			
			// The constructor catches its own parse errors, so even an invalid event is queued and
			// reaches onFailedWithScheme.
			UserEngagementEvent uee = new UserEngagementEvent(activity, scheme);
			
			uees.add(uee);
			// Events left waiting by earlier calls are delivered first, in arrival order.
			sendCallback(ueecb);
			
			ret = uee.getUEPR() == UserEngagementProcessResult.UserEngagementProcessResultOK;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		catch (Throwable t)
		{
		}
		
		return ret;		
	}
		
	public void processEngagementScheme(String url, UserEngagementEventCB ueecb)
	{
		processEngagementScheme(url, ueecb, null);
	}
	
	public boolean processEngagementScheme(String url)
	{
		return processEngagementScheme(url, null, null);
	}
	
	private void sendCallback()
	{
		sendCallback(null);
	}
	
	/**
	 * A passed callback is used for this drain only and is not stored. Head-first removal keeps
	 * delivery in queue order.
	 */
	private void sendCallback(UserEngagementEventCB ueecb)
	{
		// if no callback is given, use the default one.
		if (ueecb == null) {
			if (this.ueecb == null) {
				return;
			}
			ueecb = this.ueecb;
		}
		
		while (!uees.isEmpty()) {
			
			UserEngagementEvent uee = uees.get(0);
			String result = makeEvent(uee);
			
			if (result != null) {
				ueecb.onReceiveEvent(result);
			}
			else {
				ueecb.onFailedWithScheme(uee.getUEPR());
			}
			
			uees.remove(0);
		}
	}
	
	/**
	 * Flushes any events queued while no callback was set.
	 */
	public void setCallback(UserEngagementEventCB ueecb)
	{
		this.ueecb = ueecb;
		sendCallback();
	}
	
	public String getReceivedEvents()
	{
		return makeEvents();
	}
	
	/**
	 * The callback field is shared, so a second call before the first finishes sends both results
	 * to the newer callback. The method returns true at once; the outcome comes only through the
	 * callback.
	 */
	public boolean consumeCoupon(final UserEngagementCoupon coupon, UserEngagementCouponCB ueccb)
	{
		this.ueccb = ueccb;
		new Thread() {
			public void run() {
				Object result = coupon.consume();
				sendCallbackForCoupon(result);
			}
		}.start();

		return true;
	}
	
	/**
	 * Expects a JSON string with "code" and "msg"; the code is parsed as an int and mapped to an
	 * enum value. Success goes through runOnUiThread, but the error path calls the callback on the
	 * worker thread.
	 */
	final private void sendCallbackForCoupon(Object result)
	{
		
		try {

			JSONObject jsonResult = new JSONObject((String) result);		
			final String code = jsonResult.getString("code");
			final String msg = jsonResult.getString("msg");
			
			if (ueccb != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ueccb.onConsumeCouponCompleted(UserEngagementCouponResult.valueOf(Integer.valueOf(code).intValue()), msg);
					}
				});
			}
			
		} catch(Exception ex) {
			if (ueccb != null) {
				ueccb.onConsumeCouponCompleted(UserEngagementCouponResult.UserEngagementCouponResultNetworkError, "Coupon result error.");
			}
			ex.printStackTrace();
		}
	}
}
