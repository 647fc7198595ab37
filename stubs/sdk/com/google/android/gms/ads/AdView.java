// Stand-in for the Mobile Ads banner view (com.google.android.gms.ads.AdView): there is no ad
// network, so the view stays empty and a load tells the listener, on the main thread, that the ad
// has loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner " + adUnitId + " " + adSize + " loaded");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}
}
