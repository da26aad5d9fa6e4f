package com.daldavel.module.hiveiap.onestore;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.MarketProduct;
import com.skplanet.dodo.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as ONE store sells it, priced in won.
 */
public class OneStoreProduct extends MarketProduct {
	private final Response.Product product;

	public OneStoreProduct(Response.Product product) {
		super(HiveIAP.MARKET_ID_LOCAL_ONESTORE, "OneStore", product.id, "KRW", product.price, product.name);
		this.product = product;
	}

	/**
	 * The product as the store named it, for the receipt the gateway checks.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", product.id);
		json.put("name", product.name);
		json.put("kind", product.kind);
		json.put("price", product.price);
		return json;
	}
}
