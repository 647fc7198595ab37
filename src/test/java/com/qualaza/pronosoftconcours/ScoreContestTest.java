package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.objects.GamesActive;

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
		assertTrue(waitFor(() -> titledRow(list, "Ligue 1 - 18e journée") != null));
		titledRow(list, "Ligue 1 - 18e journée").findViewById(R.id.button).performClick();

		Intent next = next();
		assertEquals(SCOPronostiquerActivity.class.getName(), next.getComponent().getClassName());
		SCOPronostiquerActivity sco = Robolectric.buildActivity(SCOPronostiquerActivity.class, next).setup().get();
		ExpandableListView grid = sco.findViewById(R.id.expandableListView);
		assertTrue(waitFor(() -> grid.getChildCount() >= 5));

		String[] picks = {"2 - 1", "0 - 0", "1 - +", "+ - 2"};
		for (int m = 0; m < picks.length; m++) {
			if (m == 3) { // one score a match is asked for
				assertEquals("Vous avez sélectionné 3 scores sur 4", ((TextView) group(grid, 4).findViewById(R.id.label_error)).getText().toString());
				assertFalse(group(grid, 4).findViewById(R.id.button_validate).isEnabled());
			}
			group(grid, m).findViewById(R.id.score1).performClick();
			final int g = m;
			assertTrue(waitFor(() -> grid.isGroupExpanded(g)));
			View chooser = grid.getChildAt(grid.getFlatListPosition(ExpandableListView.getPackedPositionForChild(m, 0))
					- grid.getFirstVisiblePosition());
			button((ViewGroup) chooser, picks[m]).performClick();
			assertTrue(waitFor(() -> !grid.isGroupExpanded(g)));
		}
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
		assertEquals(Arrays.asList("4011:2-1", "4012:0-0", "4013:1-+", "4014:+-2"), stored.picks);
	}

	@Test
	public void roundWithNoConnectionSaysSo() {
		offline();
		open(SCOPronostiquerActivity.class, "scol1");
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	private static View group(ExpandableListView list, int group) {
		return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
				- list.getFirstVisiblePosition());
	}

	private static Button button(ViewGroup parent, String text) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof Button && ((Button) v).getText().toString().equals(text))
				return (Button) v;
			if (v instanceof ViewGroup && button((ViewGroup) v, text) != null)
				return button((ViewGroup) v, text);
		}
		return null;
	}
}
