/*
 * startSetup binds the billing service and checks in-app support; after that, the query, purchase
 * and consume calls use the bound service, and handleActivityResult delivers the purchase screen's
 * answer. Every call after setup goes through checkSetup, so calling one before the service
 * connects, after it disconnects or after dispose throws IllegalStateException to the caller.
 * Queries and consumption each run on a new thread and post their listener call to the main
 * looper. The purchase flow keeps its request code and listener until the matching activity result
 * or dispose clears them.
 */
package com.daldavel.module.hiveiap.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing (version 3) for PlayStore and HiveIAPActivity: binds the Play Store's
 * billing service, queries product details and owned purchases, runs Play's purchase screen and
 * consumes purchases. Purchases are not checked on the device; the gateway checks their
 * signature. Queries and consumption run on a worker thread and answer on the main thread.
 */
public class PlayStoreHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes, below Play's.
    static final int HELPER_REMOTE_EXCEPTION = -1001;
    static final int HELPER_BAD_RESPONSE = -1002;
    static final int HELPER_SEND_INTENT_FAILED = -1004;
    static final int HELPER_USER_CANCELLED = -1005;
    static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed as the API version on every billing service call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    /**
     * Bound to the main looper, so listeners of the worker-thread calls are always answered on the
     * main thread, whichever thread made the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared on disconnect and dispose; checkSetup reads it.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;
    /**
     * Stays 0 until the first purchase flow; it only counts while mPurchaseListener is set.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is pending; handleActivityResult and dispose clear it.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(PlayStoreResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(PlayStoreResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(PlayStoreResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, PlayStoreResult result);
    }

    /**
     * The results line up index by index with the purchases.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<PlayStoreResult> results);
    }

    public PlayStoreHelper(Context context) {
        // The application context is used so the helper holds no activity, and binding and
        // unbinding go through the same context, as unbindService needs.
        mContext = context.getApplicationContext();
    }

    /**
     * Binds the billing service and asks whether it sells in-app products to this app. Without a
     * Play Store service on the device the answer is 3 (billing unavailable).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Stored before binding so that dispose can unbind it, even when bindService fails.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface gives null for a null binder, which is reported as billing
                // unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                PlayStoreResult result;
                if (mService == null) {
                    result = new PlayStoreResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device");
                } else {
                    try {
                        // Play's code becomes the result as it is, so 3 here also means billing
                        // unavailable.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new PlayStoreResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "In-app billing not supported");
                    } catch (RemoteException e) {
                        result = new PlayStoreResult(HELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
                    }
                }
                // ServiceConnection callbacks arrive on the main thread, so the listener is
                // answered there.
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService refuses, the listener is answered at once on the caller's thread;
        // mServiceConn stays set, and dispose absorbs the failed unbind.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new PlayStoreResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
        }
    }

    /**
     * Afterwards, every call through checkSetup throws, and handleActivityResult returns false
     * because no listener is pending. Worker threads already started keep the service they
     * captured.
     */
    public void dispose() {
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // never bound
            }
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Queries details only for the skus the user already owns.
        queryInventoryAsync(true, null, listener);
    }

    /**
     * Finds the owned purchases and, with querySkuDetails, the details of the owned skus and of
     * moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Checked on the caller's thread, so a missing setup throws there and never inside the
        // worker; the worker keeps using this captured service even if dispose runs meanwhile.
        final IInAppBillingService service = checkSetup();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                PlayStoreResult result;
                try {
                    // Purchases come first because the details query adds the owned skus to its
                    // list.
                    int response = queryPurchases(service, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, inventory, moreSkus);
                    }
                    // Any nonzero code fails the refresh, including the helper's own -1002 for
                    // missing response lists.
                    result = new PlayStoreResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful" : "Error refreshing inventory");
                } catch (RemoteException e) {
                    result = new PlayStoreResult(HELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                } catch (JSONException e) {
                    result = new PlayStoreResult(HELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                }
                // A final copy is needed for the inner Runnable to read it.
                final PlayStoreResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed even on failure and holds whatever was added
                        // before the error.
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks Play for its purchase screen. Play's answer comes back to the activity, which hands it
     * to handleActivityResult; a refusal before the screen answers the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        PlayStoreResult result;
        try {
            // checkSetup's IllegalStateException is not caught here and reaches the caller; the
            // developer payload is sent to Play and comes back inside the purchase data.
            Bundle buyIntentBundle = checkSetup().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Both are stored before the screen starts so that handleActivityResult can match
                // the answer to this request.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // An empty fill-in intent and zero flags start Play's screen unchanged.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // On this path the listener is answered later, by handleActivityResult.
                return;
            }
            result = new PlayStoreResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            // Cleared because the listener is answered below; a later activity result for this
            // code then returns false, so the listener is not called a second time.
            mPurchaseListener = null;
            result = new PlayStoreResult(HELPER_SEND_INTENT_FAILED, "Failed to send intent");
        } catch (RemoteException e) {
            result = new PlayStoreResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Refusals are answered synchronously on the caller's thread, with no purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes Play's answer to the purchase screen started with requestCode; returns false for any
     * other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A mismatched code or no pending flow returns false so the activity can handle the result
        // itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the call, so each flow is answered once and a repeated result returns
        // false.
        mPurchaseListener = null;

        PlayStoreResult result;
        Purchase purchase = null;
        // Canceling the screen gives -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new PlayStoreResult(HELPER_USER_CANCELLED, "User canceled");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new PlayStoreResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
        } else {
            // A missing RESPONSE_CODE in the extras reads as OK.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new PlayStoreResult(response, "Problem purchasing item");
            } else if (purchaseData == null) {
                result = new PlayStoreResult(HELPER_BAD_RESPONSE, "No purchase data in the result");
            } else {
                try {
                    // The signature may be null; it is kept, not checked.
                    purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    result = new PlayStoreResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
                } catch (JSONException e) {
                    result = new PlayStoreResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data");
                }
            }
        }
        // Answered on the thread that delivered the activity result.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Wraps the single purchase so both forms share one loop; the single listener then gets
        // the first purchase and its result.
        consume(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consume(purchases, null, listener);
    }

    private void consume(final List<Purchase> purchases, final OnConsumeFinishedListener single,
                         final OnConsumeMultiFinishedListener multi) {
        // Checked on the caller's thread for the same reason as in queryInventoryAsync.
        final IInAppBillingService service = checkSetup();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PlayStoreResult> results = new ArrayList<PlayStoreResult>();
                // Purchases are consumed one by one; a failure is recorded and the loop goes on,
                // so results keeps the order and length of purchases.
                for (Purchase purchase : purchases) {
                    try {
                        // Play consumes by purchase token, not by sku.
                        int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        results.add(new PlayStoreResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku()));
                    } catch (RemoteException e) {
                        results.add(new PlayStoreResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku()));
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (single != null) {
                            // Only the single form is built from a one-item list, so index 0 is
                            // its only entry.
                            single.onConsumeFinished(purchases.get(0), results.get(0));
                        } else {
                            multi.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Throws rather than returning null, so no call runs against an unbound service.
     */
    private IInAppBillingService checkSetup() {
        if (mService == null) {
            throw new IllegalStateException("Billing service is not set up");
        }
        return mService;
    }

    /**
     * Pages through owned purchases: a non-empty INAPP_CONTINUATION_TOKEN in one answer is passed
     * to the next call, and the loop ends when the token is null or empty.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            // The first failing page's code is returned; purchases from earlier pages stay in the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A missing list of either kind gives -1002.
            if (purchaseData == null || signatures == null) {
                return HELPER_BAD_RESPONSE;
            }
            // A signature is paired with purchase data by matching position in the two lists.
            for (int i = 0; i < purchaseData.size(); i++) {
                inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // The owned skus come first, then each of moreSkus not yet present, so the list holds no
        // duplicates.
        ArrayList<String> skus = new ArrayList<String>();
        for (Purchase purchase : inventory.getAllPurchases()) {
            skus.add(purchase.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // Play answers at most 20 skus a call.
        for (int i = 0; i < skus.size(); i += 20) {
            // With 45 skus, i takes 0, 20 and 40, sending batches of 20, 20 and 5.
            Bundle query = new Bundle();
            // Copied because subList is only a view, and putStringArrayList needs an ArrayList.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + 20, skus.size()))));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            // The first failing batch's code is returned; details from earlier batches stay in the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            // A missing DETAILS_LIST gives -1002.
            if (detailsList == null) {
                return HELPER_BAD_RESPONSE;
            }
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        // With no skus, no batch is sent and the answer is OK.
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Play leaves the code out when it is OK, and some versions send it as a long.
     */
    static int getResponseCode(Bundle bundle) {
        // A null bundle, a missing key or a value that is not a number all read as 0; an Integer
        // or a Long 7 reads as 7.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }
}
