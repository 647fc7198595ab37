package com.qualaza.pronosoftconcours;

import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import contestserver.ContestServer;
import contestserver.Contests;

/**
 * Base of the tests that run the app against the contest-server stand-in (stubs/server).
 * Use: {@code @RunWith(RobolectricTestRunner.class) public class FooTest extends StandInTest {...}}.
 * Before the class's tests the stand-in starts on a free port of 127.0.0.1 with its data
 * (stubs/server/data: members such as Zidane77 / secret77, games, rankings...) and Config points
 * the app at it; {@link #server} is that stand-in (what the app sent is in server.accounts,
 * server.contests.pronos...; server.announceVersion(...) makes register_device.php announce a
 * version). It stops after the class, so each class starts from the same data. Spinners report
 * a selection as on a device meanwhile: when it changes and the spinner lays out (Robolectric
 * otherwise also calls the listener at once from setSelection).
 */
public abstract class StandInTest {

	protected static ContestServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = ContestServer.start(0);
		Config.setServer_url(server.url());
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void stopStandIn() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		server.stop();
	}

	/** Points the app at a port of this machine where nothing answers, as with no connection, until the test ends. */
	protected static void offline() {
		Config.setServer_url("http://127.0.0.1:1/");
	}

	@After
	public void backOnline() {
		Config.setServer_url(server.url());
	}

	/**
	 * Runs the main looper while the app's own threads talk to the stand-in, until done holds
	 * (true) or 15 s pass (false). Date, not System.currentTimeMillis(), which Robolectric's clock
	 * drives.
	 */
	protected static boolean waitFor(BooleanSupplier done) {
		long end = new Date().getTime() + 15000;
		while (new Date().getTime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Logs in through the app's own login call (login.php's answer sets User), as LoginActivity does. */
	protected static void login(String name, String password) throws Exception {
		HandlePostHttp.handleXmlResponse2(HandlePostHttp.sendXml(HandlePostHttp.createLoginXml(name, password),
				Config.getServer_url() + "login.php"), RuntimeEnvironment.getApplication());
	}

	/** Sets User as login.php's answer and the login screen do for Zidane77 (member 2), with no request. */
	protected static void asZidane() {
		User.setUser_id("2");
		User.setPseudo("Zidane77");
		User.setPassword("secret77");
		User.setSession_id("");
	}

	/** The next screen the app has started, or null. */
	protected static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next screen the app starts, waiting for its threads; fails if none is. */
	protected static Intent started() {
		Intent[] in = new Intent[1];
		assertTrue("a screen is opened", waitFor(() -> (in[0] = next()) != null));
		return in[0];
	}

	/**
	 * Scrolls as a list does before an image comes: binds row 0 in a new view, and once the app's
	 * thread has posted row 0's image to the main looper, binds the view to row 1, then lets row
	 * 0's image task run alone. Returns the view.
	 */
	protected static View rebindBeforeImage(BaseAdapter adapter, ViewGroup parent) throws InterruptedException {
		idle();
		View view = adapter.getView(0, null, parent);
		long end = new Date().getTime() + 60000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && new Date().getTime() < end)
			Thread.sleep(20);
		adapter.getView(1, view, parent);
		shadowOf(Looper.getMainLooper()).runOneTask();
		return view;
	}

	/** Lets the app's threads and the main looper run for about a second. */
	protected static void idle() {
		int[] ticks = {0};
		waitFor(() -> ++ticks[0] > 15);
	}

	/** Opens a screen with no extras, as the menu does for Loto Foot and PMU, and waits until its loader is gone. */
	protected static <T extends Activity> T open(Class<T> screen) {
		T a = Robolectric.buildActivity(screen).setup().get();
		assertTrue("screen loaded", waitFor(() -> loaded(a)));
		return a;
	}

	/** Opens a contest's screen as the left menu does, and waits until its loader is gone. */
	protected static <T extends Activity> T open(Class<T> screen, String concoursKey) {
		T a = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("concoursKey", concoursKey)).setup().get();
		assertTrue(waitFor(() -> loaded(a)));
		return a;
	}

	/** Whether the screen's loader is gone. */
	protected static boolean loaded(Activity a) {
		return a.findViewById(R.id.loaderLayout).getVisibility() == View.GONE;
	}

	/** Lays the screen out as on a 1080 x 1920 display, so that lists make their rows. */
	protected static void layOut(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	/** The text of a TextView of the screen. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of a TextView within v. */
	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Types text into an EditText of the screen. */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The number of items of a list or grid of the screen, -1 while it has no adapter. */
	protected static int count(Activity a, int id) {
		AdapterView<?> l = a.findViewById(id);
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	/** The data rows of a list as its adapter makes them (footers left out), none while it has no adapter. */
	protected static List<View> rowViews(ListView list) {
		List<View> l = new ArrayList<>();
		if (list.getAdapter() != null)
			for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
				l.add(list.getAdapter().getView(i, null, list));
		return l;
	}

	/** The text of one view of each data row of a list (footers left out). */
	protected static List<String> rows(ListView list, int id) {
		List<String> l = new ArrayList<>();
		for (View row : rowViews(list))
			l.add(text(row, id));
		return l;
	}

	/** The row the list draws with this title (title_label), or null. */
	protected static View titledRow(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.title_label);
			if (t != null && t.getText().toString().equals(title))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Taps the last row a laid-out list draws, its footer, with touch events as a finger does. */
	protected static void tapFooter(ListView list) {
		View footer = list.getChildAt(list.getChildCount() - 1);
		assertEquals(list.getAdapter().getCount() - 1, list.getPositionForView(footer));
		long t = SystemClock.uptimeMillis();
		float x = footer.getLeft() + footer.getWidth() / 2f, y = footer.getTop() + footer.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The prediction grids drawn on the screen, top to bottom. */
	protected static List<View> grids(Activity a) {
		List<View> l = new ArrayList<>();
		ViewGroup bg = a.findViewById(R.id.background);
		for (int i = 0; i < bg.getChildCount(); i++)
			if ("grilleGame".equals(bg.getChildAt(i).getTag()))
				l.add(bg.getChildAt(i));
		return l;
	}

	/** Zidane77's (member 2) prono that the stand-in keeps for a contest's game. */
	protected static Contests.Prono prono(String contest, String game) {
		Contests.Prono p = server.contests.prono("2", contest, game);
		if (p == null)
			throw new AssertionError("no " + contest + " prono stored for " + game);
		return p;
	}
}
