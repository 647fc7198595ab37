package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: the members' stats of a contest; job 16: its prizes and rules. */
@RunWith(RobolectricTestRunner.class)
public class StatsAndLotsTest extends StandInTest {

	// A spinner tells its listener of a selection when it lays out, as on a device (Robolectric
	// otherwise also calls it at once from setSelection).
	@BeforeClass
	public static void spinnersAsOnADevice() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void spinnersBack() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Opens a contest's screen as the left menu does, and waits until its loader is gone. */
	private static <T extends Activity> T open(Class<T> screen, String concoursKey) {
		T a = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("concoursKey", concoursKey)).setup().get();
		assertTrue(waitFor(() -> loaded(a)));
		return a;
	}

	private static boolean loaded(Activity a) {
		return a.findViewById(R.id.loaderLayout).getVisibility() == View.GONE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of one view of each data row of a list (footers left out). */
	private static List<String> rows(ListView list, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			l.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return l;
	}

	@Test
	public void job15StatsSortedFilteredPagedAndAPlayerOpened() {
		StatsActivity a = open(StatsActivity.class, "lf7");
		ListView list = a.findViewById(R.id.statsListView);
		assertEquals("Particip.|Réussite|Gains", text(a, R.id.title1) + "|" + text(a, R.id.title2) + "|" + text(a, R.id.title3));
		assertEquals(10, rows(list, R.id.username_label).size());
		assertEquals("Le Pronostiqueur", rows(list, R.id.username_label).get(0));
		assertEquals("51 %", rows(list, R.id.stat2).get(0));

		View more = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).findViewById(R.id.moreBtn);
		more.performClick();
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals(12, rows(list, R.id.username_label).size());
		assertEquals(View.GONE, more.getVisibility());

		Spinner sort = a.findViewById(R.id.spinnerstate), particip = a.findViewById(R.id.spinnerstate2);
		assertEquals("Taux de réussite", sort.getAdapter().getItem(1));
		sort.setSelection(1);
		assertTrue(waitFor(() -> loaded(a) && rows(list, R.id.username_label).get(0).equals("Lucky Luc")));
		assertEquals("75 %", rows(list, R.id.stat2).get(0));

		assertEquals("30", particip.getAdapter().getItem(6));
		particip.setSelection(6);
		assertTrue(waitFor(() -> loaded(a) && rows(list, R.id.username_label).size() == 4));
		assertEquals("[Zidane77, LaPanthere, Le Pronostiqueur, Turfiste]", rows(list, R.id.username_label).toString());

		list.performItemClick(null, 1, 1);
		Intent sheet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FicheJoueurActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals("lf7", sheet.getStringExtra("concourKey"));
		assertEquals("3", sheet.getStringExtra("userId"));
	}

	@Test
	public void job16PrizesAndRulesOfAContest() {
		LotsActivity a = open(LotsActivity.class, "lf7");
		assertEquals("Lots à gagner au concours Loto Foot 7", text(a, R.id.textView18));
		assertEquals("Principes du concours Loto Foot 7", text(a, R.id.textView19));
		ListView lots = a.findViewById(R.id.listViewLots);
		assertEquals("[Maillot officiel - valeur 80€, Ballon de match - valeur 40€, Bon d'achat - valeur 25€]",
				rows(lots, R.id.titleLot).toString());
		assertEquals("Le ballon officiel de la saison.", rows(lots, R.id.descLabel).get(1));

		ExpandableListView rules = a.findViewById(R.id.litsViewRules);
		ExpandableListAdapter ad = rules.getExpandableListAdapter();
		assertEquals(3, ad.getGroupCount());
		assertEquals("Grille", ((TextView) ad.getGroupView(2, false, null, rules).findViewById(R.id.titleLabel)).getText().toString());
		assertEquals("7 matchs, 3 doubles, aucun triple.",
				((TextView) ad.getChildView(2, 0, true, null, rules).findViewById(R.id.descLabel)).getText().toString());

		lots.getAdapter().getView(0, null, lots).performClick();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(server.url() + "lots/maillot", page.getDataString());
	}
}
