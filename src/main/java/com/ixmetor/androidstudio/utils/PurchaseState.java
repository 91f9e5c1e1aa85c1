/*
 * Holds flags for the in-app upgrade SKU and two subscription SKUs, and passes billing events on
 * to the screen's callback. BillingManager calls onBillingSetup, then onPurchasesLoaded once after
 * setup, then onPurchasesUpdated for each purchase flow. Both the load and the updates set flags
 * through addPurchases, and nothing here ever sets a flag back to false.
 */
package com.ixmetor.androidstudio.utils;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;

import java.util.List;

/**
 * What the user owns of the upgrade (the in-app item and two subscriptions) as billing reports
 * it, and the screen's callback, which BillingManager drives.
 */
public class PurchaseState {

    public interface PurchaseCallback {
        void onBillingSetup();

        void onPurchasesLoaded();

        void onPurchaseCancelled();

        void onPurchaseFailed();

        void onPurchaseCompleted();
    }

    public boolean inAppPurchased = false;
    public boolean firstSubscriptionActive = false;
    public boolean secondSubscriptionActive = false;
    /**
     * Read from BasicDetails once, when this object is built.
     */
    public String inAppSku = BasicDetails.getProductSku();
    public String firstSubscriptionSku = "subscription_monthly";
    public String secondSubscriptionSku = "subscription_yearly";
    private final PurchaseCallback callback;

    public PurchaseState(Activity activity, PurchaseCallback callback) {
        this.callback = callback;
    }

    void onBillingSetup() {
        callback.onBillingSetup();
    }

    /**
     * The purchases billing holds: each one of the upgrade's products counts as owned.
     */
    void onPurchasesLoaded(List<Purchase> purchases) {
        addPurchases(purchases);
        callback.onPurchasesLoaded();
    }

    /**
     * The end of a purchase flow: completed only when billing answers OK with one of the
     * upgrade's products.
     */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // OK with no matching product, such as a null list or only unrelated SKUs, is reported as
        // a failure, not as a completion.
        if (responseCode == BillingClient.BillingResponse.OK && addPurchases(purchases)) {
            callback.onPurchaseCompleted();
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            callback.onPurchaseCancelled();
        } else {
            callback.onPurchaseFailed();
        }
    }

    /**
     * Sets the flag for each purchase whose SKU matches one of the three and returns whether any
     * matched. Other SKUs are ignored, and a null list gives false.
     */
    private boolean addPurchases(List<Purchase> purchases) {
        boolean found = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(inAppSku)) {
                    inAppPurchased = found = true;
                } else if (purchase.getSku().equals(firstSubscriptionSku)) {
                    firstSubscriptionActive = found = true;
                } else if (purchase.getSku().equals(secondSubscriptionSku)) {
                    secondSubscriptionActive = found = true;
                }
            }
        }
        return found;
    }
}
