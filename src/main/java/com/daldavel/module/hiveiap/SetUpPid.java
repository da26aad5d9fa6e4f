package com.daldavel.module.hiveiap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop product as the game is told it: the pid with the game's price and, once the market knows
 * the product, the market's price.
 */
public class SetUpPid extends HiveIAPInfo {
	private final JSONObject jsonInfo = new JSONObject();

	SetUpPid(Product product) {
		try {
			jsonInfo.put("pid", product.getPid());
			jsonInfo.put("marketPid", product.getMarketPid());
			jsonInfo.put("price", product.getPrice());
			jsonInfo.put("currency", product.getCurrency());
			if (product.marketProduct != null) {
				jsonInfo.put("marketPrice", product.marketProduct.getMarketPrice());
				jsonInfo.put("marketCurrency", product.marketProduct.getMarketCurrency());
			}
		} catch (JSONException e) {
			// only finite prices come from the gateway and the market
		}
	}

	public JSONObject getJsonInfo() {
		return jsonInfo;
	}

	@Override
	public String toString() {
		return "SetUpPid" + jsonInfo;
	}
}
