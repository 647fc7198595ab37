/*
 * Robolectric tests that open the two split screens for a contest key and read their rows back
 * through the list adapters. barTitle and row turn views into plain strings so each assertion
 * compares one string. Each screen first shows the latest game. The arrows load other games
 * asynchronously, so every check after a click waits for the screen to report it has loaded. The
 * failure test has two cases, no connection and an answer that is a web page. In both, the arrows
 * must still be enabled afterwards.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.qualaza.pronosoftconcours.util.Config;

/** The players' split of a game: Loto Foot, score and Parions Sport (RepartLFActivity), PMU (RepartPMUActivity). */
@RunWith(RobolectricTestRunner.class)
public class RepartitionTest extends StandInTest {

	/**
	 * Reads the title inside the action bar's custom view. It throws if the activity sets no
	 * support action bar or no custom view.
	 */
	private static String barTitle(AppCompatActivity a) {
		return ((TextView) a.getSupportActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString();
	}

	/** The texts of the given views of one data row, joined by "|". */
	private static String row(ListView list, int position, int... ids) {
		// Passing null as the convertView makes the adapter inflate and bind a fresh row. The
		// texts therefore come from the adapter's own binding for that position, and a recycled
		// child the ListView happened to lay out cannot affect them.
		View v = list.getAdapter().getView(position, null, list);
		List<String> l = new ArrayList<>();
		for (int id : ids)
			l.add(((TextView) v.findViewById(id)).getText().toString());
		// For example, the ids numMatchLabel and titleMatch on the first row give "1|Lyon -
		// Marseille".
		return String.join("|", l);
	}

	@Test
	public void lotoFootSplitOfTheLastGameThenTheOneBefore() {
		// With only a contest key in the intent, the screen preselects the latest game in its
		// spinner.
		RepartLFActivity a = open(RepartLFActivity.class, "lf7");
		ListView list = a.findViewById(R.id.listView);
		Spinner games = a.findViewById(R.id.spinnerstate);
		assertEquals("Répartition Loto Foot", barTitle(a));
		assertEquals("Loto Foot 7 n°1300", games.getSelectedItem());
		assertTrue(text(a, R.id.title).startsWith("Répartition 1N2 des joueurs \n3 pronostics - Difficulté : "));
		// There is one row per match, which is seven for this contest.
		assertEquals(7, rowViews(list).size());
		int[] cells = {R.id.numMatchLabel, R.id.titleMatch, R.id.repart1Label, R.id.repartNLabel, R.id.repart2Label};
		// With 3 pronostics, one pick out of three shows as 33 % and two out of three as 67 %. The
		// three columns are not required to add up to 100 %.
		assertEquals("1|Lyon - Marseille|1 : 33 %|N : 33 %|2 : 67 %", row(list, 0, cells));

		// The left arrow steps back to the previous game, here 1300 to 1299.
		a.findViewById(R.id.selectLeft).performClick();
		// The game is loaded asynchronously. Without this wait, the spinner and the rows would
		// still show game 1300.
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals("Loto Foot 7 n°1299", games.getSelectedItem());
		assertEquals("1|Lens - Nantes|1 : 67 %|N : 33 %|2 : 33 %", row(list, 0, cells));
	}

	@Test
	public void pmuSplitOfTheLastRace() {
		RepartPMUActivity a = open(RepartPMUActivity.class, "pmu");
		ListView list = a.findViewById(R.id.listView);
		// The assertion matches the exact text, so this title must stay without the accent that
		// the other split title has.
		assertEquals("Repartition PMU", barTitle(a));
		assertTrue(text(a, R.id.title).startsWith("Classement des chevaux par points \n 3 pronostics - indice de difficulté : "));
		// There is one row per horse, sixteen in all.
		assertEquals(16, rowViews(list).size());
		// At positions 2 and 6 the rows hold the numbers 3 and 7, so these rows follow the horse
		// numbers.
		assertEquals("3|Lune d'Argent|5 pts|100 %", row(list, 2, R.id.numberLabel, R.id.nameLabel, R.id.valueLabel, R.id.repartLabel));
		assertEquals("7|Belle de Mai|0 pts|0 %", row(list, 6, R.id.numberLabel, R.id.nameLabel, R.id.valueLabel, R.id.repartLabel));
	}

	@Test
	public void splitsThatCannotLoadSaySoAndLeaveTheArrowsUsable() {
		RepartLFActivity lf = open(RepartLFActivity.class, "lf7");
		View left = lf.findViewById(R.id.selectLeft), right = lf.findViewById(R.id.selectRight);
		// The network is cut only after the screen has loaded once, so the arrow has a game to
		// step away from.
		offline();
		left.performClick();
		assertTrue(waitFor(() -> loaded(lf)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		// A failed load must re-enable both arrows. Otherwise the screen could no longer change
		// game.
		assertTrue(left.isEnabled() && right.isEnabled());
		// The server answers a web page instead of the split.
		Config.setServer_url(server.url() + "maintenance.html?");
		// Only the number of toasts is checked here, not their text. One more toast proves the bad
		// answer was reported.
		int toasts = ShadowToast.shownToastCount();
		right.performClick();
		assertTrue(waitFor(() -> loaded(lf)));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(left.isEnabled() && right.isEnabled());
		open(RepartLFActivity.class, "lf7");

		// This screen is opened while online so it has loaded data, before the network is cut
		// again.
		backOnline();
		RepartPMUActivity pmu = open(RepartPMUActivity.class, "pmu");
		offline();
		open(RepartPMUActivity.class, "pmu");
		// The arrow is clicked on the first screen, the one that loaded while online.
		pmu.findViewById(R.id.selectRight).performClick();
		assertTrue(waitFor(() -> loaded(pmu)));
		assertTrue(pmu.findViewById(R.id.selectLeft).isEnabled() && pmu.findViewById(R.id.selectRight).isEnabled());
	}

	@Test
	public void scoreAndParionsSportSplitsHaveTheirOwnTitleAndRows() {
		// Score contests use the same activity. This round has four matches, so it has four rows.
		RepartLFActivity l1 = open(RepartLFActivity.class, "scol1");
		assertEquals("Répartition Score Ligue 1", barTitle(l1));
		ListView list = l1.findViewById(R.id.listView);
		assertEquals(4, rowViews(list).size());
		assertEquals("1|Lens - Nantes|1 : 50 %|N : 50 %|2 : 0 %",
				row(list, 0, R.id.numMatchLabel, R.id.titleMatch, R.id.repart1Label, R.id.repartNLabel, R.id.repart2Label));

		assertEquals("Répartition Score Ligue Champions", barTitle(open(RepartLFActivity.class, "scoldc")));

		RepartLFActivity ps = open(RepartLFActivity.class, "parions");
		assertEquals("Répartition ParionsSport 1N2", barTitle(ps));
		// For this contest, the header repeats the bar title instead of giving the pronostic count
		// and difficulty.
		assertEquals("Répartition ParionsSport 1N2", text(ps, R.id.title));
		list = ps.findViewById(R.id.listView);
		assertEquals(7, rowViews(list).size());
		// These rows show a pronostic count in place of the three split cells. Row 6 carries match
		// number 8, so the number is not simply the position plus one.
		assertEquals("8|Bayern - Dortmund|0 pronos", row(list, 6, R.id.numMatchLabel, R.id.titleMatch, R.id.nbrPronosLabel));
	}
}
