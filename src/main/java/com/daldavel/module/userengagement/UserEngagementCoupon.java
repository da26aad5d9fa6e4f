package com.daldavel.module.userengagement;

import java.net.URLEncoder;

/**
 * One coupon consumption: the coupon, the user and the app it is for, sent as a form to the
 * coupon server of the chosen server type.
 */
public class UserEngagementCoupon {

	private UserEngagementNetwork.UserEngagementServerType serverType;
	private String[][] fields;

	public UserEngagementCoupon(UserEngagementCouponPlatformType platformType, UserEngagementNetwork.UserEngagementServerType serverType,
			String couponId, String language, String vid, String uid, String did, String additionalInfo, String version, String pkgName)
	{
		this.serverType = serverType;
		this.fields = new String[][] {
			{ "platform", platformType.name() }, { "couponId", couponId }, { "language", language }, { "vid", vid }, { "uid", uid },
			{ "did", did }, { "additionalInfo", additionalInfo }, { "version", version }, { "pkgName", pkgName }
		};
	}

	/**
	 * Blocking. Returns the server's answer, JSON with "code" and "msg", or null when none came;
	 * fields with no value are left out of the form.
	 */
	public Object consume()
	{
		try {
			StringBuilder body = new StringBuilder();
			for (String[] field : fields) {
				if (field[1] != null) {
					body.append(body.length() == 0 ? "" : "&").append(field[0]).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
				}
			}
			return UserEngagementNetwork.getInstance().processNetwork(body.toString(), UserEngagementNetworkType.UserEngagementNetworkTypeCoupon, serverType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
