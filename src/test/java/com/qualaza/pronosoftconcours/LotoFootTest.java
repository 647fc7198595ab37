package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.HandleLFGames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Loto Foot 7 and 15 grids. */
@RunWith(RobolectricTestRunner.class)
public class LotoFootTest extends StandInTest {

	@Before
	public void zidaneLoggedIn() {
		asZidane();
	}

	@Test
	public void fillValidateClearAndReopenAGrid() {
		// In these picks, 1n, n2 and 12 are doubles and none is a triple, which gives the label
		// checked below.
		View grid = grid(open(LF7PronoActivity.class), "LF 7 n°1302");
		String[] picks = {"1", "n", "2", "1n", "n2", "12", "1"};
		for (int m = 0; m < picks.length; m++)
			pick(grid, m + 1, picks[m]);
		assertEquals("Vous avez 3 doubles et 0 triple", text(grid, R.id.label_error));
		grid.findViewById(R.id.button_validate).performClick();
		// Saving goes to the server in the background, so the success label is polled for.
		assertTrue(waitFor(() -> text(grid, R.id.label_error).equals("Votre pronostic a bien été enregistré")));
		assertEquals(Arrays.asList(picks), prono("lf7", "1302").picks);

		// Clearing unticks every box and disables validation but keeps the saved grid, which
		// reopening brings back.
		grid.findViewById(R.id.button_clear).performClick();
		assertEquals("", checked(grid, 7));
		assertFalse(grid.findViewById(R.id.button_validate).isEnabled());

		View again = grid(open(LF7PronoActivity.class), "LF 7 n°1302");
		assertEquals("1,n,2,1n,n2,12,1", checked(again, 7));
		// A saved grid reopens ticked as saved, with its label starting "Validé le : ".
		assertTrue(text(again, R.id.label_error).startsWith("Validé le : "));
	}

	@Test
	public void validatesOnlyWithEveryMatchPickedAndDoublesAndTriplesAtTheirLimits() {
		View grid = grid(open(LF15PronoActivity.class), "LF 15 n°2301");
		View validate = grid.findViewById(R.id.button_validate);
		for (int m = 1; m <= 15; m++)
			pick(grid, m, "1");
		assertFalse("no double nor triple", validate.isEnabled());
		for (int m = 1; m <= 6; m++)
			pick(grid, m, m <= 3 ? "n2" : "n");
		assertEquals("Vous avez 3 doubles et 3 triples", text(grid, R.id.label_error));
		assertTrue(validate.isEnabled());
		// Tapping "1" again unticks match 15, leaving it empty, which blocks validation.
		pick(grid, 15, "1");
		assertFalse("match 15 without a pick", validate.isEnabled());
		pick(grid, 15, "2");
		assertTrue(validate.isEnabled());
		pick(grid, 7, "n");
		assertEquals("Vous avez 4 doubles et 3 triples", text(grid, R.id.label_error));
		assertFalse("a double too many", validate.isEnabled());
		// Match 1 goes from 1n2 to 12 and match 7 back to 1: 4 doubles and 2 triples. Then match 4
		// goes from 1n to 1: 3 doubles and 2 triples.
		pick(grid, 1, "n");
		pick(grid, 7, "n");
		assertEquals("Vous avez 4 doubles et 2 triples", text(grid, R.id.label_error));
		pick(grid, 4, "n");
		assertEquals("Vous avez 3 doubles et 2 triples", text(grid, R.id.label_error));
		assertFalse("a triple too few", validate.isEnabled());
	}

	@Test
	public void aPendingResultOverAQuestionMarkPickLeavesItsMatchAsItIs() {
		Context c = RuntimeEnvironment.getApplication();
		View grid = LayoutInflater.from(c).inflate(R.layout.layout_prono_lf7, null);
		// The inflated layout is filled directly, without a screen. Match 1 holds "?" in both
		// lists, and the check is that match 2, after it, still gets score_check_ok on its "1"
		// box.
		HandleLFGames.handleEndGame(new ArrayList<>(Arrays.asList("?", "1n")), new ArrayList<>(Arrays.asList("?", "1")), grid, c, false);
		assertEquals(R.drawable.score_check_ok, shadowOf(box(grid, 2, 0).getButtonDrawable()).getCreatedFromResId());
	}

