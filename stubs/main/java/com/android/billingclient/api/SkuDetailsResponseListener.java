package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing Library's product query listener (1.x API).
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
