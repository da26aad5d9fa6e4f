/*
 * Connects the module's market API to the store's in-app billing through PlayStoreHelper, as a
 * single shared instance. initialize creates the helper, registers a receiver for purchase-updated
 * broadcasts, runs billing setup and then an inventory query that fills playStoreProducts;
 * purchase looks products up in that array, so it only finds a product after initialize has
 * succeeded. purchase launches HiveIAPActivity and builds the listener returned by
 * getOnPurchaseFinishedListener, whose result reaches finishPurchaseTransaction; that method
 * reports the receipt to the server and then consumes the purchase. restore re-sends every owned
 * purchase to the server and consumes the ones it accepts. isPurchasing stops a purchase from
 * starting while another purchase or a restore runs, and isPause holds broadcasts and purchase
 * results back until resume.
 */
package com.daldavel.module.hiveiap.google;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.BaseMarketAPI;
import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPActivity;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPNetwork;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Market;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * context, market, shop and isInitialized are not declared here, so they come from BaseMarketAPI,
 * as do internalBadge and internalShopInfo. Most results go to the caller's listener through a
 * Handler on the main looper, while the early argument checks answer synchronously on the caller's
 * thread.
 */
public class PlayStore extends BaseMarketAPI {
    protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");

    /**
     * Created lazily by getInstance(Context, Market). Once it exists, the Context and Market of
     * later calls are ignored, so the market passed on the first call stays in use for the whole
     * process.
     */
    private static PlayStore mPlayStore = null;

    protected static final String JSONTOKEN_UID = "uid";
    protected static final String JSONTOKEN_VID = "vid";
    protected static final String JSONTOKEN_PID = "pid";
    protected static final String JSONTOKEN_MARKET_CURRENCY = "market_currency";
    protected static final String JSONTOKEN_MARKET_PRICE = "market_price";
    protected static final String JSONTOKEN_GAME_CURRENCY = "game_currency";
    protected static final String JSONTOKEN_GAME_PRICE = "game_price";

    /**
     * Each slot holds the product for the pid at the same index of market.getMarketPidList(). The
     * array is null until the inventory query in initialize succeeds. A pid that the store
     * returned no details for still gets a slot, built from the pid string alone.
     */
    PlayStoreProduct playStoreProducts[];

    /**
     * Created in initialize, disposed and set to null in destroy. Callbacks posted to the main
     * looper read this field when they run, not when they were posted, so they see null if destroy
     * ran in between.
     */
    PlayStoreHelper mHelper = null;
    /**
     * Registered on the main looper in initialize and unregistered there in destroy.
     */
    PlayStoreBroadcastReceiver mBroadcastReceiver = null;

    /**
     * Set by pause and cleared by resume. While it is true, the purchase-updated broadcast is only
     * saved, and the purchase result is parked in purchaseHandler instead of being finished at
     * once.
     */
    boolean isPause = false;
    /**
     * Single-flight flag shared by purchase and restore. It is set when one of them starts and
     * cleared on each of their terminal paths, just before the listener result is posted.
     */
    boolean isPurchasing = false;
    /**
     * Holds a purchase result that arrived while paused. resume sends it message 0, which runs
     * finishPurchaseTransaction; the handler then sets this field back to null.
     */
    PurchaseHandler purchaseHandler = null;
    /**
     * Replaced by each purchase call with a listener bound to that call's user, pid and caller
     * listener. It is null until the first purchase.
     */
    OnPlayStorePurchaseFinishedListener internalOnPlayStorePurchaseFinishedListener = null;
    /**
     * Set together with savedPurchaseUpdatedIntent when a broadcast arrives. Both stay set only
     * while paused; resume forwards the saved intent and clears both.
     */
    boolean isPurchaseUpdated = false;
    Intent savedPurchaseUpdatedIntent = null;

    /**
     * Keeps the application context instead of the one passed in, so the long-lived singleton does
     * not hold on to an Activity that may be passed as the context.
     */
    private PlayStore(Context context, Market market) {
        logger.v("[HiveIAP] create PlayStore");

        this.context = context.getApplicationContext();
        this.market = market;
    }

    /**
     * Returns the existing instance without creating one, so it returns null if the public
     * getInstance has not run yet.
     */
    protected static PlayStore getInstance() {
        logger.v("[HiveIAP] PlayStore getProtectedInstance");

        return mPlayStore;
    }

    /**
     * Not synchronized. Arguments are used only when the instance is first built; for example, a
     * second call with a different Market still returns the instance built around the first
     * Market.
     */
    public static PlayStore getInstance(Context context, Market market) {
        logger.v("[HiveIAP] PlayStore getInstance");

        if (mPlayStore == null) {
            mPlayStore = new PlayStore(context, market);
        }
        return mPlayStore;
    }

    @Override
    public void badge(final HiveIAPUser user, final String locationCode, final String gameWorld, final String gameLanguage,
                      final HiveIAPInterface.OnBadgeListener listener) {
        logger.v("[HiveIAP] PlayStore badge");
        // Badge lookup does not depend on the store, so it goes to the shared BaseMarketAPI
        // implementation under the "PlayStore" label.
        internalBadge(logger, "PlayStore", user, locationCode, gameWorld, gameLanguage, listener);
    }

