/*
 * Lists the app's upgrades that can be bought and starts a purchase when one is tapped. onCreate
 * shows a wait dialog, then creates PurchaseState and BillingManager. Once purchases load, the
 * callback closes the screen if the in-app item is already owned. Otherwise it queries the in-app
 * SKU and then, if subscriptions are supported, both subscription SKUs, and dismisses the dialog
 * at the end of that chain. Each successful query appends to products and inflates one row per
 * entry. A row's view id is its index into products, which onClick uses to pick the SKU to buy.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.utils.AdsLoader;
import com.ixmetor.androidstudio.utils.BillingManager;
import com.ixmetor.androidstudio.utils.PurchaseState;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

public class BuyUpgradeActivity extends Activity implements View.OnClickListener {

	/**
	 * Holds one row per product, added in the same order as products, so a child's position
	 * matches its products index.
	 */
	private LinearLayout itemContainer = null;
	private MoPubView adView = null;
	private PleaseWaitDialog progressDialog = null;
	private BillingManager billingManager = null;
	private PurchaseState purchaseState = null;
	private LayoutInflater inflater = null;
	/**
	 * Filled only by queryProducts, in step with the rows added to itemContainer.
	 */
	private List<SkuDetails> products = null;

	private class ItemViewHolder {
		TextView typeText = null;
		TextView titleText = null;
		TextView priceText = null;
		TextView descriptionText = null;
		TextView trialPeriodText = null;
		TextView introOfferText = null;
	}

	/**
	 * Billing events arrive here: purchase outcomes become dialogs, and a completed purchase leads
	 * to the thank-you dialog.
	 */
	private PurchaseState.PurchaseCallback billingCallback = new PurchaseState.PurchaseCallback() {
		@Override
		public void onBillingSetup() {
		}

		@Override
		public void onPurchasesLoaded() {
			// progressDialog doubles as a one-shot guard. It is nulled when the last query
			// finishes, so a later purchase reload neither queries again nor adds duplicate rows.
			if (progressDialog != null) {
				if (purchaseState.inAppPurchased) {
					finish();
				} else {
					List<String> skuList = new ArrayList<>();
					skuList.add(purchaseState.inAppSku);
					// The queries are chained through onDone, so the subscription query starts
					// only after the in-app rows are added, and the dialog is dismissed by
					// whichever callback ends the chain.
					queryProducts(skuList, "inapp", billingManager.areSubscriptionsSupported() ? new Runnable() {
						@Override
						public void run() {
							List<String> subsSkuList = new ArrayList<>();
							subsSkuList.add(purchaseState.secondSubscriptionSku);
							subsSkuList.add(purchaseState.firstSubscriptionSku);
							queryProducts(subsSkuList, "subs", new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									progressDialog = null;
								}
							});
						}
					} : new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							progressDialog = null;
						}
					});
				}
			}
		}

		@Override
		public void onPurchaseCancelled() {
			showError(R.string.appBuyErrorCancelled);
		}

		@Override
		public void onPurchaseFailed() {
			showError(R.string.appBuyError);
		}

		@Override
		public void onPurchaseCompleted() {
			showThankYou();
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.upgrade_app_layout);
		setTitle(R.string.upgradeAcvityOffers);
		itemContainer = findViewById(R.id.parentLayout);
		products = new ArrayList<>();
		loadAds();
		inflater = LayoutInflater.from(this);
		// Shown before billing starts so the screen stays blocked until onPurchasesLoaded finishes
		// its queries.
		progressDialog = PleaseWaitDialog.show(BuyUpgradeActivity.this, "", "", true);
		// PurchaseState must exist before BillingManager, which is given it.
		purchaseState = new PurchaseState(this, billingCallback);
		billingManager = new BillingManager(this, purchaseState);
	}

	private void addItems(List<SkuDetails> productList) {
		for (SkuDetails product : productList) {
			ItemViewHolder container = new ItemViewHolder();
			View itemContainer = inflater.inflate(R.layout.buy_upgrade_items, this.itemContainer, false);
			container.typeText = itemContainer.findViewById(R.id.itemType);
			container.titleText = itemContainer.findViewById(R.id.itemTitle);
			container.priceText = itemContainer.findViewById(R.id.itemPrice);
			container.descriptionText = itemContainer.findViewById(R.id.itemDescription);
			container.trialPeriodText = itemContainer.findViewById(R.id.itemTrialPeriod);
			container.introOfferText = itemContainer.findViewById(R.id.itemIntroOffer);
			// Only in-app rows show the type label, and only subscription rows may show trial and
			// intro-offer lines. A product of any other type keeps the inflated texts but is still
			// added and clickable.
			if (product.getType().equals("inapp")) {
				container.typeText.setVisibility(View.VISIBLE);
				container.titleText.setText(product.getTitle());
				container.priceText.setText(product.getPrice());
				container.descriptionText.setText(product.getDescription());
				container.trialPeriodText.setVisibility(View.GONE);
				container.introOfferText.setVisibility(View.GONE);
			} else if (product.getType().equals("subs")) {
				container.typeText.setVisibility(View.GONE);
				container.titleText.setText(product.getTitle());
				container.priceText.setText(product.getPrice());
				container.descriptionText.setText(product.getDescription());
				if (product.getFreeTrialPeriod() != null && !product.getFreeTrialPeriod().equals("")) {
					container.trialPeriodText.setVisibility(View.VISIBLE);
					// the number between the first and the last character of the period string
					int trialPeriodDays = Integer.parseInt(product.getFreeTrialPeriod().substring(1, product.getFreeTrialPeriod().length() - 1));
					container.trialPeriodText.setText(getString(R.string.upgradeTrialPeriod, trialPeriodDays));
				} else {
					container.trialPeriodText.setVisibility(View.GONE);
				}
				if (product.getIntroductoryPrice() != null && !product.getIntroductoryPrice().equals("") && product.getIntroductoryPricePeriod() != null && !product.getIntroductoryPricePeriod().equals("")) {
					container.introOfferText.setVisibility(View.VISIBLE);
					// Same trimming as the trial period. The middle of the string becomes the
					// cycle count, shown together with product.getIntroductoryPrice().
					int introOfferCycles = Integer.parseInt(product.getIntroductoryPricePeriod().substring(1, product.getIntroductoryPricePeriod().length() - 1));
					container.introOfferText.setText(getString(R.string.upgradeIntroOffer, introOfferCycles, product.getIntroductoryPrice()));
				} else {
					container.introOfferText.setVisibility(View.GONE);
				}
			}
			// The id is the child count before adding: 0 for the first row, 1 for the second. This
			// matches the row's index in products as long as rows are only added here.
			itemContainer.setId(this.itemContainer.getChildCount());
			itemContainer.setOnClickListener(this);
			this.itemContainer.addView(itemContainer);
		}
	}

	@Override
	public void onClick(View v) {
		int index = BasicDetails.getViewId(v);
		// Ids outside products are ignored, so a view that maps to no product does nothing.
		if (index >= 0 && index < products.size()) {
			SkuDetails product = products.get(index);
			String oldSKU = null;
			// If both subscriptions are active, the first one is the one replaced; oldSKU stays
			// null when neither is active.
			if (purchaseState.firstSubscriptionActive) {
				oldSKU = purchaseState.firstSubscriptionSku;
			} else if (purchaseState.secondSubscriptionActive) {
				oldSKU = purchaseState.secondSubscriptionSku;
			}
			if (product.getType().equals("subs")) {
				billingManager.launchReplacePurchase(product.getSku(), oldSKU, "subs");
			} else {
				billingManager.launchPurchase(product.getSku(), "inapp");
			}
		}
	}

	private void queryProducts(final List<String> productIds, final String productType, final Runnable onDone) {
		billingManager.querySkuDetails(productType, productIds, new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
				// 0 is the OK response code
				if (responseCode == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
					// products is extended before the rows are built so their indices line up.
					products.addAll(skuDetailsList);
					addItems(skuDetailsList);
				}
				// onDone runs even when the query fails or returns nothing, so the chain still
				// reaches the dialog dismissal.
				if (onDone != null) {
					onDone.run();
				}
			}
		});
	}

	private void showThankYou() {
		// The upgraded status is stored before the dialog appears, whether or not the user then
		// taps OK.
		BasicDetails.updateAppStatus(BuyUpgradeActivity.this, true);
		AlertDialog.Builder builder = new AlertDialog.Builder(BuyUpgradeActivity.this);
		// Not cancelable, so the dialog can only be left through OK, which closes the activity.
		builder.setCancelable(false);
		builder.setTitle(R.string.appBoughtThank);
		builder.setMessage(R.string.appBoughtThankMsg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	private void showError(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.errortitle);
		builder.setMessage(messageId);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// onConfigurationChanged is only called when the activity handles the change itself, so
		// the ad view is rebuilt here for the new configuration.
		loadAds();
	}

	private void loadAds() {
		FrameLayout adPlace = findViewById(R.id.adsPlacer);
		// Any previous ad view is destroyed before a new one is created; if AdsLoader returns
		// null, the placeholder's children are left as they are.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		adView = AdsLoader.createAdView(this);
		if (adView != null) {
			adPlace.removeAllViews();
			adPlace.addView(adView);
			adView.loadAd();
		}
	}

	@Override
	protected void onDestroy() {
		// Billing is released before super.onDestroy(); billingManager is null only if onCreate
		// did not reach its last line.
		if (billingManager != null)
			billingManager.destroy();
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}
}
