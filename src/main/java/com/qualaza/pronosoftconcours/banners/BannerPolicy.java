package com.qualaza.pronosoftconcours.banners;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of one section, shown in turn, with the number of seconds to wait between two of them.
 */
public class BannerPolicy {

	/**
	 * The ads XML carries no refresh that is stored, so parsed policies keep this default of 30
	 * seconds.
	 */
	private int refresh = 30;
	private List<Banner> banners = new ArrayList<Banner>();

	public void addBanner(Banner banner) {
		banners.add(banner);
	}

	public List<Banner> getBanners() {
		return banners;
	}

	public int getRefresh() {
		return refresh;
	}

	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}
}
