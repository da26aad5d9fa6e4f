package com.daldavel.module;

import android.util.Log;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.PaymentList;

/**
 * Runs on the UI thread after a market was selected: the handler gets the chosen market's id, and
 * tracking records it as the market the purchases are made in.
 */
class HiveIAPPaymentRunnable implements Runnable {

	HiveIAPPaymentRunnable(final HiveIAPInterface.OnPaymentListener outer, final C2SModuleCompletionHandler handler, final HiveIAP lib, final PaymentList paymentList) {
		this.handlerForCompletion = handler;
		this.lib = lib;
		this.paymentList = paymentList;
	}

	@Override
	public void run() {
		int marketId = paymentList.getMarketIds()[0];
		if(lib.isLogged()) {
			Log.e(lib.TAG, "selected market: " + marketId);
		}
		// set market id for tracking
		if(C2SModuleHiveIAP.tracking != null) {
			C2SModuleHiveIAP.tracking.setCurrentMarket(marketId);
		}
		C2SModuleArgument resultArgument = new C2SModuleArgument();
		resultArgument.put("marketId", marketId);
		handlerForCompletion.onComplete(resultArgument, null);
	}

	private final C2SModuleCompletionHandler handlerForCompletion;
	private final HiveIAP lib;
	private final PaymentList paymentList;
}
