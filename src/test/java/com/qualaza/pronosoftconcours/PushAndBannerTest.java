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
import com.qualaza.pronosoftconcours.data.QualazaApi;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 20 and 21: push registration after login, and the ads, against the contest-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushAndBannerTest extends StandInTest {

	@Test
	public void loginRegistersTheDeviceTokenAndTakesTheNewVersionMessage() throws Exception {
		Config.setMessageNewVersion("");
		Config.setUrlNewVersion("");
		server.announceVersion("La version 2.0 est disponible", server.url() + "store/app");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEdit)).setText("Zidane77");
		((EditText) login.findViewById(R.id.edittext_password)).setText("secret77");
		login.findViewById(R.id.button_connexion).performClick();

		assertTrue(waitFor(() -> "La version 2.0 est disponible".equals(Config.getMessageNewVersion())));
		assertEquals(server.url() + "store/app", Config.getUrlNewVersion());
		String deviceId = PreferenceManager.getDefaultSharedPreferences(login).getString("device_id", "");
		assertFalse(deviceId.isEmpty());
		assertEquals(deviceId, User.getDevice_id());
		// The stand-in gives one id per registered token: asked again with the app's stored token,
		// it answers with the id the app keeps.
		String[] token = {""};
		assertTrue(waitFor(() -> !(token[0] = login.getSharedPreferences("SuperActivity", Context.MODE_PRIVATE)
				.getString("registration_id", "")).isEmpty()));
		String again = new String(new URL(server.url() + "register_device.php?devicetoken=" + token[0]).openStream()
				.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(again, again.contains("<id>" + deviceId + "</id>"));

		// Three days on, a registration with a new token sends the kept id back, and keeps it.
		login.getSharedPreferences("PRONO_PREFS", 0).edit().putLong("regdate", new Date().getTime() - 4L * 24 * 3600 * 1000).commit();
		User.setDevice_id("");
		login.getDeviceToken();
		assertTrue(waitFor(() -> !User.getDevice_id().isEmpty()));
		assertEquals(deviceId, User.getDevice_id());
		assertTrue(waitFor(() -> !token[0].equals(login.getSharedPreferences("SuperActivity", Context.MODE_PRIVATE)
				.getString("registration_id", ""))));
	}

	@Test
	public void startupAdAndBottomBannerComeFromGetAdsAndOpenTheirLinks() throws Exception {
		freshLaunch();
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		next();
		ViewGroup decor = (ViewGroup) root.getWindow().getDecorView();
		View[] close = new View[1];
		assertTrue(waitFor(() -> (close[0] = decor.findViewById(R.id.btn_close)) != null));
		ImageView startup = (ImageView) ((ViewGroup) ((View) close[0].getParent()).findViewById(R.id.banner_container)).getChildAt(0);
		assertNotNull(((BitmapDrawable) startup.getDrawable()).getBitmap());
		startup.performClick();
		Intent link = next();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server.url() + "ads/startup", link.getDataString());
		close[0].performClick();
		assertNull(decor.findViewById(R.id.btn_close));

		ViewGroup content = root.findViewById(android.R.id.content);
		assertTrue(waitFor(() -> content.findViewById(R.id.banner_container) != null));
		ImageView bottom = (ImageView) ((ViewGroup) content.findViewById(R.id.banner_container)).getChildAt(0);
		assertNotNull(((BitmapDrawable) bottom.getDrawable()).getBitmap());
		bottom.performClick();
		link = next();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(server.url() + "ads/pmu", link.getDataString());
	}

	/**
	 * The ads cache, the startup time and the banner thread live as long as the process, here the
	 * whole test run: put them back as at a launch, so the ads come from this class's stand-in.
	 */
	private static void freshLaunch() throws Exception {
		Config.setStartupTime(0);
		Field retrieval = QualazaApi.class.getDeclaredField("bannerRetrieval");
		retrieval.setAccessible(true);
		retrieval.set(null, new Date(0));
		Field showing = BannerManager.class.getDeclaredField("startupShowing");
		showing.setAccessible(true);
		showing.set(BannerManager.getInstance(), false);
	}
}
