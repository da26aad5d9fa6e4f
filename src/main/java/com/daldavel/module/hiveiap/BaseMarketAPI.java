package com.daldavel.module.hiveiap;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.hiveiap.HiveIAPNetwork.Response;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseShop;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseShopBadge;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What HiveIAP and every market share: the context, the market and its shop, the initialized
 * state, and the gateway's shop and badge requests, which are the same for every market.
 */
public abstract class BaseMarketAPI implements HiveIAPInterface {
	public static final String TAG = Constants.TAG;

	protected Context context;
	protected Market market;
	/**
	 * The shop last answered for this market; purchases look their pid up in it.
	 */
	protected Shop shop;
	protected boolean isInitialized = false;

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Whether HiveIAP's log is on (HiveIAP.setLogged).
	 */
	public boolean isLogged() {
		return LoggerGroup.createLogger("HiveIAP").isLogged();
	}

	protected String getGameLanguage() {
		return HiveIAP.gameLanguage;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void destroy() {
		shop = null;
	}

	/**
	 * Asks the gateway for the badge of a location and answers it on the main thread.
	 */
	protected void internalBadge(final Logger logger, final String marketName, HiveIAPUser user, String locationCode, String gameWorld, String gameLanguage, final OnBadgeListener listener) {
		logger.v("[HiveIAP] " + marketName + " internalBadge locationCode: " + locationCode);
		HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_SHOP_BADGE, user, locationParams(locationCode), new HiveIAPNetwork.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, Response response) {
				logger.i("[HiveIAP] " + marketName + " REQUEST_SHOP_BADGE: " + response);
				listener.onBadgeListener(response.mResult, response.isSuccess() ? ((ResponseShopBadge) response).mBadge : null);
			}
		});
	}

	/**
	 * Asks the gateway for the shop of a location, keeps it as this market's shop with each
	 * product joined to the market's product of the same market pid, and answers it on the main
	 * thread. A market without its product list yet answers NEED_INITIALIZE.
	 */
	protected void internalShopInfo(final Logger logger, final String marketName, final MarketProduct[] products, HiveIAPUser user, String locationCode, String worldName, String gameLanguage, final OnShopInfoListener listener) {
		logger.v("[HiveIAP] " + marketName + " internalShopInfo locationCode: " + locationCode);
		if (products == null) {
			logger.w("[HiveIAP] " + marketName + " shopInfo: no market products");
			listener.onShopInfoListener(new HiveIAPResult(HiveIAP.HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + marketName + " shopInfo: no market products"), null, market.getMarketId());
			return;
		}
		HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_SHOP, user, locationParams(locationCode), new HiveIAPNetwork.OnRequestNetworkTaskListener() {
			@Override
			public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, Response response) {
				logger.i("[HiveIAP] " + marketName + " REQUEST_SHOP: " + response);
				if (!response.isSuccess()) {
					listener.onShopInfoListener(response.mResult, null, market.getMarketId());
					return;
				}
				shop = ((ResponseShop) response).mShop;
				for (Product product : shop.getProductList()) {
					for (MarketProduct marketProduct : products) {
						if (marketProduct != null && TextUtils.equals(product.getMarketPid(), marketProduct.getMarketPid())) {
							product.marketProduct = marketProduct;
							marketProduct.hiveId = product.getPid();
							break;
						}
					}
				}
				listener.onShopInfoListener(response.mResult, shop, market.getMarketId());
			}
		});
	}

	private static JSONObject locationParams(String locationCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("location_code", locationCode);
		} catch (JSONException e) {
			// a String value is always accepted
		}
		return params;
	}
}
