package com.dordedor.voodooknife;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.StandInStore;
import com.google.android.gms.ads.AdView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PirateKnifeTest {
	private static final String				BIND		= "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Purchase JSON in the shape Purchase parses, naming the remove_ads product.
	 */
	private static final String				NO_ADS_DATA	= "{\"productId\":\"remove_ads\"}";

	private final Application				app			= RuntimeEnvironment.getApplication();
	private final SharedPreferences			settings	= app.getSharedPreferences("settings", 0);
	private StandInStore					store;
	private ActivityController<PirateKnife>	controller;
	private PirateKnife						game;

	@Before
	public void installStore() {
		store = new StandInStore(app);
		// Routes the same explicit intent IabHelper binds to this store, so asInterface finds the
		// local interface and needs no cross-process proxy.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), new ComponentName("com.android.vending", "Store"), store);
	}

	private void launch(boolean storeReachable) {
		if (!storeReachable) {
			// This makes bindService return false, so the helper reports code 3 at once and
			// nothing needs idling.
			shadowOf(app).declareActionUnbindable(BIND);
		}
		controller = Robolectric.buildActivity(PirateKnife.class).setup();
		game = controller.get();
		// Setup answers and inventory results arrive as posts to the main looper, so it is idled
		// with 10 ms pauses for up to 500 rounds (about five seconds) until the "pirate" tag logs;
		// when the store is unreachable, the loop condition ends it at once.
		for (int i = 0; storeReachable && i < 500 && ShadowLog.getLogsForTag("pirate").isEmpty(); i++) {
			shadowOf(getMainLooper()).idle();
			LockSupport.parkNanos(10000000);
		}
	}

	private View banner() {
		// The banner is the first child of the content's second child, the bottom-centred
		// LinearLayout.
		return ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1)).getChildAt(0);
	}

	private IntentSenderRequest lastBuy() {
		return shadowOf(game).getLastIntentSenderRequest();
	}

	private String skuBought() {
		assertEquals(PirateKnife.RC_REQUEST, lastBuy().requestCode);
		// Reads the "sku" extra that StandInStore put into the purchase intent behind the launched
		// pending intent.
		return shadowOf(((RoboIntentSender) lastBuy().intentSender).getPendingIntent()).getSavedIntent().getStringExtra("sku");
	}

	@Test
	public void start() {
		launch(true);
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((LinearLayout) content.getChildAt(1)).getGravity());
		assertTrue(banner() instanceof AdView);
	}

	@Test
	public void startRestoresPurchasesFromTheStore() {
		settings.edit().putBoolean("disabledADS", true).commit();
		launch(true);
		// The store owns nothing, so the restore leaves four stored values with none true, and the
		// prefilled disabledADS flag no longer holds.
		assertEquals(4, settings.getAll().size());
		assertFalse(settings.getAll().containsValue(true));
		assertEquals(View.VISIBLE, banner().getVisibility());
	}

	@Test
	public void restoreGrantsNoPurchaseThatFailsVerification() {
		// The store owns remove_ads, but its signature doesn't verify against the app's key, so
		// the restore must not grant it.
		store.own(NO_ADS_DATA, "c2lnbg==");
		launch(true);
		assertFalse(PirateKnife.isRemovedAds());
	}

	@Test
	public void purchasesAreKeptAcrossRestartsWhileTheStoreIsUnreachable() {
		launch(false);
		// The hook is recorded, the preferences are wiped, and then saveSettings writes them
		// again, so the second launch can know of the hook only through what saveSettings wrote.
		PreferencesHelper.savePurchase(game, PreferencesHelper.Purchase.HOOK, true);
		settings.edit().clear().commit();
		PreferencesHelper.saveSettings(game);
		controller.destroy();

		launch(false);
		assertTrue(PirateKnife.isHookBought());
		assertFalse(PirateKnife.isGun1Bought());
	}

	@Test
	public void removeAdsOnlyByAVerifiedPurchase() {
		launch(true);
		PirateKnife.removeAds();
		assertEquals("remove_ads", skuBought());
		// Cancelling with null data reports code 1 and no purchase.
		shadowOf(game).callOnActivityResult(PirateKnife.RC_REQUEST, Activity.RESULT_CANCELED, null);
		PirateKnife.removeAds();
		// A second try comes back with a signature that fails verification, so the helper reports
		// -1003 and ads stay on.
		shadowOf(game).callOnActivityResult(PirateKnife.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", NO_ADS_DATA).putExtra("INAPP_DATA_SIGNATURE", "c2lnbg=="));
		assertFalse(PirateKnife.isRemovedAds());

		// Once the purchase is recorded, removeAds launches nothing, so the last request stays the
		// same object.
		PreferencesHelper.savePurchase(game, PreferencesHelper.Purchase.DISABLE_ADS, true);
		IntentSenderRequest last = lastBuy();
		PirateKnife.removeAds();
		assertSame(last, lastBuy());
	}

	@Test
	public void buyWeaponsUnlessBought() {
		launch(true);
		PirateKnife.buyGun1();
		assertEquals("gun", skuBought());
		PirateKnife.buyGun2();
		assertEquals("gun_1", skuBought());
		PirateKnife.buyHook();
		assertEquals("pirate_hook", skuBought());

		for (PreferencesHelper.Purchase item : PreferencesHelper.Purchase.values()) {
			PreferencesHelper.savePurchase(game, item, true);
		}
		IntentSenderRequest last = lastBuy();
		PirateKnife.buyGun1();
		PirateKnife.buyGun2();
		PirateKnife.buyHook();
		assertSame(last, lastBuy());
	}

	@Test
	public void fullScreenAds() {
		launch(true);
		PirateKnife.showAd();
		PirateKnife.moreGames();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(getMainLooper()).idle();
		assertFalse(game.isFinishing());
		PirateKnife.showMenuAd();
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(getMainLooper()).idle();
		// Closing the menu ad, the third dialog, finishes the activity.
		assertTrue(game.isFinishing());
	}

	@Test
	public void bannerOnAndOff() {
		launch(true);
		PirateKnife.hideAdmob();
		assertEquals(View.INVISIBLE, banner().getVisibility());
		PirateKnife.showAdmob();
		assertEquals(View.VISIBLE, banner().getVisibility());
	}

	@Test
	public void removedAdsShowNoAdAndTheMenuExits() {
		settings.edit().putBoolean("disabledADS", true).commit();
		// With the store unreachable, nothing resets the prefilled flag, so no banner or dialog
		// appears and the menu ad call finishes at once.
		launch(false);
		PirateKnife.showAdmob();
		PirateKnife.showAd();
		PirateKnife.showMenuAd();
		assertEquals(View.INVISIBLE, banner().getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(game.isFinishing());
	}

	@Test
	public void vibrate() {
		launch(true);
		PirateKnife.vibrate(250);
		assertEquals(250, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void share() {
		launch(true);
		PirateKnife.createShareDialog();
		Intent shared = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(game.getString(R.string.my_link), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rate() {
		launch(true);
		PirateKnife.showRateDialog();
		Intent rate = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.dordedor.voodooknife", rate.getDataString());
	}

	@Test
	public void tabletOnLargeScreens() {
		// Default qualifiers give a normal screen, so false; large and xlarge give true.
		assertFalse(PirateKnife.isTablet(app));
		RuntimeEnvironment.setQualifiers("large");
		assertTrue(PirateKnife.isTablet(app));
		RuntimeEnvironment.setQualifiers("xlarge");
		assertTrue(PirateKnife.isTablet(app));
	}

	@Test
	public void endUnbindsTheStore() {
		launch(true);
		controller.destroy();
		// Destroying the activity must unbind exactly one connection, the billing one.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
