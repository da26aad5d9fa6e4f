/*
 * Runs on the UI thread with the outcome of a restore. It first tells the handler:
 * HIVEIAP_RESTORE_NOT_OWNED becomes RestoreNotOwnedItem, other failures are mapped through
 * C2SModuleHiveIAP.getHiveIAPErrorCode, and success gives a null error. It then sends revenue
 * events for the restored products under the same tracking and market conditions as a purchase.
 */
package com.daldavel.module;

import android.text.TextUtils;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import org.json.JSONException;
import org.json.JSONObject;

class HiveIAPRestoreRunnable implements Runnable {

	final HiveIAPInterface.OnRestoreListener outer;

	HiveIAPRestoreRunnable(final HiveIAPInterface.OnRestoreListener outer, final HiveIAPResult hiveIabResult, final C2SModuleCompletionHandler handler, final MarketProduct[] marketProductList) {
		this.outer = outer;
		this.result = hiveIabResult;
		this.handlerForCompletion = handler;
		this.marketProductList = marketProductList;
	}

	@Override
	public void run() {
		// call handler callback; result code 10 means there is nothing to restore
		if(result.getResultCode() == HiveIAP.HIVEIAP_RESTORE_NOT_OWNED) {
			handlerForCompletion.onComplete(null, new C2SModuleError("There is no item to restore.", C2SModuleError.Code.RestoreNotOwnedItem));
		} else if(result.isFailure()) {
			// The not-owned check comes first, so that code always gets the fixed message whatever
			// isFailure reports, and only other failures carry the library's text and code.
			handlerForCompletion.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", C2SModuleHiveIAP.getHiveIAPErrorCode(result.getResultCode())));
		} else {
			handlerForCompletion.onComplete(null, null);
		}
		// add tracking (market 2 or 4 only)
		if(this.marketProductList != null) {
			// Each product gets its own revenue event with itemCount 1 and its own SetRefId call,
			// so three restored products send three events.
			for(MarketProduct marketProduct : marketProductList) {
				if(C2SModuleHiveIAP.tracking != null) {
					if(C2SModuleHiveIAP.tracking.libTracking != null
							&& (C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE || C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE)
					) {
						C2SRevenueInfo revenueInfo = new C2SRevenueInfo();
						revenueInfo.currency = marketProduct.getMarketCurrency();
						revenueInfo.description = marketProduct.getMarketDescription();
						revenueInfo.price = Double.toString(marketProduct.getMarketPrice());
						revenueInfo.itemCount = 1;
						String refId = null;
						String receipt = marketProduct.getReceipt();
						if(C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE) {
							try {
								if(!TextUtils.isEmpty(receipt)) {
									JSONObject googleReceipt = new JSONObject(receipt);
									// Receipts follow the same rules as a purchase: orderId unless
									// absent or null, otherwise purchaseToken. Any JSONException
									// is printed and leaves refId null for that product only.
									refId = googleReceipt.isNull("orderId") ? googleReceipt.getString("purchaseToken") : googleReceipt.getString("orderId");
								}
							}
							catch(JSONException e) { e.printStackTrace(); }
						} else if(C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE) {
							try {
								if(!TextUtils.isEmpty(receipt)) {
									JSONObject oneReceipt = new JSONObject(receipt);
									refId = oneReceipt.getString("txid");
								}
							}
							catch(JSONException e) { e.printStackTrace(); }
						}
						C2STrackingManager.SetRefId(refId);
						C2SModuleHiveIAP.tracking.libTracking.SendRevenueEvent(revenueInfo);
					}
				}
			}
		}
	}

	private final HiveIAPResult result;
	private final C2SModuleCompletionHandler handlerForCompletion;
	private final MarketProduct[] marketProductList;
}
