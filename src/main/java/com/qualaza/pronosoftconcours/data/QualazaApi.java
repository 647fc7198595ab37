package com.qualaza.pronosoftconcours.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.qualaza.pronosoftconcours.banners.BannerPolicy;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HttpReader;
import com.qualaza.pronosoftconcours.util.Monitor;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for the server API. The banner cache is shared by the whole process.
 */
public class QualazaApi {
	/**
	 * version de l'application
	 */
	public static String version = "1.2.1";
	/**
	 * racine du site
	 */
	public static final String root ="https://www.contest-site.example";

	/**
	 * true si on est en simulation, false sinon.
	 */
	private static final boolean simulating = false;

	/**
	 * laps de temps au bout duquel les grilles de paris deviennent "périmées".
	 */
	private static final int GRID_EXPIRATION	= 1000 * 60 * 120; 
	/**
	 * 1000 * 60 * 600 = 36,000,000 ms, i.e. 10 hours. GRID_EXPIRATION is 120 minutes, i.e. 2
	 * hours.
	 */
	private static final int BANNER_EXPIRATION	= 1000 * 60 * 600; 

	private static final int MAX_STORED_PSMATCHES	= 50;
	
	/**
	 * les pubs en cours
	 */
	private static Map<String, BannerPolicy> bannerPolicies = new HashMap<String, BannerPolicy>();
	/**
	 * Starts at the epoch, so the first call to getAds is always expired.
	 */
	private static Date bannerRetrieval = new Date(0);

	/**
	 * Identifiant device
	 */
	private static String deviceUniqueId = null;

	static public String getLegalUrl() {
		return root + "/fr/appli/get_mentions_legales.php?devicetype=android";
	}

	public static String initDeviceUniqueId(Context context) {
		if ( deviceUniqueId == null ) {
			deviceUniqueId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
		}
		return deviceUniqueId;
	}

	public static Map<String, BannerPolicy> getAds(int width, int height, Monitor monitor, Context context) throws Exception {
		// on met à jour les pubs toutes les 10 heures
		Date now = new Date();
		// Example: a retrieval at 08:00 expires at any call after 18:00 the same day.
		boolean expiration = now.getTime() - bannerRetrieval.getTime() > BANNER_EXPIRATION;
		
		// An empty map also triggers a fetch, so a response with no sections is requested again on
		// every call.
		if ( bannerPolicies == null || bannerPolicies.isEmpty() || expiration ) {
			if (expiration) {
				// This clears the same map returned to earlier callers, so any reference they hold
				// empties too.
				bannerPolicies.clear();
			}

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			// Density is appended as a float, e.g. "&scale=2.0".
			String urlAds = Config.getServer_url() + "get_ads.php?devicetype=android&width="+width+"&height="+height+"&scale="+metrics.density;

			boolean qualaza = appInstalledOrNot("com.qualaza.pronofoot", context);
			boolean bel = appInstalledOrNot("qualaza.com.butenlive", context);

			String apps = "&apps=";

			// Both apps give "qualaza-butenlive" and one app gives its own name. With neither,
			// the parameter stays "&apps=" with an empty value.
			if (qualaza && bel) {
				apps += "qualaza-butenlive";
			} else {
				if (qualaza) {
					apps += "qualaza";
				}
				if (bel) {
					apps += "butenlive";
				}

			}

			urlAds += apps;

			Log.d("GETADS", "" + urlAds);

			// If reading or parsing throws, bannerRetrieval is unchanged and the next call fetches
			// again.
			String xml = HttpReader.readUrl( urlAds, monitor, version );

			bannerPolicies = BannerParser.readBanners(xml);
			bannerRetrieval = now;
		}

		return bannerPolicies;
	}

	/**
	 * retourne un boolean qui vaut true si l'app avec l'uri passée en paramètre est installée
	 */

	public static boolean appInstalledOrNot(String uri, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			// NameNotFoundException means the package is not installed.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public static boolean isProno(Date lastRefresh) {
		// date de la grille à 0:0:0
		Calendar gridDate = Calendar.getInstance(Locale.FRANCE);
		gridDate.setTime(lastRefresh);
		gridDate.set(Calendar.HOUR_OF_DAY, 0);
		gridDate.set(Calendar.MINUTE, 0);
		gridDate.set(Calendar.SECOND, 0);
		gridDate.set(Calendar.MILLISECOND, 0);

		Date now = new Date();
		// True only when lastRefresh falls on a later day than today. Example: today at 15:00
		// gives false, tomorrow at 10:00 gives true.
		return gridDate.getTimeInMillis() > now.getTime();
	}

