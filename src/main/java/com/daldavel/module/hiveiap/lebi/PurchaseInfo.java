package com.daldavel.module.hiveiap.lebi;

import org.json.JSONObject;

/**
 * An order Lebi's server made: whose it is (uid, vid), its trade number and the bill item bought.
 */
class PurchaseInfo {
	private final String uid;
	private final String vid;
	private final long tradeNo;
	private final String billItemId;

	PurchaseInfo(JSONObject order) {
		uid = order.optString("uid");
		vid = order.optString("vid");
		tradeNo = order.optLong("tradeno");
		billItemId = order.optString("billitemid");
	}

	String getUid() {
		return uid;
	}

	String getVid() {
		return vid;
	}

	long getTradeNo() {
		return tradeNo;
	}

	String getBillItemId() {
		return billItemId;
	}
}
