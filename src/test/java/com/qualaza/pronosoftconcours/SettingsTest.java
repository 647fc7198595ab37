package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.adapters.BooksSettingsAdapter;
import com.qualaza.pronosoftconcours.adapters.PsGamesSettingsAdapter;
import com.qualaza.pronosoftconcours.adapters.SportsSettingsAdapter;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.LikeQualaza;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.Sport;
import com.qualaza.pronosoftconcours.objects.User;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen (SettingsActivity) against the contest-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {

	/** Logs in as LoginActivity does, then opens Settings as the menu's last entry does. */
	private static Activity settingsOf(String name, String password) throws Exception {
		// The followed-user list is shared state, so it is cleared to keep one test's follows out
		// of the next.
		User.getFollowed_user_id().clear();
		login(name, password);
		// The screen is opened with the member's id in the "userId" extra.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("userId", User.getUser_id());
		return Robolectric.buildActivity(SettingsActivity.class, in).setup().get();
	}

	private static View row(Activity a, int list, int position, int id) {
		// getChildAt only sees rows already laid out, so callers run layOut first. position is a
		// child index, not an adapter position.
		return ((ListView) a.findViewById(list)).getChildAt(position).findViewById(id);
	}

	private static List<String> prefs(String kind) {
		// Account "2" is the logged-in member. An empty list is returned for a kind that was never
		// saved.
		return server.accounts.get("2").prefs.getOrDefault(kind, Arrays.<String>asList());
	}

	/** The push settings the stand-in keeps for a device, as get_push_user_prefs.php gives them. */
	private static String pushSettings(String device) {
		try (InputStream in = new URL(server.url() + "get_push_user_prefs.php?device_id=" + device).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Sends a real down and up pair at the view's centre, so the switch changes state through
		// its touch handling.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
	}

	@Test
	public void interestsAreShownAndEachToggleIsSaved() throws Exception {
		Activity a = settingsOf("Zidane77", "secret77");
		assertTrue(waitFor(() -> count(a, R.id.sportsListView) > 0));
		// Three books, two per row, take ceil(3 / 2) = 2 rows.
		assertEquals(2, count(a, R.id.booksListView)); // 3 books, two a row
		assertEquals(2, count(a, R.id.psGamesListView));
		assertEquals(2, count(a, R.id.likesListView));
		// Eight sports, two per row, take 4 rows. The footer makes 5.
		assertEquals(5, count(a, R.id.sportsListView)); // 8 sports, two a row, and the footer
		layOut(a);
		Button football = (Button) row(a, R.id.sportsListView, 0, R.id.button1);
		assertEquals("Football", football.getText().toString());
		// The member's saved sports include football, so its button starts selected.
		assertTrue(football.isSelected()); // one of the member's sports

		row(a, R.id.booksListView, 0, R.id.checkBox).performClick();
		assertTrue(waitFor(() -> prefs("book").equals(Arrays.asList("bookA"))));
		row(a, R.id.psGamesListView, 0, R.id.checkBox2).performClick();
		assertTrue(waitFor(() -> prefs("ps_game").equals(Arrays.asList("pslive"))));
		row(a, R.id.likesListView, 1, R.id.button1).performClick();
		assertTrue(waitFor(() -> prefs("like_qualaza").equals(Arrays.asList("forum"))));
		row(a, R.id.sportsListView, 0, R.id.button2).performClick();
		assertTrue(waitFor(() -> prefs("sport").equals(Arrays.asList("foot", "rugby", "tennis"))));
		football.performClick();
		assertTrue(waitFor(() -> prefs("sport").equals(Arrays.asList("rugby", "tennis"))));
		// Toggling sports leaves the other kinds as they were.
		assertEquals(Arrays.asList("bookA"), prefs("book"));
		assertEquals(Arrays.asList("forum"), prefs("like_qualaza"));
	}

	@Test
	public void emailAndPasswordChangeWithTheirChecks() throws Exception {
		Activity a = settingsOf("Bleu-Marine", "marine99");
		a.findViewById(R.id.buttonInfos).performClick();
		// The current address is loaded asynchronously after the button is clicked.
		assertTrue(waitFor(() -> text(a, R.id.userEmailLabel).equals("marine@example.org")));

		EditText mail = a.findViewById(R.id.mailEditText);
		View sendMail = a.findViewById(R.id.validateMail);
		// An address without "@" shows the error and disables sending.
		mail.setText("marine.example.org");
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorMailLabel).getVisibility());
		assertFalse(sendMail.isEnabled());
		// A well-formed address enables sending even though another member already uses it. Only
		// the server rejects it, and the stored address stays unchanged.
		mail.setText("panthere@example.org"); // another member's
		assertTrue(sendMail.isEnabled());
		sendMail.performClick();
		assertTrue(waitFor(() -> "Cette adresse e-mail est déjà utilisée".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("marine@example.org", server.accounts.get("5").email);
		mail.setText("marine@exemple.fr");
		sendMail.performClick();
		assertTrue(waitFor(() -> "marine@exemple.fr".equals(server.accounts.get("5").email)));
		assertTrue(waitFor(() -> text(a, R.id.confirmMailLabel).endsWith(": marine@exemple.fr")));

		EditText password = a.findViewById(R.id.mdpEditText), confirm = a.findViewById(R.id.confirmMdpEditText);
		View sendPassword = a.findViewById(R.id.validateMdp);
		// A password failing the local check shows the error and keeps sending disabled.
		password.setText("marine");
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorMdpLabel).getVisibility());
		assertFalse(sendPassword.isEnabled());
		password.setText("Marine2024");
		// Even with a valid password, a confirmation that differs blocks sending.
		confirm.setText("Marine2025");
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorConfMdpLabel).getVisibility());
		assertFalse(sendPassword.isEnabled());
		confirm.setText("Marine2024");
		assertTrue(sendPassword.isEnabled());
		sendPassword.performClick();
		assertTrue(waitFor(() -> text(a, R.id.endLabel).equals("Votre nouveau mot de passe a bien été enregistré.")));
		assertEquals("Marine2024", server.accounts.get("5").password);
	}

	@Test
	public void pushSwitchesAndBothListsLaidOutWithTheirFooter() throws Exception {
		// The device id is set before the screen opens, so the push settings are saved and read
		// under "77".
		User.setDevice_id("77");
		Activity a = settingsOf("Zidane77", "secret77");
		// 8 contests and 8 push types under their two headers, and the footer.
		assertTrue(waitFor(() -> count(a, R.id.pushListView) == 19 && count(a, R.id.sportsListView) == 5));
		CompoundButton all = a.findViewById(R.id.switchAll);
		assertTrue(all.isChecked());
		layOut(a);
		assertEquals("Football", ((Button) row(a, R.id.sportsListView, 0, R.id.button1)).getText().toString());

		a.findViewById(R.id.buttonPush).performClick();
		layOut(a);
		assertEquals("Reçevoir le Push du concours : ", ((TextView) row(a, R.id.pushListView, 0, R.id.titlePushLabel)).getText().toString());
		// Header rows keep their switch invisible.
		assertEquals(View.INVISIBLE, row(a, R.id.pushListView, 0, R.id.switchPush).getVisibility());
		assertEquals("Type de Push : ", ((TextView) row(a, R.id.pushListView, 9, R.id.titlePushLabel)).getText().toString());
		assertEquals("Joueurs suivis", ((TextView) row(a, R.id.pushListView, 17, R.id.titlePushLabel)).getText().toString());
		assertEquals("Loto Foot 7", ((TextView) row(a, R.id.pushListView, 1, R.id.titlePushLabel)).getText().toString());
		CompoundButton lf7 = (CompoundButton) row(a, R.id.pushListView, 1, R.id.switchPush);
		assertTrue(lf7.isChecked());

		tap(lf7);
		// Switching one contest off saves only that key as 0. lf15 keeps 1.
		assertTrue(waitFor(() -> pushSettings("77").contains("<key>lf7</key><value>0</value>")));
		assertTrue(pushSettings("77").contains("<key>lf15</key><value>1</value>"));
		all.performClick();
		// The all switch saves its own key.
		assertTrue(waitFor(() -> pushSettings("77").contains("<key>all</key><value>0</value>")));

		a.findViewById(R.id.buttonInterest).performClick();
		layOut(a);
		assertEquals("Football", ((Button) row(a, R.id.sportsListView, 0, R.id.button1)).getText().toString());
		// Each list lays out a footer of its own: one view cannot sit in two lists.
		ListView push = a.findViewById(R.id.pushListView), sports = a.findViewById(R.id.sportsListView);
		// Each list's last item must be its own view, because one view cannot have two parents.
		assertNotSame(push.getAdapter().getView(push.getCount() - 1, null, push),
				sports.getAdapter().getView(sports.getCount() - 1, null, sports));
	}

	@Test
	public void interestsOutOfReachGiveTheScreenBack() throws Exception {
		User.getFollowed_user_id().clear();
		login("Zidane77", "secret77");
		offline();
		// Opened with no "userId" extra, while offline. The screen must still finish loading and
		// report the missing connection.
		Activity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsRowsRecycledForAnotherRowShowOnlyThatRow() throws Exception {
		// A plain Activity is enough as the context for building the adapters directly.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(a);
		String img = server.url() + "img/";
		// Three items of each kind, two per row, leave the last row with a single item.
		List<Book> books = Arrays.asList(new Book("bookA", "A", img + "book_bookA.png", img), new Book("bookB", "B", img + "book_bookB.png", img),
				new Book("bookC", "C", img + "book_bookC.png", img));
		List<PsGame> games = Arrays.asList(new PsGame("ps1", img + "ps_game_ps1.png"), new PsGame("ps2", img + "ps_game_ps2.png"),
				new PsGame("ps3", img + "ps_game_ps3.png"));
		List<Sport> sports = Arrays.asList(new Sport("foot", "Football"), new Sport("rugby", "Rugby"), new Sport("tennis", "Tennis"));
		List<LikeQualaza> likes = new ArrayList<>();
		BooksSettingsAdapter bookAd = new BooksSettingsAdapter(a, books, games, likes, sports);
		PsGamesSettingsAdapter gameAd = new PsGamesSettingsAdapter(a, books, games, likes, sports);
		SportsSettingsAdapter sportAd = new SportsSettingsAdapter(a, books, games, likes, sports);

		// The last row of three sports has no second button.
		View sportRow = sportAd.getView(0, null, parent);
		// Rebinding the full first row to the lone second row must hide its second button. A fresh
		// view of that row must do the same.
		sportAd.getView(1, sportRow, parent);
		assertEquals(View.GONE, sportRow.findViewById(R.id.button2).getVisibility());
		assertEquals(View.GONE, sportAd.getView(1, null, parent).findViewById(R.id.button2).getVisibility());

		// The lone last game shows no second image; a full row shows its second game again.
		View games2 = gameAd.getView(0, null, parent);
		// Images load asynchronously, so the wait runs until the second image is set.
		assertTrue(waitFor(() -> games2.findViewById(R.id.imgBook2).getBackground() != null));
		gameAd.getView(1, games2, parent);
		// Rebound to the lone row, the view must drop the second image it had.
		assertNull(games2.findViewById(R.id.imgBook2).getBackground());
		// Rebound to the full row again, the view shows the second checkbox and loads the second
		// image again.
		gameAd.getView(0, games2, parent);
		assertEquals(View.VISIBLE, games2.findViewById(R.id.checkBox2).getVisibility());
		assertTrue(waitFor(() -> games2.findViewById(R.id.imgBook2).getBackground() != null));

		// A row's image that comes once its view shows another row is not put in it.
		assertNull(rebindBeforeImage(bookAd, parent).findViewById(R.id.imgBook1).getBackground());
		assertNull(rebindBeforeImage(gameAd, parent).findViewById(R.id.imgBook1).getBackground());
	}
}
