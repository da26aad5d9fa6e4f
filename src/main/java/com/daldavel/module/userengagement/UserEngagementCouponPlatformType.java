package com.daldavel.module.userengagement;

/**
 * The platform a coupon is consumed from, sent to the coupon server with the request.
 */
public enum UserEngagementCouponPlatformType {
	UserEngagementCouponPlatformTypeK
}
