package com.daldavel.module;

import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;

/**
 * Runs on the UI thread for Show charge: opens the selected market's charge page, and once the
 * user is back the handler gets the new balance.
 */
class HiveIAPShowRunnable implements Runnable {

	HiveIAPShowRunnable(final HiveIAPUser user, final String gameLanguage, final C2SModuleCompletionHandler handler) {
		this.user = user;
		this.gameLanguage = gameLanguage;
		this.handlerForCompletion = handler;
	}

	@Override
	public void run() {
		C2SModuleHiveIAP.libHiveIAP.showCharge(user, gameLanguage, new HiveIAPInterface.OnBalanceListener() {
			@Override
			public void onBalanceResult(HiveIAPResult result, int balance) {
				if(result.isSuccess()) {
					C2SModuleArgument resultArgument = new C2SModuleArgument();
					resultArgument.put("balance", balance);
					handlerForCompletion.onComplete(resultArgument, null);
				} else {
					handlerForCompletion.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", C2SModuleHiveIAP.getHiveIAPErrorCode(result.getResultCode())));
				}
			}
		});
	}

	private final HiveIAPUser user;
	private final String gameLanguage;
	private final C2SModuleCompletionHandler handlerForCompletion;
}
