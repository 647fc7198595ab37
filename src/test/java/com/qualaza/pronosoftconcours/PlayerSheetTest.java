/*
 * Exercises the player sheet screen and the adapters it uses against a local contest server. Each
 * sheet is opened through an Intent carrying concourKey, userId and a type that picks the view.
 * Assertions read the sheet's views or the server's accounts. The setup before every test resets
 * Zidane77's follows on the server, empties the session's followed ids and the cached sheets, then
 * logs in, so tests can change follows freely. The adapter tests build a bare Activity and call
 * getView with reused views. They check that recycling rebinds every field, and that follow taps
 * and late images act on the user the view held when the tap or load began.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;
import com.qualaza.pronosoftconcours.adapters.BooksAdapter;
import com.qualaza.pronosoftconcours.adapters.FollowedUserAdapter;
import com.qualaza.pronosoftconcours.adapters.PronosPSAdapter;
import com.qualaza.pronosoftconcours.adapters.SportsAdapter;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.PSConcoursGames;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.objects.Users;
import com.qualaza.pronosoftconcours.objects.XmlFicheJoueur;
import com.qualaza.pronosoftconcours.util.HandleXml;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The player sheet (FicheJoueurActivity) against the contest-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSheetTest extends StandInTest {

	/**
	 * Account "2" is Zidane77, the user logged in for every test here.
	 */
	@Before
	public void logIn() throws Exception {
		// Zidane77 follows LaPanthere and Turfiste, as in the stand-in's data, whatever a test before changed.
		server.accounts.get("2").follows.clear();
		// Set in this order because later assertions compare the server's follow list in order
		// after appends.
		server.accounts.get("2").follows.addAll(Arrays.asList("3", "4"));
		// The login answer sets User as LoginActivity's login does; cached sheets go as at logout.
		User.getFollowed_user_id().clear();
		// Dropping cached sheets keeps one test's loaded data out of the next.
		XmlFicheJoueur.removeAll();
		login("Zidane77", "secret77");
	}

	/** The sheet as the menu's "Fiche joueur" row opens it. */
	private static Activity sheet(String concourKey, String userId, int type) {
		// As these tests use it, type 0 opens the sheet itself, 1 the followed members grid and 2
		// the predictions history.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FicheJoueurActivity.class)
				.putExtra("concourKey", concourKey).putExtra("type", type).putExtra("userId", userId);
		return Robolectric.buildActivity(FicheJoueurActivity.class, in).setup().get();
	}

	private static Object image(AbsListView grid, int cell) {
		// The background stays null until an image arrives, and for a blank filler cell.
		return grid.getChildAt(cell).findViewById(R.id.imgBook1).getBackground();
	}

	private static Intent lastStarted() {
		Intent last = null;
		// Drains every started intent through next(), so a call also discards older intents before
		// an action whose intent is wanted. Returns null when none was started.
		for (Intent i; (i = next()) != null;)
			last = i;
		return last;
	}

	@Test
	public void sheetShowsCountersRankingsWinningsPrizesAndPreferences() {
		// The preferences are put on the server account before the sheet loads them.
		server.accounts.get("2").prefs.put("book", Arrays.asList("bookA", "bookB"));
		server.accounts.get("2").prefs.put("ps_game", Arrays.asList("ps1n2"));
		// Emptied first, so the count checked below proves the own sheet refilled the session's
		// sport list.
		User.setSportList(new ArrayList<>());
		Activity a = sheet("lf7", "2", 0);
		assertTrue(waitFor(() -> text(a, R.id.labelSport).length() > 0));
		assertEquals(2, User.getSportList().size()); // the own sheet's preferences go to the session

		assertEquals("Zidane77", text(a, R.id.username_label));
		assertEquals("2", text(a, R.id.followed_view));
		assertEquals("3", text(a, R.id.follower_view));
		assertEquals("152", text(a, R.id.views_view));
		assertEquals("Classements Loto Foot 7", text(a, R.id.rankTitleLabel));
		assertEquals(5, count(a, R.id.classementListView)); // general, month, winnings, game, period
		assertEquals(1, count(a, R.id.gainsSolo));
		assertEquals(1, count(a, R.id.gainsGroupe));
		assertEquals(1, count(a, R.id.listPrices));
		assertEquals(View.GONE, a.findViewById(R.id.noPrice).getVisibility());
		assertEquals("Football, Tennis", text(a, R.id.labelSport));
		assertEquals("Mes sports favoris :", text(a, R.id.titleFavSport));
		// layOut gives the grids child views to read.
		layOut(a);
		AbsListView books = a.findViewById(R.id.gridView2), games = a.findViewById(R.id.gridView3);
		assertEquals(3, books.getCount()); // rows of three, the last filled with blanks
		// Images load asynchronously; two books and one game have images, and the third cells are
		// fillers that stay without one.
		assertTrue(waitFor(() -> image(books, 0) != null && image(books, 1) != null && image(games, 0) != null));
		assertNull(image(books, 2));
		assertNull(image(games, 2));

		// The performance view loads separately, hence the wait before counting its rows.
		a.findViewById(R.id.showPerfs).performClick();
		assertTrue(waitFor(() -> count(a, R.id.listViewRankMonth) > 0));
		assertEquals(3, count(a, R.id.listViewPerfs));
		assertEquals(3, count(a, R.id.listViewRankMonth));
		layOut(a);
		AbsListView months = a.findViewById(R.id.listViewRankMonth);
		// Month ranks are written as ordinals.
		assertEquals("5ème", text(months.getChildAt(0), R.id.valueLabel));
		assertEquals("1er", text(months.getChildAt(2), R.id.valueLabel));
		GraphView graph = a.findViewById(R.id.graph);
		Series<?> series = graph.getSeries().get(0);
		assertEquals(-12, series.getLowestValueY(), 0.001);
		assertEquals(40, series.getHighestValueY(), 0.001);
	}

	@Test
	public void followedUsersAndUserSearch() {
		// The games list's followed-users entry.
		Activity a = sheet("lf7", "2", 1);
		// Three cells for two followed members, the row of three padded with a blank.
		assertTrue(waitFor(() -> text(a, R.id.titleGridView).length() > 0 && count(a, R.id.gridView) == 3));
		assertEquals("Les membres que je suis : 2", text(a, R.id.titleGridView));
		layOut(a);
		AbsListView grid = a.findViewById(R.id.gridView);
		assertEquals("LaPanthere", text(grid.getChildAt(0), R.id.username_label));
		assertEquals("Suivi", text(grid.getChildAt(1), R.id.follow_button));
		// Discards earlier intents so the next call returns only the avatar tap's intent.
		lastStarted();
		grid.getChildAt(0).findViewById(R.id.avatar_view).performClick();
		Intent open = lastStarted();
		// The avatar opens that member's sheet, id 3, in the same contest.
		assertEquals("3", open.getStringExtra("userId"));
		assertEquals("lf7", open.getStringExtra("concourKey"));

		EditText search = a.findViewById(R.id.searchEditText);
		// Typing fills the suggestion list; the search action further down fills the results grid
		// instead.
		search.setText("tur");
		assertTrue(waitFor(() -> count(a, R.id.listViewSearch) == 1));
		layOut(a);
		AbsListView suggestions = a.findViewById(R.id.listViewSearch);
		assertEquals("Turfiste", text(suggestions.getChildAt(0), R.id.usernameLabel));
		suggestions.getChildAt(0).findViewById(R.id.usernameLabel).performClick();
		// Tapping a suggestion opens Turfiste's sheet, id 4.
		assertEquals("4", lastStarted().getStringExtra("userId"));

		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(waitFor(() -> text(a, R.id.titleSearchResult).length() > 0));
		assertEquals("Nombre de résultats : 1", text(a, R.id.titleSearchResult));
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchResultLayout).getVisibility());
		layOut(a);
		assertEquals("Turfiste", text(((ViewGroup) a.findViewById(R.id.gridViewSearchResult)).getChildAt(0), R.id.username_label));

		// A name with a space, then the more-results button asks for the same name.
		search.setText("Le Pro");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals("Nombre de résultats : 1", text(a, R.id.titleSearchResult));
		// The more-results button must ask again for the name with its space, keeping the count at
		// 1.
		a.findViewById(R.id.moreSearchBtn).performClick();
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals("Nombre de résultats : 1", text(a, R.id.titleSearchResult));
	}

	@Test
	public void outOfReachGivesTheScreenBackAndTheOwnSheetLoadsOnceBack() {
		// With the server unreachable, the followed-list load ends with a toast and leaves the
		// more button usable.
		offline();
		Activity a = sheet("lf7", "2", 1);
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.more_button).isEnabled());
		// An own sheet opened offline must also finish loading.
		Activity offlineSheet = sheet("lf7", "2", 0);
		assertTrue(waitFor(() -> loaded(offlineSheet)));

		backOnline();
		// After backOnline a new own sheet loads the user's data.
		Activity own = sheet("lf7", "2", 0);
		assertTrue(waitFor(() -> text(own, R.id.username_label).equals("Zidane77")));
	}

	@Test
	public void noComingPronosOrCopaAmericaHideTheLoader() {
		for (String contest : new String[] {"scoldc", "scocopa"}) { // no games in the stand-in, so no coming pronos
			Activity a = sheet(contest, "2", 0);
			assertTrue(waitFor(() -> loaded(a)));
			a.findViewById(R.id.buttonProno).performClick();
			// The contest name labels a failed assertion, telling which pass of the loop broke.
			assertTrue(contest, waitFor(() -> loaded(a)));
			// With no pronos the empty label shows and the history button stays reachable.
			assertEquals(View.VISIBLE, a.findViewById(R.id.noPronosLabel).getVisibility());
			assertEquals(View.VISIBLE, a.findViewById(R.id.moreBtn).getVisibility());
		}
	}

	@Test
	public void comingAndPastPredictions() {
		Activity a = sheet("lf7", "2", 0);
		a.findViewById(R.id.buttonProno).performClick();
		// Coming predictions come first: grids 1301 and 1302.
		assertTrue(waitFor(() -> grids(a).size() == 2));
		assertEquals("Pronostics Loto Foot 7 - Pronos à venir", text(a, R.id.titlePronos));
		assertTrue(text(grids(a).get(0), R.id.title).startsWith("LF 7 n°1301"));
		assertEquals("1. Marseille - Lyon", text(grids(a).get(0), R.id.label_match_1));
		assertTrue(((CheckBox) grids(a).get(0).findViewById(R.id.checkBox1)).isChecked()); // picked "1"
		assertTrue(text(grids(a).get(1), R.id.title).startsWith("LF 7 n°1302"));

		// The history button swaps in past predictions, 1300 then 1299, the higher number first.
		a.findViewById(R.id.moreBtn).performClick();
		assertTrue(waitFor(() -> text(a, R.id.titlePronos).endsWith("Historique : 2 pronos.") && grids(a).size() == 2));
		assertTrue(text(grids(a).get(0), R.id.title).startsWith("LF 7 n°1300"));
		assertEquals("1. Lyon - Marseille", text(grids(a).get(0), R.id.label_match_1));
		assertTrue(text(grids(a).get(1), R.id.title).startsWith("LF 7 n°1299"));
	}

	@Test
	public void followUnfollowAndAnotherContest() {
		Activity a = sheet("lf7", "3", 0);
		TextView follow = a.findViewById(R.id.followBtn);
		// Zidane77 already follows member 3 in the reset data, so the button starts as followed.
		assertEquals("Suivi", follow.getText().toString());

		follow.performClick();
		// Each tap waits for the new label and then checks the server, so the screen and the
		// account agree after every toggle.
		assertTrue(waitFor(() -> follow.getText().toString().equals("Suivre")));
		assertFalse(server.accounts.get("2").follows.contains("3"));
		follow.performClick();
		assertTrue(waitFor(() -> follow.getText().toString().equals("Suivi")));
		assertTrue(server.accounts.get("2").follows.contains("3"));

		lastStarted();
		Spinner contests = a.findViewById(R.id.spinnerstateConcours);
		contests.setSelection(8); // PMU Quinté+
		// Peeking waits without consuming the intent, so lastStarted still finds it.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Intent other = lastStarted();
		assertEquals("pmu", other.getStringExtra("concourKey"));
		assertEquals("3", other.getStringExtra("userId"));
		// A contest change keeps the same player and reopens the sheet view, type 0.
		assertEquals(0, other.getIntExtra("type", -1));
	}

	@Test
	public void followCapStopsOnlyNewFollows() {
		Activity other = sheet("lf7", "5", 0);
		// Set after the sheet has loaded, so the session sits at the cap when the tap comes.
		User.setNb_followed_user(200);
		other.findViewById(R.id.followBtn).performClick();
		// The new follow is refused on the spot, so the toast can be read without waiting.
		assertEquals("Vous ne pouvez suivre que 200 personnes au maximum", ShadowToast.getTextOfLatestToast());

		// Unfollowing at the cap still goes through.
		Activity followed = sheet("lf7", "3", 0);
		TextView follow = followed.findViewById(R.id.followBtn);
		follow.performClick();
		assertTrue(waitFor(() -> follow.getText().toString().equals("Suivre")));
		assertFalse(server.accounts.get("2").follows.contains("3"));
		assertFalse(server.accounts.get("2").follows.contains("5"));
		assertEquals("Suivre", ((TextView) other.findViewById(R.id.followBtn)).getText().toString());
	}

	@Test
	public void ownSheetAfterAnotherPlayersShowsOwnData() {
		Activity panthere = sheet("lf7", "3", 0);
		assertTrue(waitFor(() -> text(panthere, R.id.labelSport).length() > 0));
		assertEquals("LaPanthere", text(panthere, R.id.username_label));

		// Opening another player's sheet first must leave none of that player's name, sports or
		// view count on the own sheet.
		Activity own = sheet("lf7", "2", 0);
		assertTrue(waitFor(() -> text(own, R.id.labelSport).length() > 0));
		assertEquals("Zidane77", text(own, R.id.username_label));
		assertEquals("Football, Tennis", text(own, R.id.labelSport));
		assertEquals("152", text(own, R.id.views_view));
	}

	@Test
	public void historyGridsShowTheirOwnTeamsWhenSomeAreCached() throws Exception {
		// Grid 1300 was stored by an earlier visit (the file getGameLF writes); grid 1299 was not.
		StringBuilder game = new StringBuilder("<game><concours_key>lf7</concours_key><game_key>1300</game_key><num_grid>1300</num_grid><matchs>");
		// Seven home/away pairs, split on ';' and then '/', become the cached game XML for grid
		// 1300.
		for (String m : "Lyon/Marseille;Paris SG/Lens;Nantes/Nice;Monaco/Rennes;Lille/Brest;Reims/Lorient;Toulouse/Angers".split(";"))
			game.append("<match><team_home>").append(m.split("/")[0]).append("</team_home><team_away>").append(m.split("/")[1])
					.append("</team_away></match>");
		// Written into the app's private files as contest_grid.xml, the name the sheet reads
		// cached games from.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("lf7_1300.xml", 0)) {
			out.write(game.append("</matchs></game>").toString().getBytes("UTF-8"));
		}

		// A "res" push opens the sheet on the predictions history.
		Activity a = sheet("lf7", "2", 2);
		assertTrue(waitFor(() -> grids(a).size() == 2));
		assertTrue(text(grids(a).get(0), R.id.title).startsWith("LF 7 n°1300"));
		// Grid 1300's first match comes from the cached file.
		assertEquals("1. Lyon - Marseille", text(grids(a).get(0), R.id.label_match_1));
		assertTrue(text(grids(a).get(1), R.id.title).startsWith("LF 7 n°1299"));
		// Grid 1299 is not cached, so its teams are fetched and must not be taken from 1300's
		// file.
		assertEquals("1. Lens - Nantes", text(grids(a).get(1), R.id.label_match_1));
		// Grid 1299's game is stored now, for the next visit.
		String stored = HandleXml.getFileXml("1299", "lf7", RuntimeEnvironment.getApplication());
		assertTrue(stored != null && stored.contains("<team_home>Lens</team_home>"));
	}

	@Test
	public void followedUsersCellsKeepTheirUserWhenRecycledOrTappedOneAfterAnother() {
		// A bare activity is enough to host the adapter's views.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GridView parent = new GridView(a);
		// Position 0 is a blank filler user.
		FollowedUserAdapter ad = new FollowedUserAdapter(a, Arrays.asList(new Users("", ""), new Users("Bleu-Marine", "5"),
				new Users("LaPanthere", "3"), new Users("Le Pronostiqueur", "6")), "2", "lf7", false, false);
		// A blank cell's view shows the next user in full.
		View cell = ad.getView(0, null, parent);
		// Rebinding the blank cell to a real user must show the follow button, name and border the
		// blank hid.
		ad.getView(1, cell, parent);
		Button follow = cell.findViewById(R.id.follow_button);
		assertEquals(View.VISIBLE, follow.getVisibility());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.username_label).getVisibility());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.border).getVisibility());

		// Bleu-Marine is followed while her cell is scrolled away and shows Le Pronostiqueur.
		follow.performClick();
		// The cell is rebound to position 3 before the answer arrives. The follow must still go to
		// member 5, and the button must show member 6's unfollowed state.
		ad.getView(3, cell, parent);
		assertTrue(waitFor(() -> User.getFollowed_user_id().contains("5")));
		assertFalse(User.getFollowed_user_id().contains("6"));
		assertEquals("Suivre", follow.getText().toString());

		// Le Pronostiqueur followed and LaPanthere unfollowed with two taps in a row, before the
		// stand-in answers the first.
		View panthere = ad.getView(2, null, parent), pronostiqueur = ad.getView(3, null, parent);
		// Both clicks happen while the test holds the server object's lock. If the server's
		// handling takes that lock, both requests are made before either is answered.
		synchronized (server) {
			pronostiqueur.findViewById(R.id.follow_button).performClick();
			panthere.findViewById(R.id.follow_button).performClick();
		}
		assertTrue(waitFor(() -> User.getFollowed_user_id().contains("6") && !User.getFollowed_user_id().contains("3")));
		// 3 is removed, and 5 and 6 are appended after 4 in the order they were followed.
		assertEquals(Arrays.asList("4", "5", "6"), new ArrayList<>(server.accounts.get("2").follows));
	}

	private static PronosPS psProno(String winnings, int played, int system) {
		// Only winnings, played count and system count differ between the rows built here.
		PronosPS p = new PronosPS("2026-12-01 10:00:00", "2.5", 10, 10, "");
		p.setWinnings(winnings);
		p.setNbPlayedMatch(played);
		p.setNbSystemMatch(system);
		p.setPSGames(new ArrayList<PSConcoursGames>());
		p.setRemainingTimeFirstMatch("-1");
		return p;
	}

	@Test
	public void followedPlayersPronosRecycledAndTheirFollowButtons() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(a);
		PronosPSAdapter ad = new PronosPSAdapter(a, Arrays.asList(psProno("12.5", 3, 3), psProno("0", 1, 1)),
				new ArrayList<>(Arrays.asList(new Users("LaPanthere", "3"), new Users("Bleu-Marine", "5"))), "2", "parions", false);
		View row = ad.getView(0, null, parent);
		// Three played matches in a three-match system read "Combiné 3".
		assertEquals("Combiné 3", text(row, R.id.typeBetLabel));
		ad.getView(1, row, parent);
		// After rebinding to row 1 the header area holds one view, so recycling does not stack
		// headers.
		assertEquals(1, ((ViewGroup) row.findViewById(R.id.topLayout)).getChildCount());
		assertEquals("Bleu-Marine", text(row, R.id.usernameLabel));
		assertEquals("Simple", text(row, R.id.typeBetLabel));
		assertEquals("", text(row, R.id.bilanLabel));

		// LaPanthere unfollowed, then Bleu-Marine followed, from their headers.
		Button unfollow = ad.getView(0, null, parent).findViewById(R.id.followBtn);
		assertEquals("Suivi", unfollow.getText().toString());
		unfollow.performClick();
		assertTrue(waitFor(() -> unfollow.getText().toString().equals("Suivre")));
		assertFalse(User.getFollowed_user_id().contains("3"));
		Button follow = row.findViewById(R.id.followBtn);
		follow.performClick();
		assertTrue(waitFor(() -> follow.getText().toString().equals("Suivi")));
		assertTrue(User.getFollowed_user_id().contains("5"));
		// 4 stays, 3 is removed and 5 is appended.
		assertEquals(Arrays.asList("4", "5"), new ArrayList<>(server.accounts.get("2").follows));

		// LaPanthere followed and Bleu-Marine unfollowed with two taps in a row, before the stand-in
		// answers the first.
		synchronized (server) {
			unfollow.performClick();
			follow.performClick();
		}
		assertTrue(waitFor(() -> follow.getText().toString().equals("Suivre") && unfollow.getText().toString().equals("Suivi")));
		// 5 is removed and 3 is appended after 4.
		assertEquals(Arrays.asList("4", "3"), new ArrayList<>(server.accounts.get("2").follows));
		assertTrue(User.getFollowed_user_id().contains("3") && !User.getFollowed_user_id().contains("5"));
	}

	@Test
	public void sheetImageGridsPutNoLateImageInACellRecycledForAnotherOne() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GridView parent = new GridView(a);
		// Image URLs point at the server's img path, so the images load over the network and can
		// arrive late.
		String img = server.url() + "img/";
		BaseAdapter books = new BooksAdapter(a, Arrays.asList(new Book("bookA", "A", img + "book_bookA.png", img), new Book("", "", "", "")));
		BaseAdapter games = new SportsAdapter(a, Arrays.asList(new PsGame("ps1", img + "ps_game_ps1.png"), new PsGame("ps2", img + "ps_game_ps2.png")));
		for (BaseAdapter grid : new BaseAdapter[] {books, games})
			assertNull(rebindBeforeImage(grid, parent).findViewById(R.id.imgBook1).getBackground());
	}
}
