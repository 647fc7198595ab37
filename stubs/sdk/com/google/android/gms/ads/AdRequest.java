// Stand-in for the Mobile Ads request (com.google.android.gms.ads.AdRequest): there is no ad
// network, so a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
