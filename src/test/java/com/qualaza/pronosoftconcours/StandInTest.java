package com.qualaza.pronosoftconcours;

import com.qualaza.pronosoftconcours.util.Config;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import contestserver.ContestServer;

/**
 * Base of the tests that run the app against the contest-server stand-in (stubs/server).
 * Use: {@code @RunWith(RobolectricTestRunner.class) public class FooTest extends StandInTest {...}}.
 * Before the class's tests the stand-in starts on a free port of 127.0.0.1 with its data
 * (stubs/server/data: members such as Zidane77 / secret77, games, rankings...) and Config points
 * the app at it; {@link #server} is that stand-in (what the app sent is in server.accounts,
 * server.contests.pronos...; server.announceVersion(...) makes register_device.php announce a
 * version). It stops after the class, so each class starts from the same data.
 */
public abstract class StandInTest {

	protected static ContestServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = ContestServer.start(0);
		Config.setServer_url(server.url());
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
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
}
