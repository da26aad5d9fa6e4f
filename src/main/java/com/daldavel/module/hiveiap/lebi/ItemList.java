/*
 * Builds one product for each entry of the answer's items array; a missing array yields an empty
 * list.
 */
package com.daldavel.module.hiveiap.lebi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The items Lebi's server sells for the app.
 */
class ItemList {
	private final LebiStoreProduct[] products;

	ItemList(JSONObject answer) {
		JSONArray items = answer.optJSONArray("items");
		// A missing or non-array "items" gives an empty array.
		products = new LebiStoreProduct[items == null ? 0 : items.length()];
		for (int i = 0; i < products.length; i++) {
			products[i] = new LebiStoreProduct(items.optJSONObject(i));
		}
	}

	LebiStoreProduct[] getLebiStoreProductList() {
		return products;
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(products);
	}
}
