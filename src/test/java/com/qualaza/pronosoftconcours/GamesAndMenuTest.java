package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The current games list and the left menu. */
@RunWith(RobolectricTestRunner.class)
public class GamesAndMenuTest extends StandInTest {

	/** The open games of stubs/server/data/games.txt, in its order. */
	static final List<String> OPEN_GAMES = Arrays.asList("Loto Foot 7 n°1301", "Loto Foot 7 n°1302", "Loto Foot 15 n°2301",
			"Prix d'Amérique", "Ligue 1 - 18e journée", "Parions Sport 1N2", "Challenge PS 1N2");

	@Before
	public void zidaneLoggedIn() {
		// What login.php's answer and the login screen set; the games cache is made stale so the list loads.
		asZidane();
		GamesActive.setDateLoad(null);
		// A message left over from an earlier test would make the list screen open the version
		// prompt over the games, as newVersionPromptOpensTheLinkOrIsPutOff shows.
		Config.setMessageNewVersion("");
	}

	@After
	public void noVersionMessage() {
		// The prompt test sets a message that other test classes sharing the static Config would
		// otherwise still see.
		Config.setMessageNewVersion("");
	}

	@Test
	public void currentGamesOpenToPlayOrSee() {
		GamesActiveActivity games = open(new Intent(RuntimeEnvironment.getApplication(), GamesActiveActivity.class));
		// The comparison is exact and ordered, so a game listed twice or out of order fails here;
		// a change to the stub games data means changing OPEN_GAMES.
		assertEquals(OPEN_GAMES, titles(games));
		assertEquals("Zidane77", text(games, R.id.username_label));
		assertEquals("2", text(games, R.id.followed_view));
		List<View> rows = rows(games);
		// Zidane77 has a grid on n°1301 only.
		assertEquals("Modifier", ((Button) rows.get(0).findViewById(R.id.button)).getText().toString());
		// A game on which the user has no grid offers "Jouer" instead of "Modifier".
		assertEquals("Jouer", ((Button) rows.get(1).findViewById(R.id.button)).getText().toString());

		// Rows 0, 3 and 4 are the first Loto Foot 7, Prix d'Amérique and Ligue 1 entries of
		// OPEN_GAMES, so one screen of each kind is reached. Only the target class and its extras
		// are checked.
		rows.get(0).findViewById(R.id.button).performClick();
		Intent lf = started();
		assertEquals(LF7PronoActivity.class.getName(), lf.getComponent().getClassName());
		assertEquals("1301", lf.getStringExtra("key"));
		rows.get(3).findViewById(R.id.button).performClick();
		Intent pmu = started();
		assertEquals(PMUPronostiquerActivity.class.getName(), pmu.getComponent().getClassName());
		assertEquals("3301", pmu.getStringExtra("key"));
		rows.get(4).findViewById(R.id.button).performClick();
		Intent sco = started();
		assertEquals(SCOPronostiquerActivity.class.getName(), sco.getComponent().getClassName());
		// The score screen gets its contest under "concoursKey" besides the game key; it is the
		// only row checked for that extra.
		assertEquals("scol1", sco.getStringExtra("concoursKey"));
		assertEquals("4301", sco.getStringExtra("key"));

		// Tapping the followed count opens the player sheet with type 1, the user id and the lf7
		// contest. These travel under "concourKey", without the s that the game screens' extra
		// has.
		games.findViewById(R.id.followed_view).performClick();
		Intent followed = started();
		assertEquals(FicheJoueurActivity.class.getName(), followed.getComponent().getClassName());
		assertEquals(1, followed.getIntExtra("type", -1));
		assertEquals("2", followed.getStringExtra("userId"));
		assertEquals("lf7", followed.getStringExtra("concourKey"));
	}

