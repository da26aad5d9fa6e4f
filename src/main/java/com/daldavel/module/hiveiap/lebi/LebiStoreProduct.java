package com.daldavel.module.hiveiap.lebi;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.MarketProduct;

import org.json.JSONObject;

/**
 * An item Lebi's server sells for the app, priced in Lebi; its bill item id is the market pid.
 */
class LebiStoreProduct extends MarketProduct {
	LebiStoreProduct(JSONObject item) {
		super(HiveIAP.MARKET_ID_DALDAVEL_LEBI, "LebiStore", item.optString("billitemid"), "LEBI", item.optDouble("price", 0), item.optString("name"));
	}
}
