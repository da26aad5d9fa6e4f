package com.daldavel.module;

import android.text.TextUtils;

import com.daldavel.module.userengagement.UserEngagementEventCB;
import com.daldavel.module.userengagement.UserEngagementProcessResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for immediate scheme processing that captures "from" and the request argument. It
 * routes by the host of the first event only, and each branch posts a UI-thread runnable.
 */
class C2SModuleEngagement$2 implements UserEngagementEventCB {
    private final String val$from;
    private final C2SModuleArgument val$arg;

    C2SModuleEngagement$2(String from, C2SModuleArgument arg) {
        this.val$from = from;
        this.val$arg = arg;
    }

    public void onReceiveEvent(String jsonEvent) {
        try {
            JSONObject jsonObject = new JSONObject(jsonEvent);
            JSONArray events = jsonObject.getJSONArray("events");
            JSONObject obj = events.getJSONObject(0);
            JSONObject events_json = obj.getJSONObject("event");
            String host = events_json.getString("host");
            if(TextUtils.equals(host, "game")) {
                C2SModuleEngagement.weakActivity.get().runOnUiThread(new C2SModuleEngagement$2$1(this, jsonEvent, this.val$arg));
            } else if(TextUtils.equals(host, "hive")) {
                C2SModuleEngagement.weakActivity.get().runOnUiThread(new C2SModuleEngagement$2$2(this, this.val$arg));
                // Only the hive branch also calls the listener, directly on the callback's thread
                // and possibly before the posted runnable runs.
                C2SModuleEngagement.engagementListener.onProcessHiveEngagement(this.val$from, jsonEvent);
            } else {
                C2SModuleEngagement.weakActivity.get().runOnUiThread(new C2SModuleEngagement$2$3(this, this.val$arg));
            }
        } catch (JSONException e) {
            // Malformed JSON still completes the request through a posted runnable rather than
            // dropping it.
            e.printStackTrace();
            C2SModuleEngagement.weakActivity.get().runOnUiThread(new C2SModuleEngagement$2$4(this, this.val$arg));
        }

    }

    public void onFailedWithScheme(UserEngagementProcessResult reason) {
        C2SModuleEngagement.weakActivity.get().runOnUiThread(new C2SModuleEngagement$2$5(this, this.val$arg));
    }
}
