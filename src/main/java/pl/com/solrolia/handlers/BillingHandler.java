/*
 * Receives the billing library's purchase callbacks, tells the user the outcome with toasts and
 * records it as a Firebase Analytics event. A finished purchase also sends a broadcast with the
 * action "PURCHASE_DONE", so other components can react to it. The initialization and
 * history-restore callbacks do nothing.
 */
package pl.com.solrolia.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import pl.com.solrolia.R;
import pl.com.solrolia.helpers.Logger;

public class BillingHandler implements BillingProcessor.IBillingHandler {
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    public BillingHandler(Context context) {
        this.context = context;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(context, R.string.unlock_pro, Toast.LENGTH_LONG).show();

        // send purchase event
        Intent local = new Intent("PURCHASE_DONE");
        // The intent carries no extras, so receivers learn only that a purchase finished, not
        // which product was bought.
        context.sendBroadcast(local);

        Logger.info(productId);

        // buy event
        Bundle purchaseDone = new Bundle();
        // The event pairs the product id with the purchase token, so each analytics event can be
        // matched to its transaction.
        purchaseDone.putString("productId", productId);
        purchaseDone.putString("token", details.purchaseInfo.purchaseData.purchaseToken);
        mFirebaseAnalytics.logEvent("ecommerce_purchase", purchaseDone);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Code 1 is treated as a user cancellation and gets its own message; every other code gets
        // the generic error message.
        if (errorCode == 1) {
            Toast.makeText(context, R.string.purchase_cancel, Toast.LENGTH_LONG).show();
        } else {
            // say something went wrong
            Toast.makeText(context, R.string.purchase_error, Toast.LENGTH_LONG).show();
        }

        // buy event
        Bundle buyErrorEvent = new Bundle();
        // Only the numeric code reaches analytics, as a string; the Throwable is not logged or
        // reported.
        buyErrorEvent.putString("errorCode", String.valueOf(errorCode));
        mFirebaseAnalytics.logEvent("buy_pro_error", buyErrorEvent);
    }

    @Override
    public void onBillingInitialized() {
        //nothing to do...
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }
}
