package com.daldavel.module.hiveiap.lebi;

import org.json.JSONObject;

/**
 * A user's Lebi as Lebi's server counts them.
 */
class LebiBalance {
	private final int total;

	LebiBalance(JSONObject balance) {
		total = balance.optInt("total");
	}

	int getTotal() {
		return total;
	}
}
