// Stand-in for the Mobile Ads banner size (com.google.android.gms.ads.AdSize): the smart banner
// size, full width (-1) and a height chosen by the screen (-2).
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
