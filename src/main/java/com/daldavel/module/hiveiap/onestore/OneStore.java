/*
 * Connects the HiveIAP market interface to OneStore billing. Both initialize and purchase start
 * HiveIAPActivity with an action intent and store a callback listener, which the two getters
 * expose. Purchase results, and restores replayed from saved properties, go through
 * finishPurchaseTransaction. It reports the outcome to the server with REQUEST_PURCHASE, clears
 * the saved transaction properties on server success, and delivers the result on the main looper.
 * The isPurchasing flag is a single lock shared by purchase, restore, resume and destroy. While
 * isPause is set, finishing is deferred until resume sends message 0 to purchaseHandler.
 */
package com.daldavel.module.hiveiap.onestore;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.BaseMarketAPI;
import com.daldavel.module.hiveiap.Constants.Action.ACTIVITY_ACTION_NAME;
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
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponsePurchase;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Market;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton created by getInstance. Its state persists across calls, so a purchase
 * started before pause is finished through the same instance on resume.
 */
public class OneStore extends BaseMarketAPI {
	protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");

	/**
	 * Callback for the purchase step; the listener built in purchase forwards its arguments to
	 * finishPurchaseTransaction.
	 */
	public interface OnOneStorePurchaseFinishedListener {
		void onOneStorePurchaseFinishedListener(HiveIAPResult result, String pid, String marketPid, String receipt);
	}
	/**
	 * Callback for the product-info step; the listener built in initialize fills oneStoreProducts
	 * from the response.
	 */
	public interface OnOneStoreProductInfoFinishedListener {
		void onOneStoreProductInfoFinishedListener(HiveIAPResult result, Response response);
	}
	
	/**
	 * Has no members of its own. Purchase creates an anonymous subclass that overrides
	 * handleMessage, and the no-argument Handler constructor binds it to the looper of the thread
	 * that creates it.
	 */
	static class PurchaseHandler extends Handler {
		
	}

	/**
	 * Created once; any Context and Market passed to later getInstance calls are ignored.
	 */
	private static OneStore mOneStore = null;
	/**
	 * Built from a successful product-info response. It stays null until then and is used by
	 * shopInfo and for the market pid lookup after a purchase.
	 */
	OneStoreProduct[] oneStoreProducts;

	/**
	 * Replaced on every purchase call and every initialize call, so only the latest request's
	 * listener is reachable through the getters.
	 */
	OnOneStorePurchaseFinishedListener internalOnOneStorePurchaseFinishedListener = null;
	OnOneStoreProductInfoFinishedListener internalOnOneStoreProductInfoFinishedListener = null;
	
	/**
	 * Set by pause and cleared by resume; checked when the purchase result arrives to decide
	 * whether finishing is deferred.
	 */
	boolean isPause = false;
	boolean isSdkDevelop = false;
	/**
	 * Purchase lock: set in purchase and restore, and cleared on the main thread just before any
	 * result is delivered, by resume when no handler is waiting, and by destroy.
	 */
	boolean isPurchasing = false;
	/**
	 * Holds the deferred finish while paused; set to null once it has run.
	 */
	PurchaseHandler purchaseHandler = null;	
	
