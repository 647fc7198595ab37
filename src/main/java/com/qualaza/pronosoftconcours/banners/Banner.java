package com.qualaza.pronosoftconcours.banners;

import android.graphics.Bitmap;

/**
 * One ad of a section. linkUrl is the page loaded for an HTML ad and the click target of an image
 * banner; imageUrl is the banner's image, loaded into image before it is shown.
 */
public class Banner {

	public enum AdType {
		ADMOB, HTML, BANNER, UNKNOWN
	}

	private AdType type = AdType.UNKNOWN;
	/**
	 * Seconds the ad stays on screen; 0 or less keeps it until the screen changes.
	 */
	private int displayTime;
	private int width;
	private int height;
	private String linkUrl;
	private String imageUrl;
	private Bitmap image;
	private boolean rewriteLink;
	private String gaEvent;
	private String pixelUrl;

	public AdType getType() {
		return type;
	}

	public void setType(AdType type) {
		this.type = type;
	}

	public int getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public boolean isRewriteLink() {
		return rewriteLink;
	}

	public void setRewriteLink(boolean rewriteLink) {
		this.rewriteLink = rewriteLink;
	}

	public String getGaEvent() {
		return gaEvent;
	}

	public void setGaEvent(String gaEvent) {
		this.gaEvent = gaEvent;
	}

	public String getPixelUrl() {
		return pixelUrl;
	}

	public void setPixelUrl(String pixelUrl) {
		this.pixelUrl = pixelUrl;
	}
}
