package com.daldavel.module.userengagement;

/**
 * The result code of a coupon consumption as the coupon server sent it, passed on unchanged to
 * the game. NetworkError, which no server code takes, stands for an answer that never came or
 * could not be read.
 */
public final class UserEngagementCouponResult {
	public static final UserEngagementCouponResult UserEngagementCouponResultNetworkError = new UserEngagementCouponResult(-1);

	private final int code;

	private UserEngagementCouponResult(int code) {
		this.code = code;
	}

	public static UserEngagementCouponResult valueOf(int code) {
		return code == UserEngagementCouponResultNetworkError.code ? UserEngagementCouponResultNetworkError : new UserEngagementCouponResult(code);
	}

	public int toInteger() {
		return code;
	}
}
