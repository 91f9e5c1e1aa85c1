/*
 * Shows one downloadable effect, decides whether the user may download it, and runs its purchase
 * and download. onCreate starts billing setup, whose inventory query sets ownsPaidEffect and then
 * loads the effect's details and preview image from the server in parallel tasks. The details
 * callback sets the availability flags, effectFile and the buy button's label. onBuyDownClick then
 * toggles the video download, asks the user to buy the app, or launches the purchase flow, whose
 * result returns through onActivityResult to purchaseListener. Availability state lives in the
 * boolean fields and effectDetails, which later steps read, so details must load before buying,
 * downloading or deleting.
 */
package com.ixmetor.androidstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.ixmetor.androidstudio.audioprocessing.DownloadTask;
import com.ixmetor.androidstudio.billing.IabResult;
import com.ixmetor.androidstudio.billing.InAppBillingHelper;
import com.ixmetor.androidstudio.billing.Inventory;
import com.ixmetor.androidstudio.billing.Purchase;
import com.ixmetor.androidstudio.customviews.PleaseWaitDialog;
import com.ixmetor.androidstudio.data.FormData;
import com.ixmetor.androidstudio.data.Logger;
import com.ixmetor.androidstudio.defaults.AppConfig;
import com.ixmetor.androidstudio.enums.ServerEndpoint;
import com.ixmetor.androidstudio.enums.StoragePath;
import com.ixmetor.androidstudio.enums.TimeoutType;
import com.ixmetor.androidstudio.filebrowsers.VideoFileBrowserActivity;
import com.ixmetor.androidstudio.nativesupport.BasicDetails;
import com.ixmetor.androidstudio.util.AdHelper;
import com.ixmetor.androidstudio.util.Md5Utils;
import com.ixmetor.androidstudio.util.PayloadEncoder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyEffectActivity extends Activity {
	/**
	 * Display settings for the preview image: placeholders while loading or on failure, disk
	 * caching but no memory caching, and RGB_565 bitmaps, which use two bytes per pixel instead of
	 * four.
	 */
	DisplayImageOptions imageOptions;

	InAppBillingHelper billingHelper;

	ImageView previewImage;
	TextView effectNameView, effectTypeView, effectPriceView, statusView,
			downloadedView;
	Button buyButton, deleteButton;

	private ProgressBar downloadProgress;
	ProgressBar imageProgress;

	LinearLayout infoLayout;

	/**
	 * effectCode comes from the launching intent and serves as the billing SKU, the server lookup
	 * key and the title of the local effect record; password is taken from the details response
	 * and checked against the downloaded file by Md5Utils.
	 */
	String effectCode, password;
	String imageFileName;

	/**
	 * Server response for this effect; null until FetchEffectDetailsTask succeeds, and read
	 * afterwards by the download, status and database code.
	 */
	JSONObject effectDetails;

	private String logTag = "BuyEffectActivity";
	/**
	 * Raw payload of the purchase in flight, compared with the decoded payload that comes back to
	 * purchaseListener.
	 */
	private String purchasePayload = "";

	/**
	 * Set only after the server's vdo_name is confirmed to lie inside the special videos folder;
	 * stays null until then.
	 */
	File effectFile = null;
	/**
	 * Non-null while a video download is active; toggleVideoDownload uses this to choose between
	 * starting and stopping.
	 */
	private DownloadTask videoDownloadTask = null;
	private DownloadImageTask imageDownloadTask = null;

	/**
	 * ownsPaidEffect is replaced by the inventory query, and the details callback derives
	 * effectAvailable, needsAppPurchase and needsEffectPurchase from the ownership flags so that
	 * exactly one of the three is true after a successful load; effectDownloaded tracks whether a
	 * verified file is on disk.
	 */
	boolean ownsFullApp = true;
	boolean ownsPaidEffect = true;
	boolean effectAvailable = true;
	boolean effectDownloaded = false;
	boolean needsAppPurchase = false;
	boolean needsEffectPurchase = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effect_buy);
		setTitle(R.string.buyEffectActivity);

		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loading_image)
				.showImageForEmptyUri(R.drawable.null_image)
				.showImageOnFail(R.drawable.null_image).resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		Intent i = getIntent();
		// imageFileName names the preview both on disk under the special images folder and in the
		// image request.
		effectCode = i.getStringExtra(AppConfig.EFFECTCODE());
		imageFileName = i.getStringExtra(AppConfig.EXTRAWHITELABEL());

		previewImage = (ImageView) findViewById(R.id.imgPreview);
		imageProgress = (ProgressBar) findViewById(R.id.imgDnPg);

		effectNameView = (TextView) findViewById(R.id.effect_name);
		effectTypeView = (TextView) findViewById(R.id.effect_type);
		effectPriceView = (TextView) findViewById(R.id.effect_price);
		statusView = (TextView) findViewById(R.id.effect_status);
		downloadedView = (TextView) findViewById(R.id.effect_downloaded);

		buyButton = (Button) findViewById(R.id.buy_effect);
		deleteButton = (Button) findViewById(R.id.delete_effect);

		downloadProgress = (ProgressBar) findViewById(R.id.dn_progress);

		infoLayout = (LinearLayout) findViewById(R.id.botInfo);

		BasicDetails.ensureAppActive(this);

		// The image bar shows percentages from DownloadImageTask, so it is determinate with a
		// range of 0 to 100.
		imageProgress.setIndeterminate(false);
		imageProgress.setMax(100);

		billingHelper = new InAppBillingHelper(this, BasicDetails.getAppIdentifier(this));
		// Setup is asynchronous; the inventory is queried only after it succeeds, and a setup
		// failure closes the activity rather than leaving it without purchase data.
		billingHelper.startSetup(new InAppBillingHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Logger.logVerbose(logTag,
							"Problem setting up in-app billing: " + result);
					finish();
					return;
				}

				// The helper is nulled in onDestroy, so a callback arriving after destruction ends
				// here.
				if (billingHelper == null) {
					finish();
					return;
				}

				try {
					billingHelper.queryInventoryAsync(inventoryListener);
				} catch (InAppBillingHelper.IabException e) {
					Logger.logVerbose(logTag, e.toString());
					showErrorDialog(R.string.appLicAsyncErr);
				}
			}
		});

		placeAdBanner();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingHelper != null
				&& billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels outstanding tasks and releases billing; the listeners check for a null helper,
		// so late callbacks do nothing.
		if (videoDownloadTask != null)
			videoDownloadTask.cancel(true);
		if (imageDownloadTask != null)
			imageDownloadTask.cancel(true);

		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	public void onBuyDownClick(View v) {
		// Shared click handler for the buy, delete and apply buttons; any other view id shows the
		// illegal-app dialog, whose OK closes the activity.
		switch (BasicDetails.getViewId(v)) {
		case R.id.buy_effect:
			if (isNetworkAvailable()) {
				if (effectAvailable) {
					// A running download has already cleared effectDownloaded in onPreExecute, so
					// a click during a download goes straight to toggleVideoDownload and stops it;
					// only a finished, verified file triggers the re-download confirmation.
					if (effectDownloaded) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setCancelable(false);
						builder.setTitle(R.string.alert);
						builder.setMessage(R.string.effectAlreadyDownloaded);
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										toggleVideoDownload();
									}
								});
						builder.setNegativeButton(android.R.string.cancel,
								null);
						builder.show();
					} else {
						toggleVideoDownload();
					}
				} else {
					// Unavailable means one of two purchase needs: buying the app is only
					// explained by a dialog, while buying the effect launches the billing flow for
					// the effectCode SKU.
					if (needsAppPurchase) {
						showBuyAppDialog();
					} else {
						// The timestamp payload is checked again when the purchase returns
						purchasePayload = System.currentTimeMillis() + " ";
						// The encoded payload travels with the purchase; purchaseListener decodes
						// it and requires an exact match with purchasePayload, trailing space
						// included.
						String encodedString = PayloadEncoder
								.encode(purchasePayload);

						try {
							billingHelper.launchPurchaseFlow(this, effectCode,
									AppConfig.RCREQUEST(), purchaseListener,
									encodedString);
						} catch (InAppBillingHelper.IabException e) {
							showErrorDialog(R.string.appLicAsyncErr);
						}
					}
				}

			} else {
				showNoConnectionDialog();
			}
			break;
		case R.id.delete_effect:
			// Deleting resets the same views and flag that a failed verification would, leaving
			// the buy button as the way to download again.
			if (effectFile.exists()) {
				effectFile.delete();
				deleteButton.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				downloadedView.setText(R.string.downloadedNo);
				effectDownloaded = false;
				Toast.makeText(this, R.string.effectDelete, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.applyNow:
			// Opens the video browser in special effect mode and closes this screen.
			Intent editorIntent = new Intent(this,
					VideoFileBrowserActivity.class);
			editorIntent.putExtra(AppConfig.VIDEOEDITTYPE(),
					AppConfig.VIDEOSPEFFECT());
			startActivity(editorIntent);
			finish();
			break;
		default:
			showIllegalAppDialog();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		placeAdBanner();
	}

	/**
	 * Starts a download when none is active, otherwise stops the current one. Stopping clears the
	 * task's running flag and disables the button; in this class only a download task's
	 * onPostExecute enables it again, so the button stays disabled until the stopped task
	 * finishes.
	 */
	private void toggleVideoDownload() {
		if (videoDownloadTask != null) {
			videoDownloadTask.running = false;
			videoDownloadTask = null;
			buyButton.setEnabled(false);
		} else {
			buyButton.setText(R.string.pause);

			// Downloads into effectFile, so the details callback must have set effectFile first.
			videoDownloadTask = new DownloadTask(effectFile) {
				@Override
				protected void onProgressUpdate(Integer... progress) {
					downloadProgress.setProgress(progress[0]);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Skips view updates when the activity is closing.
					if (!isFinishing()) {
						try {
							downloadProgress.setVisibility(View.GONE);
							downloadProgress.setIndeterminate(true);
							buyButton.setText(R.string.download);

							// A file counts as downloaded only if it exists and its MD5 check
							// against the server password passes; otherwise the delete button and
							// info panel are hidden.
							effectDownloaded = effectFile.exists();
							if (effectDownloaded) {
								if (Md5Utils.verifyMd5(
										effectDetails.getString("password"),
										effectFile)) {
									downloadedView
											.setText(R.string.downloadedYes);
									deleteButton.setVisibility(View.VISIBLE);
									infoLayout.setVisibility(View.VISIBLE);
								} else {
									effectDownloaded = false;
									downloadedView
											.setText(R.string.downloadedNo);
									deleteButton.setVisibility(View.GONE);
									infoLayout.setVisibility(View.GONE);
								}
							} else {
								effectDownloaded = false;
								downloadedView.setText(R.string.downloadedNo);
								deleteButton.setVisibility(View.GONE);
								infoLayout.setVisibility(View.GONE);
							}

							videoDownloadTask = null;
							buyButton.setEnabled(true);
						} catch (Exception e) {
							effectDownloaded = false;
							downloadedView.setText(R.string.downloadedNo);
							videoDownloadTask = null;
							buyButton.setEnabled(true);
						}
					}
				}

				@Override
				protected void onPreExecute() {
					downloadProgress.setVisibility(View.VISIBLE);
					downloadProgress.setIndeterminate(false);
					effectDownloaded = false;
					deleteButton.setVisibility(View.GONE);
					infoLayout.setVisibility(View.GONE);
				}
			};

			try {
				videoDownloadTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new URL(ServerEndpoint.EFFECTDOWN.getUrl()));
			} catch (MalformedURLException e) {
			}
		}
	}

	final void refreshEffectView() {
		updateEffectStatus(false);
	}

	/**
	 * Runs after the inventory query; with no connection the user sees a dialog whose OK closes
	 * the activity.
	 */
	final void loadEffectDetails() {
		try {
			if (isNetworkAvailable()) {
				fetchDetailsAndImage();
			} else {
				showNoConnectionDialog();
			}
		} catch (MalformedURLException e) {
			showNetworkError();
		}
	}

	/**
	 * True only when a connectivity service exists and reports an active, connected network.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager
				.getActiveNetworkInfo() : null;
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private void fetchDetailsAndImage() throws MalformedURLException {
		// Preview image and details are fetched at the same time on the thread pool; the wait
		// dialog covers only the details request.
		imageDownloadTask = new DownloadImageTask() {
			private ImageLoader imageLoader = ImageLoader.getInstance();

			@Override
			protected void onPostExecute(Boolean result) {
				// The image is shown only if the task reported success and the file name resolves
				// inside the special images folder; the progress bar is hidden either way.
				if (result) {
					File img = new File(StoragePath.SPECIAL_IMAGES.getPath()
							+ File.separator + imageFileName);
					if (isInFolder(StoragePath.SPECIAL_IMAGES.getPath(), img)
							&& img.exists()) {
						imageLoader.displayImage("file://" + img.getAbsolutePath(),
								previewImage, imageOptions);
					}
				}

				imageProgress.setVisibility(View.GONE);
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				// Values above 100 are dropped; they can occur when the Retry-After total is
				// smaller than the bytes received, e.g. 3000 bytes against a total of 2000 gives
				// 150.
				if (progress[0] != 101 && progress[0] <= 100) {
					imageProgress.setProgress(progress[0]);
				}
			}
		};
		imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				imageFileName);

		final PleaseWaitDialog waitDialog = PleaseWaitDialog.show(this, "", "", true);

		FetchEffectDetailsTask task = new FetchEffectDetailsTask() {
			@Override
			protected void onPostExecute(JSONObject result) {
				if (waitDialog != null)
					waitDialog.dismiss();

				if (result != null) {
					// Stored before parsing, so it stays set even if a later field turns out to be
					// missing.
					effectDetails = result;

					try {
						password = result.getString("password");

						effectNameView.setText(result.getString("effect_name"));
						// Type free at price 0 is free; type paid at price 0 needs the full app;
						// any other combination, for example free at 0.99 or paid at 1.99, is a
						// paid effect that needs the effectCode purchase.
						if (result.getString("type").equals("free")
								&& result.getDouble("price") == 0) {
							effectTypeView.setText(R.string.free);
							effectPriceView
									.setText("$" + result.getDouble("price"));
							statusView.setText(R.string.statAvailable);
							effectAvailable = true;
							needsAppPurchase = false;
							needsEffectPurchase = false;

							// Available effects are recorded in the local database right away
							// through refreshEffectView.
							refreshEffectView();
						} else if (result.getString("type").equals("paid")
								&& result.getDouble("price") == 0) {
							effectTypeView.setText(R.string.freeWithFull);
							effectPriceView
									.setText("$" + result.getDouble("price"));

							if (ownsFullApp) {
								statusView.setText(R.string.statAvailable);
								effectAvailable = true;
								needsAppPurchase = false;
								needsEffectPurchase = false;

								refreshEffectView();
							} else {
								statusView.setText(R.string.statBuyApp);
								effectAvailable = false;
								needsAppPurchase = true;
								needsEffectPurchase = false;
							}
						} else {
							effectTypeView.setText(R.string.paidEffect);
							effectPriceView
									.setText("$" + result.getDouble("price"));

							if (ownsPaidEffect) {
								statusView.setText(R.string.statAvailable);
								effectAvailable = true;
								needsAppPurchase = false;
								needsEffectPurchase = false;

								refreshEffectView();
							} else {
								statusView.setText(R.string.statBuyEffect);
								effectAvailable = false;
								needsAppPurchase = false;
								needsEffectPurchase = true;
							}
						}

						// The video name from the server is resolved under the special videos
						// folder; a name that escapes it, such as one starting with ../, disables
						// the buy button and leaves effectFile unset.
						File videoFile = new File(
								StoragePath.SPECIAL_VIDEOS.getPath()
										+ File.separator
										+ result.getString("vdo_name"));
						if (!isInFolder(StoragePath.SPECIAL_VIDEOS.getPath(),
								videoFile)) {
							buyButton.setEnabled(false);
							return;
						}
						effectFile = videoFile;
						// Only available effects check the disk; for effects still to be bought,
						// the button label names the purchase instead.
						if (effectAvailable) {
							if (effectFile.exists()) {
								if (Md5Utils
										.verifyMd5(password, effectFile)) {
									downloadedView
											.setText(R.string.downloadedYes);
									effectDownloaded = true;
									deleteButton.setVisibility(View.VISIBLE);
									infoLayout.setVisibility(View.VISIBLE);
								} else {
									downloadedView
											.setText(R.string.downloadedNo);
									effectDownloaded = false;
								}
							} else {
								downloadedView.setText(R.string.downloadedNo);
								effectDownloaded = false;
							}

							buyButton.setText(R.string.download);
						} else if (needsAppPurchase) {
							buyButton.setText(R.string.buyapptitle);
						} else if (needsEffectPurchase) {
							buyButton.setText(R.string.buyEffectTitle);
						}
					} catch (JSONException e) {
						// A missing or mistyped field disables buying on this screen.
						buyButton.setEnabled(false);
						return;
					}
				} else {
					// No JSON (a non-200 response, an IO error or a parse failure) disables buying
					// and shows an error whose OK closes the activity.
					buyButton.setEnabled(false);
					showNetworkError();
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(
				ServerEndpoint.EFFECTDETAIL.getUrl()));
	}

	/**
	 * Makes sure the effect is in the local effects table, then marks it available and refreshes
	 * the download views; showThanks is true only after a purchase.
	 */
	private void updateEffectStatus(boolean showThanks) {
		boolean databaseFound = false;
		ArrayList<FormData> list = MainApp.getHelper().getEffects();
		try {
			for (int i = 0; i < list.size(); i++) {
				// Matches rows by title against effectCode; a matching row with a non-empty
				// extension is left alone, and one with a null or empty extension gets the server
				// password written through updatePassword.
				if (list.get(i).title.equals(effectCode)) {
					if (list.get(i).extension != null
							&& !list.get(i).extension.equals(null)
							&& !list.get(i).extension.equals("")) {
						databaseFound = true;
					} else {
						MainApp.getHelper()
								.updatePassword(effectCode,
										effectDetails.getString("password"));

						databaseFound = true;
					}

					break;
				}
			}

			if (!databaseFound) {
				// New records are passed as seven strings in this fixed order.
				String[] data = new String[7];
				data[0] = effectCode;
				data[1] = effectDetails.getString("effect_name");
				data[2] = effectDetails.getString("image_name");
				data[3] = effectDetails.getString("vdo_name");
				data[4] = effectDetails.getString("loop_req");
				data[5] = effectDetails.getString("vdo_duration");
				data[6] = effectDetails.getString("password");

				MainApp.getHelper().addEffect(data);
			}
		} catch (JSONException e) {
		}

		// The available state is set even when the database step above failed on a missing field.
		statusView.setText(R.string.statAvailable);
		try {
			effectAvailable = true;
			needsAppPurchase = false;
			needsEffectPurchase = false;

			if (effectFile.exists()) {
				if (Md5Utils.verifyMd5(effectDetails.getString("password"),
						effectFile)) {
					downloadedView.setText(R.string.downloadedYes);
					effectDownloaded = true;
					deleteButton.setVisibility(View.VISIBLE);
					infoLayout.setVisibility(View.VISIBLE);
				} else {
					downloadedView.setText(R.string.downloadedNo);
					effectDownloaded = false;
					deleteButton.setVisibility(View.GONE);
					infoLayout.setVisibility(View.GONE);
				}
			} else {
				downloadedView.setText(R.string.downloadedNo);
				effectDownloaded = false;
				deleteButton.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
			}

			buyButton.setText(R.string.download);
		} catch (Exception e) {
		}

		if (showThanks) {
			showThankYouDialog();
		}
	}

	/**
	 * Both paths are made canonical, which resolves .. and symbolic links, and then the file's
	 * parent chain is walked upward. Example: folder /a/b and file /a/b/c/d.mp4 match at /a/b;
	 * /a/b/../x.mp4 becomes /a/x.mp4, whose parents /a and / never equal /a/b, so the result is
	 * false. An IOException also gives false.
	 */
	private static boolean isInFolder(String folderPath, File file) {
		try {
			File folder = new File(folderPath + File.separator)
					.getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			while (parent != null) {
				if (parent.equals(folder)) {
					return true;
				}
				parent = parent.getParentFile();
			}
		} catch (IOException e) {
		}
		return false;
	}

	private void showThankYouDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.appBoughtThank);
		builder.setMessage(R.string.effectBoughtThankMsg);
		builder.setPositiveButton(android.R.string.ok, null);

		builder.show();
	}

	/**
	 * If AdHelper returns no view, the existing banner content is left untouched.
	 */
	private void placeAdBanner() {
		FrameLayout layout = (FrameLayout) findViewById(R.id.adsPlacer);

		AdView adView = AdHelper.createBannerAd(this);
		if (adView != null) {
			layout.removeAllViews();
			layout.addView(adView);
			adView.loadAd(AdHelper.createAdRequest());
		}
	}

	private void showNoConnectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.actnettitle);
		builder.setMessage(R.string.actnet);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	/**
	 * Unlike the network dialogs, this one keeps the activity open.
	 */
	private void showErrorDialog(int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.errortitle);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, null);

		builder.show();
	}

	final void showNetworkError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.errortitle);
		builder.setMessage(R.string.net_error);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	private void showIllegalAppDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.illegalApp);
		builder.setMessage(R.string.dnFromGoogle);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}

	private void showBuyAppDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.buyapptitle);
		builder.setMessage(R.string.buyappforeffect);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	/**
	 * -1003 gives the verification message, -1005 the cancelled message, and any other code the
	 * generic purchase error.
	 */
	private void showBillingError(int errorCode) {
		int id = R.string.appBuyError;
		switch (errorCode) {
		case -1003:
			id = R.string.appBuyErrorVerification;
			break;
		case -1005:
			id = R.string.appBuyErrorCancelled;
			break;
		}
		showErrorDialog(id);
	}

	/**
	 * Runs once billing setup succeeds; ownsPaidEffect becomes true only when the inventory holds
	 * a purchase for effectCode that the helper verifies, and details are loaded only after that,
	 * so the details callback sees the final ownership.
	 */
	InAppBillingHelper.QueryInventoryFinishedListener inventoryListener = new InAppBillingHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (billingHelper == null) {
				finish();
				return;
			}

			if (result.isFailure()) {
				finish();
				return;
			}

			Purchase effectPurchase = inventory.getPurchase(effectCode);
			ownsPaidEffect = (effectPurchase != null && billingHelper
					.verifyPurchase(effectPurchase));

			loadEffectDetails();
		}
	};

	/**
	 * Checks run in order: destroyed activity, failed result, payload mismatch, then SKU and
	 * response code. Any failure shows an error and leaves the effect unavailable; a success
	 * records the effect and shows thanks.
	 */
	private InAppBillingHelper.OnIabPurchaseFinishedListener purchaseListener = new InAppBillingHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (billingHelper == null) {
				return;
			}

			if (result.isFailure()) {
				showBillingError(result.getResponse());
				return;
			}

			// A payload that decodes to anything other than the timestamp string sent for this
			// purchase is reported like a verification failure.
			if (!PayloadEncoder.decode(purchase.getDeveloperPayload()).equals(
					purchasePayload)) {
				showBillingError(-1003);
				return;
			}

			if (!purchase.getSku().equals(effectCode)
					|| result.getResponse() != 0) {
				if (result.getResponse() == 0) {
					showBillingError(-1003);
				} else {
					showBillingError(result.getResponse());
				}
				return;
			}

			Logger.logDebug(logTag, "Purchase successful.");

			updateEffectStatus(true);
		}
	};

	/**
	 * Downloads the preview image named by params[0] to a .tmp2 file and renames it into place
	 * only when the full length arrived, so a partial file never takes the final name.
	 */
	class DownloadImageTask extends AsyncTask<String, Integer, Boolean> {
		private HttpURLConnection connection = null;

		@Override
		protected Boolean doInBackground(String... params) {
			String extURL = ServerEndpoint.IMGDN.getUrl();

			long downloadedLength = -1;
			long totalLength = 0;

			File imageFile = new File(StoragePath.SPECIAL_IMAGES.getPath()
					+ File.separator + params[0]);
			File imageTmpFile = new File(imageFile.getAbsolutePath() + ".tmp2");

			if (!isInFolder(StoragePath.SPECIAL_IMAGES.getPath(), imageFile)) {
				return false;
			}

			try {

				// An existing image is reused without any request.
				if (imageFile.exists()) {
					return true;
				}

				URL url = new URL(extURL);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setDefaultUseCaches(false);

				if (imageTmpFile.exists()) {
					imageTmpFile.delete();
				}

				connection.setConnectTimeout(TimeoutType.CONNECTION
						.getTimeout());
				connection.setReadTimeout(TimeoutType.SOCKET.getTimeout());

				String s = "imgname="
						+ URLEncoder.encode(params[0], "UTF-8");

				// The body length is fixed up front; s is URL-encoded ASCII, so its byte count
				// matches what the PrintWriter writes.
				connection.setFixedLengthStreamingMode(s.getBytes().length);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				PrintWriter out = new PrintWriter(
						connection.getOutputStream());
				out.print(s);
				out.close();

				int status = connection.getResponseCode();

				if (status == HttpURLConnection.HTTP_OK
						|| status == HttpURLConnection.HTTP_PARTIAL) {
					totalLength = connection.getContentLength();
					// Without a content length, the total size is read from the Retry-After header
					if (totalLength < 0) {
						totalLength = connection.getHeaderFieldInt(
								"Retry-After", 0);
					}
					downloadedLength = 0;

					InputStream input = connection.getInputStream();
					FileOutputStream output = new FileOutputStream(
							imageTmpFile);
					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
						downloadedLength += count;

						// Cancellation stops the loop after the current chunk has been written.
						if (isCancelled()) {
							break;
						}

						// Progress is published only when a positive total is known; with 51200 of
						// 204800 bytes it reports 25.
						if (totalLength > 0) {
							publishProgress((int) (100 * downloadedLength / totalLength));
						}

						output.flush();
					}
					output.close();
					input.close();
					// Without either header, the whole body is what arrived before its end.
					if (totalLength <= 0 && !isCancelled()) {
						totalLength = downloadedLength;
					}
				}

				connection.disconnect();
			} catch (Exception e) {
				connection.disconnect();
				imageTmpFile.delete();
			}

			boolean success;
			// Success needs a positive total equal to the bytes read and a successful rename: 2048
			// of 2048 moves the file; 1024 of 2048 falls to the else branch and keeps the
			// temporary file unless cancelled; 3000 of 2048 enters this branch but fails the
			// equality check.
			if (totalLength <= downloadedLength && totalLength > 0) {
				if (imageFile.exists()) {
					imageFile.delete();
				}

				success = totalLength == downloadedLength
						&& imageTmpFile.renameTo(imageFile);
			} else {
				if (isCancelled()) {
					imageTmpFile.delete();
				}

				success = false;
			}

			return success;
		}
	}

	/**
	 * Posts effectCode to the details endpoint and parses a 200 response as one JSON object; any
	 * other status, IO error or parse error yields null, which the caller treats as a network
	 * error.
	 */
	class FetchEffectDetailsTask extends AsyncTask<URL, Integer, JSONObject> {
		private HttpURLConnection connection = null;

		@Override
		protected JSONObject doInBackground(URL... params) {
			URL url = params[0];
			JSONObject json = null;
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setDefaultUseCaches(false);
				connection.setConnectTimeout(TimeoutType.CONNECTION
						.getTimeout());
				connection.setReadTimeout(TimeoutType.SOCKET.getTimeout());

				String s = "effectCode="
						+ URLEncoder.encode(effectCode, "UTF-8");

				connection.setFixedLengthStreamingMode(s.getBytes().length);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(s);
				out.close();

				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(is));
					// Only the first line is read, so the server's JSON must be on a single line.
					String line = rd.readLine();
					is.close();
					rd.close();

					json = new JSONObject(line);
				}
			} catch (IOException e) {
				Logger.logVerbose(logTag, e.toString());
			} catch (JSONException e) {
				Logger.logVerbose(logTag, e.toString());
			} finally {
				// The connection is released on every path.
				if (connection != null)
					connection.disconnect();
			}

			return json;
		}
	}
}
