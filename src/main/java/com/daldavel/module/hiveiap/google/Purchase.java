package com.daldavel.module.hiveiap.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the purchase data JSON and its signature. The developer
 * payload is the one PlayStore wrote at purchase, so it carries the game's pid.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject purchase = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = purchase.optString("productId");
        mToken = purchase.optString("purchaseToken");
        mDeveloperPayload = purchase.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * The game's pid from the developer payload, or null when the payload names none.
     */
    public String getPid() {
        try {
            return new JSONObject(mDeveloperPayload).optString(PlayStore.JSONTOKEN_PID, null);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Purchase(" + mSku + "): " + mOriginalJson;
    }
}
