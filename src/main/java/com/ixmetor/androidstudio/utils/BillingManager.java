/*
 * Connects to the billing service as soon as it is built. Once setup returns OK, it tells
 * PurchaseState and loads the owned in-app purchases and, where supported, the subscriptions into
 * it. The screen starts product queries and purchase flows, and each flow's outcome reaches
 * PurchaseState through onPurchasesUpdated. That happens both when billing reports it and when the
 * launch itself fails. destroy ends the connection.
 */
package com.ixmetor.androidstudio.utils;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade screen's link to billing: it connects at once, loads the owned purchases into
 * PurchaseState, queries products and launches purchase flows, whose ends go to PurchaseState.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    private final PurchaseState purchaseState;
    private final BillingClient billingClient;

    public BillingManager(Activity activity, PurchaseState purchaseState) {
        this.activity = activity;
        this.purchaseState = purchaseState;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // A setup result other than OK leaves PurchaseState with neither onBillingSetup
                // nor a loaded list.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    BillingManager.this.purchaseState.onBillingSetup();
                    loadPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Both types go into one list, so PurchaseState gets a single onPurchasesLoaded call; a type
     * whose query fails adds nothing instead of stopping the load.
     */
    private void loadPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        addPurchases(purchases, BillingClient.SkuType.INAPP);
        if (areSubscriptionsSupported()) {
            addPurchases(purchases, BillingClient.SkuType.SUBS);
        }
        purchaseState.onPurchasesLoaded(purchases);
    }

    private void addPurchases(List<Purchase> purchases, String skuType) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK && result.getPurchasesList() != null) {
            purchases.addAll(result.getPurchasesList());
        }
    }

    public boolean areSubscriptionsSupported() {
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK;
    }

    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(), listener);
    }

    public void launchPurchase(String sku, String skuType) {
        // A plain purchase is a replace purchase with no old SKU.
        launchReplacePurchase(sku, null, skuType);
    }

    /**
     * oldSku, when not null, is the subscription the new one replaces.
     */
    public void launchReplacePurchase(String sku, String oldSku, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).setOldSku(oldSku).build();
        int response = billingClient.launchBillingFlow(activity, params);
        // A launch that fails at once is reported through the same route with a null list, so
        // PurchaseState maps USER_CANCELED to cancelled and any other code to failed.
        if (response != BillingClient.BillingResponse.OK) {
            purchaseState.onPurchasesUpdated(response, null);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        purchaseState.onPurchasesUpdated(responseCode, purchases);
    }

    /**
     * Ends the billing connection; call it when the screen goes away.
     */
    public void destroy() {
        billingClient.endConnection();
    }
}
