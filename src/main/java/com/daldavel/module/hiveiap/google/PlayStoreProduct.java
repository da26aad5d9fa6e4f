package com.daldavel.module.hiveiap.google;

import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.MarketProduct;

/**
 * A product as Google Play sells it. Play gives prices in micros (1.99 is 1990000).
 */
public class PlayStoreProduct extends MarketProduct {
    private final long mPriceAmountMicros;

    public PlayStoreProduct(SkuDetails details) {
        super(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE, "PlayStore", details.getSku(), details.getPriceCurrencyCode(),
              details.getPriceAmountMicros() / 1000000.0, details.getDescription());
        mPriceAmountMicros = details.getPriceAmountMicros();
    }

    /**
     * A pid Play gave no details for: known by its sku alone.
     */
    public PlayStoreProduct(String sku) {
        super(HiveIAP.MARKET_ID_GOOGLE_PLAYSTORE, "PlayStore", sku, null, 0, null);
        mPriceAmountMicros = 0;
    }

    public String getProductId() {
        return getMarketPid();
    }

    public String getPriceCurrencyCode() {
        return getMarketCurrency();
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
