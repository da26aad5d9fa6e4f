package com.daldavel.module.hiveiap;

import org.json.JSONObject;

/**
 * One product of the shop: the game's pid, the market pid it is sold under, and the game's price
 * and currency. Shop info attaches the market's own product (its price in the market).
 */
public class Product {
	private final String pid;
	private final String marketPid;
	private final double price;
	private final String currency;
	MarketProduct marketProduct;

	Product(JSONObject product) {
		pid = product.optString("pid");
		marketPid = product.optString("market_pid");
		price = product.optDouble("price", 0);
		currency = product.optString("currency");
	}

	public String getPid() {
		return pid;
	}

	public String getMarketPid() {
		return marketPid;
	}

	public double getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}
}
