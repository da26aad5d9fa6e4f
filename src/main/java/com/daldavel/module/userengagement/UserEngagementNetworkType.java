package com.daldavel.module.userengagement;

/**
 * The engagement server endpoints, one URL for each server type; the URL given is the one for the
 * server type set last.
 */
public enum UserEngagementNetworkType {
	UserEngagementNetworkTypeCoupon("https://coupon.vendor.example/coupon/consume", "https://test-coupon.vendor.example/coupon/consume", "https://sandbox-coupon.vendor.example/coupon/consume");

	private final String liveURL;
	private final String stagingURL;
	private final String sandboxURL;
	private UserEngagementNetwork.UserEngagementServerType serverType = UserEngagementNetwork.UserEngagementServerType.Live;

	UserEngagementNetworkType(String liveURL, String stagingURL, String sandboxURL) {
		this.liveURL = liveURL;
		this.stagingURL = stagingURL;
		this.sandboxURL = sandboxURL;
	}

	public void setServerType(UserEngagementNetwork.UserEngagementServerType serverType) {
		this.serverType = serverType;
	}

	public String getServerURL() {
		switch (serverType) {
			case Staging: return stagingURL;
			case Sandbox: return sandboxURL;
			default: return liveURL;
		}
	}
}
