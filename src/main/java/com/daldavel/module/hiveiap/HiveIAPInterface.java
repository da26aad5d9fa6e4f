/*
 * The default methods turn the markets' raw values into the game's: a Shop into its info list, a
 * Badge into its data and cash, an array into a list, and market ids into a PaymentList. A null
 * input becomes null, and cash becomes 0.
 */
package com.daldavel.module.hiveiap;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * The HiveIAP API that HiveIAP and every market offer, and the listeners its results come back
 * through. HiveIAP and the markets call the on...Listener methods; the game-side listeners of
 * C2SModuleHiveIAP implement the on...Result forms, which the defaults here hand the results on to.
 */
public interface HiveIAPInterface {

	void initialize(OnMarketListener listener);

	void badge(HiveIAPUser user, String locationCode, String gameWorld, String gameLanguage, OnBadgeListener listener);

	void balance(HiveIAPUser user, OnBalanceListener listener);

	void shopInfo(HiveIAPUser user, String locationCode, String worldName, String gameLanguage, OnShopInfoListener listener);

	void purchase(HiveIAPUser user, String pid, OnPurchaseListener listener);

	void restore(HiveIAPUser user, OnRestoreListener listener);

	void showCharge(HiveIAPUser user, String gameLanguage, OnBalanceListener listener);

	void showPayment(String gameLanguage, OnMarketListener listener);

	void pause();

	void resume();

	void destroy();

	interface OnMarketListener {
		/**
		 * The ids are varargs so one call can report several markets, which OnPaymentListener
		 * gathers into a PaymentList.
		 */
		void onMarketListener(HiveIAPResult result, int... marketId);
	}

	interface OnShopInfoListener {
		void onShopInfoListener(HiveIAPResult result, Shop shop, int marketId);
	}

	interface OnInfoListener extends OnShopInfoListener {
		void onInfoResult(HiveIAPResult result, List<HiveIAPInfo> infoList);

		@Override
		default void onShopInfoListener(HiveIAPResult result, Shop shop, int marketId) {
			// A null shop, as on a failed request, passes null instead of an info list, and the
			// market id is not passed on.
			onInfoResult(result, shop == null ? null : shop.getInfoList());
		}
	}

	interface OnBadgeListener {
		void onBadgeResult(HiveIAPResult result, JSONObject data, int cash);

		default void onBadgeListener(HiveIAPResult result, Badge badge) {
			// Without a badge the game gets null data and cash 0. Cash alone cannot tell zero cash
			// from a failed request, so check the result.
			onBadgeResult(result, badge == null ? null : badge.getBadge(), badge == null ? 0 : badge.getCash());
		}
	}

	/**
	 * The markets' own listeners override onBalanceListener; the game's override onBalanceResult.
	 */
	interface OnBalanceListener {
		/**
		 * A market's listener that overrides this method bypasses onBalanceResult entirely.
		 */
		default void onBalanceListener(HiveIAPResult result, int balance) {
			onBalanceResult(result, balance);
		}

		/**
		 * Does nothing by default, so a game listener that overrides neither method drops the
		 * balance silently.
		 */
		default void onBalanceResult(HiveIAPResult result, int balance) {
		}
	}

	interface OnPurchaseListener {
		void onPurchaseResult(HiveIAPResult result, MarketProduct marketProduct);

		default void onPurchaseListener(HiveIAPResult result, MarketProduct marketProduct) {
			onPurchaseResult(result, marketProduct);
		}
	}

	interface OnRestoreListener {
		void onRestoreResult(HiveIAPResult result, List<MarketProduct> marketProductList);

		default void onRestoreListener(HiveIAPResult result, MarketProduct[] marketProducts) {
			// Arrays.asList returns a fixed-size list backed by the array, so adding to it throws
			// and changes to an element show in the array.
			onRestoreResult(result, marketProducts == null ? null : Arrays.asList(marketProducts));
		}
	}

	interface OnPaymentListener extends OnMarketListener {
		void onPaymentResult(HiveIAPResult result, PaymentList paymentList);

		@Override
		default void onMarketListener(HiveIAPResult result, int... marketId) {
			// A new PaymentList is built from the ids on every call, even when the result is a
			// failure.
			onPaymentResult(result, new PaymentList(marketId));
		}
	}
}
