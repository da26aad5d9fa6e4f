/*
 * Connects a store billing SDK (IapPlugin) to the shared DefaultBilling callbacks, and stores each
 * purchase outcome in BillingDatabase before reporting it. Initialization creates the plugin on
 * the UI thread and loads the product list. Buy and restore requests go to the plugin; the
 * purchase callbacks only write a pending row through setDB and raise isCBSuccess. Later, resume,
 * iapStoreStart or a repeated iapBuyItem runs processPurchasedData on a background thread, which
 * reads the first pending row, can verify it with a server, and reports through resultPostInApp.
 * iapBuyFinish turns that row into a queued log entry, and sendLog posts queued entries and
 * deletes those the server accepts; the dialog and both worker threads are static, so every
 * instance shares them.
 */
package com.daldavel.module.inapp.tstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TstoreBilling extends DefaultBilling {

    /**
     * Library version text; the constructor copies it into the inherited VERSION field, and
     * strPostDataBuilder sends it as libver in every server payload.
     */
    public static final String Ver = "2.13.1";

    /**
     * Static, so every instance shares one dialog reference. Only Runnables posted to the UI
     * thread assign it or dismiss it.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Worker threads for processPurchasedData and sendLog. A new thread starts only when the
     * previous one is null or finished, so a call made while one is still alive is dropped, not
     * queued.
     */
    private static Thread sendThread = null;
    private static Thread logThread = null;
    /**
     * Becomes true only when the product-info response carries result code "0000". iapRestoreItem
     * refuses to restore until then, and iapUninitialize clears it.
     */
    private boolean isSuccessInitialize = false;
    /**
     * setDB raises this whenever a plugin callback stores a purchase outcome. resume uses it to
     * process that row once and then lowers it.
     */
    private boolean isCBSuccess = false;
    /**
     * True between iapStoreStart and iapStoreEnd or iapUninitialize. Restore requests made outside
     * that window return without any callback.
     */
    private boolean isStore = false;

    /**
     * Created inside a UI-thread Runnable by iapInitialize or iapUseTestServer, so a request made
     * before that Runnable has run finds it null.
     */
    private IapPlugin mPlugin = null;
    /**
     * Products from the last successful product-info response. requestPurchaseHistory reads it to
     * choose which non-consumable ids to ask the plugin about.
     */
    private List<Response.Product> productList = null;

    public TstoreBilling(Activity activity) {
        super(activity);

        // Makes the base class report this class's version string.
        VERSION = Ver;
    }

    /**
     * This method is also called from worker threads and plugin callbacks, so the dismiss is
     * posted to the UI thread. The reference is not cleared, so later calls dismiss the same
     * dialog again.
     */
    private synchronized void ProgressDialogDismiss() {
        LogI("Dismiss Dialog");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Still null if no show Runnable has run yet, for example when validation
                    // fails before any dialog was shown.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The isShowing check runs on the caller's thread, while creation and show run later on the UI
     * thread. Each time the check passes, a new dialog replaces the stored reference.
     */
    private synchronized void ProgressDialogShow() {
        LogI("Show Dialog");
        if (progressDialog == null || !progressDialog.isShowing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progressDialog = onCreateProgressDialog();
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /*
     * 입력값에 대한 텀스토어 API 접근 시 사전 검증 함수
     */
    private boolean checkValidation(Bundle info) {
        // Requires appid, pid and additionalInfo to be non-empty; quantity and uid are not
        // checked. iapBuyItem turns a null or empty additionalInfo into "", so such a purchase
        // fails here and is reported as c2s 11.
        boolean result = true;
        String locAppid = appid;
        String itemid = info.getString("pid");
        String additionalinfo = info.getString("additionalInfo");

        if (TextUtils.isEmpty(locAppid) || TextUtils.isEmpty(itemid)
                || TextUtils.isEmpty(additionalinfo)) {
            result = false;
            LogI("checkValidation false");
        } else {
            LogI("checkValidation true");
        }

        return result;
    }

    /**
     * Picks the plugin mode string: "development" for true, "release" for false. iapInitialize
     * passes true for both the sandbox and the staging server.
     */
    private IapPlugin getPlugin(boolean isDevelopment) {
        String key = "release";

        if (isDevelopment)
            key = "development";

        return IapPlugin.getPlugin(activity, key);
    }

    /**
     * Builds the 41-slot success payload. Only three slots are filled: slot 0 holds 2 as text,
     * slot 1 a fixed market name, and slot 4 is copied from resultData[4]; the rest stay null.
     * resultData needs at least five elements. For example, the restore path passes a new
     * String[5] with index 4 set to "", so slot 4 becomes "".
     */
    private String[] makeSuccessStateValue(String[] resultData) {
        String[] stateValue = new String[41];
        stateValue[0] = String.valueOf(2);
        stateValue[1] = "Tstore";
        stateValue[4] = resultData[4];
        return stateValue;
    }

    /**
     * Cancelable with no listener attached. The user can close the spinner while a plugin request
     * or server call is still running, and the work goes on regardless.
     */
    private ProgressDialog onCreateProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("결제 정보를 확인하고 있습니다...");
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Runs on the static worker thread because it reads the database and may call sendToServer. A
     * call made while the previous thread is alive is ignored. Only the first pending row decides
     * what is reported; any later rows are logged and left in the database.
     */
    private void processPurchasedData() {
        LogI("processPurchasedData");

        if ((sendThread == null) || (!sendThread.isAlive())) {
            sendThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Opens a new database for each run. The outer finally closes it and dismisses
                    // the dialog even when a branch throws, for instance when the quantity column
                    // does not parse as an integer.
                    BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

                    try {
                        ProgressDialogShow();
                        // Columns follow the order of the updatePurchase arguments in setDB: 0 row
                        // id, 1 pid, 2 quantity, 3 uid, 4 receipt, 5 callback type, 6 error value,
                        // 7 error code, 8 error message, 9 server response, 10 additionalInfo.
                        String[][] purchasedData = db.getPurchaseData();

                        if (purchasedData != null && purchasedData.length > 0) {
                            LogI("processPurchasedData - autoVerify : " + autoVerify);
                            // Every row must hold at least eleven columns, or these log lines
                            // throw before any row is handled.
                            for (int i = 0; i < purchasedData.length; i++) {
                                LogI("purchasedData[" + i + "][0] : " + purchasedData[i][0]);
                                LogI("purchasedData[" + i + "][1] : " + purchasedData[i][1]);
                                LogI("purchasedData[" + i + "][2] : " + purchasedData[i][2]);
                                LogI("purchasedData[" + i + "][3] : " + purchasedData[i][3]);
                                LogI("purchasedData[" + i + "][4] : " + purchasedData[i][4]);
                                LogI("purchasedData[" + i + "][5] : " + purchasedData[i][5]);
                                LogI("purchasedData[" + i + "][6] : " + purchasedData[i][6]);
                                LogI("purchasedData[" + i + "][7] : " + purchasedData[i][7]);
                                LogI("purchasedData[" + i + "][8] : " + purchasedData[i][8]);
                                LogI("purchasedData[" + i + "][9] : " + purchasedData[i][9]);
                                LogI("purchasedData[" + i + "][10] : " + purchasedData[i][10]);
                            }

                            // Column 5 holds the callback type written by setDB. It decides which
                            // result kind is reported and whether the row is deleted or kept.
                            if ("onResultPurchase".compareTo(purchasedData[0][5]) == 0) {
                                LogI("onResultPurchase");
                                if (autoVerify) {
                                    // A stored response means an earlier pass already reached the
                                    // server, so that reply is reused and the receipt is not sent
                                    // again.
                                    String response = purchasedData[0][9]; // response column
                                    if (response == null) {

                                        String url = "";
                                        // The verification URL depends on the server state:
                                        // sandbox, staging and all other states each read a
                                        // different Utility.getString entry.
                                        ModuleManager.SERVER_STATE serverState = InApp.getServerState();

                                        if (serverState == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                                            url = Utility.getString(23);
                                        } else if (serverState == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                                            url = Utility.getString(4);
                                        } else {
                                            url = Utility.getString(3);
                                        }
                                        // A type 1 payload carries the device fields plus the app
                                        // id and, as transaction, the receipt from column 4.
                                        String postData = strPostDataBuilder(1,
                                                purchasedData[0]);
                                        response = sendToServer(postData, url);

                                        // Writes the server reply into column 9 of the same row,
                                        // so a retry after this point skips the network call.
                                        db.updatePurchase(purchasedData[0][0],
                                                purchasedData[0][1], purchasedData[0][2],
                                                purchasedData[0][3], purchasedData[0][4],
                                                purchasedData[0][5], purchasedData[0][6],
                                                purchasedData[0][7], purchasedData[0][8], response,
                                                purchasedData[0][10]);
                                    }

                                    JSONObject jsonObject = null;
                                    int reusltCode = -1;
                                    try {
                                        // A missing reply becomes "". JSONObject then throws
                                        // JSONException, which sends control to the failure path
                                        // below instead of a NullPointerException.
                                        if (response == null) {
                                            response = "";
                                        }
                                        jsonObject = new JSONObject(response);
                                        reusltCode = jsonObject.getInt("result");
                                        LogI("ErrorMsg : " + jsonObject.optString("errormsg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Clears the stored response so the next pass sends the
                                        // receipt to the server again. The row itself is kept.
                                        db.updatePurchase(purchasedData[0][0],
                                                purchasedData[0][1], purchasedData[0][2],
                                                purchasedData[0][3], purchasedData[0][4],
                                                purchasedData[0][5], purchasedData[0][6],
                                                purchasedData[0][7], purchasedData[0][8], null,
                                                purchasedData[0][10]);
                                        db.close();
                                        LogI("JSONObject Parse Failed : " + response);
                                        ProgressDialogDismiss();
                                        // Reported as error c2s 8, carrying the row's pid,
                                        // quantity, uid and additionalInfo. Result kinds this
                                        // class uses: 1 item list, 2 success, 3 error, 4 cancel, 5
                                        // restore.
                                        InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s",
                                                "8", "Wrong receive data. Please try again.");
                                        resultPostInApp(3,
                                                purchasedData[0][1],
                                                Integer.valueOf(purchasedData[0][2]),
                                                purchasedData[0][3], purchasedData[0][10],
                                                errorStateValue);
                                        return;
                                    }

                                    // The value -1 cannot arrive here, because a parse failure
                                    // returns above. The result is therefore a code the server
                                    // actually sent.
                                    switch (reusltCode) {
                                        // On success the row stays in the database. iapBuyFinish
                                        // is what later turns it into a log entry and deletes it,
                                        // so until then another pass would report it again.
                                        case 0:
                                            // 성공
                                            db.close();
                                            ProgressDialogDismiss();
                                            resultPostInApp(2,
                                                    purchasedData[0][1],
                                                    Integer.valueOf(purchasedData[0][2]),
                                                    purchasedData[0][3], purchasedData[0][10],
                                                    makeSuccessStateValue(purchasedData[0]));
                                            break;
                                        case 1:
                                            // Result 1 is final: the row is deleted, so it is
                                            // never retried, and c2s 1 is reported.
                                            db.deletePurchase(purchasedData[0][0]);
                                            db.close();
                                            ProgressDialogDismiss();
                                            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue(
                                                    "c2s", "1",
                                                    "검증 실패");
                                            resultPostInApp(3,
                                                    purchasedData[0][1],
                                                    Integer.valueOf(purchasedData[0][2]),
                                                    purchasedData[0][3], purchasedData[0][10],
                                                    errorStateValue);
                                            break;
                                        case 2:
                                            // Result 2 keeps the row but clears the stored reply,
                                            // so the next pass sends the receipt for verification
                                            // again. It is reported as c2s 2.
                                            db.updatePurchase(purchasedData[0][0],
                                                    purchasedData[0][1], purchasedData[0][2],
                                                    purchasedData[0][3], purchasedData[0][4],
                                                    purchasedData[0][5], purchasedData[0][6],
                                                    purchasedData[0][7], purchasedData[0][8], null,
                                                    purchasedData[0][10]);
                                            db.close();
                                            ProgressDialogDismiss();
                                            errorStateValue = new InAppCallback.ErrorStateValue("c2s",
                                                    "2",
                                                    "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
                                            resultPostInApp(3,
                                                    purchasedData[0][1],
                                                    Integer.valueOf(purchasedData[0][2]),
                                                    purchasedData[0][3], purchasedData[0][10],
                                                    errorStateValue);
                                            break;
                                        default:
                                            // Any other code is handled like 2: the row is kept
                                            // and the reply cleared for a retry. It is reported as
                                            // c2s 3.
                                            db.updatePurchase(purchasedData[0][0],
                                                    purchasedData[0][1], purchasedData[0][2],
                                                    purchasedData[0][3], purchasedData[0][4],
                                                    purchasedData[0][5], purchasedData[0][6],
                                                    purchasedData[0][7], purchasedData[0][8], null,
                                                    purchasedData[0][10]);
                                            db.close();
                                            ProgressDialogDismiss();
                                            errorStateValue = new InAppCallback.ErrorStateValue("c2s",
                                                    "3",
                                                    "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
                                            resultPostInApp(3,
                                                    purchasedData[0][1],
                                                    Integer.valueOf(purchasedData[0][2]),
                                                    purchasedData[0][3], purchasedData[0][10],
                                                    errorStateValue);
                                            break;
                                    }

                                } else {
                                    // Without autoVerify, the purchase is reported as successful
                                    // straight from the stored row. The row is kept for
                                    // iapBuyFinish, as in the verified case.
                                    db.close();
                                    ProgressDialogDismiss();
                                    resultPostInApp(2,
                                            purchasedData[0][1],
                                            Integer.valueOf(purchasedData[0][2]),
                                            purchasedData[0][3], purchasedData[0][10],
                                            makeSuccessStateValue(purchasedData[0]));
                                }
                            } else if ("onRestore".compareTo(purchasedData[0][5]) == 0) {
                                LogI("onRestore");
                                // Restore rows are deleted at once and reported as kind 5, with
                                // the success payload built from the row.
                                db.deletePurchase(purchasedData[0][0]);
                                db.close();
                                ProgressDialogDismiss();
                                resultPostInApp(5,
                                        purchasedData[0][1],
                                        Integer.valueOf(purchasedData[0][2]), purchasedData[0][3],
                                        purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
                            } else if ("onError".compareTo(purchasedData[0][5]) == 0) {
                                LogI("onError");
                                LogI("errorValue : " + purchasedData[0][6] + ", errorCode : "
                                        + purchasedData[0][7]);
                                LogI("errorMsg : " + purchasedData[0][8]);

                                // Queues a type 2 payload in the log table before the row is
                                // deleted, so sendLog can still post the failed attempt.
                                db.updateLogData(strPostDataBuilder(2,
                                        purchasedData[0]));
                                db.deletePurchase(purchasedData[0][0]);
                                db.close();
                                ProgressDialogDismiss();
                                // The stored error value, code and message are passed on
                                // unchanged, exactly as setDB received them from the plugin
                                // callback.
                                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue(
                                        purchasedData[0][6], purchasedData[0][7],
                                        purchasedData[0][8]);
                                resultPostInApp(3,
                                        purchasedData[0][1],
                                        Integer.valueOf(purchasedData[0][2]), purchasedData[0][3],
                                        purchasedData[0][10], errorStateValue);
                            } else if ("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0) {
                                // A cancellation is reported as kind 4 with a fixed message, and
                                // its row is removed.
                                db.deletePurchase(purchasedData[0][0]);
                                db.close();
                                ProgressDialogDismiss();
                                resultPostInApp(4,
                                        purchasedData[0][1],
                                        Integer.valueOf(purchasedData[0][2]), purchasedData[0][3],
                                        purchasedData[0][10],
                                        "User Canceled.");
                            } else {
                                // Any callback type not matched above is dropped and reported as
                                // c2s 7.
                                db.deletePurchase(purchasedData[0][0]);
                                db.close();
                                ProgressDialogDismiss();
                                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s",
                                        "7", "Buy failed");
                                resultPostInApp(3,
                                        purchasedData[0][1],
                                        Integer.valueOf(purchasedData[0][2]), purchasedData[0][3],
                                        purchasedData[0][10], errorStateValue);
                            }
                        } else {
                            // With no pending row there is nothing to report. The database is
                            // closed and the dialog dismissed here, and the finally does both
                            // again.
                            LogI("processPurchasedData is nothing");
                            db.close();
                            ProgressDialogDismiss();
                        }
                    } finally {
                        db.close();
                        ProgressDialogDismiss();
                    }
                }
            });
            sendThread.start();
        }
    }

    /*
     * 텀스토어 상품 리스트 획득
     */
    private boolean requestProductInfo() {
        // The product list arrives asynchronously in the callback. The boolean only says whether
        // the plugin returned a request id, and iapInitialize does not use it.
        LogI("requestProductInfo");

        IapPlugin.RequestCallback callback = new IapPlugin.RequestCallback() {
            @Override
            public void onError(String requestId, String errorCode, String errorMessage) {

                // Errors are only logged. isSuccessInitialize stays false and the caller gets no
                // callback; a later restore then reports c2s 15.
                LogI("requestProductInfo : onError() " + "identifier: " + requestId + " code: "
                        + errorCode + " msg: " + errorMessage);
            }

            @Override
            public void onResponse(IapResponse res) {
                LogI("requestCommand - request_product_info : onResponse()");
                // A null response and an empty body are both treated as no data, and
                // initialization stays unmarked.
                if (res == null || res.getContentLength() == 0) {
                    LogI("onResponse() response data is null.");
                    return;
                }

                Response response = ConverterFactory.getConverter().fromJson(res.getContentToString());

                if (response == null) {
                    LogI("reponse is null.");
                    return;
                } else {
                    StringBuffer sb = new StringBuffer("requestProductInfo - onResponse() From: \n");
                    sb.append("----------\n");
                    sb.append(res.getContentToString());
                    sb.append("\n----------\n");
                    sb.append("To:" + response.toString());
                    sb.append("\n----------");

                    LogI(sb.toString());
                }

                // "0000" is the only success code. Initialization is marked successful even when
                // the product list in that response is null.
                if (TextUtils.equals("0000", response.result.code)) {
                    isSuccessInitialize = true;
                    productList = response.result.product;

                    if (productList != null) {
                        try {
                            // Each product becomes one ItemList, in response order. The price goes
                            // out as its plain string form, and the description is always empty.
                            InAppCallback.ItemList[] itemList = new InAppCallback.ItemList[productList.size()];
                            int cnt = 0;
                            for (Response.Product product : productList) {
                                itemList[cnt] = new InAppCallback.ItemList();
                                itemList[cnt].productID = product.id;
                                itemList[cnt].formattedString = String.valueOf(product.price);
                                itemList[cnt].localizedTitle = product.name;
                                itemList[cnt].localizedDescription = "";
                                cnt++;

                            }
                            // Reports kind 1 with the product count as quantity; three products
                            // give quantity 3 and a three-element array.
                            resultPostInApp(1, "", productList.size(),
                                    "", "", itemList);
                        } catch (Exception e) {
                            // A failure while converting the list is only logged, so no item list
                            // reaches the caller; isSuccessInitialize is already true by then.
                            LogI("itemListData Exception : " + e.toString());
                        }
                    } else {
                        LogI("productList is null");
                    }

                } else {
                    LogI("requestProductInfo error : " + response.result.code + ", msg : "
                            + response.result.message);
                }
            }
        };

        String requestId = mPlugin.sendCommandProductInfo(callback, ProcessType.FOREGROUND_IF_NEEDED, appid);

        // An empty request id is the only failure this method sees synchronously.
        if (TextUtils.isEmpty(requestId)) {
            LogI("requestProductInfo : request failure : " + "RequestId is invalid");
            return false;
        } else {
            LogI("requestProductInfo - requestId : " + requestId);
            return true;
        }
    }

    /*
     * 텀스토어 구매 정보 획득(Restore)
     */
    private void requestPurchaseHistory(final String uid) {
        // Must run after a successful initialization, because productList is read here and must be
        // non-null. The dialog is shown before any early return, and every path below dismisses
        // it.
        LogI("requestPurchaseHistory");
        ProgressDialogShow();

        // API 호출 때 넘기는 non-consumable 값을 구함
        List<String> nonConsumableList = new ArrayList<String>();

        // Null entries are skipped, and kind must equal "non-consumable" exactly.
        for (Response.Product product : productList) {
            if (product == null)
                continue;

            if (TextUtils.equals(product.kind, "non-consumable")) {
                nonConsumableList.add(product.id);
            }
        }

        // With no non-consumable product nothing can be restored. An empty restore (kind 5, pid
        // "", quantity 0) is reported without contacting the plugin.
        if (nonConsumableList.size() < 1) {
            LogI("nonConsumableList size : " + nonConsumableList.size()
                    + ", RESTORE_SUCCESS nothing");

            ProgressDialogDismiss();
            resultPostInApp(5, "", 0,
                    uid, "", "");
            return;
        }

        IapPlugin.RequestCallback callback = new IapPlugin.RequestCallback() {
            @Override
            public void onError(String identifier, String errorCode, String errorMsg) {
                // Plugin errors are reported as kind 3, carrying the plugin's own code and
                // message.
                LogI("requestPurchaseHistory : onError() " + "identifier: " + identifier + " code: "
                        + errorCode + " msg: " + errorMsg);
                ProgressDialogDismiss();
                InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("tstore", errorCode,
                        errorMsg);
                resultPostInApp(3, "", 0,
                        uid, "", errorStateValue);
            }

            @Override
            public void onResponse(IapResponse res) {
                LogI("requestCommand - requestPurchaseHistory : onResponse()");
                // A null or empty body is reported as c2s 12.
                if (res == null || res.getContentLength() == 0) {
                    LogI("onResponse() response data is null.");
                    ProgressDialogDismiss();
                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "12",
                            "Response data is null.");
                    resultPostInApp(3, "", 0,
                            uid, "", errorStateValue);
                    return;
                }

                Response response = ConverterFactory.getConverter().fromJson(res.getContentToString());

                // A body the converter cannot parse is reported as c2s 13.
                if (response == null) {
                    LogI("reponse is null.");
                    ProgressDialogDismiss();
                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "13",
                            "Invalid response data.");
                    resultPostInApp(3, "", 0,
                            uid, "", errorStateValue);
                    return;
                } else {
                    StringBuffer sb = new StringBuffer(
                            "requestPurchaseHistory - onResponse() From: \n");
                    sb.append("----------\n");
                    sb.append(res.getContentToString());
                    sb.append("\n----------\n");
                    sb.append("To:" + response.toString());
                    sb.append("\n----------");
                    LogI(sb.toString());
                }

                if (TextUtils.equals("0000", response.result.code)) {
                    List<Response.Product> selectedProductList = response.result.product;

                    if (selectedProductList != null) {
                        try {
                            // Stays true until at least one product qualifies. The caller
                            // therefore gets either one kind 5 result per restored product or a
                            // single empty kind 5 result.
                            boolean isCheckNothing = true;
                            for (Response.Product product : selectedProductList) {
                                // A product counts as owned only if it is non-consumable and its
                                // status code is "PH00"; anything else is logged and skipped. For
                                // example, a response with one PH00 product and one other yields a
                                // single kind 5 result with quantity 1.
                                if (TextUtils.equals(product.kind, "non-consumable")
                                        && TextUtils.equals(product.status.code, "PH00")) {
                                    isCheckNothing = false;
                                    LogI("restore success id : " + product.id + ", name : "
                                            + product.name);
                                    // makeSuccessStateValue reads only index 4, so a five-element
                                    // array holding an empty receipt is enough.
                                    String[] resultData = new String[5];
                                    resultData[4] = "";
                                    resultPostInApp(5,
                                            product.id,
                                            1,
                                            uid,
                                            "",
                                            makeSuccessStateValue(resultData));
                                } else {
                                    LogI("restore fail id : " + product.id + ", name : "
                                            + product.name + ", code : " + product.status.code
                                            + ", msg : " + product.status.message);
                                }
                            }
                            if (isCheckNothing) {
                                LogI("restore success but nothing");
                                resultPostInApp(5, "", 0,
                                        uid, "", "");
                            }
                        } catch (Exception e) {
                            // Any runtime failure while walking the list is reported as c2s 13,
                            // such as a product with no status. Results already posted for earlier
                            // products still stand.
                            LogI("itemListData Exception : " + e.toString());
                            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "13",
                                    "Invalid response data.");
                            resultPostInApp(3, "", 0,
                                    uid, "", errorStateValue);
                        } finally {
                            // Dismisses on both the normal and the exception path of the list
                            // walk.
                            ProgressDialogDismiss();
                        }
                    } else {
                        LogI("productList is null");
                        ProgressDialogDismiss();
                        InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "13",
                                "Invalid response data.");
                        resultPostInApp(3, "", 0,
                                uid, "", errorStateValue);
                    }

                } else {
                    // Non-"0000" result codes are reported as kind 3, carrying the response's own
                    // code and message.
                    LogI("Failed to request to purchase history.");
                    ProgressDialogDismiss();
                    InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("tstore",
                            response.result.code, response.result.message);
                    resultPostInApp(3, "", 0,
                            uid, "", errorStateValue);
                    return;
                }

            }
        };

        // Only the non-consumable ids are sent, in productList order.
        String requestId = mPlugin.sendCommandPurchaseHistory(callback,
                ProcessType.FOREGROUND_IF_NEEDED, appid,
                nonConsumableList.toArray(new String[nonConsumableList.size()]));

        // With an empty request id no callback path runs, so the failure is reported here as c2s
        // 14.
        if (TextUtils.isEmpty(requestId)) {
            LogI("requestPurchaseHistory - request failure : " + "Request ID is null");
            ProgressDialogDismiss();
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "14",
                    "Request purchase history failure. Request ID is null");
            resultPostInApp(3, "", 0, uid, "",
                    errorStateValue);
        } else {
            LogI("requestPurchaseHistory - requestId : " + requestId);
        }

    }

    /*
     * 텀스토어 구매 요청
     */
    private void requestPurchaseItem(final Bundle info) {
        // The plugin callbacks below never report to the caller directly. Each one records an
        // outcome through setDB, and resume later turns it into a result through
        // processPurchasedData.
        LogI("requestPurchaseItem");

        // 입력값에 대한 검증
        if (!checkValidation(info)) {
            // Validation failures are reported at once as c2s 11. Quantity is parsed only when the
            // bundle contains it.
            ProgressDialogDismiss();
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "11",
                    "Wrong request data.");
            resultPostInApp(3, info.getString("pid"),
                    info.containsKey("quantity") ? Integer.valueOf(info.getString("quantity")) : 0,
                    info.getString("uid"), info.getString("additionalInfo"), errorStateValue);
            return;
        }

        // Only appid and pid go to the plugin. Quantity, uid and additionalInfo stay in the bundle
        // and are stored locally along with the outcome.
        PaymentParams params = new PaymentParams.Builder(appid, info.getString("pid"))
                .build();

        IapPlugin.RequestCallback callback = new IapPlugin.RequestCallback() {
            public void onError(String identifier, String errorCode, String errorMsg) {
                LogI("requestPurchaseItem : onError() " + "identifier: " + identifier + " code: "
                        + errorCode + " msg: " + errorMsg);

                // Error code "-101" is stored as a cancellation and every other code as an error.
                // The request identifier goes into the receipt column.
                if (TextUtils.equals("-101", errorCode)) {
                    setDB("onPurchaseCancel", info, identifier, "tstore", errorCode, errorMsg);
                } else {
                    setDB("onError", info, identifier, "tstore", errorCode, errorMsg);
                }
            }

            @Override
            public void onResponse(IapResponse res) {
                LogI("requestPurchaseItem : onResponse");
                // A missing or empty body is stored as error c2s 12. The receipt column gets the
                // body text when res is non-null.
                if (res == null || res.getContentLength() <= 0) {
                    LogI("onResponse() c2s-12 response data is null.");
                    setDB("onError", info, res == null ? null : res.getContentToString(), "c2s", "12",
                            "Response data is null.");
                    return;
                }

                Response response = ConverterFactory.getConverter().fromJson(res.getContentToString());

                // A body the converter cannot parse is stored as error c2s 13, with the raw text
                // as receipt.
                if (response == null) {
                    LogI("onResponse() c2s-13 invalid response data");
                    setDB("onError", info, res.getContentToString(), "c2s", "13",
                            "Invalid response data.");
                    return;
                } else {
                    StringBuffer sb = new StringBuffer(
                            "requestPurchaseItem - onResponse() From: \n");
                    sb.append("----------\n");
                    sb.append(res.getContentToString());
                    sb.append("\n----------\n");
                    sb.append("To:" + response.toString());
                    sb.append("\n----------");
                    LogI(sb.toString());
                }

                if (TextUtils.equals("0000", response.result.code)) {
                    LogI("onResponse() response code success");
                    // Writes one onResultPurchase row per product in the response. Each row holds
                    // the full raw response as its receipt and the product's own id as pid; the
                    // other bundle values are copied from the request.
                    List<Response.Product> productList2 = response.result.product;

                    for (Response.Product product : productList2) {
                        String identifier = product.id;
                        Bundle info2 = new Bundle();
                        info2.putString("pid", identifier);
                        info2.putString("quantity", info.getString("quantity"));
                        info2.putString("uid", info.getString("uid"));
                        info2.putString("additionalInfo", info.getString("additionalInfo"));
                        setDB("onResultPurchase", info2, res.getContentToString(), "", "", "");
                    }
                } else if (TextUtils.equals("9100", response.result.code)
                        || TextUtils.equals("9200", response.result.code)
                        || TextUtils.equals("9300", response.result.code)) {

                    // Codes 9100, 9200 and 9300 are stored as cancellations, so
                    // processPurchasedData reports them as kind 4.
                    LogI("Failed to request to purchase a item - user cancel");
                    setDB("onPurchaseCancel", info, res.getContentToString(), "tstore",
                            response.result.code, response.result.message);
                } else {
                    // All remaining codes are stored as onError with the response's code and
                    // message. processPurchasedData later queues them as a log and reports kind 3.
                    LogI("Failed to request to purchase a item");
                    setDB("onError", info, res.getContentToString(), "tstore", response.result.code,
                            response.result.message);
                }
            }
        };

        // An empty request id means no callback will write a row, so the failure is reported
        // immediately as c2s 14.
        String requestId = mPlugin.sendPaymentRequest(callback, params);

        if (TextUtils.isEmpty(requestId)) {
            LogI("requestPurchaseItem - request failure : " + "Request ID is null");
            ProgressDialogDismiss();
            InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "14",
                    "Request purchase failure. Request ID is null");
            resultPostInApp(3, info.getString("pid"),
                    info.containsKey("quantity") ? Integer.valueOf(info.getString("quantity")) : 0,
                    info.getString("uid"), info.getString("additionalInfo"), errorStateValue);
        } else {
            LogI("requestPurchaseItem - requestId : " + requestId);
        }
    }

    /**
     * Posts each queued log payload on the static worker thread and deletes only the entries the
     * server accepted. Other entries stay queued for the next sendLog call from iapStoreStart,
     * iapStoreEnd or iapBuyFinish.
     */
    private void sendLog() {
        LogI("sendLog");

        if ((logThread == null) || (!logThread.isAlive())) {
            logThread = new Thread(new Runnable() {
                public void run() {
                    BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
                    try {
                        // Column 0 of each log row is both the JSON payload that is sent and the
                        // key used to delete it.
                        String[][] logData = db.getLogData();
                        for (int i = 0; i < logData.length; i++) {
                            LogI("logData[" + i + "][0] : " + logData[i][0]);
                        }

                        if (logData != null) {

                            String url = "";
                            ModuleManager.SERVER_STATE serverState = InApp.getServerState();
                            // The URL depends on the server state in the same way as in
                            // verification, but reads different Utility.getString entries.
                            if (serverState == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                                url = Utility.getString(24);
                            } else if (serverState == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                                url = Utility.getString(6);
                            } else {
                                url = Utility.getString(5);
                            }

                            for (int i = 0; i < logData.length; i++) {
                                // Stays -1 when there is no reply or the reply does not parse,
                                // which keeps the entry queued.
                                int resultCode = -1;
                                String responseStr = sendToServer(logData[i][0], url);
                                JSONObject jsonObject;
                                if (responseStr != null) {
                                    try {
                                        jsonObject = new JSONObject(responseStr);
                                        resultCode = jsonObject.getInt("result");
                                        LogI("ErrorMsg : " + jsonObject.optString("errormsg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    LogI("responseStr is null");
                                }

                                // Results 0 and 2 both remove the entry. For example, a reply with
                                // result 1 leaves it queued for a later attempt.
                                switch (resultCode) {
                                    case 0:
                                    case 2:
                                        db.deleteLogData(logData[i][0]);
                                        break;
                                }
                            }
                        }
                    } finally {
                        db.close();
                    }
                }
            });
            logThread.start();
        }
    }

    private void setDB(String callbackType, Bundle info, String receipt, String errorValue,
            String errorCode, String errorMsg) {
        // Records a plugin callback outcome as a new pending row and raises isCBSuccess so resume
        // will process it.
        isCBSuccess = true;
        BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
        // The row key is makeHash of the current time in milliseconds. The server response column
        // starts as null, so the next pass verifies the row when autoVerify is set.
        db.updatePurchase(DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())),
                info.getString("pid"), info.getString("quantity"), info.getString("uid"),
                receipt, callbackType, errorValue, errorCode, errorMsg, null,
                info.getString("additionalInfo"));
        db.close();
        ProgressDialogDismiss();
    }

    /**
     * Builds the JSON body for verification (type 1) and for logs (type 2) from module data plus a
     * purchase row. Column 3 supplies uid, column 10 additionalInfo and column 4 transaction.
     */
    private String strPostDataBuilder(int type, String[] param) {
        JSONObject jsonObjectPostData = new JSONObject();

        String devicephonenumber = moduleData.getMobileDeviceNumber();
        String mac = moduleData.getMacAddress();
        try {
            jsonObjectPostData.put("market", "tstore");
            jsonObjectPostData.put("appid", moduleData.getAppID());
            jsonObjectPostData.put("appversion", moduleData.getAppVersion());
            jsonObjectPostData.put("device", moduleData.getDeviceModel());
            jsonObjectPostData.put("udid", GetUDID());
            jsonObjectPostData.put("osversion", moduleData.getOSVersion());
            jsonObjectPostData.put("country", moduleData.getCountry());
            jsonObjectPostData.put("language", moduleData.getLanguage());
            // mac and mdn are left out, rather than sent as null, when module data has no value
            // for them.
            if (mac != null) {
                jsonObjectPostData.put("mac", mac);
            }
            if (devicephonenumber != null) {
                jsonObjectPostData.put("mdn", devicephonenumber);
            }
            jsonObjectPostData.put("androidid", moduleData.getAndroidID());
            jsonObjectPostData.put("uid", param[3]);
            jsonObjectPostData.put("did", moduleData.getDID());
            jsonObjectPostData.put("libver", VERSION);
            jsonObjectPostData.put("vid", getVID());
            jsonObjectPostData.put("additionalInfo", param[10]);

            // Types 1 and 2 add the same three fields; any other type would produce only the
            // common fields.
            switch (type) {
                case 1:
                case 2:
                    jsonObjectPostData.put("apiver", 1);
                    jsonObjectPostData.put("tstore_appid", appid);
                    jsonObjectPostData.put("transaction", param[4]);
                    break;
            }
        } catch (Exception e) {
            // A failure while filling the object is only printed. Whatever fields were added
            // before it are still returned and sent.
            e.printStackTrace();
        }

        LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
        return jsonObjectPostData.toString();
    }

    @Override
    protected void iapBuyFinish() {
        // Converts the first pending row into a type 2 log entry and deletes it, so
        // processPurchasedData cannot report it again, then starts sendLog. With no pending row,
        // nothing is queued or sent.
        LogI("BuyFinish");
        BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
        try {
            // 현재 처리중인 구매 프로세스가 있으면 제거
            String[][] purchasedData = db.getPurchaseData();
            if (purchasedData != null && purchasedData.length > 0) {
                db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
                db.deletePurchase(purchasedData[0][0]);
                db.close();
                sendLog();
            }
        } finally {
            db.close();
        }
    }

    /*
     * @param pid : 구매를 요청하는 상품의 ID입니다.
     * @param quantity : 구매를 요청하는 상품의 수량입니다.
     * @param uid : 현재 사용자의 ID입니다.
     * @param additionalInfo : 별도로 입력받은 추가정보입니다. (사용자에서 정의할 수 있는 필드입니다)
     */
    @Override
    protected void iapBuyItem(final String pid, final int quantity, final String uid,
            final String additionalInfo) {
        // A pending row blocks a new purchase. The previous-progress dialog is shown and the old
        // row is processed instead, and no request is made for the new pid.
        LogI("BuyItem");
        BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
        String[][] purchasedData = db.getPurchaseData();
        db.close();
        if (purchasedData != null && purchasedData.length > 0) {
            LogI("Found previous progress.");
            showPreviousProgressInfoDialog(activity, new Runnable() {
                @Override
                public void run() {
                    processPurchasedData();
                }
            });
        } else {
            // The dialog is shown first, then the bundle is built and sent on the UI thread.
            // Quantity travels as a string and is parsed back with Integer.valueOf when results
            // are reported.
            ProgressDialogShow();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Bundle info = new Bundle();
                    info.putString("pid", pid);
                    info.putString("quantity", String.valueOf(quantity));
                    info.putString("uid", uid);
                    info.putString("additionalInfo", TextUtils.isEmpty(additionalInfo) ? ""
                            : additionalInfo);
                    requestPurchaseItem(info);
                }
            });
        }
    }

    /*
     * @param appid : 각 마켓 별 앱의 고유한 ID입니다.
     * @param autoverify : 구매 결과를 서버에서 검증할지 여부입니다.
     * @param callbackRef : 콜백 참조값입니다.
     */
    @Override
    protected int iapInitialize(final String[] pids, final String appid, final boolean autoverify,
            final int callbackRef) {
        // Stores the settings synchronously and returns 1 at once. The plugin is created and the
        // product list requested later on the UI thread, so only the kind 1 callback shows that
        // initialization succeeded.
        LogI("initialize");

        this.appid = appid;
        this.autoVerify = autoverify;
        this.CallBackRef = callbackRef;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Sandbox and staging both use development mode; every other server state uses
                // release mode.
                if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
                    mPlugin = getPlugin(true);
                } else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
                    mPlugin = getPlugin(true);
                } else {
                    mPlugin = getPlugin(false);
                }

                requestProductInfo();
            }
        });

        return 1;

    }

    @Override
    protected void iapRestoreItem(final String uid) {
        // A restore does anything only inside the store and after initialization. Outside the
        // store it returns with no callback; without initialization it reports c2s 15.
        LogI("RestoreItem");
        if (!isStore) {
            // 매장에 들어와 있지 않으면 무시
            LogI("not in Store");
            return;
        }

        if (!isSuccessInitialize) {
            LogI("initialize failed");
            resultPostInApp(3, "", 0,
                    uid, "",
                    new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error."));
        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Runs on the UI thread, like the other plugin requests in this class.
                    requestPurchaseHistory(uid);
                }
            });
        }

    }

    /*
     * 매장에서 빠져나오는 instance
     */
    @Override
    protected void iapStoreEnd() {
        // Leaving the store sends any queued log entries in the background.
        LogI("StoreEnd");
        isStore = false;
        BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

        String[][] logData = db.getLogData();
        db.close();

        if (logData != null && logData.length > 0) {
            sendLog();
        }
    }

    /*
     * 매장에 들어와있다는 것을 의미
     */
    @Override
    protected void iapStoreStart() {
        // A pending purchase takes priority over logs: its dialog and processing run, and queued
        // logs wait for a later call. Logs are sent only when no purchase row exists.
        LogI("StoreStart");

        isStore = true;
        BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

        String[][] purchasedData = db.getPurchaseData();
        String[][] logData = db.getLogData();

        db.close();

        if (purchasedData != null && purchasedData.length > 0) {
            LogI("StoreStart - Found previous progress.");
            showPreviousProgressInfoDialog(activity, new Runnable() {
                @Override
                public void run() {
                    processPurchasedData();
                }
            });
        } else {
            if (logData != null && logData.length > 0) {
                sendLog();
            }
        }
    }

    @Override
    protected void iapUninitialize() {
        // Resets initialization state, so restores fail until iapInitialize runs again. Database
        // rows and isCBSuccess are left as they are.
        LogI("uninitialize");
        isStore = false;
        isSuccessInitialize = false;
        productList = null;
        CallBackRef = 0;
        appid = "";
        if (mPlugin != null)
            mPlugin.exit();
    }

    @Override
    protected void iapUseTestServer() {
        // Calls the base class first, then rebuilds the plugin on the UI thread with whatever
        // isUseTestServer holds by then.
        super.iapUseTestServer();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mPlugin = getPlugin(isUseTestServer);
            }
        });
    }

    @Override
    protected void pause() {
        LogI("pause");
    }

    @Override
    protected void resume() {
        LogI("resume");
        // Processes the pending row once after setDB has stored an outcome, then lowers the flag
        // even if no row was found.
        if (isCBSuccess) {
            BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

            String[][] purchasedData = db.getPurchaseData();
            db.close();
            if (purchasedData != null && purchasedData.length > 0) {
                processPurchasedData();
            }
            isCBSuccess = false;
        }
    }
}