	/**
	 * enregistre le device pour recevoir des pushes
	 * 
	 * @param deviceToken
	 * @throws Exception
	 */
	public static void registerDevice(String deviceToken, Monitor monitor) throws Exception {
		String oldDeviceToken = Preferences.getInstance().getDeviceToken();
		int currentDeviceId = Preferences.getInstance().getDeviceId();
		String url = root + "/fr/appli/register_device.php?devicetoken=" + deviceToken + "&devicetype=android&mode=prod";
		
		// The stored id is -1 before the first registration, so it is not sent.
		if ( currentDeviceId > 0 ) {
        	url += "&deviceid="+currentDeviceId;
        }
		
		// Set only once initDeviceUniqueId has run.
		if (deviceUniqueId != null) {
			url += "&uid=" + deviceUniqueId;
		}

		if (oldDeviceToken != null && oldDeviceToken.length() > 0) {
			url += "&token=" + oldDeviceToken;	
			
		}

		String xml = HttpReader.readUrl(url, monitor, version);
		// If the response has no id inside device, 0 is returned and stored as the new id.
		int deviceId = DeviceIdParser.parseDeviceId(xml);
		Preferences.getInstance().setDeviceId(deviceId, deviceToken);
	}

	
	/**
	 * enregistre la grille pour le lotofoot
	 * 
	 * @throws Exception
	 */
	public static void registerLotoFootPush(int idLotofootGrid, Monitor monitor) throws Exception {
		registerPush(idLotofootGrid, "livescore", monitor);
	}

	public static void unregisterLotoFootPush(int gridId, Monitor monitor) throws Exception {
		unregisterPush(gridId, "livescore", monitor);
	}

	/**
	 * enregistre la grille passée en paramètre pour recevoir des pushes.
	 * @param gridId
	 * @param key
	 * @param monitor
	 * @throws Exception
	 */
	public static void registerPush(int gridId, String key, Monitor monitor) throws Exception {
		String deviceToken = Preferences.getInstance().getDeviceToken();
		String url = root + "/fr/appli/register_push.php?token=" + deviceToken + "&feature=" + key + "&param=" + gridId;
        String result = HttpReader.readUrl( url, monitor, version );
        // Success means the literal "<status>ok</status>" appears anywhere in the response.
        if ( result.indexOf("<status>ok</status>") == -1 ) {
        	throw new Exception("Une erreur s'est produite lors de l'abonnement");
        }
	}

	/**
	 * enregistre les grilles passées en paramètre pour recevoir des pushes.
	 * @param gridIds
	 * @param key
	 * @param monitor
	 * @throws Exception
	 */
	public static void registerPush(int[] gridIds, String key, Monitor monitor) throws Exception {
		String deviceToken = Preferences.getInstance().getDeviceToken();
		
		StringBuilder buf = new StringBuilder();
		// Ids are joined with "-", e.g. {4, 9, 12} becomes "4-9-12". An empty array sends an empty
		// param.
		for ( int i=0; i < gridIds.length; i++ ) {
			if ( i > 0 ) {
				buf.append("-");
			}
			buf.append( Integer.toString( gridIds[i] ) );
		}
		
		String url = root + "/fr/appli/register_push.php?token=" + deviceToken + "&feature=" + key + "&param=" + buf.toString();
        String result = HttpReader.readUrl( url, monitor, version );
        if ( result.indexOf("<status>ok</status>") == -1 ) {
        	throw new Exception("Une erreur s'est produite lors de l'abonnement");
        }
	}

	/**
	 * enlève l'abonnement à la grille passée en paramètre pour recevoir des pushes.
	 * @param gridId
	 * @param key
	 * @param monitor
	 * @throws Exception
	 */
	public static void unregisterPush(int gridId, String key, Monitor monitor) throws Exception {
		String deviceToken = Preferences.getInstance().getDeviceToken();
		String url = root + "/fr/appli/unregister_push.php?token=" + deviceToken + "&feature=" + key + "&param=" + gridId;
        String result = HttpReader.readUrl( url, monitor, version );
        if ( result.indexOf("<status>ok</status>") == -1 ) {
        	throw new Exception("Une erreur s'est produite lors de l'abonnement");
        }
	}
	
	/**
	 * annule l'abonnement à TOUTES les grilles pour recevoir des pushes.
	 * @param key
	 * @param monitor
	 * @throws Exception
	 */
	public static void unregisterAllPush(String key, Monitor monitor) throws Exception {
		String deviceToken = Preferences.getInstance().getDeviceToken();
		String url = root + "/fr/appli/unregister_all_push.php?token=" + deviceToken + "&feature=" + key;
        String result = HttpReader.readUrl( url, monitor, version );
        if ( result.indexOf("<status>ok</status>") == -1 ) {
        	throw new Exception("Une erreur s'est produite lors de l'abonnement");
        }
	}
	
}
