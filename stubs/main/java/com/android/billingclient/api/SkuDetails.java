package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Billing Library's product details (1.x API): the store's product JSON.
 */
public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    /**
     * The library also offers getPriceAmountMicros, getPriceCurrencyCode and
     * getSubscriptionPeriod, which this class lacks.
     */
    public String getPrice() {
        return parsedJson.optString("price");
    }

    public String getTitle() {
        return parsedJson.optString("title");
    }

    public String getDescription() {
        return parsedJson.optString("description");
    }

    public String getFreeTrialPeriod() {
        return parsedJson.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return parsedJson.optString("introductoryPrice");
    }

    public String getIntroductoryPricePeriod() {
        return parsedJson.optString("introductoryPricePeriod");
    }
}
