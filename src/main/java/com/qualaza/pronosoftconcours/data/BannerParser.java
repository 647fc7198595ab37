/*
 * Turns an ads XML document into a map from section name to BannerPolicy, each holding the Banners
 * listed in that section. The parser callbacks receive each element's slash-joined path, which
 * tagMap turns into a BannerTagType. The start of an ad creates a Banner attached to the current
 * policy, and the end of each child element sets one field on that Banner from the element's text.
 * Parsing state lives in currentPolicy and currentBanner, so a section's name element must close
 * before its ad elements open.
 */
package com.qualaza.pronosoftconcours.data;

import android.util.Log;

import com.qualaza.pronosoftconcours.banners.Banner;
import com.qualaza.pronosoftconcours.banners.BannerPolicy;

import java.util.HashMap;
import java.util.Map;

public class BannerParser extends XMLHandler {
	/**
	 * Keys are full element paths from the root, so a tag name only matches at that exact depth;
	 * any path absent from the map becomes UNKNOWN and is ignored.
	 */
	static private Map<String, BannerTagType> tagMap = new HashMap<String, BannerTagType>();
	static {
		tagMap.put("ads/refresh", BannerTagType.REFRESH);
		tagMap.put("ads/section/sectionname", BannerTagType.NAME);
		tagMap.put("ads/section/ad", BannerTagType.AD);
		tagMap.put("ads/section/ad/type", BannerTagType.TYPE);
		tagMap.put("ads/section/ad/displaytime", BannerTagType.DISPLAYTIME);
		tagMap.put("ads/section/ad/html/width", BannerTagType.HTML_WIDTH);
		tagMap.put("ads/section/ad/html/height", BannerTagType.HTML_HEIGHT);
		tagMap.put("ads/section/ad/html/url", BannerTagType.HTML_URL);
		tagMap.put("ads/section/ad/banner/width", BannerTagType.BANNER_WIDTH);
		tagMap.put("ads/section/ad/banner/pixel_url", BannerTagType.PIXEL_URL);
		tagMap.put("ads/section/ad/banner/ga_event", BannerTagType.GA_EVENT);		
		tagMap.put("ads/section/ad/banner/height", BannerTagType.BANNER_HEIGHT);
		tagMap.put("ads/section/ad/banner/url", BannerTagType.BANNER_IMAGE_URL);
		tagMap.put("ads/section/ad/banner/width", BannerTagType.BANNER_WIDTH);
		tagMap.put("ads/section/ad/banner/height", BannerTagType.BANNER_HEIGHT);
		tagMap.put("ads/section/ad/banner/rewritelink", BannerTagType.BANNER_REWRITE_LINK);
		tagMap.put("ads/section/ad/banner/link", BannerTagType.BANNER_LINK);
	}

	private BannerPolicy currentPolicy;
	private Banner currentBanner;
	
	private Map<String, BannerPolicy> policies = new HashMap<String, BannerPolicy>();

	/**
	 * Null or empty input skips parsing and yields an empty map; a non-numeric displaytime, width
	 * or height throws NumberFormatException.
	 */
	static public Map<String, BannerPolicy> readBanners(String xml) throws Exception {
		BannerParser parser = new BannerParser();
		if ( xml != null && xml.length() > 0 ) {
			parser.parse(xml);
		}
		return parser.getBannerPolicies();
	}
	
	public Map<String, BannerPolicy> getBannerPolicies() {
		return policies;
	}
	
	@Override
	public void onTagStarts(String name, String fullPath) {
		switch ( getTag(fullPath) ) {
			case AD:
				// Created on the opening tag so that the child elements closing afterwards have a
				// Banner to fill.
				this.currentBanner = new Banner();
				this.currentPolicy.addBanner(this.currentBanner);
			break;
		}		
	}
	
	
	@Override
	public void onTagEnds(String name, String content, String fullPath) {
		switch ( getTag(fullPath) ) {
			case NAME:
				Log.d("NAME", content);
				// A repeated section name replaces the earlier entry in the map.
				currentPolicy = new BannerPolicy();
				policies.put(content, currentPolicy);
			break;
			case TYPE:
				Log.d("CONTENT", content);
				// Any type text other than admob, html or banner, including a different letter
				// case, gives UNKNOWN.
				if ( content.equals("admob") ) {
					currentBanner.setType(Banner.AdType.ADMOB);					
				}
				else if ( content.equals("html") ) {
					currentBanner.setType(Banner.AdType.HTML);
				}
				else if ( content.equals("banner") ) {
					currentBanner.setType(Banner.AdType.BANNER);
				} 
				else {
					currentBanner.setType(Banner.AdType.UNKNOWN);
				}
			break;
			case DISPLAYTIME:
				currentBanner.setDisplayTime( Integer.parseInt( content ) );
			break;
		    case HTML_WIDTH:
		    case BANNER_WIDTH:
		    	currentBanner.setWidth( Integer.parseInt( content ) );
		    break;
		    case HTML_HEIGHT:
		    case BANNER_HEIGHT:
		    	currentBanner.setHeight( Integer.parseInt( content ) );
		    break;
		    case HTML_URL:
		    // An html ad's url and a banner's link both go to the link URL; only the banner's url
		    // element sets the image URL.
		    case BANNER_LINK:
		    	currentBanner.setLinkUrl( content );
		    break;
		    case BANNER_IMAGE_URL:
		    	currentBanner.setImageUrl( content );
		    break;
		    case BANNER_REWRITE_LINK:   
		    	// Only the exact text on turns rewriting on; anything else, such as On, turns it
		    	// off.
		    	currentBanner.setRewriteLink( "on".equals( content ) );
		    break;
		    case GA_EVENT:
		    	currentBanner.setGaEvent(content);
		    break;
		    case PIXEL_URL:
		    	currentBanner.setPixelUrl(content);
		    break;
		}
	}

	private BannerTagType getTag(String path) {
		BannerTagType result = tagMap.get(path);
		if ( result == null ) {
			result = BannerTagType.UNKNOWN;
		}
		return result;
	}
	
	private enum BannerTagType {
		UNKNOWN,
		NAME,
		HTML_WIDTH, HTML_HEIGHT, HTML_URL,
		BANNER_WIDTH, BANNER_HEIGHT, BANNER_IMAGE_URL, BANNER_LINK, BANNER_REWRITE_LINK,
		DISPLAYTIME, TYPE, REFRESH, SECTION, AD, PIXEL_URL, GA_EVENT
	}
	
}
