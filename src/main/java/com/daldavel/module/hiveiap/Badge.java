package com.daldavel.module.hiveiap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop's badge for a location: the badge data the game shows on its shop button, and the
 * user's cash.
 */
public class Badge {
	private final JSONObject badge;
	private final int cash;

	public Badge(String json) throws JSONException {
		JSONObject shop = new JSONObject(json);
		badge = shop.optJSONObject("badge");
		cash = shop.optInt("cash");
	}

	public JSONObject getBadge() {
		return badge;
	}

	public int getCash() {
		return cash;
	}
}
