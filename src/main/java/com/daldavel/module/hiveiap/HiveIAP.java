package com.daldavel.module.hiveiap;

import static com.daldavel.module.hiveiap.Constants.Action.ACTIVITY_ACTION_NAME.PAYMENT_ACTION;
import static com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_MARKET;
import static com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.daldavel.module.hiveiap.Constants.Network.Gateway.REQUEST_NETWORK_API;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBadgeListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnBalanceListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnMarketListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnPurchaseListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnRestoreListener;
import com.daldavel.module.hiveiap.HiveIAPInterface.OnShopInfoListener;
import com.daldavel.module.hiveiap.HiveIAPNetwork.Response;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponseMarket;
import com.daldavel.module.hiveiap.HiveIAPNetwork.ResponsePurchaseCheck;
import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStoreBroadcastReceiver;
import com.daldavel.module.hiveiap.lebi.LebiStore;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.ModuleManager.SERVER_STATE;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HiveIAP extends BaseMarketAPI {
	private static final Logger logger = LoggerGroup.createLogger("HiveIAP");
	
	/**
	 * Volatile so that the unlocked null check in getInstance sees a fully constructed instance
	 * published by another thread.
	 */
	private static volatile HiveIAP mHiveIAP = null;
	
	/**
	 * The numbers here equal the MARKET_ID_* int constants below; the constructor uses them as
	 * keys in markets, and the switch in initialize uses the int constants.
	 */
	public enum MARKET_ID {
		APPLE_APPSTORE(1),
		GOOGLE_PLAYSTORE(2),
		DALDAVEL_LEBI(3),
		LOCAL_ONESTORE(4);
		int number;
		MARKET_ID(int num) {
			setValue(num);
		}
		
		private void setValue(int num) {
			number = num;
		}
		
		public String getStringValue() {
			return String.valueOf(number);
		}
		
		public int getValue() {
			return number;
		}
	}

	public final static int MARKET_ID_APPLE_APPSTORE = 1;
	public final static int MARKET_ID_GOOGLE_PLAYSTORE = 2;
	public final static int MARKET_ID_DALDAVEL_LEBI = 3;
	public final static int MARKET_ID_LOCAL_ONESTORE = 4;

	// Result Code
	public final static int HIVEIAP_RESULT_OK = 0;
	/**
	 * Failure codes are negative; HIVEIAP_RESULT_OK is 0.
	 */
	public final static int HIVEIAP_RESULT_FAIL = -1000;
	
	public final static int HIVEIAP_INVALID_ARGUMENT = -1001;
	public final static int HIVEIAP_INVALID_JSON_FORMAT = -1002;
	public final static int HIVEIAP_NEED_LOGIN = -1003;
	public final static int HIVEIAP_NEED_RESTORE = -1004;
	public final static int HIVEIAP_NOT_SUPPORTED = -1005;

	public final static int HIVEIAP_USER_CANCELED = -1006;

	public final static int HIVEIAP_NETWORK_NOT_AVAILABLE = -1007;
	public final static int HIVEIAP_BAD_RESPONSE = -1008;
	public final static int HIVEIAP_RESPONSE_FAIL = -1009;
	public final static int HIVEIAP_PURCHASE_STATE_UNAVAILABLE = -1010;
	public final static int HIVEIAP_PURCHASE_TRANSACTION_ERROR = -1011;
	public final static int HIVEIAP_NEED_INITIALIZE = -1012;

	/**
	 * This one is positive, unlike the other non-OK codes, so a sign test cannot tell it apart
	 * from success.
	 */
	public final static int HIVEIAP_RESTORE_NOT_OWNED = 10;
	public final static int HIVEIAP_UNKNOWN_ERROR = -2000;
	
	/**
	 * 0 means no market is chosen yet; any other value is a key into markets. It is static, so it
	 * is shared beyond the singleton and reset only by destroy.
	 */
	static int selectedMarket = 0;
	static String gameWorld = null;
	static String gameLanguage = null;

	// google callback interface
	static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener googlePlayBroadcastListener = null;

	// markets map (k: market id, v: instance of BaseMarketAPI)
	SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();
	
	/**
	 * Set only while a showPayment result is held back because the app was paused; resume sends it
	 * message 0 to release it.
	 */
	ShowPaymentHandler showPaymentHandler = null;
	String marketSelectUrl = null;

	/**
	 * Read by the showPayment result listener to decide whether to deliver now or wait for resume.
	 */
	boolean isPause = false;
	
	protected OnMarketListener internalOnShowPaymentListener = null;
	
	/**
	 * Private; instances come only from getInstance.
	 */
	private HiveIAP(final Context context) {
		logger.v("[HiveIAP] create HiveIAP: " + Constants.Version);
		// Keeps the application context, not the caller's Activity, because the singleton outlives
		// any one Activity.
		this.context = context.getApplicationContext();

		// Fill every known id with the NotSupportMarket placeholder, so markets.get for ids 1 to 4
		// returns an object before initialize installs a real market.
		for (MARKET_ID market_id : MARKET_ID.values()) {
			markets.put(market_id.getValue(), NotSupportMarket.getInstance());			
		}
	}

	/**
	 * Checks run in a fixed order and the first failure wins: listener, then HiveIAP initialized,
	 * then a valid user, then the selected market. selectedMarket == 0 still passes; each caller
	 * handles "no market" itself.
	 */
	private HiveIAPResult checkParams(String APIName, HiveIAPUser user, Object listener) {
		logger.i("[HiveIAP] checkParams: " + APIName);
		
		HiveIAPResult result = null;
		if (listener == null) {
			logger.e("[HiveIAP] " + APIName + " listener is null");
			result = new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] " + APIName + " listener is null");
		} else if(!isInitialized()) {
			logger.e("[HiveIAP] " + APIName + " need initialize");
			result = new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + APIName + " need initialize");
		} else if (user == null || !user.isValid()) {
			logger.e("[HiveIAP] " + APIName + " need login");
			result = new HiveIAPResult(HIVEIAP_NEED_LOGIN, "[HiveIAP] " + APIName + " need login");
		} else {
			BaseMarketAPI marketAPI = null;
			if (selectedMarket != 0) {
				marketAPI = markets.get(selectedMarket);
				// A chosen market that has not initialized is reported with the same
				// NEED_INITIALIZE code as HiveIAP itself.
				if (marketAPI == null || !marketAPI.isInitialized()) {
					logger.e("[HiveIAP] " + APIName + " need market initialize");
					result = new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + APIName + " need initialize");
				} else {
					result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] success");
				}
			} else {
				result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] success");
			}
		}

		return result;
	}
	/**
	 * Returns the GooglePlayBroadcastListener Interface.
	 *
	 * @return GooglePlayBroadcastListener
	 *      Returns the GooglePlayBroadcastListener Interface.
	 */
	public static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener getGooglePlayBroadcastListener() {
	    return googlePlayBroadcastListener;
	}

	/**
	 *  Singleton design pattern.
	 *  Returns the instance pointer of HiveIAP Class.
	 *
	 * @param   context
	 *              Field to define a context mainly on Activity class.
	 *
	 * @return HiveIAP
	 *      Returns pointer of HiveIAP Class Instance.
	 * @if eng
	 * <b>%Example:</b>
	 * @code
	 * @else
	 * <b>예:</b>
	 * @code
	 * @endif
	 *
	 * HiveIAP hiveIAP = HiveIAP.getInstance(this);
	 *
	 * @endcode
	 */
	public static HiveIAP getInstance(final Context context) {
		logger.v("[HiveIAP] getInstance");
		
		// Double-checked locking. Only the first call's context is used; contexts passed to later
		// calls are ignored.
		if (mHiveIAP == null) {
			synchronized (HiveIAP.class) {
				if (mHiveIAP == null) {
					mHiveIAP = new HiveIAP(context);
				}
			}
		}
		
		return mHiveIAP;
	}

    /**
     * Returns the version of HiveIAP Library.
     *
     * return version
     * 		Returns the version of HiveIAP Library as String.
     */
	public static String getVersion() {
		return Constants.Version;
	}
	
	/**
	 * Set/Unset Google Play Broadcast Listener. This allows the user to listen the result of Google Play broadcasts.
     *
     * @param googlePlayBroadcastListener
     *              Interface for the Broadcast result
     *
     * @if eng
     * <b>%Example:</b>
     * @code
     * @else
     * <b>예:</b>
     * @code
     * @endif
     * // Set Google Play Broadcast Listener
     * public class SampleActivity extentds Activity {
	        public void onCreate(Bundle savedInstanceState) {
	        	// Set Google Play Broadcast Listener
	        	HiveIAP.setGooglePlayBroadcastListener(broadcastListener);
	        }

	        // Define Broadcast Listener
		    private PlayStoreBroadcastReceiver.GooglePlayBroadcastListener broadcastListener = new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {
		    	@Override
		    	public void onGooglePlayBroadcast(String action, Bundle b) {
		    		if(action.equals(Constants.Action.BROADCAST_ACTION_NAME.GOOGLE_IAP_ACTION)) {
		    			// Get the result
		              	int result_code = b.getInt(Constants.Action.BROADCAST_ACTION_NAME.RESULT_CODE);
		              	String msg = b.getString(Constants.Action.BROADCAST_ACTION_NAME.MESSAGE);
		            }
	        // Unset Google Play Broadcast Listener
	        @Override
		    public void onPause() {
		        super.onPause();
		        HiveIAP.setGooglePlayBroadcastListener(null);
		    }
		}
     * @endcode
     */
	public static void setGooglePlayBroadcastListener(PlayStoreBroadcastReceiver.GooglePlayBroadcastListener googlePlayBroadcastListener) {
		HiveIAP.googlePlayBroadcastListener = googlePlayBroadcastListener;
	}

    /**
     * Set the status of the Hive SDK Log whether to output or to prohibit.
     *
     * @param isLogged
     *              Configuration value to output the log.<br/>
     *              false: All logs does not output<br/>
     *              true: All logs output<br/>
     */
	public static void setLogged(boolean isLogged) {
		logger.setLogged(isLogged);
	}
		
	/**
	 * Indicate whether the market is available
	 *
	 * @param user
	 *              If successful the login operation, pass the valid user object
	 * @param locationCode
	 *              Unique identifier of the location
	 * @param gameWorld
	 *              Unique name of the user's game
	 * @param gameLanguage
	 *              Field to input the language. If you use the default settings, pass just to null.
	 * @param listener
	 *              Indicates result of operation via interface
	 *
	 * @if eng
	 * <b>%Example:</b>
	 * @code
	 * @else
	 * <b>예:</b>
	 * @code
	 * @endif
	 * // 사용자의 마켓의 접근 가능 여부에 따라 Notice의 필요 여부를 판단하기 위해 "MARKET_AVAILABLE"이름으로 호출한다.
		HiveIAPAPI hiveIAP = HiveIAPAPI.getInstance(this);
		hiveIAP.badge(user, "Badge_Location", "MARKET_AVAILABLE", null, new HiveIAPAPI.OnBadgeListener() {
			@Override
			public void onBadgeListener(HiveIAPResult result, Bundle bundle) {
				if (result.isSuccess()) {
					boolean isAvailable = bundle.getBoolean("is_available", false);
				}
			}
		});
	 * @endcode
	 */
	@Override
	public void badge(final HiveIAPUser user, final String locationCode, final String gameWorld, final String gameLanguage, final OnBadgeListener listener) {
		logger.v("[HiveIAP] badge HiveIAPUser: " + user + ", locationCode: " + locationCode + ", worldName: " + gameWorld + ", gameLanguage: " + gameLanguage);
		HiveIAPResult result = checkParams("badge", user, listener);
		
		if (result.isFailure()) {
			// checkParams also fails on a null listener, so the null test is needed here; in the
			// later branches the listener is known to be non-null.
			if (listener != null) {
				listener.onBadgeListener(result, null);
			}
		} else if (TextUtils.isEmpty(locationCode)) {
			logger.e("[HiveIAP] badge locationCode is empty");
			listener.onBadgeListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] badge need locationCode"), null);
		} else {
			// Kept in static fields so later calls can reuse the last world and language.
			HiveIAP.gameWorld = gameWorld;
			HiveIAP.gameLanguage = gameLanguage;
			
			if (selectedMarket == 0) {
				logger.w("[HiveIAP] badge no selected market");
				listener.onBadgeListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), null);
			} else {
				markets.get(selectedMarket).badge(user, locationCode, gameWorld, gameLanguage, listener);
			}
		}
	}
	
	/**
	 * cash inquiry on the user's account
	 *
	 * @param user
	 *              If successful the login operation, pass the valid user object
	 * @param listener
	 *              Indicates result of operation via interface
     *
     * @if eng
     * <b>%Example:</b>
     * @code
     * @else
     * <b>예:</b>
     * @code
     * @endif
     * HiveIAPAPI hiveIAP = HiveIAPAPI.getInstance(this);
	        hiveIAP.balance(user, new HiveIAPAPI.OnBalanceListener() {
				@Override
				public void onBalanceListener(HiveIAPResult result, int cash) {
					if (result.isSuccess()) {
					}
				}
			});
     * @endcode
     */
	@Override
	public void balance(final HiveIAPUser user, final OnBalanceListener listener) {
		logger.v("[HiveIAP] balance HiveIAPUser: " + user);
		final HiveIAPResult result = checkParams("balance", user, listener);
		
		if (result.isFailure()) {
			if (listener != null) {
				listener.onBalanceListener(result, 0);
			}
		} else {
			if (selectedMarket == 0) {
				logger.w("[HiveIAP] balance no selected market");
				listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
			} else {
				markets.get(selectedMarket).balance(user, listener);
			}
		}
	}
	
	/**
	 * Deallocation the resources and HiveIAP object
     *
     * @if eng
     * <b>%Example:</b>
     * @code
     * @else
     * <b>예:</b>
     * @code
     * @endif
		hiveIAP.destroy();
     * @endcode
	  */
	@Override
	public void destroy() {
		logger.v("[HiveIAP] destroy");
		
		// Every slot is destroyed, including the NotSupportMarket placeholders; the entries stay
		// in markets.
		for (int i =0; i < markets.size(); i++) {
			BaseMarketAPI marketAPI = markets.valueAt(i);
			
			if (marketAPI != null) {
				marketAPI.destroy();
			}
		}
		
		// Clears the static state so a later initialize starts with no market chosen.
		selectedMarket = 0;
		gameWorld = null;
		gameLanguage = null;

		isInitialized = false;
		super.destroy();

	}
	
	/**
	 * Initialization of HiveIAP
	 * Initially set up the information relating to the contract with if they want to purchase in a market.
	 * 
	 * @param listener
	 *              Indicates result of operation via interface
     *
     * @if eng
     * <b>%Example:</b>
     * @code
     * @else
     * <b>예:</b>
     * @code
     * @endif
        hiveIAP.initialize(new OnMarketListener() {
			@Override
			public void onMarketListener(HiveIAPResult result, int... marketID) {
				if (result.isSuccess()){//Sucess
					int i=1;
					for(int m : marketID){
						Log.i("iap", "market "+ i  + " Init= " + m);
						i++;
					}
				}else{//Fail
				}
			}
		});
     * @endcode
     */
	@Override
	public void initialize(final OnMarketListener listener) {
		final SERVER_STATE serverState = ModuleManager.getInstance().getServerState();
		
		logger.v("[HiveIAP] initialize server state: " + serverState);
		
		// Every result to the caller is posted to the main thread, whatever thread the network
		// callback runs on.
		final Handler handler = new Handler(Looper.getMainLooper());

		// With a null listener nothing is requested and no state changes.
		if (listener == null) {
			logger.e("[HiveIAP] OnMarketListener is null");
		} else {
			// Both must switch to the server state before the market request below is sent.
			HiveIAPNetwork.setStaging(serverState);
			HiveIAPProperties.setStaging(serverState);
			
			switch(serverState) {
			case STAGING_SERVER:
			case SANDBOX_SERVER:
				// A Toast needs a Looper thread, so it is posted to the main one. Server states
				// other than these two show nothing.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "[HiveIAP] " + serverState + " enabled.", Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
			
			HiveIAPNetwork.requestNetworkTask(context, REQUEST_MARKET, null, null, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
				
				@Override
				public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, final Response response) {
					logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response);

					if (response == null) {
						isInitialized = false;
						handler.post(new Runnable() {
							@Override
							public void run() {
								logger.w("[HiveIAP] onMarketListener: initialize response error");
								listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] initialize response error"), null);
							}
						});
					} else {
						if (response.isSuccess()) {
							if (response instanceof ResponseMarket) {
								final ResponseMarket responseMarket = (ResponseMarket) response;
								
								// With several markets, reuse the id the user picked earlier
								// (saved by showPayment under "selected_market"). With one market,
								// select it directly.
								if (responseMarket.mMarket_list.length != 1) {
									HiveIAPProperties.getInstance(context).loadProperties();
									String savedMarketId = HiveIAPProperties.getInstance(context).getProperty("selected_market");
									int selectedMarketId = 0;
									
									if (!TextUtils.isEmpty(savedMarketId)) {
										try {
											// A missing or non-numeric saved id leaves 0, which
											// matches no market.
											selectedMarketId = Integer.parseInt(savedMarketId);
										} catch (NumberFormatException e) {
											// Nothing todo
										}
									}
									// Result: selectedMarket becomes the saved id if the server
									// list contains it, else 0. For example, list {2, 4} with
									// saved "4" gives 4; with saved "3" it gives 0.
									for (Market m: responseMarket.mMarket_list) {
										if (m.mMarketId == selectedMarketId) {
											selectedMarket = selectedMarketId;
											logger.d("[HiveIAP] match with selected market property.");
											break;
										} else {
											selectedMarket = 0;
										}
									}
									if (selectedMarket == 0) {
										logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
									}
								} else {
									logger.i("[HiveIAP] Market list length: 1");
									selectedMarket = responseMarket.mMarket_list[0].getMarketId();
								}
								
								logger.i("[HiveIAP] selectedMarket: " + selectedMarket);
								marketSelectUrl = responseMarket.mMarketSelectUrl;
								logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);
								
								OnMarketListener marketListener = new OnMarketListener() {
									// marketIds and the counter are shared across the market
									// callbacks, which may arrive on different threads; the method
									// is synchronized for that.
									ArrayList<Integer> marketIds = new ArrayList<Integer>();
									int initializedMarketCount = 0;
									
									@Override
									public synchronized void onMarketListener(HiveIAPResult result, int... market) {
										logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + market[0]);
										// Failures are counted too, so the final report fires once
										// every listed market has answered, whatever the outcome.
										initializedMarketCount++;
										if (result.isSuccess()) {
											marketIds.add(market[0]);
										}
										// For example, 3 markets where one fails: the third
										// callback sees count 3 and reports the 2 successful ids.
										if (initializedMarketCount == responseMarket.mMarket_list.length) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													int[] results = new int[marketIds.size()];
													switch (marketIds.size()) {
													// No market initialized, so HiveIAP stays
													// uninitialized.
													case 0:
														isInitialized = false;
														logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
														listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket market initialize error"), null);
														break;
													case 1:
														// A single working market overrides whatever was
														// chosen above, even a different saved choice.
														selectedMarket = marketIds.get(0);
														results[0] = selectedMarket;
														isInitialized = true;
														logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
														listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), results);
														break;
													default:
														int i = 0;
														Iterator<Integer> it = marketIds.iterator();
														while (it.hasNext()) {
															results[i++] = it.next();
														}
														// With several working markets, selectedMarket keeps
														// the value set above and may still be 0, leaving
														// the choice to showPayment.
														isInitialized = true;
														logger.d("[HiveIAP] onMarketListener: initialize response: success");
														listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), results);
														break;
													}
												}
											});
										}
									}
								};

								for (Market m: responseMarket.mMarket_list) {
									logger.i("[HiveIAP] Market: " + m);
									
									// Each real market replaces its NotSupportMarket placeholder
									// before it is initialized.
									switch (m.mMarketId) {
									case MARKET_ID_GOOGLE_PLAYSTORE:
										PlayStore playStoreAPI = PlayStore.getInstance(context, m);
										markets.put(MARKET_ID_GOOGLE_PLAYSTORE, playStoreAPI);
										playStoreAPI.initialize(marketListener);
										break;

									case MARKET_ID_LOCAL_ONESTORE:
										OneStore oneStoreAPI = OneStore.getInstance(context, m);
										markets.put(MARKET_ID_LOCAL_ONESTORE, oneStoreAPI);
										oneStoreAPI.initialize(marketListener);
										break;

									case MARKET_ID_DALDAVEL_LEBI:
										LebiStore lebiStoreAPI = LebiStore.getInstance(context, m);
										markets.put(MARKET_ID_DALDAVEL_LEBI, lebiStoreAPI);
										lebiStoreAPI.initialize(marketListener);
										break;
									default:
										// Unknown ids are answered at once as NOT_SUPPORTED, so
										// the count in marketListener still reaches the list
										// length.
										markets.put(m.mMarketId, NotSupportMarket.getInstance());
										marketListener.onMarketListener(new HiveIAPResult(HIVEIAP_NOT_SUPPORTED, "[HiveIAP] initialize not supported market"), m.mMarketId);
										break;
									}
								}
							} else {
								isInitialized = false;
								handler.post(new Runnable() {
									@Override
									public void run() {
										logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
										listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket instance error"), null);
									}
								});
							}
						} else {
							isInitialized = false;
							handler.post(new Runnable() {
								@Override
								public void run() {
									logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
									listener.onMarketListener(response.mResult, null);
								}
							});
						}
					}
				}
			});
		}
	}
	
	@Override
	public void pause() {
		logger.v("[HiveIAP] pause");
		
		// Set before the initialized check, so a showPayment result is held back even when HiveIAP
		// is not initialized.
		isPause = true;
		
		// Markets are paused only after initialize succeeded; super.pause runs in either case.
		if (isInitialized()) {
			for (int i =0; i < markets.size(); i++) {
				BaseMarketAPI marketAPI = markets.valueAt(i);
				
				if (marketAPI != null) {
					marketAPI.pause();
				}
			}
		} else {
			logger.w("[HiveIAP] pause, not initialized");
		}
		
		super.pause();
	}
	
	/**
	 * Product who wishes to purchase the Product ID and the information accompanying these users
	 *
	 * @param user
	 *              If successful the login operation, pass the valid user object
	 * @param pid
	 *              This is the unique product ID assigned when you register for using the In-App Billing.
	 * @param listener
	 *              Indicates result of operation via interface
	 *
	 * @if eng
	 * <b>%Example:</b>
	 * @code
	 * @else
	 * <b>예:</b>
	 * @code
	 * @endif
	 HiveIAPAPI hiveIAP = HiveIAPAPI.getInstance(this);
	 	hiveIAP.purchase(user, "daldavel.ninegates.coin.4", new OnPurchaseListener() {
			@Override
			public void onPurchaseListener(HiveIAPResult result, PurchaseInfo info) {
				if (result.isSuccess()) {
					// Success
				} else {
					// Fail
				}
			}
		});
	 * @endcode
	 */
	@Override
	public synchronized void purchase(final HiveIAPUser user, final String pid, final OnPurchaseListener listener) {
		logger.v("[HiveIAP] purchase HiveIAPUser: " + user + ", pid: " + pid);
		
		HiveIAPResult result = checkParams("purchase", user, listener);
		
		if (result.isFailure()) {
			if (listener != null) {
				listener.onPurchaseListener(result, null);
			}
		} else if (TextUtils.isEmpty(pid)) {
			logger.e("[HiveIAP] purchase pid is empty");
			listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase need pid"), null);
		} else if (selectedMarket == 0) {
			logger.w("[HiveIAP] purchase no selected market");
			listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] purchase need initialize, shop or showPayment API"), null);
		} else {
			// check purchase state
			Shop shop = markets.get(selectedMarket).shop;

			if (shop != null) {
				Product productInfo = null;
				for (Product p : shop.getProductList()) {
					if (TextUtils.equals(pid, p.getPid())) {
						productInfo = p;
						break;
					}
				}
				
				if (productInfo == null) {
					logger.e("[HiveIAP] purchase check error: need shop info for pid: " + pid);
					listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase check error: need shop info for pid: " + pid), null);
					return;
				}
				
				// The server check is sent the pid together with the price and currency from the
				// shop info.
				JSONObject checkParam = new JSONObject();
				try {
					checkParam.put("pid", pid);
					checkParam.put("price", productInfo.getPrice());
					checkParam.put("currency", productInfo.getCurrency());
				} catch (JSONException e) {
					logger.e("[HiveIAP] purchase pid error");
					listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase pid error: " + pid), null);
					return;
				}
				
				HiveIAPNetwork.requestNetworkTask(context, REQUEST_PURCHASE_CHECK, user, checkParam, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
					@Override
					public void onRequestNetworkTaskListener(REQUEST_NETWORK_API api, final Response response) {
						logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);
						
						if (response == null) {
							listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] purchase state response error"), null);
						} else if (response.isSuccess()) {
							if (response instanceof ResponsePurchaseCheck) {
								ResponsePurchaseCheck responsePurchaseCheck = (ResponsePurchaseCheck) response;
								logger.d("[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + responsePurchaseCheck.mResult);
								
								// Reload before reading, so a pending transaction marker written
								// since the last load is seen.
								HiveIAPProperties.getInstance(context).loadProperties();
								String market_id = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
								
								// A stored market id other than "purchase_transaction_none" marks
								// an unfinished transaction; new purchases are refused with
								// NEED_RESTORE until it is restored.
								if (!TextUtils.isEmpty(market_id) && !TextUtils.equals(market_id, "purchase_transaction_none")) {
									logger.i("[HiveIAP] purchase transaction market id: " + market_id);
									listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_NEED_RESTORE, "[HiveIAP] purchase need restore, market id: " + market_id), null);
									return;
								}
								
								// The store purchase starts only after the server check passes and
								// no transaction is pending.
								markets.get(selectedMarket).purchase(user, pid, listener);
								
							} else {
								logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
								listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponsePurchaseCheck instance error"), null);
							}
						} else {
							logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
							listener.onPurchaseListener(response.mResult, null);
						}
					}
				});
			} else {
				logger.w("[HiveIAP] purchase check error: need shop info (no." + selectedMarket + " market)");
				listener.onPurchaseListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] purchase check error: need shop info (no." + selectedMarket + " market)"), null);
			}
		}
	}
	
	/**
	 * Restore the information on previously purchased products
	 *
	 * @param user
	 *              If successful the login operation, pass the valid user object
	 * @param listener
     *              Indicates result of operation via interface
	 *
	 * @if eng
	 * <b>%Example:</b>
	 * @code
	 * @else
	 * <b>예:</b>
	 * @code
	 * @endif
     HiveIAPAPI hiveIAP = HiveIAPAPI.getInstance(this);
	 	hiveIAP.restore(user, new OnRestoreListener() {
			@Override
			public void onRestoreListener(HiveIAPResult result, ArrayList<PurchaseInfo> infos) {
				if (result.isSuccess()) {
					// Success
				} else {
					// Fail
				}
			}
		});
	 * @endcode
	 */
	@Override
	public synchronized void restore(final HiveIAPUser user, final OnRestoreListener listener) {
		logger.v("[HiveIAP] restore HiveIAPUser: " + user);
		HiveIAPResult result = checkParams("restore", user, listener);
		
		if (result.isFailure()) {
			if (listener != null) {
				listener.onRestoreListener(result, null);
			}
		} else if (selectedMarket == 0) {
			logger.w("[HiveIAP] purchase no selected market");
			listener.onRestoreListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore need initialize, shop or showPayment API"), null);
		} else {
			// Restore goes to the market that holds the pending transaction if one is recorded,
			// otherwise to the selected market.
			HiveIAPProperties.getInstance(context).loadProperties();
			String market_id = HiveIAPProperties.getInstance(context).getProperty("purchase_transaction");
			
			if (TextUtils.isEmpty(market_id) || TextUtils.equals(market_id, "purchase_transaction_none")) {
				logger.i("[HiveIAP] restore no saved transaction market id. selected market: " + selectedMarket);
				markets.get(selectedMarket).restore(user, listener);
			} else {
				logger.i("[HiveIAP] restore transaction market id: " + market_id);
				int marketId = 0;
				
				try {
					marketId = Integer.parseInt(market_id);
				} catch (NumberFormatException e) {
					// an unparsable id is reported as unsupported below
				}
				
				// A stored id of "0", or one that is not a number, ends up here as 0 and is
				// reported as unsupported.
				if (marketId != 0) {
					markets.get(marketId).restore(user, listener);
				} else {
					logger.w("[HiveIAP] restore not supported market id: " + market_id);
					listener.onRestoreListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore not supported market id: " + market_id), null);
				}
			}
		}
	}
	
	@Override
	public void resume() {
		// Unlike pause, super is called first here.
		super.resume();
		logger.v("[HiveIAP] resume");
		
		isPause = false;
		
		if (isInitialized()) {
			for (int i =0; i < markets.size(); i++) {
				BaseMarketAPI marketAPI = markets.valueAt(i);
				
				if (marketAPI != null) {
					marketAPI.resume();
				}
			}
			// Delivers a showPayment result held back while paused; the handler clears itself
			// after handling message 0.
			if (showPaymentHandler != null) {
				showPaymentHandler.sendEmptyMessage(0);
			}
		} else {
			logger.w("[HiveIAP] resume, not initialized");
		}
	}

	/**
	 * Queries the list of products and price information from the registered Product ID
	 *
	 * @param user
     *              If successful the login operation, pass the valid user object
	 * @param locationCode
     *              Unique identifier of the location
	 * @param worldName
     *              Unique name of the user's game
	 * @param gameLanguage
     *              Field to input the language. If you use the default settings, pass just to null.
	 * @param listener
     *              Indicates result of operation via interface
	 *
	 * @if eng
	 * <b>%Example:</b>
	 * @code
	 * @else
	 * <b>예:</b>
	 * @code
	 * @endif
	 HiveIAPAPI hiveIAP = HiveIAPAPI.getInstance(this);

		hiveIAP.initialize(new OnMarketListener() {
			@Override
			public void onMarketListener(HiveIAPResult result, int... marketID) {
				if (result.isSuccess()) {
					shopInfo(user, LOCATION_CODE, "WORLD_NAME", null, new OnShopInfoListener() {
						public void onShopInfoListener(HiveIAPResult result, Shop shopInfo, int market) {
							if (result.isSuccess()) {
								// Success
							} else {
								// Fail
							}
						}
					});
			}
		};
	 * @endcode
	 */
	@Override
	public void shopInfo(final HiveIAPUser user, final String locationCode, final String worldName, final String gameLanguage, final OnShopInfoListener listener) {
		logger.v("[HiveIAP] shopInfo HiveIAPUser: " + user + ", locationCode: " + locationCode + ", worldName: " + worldName + ", gameLanguage: " + gameLanguage);
		// In this method, results produced here are posted to the main thread; results from the
		// markets come through them directly.
		final Handler handler = new Handler(Looper.getMainLooper());
		
		final HiveIAPResult checkParamResult = checkParams("shopInfo", user, listener);
		
		if (checkParamResult.isFailure()) {
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onShopInfoListener(checkParamResult, null, 0);
					}
				});
			}
		} else if (TextUtils.isEmpty(locationCode)) {
			logger.e("[HiveIAP] shopInfo locationCode is empty");
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onShopInfoListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] shopInfo need locationCode"), null, 0);
				}
			});
		} else {
			// 인자 임시 저장
			HiveIAP.gameWorld = worldName;
			HiveIAP.gameLanguage = gameLanguage;
			
			OnMarketListener shopInfoMarketListener = null;
			
			// Without a chosen market, showPayment is run first to get one, and shopInfo then
			// continues on the market it selected.
			if (selectedMarket == 0) {
				logger.v("[HiveIAP] no selected market");
				shopInfoMarketListener = new OnMarketListener() {
					@Override
					public void onMarketListener(final HiveIAPResult result, int... selectedMarketId) {
						if (result.isSuccess()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Reads selectedMarket when the post runs, after the
									// showPayment result listener has stored the choice.
									markets.get(selectedMarket).shopInfo(user, locationCode, worldName, gameLanguage, listener);
								}
							});
						} else {
							logger.e("[HiveIAP] shopInfo showPayment failed");
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onShopInfoListener(result, null, 0);
								}
							});
						}
					}
				};
				
				// Passes the language just stored in the static field, which is the gameLanguage
				// argument.
				showPayment(HiveIAP.gameLanguage, shopInfoMarketListener);
			} else {
				markets.get(selectedMarket).shopInfo(user, locationCode, worldName, gameLanguage, listener);
			}
		}
	}
	/**
	 * Display the charging page.
	 * 사용자의 정보가 필요한 Shop info와 Charge page호출, 사업자 동의 창 등
	 *
	 * @param user
	 *              If successful the login operation, pass the valid user object
	 * @param gameLanguage
	 *              Field to input the language. If you use the default settings, pass just to null.
	 * @param listener
	 *              Indicates result of operation via interface
	 *
	 * @if eng
	 * <b>%Example:</b>
	 * @code
	 * @else
	 * <b>예:</b>
	 * @code
	 * @endif
	 HiveIAPAPI hiveIAP = HiveIAPAPI.getInstance(this);
		hiveIAP.showCharge(user, null, new HiveIAPAPI.OnBalanceListener() {
			@Override
			public void onBalanceListener(HiveIAPResult result, int cash) {// Cash 충천 완료 Return

			}
		});
	 * @endcode
	 */
	@Override
	public void showCharge(final HiveIAPUser user, final String gameLanguage, final OnBalanceListener listener) {
		logger.v("[HiveIAP] showCharge HiveIAPUser: " + user);
		HiveIAPResult result = checkParams("showCharge", user, listener);
		
		if (result.isFailure()) {
			if (listener != null) {
				listener.onBalanceListener(result, 0);
			}
		} else if (selectedMarket == 0) {
			logger.w("[HiveIAP] showCharge no selected market");
			listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
		} else {
			// 인자 임시 저장
			HiveIAP.gameLanguage = gameLanguage;
			
			markets.get(selectedMarket).showCharge(user, HiveIAP.gameLanguage, listener);
		}
	}

	/**
	 * Display the purchase page.
	 * 사용자의 정보가 필요한 Shop info와 Charge page호출, 사업자 동의 창 등
	 *
	 * @param gameLanguage
     *              Field to input the language. If you use the default settings, pass just to null.
	 * @param listener
     *              Indicates result of operation via interface
	 *
     * @if eng
     * <b>%Example:</b>
     * @code
     * @else
     * <b>예:</b>
     * @code
     * @endif
		HiveIAPAPI hiveIAP = HiveIAPAPI.getInstance(this);
		 	hiveIAP.showPayment(gameLanguage, new OnMarketListener() {
				public void onMarketListener(HiveIAPResult result, int... marketID){// Market Selec 완료 Return
				}
			});
     * @endcode
     */
	@Override
	public void showPayment(String gameLanguage, final OnMarketListener listener) {
		logger.v("[HiveIAP] showPayment");
		// Local copy so the anonymous listener below can capture it.
		final Context context = this.context;
		
		if (listener == null) {
			logger.e("[HiveIAP] showPayment listener is null");
		} else if(!isInitialized()) {
			logger.e("[HiveIAP] showPayment need initialize");
			// The market id 0 here means no market.
			listener.onMarketListener(new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] showPayment need initialize"), 0);
		} else if (selectedMarket == 0 || !TextUtils.isEmpty(marketSelectUrl)) {
			// 인자 임시 저장
			HiveIAP.gameLanguage = gameLanguage;

			String language = ModuleManager.getDatas(context).getLanguage();
			
			JSONObject bodyData = new JSONObject();
			try {
				// Null or empty values are sent as empty strings, so both keys are always present.
				bodyData.put("game_language", TextUtils.isEmpty(HiveIAP.gameLanguage) ? "" : HiveIAP.gameLanguage);
				bodyData.put("language", TextUtils.isEmpty(language) ? "" : language);
			} catch (JSONException e) {
				logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
			}

			final Handler handler = new Handler(Looper.getMainLooper());
			
			// The Intent below carries only strings, so the result listener is kept in this field.
			internalOnShowPaymentListener = new OnMarketListener() {
				@Override
				public void onMarketListener(final HiveIAPResult result, final int... selectedMarketId) {
					logger.i("[HiveIAP] showPayment internal onMarketListener: " + result);
					
					if (result.isSuccess()) {
						// On success the choice is saved under "selected_market", where initialize
						// reads it back on the next start.
						selectedMarket =  selectedMarketId[0];
						HiveIAPProperties.getInstance(context).setProperty("selected_market", String.valueOf(selectedMarket));
						HiveIAPProperties.getInstance(context).storeProperties();
						logger.i("[HiveIAP] showPayment selectedMarket: " + selectedMarket);
					}
					
					if (isPause) {
						// deliver the result once the app is resumed
						showPaymentHandler = new ShowPaymentHandler() {
							@Override
							public void handleMessage(Message msg) {
								// Matches the sendEmptyMessage(0) in resume.
								if (msg.what == 0) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											listener.onMarketListener(result, selectedMarketId);
										}
									});
									// Cleared so a later resume does not deliver the same result
									// again.
									showPaymentHandler = null;
								}
								
								super.handleMessage(msg);
							}
						};
					} else {
						// Only a success changes the selected market and the saved choice.
						if (result.isSuccess()) {
							selectedMarket =  selectedMarketId[0];
							HiveIAPProperties.getInstance(context).setProperty("selected_market", String.valueOf(selectedMarket));
							HiveIAPProperties.getInstance(context).storeProperties();
						}
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onMarketListener(result, selectedMarketId);
							}
						});
					}
				}
			};

			Intent intent = new Intent(context, HiveIAPActivity.class);
			// Needed because context is the application context, not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(PAYMENT_ACTION.getValue());
			intent.putExtra("market_select_url", marketSelectUrl);
			intent.putExtra("market_select_body_data", bodyData.toString());
			context.startActivity(intent);
		} else {
			logger.i("[HiveIAP] showPayment auto selected: " + selectedMarket);
			listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), selectedMarket);
		}
	}
	
	/**
	 * Empty subclass so the showPaymentHandler field has its own named type.
	 */
	static class ShowPaymentHandler extends Handler {}
}