	/**
	 * Exactly one of purchaseListener and restoreListener is expected to be non-null;
	 * purchaseListener wins if both are. Failure results and parse errors are reported at the end
	 * of the method. On the success path the listener is called only from the server callback.
	 */
	private void finishPurchaseTransaction(final HiveIAPResult result, final HiveIAPUser user, final String pid, final String marketPid, final String responseData, final OnPurchaseListener purchaseListener, final OnRestoreListener restoreListener) {
		logger.d("[HiveIAP] OneStore finish purchase transaction: " + result);

		// All listener calls are posted here, so callers get results on the main thread whichever
		// thread finishes the transaction.
		final Handler handler = new Handler(Looper.getMainLooper());

		HiveIAPResult hiveIAPResult = null;
		if (result.isFailure()) {
			hiveIAPResult = result;			
			try {
				JSONObject params = new JSONObject();
				// A failed purchase has no store receipt, so JSON null is sent;
				// market_purchase_status 0 marks failure and 1 marks success.
				params.put("receipt", JSONObject.NULL);
				params.put("pid", pid);
				params.put("market_pid", marketPid);
				params.put("market_purchase_status", 0);
				params.put("market_fail_msg", result.getResultMsg());

				// Only logs the server reply; the caller gets the original failure result whether
				// or not this request succeeds.
				HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_PURCHASE, user, params, new OnRequestNetworkTaskListener() {

					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, HiveIAPNetwork.Response response) {
						logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
					}
				});
			} catch (JSONException e) {
				logger.w("[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
		} else {
			// Restore passes the saved response string here, so a live purchase and a restore
			// share the same parsing and server path.
			final com.skplanet.dodo.pdu.Response response = ConverterFactory.getConverter().fromJson(responseData);			
			if (response == null) {
				logger.w("[HiveIAP] OneStore invalid response data");				
				hiveIAPResult = new HiveIAPResult(-1008, "[HiveIAP] OneStore onResponse() invalid response data");
			} else {								
				try {
					JSONObject receipt = new JSONObject();
					receipt.put("api_version", response.api_version);
					receipt.put("identifier", response.identifier);
					receipt.put("method", response.method);

					final JSONObject jsonOneStoreResult = new JSONObject();
					jsonOneStoreResult.put("code", response.result.code);
					jsonOneStoreResult.put("message", response.result.message);
					jsonOneStoreResult.put("txid", response.result.txid);
					jsonOneStoreResult.put("receipt", response.result.receipt);
					jsonOneStoreResult.put("count", response.result.count);
					// Only the first product of the store response goes into the receipt sent to
					// the server.
					jsonOneStoreResult.put("product", new OneStoreProduct((Response.Product) response.result.product.get(0)).toJSONObject());

					receipt.put("result", jsonOneStoreResult);

					JSONObject params = new JSONObject();
					params.put("receipt", receipt);
					params.put("pid", pid);
					// The market pid sent to the server comes from the parsed response, not from
					// the marketPid argument, which is used only for the local product match
					// below.
					params.put("market_pid", ((Response.Product) response.result.product.get(0)).id);
					params.put("market_purchase_status", 1);										

					HiveIAPNetwork.requestNetworkTask(context, REQUEST_NETWORK_API.REQUEST_PURCHASE, user, params, new OnRequestNetworkTaskListener() {

						@Override
						public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, HiveIAPNetwork.Response response) {
							logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);

							HiveIAPResult requestPurchaseResult = null;
							if (response == null) {
								logger.w("[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null");									
								requestPurchaseResult = new HiveIAPResult(-1011, "[HiveIAP] OneStore purchase response error");
							} else {
								if (response.isSuccess()) {	
									if (response instanceof ResponsePurchase) {
										ResponsePurchase purchase = (ResponsePurchase)response;
										logger.d("[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful. " + purchase.mResult);

										// Properties are loaded before being changed so that
										// storing them does not overwrite other saved keys.
										// Resetting the marker makes a later restore report not
										// owned.
										HiveIAPProperties.getInstance(context).loadProperties();
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_game_pid", "");
										HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_onestore_response", "");
										HiveIAPProperties.getInstance(context).storeProperties();

										requestPurchaseResult = new HiveIAPResult(0, "[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful.");
									} else {
										logger.w("[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error");
										requestPurchaseResult = new HiveIAPResult(-1011, "[HiveIAP] OneStore ResponsePurchase instance error");
									}
								} else { 
									logger.w("[HiveIAP] OneStore REQUEST_PURCHASE error: " + response.mResult);
									// On a server-side failure the server's own result is
									// forwarded unchanged.
									requestPurchaseResult = response.mResult;
								}
							}

							final HiveIAPResult handlerResult = requestPurchaseResult;
							handler.post(new Runnable() {

								@Override
								public void run() {																														
									MarketProduct marketProduct = null;
									// Without products (a failed product info at initialize) none
									// matches.
									if (handlerResult.isSuccess() && oneStoreProducts != null) {
										for (OneStoreProduct oneStoreProduct : oneStoreProducts) {
											// For example, if the purchased market pid matches the
											// second entry of oneStoreProducts, that entry gets
											// the receipt JSON and is returned. With no match the
											// listener gets null even on success.
											if (TextUtils.equals(marketPid, oneStoreProduct.getMarketPid())) {
												marketProduct = oneStoreProduct;
												oneStoreProduct.setReceipt(jsonOneStoreResult.toString());													
												break;
											}
										}
									}

									// Released before the callback so that a listener can start
									// another purchase straight away.
									isPurchasing = false;

									if (purchaseListener != null) {
										purchaseListener.onPurchaseListener(handlerResult, marketProduct);
									} else {
										// A restore receives either a one-element array with the
										// matched product or null.
										MarketProduct[] restoreMarketProducts = null;
										if (marketProduct != null) {
											restoreMarketProducts = new MarketProduct[1];
											restoreMarketProducts[0] = marketProduct;
										}
										restoreListener.onRestoreListener(handlerResult, restoreMarketProducts);
									}
								}

							});
						}
					});
				} catch (JSONException e) {
					logger.e("[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
					hiveIAPResult = new HiveIAPResult(-1011, "[HiveIAP] OneStore purchase Error : " + e.toString());
				} 
			}
		}

