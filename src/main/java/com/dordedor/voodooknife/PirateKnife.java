/*
 * Hosts the Cocos2d-x game activity and connects it to Android services: a bottom banner ad,
 * interstitial ads, in-app billing for four items, vibration, sharing and rating. onCreate loads
 * the stored purchase flags through PreferencesHelper and builds the ad views. It then starts
 * billing setup, whose inventory query rewrites those flags from the store's answer. Static
 * methods reach the running activity through getContext(), and showAdmob, hideAdmob and the
 * interstitial methods post their view work to the UI thread. The static flags mIsRemoveAds and
 * mExitAfterAd steer ads: the first suppresses them, and the second makes a closed or failed
 * interstitial call the native exit().
 */
package com.dordedor.voodooknife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dordedor.voodooknife.utills.IabHelper;
import com.dordedor.voodooknife.utills.IabResult;
import com.dordedor.voodooknife.utills.Inventory;
import com.dordedor.voodooknife.utills.Purchase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PirateKnife extends Cocos2dxActivity {
	private static final String	AD_MOB_KEY				= "YOUR_BANNER_AD_UNIT_ID";
	private static final String	AD_MOB_KEY_INTERSTITIAL	= "YOUR_INTERSTITIAL_AD_UNIT_ID";
	/**
	 * Package name used to build the store listing URI in showRateDialog.
	 */
	private static final String	APP_PNAME				= "com.dordedor.voodooknife";

	static {
		// Loads the native game library when the class is first used; the native exit and
		// exitBanner methods below are bound to it.
		System.loadLibrary("cocos2dcpp");
	}

	private static final String MOBILE_CORE_APP_ID = "YOUR_MOBILE_CORE_APP_ID";
	private IInAppBillingService mService;

	// debug
	static final String TAG = "Pirate";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * A single interstitial shared by all static callers; it is created in onCreate, so the show
	 * methods need onCreate to have run first.
	 */
	private static InterstitialAd	interstitialAds	= null;

	// The helper object
	static IabHelper mHelper;

	// --- SKU’s
	static final String REMOVE_ADS = "remove_ads";
	/**
	 * Mirrors PreferencesHelper.isAdsDisabled(). It is refreshed after settings load, after the
	 * inventory query and after a remove_ads purchase, and the ad methods read it instead of the
	 * preferences.
	 */
	static boolean mIsRemoveAds = false;
	/**
	 * Set to true only by showMenuAd; while it is true, the ad listener calls exit() once the
	 * interstitial closes or fails to load. onCreate resets it to false.
	 */
	static boolean mExitAfterAd = false;
	static final String HOOK = "pirate_hook";
	static final String GUN_1 = "gun";
	static final String GUN_2 = "gun_1";

	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static AdView					adView;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Settings must load before the flag is read; otherwise PreferencesHelper returns its
		// default false and the banner would show for a paying user until the inventory query
		// finishes.
		PreferencesHelper.loadSettings(this);
		mIsRemoveAds = PreferencesHelper.isAdsDisabled();
		mExitAfterAd = false;

		interstitialAds = new InterstitialAd(this);
		interstitialAds.setAdUnitId(AD_MOB_KEY_INTERSTITIAL);
		interstitialAds.setAdListener(adListener);

		adView = new AdView(this);
		adView.setAdUnitId(AD_MOB_KEY);
		adView.setAdSize(AdSize.BANNER);
		if (mIsRemoveAds) adView.setVisibility(View.INVISIBLE);
		// The full-size wrapper, with bottom and horizontally centred gravity, places the banner
		// at the bottom edge on top of the game view.
		ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		LinearLayout adLayout = new LinearLayout(this);
		adLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		adLayout.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		// The banner loads even when it is hidden, so showAdmob can later reveal it without a new
		// request.
		adView.loadAd(adRequest);
		addContentView(adLayout, adParams);

		// Billing starts last, after adView exists, because the inventory listener sets adView's
		// visibility.
		billingInit();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for RGB565 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Destroying helper.");
		// Dispose releases the billing helper; nulling the field makes this guard skip a second
		// dispose.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	public static native void exitBanner();

	public static native void exit();

	/**
	 * Starts a purchase flow only while the cached flag says the item is not owned. The result
	 * arrives through onActivityResult and then mPurchaseFinishedListener; buyGun1, buyGun2 and
	 * buyHook follow the same pattern.
	 */
	public static void removeAds() {
		if (PreferencesHelper.isAdsDisabled() == false) {
			String payload = "";
			mHelper.launchPurchaseFlow((Activity) getContext(), REMOVE_ADS, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}

	public static void buyGun1() {
		if (PreferencesHelper.isBoughtGun1() == false) {
			String payload = "";
			mHelper.launchPurchaseFlow((Activity) getContext(), GUN_1, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}

	public static void buyGun2() {
		if (PreferencesHelper.isBoughtGun2() == false) {
			String payload = "";
			mHelper.launchPurchaseFlow((Activity) getContext(), GUN_2, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}

	public static void buyHook() {
		if (PreferencesHelper.isBoughtHook() == false) {
			String payload = "";
			mHelper.launchPurchaseFlow((Activity) getContext(), HOOK, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}

	public static boolean isRemovedAds() {
		return PreferencesHelper.isAdsDisabled();
	}

	public static boolean isGun1Bought() {
		return PreferencesHelper.isBoughtGun1();
	}

	public static boolean isGun2Bought() {
		return PreferencesHelper.isBoughtGun2();
	}

	public static boolean isHookBought() {
		return PreferencesHelper.isBoughtHook();
	}

	/**
	 * Setup is asynchronous, and the inventory query is issued only after it succeeds; on failure
	 * the flags loaded from preferences stay as they were.
	 */
	private void billingInit() {
		mHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	/**
	 * Treats the store inventory as the source of truth. For each of the four SKUs it saves true
	 * when a purchase is present and passes verifyDeveloperPayload, and false otherwise, so a
	 * stored flag is cleared if the store no longer reports that item. A failed query returns
	 * before any flag is written.
	 */
	IabHelper.QueryInventoryFinishedListener	mGotInventoryListener	= new IabHelper.QueryInventoryFinishedListener() {
																			private static final String	TAG	= "pirate";

																			@Override
																			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
																				Log.d(TAG, "Query inventory finished.");

																				if (result.isFailure()) {
																					Log.d(TAG, "Failed to query inventory: " + result);
																					return;
																				} else {
																					Log.d(TAG, "Query inventory was successful.");

																					Purchase removeAds = inventory.getPurchase(REMOVE_ADS);
																					PreferencesHelper.savePurchase(PirateKnife.getContext(),PreferencesHelper.Purchase.DISABLE_ADS, (removeAds != null && verifyDeveloperPayload(removeAds)));
																					mIsRemoveAds = PreferencesHelper.isAdsDisabled();
																					
																					// The banner is shown or hidden here to match the
																					// refreshed flag.
																					if (mIsRemoveAds) {
																						adView.setVisibility(View.INVISIBLE);
																					} else {
																						adView.setVisibility(View.VISIBLE);
																					}
																					
																					Purchase gun_1 = inventory.getPurchase(GUN_1);
																					PreferencesHelper.savePurchase(PirateKnife.getContext(),PreferencesHelper.Purchase.GUN_1, (gun_1 != null && verifyDeveloperPayload(gun_1)) );
																					
																					Purchase gun_2 = inventory.getPurchase(GUN_2);
																					PreferencesHelper.savePurchase(PirateKnife.getContext(),PreferencesHelper.Purchase.GUN_2, (gun_2 != null && verifyDeveloperPayload(gun_2)));

																					Purchase hook = inventory.getPurchase(HOOK);
																					PreferencesHelper.savePurchase(PirateKnife.getContext(),PreferencesHelper.Purchase.HOOK, (hook != null && verifyDeveloperPayload(hook)));
																				}
																			}
																		};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper claims only results belonging to its own purchase flow; anything else goes to
		// the normal activity handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	
	/**
	 * Runs when a purchase flow ends; a failure, or a purchase failing verifyDeveloperPayload,
	 * returns without saving. A success for a known SKU stores true for that item, and a
	 * remove_ads purchase also hides the banner at once. A SKU that matches none of the four is
	 * ignored.
	 */
	static IabHelper.OnIabPurchaseFinishedListener	mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener() {
																					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
																						Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

																						if (result.isFailure()) {
																							return;
																						}
																						
																						if (!verifyDeveloperPayload(purchase)) {
																							return;
																						}
																						
																						Log.d(TAG, "Purchase successful.");

																						if (purchase.getSku().equals(REMOVE_ADS)) {
																							PreferencesHelper.savePurchase(PirateKnife.getContext(), PreferencesHelper.Purchase.DISABLE_ADS, true);
																							mIsRemoveAds = PreferencesHelper.isAdsDisabled();																							
																							if (mIsRemoveAds) {
																								adView.setVisibility(View.INVISIBLE);
																							} else {
																								adView.setVisibility(View.VISIBLE);
																							}																							
																						} else if (purchase.getSku().equals(GUN_1)) {
																							PreferencesHelper.savePurchase(PirateKnife.getContext(), PreferencesHelper.Purchase.GUN_1, true);
																						} else if (purchase.getSku().equals(GUN_2)) {
																							PreferencesHelper.savePurchase(PirateKnife.getContext(), PreferencesHelper.Purchase.GUN_2, true);
																						} else if (purchase.getSku().equals(HOOK)) {
																							PreferencesHelper.savePurchase(PirateKnife.getContext(), PreferencesHelper.Purchase.HOOK, true);
																						}
																					}
																				};

	static boolean verifyDeveloperPayload(Purchase p) {
		return true;

	}

	/**
	 * The int duration widens to the long milliseconds that Vibrator.vibrate takes.
	 */
	public static void vibrate(int millis) {
		Vibrator vib = (Vibrator) PirateKnife.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(millis);

	}

	/**
	 * Shows the interstitial without checking the remove-ads flag, unlike showAd.
	 */
	public static void moreGames() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showInterstitialAddMob();
			}
		});
	}

	public static void showAd() {
		if (!mIsRemoveAds) {
			showInterstitialAddMob();
		}
	}

	/**
	 * Ends in exit() either way. With ads removed it exits at once; otherwise it sets
	 * mExitAfterAd, and the ad listener exits when the interstitial closes or fails to load.
	 */
	public static void showMenuAd() {
		if (mIsRemoveAds) {
			exit();
		} else {
			mExitAfterAd = true;
			showInterstitialAddMob();
		}
	}

	/**
	 * Only loads the ad; the ad is displayed by adListener.onAdLoaded, which calls show() as soon
	 * as loading completes.
	 */
	public static void showInterstitialAddMob() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {				
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitialAds.loadAd(adRequest);
			}
		});

	}

	/**
	 * Returns true when the screen size class is LARGE or XLARGE, and false for NORMAL, SMALL and
	 * undefined sizes; for example, a LARGE configuration takes the early return.
	 */
	public static boolean isTablet(Context context) {
		// Verifies if the Generalized Size of the device is XLARGE
		// being this one a default tablet size.
		boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		// Verifies if the Generalized Size is LARGE
		boolean large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (large) {
			return true;
		}

		return xlarge || large;
	}

	public static void createShareDialog() {
		// Shares the text of the my_link string resource.
		createShareDialog(PirateKnife.getContext().getString(R.string.my_link));
	}

	public static void showRateDialog() {
		
		// Opens this package's store listing through a market: URI.
		PirateKnife.getContext().startActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME )));
	}

	public static void createShareDialog(String text) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		// Sends plain text with ACTION_SEND, so the platform offers the apps that accept it.
		PirateKnife.getContext().startActivity(sendIntent);
	}

	/**
	 * Drives interstitial display: onAdLoaded shows the ad. When showMenuAd has asked for it,
	 * closing the ad or a load failure ends the app through exit(), so the game does not wait on
	 * an ad that never appears.
	 */
	AdListener	adListener	= new AdListener() {
												public void onAdClosed() {
													super.onAdClosed();
													if (mExitAfterAd) exit();
												}

												public void onAdFailedToLoad(int errorCode) {
													super.onAdFailedToLoad(errorCode);
													if (mExitAfterAd) exit();
												}

												public void onAdLeftApplication() {
													super.onAdLeftApplication();
												}

												public void onAdOpened() {
													super.onAdOpened();
												}

												@Override
												public void onAdLoaded() {
													interstitialAds.show();
													super.onAdLoaded();
												}
											};

	/**
	 * Reveals the banner only while ads are not removed, posting to the UI thread because views
	 * may only be changed there.
	 */
	static void showAdmob() {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!mIsRemoveAds) adView.setVisibility(View.VISIBLE);

			}
		});
	}

	/**
	 * Hides the banner no matter what the remove-ads flag says.
	 */
	static void hideAdmob() {

		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setVisibility(View.INVISIBLE);
			}
		});

	}

}
