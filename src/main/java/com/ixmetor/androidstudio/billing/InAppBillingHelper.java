/*
 * Wraps the billing client in the callback style the app uses. startSetup must run first and
 * succeed, because setupDone gates queryInventoryAsync and launchPurchaseFlow, which otherwise
 * throw IabException. A purchase stores its SKU, payload and listener. The client's
 * onPurchasesUpdated then matches the reported purchase to that SKU, checks its signature with
 * verifyPurchase and reports one result. dispose ends the connection and clears the state, after
 * which startSetup is needed again.
 */
package com.ixmetor.androidstudio.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * The app's in-app billing helper over the billing client: setup, the inventory of owned items,
 * one purchase flow at a time, and the signature check of a purchase against the app's public key.
 * Every listener is called on the main thread.
 */
public class InAppBillingHelper implements PurchasesUpdatedListener {
    /**
     * The negative codes are set only by this helper; other non-zero codes are passed through from
     * the billing client.
     */
    static final int RESULT_OK = 0;
    static final int RESULT_BAD_RESPONSE = -1002;
    static final int RESULT_VERIFICATION_FAILED = -1003;
    static final int RESULT_USER_CANCELLED = -1005;

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingClient billingClient;
    /**
     * Set only from the setup result; a later disconnect clears it, so operations throw until
     * startSetup runs again.
     */
    private boolean setupDone = false;

    /**
     * Starts at -1, so before any purchase handleActivityResult claims only a request code of -1.
     */
    private int purchaseRequestCode = -1;
    private String purchaseSku, purchasePayload;
    /**
     * Non-null exactly while a purchase flow is open; it also serves as the one-at-a-time lock.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public InAppBillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Only an OK response enables the other operations; the listener gets the raw
                // response code either way.
                setupDone = responseCode == BillingClient.BillingResponse.OK;
                listener.onIabSetupFinished(new IabResult(responseCode,
                        setupDone ? "Setup successful." : "Billing setup failed."));
            }

            @Override
            public void onBillingServiceDisconnected() {
                setupDone = false;
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabException {
        checkSetupDone("queryInventory");
        // The query runs on the calling thread; only the listener call is posted to the main
        // thread.
        com.android.billingclient.api.Purchase.PurchasesResult purchasesResult =
                billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        final Inventory inventory = new Inventory();
        final IabResult result = new IabResult(purchasesResult.getResponseCode(),
                "Inventory query finished.");
        // On failure, or when the client gives no list, the listener still gets an empty inventory
        // along with the result.
        if (result.isSuccess() && purchasesResult.getPurchasesList() != null) {
            // Inventory purchases carry a null payload, because the payload is known only for a
            // flow started through this helper.
            for (com.android.billingclient.api.Purchase p : purchasesResult.getPurchasesList())
                inventory.addPurchase(new Purchase(p.getSku(), p.getOriginalJson(), p.getSignature(), null));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) throws IabException {
        checkSetupDone("launchPurchaseFlow");
        if (purchaseListener != null)
            throw new IabException("Another purchase flow is in progress.");
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = payload;
        purchaseListener = listener;
        int response = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setSku(sku).setType(BillingClient.SkuType.INAPP).build());
        // If the launch itself fails, the lock is released and the listener hears the client's
        // code at once, with no purchase.
        if (response != BillingClient.BillingResponse.OK) {
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {
        // The listener is taken and cleared before anything else, so a flow reports once and an
        // update with no flow open is dropped.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null)
            return;
        // Cancellation is mapped to the helper's own -1005 so callers can tell it apart from other
        // failures.
        if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELLED, "User cancelled."), null);
            return;
        }
        if (responseCode != BillingClient.BillingResponse.OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Purchase failed."), null);
            return;
        }
        Purchase purchase = null;
        if (purchases != null) {
            // Only a purchase of the SKU this flow asked for counts; if several match, the last
            // one wins.
            for (com.android.billingclient.api.Purchase p : purchases)
                if (p.getSku().equals(purchaseSku))
                    purchase = new Purchase(p.getSku(), p.getOriginalJson(), p.getSignature(), purchasePayload);
        }
        // A purchase that fails the check is still passed on, with the -1003 result; an OK update
        // without the SKU gives -1002 and no purchase.
        if (purchase == null)
            listener.onIabPurchaseFinished(new IabResult(RESULT_BAD_RESPONSE, "No purchase data."), null);
        else if (!verifyPurchase(purchase))
            listener.onIabPurchaseFinished(new IabResult(RESULT_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchaseSku), purchase);
        else
            listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success."), purchase);
    }

    /**
     * The billing client reports purchases through its listener, so a result for the purchase
     * request code needs no further handling here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // True tells the caller to leave the result alone; any other request code is the caller's
        // to handle.
        return requestCode == purchaseRequestCode;
    }

    /**
     * True when the purchase JSON carries a valid SHA1withRSA signature by the app's public key.
     */
    public boolean verifyPurchase(Purchase purchase) {
        try {
            // The key is decoded on every check; a malformed key, a null JSON or signature, or a
            // bad encoding all land in the catch and give false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void dispose() {
        if (billingClient != null)
            billingClient.endConnection();
        billingClient = null;
        setupDone = false;
        purchaseListener = null;
    }

    private void checkSetupDone(String operation) throws IabException {
        if (!setupDone)
            throw new IabException("Billing is not set up: " + operation);
    }

    public static class IabException extends Exception {
        IabException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }
}
