package com.daldavel.module.hiveiap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the gateway's market_list: the market's id (see HiveIAP.MARKET_ID), its app id in
 * that market and the market pids the game sells there.
 */
public class Market {
	int mMarketId;
	private final String mMarketAppId;
	private final String[] mMarketPidList;

	public Market(String json) throws JSONException {
		JSONObject market = new JSONObject(json);
		mMarketId = market.getInt("market_id");
		mMarketAppId = market.optString("market_appid");
		JSONArray pids = market.optJSONArray("market_pid_list");
		mMarketPidList = new String[pids == null ? 0 : pids.length()];
		for (int i = 0; i < mMarketPidList.length; i++) {
			mMarketPidList[i] = pids.getString(i);
		}
	}

	public int getMarketId() {
		return mMarketId;
	}

	public String getMarketAppId() {
		return mMarketAppId;
	}

	public String[] getMarketPidList() {
		return mMarketPidList;
	}

	@Override
	public String toString() {
		return "Market(" + mMarketId + ", appid: " + mMarketAppId + ", pids: " + java.util.Arrays.toString(mMarketPidList) + ")";
	}
}
