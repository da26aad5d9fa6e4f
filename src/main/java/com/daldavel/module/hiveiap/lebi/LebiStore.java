/*
 * Connects a Lebi wallet market to the BaseMarketAPI contract through one shared instance.
 * initialize builds a LebiStoreHelper and caches its product list. purchase reads the balance
 * first, then either buys at once or offers a charge dialog, and every helper result goes through
 * finishPurchaseTransaction, which reports it to the server as REQUEST_PURCHASE before answering
 * the caller. restore picks up a pending transaction stored in HiveIAPProperties, verifies it by
 * trade number and finishes through that same path. isPurchasing keeps purchases and restores from
 * overlapping, and showChargeHandler lets resume refresh the balance after the charge page.
 */
package com.daldavel.module.hiveiap.lebi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.BaseMarketAPI;
import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBadgeListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBalanceListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnMarketListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnPurchaseListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnRestoreListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnShopInfoListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork;
import com.daldavel.module.hiveiap.HiveIAPNetwork.OnRequestNetworkTaskListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.Response;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponsePurchase;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Market;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.hiveiap.lebi.LebiChargeDialog.LebiChargeDialogListener;
import com.daldavel.module.hiveiap.lebi.LebiStoreHelper.OnLebiStorePurchaseListener;
import com.daldavel.module.hiveiap.lebi.LebiStoreHelper.OnLebiStoreVerifyOrderListener;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiStore extends BaseMarketAPI {

	/**
	 * Created lazily by getInstance; once it exists, later calls ignore their context and market
	 * arguments.
	 */
	private static LebiStore mLebiStore = null;
	protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * Set only by initialize; balance, purchase, restore and showCharge all call into it, so
	 * initialize must run before any of them.
	 */
	LebiStoreHelper mHelper = null;
	/**
	 * Product list from the last successful initialize; it stays null if no initialize has
	 * succeeded, and then shopInfo gets null and a purchase cannot attach its receipt to a
	 * product.
	 */
	LebiStoreProduct[] lebiStoreProducts;
	/**
	 * Set by pause and cleared by resume; nothing else in this class reads it.
	 */
	boolean isPause = false;
	/**
	 * Guard for one purchase or restore at a time; each finishing branch resets it before calling
	 * the listener.
	 */
	boolean isPurchasing = false;
	/**
	 * Armed by showCharge and fired once by resume; its handleMessage sets the field back to null.
	 */
	ShowChargeHandler showChargeHandler = null;

	private LebiStore(Context context, Market market) {
		logger.v("[HiveIAP] create LebiStore");
		// Only the application context is kept, so the long-lived singleton holds no Activity.
		this.context = context.getApplicationContext();
		this.market = market;
	}

	/**
	 * Exactly one of purchaseListener and restoreListener is expected to be non-null: purchase
	 * passes the first and restore the second. A failure is logged to the server without waiting
	 * and reported at once with a null product. A success posts the receipt, and the listener is
	 * answered only when the server responds.
	 */
	private void finishPurchaseTransaction(final HiveIAPResult result, final HiveIAPUser user, final String pid, final String marketPid,
			PurchaseInfo info, final OnPurchaseListener purchaseListener, final OnRestoreListener restoreListener) {
		logger.d("[HiveIAP] LebiStore finish purchase transaction: " + result);
		HiveIAPResult resultFail = null;
		if (result.isFailure()) {
			resultFail = result;
			try {
				JSONObject body = new JSONObject();
				// Status 0 with a null receipt marks a failed purchase; market_fail_msg carries
				// the market's message.
				body.put("receipt", JSONObject.NULL);
				body.put("pid", pid);
				body.put("market_pid", marketPid);
				body.put("market_purchase_status", 0);
				body.put("market_fail_msg", result.getResultMsg());
				// This response is only logged; the caller gets resultFail from the block at the
				// end of the method without waiting for it.
				HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_PURCHASE, user, body,
						new OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, Response response) {
						logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
					}});
			} catch (JSONException e) {
				logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
		} else {
			JSONObject body = new JSONObject();
			try {
				// Final so that the server callback can reuse the same receipt JSON as the product
				// receipt.
				final JSONObject jsonReceiptFix = new JSONObject();
				jsonReceiptFix.put("uid", info.getUid());
				jsonReceiptFix.put("vid", info.getVid());
				jsonReceiptFix.put("tradeno", info.getTradeNo());
				// An empty bill item id is sent as JSON null rather than as an empty string.
				jsonReceiptFix.put("billitemid", TextUtils.isEmpty(info.getBillItemId()) ? JSONObject.NULL : info.getBillItemId());

				body.put("receipt", jsonReceiptFix);
				body.put("pid", pid);
				// market_pid is taken from the returned bill item id, not from the marketPid
				// argument; restore passes that bill item id as the argument.
				body.put("market_pid", TextUtils.isEmpty(info.getBillItemId()) ? JSONObject.NULL : info.getBillItemId());
				body.put("market_purchase_status", 1);
				HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_PURCHASE, user, body,
						new OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, Response response) {
						logger.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
						HiveIAPResult messageResult = null;
						MarketProduct marketProduct = null;
						if (response == null) {
							logger.w("[HiveIAP] LebiStore purchase onRequestNetworkTaskListener response null");
							// A missing response is reported as -1011.
							messageResult = new HiveIAPResult(-1011, "[HiveIAP] LebiStore purchase response error");
						} else {
							if (response.isSuccess()) {
								if (response instanceof ResponsePurchase) {
									ResponsePurchase responsePurchase = (ResponsePurchase) response;
									logger.d("[HiveIAP] LebiStore purchase REQUEST_PURCHASE was successful. " + responsePurchase.mResult);
									// The pending transaction record is cleared only after the
									// server accepts the purchase; on any other outcome this
									// method leaves it stored for restore to retry.
									HiveIAPProperties.getInstance(context).loadProperties();
									HiveIAPProperties.getInstance(context).setProperty(
											"purchase_transaction", "purchase_transaction_none");
									HiveIAPProperties.getInstance(context).setProperty(
											"purchase_transaction_game_pid", "");
									HiveIAPProperties.getInstance(context).setProperty(
											"purchase_transaction_lebi_tradeno", "");
									HiveIAPProperties.getInstance(context).storeProperties();

									messageResult = new HiveIAPResult(0, "[HiveIAP] LebiStore purchase successful");
								} else {
									logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE ResponsePurchase instance error");
									messageResult = new HiveIAPResult(-1011, "[HiveIAP] LebiStore ResponsePurchase instance error");
								}
							} else {
								logger.w("[HiveIAP] LebiStore REQUEST_PURCHASE error: " + response.mResult);
								// The server's own failure result is passed to the listener
								// unchanged.
								messageResult = response.mResult;
							}
						}

						if (messageResult.isSuccess() && lebiStoreProducts != null) {
							// The receipt is attached to the first product whose market pid equals
							// marketPid. If none matches, or there are no products (a failed
							// initialize), the listener receives a null product.
							for (LebiStoreProduct product: lebiStoreProducts) {
								if (TextUtils.equals(marketPid, product.getMarketPid())) {
									marketProduct = product;
									marketProduct.setReceipt(jsonReceiptFix.toString());
									break;
								}
							}
						}
						// Released before the callback, so a listener that starts another purchase
						// straight away is not refused as already purchasing.
						isPurchasing = false;
						if (purchaseListener != null) {
							purchaseListener.onPurchaseListener(messageResult, marketProduct);
						} else {
							// Restore results are wrapped in a one-element array, or null when no
							// product matched.
							restoreListener.onRestoreListener(messageResult, marketProduct == null ? null: new MarketProduct[] { marketProduct });
						}
					}});
			} catch (JSONException e) {
				logger.e("[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
				// A JSON build failure becomes -1011 and is reported by the block below.
				resultFail = new HiveIAPResult(-1011, "[HiveIAP] LebiStore purchase Error : " + e.toString());
			}
		}
		// Covers both the market failure and the JSON error; these are answered synchronously,
		// with no product.
		if (resultFail != null) {
			isPurchasing = false;
			if (purchaseListener != null) {
				purchaseListener.onPurchaseListener(resultFail, null);
			} else {
				restoreListener.onRestoreListener(resultFail, null);
			}
		}
	}

	/**
	 * Not synchronized; the first caller's context and market configure the instance.
	 */
	public static LebiStore getInstance(Context context, Market market) {
		logger.v("[HiveIAP] LebiStore getInstance");
		if (mLebiStore == null) {
			mLebiStore = new LebiStore(context, market);
		}
		return mLebiStore;
	}

	@Override
	public void badge(HiveIAPUser user, String locationCode, String gameWorld, String gameLanguage, OnBadgeListener badgeListener) {
		logger.v("[HiveIAP] LebiStore badge");
		internalBadge(logger, "LebiStore", user, locationCode, gameWorld, gameLanguage, badgeListener);
	}

	@Override
	public void balance(HiveIAPUser user, final OnBalanceListener listener) {
		logger.v("[HiveIAP] LebiStore balance");
		// The result is posted to the main looper; on failure the listener gets 0 and lebiBalance
		// is never read.
		final Handler handler = new Handler(Looper.getMainLooper());
		mHelper.balance(user, new LebiStoreHelper.OnLebiStoreBalanceListener() {
			@Override
			public void onLebiStoreBalanceListener(final HiveIAPResult result, final LebiBalance lebiBalance) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onBalanceListener(result, result.isSuccess() ? lebiBalance.getTotal() : 0);
					}
				});
			}
		});
	}

	@Override
	public void destroy() {
		logger.v("[HiveIAP] LebiStore destroy");
		// Clears the guard too, so a purchase still in flight no longer blocks a new one.
		isInitialized = false;
		isPurchasing = false;
		super.destroy();
	}

	@Override
	public void initialize(final OnMarketListener listener) {
		logger.v("[HiveIAP] LebiStore initialize");
		// Each call builds a new helper with the current server state; when market is set, the
		// listener runs on the main looper.
		final Handler handler = new Handler(Looper.getMainLooper());

		mHelper = new LebiStoreHelper(context);
		mHelper.setStaging(ModuleManager.getInstance().getServerState());
		if (market != null) {
			// Market pids are only logged here; products come from the helper's item list.
			for (String pid: market.getMarketPidList()) {
				logger.i("[HiveIAP] LebiStore pid : " + pid);
			}

			mHelper.initialize(new LebiStoreHelper.OnLebiStoreInitializeListener() {
				@Override
				public void onLebiStoreInitializeListener(final HiveIAPResult result, final ItemList itemList) {
					logger.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: " + result + ", itemList: " + itemList);
					if (result.isFailure()) {
						logger.w("[HiveIAP] LebiStore initialize failed");
						isInitialized = false;
					} else {
						logger.i("[HiveIAP] LebiStore initialize success");

						// Products are replaced only on success; a failed re-initialize keeps the
						// old list but sets isInitialized false.
						lebiStoreProducts = itemList.getLebiStoreProductList();

						isInitialized = true;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onMarketListener(result, HiveIAP.MARKET_ID_DALDAVEL_LEBI);
						}
					});
				}
			});
		} else {
			logger.e("[HiveIAP] LebiStore market data is nothing.");
			isInitialized = false;
			// Without market data the listener is called synchronously on the calling thread.
			listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] LebiStore market data is nothing."), HiveIAP.MARKET_ID_DALDAVEL_LEBI);
		}
	}

	@Override
	public void pause() {
		logger.v("[HiveIAP] LebiStore pause");
		isPause = true;
		super.pause();
	}

	@Override
	public synchronized void purchase(final HiveIAPUser user, final String pid, final OnPurchaseListener listener) {
		logger.v("[HiveIAP] LebiStore purchase");
		final Handler handler = new Handler(Looper.getMainLooper());

		// Both early exits return before the guard is set, so they leave isPurchasing unchanged.
		if (shop == null) {
			logger.w("[HiveIAP] LebiStore purchase error: need shop info");
			listener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL, "[HiveIAP] LebiStore purchase error: need shop info"), null);
			return;
		} else if (isPurchasing) {
			logger.e("[HiveIAP] LebiStore purchase error: now Purchasing!");
			listener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL, "[HiveIAP] LebiStore purchase error: now Purchasing!"), null);
			return;
		} else {
			isPurchasing = true;
		}

		// The balance result is not checked; a failed lookup reports 0, so any product with a
		// positive price goes to the charge dialog.
		this.balance(user, new OnBalanceListener() {
			@Override
			public void onBalanceListener(final HiveIAPResult result, int balance) {
				String marketPid = null;
				double productPrice = 0.0f;
				// There is no break, so if two shop products share the pid, the last one's market
				// pid and price are used.
				for (Product p: shop.getProductList()) {
					if (TextUtils.equals(pid, p.getPid())) {
						marketPid = p.getMarketPid();
						productPrice = p.getPrice();
					}
				}
				logger.i("[HiveIAP] LebiStore purchase marketPid: " + marketPid);

				if (TextUtils.isEmpty(marketPid)) {
					logger.w("[HiveIAP] LebiStore purchase error: need shop info for market pid:" + " " + marketPid);
					listener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] LebiStore purchase error: need shop info for market pid"), null);
					isPurchasing = false;
				} else {
					final String finalMarketPid = marketPid;
					logger.i("[HiveIAP] LebiStore purchase - productPrice : " + productPrice + ", balance : " + balance);
					// The check is strict: price 500 against balance 300 opens the dialog, while
					// price 300 against balance 300 buys directly.
					if (productPrice > balance) {
						final LebiChargeDialog lebiChargePopup = new LebiChargeDialog(com.daldavel.module.C2SModule.weakActivity.get(), balance,
								new LebiChargeDialogListener() {

							@Override
							public void onCancel() {
								logger.w("[HiveIAP] LebiStore purchase error: lebi charge popup user canceled.");
								listener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_USER_CANCELED,
										"[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."), null);
								// A cancel ends the attempt and frees the guard; no server log is
								// sent.
								isPurchasing = false;
							}

							@Override
							public void onCharge() {
								// The refreshed balance is not compared again; the purchase is
								// attempted whatever it is, and the helper's result decides.
								showCharge(user, getGameLanguage(), new OnBalanceListener() {
									@Override
									public void onBalanceListener(HiveIAPResult result, int balance) {
										mHelper.purchase(user, pid, finalMarketPid, new OnLebiStorePurchaseListener() {
											@Override
											public void onLebiStorePurchaseListener(
													final HiveIAPResult result, final String pid,
													final String marketPid, final PurchaseInfo info) {
												// Helper callbacks are moved to the main looper, so
												// finishPurchaseTransaction and the listeners run
												// there.
												handler.post(new Runnable() {
													@Override
													public void run() {
														finishPurchaseTransaction(result, user, pid, marketPid, info, listener, null);
													}
												});
											}
										});
									}
								});
							}
						});
						// The show is posted to the main looper, so the dialog appears after the
						// current callback returns.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								lebiChargePopup.show();
							}
						});
					} else {
						mHelper.purchase(user, pid, marketPid, new OnLebiStorePurchaseListener() {
							@Override
							public void onLebiStorePurchaseListener(
									final HiveIAPResult result, final String pid,
									final String marketPid, final PurchaseInfo info) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										finishPurchaseTransaction(result, user, pid, marketPid, info, listener, null);
									}
								});
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void restore(final HiveIAPUser user, final OnRestoreListener listener) {
		logger.v("[HiveIAP] LebiStore restore");
		final Handler handler = new Handler(Looper.getMainLooper());

		// A restore is refused while a purchase or another restore holds the guard.
		if (isPurchasing) {
			logger.e("[HiveIAP] LebiStore restore error: now Purchasing!");
			listener.onRestoreListener(new HiveIAPResult(-1000, "[HiveIAP] LebiStore restore error: now Purchasing!"), null);
			return;
		}

		// Reloaded so that a transaction stored in an earlier session is seen.
		HiveIAPProperties.getInstance(context).loadProperties();
		String transaction = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
		// Three cases: an empty or none value reports code 10 (not owned), the Lebi value is
		// verified, and another market's value is reported as -1000 and left in place.
		if (!TextUtils.isEmpty(transaction) && !TextUtils.equals(transaction, "purchase_transaction_none")) {
			if (TextUtils.equals(transaction, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI)) {
				logger.i("[HiveIAP] LebiStore request verify order");
				isPurchasing = true;

				final String pid = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_game_pid");
				String lebiTradeNo = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_lebi_tradeno");
				// The stored trade number must parse as a long; if it cannot, the record is
				// discarded because it can never be verified, and -1000 is reported.
				long tradeno = 0L;
				try {
					tradeno = Long.parseLong(lebiTradeNo);
				} catch (NumberFormatException e) {
					logger.w("[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error");
					HiveIAPProperties.getInstance(context).setProperty(
							"purchase_transaction", "purchase_transaction_none");
					HiveIAPProperties.getInstance(context).setProperty(
							"purchase_transaction_game_pid", "");
					HiveIAPProperties.getInstance(context).setProperty(
							"purchase_transaction_lebi_tradeno", "");
					HiveIAPProperties.getInstance(context).storeProperties();
					isPurchasing = false;
					listener.onRestoreListener(new HiveIAPResult(-1000, "[HiveIAP] LebiStore PURCHASE_TRANSACTION_LEBI_TRADENO error"), null);
					return;
				}
				mHelper.verifyOrder(user, tradeno, new OnLebiStoreVerifyOrderListener() {
					@Override
					public void onLebiStoreVerifyOrderListener(final HiveIAPResult result, final PurchaseInfo info) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The verified bill item id serves as the market pid, so the
								// success path matches cached products against it; it is null when
								// info is null.
								finishPurchaseTransaction(result, user, pid, info == null ? null : info.getBillItemId(), info, null, listener);
							}
						});
					}
				});
			} else {
				logger.w("[HiveIAP] LebiStore restore transaction other market: " + transaction);
				listener.onRestoreListener(new HiveIAPResult(-1000, "[HiveIAP] restore transaction other market: " + transaction), null);
			}
		} else {
			logger.i("[HiveIAP] LebiStore restore transaction is nothing");
			listener.onRestoreListener(new HiveIAPResult(10, "[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"), null);
		}
	}

	@Override
	public void resume() {
		logger.v("[HiveIAP] LebiStore resume");
		super.resume();
		isPause = false;

		// Only set after showCharge has opened the charge page; message 0 triggers a single
		// balance refresh.
		if (showChargeHandler != null) {
			showChargeHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void shopInfo(HiveIAPUser user, String locationCode, String worldName, String gameLanguage, OnShopInfoListener shopInfoListener) {
		logger.v("[HiveIAP] LebiStore shopInfo");
		// Passes the cached products, which are null until an initialize succeeds.
		internalShopInfo(logger, "LebiStore", lebiStoreProducts, user, locationCode, worldName, gameLanguage, shopInfoListener);
	}

	@Override
	public void showCharge(final HiveIAPUser user, final String languageCode, final OnBalanceListener listener) {
		logger.v("[HiveIAP] LebiStore showCharge");
		final String uid = user.getUid();
		final String sessionKeyHive = user.getUidSessionkey();
		final String vid = user.getVid();
		final String sessionKeyLc = user.getVidSessionkey();
		final String appID = ModuleManager.getDatas(context).getAppID();
		final String did = ModuleManager.getDatas(context).getDID();
		// Missing user and device values become empty strings, but appid is put as it is. The
		// pairs are joined as key=value with & in HashMap iteration order, which is unspecified.
		Map<String, String> bodyKeySet = new HashMap<String, String>();
		bodyKeySet.put("uid", TextUtils.isEmpty(uid) ? "" : uid);
		bodyKeySet.put("sessionKey_hive", TextUtils.isEmpty(sessionKeyHive) ? "" : sessionKeyHive);
		bodyKeySet.put("vid", TextUtils.isEmpty(vid) ? "" : vid);
		bodyKeySet.put("sessionKey_lc", TextUtils.isEmpty(sessionKeyLc) ? "" : sessionKeyLc);
		bodyKeySet.put("appid", appID);
		bodyKeySet.put("did", TextUtils.isEmpty(did) ? "" : did);
		StringBuilder sb = new StringBuilder();
		for (Iterator<Entry<String, String>> it = bodyKeySet.entrySet().iterator(); it.hasNext();) {
			Entry<String, String> e = it.next();
			sb.append(e.getKey()).append('=').append(e.getValue());
			if (it.hasNext()) {
				sb.append('&');
			}
		}
		final String bodyData = sb.toString();
		// Refreshes the balance once the app resumes from the charge page
		showChargeHandler = new ShowChargeHandler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					LebiStore.this.balance(user, listener);
					// Cleared after firing, so later resumes do not fetch the balance again.
					showChargeHandler = null;
				}
				super.handleMessage(msg);
			}
		};
		Intent intent = new Intent(context, HiveIAPActivity.class);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.LEBISTORE_ACTION.getValue());
		intent.putExtra("show_charge_url", mHelper.getChargeUrl());
		intent.putExtra("show_charge_body_data", bodyData);
		context.startActivity(intent);
	}

	@Override
	public void showPayment(String gameLanguage, OnMarketListener listener) {
		logger.v("[HiveIAP] LebiStore showPayment");
		logger.w("[HiveIAP] LebiStore showPayment not supported api");
		// Not supported for this market; the listener is called synchronously.
		listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] LebiStore showPayment not supported api"), 0);
	}

	/**
	 * Empty subclass; its behaviour comes entirely from the anonymous override created in
	 * showCharge.
	 */
	static class ShowChargeHandler extends Handler {

	}
}