    @Override
    public void balance(HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
        logger.v("[HiveIAP] PlayStore balance");
        logger.w("[HiveIAP] PlayStore balance not supported api");

        // Not supported for this market. The listener is called at once on the caller's thread
        // with HIVEIAP_NOT_SUPPORTED and a balance of 0.
        HiveIAPResult result = new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED,
                                                 "[HiveIAP] PlayStore balance not supported api");
        listener.onBalanceListener(result, 0);
    }

    @Override
    public void destroy() {
        // Clears both state flags first, so a check run after destroy starts sees this instance as
        // uninitialized and not purchasing.
        logger.v("[HiveIAP] PlayStore destroy");
        isInitialized = false;
        isPurchasing = false;

        if (mBroadcastReceiver != null) {
            // Unregistering is posted to the main looper, where initialize registered the
            // receiver. The helper is disposed below before this post runs, and the finally block
            // clears the field even when unregisterReceiver throws.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        context.unregisterReceiver(mBroadcastReceiver);
                    } catch (Exception e) {
                        logger.w("[HiveIAP] PlayStore destroy unregisterReceiver error: " + e.toString());
                    } finally {
                        mBroadcastReceiver = null;
                    }
                }
            });
        }

        // Dispose and null the helper, so a setup callback that arrives later finds mHelper null
        // and reports failure instead of querying inventory.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;

        // The base class is shut down last, after this class has released its own receiver and
        // helper.
        super.destroy();
    }

    public PlayStoreHelper getGooglePlayHelper() {
        // Returns the helper that initialize created, or null before initialize and after destroy.
        return mHelper;
    }

    public OnPlayStorePurchaseFinishedListener getOnPurchaseFinishedListener() {
        // Gives access to the listener built by the latest purchase call, so the outcome of that
        // flow can be reported back into finishPurchaseTransaction. Returns null before any
        // purchase.
        return internalOnPlayStorePurchaseFinishedListener;
    }

    @Override
    public void initialize(final HiveIAPInterface.OnMarketListener listener) {
        // Flow: check the pid list, then post to the main looper to register the receiver and
        // start setup. When setup finishes, either query inventory (if not yet initialized) or
        // report success again. The caller's listener is only called from these callbacks, except
        // for the empty-pid check, which answers at once.
        logger.v("[HiveIAP] PlayStore initialize");

        // The helper is created before the pid check, so the early-failure path below also leaves
        // a new helper in mHelper.
        mHelper = new PlayStoreHelper(context);

        // A null market or an empty pid list fails at once with HIVEIAP_BAD_RESPONSE; no receiver
        // is registered and setup is not started.
        if (market == null || market.getMarketPidList().length <= 0) {
            logger.e("[HiveIAP] PlayStore pids is nothing.");
            isInitialized = false;

            HiveIAPResult result = new HiveIAPResult(HiveIAP.HIVEIAP_BAD_RESPONSE,
                                                     "[HiveIAP] PlayStore pids is nothing");
            listener.onMarketListener(result, HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
            return;
        } else {
            // The pids are only logged here; they are used in the setup callback when the
            // inventory query is built.
            for (String pid: market.getMarketPidList()) {
                logger.i("[HiveIAP] PlayStore pid : " + pid);
            }
        }

        // Called by the helper when the inventory query ends. This is the only place that fills
        // playStoreProducts and the only place, besides the "skip" path, that sets isInitialized
        // to true.
        final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForItemListListener
                = new PlayStoreHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory) {
                logger.i("[HiveIAP] PlayStore Query inventory for Itemlist finished.");

                // A failed query leaves playStoreProducts as it was and reports
                // HIVEIAP_RESULT_FAIL.
                if (result.isFailure()) {
                    logger.w("[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
                    isInitialized = false;

                    HiveIAPResult hiveIabResult
                            = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                                "[HiveIAP] PlayStore Inventory Error : Failed to query inventory: " + result);
                    listener.onMarketListener(hiveIabResult, HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                    return;
                } else {
                    logger.i("[HiveIAP] PlayStore Query inventory was successful.");
                }

                if (market.getMarketPidList() != null) {
                    try {
                        // Example: pids ["a","b"] with store details only for "a" gives [product
                        // from a's SkuDetails, product built from the string "b"], in pid order,
                        // so an index into the pid list is also an index into this array.
                        playStoreProducts = new PlayStoreProduct[market.getMarketPidList().length];
                        for (int i = 0; i < market.getMarketPidList().length; i++) {
                            if (inventory.hasDetails(market.getMarketPidList()[i])) {
                                final SkuDetails skuDetails = inventory.getSkuDetails(market.getMarketPidList()[i]);
                                playStoreProducts[i] = new PlayStoreProduct(skuDetails);
                            } else {
                                playStoreProducts[i] = new PlayStoreProduct(market.getMarketPidList()[i]);
                            }
                            logger.i("[HiveIAP] PlayStore playStoreProducts[" + i + "]: "
                                                             + playStoreProducts[i].toString());
                        }

                        logger.d("[HiveIAP] PlayStore Query inventory was successful. HIVEIAP_RESULT_OK");
                        // Success is reported only after every slot has been filled.
                        isInitialized = true;
                        listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK,
                                                                    "[HiveIAP] PlayStore success"),
                                                                    HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                        return;
                    } catch (Exception e) {
                        logger.w("[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                        isInitialized = false;
                        HiveIAPResult hiveIabResult
                                = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                                    "[HiveIAP] PlayStore Inventory Error, itemListData Exception: " + e.toString());
                        listener.onMarketListener(hiveIabResult, HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                    }
                } else {
                    logger.w("[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                    isInitialized = false;
                    HiveIAPResult hiveIabResult
                            = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                                "[HiveIAP] PlayStore Inventory Error, itemListData is nothing");
                    listener.onMarketListener(hiveIabResult, HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                }
            }
        };

        logger.i("[HiveIAP] PlayStore starting setup");
        // The receiver registration and startSetup run on the main looper, so initialize returns
        // before any of them, and the listener hears back later.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // BroadcastReceiver 생성
                mBroadcastReceiver = new PlayStoreBroadcastReceiver(new PlayStoreBroadcastReceiver.GooglePlayBroadcastListener() {
                    @Override
                    public void receivedBroadcast(Context context, Intent intent) {
                        // The intent is always saved first. If the app is not paused it goes
                        // straight to the listener registered with HiveIAP and the saved state is
                        // cleared; if paused, it waits for resume to forward it.
                        logger.i("[HiveIAP] PlayStore receivedBroadcast: "
                                                          + intent.toString());
                        isPurchaseUpdated = true;
                        savedPurchaseUpdatedIntent = intent;
                        if (!isPause) {
                            logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : "
                                                              + savedPurchaseUpdatedIntent.toString());
                            PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener
                                = HiveIAP.getGooglePlayBroadcastListener();
                            if (listener != null) {
                                listener.receivedBroadcast(context, savedPurchaseUpdatedIntent);
                            }
                            isPurchaseUpdated = false;
                            savedPurchaseUpdatedIntent = null;
                        }
                    }
                });
                // Only broadcasts with this billing purchases-updated action reach the receiver.
                IntentFilter intentFilter
                    = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                context.registerReceiver(mBroadcastReceiver, intentFilter);

                try {
                    // If startSetup throws, the result is HIVEIAP_NOT_SUPPORTED. The receiver
                    // registered just above stays registered until destroy.
                    mHelper.startSetup(new PlayStoreHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(PlayStoreResult result) {
                            logger.i("[HiveIAP] PlayStore setup finished");

                            // Setup failure ends initialize with HIVEIAP_RESULT_FAIL, and no
                            // inventory query runs.
                            if (!result.isSuccess()) {
                                logger.w("[HiveIAP] PlayStore Setting Error : Problem setting up in-app billing: "
                                                                  + result);
                                isInitialized = false;
                                listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                                                            "[HiveIAP] PlayStore Start Setup Error"),
                                                          HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                                return;
                            }

                            // mHelper is null here when destroy ran between startSetup and this
                            // callback.
                            if (mHelper == null) {
                                logger.i("[HiveIAP] PlayStore helper been disposed.");
                                isInitialized = false;
                                HiveIAPResult hiveIabResult
                                        = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                                            "[HiveIAP] PlayStore helper been disposed");
                                listener.onMarketListener(hiveIabResult, HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                                return;
                            }

                            // A true isInitialized means an earlier initialize already filled
                            // playStoreProducts. Then the query is skipped and success is reported
                            // with the "(skip)" message, keeping the existing products.
                            if (isInitialized == false) {
                                // The pid array is copied into a list for the queryInventoryAsync
                                // overload that takes the pids to look up.
                                ArrayList<String> marketPidList = new ArrayList<String>();
                                if (market.getMarketPidList() != null) {
                                    for ( String p: market.getMarketPidList()) {
                                        marketPidList.add(p);
                                    }
                                    mHelper.queryInventoryAsync(true, marketPidList, mGotInventoryForItemListListener);
                                } else {
                                    // With no pid list, the overload without pids is used; the
                                    // inventory listener then reports "itemListData is nothing"
                                    // because it checks the same null list.
                                    mHelper.queryInventoryAsync(mGotInventoryForItemListListener);
                                }

                                logger.i("[HiveIAP] PlayStore Setup successful. Querying inventory.");
                            } else {
                                logger.i("[HiveIAP] PlayStore was isInitialized, skip.");
                                isInitialized = true;
                                listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_OK,
                                                                            "[HiveIAP] PlayStore success (skip)"),
                                                          HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                            }
                        }
                    });
                } catch (Exception e) {
                    logger.w("[HiveIAP] PlayStore Setting Error : " + e.toString());
                    isInitialized = false;
                    listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED,
                                                                "PlayStore Start Setup Error: Billing service unavailable on device."),
                                                                HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE);
                }
            }
        });
    }

    @Override
    public void pause() {
        logger.v("[HiveIAP] PlayStore pause");

        // While paused, broadcasts and purchase results are held; see receivedBroadcast and the
        // purchase-finished listener.
        isPause = true;
        super.pause();
    }

    @Override
    public synchronized void purchase(final HiveIAPUser user, final String pid,
                                      final HiveIAPInterface.OnPurchaseListener listener) {
        logger.v("[HiveIAP] PlayStore purchase");
        // Captured so that every result of this purchase, including those from
        // finishPurchaseTransaction, is delivered on the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Without shop data the game pid cannot be matched to a market pid, so the call fails
        // synchronously with a null product.
        if (shop == null) {
            logger.w("[HiveIAP] PlayStore purchase error: need shop info");

            HiveIAPResult hiveIapResult
                = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                    "[HiveIAP] PlayStore purchase error: need shop info");
            listener.onPurchaseListener(hiveIapResult, null);
        } else if (isPurchasing) {
            // Another purchase or a restore is in progress; this call fails without changing any
            // state.
            logger.e("[HiveIAP] PlayStore purchase error: now Purchasing!");

            HiveIAPResult hiveIapResult
                    = new HiveIAPResult(HiveIAP.HIVEIAP_RESULT_FAIL,
                                        "[HiveIAP] PlayStore purchase error: now Purchasing!");
            listener.onPurchaseListener(hiveIapResult, null);
        } else {
            Product mSelectProduct = null;
            // Two lookups follow: game pid to shop Product, then that Product's market pid to the
            // PlayStoreProduct from initialize. TextUtils.equals gives true when both values are
            // null.
            for (Product item: shop.getProductList()) {
                if (TextUtils.equals(pid, item.getPid())) {
                    mSelectProduct = item;
                    break;
                }
            }

            String marketPid = null;
            PlayStoreProduct playStoreProduct = null;
            if (mSelectProduct != null) {
                marketPid = mSelectProduct.getMarketPid();
                logger.i("[HiveIAP] PlayStore purchase marketPid: " + marketPid);

                for (PlayStoreProduct playStoreItem: playStoreProducts) {
                    if (TextUtils.equals(marketPid, playStoreItem.getProductId())) {
                        playStoreProduct = playStoreItem;
                        break;
                    }
                }
            }

            // Any lookup that failed gives HIVEIAP_INVALID_ARGUMENT. isPurchasing has not been set
            // yet, so the caller can retry at once.
            if (TextUtils.isEmpty(marketPid) || mSelectProduct == null || playStoreProduct == null) {
                logger.w("[HiveIAP] PlayStore purchase error: need shop info for market pid: " + marketPid);

                HiveIAPResult hiveIabResult
                    = new HiveIAPResult(HiveIAP.HIVEIAP_INVALID_ARGUMENT,
                                        "[HiveIAP] PlayStore purchase error: need shop info for market pid");
                listener.onPurchaseListener(hiveIabResult, null);
            } else {
                logger.i("[HiveIAP] PlayStore Purchasing");
                // From here on the flag stays true until finishPurchaseTransaction delivers a
                // result, or until resume finds no parked result and clears it.
                isPurchasing = true;

                /**
                 * 결제 흐름에서 사용될 리스너
                  */
                internalOnPlayStorePurchaseFinishedListener = new OnPlayStorePurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinishedListener(final HiveIAPResult result,
                                                           final String pid, final String marketPid,
                                                           final Purchase purchase) {
                        // If the result arrives while paused, finishing is parked in a
                        // PurchaseHandler until resume sends it message 0. Otherwise
                        // finishPurchaseTransaction is posted to the main looper at once. Both
                        // paths use the same handler so the caller's listener runs on the main
                        // thread.
                        if (isPause) {
                            purchaseHandler = new PurchaseHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        // Only message 0 runs the parked completion; resume sends
                                        // exactly that message.
                                        case 0:
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finishPurchaseTransaction(  result,
                                                                                user,
                                                                                pid,
                                                                                marketPid,
                                                                                purchase,
                                                                                listener);
                                                }
                                            });
                                            // Cleared so a later resume does not replay this
                                            // transaction.
                                            purchaseHandler = null;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Passing the message on to Handler.handleMessage after the
                                    // switch keeps the base Handler's handling for every message.
                                    super.handleMessage(msg);
                                }
                            };
                        } else {
                            // Not paused: finish the transaction at once, on the main looper.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finishPurchaseTransaction(  result,
                                                                user,
                                                                pid,
                                                                marketPid,
                                                                purchase,
                                                                listener);
                                }
                            });
                        }
                    };
                };

                /**
                 * developer payload 구성
                  */
                JSONObject developer_payload = new JSONObject();
                try {
                    // Example: pid "p1" and a user with empty vid and uid "u1" give
                    // {"pid":"p1","vid":null,"uid":"u1",...}, where empty ids become JSON null
                    // instead of "". Both the market price and the game price are carried so the
                    // server can compare them.
                    developer_payload.put(JSONTOKEN_PID, pid);
                    developer_payload.put(JSONTOKEN_VID, TextUtils.isEmpty(user.getVid()) ? JSONObject.NULL : user.getVid());
                    developer_payload.put(JSONTOKEN_UID, TextUtils.isEmpty(user.getUid()) ? JSONObject.NULL : user.getUid());
                    developer_payload.put(JSONTOKEN_MARKET_CURRENCY, playStoreProduct.getPriceCurrencyCode());
                    developer_payload.put(JSONTOKEN_MARKET_PRICE, playStoreProduct.getPriceAmountMicros());
                    developer_payload.put(JSONTOKEN_GAME_CURRENCY, mSelectProduct.getCurrency());
                    developer_payload.put(JSONTOKEN_GAME_PRICE, mSelectProduct.getPrice());
                } catch (Exception e) {
                    logger.w("[HiveIAP] PlayStore developer payload exception: " + e.toString());
                }
                logger.i("[HiveIAP] PlayStore developer payload "
                                                 + developer_payload.toString());

                // FLAG_ACTIVITY_NEW_TASK is required because context is the application context,
                // not an Activity. The activity gets the game pid, the market pid and the payload
                // as a JSON string under these extra keys.
                Intent intent = new Intent(context, HiveIAPActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Constants.Action.ACTIVITY_ACTION_NAME.PLAYSTORE_ACTION.getValue());
                intent.putExtra("hiveiap_pid", pid);
                intent.putExtra("hiveiap_marketPid", marketPid);
                intent.putExtra("hiveiap_developer_payload", developer_payload.toString());
                context.startActivity(intent);

            }
        }
    }

    @Override
    public void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
        logger.v("[HiveIAP] PlayStore restore");
        final Handler handler = new Handler(Looper.getMainLooper());

        // A purchase or restore is in progress; fails with code -1000 and a null list,
        // synchronously on the caller's thread.
        if (isPurchasing) {
            logger.e("[HiveIAP] PlayStore restore error: now Purchasing!");

            HiveIAPResult hiveIapResult
                = new HiveIAPResult(-1000,
                                    "[HiveIAP] PlayStore restore error: now Purchasing!");
            listener.onRestoreListener(hiveIapResult, null);
        } else {
            isPurchasing = true;

            // Called once consumption of all server-accepted purchases ends; results holds one
            // entry per consumed purchase.
            final PlayStoreHelper.OnConsumeMultiFinishedListener
                mConsumeMultiFinishedListener = new PlayStoreHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(   List<Purchase> purchases,
                                                      List<PlayStoreResult> results) {
                    logger.d("[HiveIAP] PlayStore Multi Consumption finished. Purchases: "
                                              + purchases + ", results: " + results);
                    logger.i("[HiveIAP] PlayStore Restore End consumption flow.");

                    // The stored transaction markers are reset even when some consumptions failed,
                    // because the server already accepted these purchases.
                    HiveIAPProperties.getInstance(context).loadProperties();
                    HiveIAPProperties.getInstance(context)
                                            .setProperty("purchase_transaction",
                                                    "purchase_transaction_none");
                    HiveIAPProperties.getInstance(context)
                                            .setProperty("purchase_transaction_game_pid",
                                                    "");
                    HiveIAPProperties.getInstance(context).storeProperties();

                    final List<MarketProduct> productList = new ArrayList<MarketProduct>();
                    // results is index-aligned with purchases. The loop stops at the first failed
                    // consumption, so purchases after it are not returned even if they were
                    // consumed. Without a product array (the inventory query of initialize
                    // failed), nothing is returned.
                    for (int i = 0; playStoreProducts != null && i < purchases.size(); i++) {
                        if (!results.get(i).isFailure()) {
                            for (PlayStoreProduct item: playStoreProducts) {
                                // Purchases match products by SKU against the market pid. The
                                // receipt is written onto the shared array entry, so it stays on
                                // that PlayStoreProduct after restore returns.
                                if (TextUtils.equals(purchases.get(i).getSku(), item.getMarketPid())) {
                                    item.setReceipt(purchases.get(i).getOriginalJson());
                                    productList.add(item);
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    }

                    // The posted result is code 0 with the matched products. Its count can be
                    // lower than the logged purchases.size(); for example, with 3 purchases where
                    // the second failed to consume, the log says 3 and the list holds 1.
                    isPurchasing = false;
                    logger.i("[HiveIAP] PlayStore restore success: " + purchases.size());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRestoreListener(
                                new HiveIAPResult(0, "[HiveIAP] PlayStore restore success: " + productList.size()),
                                        productList.toArray(new MarketProduct[productList.size()]));
                        }
                    });
                }
            };

            // Handles the owned-purchase query that restore posts to the main looper at the end.
            final PlayStoreHelper.QueryInventoryFinishedListener mGotInventoryForRestoreListener
                    = new PlayStoreHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory) {
                    logger.d("[HiveIAP] PlayStore Query inventory for Restore finished.");

                    // A failed query reports code -1009, with the helper's response code and
                    // result text in the message.
                    if (result.isFailure()) {
                        logger.w("[HiveIAP] PlayStore Restore Inventory Error : Failed to query inventory: "
                                + result);
                        isPurchasing = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRestoreListener(
                                        new HiveIAPResult(-1009
                                                , "[HiveIAP] PlayStore inventory error. code-"
                                                + String.valueOf(result.getResponse()) + ", " + result.toString()), null);
                            }
                        });
                    } else {
                        logger.i("[HiveIAP] PlayStore Restore Query inventory was successful.");
                        try {
                            final List<Purchase> purchasedItemList = inventory.getAllPurchases();
                            // Nothing owned gives code 10 and a null list; no server call is made.
                            if (purchasedItemList == null || purchasedItemList.isEmpty()) {
                                logger.i("[HiveIAP] PlayStore restore not owned.");
                                isPurchasing = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRestoreListener(new HiveIAPResult(10
                                                , "[HiveIAP] PlayStore restore not owned"), null);
                                    }
                                });
                            } else {
                                logger.i("[HiveIAP] PlayStore Restore owned.");
                                // NOTE : Group Consumption
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Collects only the purchases the server accepted; only
                                        // these are consumed below.
                                        final List<Purchase> consumItemList = new ArrayList<Purchase>();
                                        for (Purchase item: purchasedItemList) {
                                            /**
                                             * googleplay 재등록
                                              */
                                            final JSONObject receipt = new JSONObject();
                                            final JSONObject purchase_data = new JSONObject();

                                            try {
                                                purchase_data.put("purchase_data", item.getOriginalJson());
                                                purchase_data.put("signature", item.getSignature());

                                                receipt.put("receipt", purchase_data);
                                                receipt.put("pid", item.getPid());

                                                final HiveIAPNetwork.Response response = HiveIAPNetwork.synchronizedRequestNetworkTask(
                                                        context,
                                                        Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE,
                                                        user,
                                                        receipt);

                                                logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask REQUEST_PURCHASE: "
                                                                + response);

                                                // A null response skips the purchase. It is not
                                                // consumed, so it is still owned and is sent again
                                                // on the next restore.
                                                if (response == null) {
                                                    logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response null");
                                                    continue;
                                                }

                                                // Only accepted purchases are consumed; a rejected
                                                // or failed one stays owned for a later restore.
                                                if (response.isSuccess()) {
                                                    logger.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response success");
                                                    consumItemList.add(item);
                                                } else {
                                                    logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response: "
                                                            + response.mResult);
                                                }

                                            } catch (Exception e) {
                                                logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: "
                                                                + e.toString());
                                            }
                                        }

                                        // If no purchase was accepted the restore fails with code
                                        // -1009 and a null list.
                                        if (consumItemList.isEmpty() || consumItemList.size() <= 0) {
                                            logger.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response failed");
                                            isPurchasing = false;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    listener.onRestoreListener(new HiveIAPResult(-1009
                                                            , "[HiveIAP] PlayStore restore synchronizedRequestNetworkTask response failed"), null);
                                                }
                                            });
                                        } else {
                                            // Consumption goes back to the main looper, where the
                                            // helper's other calls in this class are made.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // NOTE : Group Consumption
                                                    logger.i("[HiveIAP] PlayStore Restore Starting Multi consumption.");
                                                    try {
                                                        // mHelper is read when this runs. If destroy has set
                                                        // it to null by then, the call throws and the catch
                                                        // reports code -1000.
                                                        mHelper.consumeAsync(consumItemList, mConsumeMultiFinishedListener);
                                                    } catch (Exception e) {
                                                        logger.w("[HiveIAP] PlayStore Restore consumeAsync Exception : "
                                                                         + e.toString());
                                                        isPurchasing = false;
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                listener.onRestoreListener(new HiveIAPResult(-1000
                                                                                                             , "[HiveIAP] PlayStore Restore consumeAsync Exception : "
                                                                                                                       + e.toString()), null);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }

                        } catch (Exception e) {
                            logger.w("[HiveIAP] PlayStore Restore Inventory Exception : Failed to query inventory: "
                                             + e.toString());
                            isPurchasing = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRestoreListener(new HiveIAPResult(-1000
                                            , "[HiveIAP] PlayStore restore inventory exception. " + e.toString()), null);
                                }
                            });
                        }
                    }
                }
            };

            // The inventory query is posted to the main looper; an exception thrown while starting
            // it ends the restore with code -1000.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryForRestoreListener);
                    } catch (Exception e) {
                        logger.w("[HiveIAP] PlayStore Restore queryInventoryAsync Exception : Failed to query inventory: "
                                         + e.toString());
                        isPurchasing = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRestoreListener(new HiveIAPResult(-1000
                                                           , "[HiveIAP] PlayStore restore queryInventoryAsync exception. " + e.toString()), null);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void resume() {
        // Order matters: isPause is cleared first, then the broadcast saved while paused is
        // forwarded, then a parked purchase result is finished.
        super.resume();
        logger.v("[HiveIAP] PlayStore resume");

        isPause = false;
        if (isPurchaseUpdated) {
            // A broadcast received while paused is forwarded once and then dropped, so it is not
            // delivered again on the next resume.
            logger.i("[HiveIAP] PlayStore savedPurchaseUpdatedIntent : "
                                     + savedPurchaseUpdatedIntent.toString());
            PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener
                    = HiveIAP.getGooglePlayBroadcastListener();
            if (listener != null) {
                listener.receivedBroadcast(context, savedPurchaseUpdatedIntent);
            }
            isPurchaseUpdated = false;
            savedPurchaseUpdatedIntent = null;
        }

        // Still purchasing after a resume: a parked result is finished by message 0. With no
        // parked result the flag is cleared; a result that comes later still goes through the
        // purchase-finished listener directly, since isPause is now false.
        if (isPurchasing) {
            logger.i("[HiveIAP] PlayStore isPurchasing, finish market transaction");

            if (purchaseHandler != null) {
                purchaseHandler.sendEmptyMessage(0);
            } else {
                logger.e("[HiveIAP] PlayStore purchaseHandler error");
                isPurchasing = false;
            }
        }
    }

    @Override
    public void shopInfo(final HiveIAPUser user, final String locationCode, final String worldName, final String gameLanguage,
                         final HiveIAPInterface.OnShopInfoListener listener) {
        logger.v("[HiveIAP] PlayStore shopInfo");
        // Passes playStoreProducts, which is null until initialize's inventory query succeeds.
        internalShopInfo(logger, "PlayStore", playStoreProducts, user, locationCode, worldName, gameLanguage, listener);
    }

    @Override
    public void showCharge(final HiveIAPUser user, final String gameLanguage,
                           final HiveIAPInterface.OnBalanceListener listener) {
        logger.v("[HiveIAP] PlayStore showCharge");
        logger.w("[HiveIAP] PlayStore showCharge not supported api");

        // Not supported for this market; the caller's listener gets HIVEIAP_NOT_SUPPORTED and 0 at
        // once on the caller's thread.
        HiveIAPResult result = new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED,
                                                 "[HiveIAP] PlayStore showCharge not supported api");
        listener.onBalanceListener(result, 0);
    }

    @Override
    public void showPayment(String gameLanguage, final HiveIAPInterface.OnMarketListener listener) {
        logger.v("[HiveIAP] PlayStore showPayment");
        logger.w("[HiveIAP] PlayStore showPayment not supported api");

        // Not supported; reported with market id 0, while the other callbacks use
        // MARKET_ID_GOOGLE_PLAYSTORE.
        HiveIAPResult result = new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED,
                                                 "[HiveIAP] PlayStore showPayment not supported api");
        listener.onMarketListener(result, 0);
    }


    /**
     * 마켓 결제(&영수증) 확인 후 모듈 결제 영수증 요청
     */
    private void finishPurchaseTransaction( final HiveIAPResult purchaseResult,
                                            final HiveIAPUser user,
                                            final String pid,
                                            final String marketPid,
                                            final Purchase purchase,
                                            final HiveIAPInterface.OnPurchaseListener listener) {
        // Three outcomes. A store failure is sent to the server as a log and passed on unchanged.
        // A store success is sent to the server, then consumed, then reported with its product. A
        // JSON error gives code -1011. The tail block below delivers the first and last outcomes.
        logger.d("[HiveIAP] PlayStore finish purchase transaction: " + purchaseResult);

        final Handler handler = new Handler(Looper.getMainLooper());
        HiveIAPResult hiveIapResult = null;
        if (purchaseResult.isFailure()) {

            // The store's failure result is handed to the caller unchanged; the server request
            // below only records it, and its response is only logged.
            hiveIapResult = purchaseResult;
            try {
                JSONObject developer_payload = new JSONObject();
                // The failure record has a JSON null receipt and the store's failure message, sent
                // with the same REQUEST_PURCHASE API as a success.
                developer_payload.put("receipt", JSONObject.NULL);
                developer_payload.put("pid", pid);
                developer_payload.put("market_pid", marketPid);
                developer_payload.put("market_purchase_status", 0); // (0-fail, 1-ok)
                developer_payload.put("market_fail_msg", purchaseResult.getResultMsg());

                HiveIAPNetwork.requestNetworkTask(  context,
                        Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE,
                        user,
                        developer_payload,
                        new HiveIAPNetwork.OnRequestNetworkTaskListener() {
                            @Override
                            public void onRequestNetworkTaskListener (
                                    Constants.Network.Gateway.REQUEST_NETWORK_API api,
                                    HiveIAPNetwork.Response response) {
                                logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): "
                                                                  + response);
                            }
                        });
            } catch (JSONException e) {
                logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: "
                                                  + e.toString());
            }

        } else {

            // The success record carries the purchase's original JSON and signature. Its pid and
            // market pid come from the Purchase object, not from the pid and marketPid arguments.
            final JSONObject developer_payload = new JSONObject();

            try {
                final JSONObject purchase_data = new JSONObject();
                purchase_data.put("purchase_data", purchase.getOriginalJson());
                purchase_data.put("signature", purchase.getSignature());

                developer_payload.put("receipt", purchase_data);
                developer_payload.put("pid", purchase.getPid());
                developer_payload.put("market_pid", purchase.getSku());
                developer_payload.put("market_purchase_status", 1); // (0-fail, 1-ok)

                HiveIAPNetwork.requestNetworkTask(  context,
                    Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE,
                    user,
                    developer_payload,
                    new HiveIAPNetwork.OnRequestNetworkTaskListener() {
                        @Override
                        public void onRequestNetworkTaskListener (
                                Constants.Network.Gateway.REQUEST_NETWORK_API api,
                                HiveIAPNetwork.Response response) {
                            logger.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: "
                                                              + response);

                            HiveIAPResult hiveIapResult = null;
                            // No response from the server gives code -1011 and no consumption; the
                            // purchase stays unconsumed.
                            if (response == null) {
                                logger.w("[HiveIAP] PlayStore purchase onRequestNetworkTaskListener response null");

                                hiveIapResult
                                    = new HiveIAPResult(-1011,
                                                        "[HiveIAP] PlayStore purchase response error");
                            } else {

                                if (response.isSuccess()) {
                                    // Consumption happens only for a successful response of type
                                    // ResponsePurchase; any other successful response type gives
                                    // code -1011.
                                    if (response instanceof HiveIAPNetwork.ResponsePurchase) {
                                        HiveIAPNetwork.ResponsePurchase responseData = (HiveIAPNetwork.ResponsePurchase) response;
                                        logger.d("[HiveIAP] PlayStore purchase REQUEST_PURCHASE was successful. "
                                                                          + responseData.mResult);

                                        // The stored transaction markers are reset once the server
                                        // accepts the receipt, before consumption, so a later
                                        // consume failure does not bring them back.
                                        HiveIAPProperties.getInstance(context).loadProperties();
                                        HiveIAPProperties.getInstance(context)
                                                .setProperty("purchase_transaction",
                                                             "purchase_transaction_none");
                                        HiveIAPProperties.getInstance(context)
                                                .setProperty(
                                                        "purchase_transaction_game_pid",
                                                        "");
                                        HiveIAPProperties.getInstance(context).storeProperties();

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Consumption is posted to the main looper; its
                                                    // callback posts the final listener call back to the
                                                    // main looper too.
                                                    mHelper.consumeAsync(purchase, new PlayStoreHelper.OnConsumeFinishedListener() {
                                                        @Override
                                                        public void onConsumeFinished(Purchase purchase, final PlayStoreResult result) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    PlayStoreProduct mPurchaseProduct = null;
                                                                    HiveIAPResult hiveIapResult = null;
                                                                    if (result.isSuccess()) {
                                                                        logger.i("[HiveIAP] PlayStore purchase successful");
                                                                        hiveIapResult = new HiveIAPResult(0, "[HiveIAP] PlayStore purchase successful");

                                                                        // Receipt 획득 및 저장
                                                                        for (PlayStoreProduct item : playStoreProducts) {
                                                                            // The receipt is written onto the matching shared
                                                                            // product entry. If no entry matches, the result is
                                                                            // still code 0 but the product passed to the
                                                                            // listener is null.
                                                                            if (TextUtils.equals(purchase.getSku(),item.getMarketPid())) {
                                                                                mPurchaseProduct = item;
                                                                                mPurchaseProduct.setReceipt(purchase.getOriginalJson());
                                                                                break;
                                                                            }
                                                                        }

                                                                    } else {
                                                                        logger.w("[HiveIAP] PlayStore finish purchase transaction consume error");

                                                                        // The server has accepted the receipt but the
                                                                        // purchase stays owned, and the caller gets code
                                                                        // -1011 with no product.
                                                                        hiveIapResult = new HiveIAPResult(-1011,
                                                                                "[HiveIAP] PlayStore finish purchase transaction consume error");
                                                                    }

                                                                    isPurchasing = false;
                                                                    listener.onPurchaseListener(hiveIapResult, mPurchaseProduct);
                                                                }
                                                            });
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    logger.w("[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
                                                    // Covers a throw from consumeAsync, for example when
                                                    // mHelper has become null; the caller gets code
                                                    // -1011.
                                                    isPurchasing = false;

                                                    final HiveIAPResult hiveIapResult = new HiveIAPResult(-1011,
                                                            "[HiveIAP] PlayStore finish purchase transaction consume exception : " + e.toString());
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            listener.onPurchaseListener(hiveIapResult, null);
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                    } else {
                                        logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE ResponsePurchase instance error");
                                        hiveIapResult
                                            = new HiveIAPResult(-1011,
                                                                "[HiveIAP] PlayStore ResponsePurchase instance error");
                                    }

                                } else {
                                    // A server rejection is passed on as the server's own result
                                    // object.
                                    logger.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: " + response.mResult);
                                    hiveIapResult = response.mResult;
                                }
                            }

                            // This local result is left null only in the consume branch, whose
                            // callback delivers the result itself, so the listener is called once
                            // in each case.
                            if (hiveIapResult != null) {
                                isPurchasing = false;
                                final HiveIAPResult handlerResult = hiveIapResult;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onPurchaseListener(handlerResult, null);
                                    }
                                });
                            }
                        }
                    });
            } catch (JSONException e) {
                logger.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: "
                                               + e.toString());
                hiveIapResult
                    = new HiveIAPResult(-1011,
                                        "[HiveIAP] PlayStore purchase Error : " + e.toString());
            }
        }

        // Delivers the store-failure and JSON-error outcomes. On the success path the outer result
        // stays null, because the network callback handles that delivery.
        if (hiveIapResult != null) {
            isPurchasing = false;
            final HiveIAPResult handlerResult = hiveIapResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchaseListener(handlerResult, null);
                }
            });
        }
    }

    /**
     * The callback that a purchase flow reports its outcome to: pid is the game pid, marketPid the
     * store product id, and purchase is the store's purchase record, which the success path reads.
     */
    public interface OnPlayStorePurchaseFinishedListener {
        void onPurchaseFinishedListener(final HiveIAPResult result,
                                        final String pid,
                                        final String marketPid,
                                        final Purchase purchase);
    }

    /**
     * An empty Handler subclass. purchase creates it with the no-argument constructor inside the
     * purchase-finished callback, so its messages run on the looper of the thread that ran that
     * callback.
     */
    static class PurchaseHandler extends Handler {

    }
}
