/*
 * Wraps Google Play's in-app billing service (API version 3): it binds the service, checks that
 * billing is supported, lists owned items, starts purchases and checks each purchase's RSA
 * signature before passing it on. startSetup must run first, because the binder is kept in service
 * only once the store answers 0. queryInventoryAsync makes its remote call on a new thread and
 * delivers the result on the main looper. A purchase takes two steps: launchPurchaseFlow saves the
 * request code and listener, and handleActivityResult, fed from the host's onActivityResult, uses
 * them once.
 */
package com.dordedor.voodooknife.utills;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

public class IabHelper {
	/**
	 * Codes 0 to 3 are the store's own answers; the negative codes below are made by this helper,
	 * which keeps them apart from the store's non-negative codes.
	 */
	public static final int		BILLING_RESPONSE_RESULT_OK					= 0;
	public static final int		BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;
	public static final int		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;
	public static final int		IABHELPER_REMOTE_EXCEPTION					= -1001;
	public static final int		IABHELPER_BAD_RESPONSE						= -1002;
	public static final int		IABHELPER_VERIFICATION_FAILED				= -1003;
	public static final int		IABHELPER_SEND_INTENT_FAILED				= -1004;
	public static final int		IABHELPER_NOT_SET_UP						= -1005;

	private static final int	API_VERSION		= 3;
	private static final String	ITEM_TYPE_INAPP	= "inapp";
	private static final String	RESPONSE_CODE	= "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context					context;
	private final String					base64PublicKey;
	private ServiceConnection				serviceConnection;
	/**
	 * Non-null only after a connection whose isBillingSupported answered 0; set back to null on
	 * disconnect and in dispose.
	 */
	private IInAppBillingService			service;
	/**
	 * Hold the one purchase in progress: set just before the purchase screen starts and cleared
	 * when handleActivityResult takes its answer.
	 */
	private int								purchaseRequestCode;
	private OnIabPurchaseFinishedListener	purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * The listener hears back from onServiceConnected, on the main thread, once the store has
	 * answered, or straight away with code 3 when bindService refuses.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// A failed remote call becomes -1001, which is not 0, so the binder is not
					// kept and the listener gets a failure.
					response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (response == BILLING_RESPONSE_RESULT_OK) {
					service = billing;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};

		// The explicit package is needed because since Android 5, bindService throws for an
		// implicit service intent.
		Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Posting through a main-looper handler makes the listener run on the UI thread, whichever
		// thread called this.
		final Handler handler = new Handler(Looper.getMainLooper());
		final IInAppBillingService billing = service;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(billing, inventory);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Fills the inventory as it goes and stops at the first purchase that fails verification, so
	 * earlier ones stay in it: with three owned items where the second fails, it holds the first
	 * and the result is -1003.
	 */
	private IabResult queryPurchases(IInAppBillingService billing, Inventory inventory) {
		try {
			Bundle owned = billing.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory.");
			}
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < purchaseData.size(); i++) {
				Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
				if (purchase == null) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				}
				inventory.addPurchase(purchase);
			}
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Starts as -1005 so that, with no service, control falls through to the listener call
		// below with this result.
		IabResult result = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		try {
			if (service != null) {
				Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				result = new IabResult(buy.getInt(RESPONSE_CODE), "Unable to buy " + sku + ".");
				if (result.isSuccess()) {
					PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
					purchaseRequestCode = requestCode;
					purchaseListener = listener;
					// The request code comes back to the activity's onActivityResult;
					// handleActivityResult acts only when it is given the same code.
					activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
		} catch (SendIntentException e) {
			// No answer will come for this launch, so the saved listener is dropped and a later
			// result with the same code is ignored.
			purchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString());
		}
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false, leaving the result to the caller, when the code differs or no purchase is
	 * pending; true means the listener was called.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a repeated result for the same code returns false.
		purchaseListener = null;

		// Null data gives -1002; data without RESPONSE_CODE counts as 0 and goes on to
		// verification.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		// Cancellation overrides any code: RESULT_CANCELED with null data reports 1, not -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		} else if (response == BILLING_RESPONSE_RESULT_OK) {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			response = purchase == null ? IABHELPER_VERIFICATION_FAILED : response;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase finished."), purchase);
		return true;
	}

	/**
	 * Unbinds only if startSetup made a connection; service is nulled either way, so a later
	 * launchPurchaseFlow reports -1005.
	 */
	public void dispose() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		service = null;
	}

	/**
	 * Null for a missing data or signature, bad base64, a bad key, a signature that doesn't match,
	 * or JSON without productId; the key is decoded again on each call.
	 */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		if (purchaseData == null || signature == null) {
			return null;
		}
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData) : null;
		} catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
			return null;
		}
	}
}
