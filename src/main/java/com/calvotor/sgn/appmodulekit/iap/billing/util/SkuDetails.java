/*
 * Parses the store's JSON for one item: productId, title and price. A missing field becomes an
 * empty string, while malformed JSON throws JSONException. IabHelper keys each parsed item by its
 * productId in the inventory.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