	@Test
	public void newVersionPromptOpensTheLinkOrIsPutOff() {
		// What register_device.php's <newversion> sets.
		Config.setMessageNewVersion("La version 2.0 est disponible");
		Config.setUrlNewVersion("http://127.0.0.1/app.apk");
		open(new Intent(RuntimeEnvironment.getApplication(), GamesActiveActivity.class));
		// getLatestAlertDialog gives the last dialog built in the test, so the prompt must come
		// from this open() call.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Une nouvelle version est disponible", shadowOf(prompt).getTitle().toString());
		assertEquals("La version 2.0 est disponible", shadowOf(prompt).getMessage().toString());
		// The positive button starts an ACTION_VIEW intent whose data is the configured URL.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/app.apk", browser.getDataString());

		// "Oui" stores nothing: the prompt comes back; "Non" puts it off.
		open(new Intent(RuntimeEnvironment.getApplication(), GamesActiveActivity.class));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// A different dialog instance that is showing proves the prompt was built again after the
		// positive button.
		assertTrue(again != prompt && again.isShowing());
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button's handler dismisses the dialog, so the test waits until it is no
		// longer showing.
		assertTrue(waitFor(() -> !again.isShowing()));
		open(new Intent(RuntimeEnvironment.getApplication(), GamesActiveActivity.class));
		// Had the prompt been built again, the latest dialog would be a new instance. The same one
		// means the list opened without it after "Non".
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuEntriesAndSubmenusOpenTheirScreens() {
		GamesActiveActivity games = open(new Intent(RuntimeEnvironment.getApplication(), GamesActiveActivity.class));
		ListView menu = games.findViewById(R.id.left_menu), sub = games.findViewById(R.id.left_sub_menu);
		// Position 0 opens the player sheet across every contest, marked by "all" under
		// "concourKey".
		menu.performItemClick(null, 0, 0);
		Intent sheet = started();
		assertEquals(FicheJoueurActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals("all", sheet.getStringExtra("concourKey"));
		assertEquals("2", sheet.getStringExtra("userId"));
		menu.performItemClick(null, 1, 1);
		assertEquals(GamesActiveActivity.class.getName(), started().getComponent().getClassName());
		// Position 10 opens the settings, which receive the user id.
		menu.performItemClick(null, 10, 10);
		Intent settings = started();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("2", settings.getStringExtra("userId"));

		// Menu positions 2 to 9 and their contest; each submenu has the same 7 rows.
		String[] contests = {"lf7", "lf15", "parions", "challenge", "scol1", "scoldc", "scoeuro", "pmu"};
		// play[c] is the screen of submenu row 0 for contests[c], so both arrays must keep the
		// same length and order. Parions and challenge share one screen.
		Class<?>[] play = {LF7PronoActivity.class, LF15PronoActivity.class, PSGamesPronostiquer.class, PSGamesPronostiquer.class,
				SCOPronostiquerActivity.class, SCOPronostiquerActivity.class, SCOPronostiquerActivity.class, PMUPronostiquerActivity.class};
		for (int c = 0; c < contests.length; c++) {
			menu.performItemClick(null, c + 2, c + 2);
			// A contest entry opens the submenu instead of starting a screen.
			assertEquals(View.VISIBLE, sub.getVisibility());
			assertEquals(7, sub.getAdapter().getCount());
			// Row 2 opens the PMU share screen for pmu and the Loto Foot one for every other
			// contest.
			Class<?>[] screens = {play[c], FicheJoueurActivity.class,
					contests[c].equals("pmu") ? RepartPMUActivity.class : RepartLFActivity.class, PronosActivity.class,
					ClassementActivity.class, StatsActivity.class, LotsActivity.class};
			for (int row = 0; row < 7; row++) {
				sub.performItemClick(null, row, row);
				Intent in = started();
				String where = contests[c] + " row " + row;
				assertEquals(where, screens[row].getName(), in.getComponent().getClassName());
				// Row 1 carries "concourKey" and the user id. Rows 2 to 6 carry "concoursKey". Row
				// 0 is checked for it only outside lf7, lf15 and pmu: for scol1, row 0 is
				// SCOPronostiquerActivity with concoursKey scol1.
				if (row == 1) {
					assertEquals(where, contests[c], in.getStringExtra("concourKey"));
					assertEquals(where, "2", in.getStringExtra("userId"));
				} else if (row > 1 || !(contests[c].startsWith("lf") || contests[c].equals("pmu")))
					assertEquals(where, contests[c], in.getStringExtra("concoursKey"));
			}
		}

		// Logging out returns to the login screen, resets the user id to "1" and clears the games
		// load date, so the next list reloads.
		games.findViewById(R.id.button_deco).performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("Vous êtes bien déconnecté", ShadowToast.getTextOfLatestToast());
		assertEquals("1", User.getUser_id());
		assertEquals(null, GamesActive.getDateLoad());
	}

	@Test
	public void gamesListShowsEachGameOnceAfterANewLogin() {
		GamesActiveActivity first = open(logIn());
		assertEquals(OPEN_GAMES, titles(first));
		String session = User.getSession_id();
		assertTrue(server.sessions.containsKey(session));
		first.findViewById(R.id.button_deco).performClick();
		started();
		// Back to the list after the logout: its rows still bind until it reloads.
		assertEquals(OPEN_GAMES, titles(first));
		// Logging out ends the session on the server.
		assertTrue(waitFor(() -> !server.sessions.containsKey(session)));
		open(logIn());
		// Within 15 minutes the menu's "Jeux en cours" lists the games kept in GamesActive.
		GamesActiveActivity second = open(new Intent(RuntimeEnvironment.getApplication(), GamesActiveActivity.class));
		// The second list reads the games kept in GamesActive. Comparing with OPEN_GAMES catches
		// any game added a second time on top of them after the new login.
		assertEquals(OPEN_GAMES, titles(second));
	}

	@Test
	public void gamesListWithNoConnectionSaysSoAndIsEmpty() {
		offline();
		GamesActiveActivity games = open(new Intent(RuntimeEnvironment.getApplication(), GamesActiveActivity.class));
		// With no connection the screen reports it in a toast and leaves the list empty rather
		// than failing.
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		assertEquals(0, titles(games).size());
	}

	/** Logs in as Zidane77 through the login screen; returns the games list it opens. */
	private Intent logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.usernameEdit)).setText("Zidane77");
		((EditText) login.findViewById(R.id.edittext_password)).setText("secret77");
		// The test only checks that the games list is the next screen started. It returns that
		// intent so that open() builds the list with the login's extras.
		login.findViewById(R.id.button_connexion).performClick();
		Intent games = started();
		assertEquals(GamesActiveActivity.class.getName(), games.getComponent().getClassName());
		return games;
	}

	/** Opens the games list and waits for it to be filled. */
	private static GamesActiveActivity open(Intent in) {
		GamesActiveActivity screen = Robolectric.buildActivity(GamesActiveActivity.class, in).setup().get();
		ListView list = screen.findViewById(R.id.list_game);
		// The list fills in the background, so open() waits until an adapter is set and
		// loaded(screen) holds.
		assertTrue("games list loaded", waitFor(() -> list.getAdapter() != null && loaded(screen)));
		// Calls next() until it returns null before handing the screen back.
		while (next() != null)
			;
		return screen;
	}

	/** The game rows, as the list draws them (the ad footer left out). */
	private static List<View> rows(Activity games) {
		return rowViews(games.findViewById(R.id.list_game));
	}

	private static List<String> titles(Activity games) {
		// One title_label text per game row, in list order.
		return rows((ListView) games.findViewById(R.id.list_game), R.id.title_label);
	}
}