		// Set only by the failure, unparseable-response and JSON-error branches. A successful send
		// leaves it null, because the server callback above delivers the result instead.
		if (hiveIAPResult != null) {
			isPurchasing = false;
			
			final HiveIAPResult handlerResult = hiveIAPResult;
			
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (purchaseListener != null) {
						purchaseListener.onPurchaseListener(handlerResult, null);
					} else {
						restoreListener.onRestoreListener(handlerResult, null);
					}
				}

			});
		}
	}	
			
	/**
	 * Holds only the application context, so the singleton does not keep the caller's Activity
	 * alive.
	 */
	private OneStore(Context context, Market market) {
		logger.v("[HiveIAP] create OneStore");
		this.context = context.getApplicationContext();
		this.market = market;
	}

	/**
	 * The check and create are not synchronized, so the first call fixes the market for the life
	 * of the process.
	 */
	public static OneStore getInstance(Context context, Market market) {
		logger.v("[HiveIAP] OneStore getInstance");
		if (mOneStore == null) {
			mOneStore = new OneStore(context, market);
		}
		return mOneStore;
	}

	@Override
	public void badge(HiveIAPUser user, String locationCode, String gameWorld, String gameLanguage, OnBadgeListener badgeListener) {
		logger.v("[HiveIAP] OneStore badge");
		internalBadge(logger, "OneStore", user, locationCode, gameWorld, gameLanguage, badgeListener);
	}

	@Override
	public void balance(HiveIAPUser user, OnBalanceListener balanceListener) {
		logger.v("[HiveIAP] OneStore balance");
		logger.w("[HiveIAP] OneStore balance not supported api");
		// Answers at once on the calling thread with HIVEIAP_NOT_SUPPORTED and a balance of 0.
		balanceListener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] OneStore balance not supported api"), 0);
	}

	@Override
	public void destroy() {
		logger.v("[HiveIAP] OneStore destroy");
		// Clears only the flags before the base teardown; products, listeners and any pending
		// purchaseHandler are left in place.
		isInitialized = false;
		isPurchasing = false;
		super.destroy();
	}	

	@Override
	public void initialize(final OnMarketListener marketListener) {
		logger.v("[HiveIAP] OneStore initialize");
		// Staging and sandbox servers switch the OneStore SDK to development mode; live or any
		// other state uses production. The flag is sent with every activity intent.
		switch (ModuleManager.getInstance().getServerState()) {
		case STAGING_SERVER:
		case SANDBOX_SERVER:
			isSdkDevelop = true;
			break;			
		case LIVE_SERVER:
		default:
			isSdkDevelop = false;
			break;			
		}
		
		final Handler handler = new Handler(Looper.getMainLooper());
		if (market != null) {				
			for (String pid : market.getMarketPidList()) {
				logger.i("[HiveIAP] OneStore pid : " + pid);
			}
				
			// isInitialized is set only on success. A success whose product list is null leaves
			// any earlier oneStoreProducts unchanged. The market listener is always posted to the
			// main thread, whatever the result.
			internalOnOneStoreProductInfoFinishedListener = new OnOneStoreProductInfoFinishedListener() {

				@Override
				public void onOneStoreProductInfoFinishedListener(
						final HiveIAPResult result, Response response) {

					if (result.isSuccess()) {
						isInitialized = true;
						List<Response.Product> products = response.result.product;						
						if (products != null) {
							oneStoreProducts = new OneStoreProduct[products.size()];
							int i = 0;

							for (Response.Product product : products) {		        		
								oneStoreProducts[i++] = new OneStoreProduct(product);
							}								
						}							
					}
					
					handler.post(new Runnable() {

						@Override
						public void run() {
							marketListener.onMarketListener(result, HiveIAP.MARKET_ID_LOCAL_ONESTORE);		
						}
						
					});
				}

			};			

			logger.i("[HiveIAP] OneStore requestProductInfo");
			// FLAG_ACTIVITY_NEW_TASK is required because context is the application context, not
			// an Activity.
			Intent intent = new Intent(context, HiveIAPActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(ACTIVITY_ACTION_NAME.ONESTORE_PRODUCTINFO_ACTION.getValue());
			intent.putExtra("hiveiap_onestore_marketappid", market.getMarketAppId());
			intent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
			context.startActivity(intent);			
		} else {				
			logger.e("[HiveIAP] OneStore market data is nothing.");
			isInitialized = false;
			// Unlike the success path, this failure is reported synchronously on the calling
			// thread.
			marketListener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE, "[HiveIAP] OneStore market data is nothing."), HiveIAP.MARKET_ID_LOCAL_ONESTORE);	
		}
	}

	@Override 
	public void pause() {
		logger.v("[HiveIAP] OneStore pause");
		isPause = true;
		super.pause();
	}
	
	/**
	 * Checks run in order: shop info present, no purchase in progress, game pid known to the shop.
	 * Each failure is reported synchronously and does not take the lock.
	 */
	@Override
	public void purchase(final HiveIAPUser user, final String pid, final OnPurchaseListener purchaseListener) {
		logger.v("[HiveIAP] OneStore purchase");

		final Handler handler = new Handler(Looper.getMainLooper());
		if (shop == null) {
			logger.w("[HiveIAP] OneStore purchase error: need shop info");
			purchaseListener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL, "[HiveIAP] OneStore purchase error: need shop info"), null);
		} else {
			if (!isPurchasing) {
				String marketPid = null;
				// The loop does not break, so when the shop lists a pid twice the last matching
				// product's market pid is used.
				for (Product product : shop.getProductList()) {
					if (TextUtils.equals(pid, product.getPid())) {
						marketPid  = product.getMarketPid();
					}
				}
				
				logger.i("[HiveIAP] OneStore purchase marketPid: " + marketPid);
				
				// An unknown pid leaves marketPid null, which TextUtils.isEmpty treats as empty,
				// giving HIVEIAP_INVALID_ARGUMENT.
				if (TextUtils.isEmpty(marketPid)) {
					logger.w("[HiveIAP] OneStore purchase error: need shop info for market pid: " + marketPid);
					purchaseListener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] OneStore purchase error: need shop info for market pid"), null);
					return;
				} 
				
				logger.i("[HiveIAP] OneStore purchase");
				// Taken before the activity starts, so a second purchase or a restore during the
				// store flow is rejected.
				isPurchasing = true;
					
				internalOnOneStorePurchaseFinishedListener = new OnOneStorePurchaseFinishedListener() {

					@Override
					public void onOneStorePurchaseFinishedListener(
							final HiveIAPResult result, final String pid, final String marketPid, final String receipt) {
																		
						// While paused, the transaction is finished from resume() via purchaseHandler
						if (isPause) {
							// Nothing runs until resume sends message 0. A second result that
							// arrives while paused replaces this handler, and the first result is
							// then never finished.
							purchaseHandler = new PurchaseHandler() {

								@Override
								public void handleMessage(Message msg) {
									if (msg.what == 0) {
										handler.post(new Runnable() {
	
											@Override
											public void run() {
												finishPurchaseTransaction(result, user, pid, marketPid, receipt, purchaseListener, null);
											}
											
										});
										// Cleared so a later resume does not finish the same
										// transaction again.
										purchaseHandler = null;
									}
									// Messages other than 0 fall through to the default Handler
									// handling.
									super.handleMessage(msg);
								}
								
							};
						} else {
							// Not paused, so the transaction is finished at once on the main
							// thread.
							handler.post(new Runnable() {

								@Override
								public void run() {
									finishPurchaseTransaction(result, user, pid, marketPid, receipt, purchaseListener, null);
								}
								
							});
						}
					}

				};

				// The activity receives the app id, both pids and the development flag; the game
				// pid and market pid return through the purchase listener's arguments.
				Intent intent = new Intent(context, HiveIAPActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(ACTIVITY_ACTION_NAME.ONESTORE_PURCHASE_ACTION.getValue());
				intent.putExtra("hiveiap_onestore_marketappid", market.getMarketAppId());
				intent.putExtra("hiveiap_onestore_pid", pid);
				intent.putExtra("hiveiap_onestore_market_pid", marketPid);
				intent.putExtra("hiveiap_onestore_isdevelop", isSdkDevelop);
				context.startActivity(intent);
			} else {
				logger.e("[HiveIAP] OneStore purchase error: now Purchasing!");
				// A concurrent purchase is rejected with HIVEIAP_RESULT_FAIL; the one in progress
				// is not affected.
				purchaseListener.onPurchaseListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL, "[HiveIAP] OneStore purchase error: now Purchasing!"), null);
			}
		}
	}

	@Override
	public void restore(HiveIAPUser user, final OnRestoreListener restoreListener) {
		logger.v("[HiveIAP] OneStore restore");
		
		if (isPurchasing) {
			logger.e("[HiveIAP] OneStore restore error: now Purchasing!");
			// Restore is refused with -1000 while a purchase holds the lock.
			restoreListener.onRestoreListener(new HiveIAPResult(-1000, "[HiveIAP] OneStore restore error: now Purchasing!"), null);
		} else {
			HiveIAPProperties.getInstance(context).loadProperties();
			String purchaseTransaction = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
			// A missing or reset marker means nothing is pending, reported as code 10 (not owned).
			if (TextUtils.isEmpty(purchaseTransaction) || TextUtils.equals(purchaseTransaction, "purchase_transaction_none")) {
				logger.i("[HiveIAP] OneStore restore transaction is nothing");
				restoreListener.onRestoreListener(new HiveIAPResult(10, "[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"), null);
			} else {
				if (TextUtils.equals(purchaseTransaction, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE)) {
					logger.i("[HiveIAP] OneStore try restore transaction");
					String restorePid = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_game_pid");
					String restoreMarketPid = null;
					String restoreReceipt = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction_onestore_response");					
					
					// An empty saved response clears the marker and response but not the saved
					// game pid, then reports -1000.
					if (TextUtils.isEmpty(restoreReceipt)) {
						logger.w("[HiveIAP] OneStore transaction data error");
						
						HiveIAPProperties.getInstance(context).setProperty("purchase_transaction", "purchase_transaction_none");
						HiveIAPProperties.getInstance(context).setProperty("purchase_transaction_onestore_response", "");
						HiveIAPProperties.getInstance(context).storeProperties();
						
						restoreListener.onRestoreListener(new HiveIAPResult(-1000, "[HiveIAP] OneStore transaction data error"), null);
					} else {
						// Takes the same lock as a live purchase and replays the saved response as
						// a success through the normal server path, matched on the market pid of the
						// product in the saved response. The result goes to restoreListener.
						Response restoreResponse = ConverterFactory.getConverter().fromJson(restoreReceipt);
						// If parsing fails, restoreMarketPid stays null and
						// finishPurchaseTransaction parses again and reports -1008.
						if (restoreResponse != null) {
							restoreMarketPid = ((Response.Product) restoreResponse.result.product.get(0)).id;
						}
						isPurchasing = true;
						finishPurchaseTransaction(new HiveIAPResult(0, "[HiveIAP] OneStore purchase success"), user, restorePid, restoreMarketPid, restoreReceipt, null, restoreListener);						
					}
				} else {
					logger.w("[HiveIAP] OneStore restore transaction other market: " + purchaseTransaction);
					// The pending transaction belongs to another market, so it is left untouched
					// for that market and -1000 is returned.
					restoreListener.onRestoreListener(new HiveIAPResult(-1000, "[HiveIAP] restore transaction other market: " + purchaseTransaction), null);
				}				
			}
		}
	}

	@Override
	public void resume() {
		super.resume();
		logger.v("[HiveIAP] OneStore resume");
		isPause = false;
		// Message 0 runs a finish deferred during pause. If no handler exists, the lock is
		// released. A store result that arrives later is then finished directly, because isPause
		// is now false.
		if (isPurchasing) {
			logger.i("[HiveIAP] OneStore isPurchasing, finish market transaction");
			if (purchaseHandler != null) {
				purchaseHandler.sendEmptyMessage(0);
			} else {
				logger.e("[HiveIAP] OneStore purchaseHandler error");
				isPurchasing = false;
			}			
		}
	}

	@Override
	public void shopInfo(HiveIAPUser user, String locationCode, String worldName, String gameLanguage, OnShopInfoListener shopInfoListener) {
		logger.v("[HiveIAP] OneStore shopInfo");		
		// Passes oneStoreProducts as they stand, which is null until a product-info response with
		// a product list has been received.
		internalShopInfo(logger, "OneStore", oneStoreProducts, user, locationCode, worldName, gameLanguage, shopInfoListener);		
	}

	@Override
	public void showCharge(HiveIAPUser user, String gameLanguage, OnBalanceListener balanceListener) {
		logger.v("[HiveIAP] OneStore showCharge");		
		logger.w("[HiveIAP] OneStore showCharge not supported api");
		balanceListener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] OneStore showCharge not supported api"), 0);		
	}

	@Override
	public void showPayment(String gameLanguage, OnMarketListener marketListener) {
		logger.v("[HiveIAP] OneStore showPayment");		
		logger.w("[HiveIAP] OneStore showPayment not supported api");
		// Unlike initialize, this reports market id 0 rather than MARKET_ID_LOCAL_ONESTORE.
		marketListener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, "[HiveIAP] OneStore showPayment not supported api"), 0);		
	}

	/**
	 * Returns null until the first purchase call, and afterwards the listener of the most recent
	 * one.
	 */
	public OnOneStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
		return internalOnOneStorePurchaseFinishedListener;		
	}
	
	/**
	 * Returns null until initialize runs with a non-null market.
	 */
	public OnOneStoreProductInfoFinishedListener getOnProductInfoFinishedListener() {
		return internalOnOneStoreProductInfoFinishedListener;		
	}

}
