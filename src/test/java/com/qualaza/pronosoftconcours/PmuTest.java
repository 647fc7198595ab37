package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import org.robolectric.RobolectricTestRunner;

/** Job 8: PMU Quinté+ races. */
@RunWith(RobolectricTestRunner.class)
public class PmuTest extends StandInTest {

	/** The stand-in again, on a copy of its data with two more open races after n°3301: Longchamp, and Deauville with 20 horses. */
	@BeforeClass
	public static void threeOpenRaces() throws IOException {
		Path data = Files.createTempDirectory("pmu-data");
		for (File f : new File("stubs/server/data").listFiles())
			Files.copy(f.toPath(), data.resolve(f.getName()));
		Files.write(data.resolve("games.txt"), Arrays.asList(
				"pmu|3302|Prix de l'Arc de Triomphe|44|Longchamp|1|4|" + String.join(",", Collections.nCopies(16, "Partant")) + "|3|",
				"pmu|3303|Grand Prix de Deauville|68|Deauville|1|5|" + String.join(",", Collections.nCopies(20, "Partant")) + "||"),
				StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		server.stop();
		System.setProperty("contestserver.data", data.toString());
		server = ContestServer.start(0);
		System.clearProperty("contestserver.data");
		Config.setServer_url(server.url());
	}

	@Before
	public void zidaneLoggedIn() {
		asZidane();
	}

	@Test
	public void pickHorsesInOrderValidateAndClear() {
		View race = race(open(PMUPronostiquerActivity.class), "Vincennes");
		assertFalse("non-runner", horse(race, 9).isEnabled());
		assertEquals("9*", horse(race, 9).getText().toString());
		for (int h : new int[] {5, 12, 3, 1, 14, 2, 4, 6})
			horse(race, h).performClick();
		assertEquals("5 - 12 - 3 - 1 - 14 - 2 - 4 - 6", text(race, R.id.label_pronostic));
		race.findViewById(R.id.button_validate).performClick();
		assertTrue(waitFor(() -> text(race, R.id.label_error).equals("Votre pronostic a bien été enregistré")));
		assertEquals(Arrays.asList("5", "12", "3", "1", "14", "2", "4", "6"), prono("pmu", "3301").picks);

		race.findViewById(R.id.button_clear).performClick();
		assertEquals("? - ? - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
		assertEquals("Veuillez saisir votre pronostic", text(race, R.id.label_error));
		assertFalse(race.findViewById(R.id.button_validate).isEnabled());
	}

	@Test
	public void validatesOnlyWithEightOrNineHorses() {
		View race = race(open(PMUPronostiquerActivity.class), "Longchamp");
		View validate = race.findViewById(R.id.button_validate);
		for (int h = 1; h <= 8; h++)
			if (h != 3)
				horse(race, h).performClick();
		assertFalse("7 horses", validate.isEnabled());
		horse(race, 9).performClick();
		assertTrue("8 horses", validate.isEnabled());
		horse(race, 10).performClick();
		assertTrue("9 horses", validate.isEnabled());
		assertEquals("1 - 2 - 4 - 5 - 6 - 7 - 8 - 9 - (10)", text(race, R.id.label_pronostic));
		horse(race, 11).performClick();
		assertFalse("10 horses", validate.isEnabled());
		assertEquals("Vous avez sélectionné plus de 9 chevaux", text(race, R.id.label_error));
		horse(race, 1).performClick();
		assertTrue("9 horses again", validate.isEnabled());
	}

	@Test
	public void lastHorsesOfTheThirdRaceArePickedAndCleared() {
		View race = race(open(PMUPronostiquerActivity.class), "Deauville");
		horse(race, 19).performClick();
		horse(race, 20).performClick();
		assertEquals("19 - 20 - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
		race.findViewById(R.id.button_clear).performClick();
		assertEquals("? - ? - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
		horse(race, 20).performClick();
		assertEquals("20 - ? - ? - ? - ? - ? - ? - ?", text(race, R.id.label_pronostic));
	}

	/** The race held at the given city. */
	private static View race(Activity screen, String city) {
		List<View> found = new ArrayList<>();
		ViewGroup background = screen.findViewById(R.id.background);
		for (int i = 0; i < background.getChildCount(); i++) {
			TextView name = background.getChildAt(i).findViewById(R.id.course_name);
			if (name != null && name.getText().toString().contains(" à " + city + ","))
				found.add(background.getChildAt(i));
		}
		assertEquals(city, 1, found.size());
		return found.get(0);
	}

	private static Button horse(View race, int number) {
		return race.findViewById(race.getResources().getIdentifier("button" + number, "id", race.getContext().getPackageName()));
	}
}
