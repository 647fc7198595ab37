package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.util.HandleXml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import contestserver.Contests;

/** Results: every player's grid for a game, sorted, paged, another game chosen; follow and unfollow there. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp")
public class ResultsTest extends StandInTest {

	@Test
	public void lf7GridsSortedPagedAndAnotherGameChosen() throws Exception {
		login("Zidane77", "secret77");
		// Nine more grids on the last game, validated before the three of the data: twelve in all.
		for (int i = 0; i < 9; i++) {
			Contests.Prono p = new Contests.Prono();
			p.id = 800 + i;
			p.user = i % 2 == 0 ? "4" : "5";
			p.contest = "lf7";
			p.game = "1300";
			// 3600000 ms is one hour, so each added grid is one hour older than the one before.
			p.time = new java.util.Date().getTime() - (40 + i) * 3600000L;
			p.picks = Arrays.asList("1", "1", "1", "1", "1", "1", "1");
			server.contests.pronos.add(p);
		}
		PronosActivity results = open("lf7");
		// The first page holds 10 of the 12 grids.
		assertTrue(waitFor(() -> grids(results).size() == 10));
		// The added grids are older, so in the default order the data's three grids come first.
		assertEquals(Arrays.asList("Le Pronostiqueur", "LaPanthere", "Zidane77"), players(results).subList(0, 3));
		assertTrue(title(grids(results).get(0)).startsWith("LF 7 n°1300"));
		Button more = results.findViewById(R.id.moreBtn);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The more button fetches the remaining 2 grids. The button is then hidden because nothing
		// is left to load.
		more.performClick();
		assertTrue(waitFor(() -> grids(results).size() == 12));
		assertEquals(View.GONE, more.getVisibility());

		Spinner sort = results.findViewById(R.id.spinnerstate);
		assertEquals("Points", sort.getItemAtPosition(1));
		// Position 1 of the sort spinner is "Points". Changing the sort reloads from the first
		// page, which brings the count back to 10.
		sort.setSelection(1);
		// The wait also checks the first player. A count of 10 alone could be read before the new
		// order arrives.
		assertTrue(waitFor(() -> grids(results).size() == 10 && players(results).get(0).equals("Zidane77")));
		assertEquals(Arrays.asList("Zidane77", "Le Pronostiqueur", "LaPanthere"), players(results).subList(0, 3));

		Spinner game = results.findViewById(R.id.spinnerstate2);
		assertEquals("Loto Foot 7 n°1299", game.getItemAtPosition(1));
		// Position 1 of the game spinner is the previous game, which has three grids.
		game.setSelection(1);
		assertTrue(waitFor(() -> grids(results).size() == 3 && title(grids(results).get(0)).startsWith("LF 7 n°1299")));
	}

	@Test
	public void playerFollowedThenUnfollowedFromTheResults() throws Exception {
		login("Zidane77", "secret77");
		PronosActivity results = open("lf7");
		assertTrue(waitFor(() -> grid(results, "Le Pronostiqueur") != null));
		Button follow = grid(results, "Le Pronostiqueur").findViewById(R.id.followBtn);
		assertEquals("Suivre", follow.getText().toString());
		// The member's own grid shows "Vous" in place of a follow button.
		assertEquals("Vous", ((Button) grid(results, "Zidane77").findViewById(R.id.followBtn)).getText().toString());

		follow.performClick();
		assertTrue(waitFor(() -> "Suivi".equals(follow.getText().toString())));
		// Account "2" is the logged-in member, and following adds the followed player's id "6" to
		// its list on the server.
		assertTrue(server.accounts.get("2").follows.contains("6"));
		follow.performClick();
		assertTrue(waitFor(() -> "Suivre".equals(follow.getText().toString())));
		assertFalse(server.accounts.get("2").follows.contains("6"));
	}

	@Test
	public void lf15GridsTitledLf15() throws Exception {
		login("Zidane77", "secret77");
		PronosActivity results = open("lf15");
		assertTrue(waitFor(() -> grids(results).size() == 2));
		// The title is passed as the assertion message so that a failure shows the actual title.
		assertTrue(title(grids(results).get(0)), title(grids(results).get(0)).startsWith("LF 15 n°2300 - "));
	}

	@Test
	public void scoreAndPmuGridsOfTheLastClosedGame() throws Exception {
		login("Zidane77", "secret77");
		PronosActivity score = open("scol1");
		// The wait also needs at least four laid-out rows. Reading getChildAt before the nested
		// list is laid out would return null.
		assertTrue(waitFor(() -> grid(score, "Zidane77") != null
				&& ((ListView) grid(score, "Zidane77").findViewById(R.id.scoresListView)).getChildCount() >= 4));
		View lensNantes = ((ListView) grid(score, "Zidane77").findViewById(R.id.scoresListView)).getChildAt(0);
		assertEquals("Lens 2 - 0 Nantes", text(lensNantes, R.id.titleLabel));
		// There are three predictions per match. A missing one shows as "? - ?".
		assertEquals(Arrays.asList("2 - 0", "1 - 0", "? - ?"),
				Arrays.asList(text(lensNantes, R.id.score1), text(lensNantes, R.id.score2), text(lensNantes, R.id.score3)));
		// Nice 0 - 1 Lille: "0 - 2" has the right outcome and stays filled; only the wrong "1 - 0" is red.
		View niceLille = ((ListView) grid(score, "Zidane77").findViewById(R.id.scoresListView)).getChildAt(2);
		assertFalse(niceLille.findViewById(R.id.score1).getBackground() instanceof ColorDrawable);
		assertEquals(0xfff4c5c0, ((ColorDrawable) niceLille.findViewById(R.id.score2).getBackground()).getColor());
		// The round's teams and titles are stored for the next visit, as the race's below.
		assertTrue(stored("scol1", "4300").contains("<short_title>J17</short_title>"));

		PronosActivity pmu = open("pmu");
		assertTrue(waitFor(() -> grids(pmu).size() == 3));
		// The race grids come in this exact order.
		assertEquals(Arrays.asList("Bleu-Marine", "Zidane77", "Turfiste"), players(pmu));
		assertTrue(stored("pmu", "3300").contains("<city>Chantilly</city>"));
	}

	@Test
	public void resultsThatCannotLoadSaySoAndLeaveTheScreenUsable() throws Exception {
		login("Zidane77", "secret77");
		offline();
		PronosActivity first = open("lf7");
		// An open that fails must still finish loading and say so.
		assertTrue(waitFor(() -> loaded(first)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());

		backOnline();
		PronosActivity results = open("lf7");
		assertTrue(waitFor(() -> loaded(results) && grids(results).size() > 0));
		// Lets pending main-thread work finish, so the arrow is clicked in its settled state.
		idle();
		View right = results.findViewById(R.id.selectRight);
		offline();
		right.performClick();
		// The wait covers both the end of the load and the arrow being re-enabled, because both
		// happen asynchronously.
		assertTrue(waitFor(() -> loaded(results) && right.isEnabled()));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		// The game list shows the game asked for, and takes the next pick.
		Spinner game = results.findViewById(R.id.spinnerstate2);
		// The load failed, yet the spinner already shows position 1, the game that was asked for.
		assertEquals(1, game.getSelectedItemPosition());
		backOnline();
		// Choosing position 0 while online reloads the latest game, 1300.
		game.setSelection(0);
		assertTrue(waitFor(() -> grids(results).size() > 0 && title(grids(results).get(0)).startsWith("LF 7 n°1300")));
	}

	@Test
	public void parionsPagesAddUp() throws Exception {
		login("Zidane77", "secret77");
		// Twelve tickets of Turfiste and Bleu-Marine.
		for (int i = 0; i < 12; i++) {
			Contests.Prono p = new Contests.Prono();
			p.id = 820 + i;
			p.user = i % 2 == 0 ? "4" : "5";
			p.contest = "parions";
			p.game = "5301";
			p.time = new java.util.Date().getTime() - i * 60000L;
			p.systems.add(new String[] {"1", "1", "2.10", "3"});
			p.bets.add(new String[] {"7001", "1", "1n2", "1", "", "2.10"});
			server.contests.pronos.add(p);
		}
		PronosActivity ps = open("parions");
		ListView list = ps.findViewById(R.id.pronosListView);
		// The first page shows 10 tickets.
		assertTrue(waitFor(() -> loaded(ps) && rowViews(list).size() == 10));
		// Here the more button is inside the list's last adapter item, so that item is built
		// through getView to reach the button.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.moreBtn2).performClick();
		assertTrue(waitFor(() -> loaded(ps) && rowViews(list).size() == 12));
		// Row 11 is the oldest added ticket, i = 11, from user "5". This shows that the second
		// page is appended after the first and does not replace it.
		assertEquals("Bleu-Marine", text(rowViews(list).get(11), R.id.usernameLabel));
	}

	private static String stored(String concoursKey, String gameKey) {
		// Returns an empty string when nothing is saved. A failed contains check is then an
		// assertion failure, not a NullPointerException.
		String xml = HandleXml.getFileXml(gameKey, concoursKey, RuntimeEnvironment.getApplication());
		return xml == null ? "" : xml;
	}

	/** The screen as the contest's "Résultats" menu entry opens it. */
	private static PronosActivity open(String concoursKey) {
		// The screen reads the contest from the "concoursKey" extra. With no game given, it loads
		// the latest closed game.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PronosActivity.class).putExtra("concoursKey", concoursKey);
		return Robolectric.buildActivity(PronosActivity.class, in).setup().get();
	}

	private static List<String> players(PronosActivity results) {
		List<String> l = new ArrayList<>();
		for (View g : grids(results))
			l.add(((TextView) g.findViewById(R.id.usernameLabel)).getText().toString());
		return l;
	}

	/**
	 * Returns null while no grid of that player is shown. Callers use the null in waitFor
	 * conditions.
	 */
	private static View grid(PronosActivity results, String player) {
		for (View g : grids(results))
			if (((TextView) g.findViewById(R.id.usernameLabel)).getText().toString().equals(player))
				return g;
		return null;
	}

	private static String title(View grid) {
		return ((TextView) grid.findViewById(R.id.title)).getText().toString();
	}
}
