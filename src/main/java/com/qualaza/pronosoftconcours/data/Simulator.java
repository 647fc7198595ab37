/*
 * Supplies canned data built locally: a provider list for a given ProviderType, a map with a
 * single ad policy, and a static set of subscribed grid ids kept for the process.
 */
package com.qualaza.pronosoftconcours.data;

import com.qualaza.pronosoftconcours.banners.Banner;
import com.qualaza.pronosoftconcours.banners.BannerPolicy;
import com.qualaza.pronosoftconcours.util.Monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Simulator {

	/**
	 * Static and shared by all callers; the setter replaces the set object rather than copying
	 * into it.
	 */
	static private Set<Integer> registeredLivescoreGrids = new HashSet<Integer>();
	
	/**
	 * pour la simulation, on conserve les grids abonnés.
	 * @return
	 */
	static public Set<Integer> getRegisteredLivescoreGrids() {
		return registeredLivescoreGrids;
	}

	/**
	 * pour la simulation, on conserve les grids abonnés.
	 * @param registeredLivescoreGrids
	 */
	static public void setRegisteredLivescoreGrids(
			Set<Integer> registeredLivescoreGrids) {
		Simulator.registeredLivescoreGrids = registeredLivescoreGrids;
	}

	static public List<Provider> getProviders(Provider.ProviderType type) throws Exception {
		List<Provider> result = new ArrayList<Provider>();
		
		// One Provider object is added seven times, so every list entry is the same instance and
		// the later switch edits show through all seven.
		Provider provider = new Provider(type);
		provider.setBonus(100f);
		provider.setNote(4.5f);
		provider.setLink("http://www.provider-site.example");
		provider.setDescription("description bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla bla");
		provider.setName("PMU.fr");
		provider.addCon("ce bookmaker n'est pas bien...");
		provider.addCon("ce bookmaker n'est pas bien parce que vraiment pas bien...");
		provider.addPro("ce bookmaker bien parce...");
		provider.addPro("ce bookmaker bien parce que vraiment super super super...");
		
		for (int i=0; i < 7; i++) {
			result.add(provider);
		}
		
		

		// For BOOKMAKERS, POKER and TURF_PMU the name PMU.fr set above is replaced; other types
		// keep it and get no image set here.
		switch ( type ) {
			case BOOKMAKERS:
				provider.setName("Bwin");
				provider.setImage("book_bwin");
				provider.setNoteImage("book_bwin_note");
			break;
			case POKER:
				provider.setName("Winamax");
				provider.setImage("book_winamax");
				provider.setNoteImage("book_winamax_note");
			break;
			case TURF_PMU:
				provider.setName("PMU");
				provider.setImage("book_pmu");
				provider.setNoteImage("book_pmu_note");
			break;			
		}
		return result;
		
	}

	/**
	 * retourne un ensemble de politiques et leurs publicités associées
	 * @param monitor
	 * @return
	 */
	public static Map<String, BannerPolicy> getAds(Monitor monitor) {
		Map<String, BannerPolicy> res = new HashMap<String, BannerPolicy>();
		
		BannerPolicy policy = new BannerPolicy();
		// The policy holds one HTML banner of 320 by 53 and is returned under the key lf.
		policy.setRefresh(3);

		Banner banner = new Banner();
		banner.setType(Banner.AdType.HTML);
		banner.setWidth(320);
		banner.setHeight(53);
		banner.setLinkUrl("http://www.contest-site.example/fr/appli/ads/mapubmobile.htm");

		policy.addBanner(banner);		
		res.put("lf", policy);
		
		return res;
	}
	
}
