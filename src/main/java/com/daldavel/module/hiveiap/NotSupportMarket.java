/*
 * Answers every market call at once, on the caller's thread, with a HIVEIAP_NOT_SUPPORTED result
 * whose message names the call, and passes null or 0 wherever the listener expects data. The class
 * holds no state, so one shared instance serves every caller.
 */
package com.daldavel.module.hiveiap;

/**
 * Stands in the market slots that have no working market: every call answers NOT_SUPPORTED.
 */
class NotSupportMarket extends BaseMarketAPI {
	/**
	 * Built when the class loads and never replaced.
	 */
	private static final NotSupportMarket instance = new NotSupportMarket();

	static NotSupportMarket getInstance() {
		return instance;
	}

	/**
	 * The message names the call, so shopInfo gives "[HiveIAP] shopInfo not supported market".
	 */
	private static HiveIAPResult notSupported(String api) {
		return new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] " + api + " not supported market");
	}

	@Override
	public void initialize(OnMarketListener listener) {
		listener.onMarketListener(notSupported("initialize"), 0);
	}

	@Override
	public void badge(HiveIAPUser user, String locationCode, String gameWorld, String gameLanguage, OnBadgeListener listener) {
		listener.onBadgeListener(notSupported("badge"), null);
	}

	@Override
	public void balance(HiveIAPUser user, OnBalanceListener listener) {
		listener.onBalanceListener(notSupported("balance"), 0);
	}

	@Override
	public void shopInfo(HiveIAPUser user, String locationCode, String worldName, String gameLanguage, OnShopInfoListener listener) {
		listener.onShopInfoListener(notSupported("shopInfo"), null, 0);
	}

	@Override
	public void purchase(HiveIAPUser user, String pid, OnPurchaseListener listener) {
		listener.onPurchaseListener(notSupported("purchase"), null);
	}

	@Override
	public void restore(HiveIAPUser user, OnRestoreListener listener) {
		listener.onRestoreListener(notSupported("restore"), null);
	}

	@Override
	public void showCharge(HiveIAPUser user, String gameLanguage, OnBalanceListener listener) {
		listener.onBalanceListener(notSupported("showCharge"), 0);
	}

	@Override
	public void showPayment(String gameLanguage, OnMarketListener listener) {
		listener.onMarketListener(notSupported("showPayment"), 0);
	}
}
