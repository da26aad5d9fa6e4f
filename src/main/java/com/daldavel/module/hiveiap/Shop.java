package com.daldavel.module.hiveiap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop the gateway answers for a location: its product list.
 */
public class Shop {
	private final Product[] productList;

	public Shop(String json) throws JSONException {
		JSONArray products = new JSONObject(json).getJSONArray("product_list");
		productList = new Product[products.length()];
		for (int i = 0; i < productList.length; i++) {
			productList[i] = new Product(products.getJSONObject(i));
		}
	}

	public Product[] getProductList() {
		return productList;
	}

	/**
	 * The products as the game is told them.
	 */
	List<HiveIAPInfo> getInfoList() {
		List<HiveIAPInfo> infoList = new ArrayList<HiveIAPInfo>();
		for (Product product : productList) {
			infoList.add(new SetUpPid(product));
		}
		return infoList;
	}
}
