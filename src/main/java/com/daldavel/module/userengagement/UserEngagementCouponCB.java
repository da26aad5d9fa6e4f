package com.daldavel.module.userengagement;

/**
 * Receives the coupon server's answer to one consumption: its result code and message.
 */
public interface UserEngagementCouponCB {
	void onConsumeCouponCompleted(UserEngagementCouponResult result, String reason);
}
