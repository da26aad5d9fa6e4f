package com.daldavel.module.userengagement;

/**
 * Receives the events parsed from engagement schemes, one {"events":[{"index":0,"event":{...}}]}
 * at a time, or the reason a scheme was refused.
 */
public interface UserEngagementEventCB {
	void onReceiveEvent(String jsonEvent);

	void onFailedWithScheme(UserEngagementProcessResult reason);
}
