/*
 * Drives the Parions Sport and Challenge prediction screen (PSGamesPronostiquer) under Robolectric
 * against a local contest server. Each test taps views as a user would, then checks labels on
 * screen and the predictions the server object keeps in server.contests.pronos. The helpers at the
 * bottom open the screen and wait for games, read match titles from the expandable games list, tap
 * odds buttons and reach the stake fields of the ticket's system rows. Most steps poll with
 * waitFor because loading and submitting answer asynchronously. The tall screen qualifier keeps
 * every game row laid out as a child view, which shown, gameRow and doneRow rely on, since they
 * only walk getChildAt.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.objects.CachedPSGames;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import contestserver.ContestServer;
import contestserver.Contests;

/** Parions Sport and Challenge: games filtered, a ticket built with its stakes and systems, submitted, deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp")
public class ParionsSportTest extends StandInTest {

	/**
	 * Message the screen puts in errorLabel once the server accepts a ticket. Tests poll for it
	 * rather than read it at once.
	 */
	static final String OK = "Votre pronostic a bien été enregistré";

	@Test
	public void parionsGamesFilteredAndTicketWithSystemsSubmitted() throws Exception {
		login("Zidane77", "secret77"); // follows foot and tennis
		// Zidane77 is account "2" on the server, the id later used to look up the stored ticket.
		PSGamesPronostiquer ps = open("parions");
		assertEquals(Arrays.asList("Marseille - Lyon", "Real Madrid - Barcelone", "Alcaraz - Sinner", "Bayern - Dortmund"),
				shown(ps));
		GridView sports = ps.findViewById(R.id.sortGridView);
		assertEquals("Football", ((TextView) sports.getChildAt(0).findViewById(R.id.sportLabel)).getText().toString());
		sports.performItemClick(sports.getChildAt(0), 0, 0); // foot off
		// The list refreshes asynchronously after a filter change, so the expected titles are
		// polled.
		assertTrue(waitFor(() -> shown(ps).equals(Arrays.asList("Alcaraz - Sinner"))));
		sports.performItemClick(sports.getChildAt(0), 0, 0); // foot on
		ps.findViewById(R.id.sortType1).performClick(); // 1N2 bets off: only the half-time and handicap ones stay
		assertTrue(waitFor(() -> shown(ps).equals(Arrays.asList("Marseille - Lyon", "Bayern - Dortmund"))));
		ps.findViewById(R.id.sortType1).performClick();
		// Turning 1N2 bets back on must bring back all four matches, not only the two the filter
		// left.
		assertTrue(waitFor(() -> shown(ps).size() == 4));

		pick(ps, "Marseille - Lyon", R.id.cote1);
		pick(ps, "Real Madrid - Barcelone", R.id.cote2);
		pick(ps, "Alcaraz - Sinner", R.id.cote2);
		// Three picks on three different matches give a count of 3 on the label that opens the
		// ticket.
		assertEquals("3", text(ps, R.id.nbrTicketsLabel));
		ps.findViewById(R.id.nbrTicketsLabel).performClick();
		assertEquals("Mon ticket (3)", text(ps, R.id.titleTicketView));
		ListView systems = ps.findViewById(R.id.systemsListView);
		// With three matches the ticket offers two system rows: the two-of-three multiple, then
		// the three-match combination.
		assertTrue(waitFor(() -> systems.getChildCount() == 2));
		assertEquals("Multiple 2 sur 3", ((TextView) systems.getChildAt(0).findViewById(R.id.titleMoneyLabel)).getText().toString());
		assertEquals("Combiné 3 matches", ((TextView) systems.getChildAt(1).findViewById(R.id.titleMoneyLabel)).getText().toString());
		// Typing into the stake fields is enough to update the total and enable validation; there
		// is no separate confirm step.
		stake(ps, 0).setText("2");
		stake(ps, 1).setText("1");
		assertEquals("7", text(ps, R.id.miseTotaleLabel)); // 2 x 3 combinations + 1
		assertTrue(ps.findViewById(R.id.button_validate).isEnabled());
		ps.findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> OK.equals(text(ps, R.id.errorLabel))));
		// Read only after the success message, so the budget already reflects the accepted stake
		// of 7.
		assertEquals("Budget virtuel : 93", text(ps, R.id.budgetLabel));

		Contests.Prono t = ticket("2", "parions");
		assertNotNull(t);
		assertEquals(2, t.systems.size());
		// In each system, fields 0, 1 and 3 hold the matches per combination, the matches on the
		// ticket and the stake. That gives 2 of 3 at 2, then 3 of 3 at 1, matching the stakes
		// typed above.
		assertEquals(Arrays.asList("2", "3", "2"), Arrays.asList(t.systems.get(0)[0], t.systems.get(0)[1], t.systems.get(0)[3]));
		assertEquals(Arrays.asList("3", "3", "1"), Arrays.asList(t.systems.get(1)[0], t.systems.get(1)[1], t.systems.get(1)[3]));
		List<String> bets = new ArrayList<>();
		for (String[] b : t.bets)
			bets.add(b[0] + ":" + b[3]);
		// Each bet carries its game id first and the pick fourth. The cote1 tap gives 1 and the
		// two cote2 taps give 2, in the order the matches were picked.
		assertEquals(Arrays.asList("7001:1", "7002:2", "7005:2"), bets);
	}

	@Test
	public void challengePredictionSubmittedThenDeleted() throws Exception {
		login("LaPanthere", "panthere1");
		PSGamesPronostiquer ps = open("challenge");
		pick(ps, "Real Madrid - Barcelone", R.id.cote1);
		ps.findViewById(R.id.nbrTicketsLabel).performClick();
		stake(ps, 0).setText("20");
		// A single match gives one "Simple" row, so stake row 0 is the whole ticket.
		assertEquals("Simple", ((TextView) ((ListView) ps.findViewById(R.id.systemsListView)).getChildAt(0)
				.findViewById(R.id.titleMoneyLabel)).getText().toString());
		ps.findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> OK.equals(text(ps, R.id.errorLabel))));
		// "3" is LaPanthere's account id in the server data.
		assertNotNull(ticket("3", "challenge"));

		// The day of the ticket now shows it, with its delete button.
		assertTrue(waitFor(() -> doneRow(ps) != null));
		assertEquals("Real Madrid - Barcelone", ((TextView) doneRow(ps).findViewById(R.id.titleMatch)).getText().toString());
		// The delete button only opens a confirmation dialog; the dialog's positive button does
		// the deletion.
		doneRow(ps).findViewById(R.id.supprPronoBtn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion removes the server record, and the match then shows again as an ordinary open
		// game without the delete button.
		assertTrue(waitFor(() -> ticket("3", "challenge") == null));
		assertTrue(waitFor(() -> doneRow(ps) == null && shown(ps).contains("Real Madrid - Barcelone")));
	}

	@Test
	public void ticketStaysWithinBudgetMatchAndTicketLimits() throws Exception {
		login("Turfiste", "turf2024"); // follows foot
		// Ten Parions Sport tickets already played today, staking 3 each.
		for (int i = 0; i < 10; i++)
			played(900 + i, "parions", "5301");
		PSGamesPronostiquer ps = open("parions");
		pick(ps, "Marseille - Lyon", R.id.cote1);
		ps.findViewById(R.id.nbrTicketsLabel).performClick();
		// The ten stakes of 3 add up to 30 and the screen shows 70 left, with no ticket remaining
		// for the day.
		assertEquals("Budget virtuel : 70", text(ps, R.id.budgetLabel));
		assertEquals("Nombre de tickets restants : 0", text(ps, R.id.nbrTicketRestantLabel));
		EditText stake = stake(ps, 0);
		stake.setText("71");
		// 71 is one over the budget shown, so validation is disabled with the budget error. 70,
		// exactly the budget, is accepted on screen.
		assertFalse(ps.findViewById(R.id.button_validate).isEnabled());
		assertEquals("Votre mise dépasse votre budget virtuel.", text(ps, R.id.errorLabel));
		stake.setText("70");
		assertTrue(ps.findViewById(R.id.button_validate).isEnabled());
		// Validation is enabled although no ticket remains; the refusal comes from the server's
		// answer.
		ps.findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> "Plus de ticket disponible aujourd'hui".equals(text(ps, R.id.errorLabel))));
		int tickets = 0;
		for (Contests.Prono p : server.contests.pronos)
			tickets += p.user.equals("4") && p.contest.equals("parions") ? 1 : 0;
		// Still ten, so the refused ticket was not stored.
		assertEquals(10, tickets);

		// The Challenge takes one match a ticket.
		PSGamesPronostiquer challenge = open("challenge");
		pick(challenge, "Marseille - Lyon", R.id.cote1);
		pick(challenge, "Real Madrid - Barcelone", R.id.cote1);
		challenge.findViewById(R.id.nbrTicketsLabel).performClick();
		stake(challenge, 0).setText("5");
		// Two picks break the Challenge's one-match limit, which the screen checks before anything
		// is sent.
		assertFalse(challenge.findViewById(R.id.button_validate).isEnabled());
		assertEquals("Le nombre de matches est limité à 1 par ticket.", text(challenge, R.id.errorLabel));

		// One Challenge ticket a match day: Marseille - Lyon's day has its ticket, Bayern - Dortmund's is two days on.
		played(910, "challenge", "6301");
		PSGamesPronostiquer nextDay = open("challenge");
		pick(nextDay, "Bayern - Dortmund", R.id.cote1);
		nextDay.findViewById(R.id.nbrTicketsLabel).performClick();
		stake(nextDay, 0).setText("20");
		nextDay.findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> OK.equals(text(nextDay, R.id.errorLabel))));
		// The ticket must land on Bayern - Dortmund's game 7007, the match on another day than the
		// one already played.
		assertEquals("7007", ticket("4", "challenge").bets.get(0)[0]);
	}

	@Test
	public void emptyTicketStaysLockedAndGainFollowsStakesAfterAMatchIsTakenOff() throws Exception {
		login("Zidane77", "secret77");
		PSGamesPronostiquer ps = open("parions");
		pick(ps, "Marseille - Lyon", R.id.cote1); // 2.10
		pick(ps, "Real Madrid - Barcelone", R.id.cote2); // 2.80
		pick(ps, "Alcaraz - Sinner", R.id.cote2); // 1.85
		pick(ps, "Bayern - Dortmund", R.id.cote1);
		ps.findViewById(R.id.nbrTicketsLabel).performClick();
		ListView systems = ps.findViewById(R.id.systemsListView);
		assertTrue(waitFor(() -> systems.getChildCount() == 3));
		assertFalse(ps.findViewById(R.id.button_validate).isEnabled()); // nothing staked yet

		ListView bets = ps.findViewById(R.id.ticketLayout).findViewById(R.id.betsListView);
		// Position 3 is the fourth bet on the ticket, Bayern - Dortmund. Removing it leaves three
		// matches, and so two system rows.
		bets.performItemClick(null, 3, 3); // Bayern - Dortmund taken off
		assertTrue(waitFor(() -> systems.getChildCount() == 2));
		stake(ps, 0).setText("2");
		// 2.10x2.80 = 5.88, 2.10x1.85 = 3.885 and 2.80x1.85 = 5.18 sum to 14.945; staked at 2 that
		// makes 29.89.
		assertEquals("29.89", text(ps, R.id.GPMLabel)); // 2 x (2.10x2.80 + 2.10x1.85 + 2.80x1.85)
		stake(ps, 1).setText("1");
		assertEquals("7", text(ps, R.id.miseTotaleLabel));
		// 2.10x2.80x1.85 = 10.878, staked at 1, brings 29.89 to 40.768, shown rounded as 40.77.
		assertEquals("40.77", text(ps, R.id.GPMLabel)); // + 2.10x2.80x1.85
		// Clearing both stakes brings the ticket back to no stake, which must lock validation
		// again as before any stake.
		stake(ps, 1).setText("");
		stake(ps, 0).setText("");
		assertFalse(ps.findViewById(R.id.button_validate).isEnabled());
	}

	/** A ticket of Turfiste's (member 4) sent now, staking 3 on Marseille - Lyon. */
	private static void played(int id, String contest, String game) {
		// Added straight to the server's list, so it counts as already played without passing
		// through the screen.
		Contests.Prono p = new Contests.Prono();
		p.id = id;
		p.user = "4";
		p.contest = contest;
		p.game = game;
		// The current time puts every such ticket on today, the day the daily limits count.
		p.time = new Date().getTime();
		p.systems.add(new String[] {"1", "1", "6.30", "3"});
		p.bets.add(new String[] {"7001", "1", "1n2", "1", "", "2.10"});
		server.contests.pronos.add(p);
	}

	@Test
	public void gamesCacheTellsParionsFromChallengeAndOutlivesLogout() throws Exception {
		login("Le Pronostiqueur", "pronos123");
		// Resetting the load date before the games list is built keeps this test from depending on
		// when an earlier test last loaded the list.
		GamesActive.setDateLoad(null);
		GamesActiveActivity games = Robolectric.buildActivity(GamesActiveActivity.class).setup().get();
		assertTrue(waitFor(() -> gameButton(games, "Challenge PS 1N2") != null));
		// Parions Sport is opened and loaded first, so the Challenge opened next must not reuse
		// its games.
		open("parions");

		// The Challenge opened next from the games list gets its own games, not Parions Sport's.
		gameButton(games, "Challenge PS 1N2").performClick();
		// next() returns the intent the button click started, so the Challenge screen gets the
		// extras the games list put in it.
		PSGamesPronostiquer challenge = Robolectric.buildActivity(PSGamesPronostiquer.class, next()).setup().get();
		assertTrue(waitFor(() -> loaded(challenge) && shown(challenge).size() > 0));
		pick(challenge, "Marseille - Lyon", R.id.cote1);
		challenge.findViewById(R.id.nbrTicketsLabel).performClick();
		stake(challenge, 0).setText("10");
		challenge.findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> OK.equals(text(challenge, R.id.errorLabel))));
		GamesActiveActivity back = Robolectric.buildActivity(GamesActiveActivity.class).setup().get();
		assertTrue(waitFor(() -> gameButton(back, "Challenge PS 1N2") != null));
		// Once a Challenge ticket exists, the games list's button for it reads "Modifier".
		assertEquals("Modifier", gameButton(back, "Challenge PS 1N2").getText().toString());

		// Logged out and in again, the Challenge opens from its cache.
		back.findViewById(R.id.button_deco).performClick();
		assertTrue(waitFor(() -> "Vous êtes bien déconnecté".equals(ShadowToast.getTextOfLatestToast())));
		login("Le Pronostiqueur", "pronos123");
		// open waits until matches are listed, which after the logout must come from the kept
		// cache.
		PSGamesPronostiquer again = open("challenge");
		assertTrue(shown(again).contains("Marseille - Lyon"));
	}

	@Test
	public void withNoConnectionTheScreenSaysSoAndItsFiltersStillAnswer() {
		offline();
		PSGamesPronostiquer ps = Robolectric.buildActivity(PSGamesPronostiquer.class,
				new Intent(RuntimeEnvironment.getApplication(), PSGamesPronostiquer.class).putExtra("concoursKey", "parions")).setup().get();
		// Filters toggled while the list is still empty must not fail the screen.
		ps.findViewById(R.id.sortType1).performClick(); // 1N2 bets off and on, before any game is listed
		ps.findViewById(R.id.sortType1).performClick();
		((GridView) ps.findViewById(R.id.sortGridView)).performItemClick(null, 0, 0); // foot
		// The load still ends, and it ends with the no-connection toast.
		assertTrue(waitFor(() -> loaded(ps)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ticketSentWithNoConnectionCanBeSentAgain() throws Exception {
		login("Zidane77", "secret77");
		PSGamesPronostiquer ps = open("parions");
		pick(ps, "Marseille - Lyon", R.id.cote1);
		ps.findViewById(R.id.nbrTicketsLabel).performClick();
		stake(ps, 0).setText("2");
		View validate = ps.findViewById(R.id.button_validate);
		assertTrue(validate.isEnabled());
		// The connection is cut only after the stake is valid, so only the send fails.
		offline();
		validate.performClick();
		// After the failed send the loader ends and validate is enabled again, so the same ticket
		// can be sent once more.
		assertTrue(waitFor(() -> loaded(ps) && validate.isEnabled()));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contestWithNoComingGamesShowsAnEmptyList() throws Exception {
		// A copy of the server data with an empty ps_matches.txt gives a second server that has no
		// Parions Sport matches.
		Path data = Files.createTempDirectory("ps-data");
		for (File f : new File("stubs/server/data").listFiles())
			Files.copy(f.toPath(), data.resolve(f.getName()));
		Files.write(data.resolve("ps_matches.txt"), new byte[0]);
		// The property is set only around the start and cleared right after, so the shared server
		// and later starts keep their own data folder.
		System.setProperty("contestserver.data", data.toString());
		ContestServer none = ContestServer.start(0);
		System.clearProperty("contestserver.data");
		try {
			// From here the app talks to this second server.
			Config.setServer_url(none.url());
			// Resetting the cached games' date keeps games cached by earlier tests out of the
			// list; the finally block resets it again for later tests.
			CachedPSGames.setDateCached(null);
			login("Zidane77", "secret77");
			// Both contests are checked, the Challenge with a date extra.
			for (Intent in : new Intent[] {new Intent(RuntimeEnvironment.getApplication(), PSGamesPronostiquer.class).putExtra("concoursKey", "parions"),
					new Intent(RuntimeEnvironment.getApplication(), PSGamesPronostiquer.class).putExtra("concoursKey", "challenge").putExtra("date", "2026-12-18 20:00:00")}) {
				PSGamesPronostiquer ps = Robolectric.buildActivity(PSGamesPronostiquer.class, in).setup().get();
				assertTrue(waitFor(() -> loaded(ps)));
				// Idling after the load lets the list's adapter be set before the group count is
				// read.
				idle();
				ExpandableListView list = ps.findViewById(R.id.gamesListView);
				assertNotNull(list.getExpandableListAdapter());
				// The screen still sets an adapter when there is nothing to show, with zero
				// groups.
				assertEquals(0, list.getExpandableListAdapter().getGroupCount());
			}
		} finally {
			none.stop();
			CachedPSGames.setDateCached(null);
		}
	}

	// ---- the user's steps ----------------------------------------------------------------------

	/** The screen as the left menu opens it, once its games are listed. */
	private static PSGamesPronostiquer open(String concoursKey) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PSGamesPronostiquer.class).putExtra("concoursKey", concoursKey);
		PSGamesPronostiquer ps = Robolectric.buildActivity(PSGamesPronostiquer.class, in).setup().get();
		// Waits until loading ends and at least one match row shows, so callers can tap rows at
		// once.
		assertTrue(waitFor(() -> loaded(ps) && shown(ps).size() > 0));
		return ps;
	}

	/** The matches listed, in order. */
	private static List<String> shown(PSGamesPronostiquer ps) {
		// Only laid-out child views are walked; rows without a titleMatch view are skipped.
		ExpandableListView list = ps.findViewById(R.id.gamesListView);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.titleMatch);
			if (t != null)
				l.add(t.getText().toString());
		}
		return l;
	}

	/**
	 * Returns the first laid-out row whose title equals the match, or null, which lets pick poll
	 * for it.
	 */
	private static View gameRow(PSGamesPronostiquer ps, String match) {
		ExpandableListView list = ps.findViewById(R.id.gamesListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.titleMatch);
			if (t != null && t.getText().toString().equals(match))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Taps an odds button (cote1, coten, cote2) of the match's first bet. */
	private static void pick(PSGamesPronostiquer ps, String match, int cote) {
		// The row and then its bets list fill in asynchronously, so each is waited for.
		assertTrue(waitFor(() -> gameRow(ps, match) != null));
		ListView bets = gameRow(ps, match).findViewById(R.id.betsListView);
		assertTrue(waitFor(() -> bets.getChildCount() > 0));
		bets.getChildAt(0).findViewById(cote).performClick();
		// Running the main looper's pending tasks lets the tap's effects, such as the ticket
		// count, land before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stake field of a row of the ticket's systems. */
	private static EditText stake(PSGamesPronostiquer ps, int row) {
		ListView systems = ps.findViewById(R.id.systemsListView);
		// Waits until the row exists, since system rows appear only once the ticket builds them.
		assertTrue(waitFor(() -> systems.getChildCount() > row));
		return systems.getChildAt(row).findViewById(R.id.moneyEdit);
	}

	/**
	 * A row counts as done when its delete button is visible; rows where that button is absent or
	 * hidden are passed over.
	 */
	private static View doneRow(PSGamesPronostiquer ps) {
		ExpandableListView list = ps.findViewById(R.id.gamesListView);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.supprPronoBtn) != null
					&& list.getChildAt(i).findViewById(R.id.supprPronoBtn).getVisibility() == View.VISIBLE)
				return list.getChildAt(i);
		return null;
	}

	private static TextView gameButton(GamesActiveActivity games, String title) {
		// Returns the button of the games list row with that title, or null while the row is
		// missing, so callers can poll.
		View row = titledRow(games.findViewById(R.id.list_game), title);
		return row == null ? null : row.findViewById(R.id.button);
	}

	/** The user's last ticket in a contest kept by the stand-in. */
	private static Contests.Prono ticket(String user, String contest) {
		// Each match overwrites the last, so the one latest in the server's list wins. The result
		// is null when the user has none in that contest.
		Contests.Prono last = null;
		for (Contests.Prono p : server.contests.pronos)
			if (p.user.equals(user) && p.contest.equals(contest))
				last = p;
		return last;
	}
}