	@Test
	public void gridLeftToValidateAgainWithNoSessionOrNoConnection() {
		LF7PronoActivity lf = open(LF7PronoActivity.class);
		View grid = grid(lf, "LF 7 n°1302"), validate = grid.findViewById(R.id.button_validate);
		String[] picks = {"1", "n", "2", "1n", "n2", "12", "1"};
		for (int m = 0; m < picks.length; m++)
			pick(grid, m + 1, picks[m]);
		// With a null session, validation stops at once: no wait is needed, the button stays
		// enabled and the label asks to log in.
		User.setSession_id(null);
		validate.performClick();
		assertTrue(loaded(lf) && validate.isEnabled());
		assertEquals("Veuillez vous connecter pour valider votre pronostic", text(grid, R.id.label_error));

		// An empty session passes that check, so the request is tried and fails offline with the
		// toast.
		User.setSession_id("");
		offline();
		validate.performClick();
		assertTrue(waitFor(() -> loaded(lf) && validate.isEnabled()));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		// Cleared so the next check sees the toast raised by reopening the screen, not the one
		// just shown.
		ShadowToast.reset();
		open(LF7PronoActivity.class);
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twoGridsValidatedInARowEachSendTheirOwnPicks() {
		LF7PronoActivity lf = Robolectric.buildActivity(LF7PronoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				LF7PronoActivity.class).putExtra("key", "9999")).setup().get(); // a game no longer open
		assertTrue(waitFor(() -> loaded(lf)));
		idle();
		View first = grid(lf, "LF 7 n°1301"), second = grid(lf, "LF 7 n°1302");
		// Both grids are cleared first because pick() toggles boxes, and ticks saved by other
		// tests would otherwise mix with these.
		first.findViewById(R.id.button_clear).performClick();
		second.findViewById(R.id.button_clear).performClick();
		String[] a = {"1", "n", "2", "1n", "n2", "12", "1"}, b = {"2", "2", "1", "12", "1n", "n2", "n"};
		for (int m = 0; m < 7; m++) {
			pick(first, m + 1, a[m]);
			pick(second, m + 1, b[m]);
		}
		// The two grids are validated back to back. Each must send its own picks: a for 1301 and b
		// for 1302.
		first.findViewById(R.id.button_validate).performClick();
		second.findViewById(R.id.button_validate).performClick();
		String ok = "Votre pronostic a bien été enregistré";
		assertTrue(waitFor(() -> text(first, R.id.label_error).equals(ok) && text(second, R.id.label_error).equals(ok)));
		assertEquals(Arrays.asList(a), prono("lf7", "1301").picks);
		assertEquals(Arrays.asList(b), prono("lf7", "1302").picks);
		server.contests.pronos.remove(prono("lf7", "1302")); // as before, for the other tests
	}

	/** The grid whose title starts with the given text. */
	private static View grid(Activity screen, String title) {
		// Every matching grid is collected so that a title prefix shared by two grids fails the
		// check instead of silently taking the first.
		List<View> all = new ArrayList<>();
		ViewGroup background = screen.findViewById(R.id.background);
		for (int i = 0; i < background.getChildCount(); i++) {
			TextView t = background.getChildAt(i).findViewById(R.id.title);
			if (t != null && t.getText().toString().startsWith(title))
				all.add(background.getChildAt(i));
		}
		assertEquals(title, 1, all.size());
		return all.get(0);
	}

	/** Taps the boxes of a match (1 to 15): "1", "n" and/or "2". */
	private static void pick(View grid, int match, String columns) {
		for (char c : columns.toCharArray())
			box(grid, match, "1n2".indexOf(c)).performClick();
	}

	private static CheckBox box(View grid, int match, int column) {
		// Boxes are numbered from 1, three per match: match m, column c (0 for 1, 1 for n, 2 for
		// 2) is checkBox(3(m-1)+c+1). Match 2, column n is checkBox5.
		int id = grid.getResources().getIdentifier("checkBox" + (3 * (match - 1) + column + 1), "id", grid.getContext().getPackageName());
		return grid.findViewById(id);
	}

	/** The ticked boxes, match by match ("1n,2,..."), "" when none. */
	private static String checked(View grid, int matches) {
		List<String> l = new ArrayList<>();
		for (int m = 1; m <= matches; m++) {
			String s = "";
			for (int c = 0; c < 3; c++)
				s += box(grid, m, c).isChecked() ? "1n2".charAt(c) : "";
			l.add(s);
		}
		String all = String.join(",", l);
		// A grid with nothing ticked yields only commas, which collapse to "", so an empty grid
		// compares equal to "".
		return all.replace(",", "").isEmpty() ? "" : all;
	}
}
