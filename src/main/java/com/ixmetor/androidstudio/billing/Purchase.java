/*
 * An immutable record built only inside the billing package. The JSON and signature stay
 * package-private for verifyPurchase, while callers see the SKU and payload. The payload is null
 * for purchases that come from an inventory query.
 */
package com.ixmetor.androidstudio.billing;

/**
 * One purchase as the store reported it (its JSON and signature), with the developer payload the
 * purchase flow was started with.
 */
public class Purchase {
    private final String sku, originalJson, signature, developerPayload;

    Purchase(String sku, String originalJson, String signature, String developerPayload) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    String getOriginalJson() {
        return originalJson;
    }

    String getSignature() {
        return signature;
    }
}
