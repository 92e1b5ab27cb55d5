/*
 * Test double for the store's billing service, which Robolectric hands to whoever binds the
 * billing intent, so the real BillingProcessor talks to it over its usual interface. ownPro
 * registers it, drives the client's setup to completion on the main looper, and reloads the owned
 * purchases. getPurchases then reports the pro product for in-app queries and nothing for any
 * other type. Every other call returns a fixed 0 or null.
 */
package pl.com.solrolia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The test's own store: a billing service, bound through Robolectric, that reports the pro
 * product as owned.
 */
public class FakeStore extends IInAppBillingService.Stub {

    /** Binds the store and lets the billing client load the owned purchases. */
    public static void ownPro() {
        // The action and package the billing client binds to reach the store; Robolectric answers
        // that bind with this object under the given component name.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Store"), new FakeStore());
        // The client's history task reloads the purchases too: run it in line, not beside the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // initialize binds the service; idling the main looper delivers the connection, and with
        // the inline executor the task it starts ends before idle returns.
        MyApplication.getBillingProcessor().initialize();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // One more reload after setup, so ownership does not rest on the setup path alone having
        // loaded it.
        MyApplication.getBillingProcessor().loadOwnedPurchasesFromGoogle();
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Only in-app queries get the product; any other type gets three empty lists with the same
        // success code.
        boolean inApp = "inapp".equals(type);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list(inApp, "solrolia_pro"));
        // The purchase JSON names the asking package and the pro product with purchaseState 0,
        // which billing reads as purchased.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(inApp, "{\"orderId\":\"1\",\"packageName\":\""
                + packageName + "\",\"productId\":\"solrolia_pro\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"t\"}"));
        // An empty signature; MyApplication builds the client without a licence key, so it has
        // none to check this against.
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list(inApp, ""));
        return bundle;
    }

    private static ArrayList<String> list(boolean filled, String value) {
        // A fresh mutable list each time, since the bundle stores ArrayLists.
        return filled ? new ArrayList<>(Collections.singletonList(value)) : new ArrayList<String>();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // 0 tells the client that billing is supported for every type.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return null;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        return null;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String token) {
        return 0;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String payload) {
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras) {
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extras) {
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extras) {
        return 0;
    }
}
