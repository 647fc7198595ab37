// Stand-in for the Mobile Ads full-screen ad (com.google.android.gms.ads.InterstitialAd): there is
// no ad network, so a load tells the listener the ad has loaded, and show() opens and closes it at
// once; every callback runs on the main thread, as with a real ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void show() {
		if (!loaded) {
			Log.i("Ads", "interstitial " + adUnitId + " not loaded");
			return;
		}
		loaded = false;
		Log.i("Ads", "interstitial " + adUnitId + " shown");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdOpened();
					adListener.onAdClosed();
				}
			}
		});
	}
}
