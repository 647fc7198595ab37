/*
 * Checks the ranking screens against the contest server under Robolectric. It covers
 * ClassementActivity's expandable list of ranking groups and ClassementDetailActivity's paged full
 * ranking with its game arrows and spinner. It also covers the variant for members a player
 * follows, behaviour when loading fails, and ClassementAdapter's row recycling. rankings opens the
 * list and waits for its adapter, and titles reads each group's title through that adapter.
 * fullRanking opens a group's detail screen from the group's own button and waits for it to load.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.adapters.ClassementAdapter;
import com.qualaza.pronosoftconcours.objects.RankUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.qualaza.pronosoftconcours.util.Config;

/** A contest's rankings (ClassementActivity) and a ranking's full pages (ClassementDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class RankingsTest extends StandInTest {

	private static ExpandableListView rankings(Intent in) {
		ClassementActivity a = Robolectric.buildActivity(ClassementActivity.class, in).setup().get();
		ExpandableListView list = a.findViewById(R.id.classementListView);
		// The adapter is set once loading ends on another thread, so its presence marks the list
		// as ready.
		assertTrue(waitFor(() -> list.getExpandableListAdapter() != null));
		return list;
	}

	/** The group titles the list shows. */
	private static List<String> titles(ExpandableListView list) {
		ExpandableListAdapter ad = list.getExpandableListAdapter();
		List<String> l = new ArrayList<>();
		for (int g = 0; g < ad.getGroupCount(); g++)
			l.add(((TextView) ad.getGroupView(g, false, null, list).findViewById(R.id.titleLabel)).getText().toString());
		return l;
	}

	/** Opens the full ranking of a group with the group's button, as a user does. */
	private static ClassementDetailActivity fullRanking(ExpandableListView list, int group) {
		// The button lives in the group's first child view, and the intent its click starts is
		// then taken with next().
		list.getExpandableListAdapter().getChildView(group, 0, true, null, list).findViewById(R.id.moreBtn).performClick();
		Intent in = next();
		assertEquals(ClassementDetailActivity.class.getName(), in.getComponent().getClassName());
		ClassementDetailActivity d = Robolectric.buildActivity(ClassementDetailActivity.class, in).setup().get();
		assertTrue(waitFor(() -> loaded(d)));
		return d;
	}

	@Test
	public void rankingGroupsAndAGroupsFullPages() {
		ExpandableListView list = rankings(new Intent(RuntimeEnvironment.getApplication(), ClassementActivity.class)
				.putExtra("concoursKey", "lf7"));
		List<String> t = titles(list);
		// The lf7 contest has five groups; the title at index 1 is not checked.
		assertEquals(5, t.size());
		assertEquals("Classement Général Loto Foot 7", t.get(0));
		assertEquals("Classement Gains", t.get(2));
		assertEquals("Classement Loto Foot 7 n°1300", t.get(3));
		assertEquals("Classement Période Hiver", t.get(4));
		GridView top = list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.gridView);
		// The general group's grid shows ten entries.
		assertEquals(10, top.getAdapter().getCount());
		// On screen: every group, the first one open.
		layOut((Activity) list.getContext());
		List<String> shown = new ArrayList<>();
		// Group rows carry a titleLabel while child rows do not, so only group titles are
		// collected.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView group = list.getChildAt(i).findViewById(R.id.titleLabel);
			if (group != null)
				shown.add(group.getText().toString());
		}
		assertEquals(t, shown);
		// Row 1 is the first group's child holding the grid, which shows that group is expanded.
		assertNotNull(list.getChildAt(1).findViewById(R.id.gridView));

		ClassementDetailActivity d = fullRanking(list, 0);
		ListView ranks = d.findViewById(R.id.ranksListView);
		// The more button is read from the adapter's second-last position before loading more, and
		// checked again after.
		View more = ranks.getAdapter().getView(ranks.getAdapter().getCount() - 2, null, ranks).findViewById(R.id.moreBtn);
		assertEquals("Classement Général Loto Foot 7", ((TextView) d.findViewById(R.id.textView3)).getText().toString());
		// The first page has ten rows; after more is pressed there are twelve, the last being
		// Remplaçant, and the button goes since nothing is left.
		assertEquals(10, rows(ranks, R.id.username_label).size());
		assertEquals("Zidane77", rows(ranks, R.id.username_label).get(0));
		assertEquals("152 pts", rows(ranks, R.id.label_pts).get(0));
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		assertTrue(waitFor(() -> loaded(d)));
		assertEquals(12, rows(ranks, R.id.username_label).size());
		assertEquals("Remplaçant", rows(ranks, R.id.username_label).get(11));
		assertEquals(View.GONE, more.getVisibility());

		// Position 1 is player 3's row; the sheet's key is spelled concourKey, as the screen sends
		// it.
		ranks.performItemClick(null, 1, 1);
		Intent sheet = next();
		assertEquals(FicheJoueurActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals("lf7", sheet.getStringExtra("concourKey"));
		assertEquals("3", sheet.getStringExtra("userId"));
	}

	@Test
	public void winningsShowTwoDecimalsEvenForTwoDigitAmounts() {
		ExpandableListView list = rankings(new Intent(RuntimeEnvironment.getApplication(), ClassementActivity.class)
				.putExtra("concoursKey", "lf7"));
		// Group 2 is the winnings ranking: 120.5 must show as "120,50" and 80 as "80,00", with a
		// decimal comma and two digits.
		GridView winnings = list.getExpandableListAdapter().getChildView(2, 0, true, null, list).findViewById(R.id.gridView);
		assertEquals("120,50", text(winnings.getAdapter().getView(0, null, winnings), R.id.followed_label));
		assertEquals("80,00", text(winnings.getAdapter().getView(1, null, winnings), R.id.followed_label));
	}

	@Test
	public void fullRankingOfAGameMovesToAnotherGameWithTheArrows() {
		ExpandableListView list = rankings(new Intent(RuntimeEnvironment.getApplication(), ClassementActivity.class)
				.putExtra("concoursKey", "lf7"));
		// Group 3 is game n°1300's ranking, whose three rows leave no more button.
		ClassementDetailActivity d = fullRanking(list, 3);
		ListView ranks = d.findViewById(R.id.ranksListView);
		View more = ranks.getAdapter().getView(ranks.getAdapter().getCount() - 2, null, ranks).findViewById(R.id.moreBtn);
		TextView title = d.findViewById(R.id.textView3);
		assertEquals("Classement Loto Foot 7 n°1300", title.getText().toString());
		assertEquals("[Zidane77, LaPanthere, Le Pronostiqueur]", rows(ranks, R.id.username_label).toString());
		assertEquals(View.GONE, more.getVisibility());

		// The screen empties its list, then fills it from its loading thread: the stand-in answers
		// once the emptied list is laid out, as on a device, where the network is slower than a frame.
		synchronized (server) {
			// The server's lock is held across the click and 100 ms of main-looper time, and
			// releasing it lets the answer through.
			d.findViewById(R.id.selectLeft).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(waitFor(() -> loaded(d)));
		// The left arrow moves to the previous game, n°1299, and both the spinner and the title
		// follow.
		assertEquals("Loto Foot 7 n°1299", ((Spinner) d.findViewById(R.id.spinnerstate)).getSelectedItem());
		assertEquals("Classement Loto Foot 7 n°1299", title.getText().toString());
		assertEquals(10, rows(ranks, R.id.username_label).size());
		assertEquals("[LaPanthere, Zidane77, Turfiste]", rows(ranks, R.id.username_label).subList(0, 3).toString());
		assertEquals("6 pts", rows(ranks, R.id.label_pts).get(0));
		assertEquals(View.VISIBLE, more.getVisibility()); // 11 rows
	}

	@Test
	public void rankingsOfTheMembersAPlayerFollowsNameHimOnceInEachGroupsTitle() {
		// As the player sheet opens it for Zidane77, who follows LaPanthere and Turfiste.
		ExpandableListView list = rankings(new Intent(RuntimeEnvironment.getApplication(), ClassementActivity.class)
				.putExtra("concoursKey", "lf7").putExtra("userId", "2").putExtra("username", "Zidane77"));
		List<String> t = titles(list);
		assertEquals(5, t.size());
		for (String title : t)
			assertEquals(title, 1, title.split("\\(membres suivis par Zidane77\\)", -1).length - 1);
		assertEquals("Classement Période Hiver\n(membres suivis par Zidane77)", t.get(4));
		GridView top = list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.gridView);
		// The followed ranking's first grid has three entries instead of ten.
		assertEquals(3, top.getAdapter().getCount());

		// A contest with no general ranking yet: each group's own title still names him once.
		server.rankingsLeftOut.add("lf15|general");
		t = titles(rankings(new Intent(RuntimeEnvironment.getApplication(), ClassementActivity.class)
				.putExtra("concoursKey", "lf15").putExtra("userId", "2").putExtra("username", "Zidane77")));
		server.rankingsLeftOut.clear();
		// Four groups remain once the general ranking is left out.
		assertEquals(4, t.size());
		for (String title : t)
			assertEquals(title, 1, title.split("\\(membres suivis par Zidane77\\)", -1).length - 1);
		assertEquals("Classement Gains\n(membres suivis par Zidane77)", t.get(1));
	}

	@Test
	public void rankingsThatCannotLoadSaySoAndLeaveTheScreenUsable() {
		// Offline from the start, the list must still finish loading and show the toast.
		offline();
		ClassementActivity a = Robolectric.buildActivity(ClassementActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ClassementActivity.class).putExtra("concoursKey", "lf7")).setup().get();
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());

		backOnline();
		ClassementDetailActivity d = fullRanking(rankings(new Intent(RuntimeEnvironment.getApplication(), ClassementActivity.class)
				.putExtra("concoursKey", "lf7")), 3);
		ListView ranks = d.findViewById(R.id.ranksListView);
		View left = d.findViewById(R.id.selectLeft), right = d.findViewById(R.id.selectRight);
		// The network is cut after the detail screen has loaded, so the arrow's request fails and
		// both arrows must be enabled again.
		offline();
		left.performClick();
		assertTrue(waitFor(() -> loaded(d)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		assertTrue(left.isEnabled() && right.isEnabled());
		// The server answers a web page instead of the ranking.
		Config.setServer_url(server.url() + "maintenance.html?");
		right.performClick();
		assertTrue(waitFor(() -> loaded(d)));
		assertTrue(left.isEnabled() && right.isEnabled());
		// After a failed load, more must also be enabled again.
		View more = ranks.getAdapter().getView(ranks.getAdapter().getCount() - 2, null, ranks).findViewById(R.id.moreBtn);
		more.performClick();
		assertTrue(waitFor(() -> loaded(d) && more.isEnabled()));
		// A general-mode detail opened directly must also finish loading when the answer is not a
		// ranking.
		ClassementDetailActivity general = Robolectric.buildActivity(ClassementDetailActivity.class, new Intent(RuntimeEnvironment
				.getApplication(), ClassementDetailActivity.class).putExtra("concoursKey", "lf7").putExtra("mode", "general")).setup().get();
		assertTrue(waitFor(() -> loaded(general)));

		// The rows still shown open their own player's sheet.
		ranks.performItemClick(null, 1, 1);
		// Row 1 still opens player 3's sheet.
		assertEquals("3", next().getStringExtra("userId"));
	}

	@Test
	public void fullRankingTakesEveryPickOfItsSpinnerAndNoTapOnItsFooter() {
		ClassementDetailActivity d = fullRanking(rankings(new Intent(RuntimeEnvironment.getApplication(), ClassementActivity.class)
				.putExtra("concoursKey", "lf7")), 3);
		Spinner games = d.findViewById(R.id.spinnerstate);
		TextView title = d.findViewById(R.id.textView3);
		// The wait for the spinner's adapter and the idle let pending selection events run before
		// picks are made; position 0 is n°1299 and position 1 is n°1300.
		assertTrue(waitFor(() -> games.getAdapter() != null));
		idle();
		games.setSelection(0);
		assertTrue(waitFor(() -> loaded(d) && title.getText().toString().equals("Classement Loto Foot 7 n°1299")));
		games.setSelection(1);
		assertTrue(waitFor(() -> loaded(d) && title.getText().toString().equals("Classement Loto Foot 7 n°1300")));

		// A tap on the footer below the rows opens nothing.
		ListView ranks = d.findViewById(R.id.ranksListView);
		// The ranking is laid out first so the footer below the rows has a place to be tapped.
		layOut(d);
		tapFooter(ranks);
		// No intent from next() means the tap started no screen.
		assertNull(next());
	}

	@Test
	public void aPlayersRankedRowShowsItsArrowInAViewRecycledFromARowWithout() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(a);
		// Four rows of three kinds; the third is a winnings row, and the others differ in the
		// values that decide the arrow.
		ClassementAdapter ad = new ClassementAdapter(a, Arrays.asList(
				new RankUser("general", "-1", "0", "0", "0", null, null, null), new RankUser("general", "3", "2", "10", "0", null, null, null),
				new RankUser("winnings", "5", "0", "0", "12.5", null, null, null), new RankUser("general", "7", "-1", "8", "0", null, null, null)),
				new ArrayList<String>(), "lf7");
		// Row 0 is built fresh with its arrow hidden, and the same view is then recycled for rows
		// 1 to 3, so the arrow must be set each time to visible, then gone, then visible.
		View row = ad.getView(0, null, parent);
		assertEquals(View.GONE, row.findViewById(R.id.general_progressImd).getVisibility());
		ad.getView(1, row, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.general_progressImd).getVisibility());
		ad.getView(2, row, parent);
		assertEquals(View.GONE, row.findViewById(R.id.general_progressImd).getVisibility());
		ad.getView(3, row, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.general_progressImd).getVisibility());
	}
}
