/*
 * Robolectric tests of InAppPurchase end to end. StandInStore is registered as the device's
 * billing service, the sample activity is started, and IAP setup runs with a given public key. The
 * tests check what reaches Unity, by reading the messages recorded in UnityPlayer.SENT, and the
 * purchase state InAppPurchase keeps. Two RSA key pairs let a test sign a purchase with the key
 * the app trusts or with another one. tearDown resets the key, the recorded messages and Modules,
 * so each test starts from a fresh setup.
 */
package com.calvotor.sgn.appmodulekit.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StandInStore;
import com.calvotor.sgn.appmodulekit.config.IAPDefinition;
import com.calvotor.sgn.appmodulekit.sampleapp.Modules;
import com.calvotor.sgn.appmodulekit.sampleapp.SampleAppActivity;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * Made once for the class, since generating RSA keys is slow; storeKey's public half is the
     * key given to the app, and otherKey's private half signs purchases that must fail
     * verification.
     */
    private static KeyPair storeKey;
    private static KeyPair otherKey;

    private StandInStore store;
    private SampleAppActivity activity;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        storeKey = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        // Static state shared across tests is reset here, so the next test starts with no key, no
        // recorded messages and fresh modules.
        IAPDefinition.setBase64encodedpublickey("");
        UnityPlayer.SENT.clear();
        Modules.reset();
    }

    /** Installs the stand-in store as the device's billing service. */
    private void installStore() {
        Application app = RuntimeEnvironment.getApplication();
        store = new StandInStore(app);
        store.addItem("gem.small", "Small gems", "$0.99");
        store.addItem("gem.large", "Large gems", "$4.99");
        ComponentName service = new ComponentName(StandInStore.PACKAGE, "com.android.vending.billing.InAppBillingService");
        // Registers the service and its intent filter, so the billing bind intent resolves to it,
        // and makes bindService hand back the store as the service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(StandInStore.BIND_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(service, store);
    }

    /** Starts the app as Android does and sets the key and observer as the Unity side does. */
    private InAppPurchase start(String key) {
        IAPDefinition.setBase64encodedpublickey(key);
        // setup() runs the activity through its lifecycle, so InAppPurchase.Instance() is
        // available afterwards.
        activity = Robolectric.buildActivity(SampleAppActivity.class).setup().get();
        InAppPurchase iap = InAppPurchase.Instance();
        ((IAPCallbackUnity) iap.getCallback()).setRecieverClass("IAPObserver", "cbSetupFinished", "cbSetupFailed",
                "cbUpdateProductList", "cbPurchaseSuccess", "cbPurchaseFailure", "cbPurchaseRestore", "cbPurchaseDeferred");
        iap.IabSetup();
        return iap;
    }

    private static String publicKey(KeyPair pair) {
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static List<String> sent(String method) {
        List<String> messages = new ArrayList<String>();
        // Synchronised on the list because messages can be added from other threads while it is
        // read; every message must go to IAPObserver, and only the payloads of the given method
        // are returned.
        synchronized (UnityPlayer.SENT) {
            for (String[] m : UnityPlayer.SENT) {
                if (m[1].equals(method)) {
                    assertEquals("IAPObserver", m[0]);
                    messages.add(m[2]);
                }
            }
        }
        return messages;
    }

    private InAppPurchase readyStore() throws Exception {
        installStore();
        InAppPurchase iap = start(publicKey(storeKey));
        // Setup finishes asynchronously, so the test waits until exactly one cbSetupFinished
        // message has arrived before using the store.
        Modules.await(() -> sent("cbSetupFinished").size() == 1);
        return iap;
    }

    /** Buys sku as the store's purchase screen answers, delivered to the activity as Android does. */
    private void buy(InAppPurchase iap, String sku, String payload, int resultCode) throws Exception {
        assertTrue(iap.StartPurchase(sku, payload));
        // The purchase must be started with request code 10001, and the store's screen result is
        // fed back with that same code, so it matches the pending purchase.
        assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(10001, resultCode, store.purchaseScreenResult());
    }

    @Test
    public void productListReachesUnity() throws Exception {
        InAppPurchase iap = readyStore();
        // Before any product list has arrived, canMakePayments must be false, and true after.
        assertFalse(iap.canMakePayments());
        iap.getItemDetails("gem.small,gem.large,gem.unknown");
        Modules.await(() -> sent("cbUpdateProductList").size() == 1);
        // Messages to Unity are URL-encoded JSON; the unknown SKU is left out, so only two details
        // come back, in the order asked.
        JSONObject list = new JSONObject(URLDecoder.decode(sent("cbUpdateProductList").get(0), "UTF-8"));
        assertEquals(2, list.getJSONArray("detail").length());
        JSONObject first = list.getJSONArray("detail").getJSONObject(0);
        assertEquals("gem.small", first.getString("product_id"));
        assertEquals("Small gems", first.getString("name"));
        assertEquals("$0.99", first.getString("price"));
        assertTrue(iap.canMakePayments());
    }

    @Test
    public void paidPurchaseIsOwnedUnderItsPayloadThenConsumed() throws Exception {
        InAppPurchase iap = readyStore();
        // setBought decides what the store's screen returns next: a paid purchase signed with the
        // given private key.
        store.setBought("gem.small", storeKey.getPrivate());
        buy(iap, "gem.small", "tid-1", Activity.RESULT_OK);
        assertEquals(List.of("tid-1"), sent("cbPurchaseSuccess"));
        assertEquals(1, iap.getPurchaseNum());
        assertEquals("tid-1", iap.getPurchaseID(0));
        // An index past the end gives an empty string, while an unknown transaction id gives null.
        assertEquals("", iap.getPurchaseID(1));
        assertNull(iap.getTransactionString("tid-unknown"));
        JSONObject transaction = new JSONObject(URLDecoder.decode(iap.getTransactionString("tid-1"), "UTF-8"));
        assertEquals("gem.small", transaction.getString("product_id"));
        // The transaction's data field is the purchase JSON in Base64, and its developerPayload
        // must be the payload given to StartPurchase.
        String data = new String(Base64.decode(transaction.getString("data"), Base64.DEFAULT), "UTF-8");
        assertEquals("tid-1", new JSONObject(data).getString("developerPayload"));

        assertTrue(iap.consumePurchase("tid-1"));
        Modules.await(() -> iap.getPurchaseNum() == 0);
        assertEquals(0, store.ownedCount());
    }

    @Test
    public void purchasesTheStoreHoldsAreKeptAndConsumedAll() throws Exception {
        InAppPurchase iap = readyStore();
        store.setBought("gem.small", storeKey.getPrivate());
        buy(iap, "gem.small", "tid-a", Activity.RESULT_OK);
        store.setBought("gem.large", storeKey.getPrivate());
        buy(iap, "gem.large", "tid-b", Activity.RESULT_OK);
        // the next start of the app finds them at the store
        Modules.reset();
        UnityPlayer.SENT.clear();
        InAppPurchase next = start(publicKey(storeKey));
        Modules.await(() -> sent("cbSetupFinished").size() == 1);
        next.getItemDetails("gem.small");
        Modules.await(() -> sent("cbUpdateProductList").size() == 1);
        // Both owned purchases are reported after the product list query, with tid-a first.
        assertEquals(2, next.getPurchaseNum());
        assertEquals("tid-a", next.getPurchaseID(0));
        next.consumePurchaseAll();
        Modules.await(() -> next.getPurchaseNum() == 0);
        assertEquals(0, store.ownedCount());
    }

    @Test
    public void unpaidCancelledOrUnverifiedPurchasesFail() throws Exception {
        InAppPurchase iap = readyStore();
        // The first buy is unpaid because nothing was set as bought, the second is cancelled, and
        // the third is signed with otherKey, so verification against storeKey fails; each must
        // reach Unity as a failure under its own payload.
        buy(iap, "gem.small", "unpaid", Activity.RESULT_OK);
        store.setBought("gem.small", storeKey.getPrivate());
        buy(iap, "gem.small", "cancelled", Activity.RESULT_CANCELED);
        store.setBought("gem.small", otherKey.getPrivate());
        buy(iap, "gem.small", "forged", Activity.RESULT_OK);
        assertEquals(List.of("unpaid", "cancelled", "forged"), sent("cbPurchaseFailure"));
        assertEquals(List.of(), sent("cbPurchaseSuccess"));
        assertEquals(0, iap.getPurchaseNum());
    }

    @Test
    public void setupFailsWithoutAStoreAndIsSkippedWithoutAKey() throws Exception {
        // No store is installed yet, so the bind finds no service and setup must fail with the
        // unavailable message.
        start(publicKey(storeKey));
        Modules.await(() -> sent("cbSetupFailed").size() == 1);
        assertTrue(sent("cbSetupFailed").get(0).startsWith("Billing service unavailable"));
        Modules.reset();
        UnityPlayer.SENT.clear();

        installStore();
        // With an empty key, setup must send nothing to Unity, even once the main looper has run
        // everything posted.
        start("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.SENT.isEmpty());
    }
}
