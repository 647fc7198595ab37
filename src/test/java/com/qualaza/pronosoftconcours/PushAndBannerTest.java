/*
 * Checks three things under Robolectric against the contest server: device registration and the
 * new-version message at login, the startup ad and bottom banner read from get_ads.php, and the
 * device id in the ads request. The ads cache, startup time and startup-ad flag are static or
 * singleton state that outlasts a test. freshLaunch therefore puts them back by reflection, making
 * the next screen fetch ads. adsAre instead injects a parsed ads XML with a fresh retrieval date,
 * so the app uses it without fetching. The last test runs its own JDK HttpServer to capture the
 * query HttpReader sends.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.qualaza.pronosoftconcours.banners.BannerManager;
import com.qualaza.pronosoftconcours.data.BannerParser;
import com.qualaza.pronosoftconcours.data.QualazaApi;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HttpReader;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Push registration after login, and the ads, against the contest-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushAndBannerTest extends StandInTest {

	@Test
	public void loginRegistersTheDeviceTokenAndTakesTheNewVersionMessage() throws Exception {
		// Both are emptied first, so the checks below can only pass from what the login answer
		// carries.
		Config.setMessageNewVersion("");
		Config.setUrlNewVersion("");
		// Makes the server's login answer carry this message and store url.
		server.announceVersion("La version 2.0 est disponible", server.url() + "store/app");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEdit)).setText("Zidane77");
		((EditText) login.findViewById(R.id.edittext_password)).setText("secret77");
		login.findViewById(R.id.button_connexion).performClick();

		// Login runs asynchronously, so waitFor polls until Config holds the message.
		assertTrue(waitFor(() -> "La version 2.0 est disponible".equals(Config.getMessageNewVersion())));
		assertEquals(server.url() + "store/app", Config.getUrlNewVersion());
		// The id kept in the default shared preferences must match the one in User.
		String deviceId = PreferenceManager.getDefaultSharedPreferences(login).getString("device_id", "");
		assertFalse(deviceId.isEmpty());
		assertEquals(deviceId, User.getDevice_id());
		// The stand-in gives one id per registered token: asked again with the app's stored token,
		// it answers with the id the app keeps.
		String[] token = {""};
		// Token registration is asynchronous; the one-element array lets the lambda keep the token
		// it read for the request below.
		assertTrue(waitFor(() -> !(token[0] = login.getSharedPreferences("SuperActivity", Context.MODE_PRIVATE)
				.getString("registration_id", "")).isEmpty()));
		// A direct request to register_device.php with the app's own token must answer the id the
		// app already keeps.
		String again = new String(new URL(server.url() + "register_device.php?devicetoken=" + token[0]).openStream()
				.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(again, again.contains("<id>" + deviceId + "</id>"));

		// Three days on, a registration with a new token sends the kept id back, and keeps it.
		login.getSharedPreferences("PRONO_PREFS", Context.MODE_PRIVATE).edit().putLong("regdate", new Date().getTime() - 4L * 24 * 3600 * 1000).commit();
		// Emptied so the wait below can only succeed once registration sets it again.
		User.setDevice_id("");
		login.getDeviceToken();
		assertTrue(waitFor(() -> !User.getDevice_id().isEmpty()));
		assertEquals(deviceId, User.getDevice_id());
		// The renewal must have stored a token different from the first one.
		assertTrue(waitFor(() -> !token[0].equals(login.getSharedPreferences("SuperActivity", Context.MODE_PRIVATE)
				.getString("registration_id", ""))));
	}

	@Test
	public void startupAdAndBottomBannerComeFromGetAdsAndOpenTheirLinks() throws Exception {
		// Without the reset, a cache or startup flag left by an earlier test would keep the ads
		// from being fetched from this class's server.
		freshLaunch();
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		next();
		ViewGroup decor = (ViewGroup) root.getWindow().getDecorView();
		View[] close = new View[1];
		// The startup ad sits on the window's decor view and is found by its close button; the
		// array keeps the found view out of the lambda.
		assertTrue(waitFor(() -> (close[0] = decor.findViewById(R.id.btn_close)) != null));
		// The ad image is the first child of the banner_container next to the close button.
		ImageView startup = (ImageView) ((ViewGroup) ((View) close[0].getParent()).findViewById(R.id.banner_container)).getChildAt(0);
		assertNotNull(((BitmapDrawable) startup.getDrawable()).getBitmap());
		startup.performClick();
		// The click is expected to start a VIEW intent on the startup ad's link.
		Intent link = next();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server.url() + "ads/startup", link.getDataString());
		// Closing removes the startup overlay from the decor view entirely.
		close[0].performClick();
		assertNull(decor.findViewById(R.id.btn_close));

		ViewGroup content = root.findViewById(android.R.id.content);
		// The bottom banner is placed in the content view and loads later, hence the wait.
		assertTrue(waitFor(() -> content.findViewById(R.id.banner_container) != null));
		ImageView bottom = (ImageView) ((ViewGroup) content.findViewById(R.id.banner_container)).getChildAt(0);
		assertNotNull(((BitmapDrawable) bottom.getDrawable()).getBitmap());
		bottom.performClick();
		link = next();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The bottom banner links to the pmu section's ad.
		assertEquals(server.url() + "ads/pmu", link.getDataString());
	}

	@Test
	public void theBottomBannerComesBackAfterAClosedInterstitialOrAnEmptyStartupAd() throws Exception {
		// The pmu section's banner, whose {base} placeholders adsAre replaces with the server url.
		String pmu = "<section><sectionname>pmu</sectionname><ad><type>banner</type><displaytime>0</displaytime><banner>"
				+ "<width>320</width><height>50</height><url>{base}img/banner_pmu.png</url><link>{base}ads/pmu</link>"
				+ "<rewritelink>off</rewritelink><pixel_url>{base}pixel.php?ad=pmu</pixel_url><ga_event>pmu</ga_event></banner></ad></section>";
		// The first launch's startup ad is closed and its bottom banner awaited, giving a banner
		// to compare against in the loop.
		freshLaunch();
		ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
		ViewGroup decor = (ViewGroup) root.get().getWindow().getDecorView();
		View[] close = {null};
		assertTrue(waitFor(() -> (close[0] = decor.findViewById(R.id.btn_close)) != null));
		close[0].performClick();
		ViewGroup content = root.get().findViewById(android.R.id.content);
		View[] bottom = {null};
		assertTrue(waitFor(() -> (bottom[0] = content.findViewById(R.id.banner_container)) != null));

		// A full-screen AdMob ad at startup, closed at once, then a startup section with no ad: each
		// time the screen's own banner comes back.
		for (String startup : new String[] {"<ad><type>admob</type><displaytime>10</displaytime></ad>", ""}) {
			adsAre("<ads><section><sectionname>startup</sectionname>" + startup + "</section>" + pmu + "</ads>");
			// The startup time goes back to zero, as freshLaunch does at a launch, and pause then
			// resume makes the screen run its startup-ad path again.
			Config.setStartupTime(0);
			root.pause().resume();
			// The wait needs a banner_container other than the previous one, proving the banner
			// was rebuilt and not just left on screen.
			View before = bottom[0];
			assertTrue(startup, waitFor(() -> (bottom[0] = content.findViewById(R.id.banner_container)) != null && bottom[0] != before));
			// An image banner, the pmu one, must fill the container, not an empty or AdMob view.
			assertTrue(((ViewGroup) bottom[0]).getChildAt(0) instanceof ImageView);
		}
	}

	@Test
	public void adsRequestCarriesTheDeviceId() throws Exception {
		String[] query = {null};
		// A loopback server on a system-chosen port records the query of the request it gets and
		// answers an empty <ads/> list.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			query[0] = ex.getRequestURI().getQuery();
			byte[] ads = "<ads/>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, ads.length);
			ex.getResponseBody().write(ads);
			ex.close();
		});
		http.start();
		try {
			// Stopped in finally, so the server is released even if the read throws.
			HttpReader.readUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/get_ads.php?devicetype=android", null, "1.1.4");
		} finally {
			http.stop(0);
		}
		// The device id must be appended as a further parameter after the devicetype already in
		// the url, hence the "&".
		assertTrue(query[0], query[0].contains("&deviceid="));
	}

	/** Makes this XML ({base} = the stand-in) get_ads.php's answer that the app keeps for 10 hours. */
	private static void adsAre(String xml) throws Exception {
		// Replaces the parsed banner policies in QualazaApi's private static field.
		Field policies = QualazaApi.class.getDeclaredField("bannerPolicies");
		policies.setAccessible(true);
		policies.set(null, BannerParser.readBanners(xml.replace("{base}", server.url())));
		Field retrieval = QualazaApi.class.getDeclaredField("bannerRetrieval");
		retrieval.setAccessible(true);
		// A retrieval date of now makes the injected policies count as fresh, so the app does not
		// fetch get_ads.php.
		retrieval.set(null, new Date());
	}

	/**
	 * The ads cache, the startup time and the banner thread live as long as the process, here the
	 * whole test run: put them back as at a launch, so the ads come from this class's stand-in.
	 */
	private static void freshLaunch() throws Exception {
		// A retrieval date at the epoch makes the cache stale, so the next screen fetches the ads
		// again, and the cleared startupShowing flag lets a startup ad be shown again.
		Config.setStartupTime(0);
		Field retrieval = QualazaApi.class.getDeclaredField("bannerRetrieval");
		retrieval.setAccessible(true);
		retrieval.set(null, new Date(0));
		Field showing = BannerManager.class.getDeclaredField("startupShowing");
		showing.setAccessible(true);
		showing.set(BannerManager.getInstance(), false);
	}
}
