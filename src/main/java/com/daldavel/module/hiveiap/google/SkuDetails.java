/*
 * Parses one entry of Play's DETAILS_LIST; PlayStoreHelper fills the inventory with them, and
 * PlayStoreProduct turns them into market products.
 */
package com.daldavel.module.hiveiap.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as Google Play lists them: sku, price in micros, currency and
 * description.
 */
public class SkuDetails {
    private final String mSku;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mDescription;

    SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        // getString throws when productId is missing, which fails the whole details query as a bad
        // response.
        mSku = details.getString("productId");
        // optLong gives 0 when the price is missing.
        mPriceAmountMicros = details.optLong("price_amount_micros");
        mPriceCurrencyCode = details.optString("price_currency_code");
        mDescription = details.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getDescription() {
        return mDescription;
    }
}
