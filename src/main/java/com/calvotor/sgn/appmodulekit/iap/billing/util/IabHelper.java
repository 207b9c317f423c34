/*
 * Drives in-app billing version 3 from the app side. startSetup binds to the store's billing
 * service and, once isBillingSupported answers OK, keeps the binder in mService, which every later
 * call needs, so setup must finish before queries, purchases or consumes. queryInventoryAsync and
 * consumeAsync make their remote calls on a new thread and post the result to the listener on the
 * main looper. launchPurchaseFlow starts the buy intent and remembers the request code and
 * listener; handleActivityResult, fed by the activity, matches them, checks the signature and
 * reports once. dispose unbinds and drops that shared state.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3) as an app does on a device: binds to it
 * by intent, runs queries and consumes on a worker thread and answers through the listeners on the
 * main thread, starts the store's buy intent for result and finishes the purchase in
 * handleActivityResult. A purchase is accepted only when its signature verifies against the public
 * key given at construction (SHA1withRSA).
 */
public class IabHelper {
    /**
     * Store response codes are zero or positive, while the helper's own codes are negative, so an
     * IabResult can carry either kind without the two clashing; only 0 counts as success in
     * IabResult.isSuccess.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_SETUP_NOT_DONE = -1008;

    /**
     * Passed to every remote call, and setup succeeds only if the service reports support for this
     * version with in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so every listener posted through post() runs on the main thread,
     * whichever thread produced the result.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Written from the service connection callbacks on the main thread and read by callers of
     * service(); volatile makes the latest binder, or null after a disconnect, visible across
     * threads.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Together with mPurchaseListener, this is the pending purchase that handleActivityResult
     * matches; both are set only after a buy intent was obtained.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * The listener is called later, either from onServiceConnected or from the failure post below,
     * and never before this method returns.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The intent names the store package explicitly, so it can bind only to that package's
        // service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // mService is set only on an OK answer, so after any other response service()
                    // keeps throwing and the helper behaves as not set up.
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        mService = billing;
                        result = new IabResult(response, "Setup successful.");
                    } else {
                        result = new IabResult(response, "Error checking for billing v3 support.");
                    }
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Exception while setting up in-app billing: " + e);
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };
        // The OR short-circuits: when no service answers the intent, bindService is not attempted
        // at all, and either failure leads to the same unavailable result.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            // Posted rather than called directly, so the failure reaches the listener
            // asynchronously on the main thread, like the success path.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    /**
     * Safe to call before or after setup; clearing mPurchaseListener makes a later activity result
     * return false from handleActivityResult.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private IInAppBillingService service() {
        // The volatile field is read once into a local, so the null check and the returned value
        // are the same binder even if a disconnect happens in between.
        IInAppBillingService service = mService;
        if (service == null) {
            // Thrown on the caller's thread: queryInventoryAsync and consumeAsync let it propagate
            // before any thread starts, while launchPurchaseFlow turns it into
            // IABHELPER_SETUP_NOT_DONE.
            throw new IllegalStateException("IAB helper is not set up.");
        }
        return service;
    }

    private void post(Runnable r) {
        mMainHandler.post(r);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The binder is captured before the thread starts, so the worker uses it even if mService
        // is cleared meanwhile.
        final IInAppBillingService service = service();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // SKU details are queried only when the purchase query succeeded and the
                    // caller asked for them; a failure in either step replaces the success result,
                    // but the listener still gets the partly filled inventory.
                    int response = queryPurchases(service, inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(service, inv, moreSkus);
                    }
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory.");
                    }
                } catch (Exception e) {
                    // Any exception on the worker, including a JSONException from parsing a
                    // purchase or item, is reported as a remote exception instead of killing the
                    // thread.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult result_f = result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through owned items: each call passes the previous page's continuation token, starting
     * from null, and the loop stops when the token is null or empty. Returns the first non-OK
     * store code, or IABHELPER_BAD_RESPONSE when a page lacks either list.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inv) throws Exception {
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                // A purchase that fails signature verification is only logged and left out of the
                // inventory; it does not fail the query.
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
                    // Keyed by SKU, so a later purchase of the same SKU replaces the earlier one
                    // in the map.
                    inv.mPurchaseMap.put(purchase.getSku(), purchase);
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED: " + dataList.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, Inventory inv, List<String> moreSkus) throws Exception {
        // Asks for the owned SKUs plus moreSkus without repeats; for example owned [a] and
        // moreSkus [a, b] give [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask for, the remote call is skipped and the query counts as successful.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        // Each JSON entry becomes a SkuDetails keyed by its own productId, so SKUs the store does
        // not list are simply absent from mSkuMap.
        for (String json : detailsList) {
            SkuDetails d = new SkuDetails(json);
            inv.mSkuMap.put(d.getSku(), d);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * On success this returns without calling the listener, which handleActivityResult calls
     * later; on any failure the listener is called here, synchronously, with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                // Stored before the intent is started, so the result can be matched even if it
                // arrives as soon as the store's screen closes.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IllegalStateException e) {
            result = new IabResult(IABHELPER_SETUP_NOT_DONE, e.getMessage());
        } catch (android.content.IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Cleared so that a stray activity result for this request code cannot report a second
        // outcome.
        mPurchaseListener = null;
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Returns false for a request code other than the one given to launchPurchaseFlow; otherwise
     * reports the outcome to the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results for other request codes and results that arrive when no purchase is
        // pending, so the activity can pass every result here.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each purchase flow is reported at most once, even
        // if the listener starts a new purchase.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as OK (see getResponseCode), so a RESULT_OK without
        // that extra proceeds to signature verification.
        int response = getResponseCode(data == null ? null : data.getExtras());
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(response, "Problem purchashing item.");
        } else {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The consume uses the purchase token parsed from the purchase JSON; the listener gets back
     * the same Purchase object with the result.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = service();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku()
                            : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + e);
                }
                final IabResult result_f = result;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    /**
     * A null bundle or a missing key counts as OK; an Integer is returned as it is, a Long is
     * narrowed to int (Long 7 gives 7), and any other type gives IABHELPER_BAD_RESPONSE.
     */
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * The public key is decoded from Base64 and parsed as X.509 on every call. The signature is
     * SHA1withRSA over the UTF-8 bytes of the signed data. Any exception, from a malformed key,
     * bad Base64 or a signature that does not fit the key, is logged and treated as a failed
     * verification.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            byte[] keyBytes = android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
