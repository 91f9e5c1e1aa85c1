package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's connection listener (1.x API).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
