/*
 * Runs on the UI thread after a successful purchase. It first reports success to the handler with
 * a null argument and a null error. Then, when tracking and its libTracking exist and the current
 * market is MARKET_ID_GOOGLE_PLAYSTORE or MARKET_ID_LOCAL_ONESTORE, it sends one revenue event for
 * the product, setting the reference id through C2STrackingManager.SetRefId just before
 * SendRevenueEvent.
 */
package com.daldavel.module;

import android.text.TextUtils;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.tracking.C2SRevenueInfo;
import com.daldavel.module.tracking.C2STrackingManager;

import org.json.JSONException;
import org.json.JSONObject;

class HiveIAPPurchaseRunnable implements Runnable {

	final HiveIAPInterface.OnPurchaseListener outer;

	HiveIAPPurchaseRunnable(final HiveIAPInterface.OnPurchaseListener outer, final C2SModuleCompletionHandler handler, final MarketProduct marketProduct) {
		this.outer = outer;
		this.handlerForCompletion = handler;
		this.marketProduct = marketProduct;
	}

	@Override
	public void run() {
		// call handler callback
		handlerForCompletion.onComplete(null, null);
		// add tracking (market 2 or 4 only)
		if(marketProduct != null) {
			if(C2SModuleHiveIAP.tracking != null) {
				if(C2SModuleHiveIAP.tracking.libTracking != null
						&& (C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE || C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE)
				) {
					C2SRevenueInfo revenueInfo = new C2SRevenueInfo();
					revenueInfo.currency = marketProduct.getMarketCurrency();
					revenueInfo.description = marketProduct.getMarketDescription();
					// Price is the text from Double.toString, so 1.99 becomes "1.99" and 1000
					// becomes "1000.0". The item count is always 1 for a purchase.
					revenueInfo.price = Double.toString(marketProduct.getMarketPrice());
					revenueInfo.itemCount = 1;
					String refId = null;
					String receipt = marketProduct.getReceipt();
					if(C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE) {
						try {
							if(!TextUtils.isEmpty(receipt)) {
								JSONObject googleReceipt = new JSONObject(receipt);
								// orderId is used unless it is absent or JSON null, in which case
								// purchaseToken is used. A receipt lacking both throws
								// JSONException, which is printed and leaves refId null.
								refId = googleReceipt.isNull("orderId") ? googleReceipt.getString("purchaseToken") : googleReceipt.getString("orderId");
							}
						}
						catch(JSONException e) { e.printStackTrace(); }
					} else if(C2SModuleHiveIAP.tracking.getCurrentMarket() == HiveIAP.MARKET_ID_LOCAL_ONESTORE) {
						try {
							if(!TextUtils.isEmpty(receipt)) {
								JSONObject oneReceipt = new JSONObject(receipt);
								// A receipt without txid likewise ends in a printed JSONException
								// and a null refId.
								refId = oneReceipt.getString("txid");
							}
						}
						catch(JSONException e) { e.printStackTrace(); }
					}
					// SetRefId is called even with null, which happens when the receipt is empty
					// or does not parse.
					C2STrackingManager.SetRefId(refId);
					C2SModuleHiveIAP.tracking.libTracking.SendRevenueEvent(revenueInfo);
				}
			}
		}
	}

	private final C2SModuleCompletionHandler handlerForCompletion;
	private final MarketProduct marketProduct;
}
