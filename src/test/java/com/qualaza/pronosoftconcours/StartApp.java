package com.qualaza.pronosoftconcours;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.util.Config;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contestserver.ContestServer;

/**
 * The README's start command, not a test (its name keeps it out of the normal test run):
 *   mvn -o -q test -Dtest=StartApp [-Dapp.user=Zidane77 -Dapp.password=secret77] [-Dapp.port=8080]
 * Starts the contest-server stand-in, then the app as its launcher does (RootActivity under
 * Robolectric, pointed at the stand-in), follows the screens it opens and prints the one it reaches:
 * its title and visible texts. A user and password given become the remembered login, so
 * RootActivity logs in by itself and reaches the games list; without, the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ContestServer server = ContestServer.start(Integer.getInteger("app.port", 0));
		Config.setServer_url(server.url());
		String user = System.getProperty("app.user", "");
		if (!user.isEmpty())
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("username", user).putString("password", System.getProperty("app.password", ""))
					.putBoolean("autologin", true).commit();
		Activity screen = Robolectric.buildActivity(RootActivity.class).setup().get();
		// Runs the main thread while the app's threads work, opening each screen it starts, until
		// none has been started for 3 s.
		long settled = now() + 3000, end = now() + 30000;
		while (now() < settled && now() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = null;
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				next = i;
			if (next != null && next.getComponent() != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
				settled = now() + 3000;
			}
		}
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println("== " + screen.getClass().getSimpleName() + " | " + screen.getTitle());
		print(root);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
		System.out.println("== contest server stand-in was at " + server.url());
		server.stop();
	}

	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof EditText && ((EditText) v).getText().length() == 0 && ((EditText) v).getHint() != null)
			System.out.println("[" + ((EditText) v).getHint() + "]");
		else if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0)
			System.out.println(((TextView) v).getText().toString().trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}

	static long now() {
		return new Date().getTime();
	}
}
