/*
 * Exercises the PMU prediction screen, PMUPronostiquerActivity, under Robolectric against a
 * ContestServer that moreOpenRaces restarts once for the class on a copied data directory with
 * extra races appended. Every test starts logged in through asZidane. Each test finds a race's
 * view by its city, clicks numbered horse buttons, and checks the pronostic label, the validate
 * button's state and the error label. Where a test validates, it also reads back through prono the
 * picks the server stored under the race's number. The race and horse helpers are shared by all
 * tests, and race fails the test unless exactly one race matches the city.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;

import contestserver.ContestServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** PMU Quinté+ races. */
@RunWith(RobolectricTestRunner.class)
public class PmuTest extends StandInTest {

	/**
	 * Cities of the nine added races, numbered 3311 upward in array order, so Vichy at index 7 is
	 * n°3318 and Cabourg at index 8 is n°3319, as
	 * lastTwoOfMoreThanElevenRacesValidatedInARowAndCleared expects.
	 */
	static final String[] MORE_CITIES = {"Auteuil", "Cagnes", "Enghien", "Lyon", "Marseille", "Nantes", "Pau", "Vichy", "Cabourg"};

	/**
	 * The stand-in again, on a copy of its data with more open races after n°3301: Longchamp,
	 * Deauville with 20 horses, then nine more (n°3311 to 3319, at MORE_CITIES) so that a screen
	 * has more than eleven grids.
	 */
	@BeforeClass
	public static void moreOpenRaces() throws IOException {
		// The appended lines go into a copy of every file under stubs/server/data, so the
		// checked-in games.txt keeps its content.
		Path data = Files.createTempDirectory("pmu-data");
		for (File f : new File("stubs/server/data").listFiles())
			Files.copy(f.toPath(), data.resolve(f.getName()));
		// Fields are pipe-separated, with a comma list of runners after the city; Longchamp gets
		// 16 runners and Deauville 20, which the tests rely on for horse 11 and horse 20.
		Files.write(data.resolve("games.txt"), Arrays.asList(
				"pmu|3302|Prix de l'Arc de Triomphe|44|Longchamp|1|4|" + String.join(",", Collections.nCopies(16, "Partant")) + "|3|",
				"pmu|3303|Grand Prix de Deauville|68|Deauville|1|5|" + String.join(",", Collections.nCopies(20, "Partant")) + "||"),
				StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		List<String> more = new ArrayList<>();
		// For i = 0 this builds "pmu|3311|Prix n°1|100|Auteuil|2|1|" followed by 16 runners; i = 8
		// gives n°3319 at Cabourg with 108.
		for (int i = 0; i < MORE_CITIES.length; i++)
			more.add("pmu|" + (3311 + i) + "|Prix n°" + (i + 1) + "|" + (100 + i) + "|" + MORE_CITIES[i] + "|2|" + (i + 1) + "|"
					+ String.join(",", Collections.nCopies(16, "Partant")) + "||");
		// Appended after the two races above, so these nine come last in the file.
		Files.write(data.resolve("games.txt"), more, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		// The property is set only around start, so the new server takes the copied directory and
		// later starts are unaffected; port 0 lets the system choose a port, which is why the
		// app's server url is reset to the new one.
		server.stop();
		System.setProperty("contestserver.data", data.toString());
		server = ContestServer.start(0);
		System.clearProperty("contestserver.data");
		Config.setServer_url(server.url());
	}

	@Before
	public void zidaneLoggedIn() {
		// Runs before each test, so no test depends on another having logged in.
		asZidane();
	}

	@Test
	public void pickHorsesInOrderValidateAndClear() {
		// The Vincennes race is n°3301, the key prono reads below; its horse 9 is a non-runner,
		// disabled and labelled with a star.
		View race = race(open(PMUPronostiquerActivity.class), "Vincennes");
		assertFalse("non-runner", horse(race, 9).isEnabled());
		assertEquals("9*", horse(race, 9).getText().toString());
		// The click order is the pick order, and eight picks fill the label's eight slots.
		for (int h : new int[] {5, 12, 3, 1, 14, 2, 4, 6})
			horse(race, h).performClick();
		assertEquals("5 - 12 - 3 - 1 - 14 - 2 - 4 - 6", text(race, R.id.label_pronostic));
		race.findViewById(R.id.button_validate).performClick();
		// Validation goes to the server off the main thread, so waitFor polls for the confirmation
		// before the stored picks are read.
		assertTrue(waitFor(() -> text(race, R.id.label_error).equals("Votre pronostic a bien été enregistré")));
		assertEquals(Arrays.asList("5", "12", "3", "1", "14", "2", "4", "6"), prono("pmu", "3301").picks);

		// Clearing empties all eight slots, shows the entry prompt and disables validate until
		// horses are picked again.
		race.findViewById(R.id.button_clear).performClick();
		assertEquals("? - ? - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
		assertEquals("Veuillez saisir votre pronostic", text(race, R.id.label_error));
		assertFalse(race.findViewById(R.id.button_validate).isEnabled());
	}

	@Test
	public void validatesOnlyWithEightOrNineHorses() {
		View race = race(open(PMUPronostiquerActivity.class), "Longchamp");
		View validate = race.findViewById(R.id.button_validate);
		// Skipping horse 3 leaves seven picks, 1 2 4 5 6 7 8, one short of the eight needed.
		for (int h = 1; h <= 8; h++)
			if (h != 3)
				horse(race, h).performClick();
		assertFalse("7 horses", validate.isEnabled());
		horse(race, 9).performClick();
		assertTrue("8 horses", validate.isEnabled());
		horse(race, 10).performClick();
		assertTrue("9 horses", validate.isEnabled());
		// A ninth pick is shown in parentheses after the eight main ones.
		assertEquals("1 - 2 - 4 - 5 - 6 - 7 - 8 - 9 - (10)", text(race, R.id.label_pronostic));
		// A tenth pick disables validate and shows the too-many error; clicking horse 1 again
		// deselects it, bringing the count back to nine.
		horse(race, 11).performClick();
		assertFalse("10 horses", validate.isEnabled());
		assertEquals("Vous avez sélectionné plus de 9 chevaux", text(race, R.id.label_error));
		horse(race, 1).performClick();
		assertTrue("9 horses again", validate.isEnabled());
	}

	@Test
	public void lastHorsesOfTheThirdRaceArePickedAndCleared() {
		// Deauville has 20 runners, so its buttons 19 and 20 must exist and respond.
		View race = race(open(PMUPronostiquerActivity.class), "Deauville");
		horse(race, 19).performClick();
		horse(race, 20).performClick();
		assertEquals("19 - 20 - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
		race.findViewById(R.id.button_clear).performClick();
		assertEquals("? - ? - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
		// After a clear, the next pick goes back into the first slot.
		horse(race, 20).performClick();
		assertEquals("20 - ? - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
	}

	@Test
	public void lastTwoOfMoreThanElevenRacesValidatedInARowAndCleared() {
		// With Longchamp, Deauville and the nine added races the screen has more than eleven
		// grids; Vichy and Cabourg are the last two.
		PMUPronostiquerActivity pmu = open(PMUPronostiquerActivity.class);
		View vichy = race(pmu, "Vichy"), cabourg = race(pmu, "Cabourg");
		// Clicks alternate between the two races, Vichy getting 1 to 8 and Cabourg 9 - h, that is
		// 8 down to 1, so picks leaking from one race to the other would show in the stored lists.
		for (int h = 1; h <= 8; h++) {
			horse(vichy, h).performClick();
			horse(cabourg, 9 - h).performClick();
		}
		vichy.findViewById(R.id.button_validate).performClick();
		cabourg.findViewById(R.id.button_validate).performClick();
		String ok = "Votre pronostic a bien été enregistré";
		assertTrue(waitFor(() -> text(vichy, R.id.label_error).equals(ok) && text(cabourg, R.id.label_error).equals(ok)));
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), prono("pmu", "3318").picks);
		assertEquals(Arrays.asList("8", "7", "6", "5", "4", "3", "2", "1"), prono("pmu", "3319").picks);

		// Clearing Cabourg must leave Vichy's label as it was.
		cabourg.findViewById(R.id.button_clear).performClick();
		assertEquals("? - ? - ? - ? - ? - ? - ? - ?", text(cabourg, R.id.label_pronostic));
		assertEquals("1 - 2 - 3 - 4 - 5 - 6 - 7 - 8", text(vichy, R.id.label_pronostic));
	}

	@Test
	public void raceValidatedWithNoSessionOrNoConnectionCanBeValidatedAgain() {
		// The key names a race that is not open; the screen is still expected to load and list the
		// open races, hence the wait and the idle before searching for Auteuil.
		PMUPronostiquerActivity pmu = Robolectric.buildActivity(PMUPronostiquerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PMUPronostiquerActivity.class).putExtra("key", "9999")).setup().get(); // a race no longer open
		assertTrue(waitFor(() -> loaded(pmu)));
		idle();
		View race = race(pmu, "Auteuil"), validate = race.findViewById(R.id.button_validate);
		for (int h = 1; h <= 8; h++)
			horse(race, h).performClick();
		// With no session, validate shows the login message and stays enabled.
		User.setSession_id(null);
		validate.performClick();
		assertTrue(validate.isEnabled());
		assertEquals("Veuillez vous connecter pour valider votre pronostic", text(race, R.id.label_error));
		// With an empty session and the network cut, the request fails with a toast and validate
		// is enabled again once loading ends.
		User.setSession_id("");
		offline();
		validate.performClick();
		assertTrue(waitFor(() -> loaded(pmu) && validate.isEnabled()));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		// Reset so the next check sees only the toast from reopening the screen while still
		// offline.
		ShadowToast.reset();
		open(PMUPronostiquerActivity.class);
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	/** The race held at the given city. */
	private static View race(Activity screen, String city) {
		// Scans only the direct children of R.id.background; a grid's course_name holds " à
		// City,", for example " à Vichy,". Children without a course_name are skipped.
		List<View> found = new ArrayList<>();
		ViewGroup background = screen.findViewById(R.id.background);
		for (int i = 0; i < background.getChildCount(); i++) {
			TextView name = background.getChildAt(i).findViewById(R.id.course_name);
			if (name != null && name.getText().toString().contains(" à " + city + ","))
				found.add(background.getChildAt(i));
		}
		// The city is the failure message when no grid or several grids match.
		assertEquals(city, 1, found.size());
		return found.get(0);
	}

	private static Button horse(View race, int number) {
		// Horse buttons are found by resource name, "button" + number, for example button20 for
		// Deauville's last horse.
		return race.findViewById(race.getResources().getIdentifier("button" + number, "id", race.getContext().getPackageName()));
	}
}
