package com.calvotor.sgn.appmodulekit.iap.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the item details asked for and the purchases owned, each by SKU.
 */
public class Inventory {
    /**
     * LinkedHashMap keeps the order in which IabHelper filled the maps.
     */
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A copy, so changing the returned list leaves the inventory unchanged.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }
}
