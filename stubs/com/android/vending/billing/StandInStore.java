// Stand-in for the store's in-app billing service (the store is a host and is not rebuilt).
// Its catalogue holds the items that a test or a run registers, as a store's console would; it
// owns no purchases at first. It answers unpaid: a purchase flow ends without a purchase unless a
// test's own call to setBought has marked that item as paid, with the key the test made to sign
// the purchase data. Nothing in the project's main code or its start calls setBought.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInStore extends IInAppBillingService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, String[]> mCatalogue = new LinkedHashMap<String, String[]>();
    private final Map<String, PrivateKey> mPaid = new LinkedHashMap<String, PrivateKey>();
    /** purchase token -> { purchase data, signature } */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private String[] mPendingBuy;

    public StandInStore(Context context) {
        mContext = context;
    }

    public synchronized void addItem(String sku, String title, String price) {
        mCatalogue.put(sku, new String[] { title, price });
    }

    /** For a test's own call only: the next purchase flow of sku is paid, signed with key. */
    public synchronized void setBought(String sku, PrivateKey key) {
        mPaid.put(sku, key);
    }

    public synchronized int ownedCount() {
        return mOwned.size();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is accepted; the store's service also answers OK for "subs" where
        // subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] item = mCatalogue.get(sku);
                if (item != null) {
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("title", item[0]).put("price", item[1]).toString());
                }
            }
        } catch (Exception e) {
            result.putInt("RESPONSE_CODE", ERROR);
            return result;
        }
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // An item already owned is not refused here; the store answers ITEM_ALREADY_OWNED (7).
        if (!mCatalogue.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return result;
        }
        mPendingBuy = new String[] { packageName, sku, developerPayload };
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE).putExtra("sku", sku);
        result.putInt("RESPONSE_CODE", OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * What the store's purchase screen sends back for the last buy intent: the signed purchase
     * when the item was set as paid, otherwise USER_CANCELED and no purchase.
     */
    public synchronized Intent purchaseScreenResult() throws Exception {
        Intent data = new Intent();
        PrivateKey key = mPendingBuy == null ? null : mPaid.remove(mPendingBuy[1]);
        if (key == null) {
            return data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        String token = UUID.randomUUID().toString();
        String purchaseData = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                .put("packageName", mPendingBuy[0]).put("productId", mPendingBuy[1])
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", mPendingBuy[2]).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(purchaseData.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        mOwned.put(token, new String[] { purchaseData, signature });
        mPendingBuy = null;
        return data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            try {
                skus.add(new JSONObject(owned[0]).getString("productId"));
            } catch (Exception e) {
                continue;
            }
            data.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
