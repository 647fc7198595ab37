/*
 * Exercises the stats and prize screens of the lf7 contest against the local contest server, and
 * LotsAdapter on its own. The stats tests read rows through the list's adapter, load a second page
 * with the more button, and re-query through the sort and participation spinners. They also open a
 * player's sheet by tapping a row. The prize test checks the prize rows, the rule groups and the
 * page a prize opens. The offline tests check that a failed load keeps the earlier rows and
 * controls usable. The last test rebinds a row before its image arrives.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.adapters.LotsAdapter;
import com.qualaza.pronosoftconcours.objects.Lots;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The members' stats of a contest; its prizes and rules. */
@RunWith(RobolectricTestRunner.class)
public class StatsAndLotsTest extends StandInTest {

	@Test
	public void statsSortedFilteredPagedAndAPlayerOpened() {
		StatsActivity a = open(StatsActivity.class, "lf7");
		ListView list = a.findViewById(R.id.statsListView);
		assertEquals("Particip.|Réussite|Gains", text(a, R.id.title1) + "|" + text(a, R.id.title2) + "|" + text(a, R.id.title3));
		// The first page holds 10 members, sorted by default with Le Pronostiqueur first.
		assertEquals(10, rows(list, R.id.username_label).size());
		assertEquals("Le Pronostiqueur", rows(list, R.id.username_label).get(0));
		assertEquals("51 %", rows(list, R.id.stat2).get(0));

		// The more button is read from the adapter's item before last; after the second page
		// brings the total to 12, that same button reports GONE, so no further page is offered.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).findViewById(R.id.moreBtn);
		more.performClick();
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals(12, rows(list, R.id.username_label).size());
		assertEquals(View.GONE, more.getVisibility());

		Spinner sort = a.findViewById(R.id.spinnerstate), particip = a.findViewById(R.id.spinnerstate2);
		assertEquals("Taux de réussite", sort.getAdapter().getItem(1));
		// Changing the sort reloads from the first page: Lucky Luc leads, there are 10 rows again
		// and the more button is visible again.
		sort.setSelection(1);
		assertTrue(waitFor(() -> loaded(a) && rows(list, R.id.username_label).get(0).equals("Lucky Luc")));
		assertEquals("75 %", rows(list, R.id.stat2).get(0));
		assertEquals(10, rows(list, R.id.username_label).size());
		assertEquals(View.VISIBLE, more.getVisibility());

		assertEquals("30", particip.getAdapter().getItem(6));
		// Item 6 of the participation spinner is "30", and that filter leaves 4 members.
		particip.setSelection(6);
		assertTrue(waitFor(() -> loaded(a) && rows(list, R.id.username_label).size() == 4));
		assertEquals("[Zidane77, LaPanthere, Le Pronostiqueur, Turfiste]", rows(list, R.id.username_label).toString());

		// Position 1 is the second row, member 3; the sheet's contest extra is named "concourKey",
		// as the app reads it.
		list.performItemClick(null, 1, 1);
		Intent sheet = next();
		assertEquals(FicheJoueurActivity.class.getName(), sheet.getComponent().getClassName());
		assertEquals("lf7", sheet.getStringExtra("concourKey"));
		assertEquals("3", sheet.getStringExtra("userId"));
	}

	@Test
	public void statsThatCannotLoadSaySoAndNoTapOnTheFootersOpensASheet() {
		StatsActivity a = open(StatsActivity.class, "lf7");
		ListView list = a.findViewById(R.id.statsListView);
		// The list draws child views only once laid out; tapFooter then taps the last drawn child
		// with touch events, and no sheet may open.
		layOut(a);
		tapFooter(list);
		assertNull(next());

		// The reload fails, yet the loader is hidden, more stays enabled, and the rows of the
		// default sort remain, with Le Pronostiqueur first.
		offline();
		((Spinner) a.findViewById(R.id.spinnerstate)).setSelection(1);
		assertTrue(waitFor(() -> loaded(a)));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).findViewById(R.id.moreBtn);
		assertTrue(more.isEnabled());
		// The rows still shown open their own player's sheet.
		assertEquals("Le Pronostiqueur", rows(list, R.id.username_label).get(0));
		// Position 0 opens the sheet of member 6, the member of the row still shown.
		list.performItemClick(null, 0, 0);
		assertEquals("6", next().getStringExtra("userId"));
	}

	@Test
	public void prizesAndRulesOfAContest() {
		LotsActivity a = open(LotsActivity.class, "lf7");
		// Both headings carry the contest's full name.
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

		// Tapping a prize row opens that prize's link on the server as an ACTION_VIEW intent.
		lots.getAdapter().getView(0, null, lots).performClick();
		Intent page = next();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(server.url() + "lots/maillot", page.getDataString());
	}

	@Test
	public void prizesWithNoConnectionSaySo() {
		// open() waits for the loader to hide, so the failure toast is already shown when it
		// returns.
		offline();
		open(LotsActivity.class, "lf7");
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLotsImageIsNotPutInItsViewOnceRecycledForAnotherLot() throws Exception {
		// A plain Activity is enough as the context, so the adapter is tested without
		// LotsActivity.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView parent = new ListView(a);
		String url = server.url();
		LotsAdapter ad = new LotsAdapter(a, Arrays.asList(
				new Lots("Maillot", "80", "2026-01-01 00:00:00", "2026-06-30 00:00:00", "", null, "lf7", url + "lots/maillot", url + "img/lot_maillot.png"),
				new Lots("Ballon", "40", "2026-01-01 00:00:00", "2026-06-30 00:00:00", "", null, "lf7", url + "lots/ballon", url + "img/lot_ballon.png")), true);
		// The second lot's image is first checked on a view of its own, so the recycled case below
		// starts from a known working load.
		View other = ad.getView(1, null, parent);
		assertTrue(waitFor(() -> other.findViewById(R.id.imageLot).getBackground() != null));
		// The first lot's image is posted to the main looper, not yet applied, when the view is reused.
		View row = rebindBeforeImage(ad, parent);
		// Row 0's posted image task has just run on the view now bound to row 1, and it leaves no
		// background; row 1's own image arrives afterwards.
		assertNull(row.findViewById(R.id.imageLot).getBackground());
		assertTrue(waitFor(() -> row.findViewById(R.id.imageLot).getBackground() != null));
	}
}
