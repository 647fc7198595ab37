// Stand-in for the Mobile Ads listener (com.google.android.gms.ads.AdListener): the callbacks an
// ad stand-in calls; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
