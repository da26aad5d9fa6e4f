/*
 * Bridges the module API to the HiveIAP library for shop info, badge, balance, purchase, restore,
 * the payment and charge screens, and library initialization. Each static entry point fills in a
 * default argument and a default handler that forwards to delegate.C2SModuleResult under its own
 * C2SModuleApi code. Most branches build a HiveIAPUser from the C2SModuleLoginUserInfo singleton
 * and call the library with a listener, which reports through the handler either directly or
 * through a runnable posted to the UI thread of the activity in weakActivity. The static
 * libHiveIAP is set only by the constructor, so an instance must exist before any static entry
 * point runs. Apart from the login check in Purchase and JSON parse errors, entry points return a
 * no-argument C2SModuleError at once, and the real outcome arrives later through the handler.
 */
package com.daldavel.module;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPException;
import com.daldavel.module.hiveiap.HiveIAPInfo;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.PaymentList;
import com.daldavel.module.hiveiap.SetUpPid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class C2SModuleHiveIAP extends C2SModule {

	/**
	 * Shared by every static entry point and by the lifecycle hooks; each construction overwrites
	 * it with what HiveIAP.getInstance returns for the current activity.
	 */
	static HiveIAP libHiveIAP = null;
	/**
	 * Show stores its handler here on every call, so this holds the handler of the most recent
	 * Show request, whether the caller's or the default one.
	 */
	public static C2SModuleCompletionHandler completionHandler = null;
	public boolean asyncInitialize = false;

	public C2SModuleHiveIAP() {

		// The activity comes from weakActivity, inherited from C2SModule, and the static entry
		// points can reach the library only after this assignment has run.
		libHiveIAP = HiveIAP.getInstance(weakActivity.get());

	}

	/**
	 * Info with no handler.
	 *
	 */
	public static C2SModuleError Info(C2SModuleArgument argument) {
		return Info(argument, null);
	}

	/**
	 * Info main entry.
	 *
	 */
	public static C2SModuleError Info(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
		// argument null check
		if(argument == null) {
			// A missing argument becomes an empty one, so the getString calls below are never made
			// on null.
			argument = new C2SModuleArgument();
		}
		// handler null check
		if(handler == null) {
			// The default handler sends the outcome to the shared delegate tagged HiveIapInfo, so
			// callers that pass no handler still get the result.
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.HiveIapInfo, argument, error);
				}
			};
		}
		// request information
		final C2SModuleCompletionHandler handlerForInfo = handler;
		// The handler is held in a final local because the anonymous listeners below capture it.
		// type selects one of three library queries, shopInfo, badge or balance, and each answers
		// through that handler.
		final String type = argument.getString("type");
		// shopInfo
		if("shopInfo".equals(type)) {
			// get user instance
			C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
			HiveIAPUser user = null;
			try {
				// If HiveIAPUser throws, the exception is only printed and user stays null, and
				// that null is what the library call below receives.
				user = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
			} catch(HiveIAPException e) {
				e.printStackTrace();
			}
			// set arguments
			final String locationCode = argument.getString("locationCode");
			final String worldName = argument.getString("worldName");
			final String gameLanguage = argument.getString("gameLanguage");
			// callback
			libHiveIAP.shopInfo(user, locationCode, worldName, gameLanguage, new HiveIAPInterface.OnInfoListener() {
				@Override
				public void onInfoResult(HiveIAPResult result, List<HiveIAPInfo> infoList) {
					// Only SetUpPid entries go into the result, and other HiveIAPInfo kinds are
					// dropped. For example, a list of two SetUpPid items and one other item yields
					// a ShopInfo array of two JSON objects.
					if(result.isSuccess()) {
						JSONObject jsonObject = new JSONObject();
						JSONArray jsonArraySetUpPid = new JSONArray();
						for(int i=0; i<infoList.size(); i++) {
							if(infoList.get(i) instanceof SetUpPid) {
								jsonArraySetUpPid.put(((SetUpPid) infoList.get(i)).getJsonInfo());
								// show log
								if(libHiveIAP.isLogged()) {
									Log.e(libHiveIAP.TAG, infoList.get(i).toString());
								}
							}
						}
						try {
							jsonObject.put("ShopInfo", jsonArraySetUpPid);
						} catch(JSONException e) {
							e.printStackTrace();
						}
						// generate result argument
						C2SModuleArgument resultArgument = new C2SModuleArgument();
						// The result nests the data twice: the argument key ShopInfo holds a
						// JSONObject whose own ShopInfo key holds the array.
						resultArgument.put("ShopInfo", jsonObject);
						handlerForInfo.onComplete(resultArgument, null);
					} else {
						// The error text is the library message followed by the numeric code in
						// parentheses, so message X with code 7 becomes "X(7)". The code is
						// translated by getHiveIAPErrorCode.
						handlerForInfo.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode())));
					}
				}
			});

		}
		// badge
		else if("badge".equals(type)) {
			// get user instance
			C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
			HiveIAPUser user = null;
			try {
				user = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
			} catch(HiveIAPException e) {
				e.printStackTrace();
			}
			// set arguments
			final String locationCode = argument.getString("locationCode");
			final String worldName = argument.getString("worldName");
			final String gameLanguage = argument.getString("gameLanguage");
			// callback
			libHiveIAP.badge(user, locationCode, worldName, gameLanguage, new HiveIAPInterface.OnBadgeListener() {
				@Override
				public void onBadgeResult(HiveIAPResult result, JSONObject data, int cash) {
					if(result.isSuccess()) {
						// show log
						if(libHiveIAP.isLogged()) {
							Log.e(libHiveIAP.TAG, "JSONData: " + data);
							Log.e(libHiveIAP.TAG, "cash   : " + cash);
						}
						// generate result argument
						C2SModuleArgument resultArgument = new C2SModuleArgument();
						// A failure to store the badge JSON is only logged, and cash is still
						// added, so the handler may receive cash without badge.
						try {
							resultArgument.put("badge", data);
						} catch (Exception e) {
							if(libHiveIAP.isLogged()) {
								Log.e(libHiveIAP.TAG, "C2SModuleArgument put error!");
							}
						}
						resultArgument.put("cash", cash);
						handlerForInfo.onComplete(resultArgument, null);
					} else {
						handlerForInfo.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode())));
					}
				}
			});

		}
		// balance
		else if("balance".equals(type)) {
			// get user instance
			C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
			HiveIAPUser user = null;
			try {
				user = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
			} catch(HiveIAPException e) {
				e.printStackTrace();
			}
			// callback
			libHiveIAP.balance(user, new HiveIAPInterface.OnBalanceListener() {
				@Override
				public void onBalanceResult(HiveIAPResult result, int balance) {
					if(result.isSuccess()) {
						// show log
						if(libHiveIAP.isLogged()) {
							Log.e(libHiveIAP.TAG, "balance: " + balance);
						}
						// generate result argument
						C2SModuleArgument resultArgument = new C2SModuleArgument();
						// Balance goes back as an int under the key balance. Unlike shopInfo and
						// badge, this query sends no location, world or language.
						resultArgument.put("balance", balance);
						handlerForInfo.onComplete(resultArgument, null);
					} else {
						handlerForInfo.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode())));
					}
				}
			});

		}
		else {
			// Any other or absent type reports InvalidArg through the handler synchronously,
			// before this method returns.
			handlerForInfo.onComplete(null, new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg));
		}

		// Returned for every type before any library result arrives, so it does not reflect the
		// outcome of the query.
		return new C2SModuleError();
	}

	/**
	 * Info with a JSON string argument.
	 *
	 */
	public static C2SModuleError Info(String jsonStringForArgument) {
		// A null or empty string leaves arg null, which the main entry then replaces with an empty
		// argument. Only a Gson parse failure returns InvalidJsonFormat, and in that case no
		// handler is ever called.
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Info(arg, null);
	}

	/**
	 * Info with a JSON string argument and handler.
	 *
	 */
	public static C2SModuleError Info(String jsonStringForArgument, C2SModuleCompletionHandler handler) {
		// Parses the same way as the one-argument form but passes the caller's handler through.
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Info(arg, handler);
	}

	/**
	 * Purchase with no handler.
	 *
	 */
	public static C2SModuleError Purchase(C2SModuleArgument argument) {
		return Purchase(argument, null);
	}

	/**
	 * Purchase main entry.
	 *
	 */
	public static C2SModuleError Purchase(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
		// check login user
		if(C2SModule.social.vid == null) {
			// Of the entry points here, only Purchase checks the social vid first. Without it the
			// error is returned directly and the handler is never called.
			return new C2SModuleError("login first", C2SModuleError.Code.NeedLogin);
		}
		// argument null check
		if(argument == null) {
			argument = new C2SModuleArgument();
		}
		// handler null check
		if(handler == null) {
			// The default handler reports under HiveIapPurchase.
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.HiveIapPurchase, argument, error);
				}
			};
		}
		// get user instance
		C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
		HiveIAPUser user = null;
		try {
			user = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
		} catch(HiveIAPException e) {
			e.printStackTrace();
		}
		// set arguments
		final String pid = argument.getString("pid");
		// callback
		final C2SModuleCompletionHandler handlerForPurchase = handler;
		// The product is named by pid, and the final handler local is captured by the listener
		// below.
		libHiveIAP.purchase(user, pid, new HiveIAPInterface.OnPurchaseListener() {
			@Override
			public void onPurchaseResult(HiveIAPResult result, MarketProduct marketProduct) {
				if(result.isSuccess()) {
					// Purchase details are written to the log only when HiveIAP logging is
					// enabled.
					if(libHiveIAP.isLogged()) {
						Log.e(libHiveIAP.TAG, "result.isSuccess: " + result.isSuccess());
						Log.e(libHiveIAP.TAG, "hiveId:           " + marketProduct.getHiveId());
						Log.e(libHiveIAP.TAG, "marketId:         " + marketProduct.getMarketId());
						Log.e(libHiveIAP.TAG, "marketName:       " + marketProduct.getMarketName());
						Log.e(libHiveIAP.TAG, "marketCurrency:   " + marketProduct.getMarketCurrency());
						Log.e(libHiveIAP.TAG, "marketSku:        " + marketProduct.getMarketSku());
						Log.e(libHiveIAP.TAG, "marketPrice:      " + marketProduct.getMarketPrice());
					}
					// On success, the handler call and revenue tracking run on the UI thread
					// through HiveIAPPurchaseRunnable, which also receives this listener as outer.
					weakActivity.get().runOnUiThread(new HiveIAPPurchaseRunnable(this, handlerForPurchase, marketProduct));
				} else {
					// Failures skip the UI-thread hop and call the handler on whichever thread
					// runs the listener.
					handlerForPurchase.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode())));
				}
			}
		});

		// Returned as soon as purchase is issued, before the listener has reported.
		return new C2SModuleError();
	}

	/**
	 * Purchase with a JSON string argument.
	 *
	 */
	public static C2SModuleError Purchase(String jsonStringForArgument) {
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Purchase(arg, null);
	}

	/**
	 * Purchase with a JSON string argument and handler.
	 *
	 */
	public static C2SModuleError Purchase(String jsonStringForArgument, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Purchase(arg, handler);
	}

	/**
	 * Restore with no handler.
	 *
	 */
	public static C2SModuleError Restore(C2SModuleArgument argument) {
		return Restore(argument, null);
	}

	/**
	 * Restore main entry.
	 *
	 */
	public static C2SModuleError Restore(C2SModuleArgument argument, C2SModuleCompletionHandler handler) {
		// argument null check
		if(argument == null) {
			argument = new C2SModuleArgument();
		}
		// handler null check
		if(handler == null) {
			// The default handler reports under HiveIapRestore. Restore makes no login check and
			// builds the user the same way as the other entry points.
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.HiveIapRestore, argument, error);
				}
			};
		}
		// get user instance
		final C2SModuleCompletionHandler handlerForRestore = handler;
		C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
		HiveIAPUser user = null;
		try {
			user = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
		} catch(HiveIAPException e) {
			e.printStackTrace();
		}
		// callback
		libHiveIAP.restore(user, new HiveIAPInterface.OnRestoreListener() {
			@Override
			public void onRestoreResult(HiveIAPResult result, List<MarketProduct> marketProductList) {
				// Every restore outcome, success or failure, goes to HiveIAPRestoreRunnable on the
				// UI thread, which chooses the error. The product list is turned into an array,
				// and a null list stays null so no revenue is tracked.
				weakActivity.get().runOnUiThread(new HiveIAPRestoreRunnable(this, result, handlerForRestore, (marketProductList == null) ? null : marketProductList.toArray(new MarketProduct[marketProductList.size()])));
			}
		});

		return new C2SModuleError();
	}

	/**
	 * Restore with a JSON string argument.
	 *
	 */
	public static C2SModuleError Restore(String jsonStringForArgument) {
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Restore(arg, null);
	}

	/**
	 * Restore with a JSON string argument and handler.
	 *
	 */
	public static C2SModuleError Restore(String jsonStringForArgument, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Restore(arg, handler);
	}

	/**
	 * Show with no handler.
	 *
	 */
	public static C2SModuleError Show(C2SModuleArgument argument) {
		return Show(argument, null);
	}

	/**
	 * Show main entry.
	 *
	 */
	public static C2SModuleError Show(C2SModuleArgument inputArgument, C2SModuleCompletionHandler handler) {
		// argument null check
		if(inputArgument == null) {
			// A null argument becomes an empty one, so reading type below never touches null.
			inputArgument = new C2SModuleArgument();
		}
		// handler null check
		final C2SModuleArgument argument = inputArgument;
		if(handler == null) {
			// The default handler reports under HiveIapShow, and it is also what completionHandler
			// receives when no handler is passed.
			handler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.HiveIapShow, argument, error);
				}
			};
		}
		// request information
		final C2SModuleCompletionHandler handlerForShow = handler;
		// Set before branching, so completionHandler changes even when type turns out to be
		// invalid.
		completionHandler = handler;
		// payment queries the library first and hops to the UI thread only on success. charge goes
		// straight to the UI thread.
		final String type = argument.getString("type");
		// payment
		if("payment".equals(type)) {
			// set arguments
			final String gameLanguage = argument.getString("gameLanguage");
			// callback
			libHiveIAP.showPayment(gameLanguage, new HiveIAPInterface.OnPaymentListener() {
				@Override
				public void onPaymentResult(HiveIAPResult result, PaymentList paymentList) {
					if(result.isSuccess()) {
						// show log
						if(libHiveIAP.isLogged()) {
							Log.e(libHiveIAP.TAG, paymentList.toString());
						}
						// HiveIAPPaymentRunnable receives the handler, the library instance and
						// new PaymentList(paymentList) rather than the listener's own object.
						weakActivity.get().runOnUiThread(new HiveIAPPaymentRunnable(this, handlerForShow, libHiveIAP, new PaymentList(paymentList)));
					} else {
						handlerForShow.onComplete(null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", getHiveIAPErrorCode(result.getResultCode())));
					}
				}
			});

		}
		// charge
		else if("charge".equals(type)) {
			// get user instance
			C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
			HiveIAPUser user = null;
			try {
				user = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(), loginUserInfo.getVid(), loginUserInfo.getVidSessionKey());
			} catch(HiveIAPException e) {
				e.printStackTrace();
			}
			// set arguments
			final String gameLanguage = (String) argument.getObject("gameLanguage");
			// callback
			// Unlike payment, charge makes no library call here. HiveIAPShowRunnable takes over on
			// the UI thread, possibly with a null user.
			weakActivity.get().runOnUiThread(new HiveIAPShowRunnable(user, gameLanguage, handlerForShow));

		}
		else {
			handlerForShow.onComplete(null, new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg));
		}

		return new C2SModuleError();
	}

	/**
	 * Show with a JSON string argument.
	 *
	 */
	public static C2SModuleError Show(String jsonStringForArgument) {
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Show(arg, null);
	}

	/**
	 * Show with a JSON string argument and handler.
	 *
	 */
	public static C2SModuleError Show(String jsonStringForArgument, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if(jsonStringForArgument != null && !jsonStringForArgument.isEmpty()) {
				arg = gson.fromJson(jsonStringForArgument, C2SModuleArgument.class);
			}
		} catch(Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		return Show(arg, handler);
	}

	/**
	 * Translates a HiveIAP result code into a module error code. Any unlisted code falls back to
	 * FailOperation, the same as HIVEIAP_RESULT_FAIL. HIVEIAP_NETWORK_NOT_AVAILABLE and
	 * HIVEIAP_BAD_RESPONSE both become NetworkError, so callers cannot tell them apart. It is
	 * package-private and static so HiveIAPRestoreRunnable can use it too.
	 */
	static C2SModuleError.Code getHiveIAPErrorCode(int errorCode) {
		C2SModuleError.Code newErrorCode = C2SModuleError.Code.FailOperation;

		switch(errorCode) {
		case HiveIAP.HIVEIAP_RESULT_FAIL: newErrorCode = C2SModuleError.Code.FailOperation; break;

		case HiveIAP.HIVEIAP_RESTORE_NOT_OWNED: newErrorCode = C2SModuleError.Code.RestoreNotOwnedItem; break;					// "There is no item to restore."

		case HiveIAP.HIVEIAP_INVALID_ARGUMENT: newErrorCode = C2SModuleError.Code.InvalidArg; break;
		case HiveIAP.HIVEIAP_INVALID_JSON_FORMAT: newErrorCode = C2SModuleError.Code.InvalidJsonFormat; break;
		case HiveIAP.HIVEIAP_NEED_LOGIN: newErrorCode = C2SModuleError.Code.NeedLogin; break;
		case HiveIAP.HIVEIAP_NEED_RESTORE: newErrorCode = C2SModuleError.Code.NeedRestore; break;

		case HiveIAP.HIVEIAP_NOT_SUPPORTED: newErrorCode = C2SModuleError.Code.NotSupported; break;
		case HiveIAP.HIVEIAP_USER_CANCELED: newErrorCode = C2SModuleError.Code.CancelOperation; break;
		case HiveIAP.HIVEIAP_NETWORK_NOT_AVAILABLE: newErrorCode = C2SModuleError.Code.NetworkError; break;
		case HiveIAP.HIVEIAP_BAD_RESPONSE: newErrorCode = C2SModuleError.Code.NetworkError; break;
		case HiveIAP.HIVEIAP_RESPONSE_FAIL: newErrorCode = C2SModuleError.Code.ServerResponseFail; break;
		case HiveIAP.HIVEIAP_PURCHASE_STATE_UNAVAILABLE: newErrorCode = C2SModuleError.Code.PurchaseStateUnavilable; break;
		case HiveIAP.HIVEIAP_PURCHASE_TRANSACTION_ERROR: newErrorCode = C2SModuleError.Code.PurchaseTransactionError; break;
		case HiveIAP.HIVEIAP_NEED_INITIALIZE: newErrorCode = C2SModuleError.Code.NeedInitialize; break;

		case HiveIAP.HIVEIAP_UNKNOWN_ERROR: newErrorCode = C2SModuleError.Code.Unknown; break;
		}

		return newErrorCode;

	}

	/**
	 * initialize IAP.
	 *
	 */
	public C2SModuleError initialize(C2SModuleArgument argument) {

		// show log
		HiveIAP.setLogged(argument.getBoolean("showLog"));

		// call initialize
		libHiveIAP.initialize(new HiveIAPInterface.OnMarketListener() {

			@Override
			public void onMarketListener(final HiveIAPResult result, final int... marketId) {

				// Both outcomes are delivered on the UI thread straight to the delegate under
				// HiveIapInitialize, because initialize takes no completion handler.
				if(result.isSuccess()) {

					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The varargs ids are boxed into a list for the result, so ids 1 and 3
							// give marketIds [1, 3], and no ids give an empty list.
							ArrayList<Integer> list = new ArrayList<Integer>();
							for(int i=0; i<marketId.length; i++) {
								list.add(marketId[i]);
							}

							// set market id for tracking
							if(C2SModuleHiveIAP.tracking != null && marketId.length == 1) {
								// The tracking market is set only when exactly one id comes back.
								// With none or several, it keeps its earlier value, and the
								// purchase and restore runnables compare against that value.
								C2SModuleHiveIAP.tracking.setCurrentMarket(marketId[0]);
							}

							C2SModuleArgument resultArgument = new C2SModuleArgument();
							resultArgument.put("marketIds", list);
							delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, resultArgument, null);
						}

					});

				} else {

					weakActivity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Failure always uses FailInitialization. The library's own code
							// appears only inside the message text.
							delegate.C2SModuleResult(C2SModuleApi.HiveIapInitialize, null, new C2SModuleError(result.getResultMsg() + "(" + result.getResultCode() + ")", C2SModuleError.Code.FailInitialization));
						}

					});

				}

			}

		});

		return new C2SModuleError();
	}

	@Override
	public void onStartInternal() {

	}

	@Override
	public void onRestartInternal() {

	}

	/**
	 * The resume, pause and destroy hooks forward to the shared library instance. The null checks
	 * cover the case where no instance has been constructed yet.
	 */
	@Override
	public void onResumeInternal() {

		// lib onResume
		if(libHiveIAP != null) {
			libHiveIAP.resume();
		}

	}

	@Override
	public void onPauseInternal() {

		// lib onPause
		if(libHiveIAP != null) {
			libHiveIAP.pause();
		}

	}

	@Override
	public void onStopInternal() {

	}

	@Override
	public void onDestroyInternal() {

		// lib onDestroy
		if(libHiveIAP != null) {
			libHiveIAP.destroy();
		}

	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {

	}

	@Override
	public void onNewIntentInternal(Intent intent) {

	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) { }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

	}
}
