/* Stand-in for Google Mobile Ads' full-screen ad (an ad service, not served here): loads at once, shows a placeholder. */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;

public final class InterstitialAd {
	private final Context	context;
	private AdListener		adListener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Reports the ad loaded at once, inside this call; the real ad loads asynchronously and can
	 * fail.
	 */
	public void loadAd(AdRequest adRequest) {
		adListener.onAdLoaded();
	}

	public void show() {
		View placeholder = new View(context);
		placeholder.setBackgroundColor(Color.rgb(0x8E, 0x24, 0xAA));

		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(placeholder);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adListener.onAdClosed();
			}
		});
		dialog.show();
	}
}
