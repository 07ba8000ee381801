/*
 * Stand-in for the Google Play Store's billing service: it answers unpaid (nothing is owned
 * unless a test calls own()). Its purchase screen is not here: the host delivers its answer.
 */
package com.android.vending.billing;

import java.util.ArrayList;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StandInStore extends IInAppBillingService.Stub {
	private final Context			context;
	private final ArrayList<String>	purchaseData	= new ArrayList<String>();
	private final ArrayList<String>	signatures		= new ArrayList<String>();

	public StandInStore(Context context) {
		this.context = context;
	}

	public void own(String data, String signature) {
		purchaseData.add(data);
		signatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle buy = new Bundle();
		buy.putInt("RESPONSE_CODE", 0);
		buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return buy;
	}
}
