package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.adapters.ConcoursScoreAdapter;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.Score;
import com.qualaza.pronosoftconcours.objects.ScoreGames;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import contestserver.Contests;

/** Score contests (Ligue 1 here; the other score contests share the screen): predict a round and submit it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp")
public class ScoreContestTest extends StandInTest {

	@Test
	public void ligue1RoundPredictedFromTheGamesListAndSubmitted() throws Exception {
		login("Zidane77", "secret77");
		GamesActive.setDateLoad(null);
		GamesActiveActivity games = Robolectric.buildActivity(GamesActiveActivity.class).setup().get();
		ListView list = games.findViewById(R.id.list_game);
		// Waits until the games list shows the round's row, then taps that row's button.
		assertTrue(waitFor(() -> titledRow(list, "Ligue 1 - 18e journée") != null));
		titledRow(list, "Ligue 1 - 18e journée").findViewById(R.id.button).performClick();

		// The intent the click started must open the score pronostic screen.
		Intent next = next();
		assertEquals(SCOPronostiquerActivity.class.getName(), next.getComponent().getClassName());
		SCOPronostiquerActivity sco = Robolectric.buildActivity(SCOPronostiquerActivity.class, next).setup().get();
		ExpandableListView grid = sco.findViewById(R.id.expandableListView);
		// The round has four match groups plus the footer group, so at least five children must be
		// laid out.
		assertTrue(waitFor(() -> grid.getChildCount() >= 5));

		// Besides exact scores, a pick can use the "+" button in place of a number.
		String[] picks = {"2 - 1", "0 - 0", "1 - +", "+ - 2"};
		for (int m = 0; m < picks.length; m++) {
			// Before the fourth pick, three of the four scores are chosen. The footer says so and
			// keeps validation disabled.
			if (m == 3) { // one score a match is asked for
				assertEquals("Vous avez sélectionné 3 scores sur 4", ((TextView) group(grid, 4).findViewById(R.id.label_error)).getText().toString());
				assertFalse(group(grid, 4).findViewById(R.id.button_validate).isEnabled());
			}
			// Each choose call waits for its chooser to open and then close, so the footer count
			// is current before the next step.
			choose(grid, m, picks[m]);
		}
		// The footer is the group after the four matches.
		View footer = group(grid, 4);
		TextView label = footer.findViewById(R.id.label_error);
		assertEquals("Vous avez sélectionné 4 scores sur 4", label.getText().toString());
		footer.findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> "Votre pronostic a bien été enregistré".equals(label.getText().toString())));

		Contests.Prono stored = null;
		for (Contests.Prono p : server.contests.pronos)
			if (p.user.equals("2") && p.contest.equals("scol1") && p.game.equals("4301"))
				stored = p;
		assertNotNull(stored);
		// Each pick is stored as the match id, a colon and the score without spaces, in match
		// order: "2 - 1" becomes "4011:2-1".
		assertEquals(Arrays.asList("4011:2-1", "4012:0-0", "4013:1-+", "4014:+-2"), stored.picks);
	}

	@Test
	public void roundSubmittedFromTheMenuWithNoGamesListLoaded() throws Exception {
		login("LaPanthere", "panthere1");
		GamesActive.clearAll(); // as a logout leaves it
		SCOPronostiquerActivity sco = open(SCOPronostiquerActivity.class, "scol1");
		ExpandableListView grid = sco.findViewById(R.id.expandableListView);
		// The round still loads and can be submitted even though nothing was left in GamesActive.
		assertTrue(waitFor(() -> grid.getChildCount() >= 5));
		for (int m = 0; m < 4; m++)
			choose(grid, m, "1 - 1");
		TextView label = group(grid, 4).findViewById(R.id.label_error);
		group(grid, 4).findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> "Votre pronostic a bien été enregistré".equals(label.getText().toString())));
	}

	@Test
	public void roundWithNoConnectionSaysSo() {
		offline();
		open(SCOPronostiquerActivity.class, "scol1");
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gridsWithPlayedAndClosedMatchesShowEachMatchInItsRow() throws Exception {
		login("Zidane77", "secret77");
		SCOPronostiquerActivity sco = open(SCOPronostiquerActivity.class, "scol1");
		ExpandableListView list = sco.findViewById(R.id.expandableListView);
		// Replaces the adapter the screen loaded with the two hand-built grids. getGroupView then
		// works on known data.
		ConcoursScoreAdapter adapter = twoGrids(sco);
		ScoreGames first = (ScoreGames) adapter.getGroup(0);

		// Row 3 is the first grid's fourth match, though the second grid has two matches only.
		assertEquals("Nice - Lille", text(adapter.getGroupView(3, false, null, list), R.id.titleLabel));

		// Lens - Nantes ended 2-0: "0 - 1" has the wrong outcome, "1 - 0" the right one.
		View played = adapter.getGroupView(0, false, null, list);
		// Lens - Nantes ended 2 - 0. A "0-1" pick has the wrong outcome, so the first score gets
		// the colour checked here.
		assertEquals(0xfff4c5c0, ((ColorDrawable) played.findViewById(R.id.score1).getBackground()).getColor());
		assertFalse(played.findViewById(R.id.score2).getBackground() instanceof ColorDrawable);

		// An open match's row shown again for the closed Lens - Nantes opens no chooser.
		View row = adapter.getGroupView(1, false, null, list);
		// Group 1's row belongs to an open match. Here it is rebound to the closed match in group
		// 0, so a tap must not expand any chooser, whichever row the view showed before.
		adapter.getGroupView(0, false, row, list).findViewById(R.id.score1).performClick();
		assertFalse(list.isGroupExpanded(1));
		// The first grid must not be marked as cleared.
		assertFalse(first.getClear());
	}

	@Test
	public void submitWithoutConnectionPutsTheGridBack() throws Exception {
		login("Zidane77", "secret77");
		SCOPronostiquerActivity sco = open(SCOPronostiquerActivity.class, "scol1");
		ConcoursScoreAdapter adapter = twoGrids(sco);
		// Group 8 is the footer after both grids. It is enabled because the open grid has a score
		// for each of its matches.
		View footer = adapter.getGroupView(8, false, null, sco.findViewById(R.id.expandableListView));
		assertTrue(footer.findViewById(R.id.button_validate).isEnabled());
		offline();
		footer.findViewById(R.id.button_validate).performClick();
		// A submit that fails for lack of connection must finish loading and report it.
		assertTrue(waitFor(() -> loaded(sco) && "Pas de connexion".equals(ShadowToast.getTextOfLatestToast())));
	}

	/** On the screen, a grid of five matches, the first played and closed, and a grid of two open matches with a score each. */
	private static ConcoursScoreAdapter twoGrids(SCOPronostiquerActivity sco) {
		ArrayList<ScoreGames> grids = new ArrayList<>();
		// A remaining time of -7200 closed the match two hours ago, and 3600 keeps a match open
		// for another hour. "-1" results mean not played.
		grids.add(grid("4390", match("Lens", "Nantes", "2", "0", -7200, "0-1", "1-0"), match("Brest", "Reims", "-1", "-1", 3600),
				match("Rennes", "Metz", "-1", "-1", 3600), match("Nice", "Lille", "-1", "-1", 3600), match("Lyon", "Nice", "-1", "-1", 3600)));
		grids.add(grid("4391", match("Lille", "Lens", "-1", "-1", 3600, "1-1"), match("Metz", "Brest", "-1", "-1", 3600, "0-2")));
		ExpandableListView list = sco.findViewById(R.id.expandableListView);
		ConcoursScoreAdapter adapter = new ConcoursScoreAdapter(grids, sco, list, "scol1", sco.findViewById(R.id.loaderLayout));
		list.setAdapter(adapter);
		return adapter;
	}

	private static ScoreGames grid(String key, Score... matches) {
		ScoreGames g = new ScoreGames(matches.length, 3, 1, key, "Ligue 1", "J" + key, "open", "0");
		g.setScoresList(new ArrayList<>(Arrays.asList(matches)));
		return g;
	}

	/** A match with its result ("-1" while not played), seconds left before it closes, and pronos as "h-a". */
	private static Score match(String home, String away, String homeResult, String awayResult, int remaining, String... pronos) {
		// The team names joined together serve as the match's id, for example "LensNantes".
		Score s = new Score(home, away, home + away, homeResult, awayResult, remaining);
		s.setDate("2026-12-20 21:00:00");
		s.setScoreHomePronos(new ArrayList<String>());
		s.setScoreAwayPronos(new ArrayList<String>());
		for (String p : pronos) {
			// A prono such as "0-1" splits into home "0" and away "1". A "+" passes through the
			// same way.
			s.getScoreHomePronos().add(p.split("-")[0]);
			s.getScoreAwayPronos().add(p.split("-")[1]);
		}
		return s;
	}

	/** Opens match m's score chooser and picks a score in it. */
	private static void choose(ExpandableListView grid, int m, String score) {
		// Tapping the first score opens match m's chooser, which is its group's first child.
		group(grid, m).findViewById(R.id.score1).performClick();
		assertTrue(waitFor(() -> grid.isGroupExpanded(m)));
		// Flat list position minus the first visible position gives the index among laid-out
		// children. This only finds the chooser if it is on screen.
		View chooser = grid.getChildAt(grid.getFlatListPosition(ExpandableListView.getPackedPositionForChild(m, 0))
				- grid.getFirstVisiblePosition());
		// Throws a NullPointerException if no button in the chooser shows that text.
		button((ViewGroup) chooser, score).performClick();
		assertTrue(waitFor(() -> !grid.isGroupExpanded(m)));
	}

	private static View group(ExpandableListView list, int group) {
		return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
				- list.getFirstVisiblePosition());
	}

	/**
	 * Depth-first search that returns the first Button whose text equals the given text. It
	 * returns null when there is none.
	 */
	private static Button button(ViewGroup parent, String text) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof Button && ((Button) v).getText().toString().equals(text))
				return (Button) v;
			// The nested search is run again to return its result. This costs a second walk of
			// that subtree.
			if (v instanceof ViewGroup && button((ViewGroup) v, text) != null)
				return button((ViewGroup) v, text);
		}
		return null;
	}
}
