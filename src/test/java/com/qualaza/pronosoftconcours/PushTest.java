/*
 * Checks that a GCM push turns into a notification whose tap opens the screen named by the push's
 * type and contest key. push builds the RECEIVE broadcast and checks that GcmBroadcastReceiver is
 * the receiver it reaches. It lets the main looper deliver it so GcmIntentService is started, and
 * runs that service's handleIntent directly. It then returns the intent saved in the
 * notification's content PendingIntent, and the posted field keeps the notification so tests can
 * read its text.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.GcmBroadcastReceiver;
import com.qualaza.pronosoftconcours.util.GcmIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification that opens the screen its type names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInTest {

	/**
	 * Set by each push call and read by the tests right after it.
	 */
	private Notification posted;

	@Before
	public void loggedIn() {
		User.setUser_id("2"); // Zidane77, as the login answer sets it
	}

	/**
	 * Delivers a push as GCM does (a RECEIVE broadcast to the app, the payload's fields as string
	 * extras; the server sends the alert JSON-quoted), runs the GcmIntentService the receiver
	 * starts, and returns what the notification it posts opens.
	 */
	private Intent push(String... fields) {
		Application app = RuntimeEnvironment.getApplication();
		// Fixed GCM metadata extras; the push's own fields are added after them.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra("from", "123456789012")
				.putExtra("google.message_id", "0:1718000000000000%7f3a9c2b00000000").putExtra("collapse_key", "do_not_collapse");
		// Arguments alternate name and value, for example "type", "rel" gives the extra type=rel;
		// an odd count throws on fields[i + 1].
		for (int i = 0; i < fields.length; i += 2)
			gcm.putExtra(fields[i], fields[i + 1]);
		// get(0) throws if no receiver is registered for the broadcast.
		assertEquals(GcmBroadcastReceiver.class, shadowOf(app).getReceiversForIntent(gcm).get(0).getClass());
		app.sendBroadcast(gcm);
		// The broadcast is delivered on the main looper; idling it lets the receiver run and
		// record the service it starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		int id = GcmIntentService.NOTIFICATION_ID;
		// handleIntent runs the service's work synchronously on the intent the receiver sent, so
		// the notification is posted before the next line.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
		// Read by the service's fixed id, so each push replaces the previous notification and
		// posted is always the latest.
		posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		return shadowOf(posted.contentIntent).getSavedIntent();
	}

	@Test
	public void reminderPushOpensTheGridToPlay() {
		// The alert arrives JSON-quoted, and the notification text must show it with the quotes
		// removed.
		Intent open = push("alert", "\"La grille LF7 n°1301 ferme bientôt\"", "type", "rel", "sound", "default",
				"ckey", "lf7", "gkey", "1301", "userid", "2");
		assertEquals("La grille LF7 n°1301 ferme bientôt", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(LF7PronoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1301", open.getStringExtra("key"));
	}

	@Test
	public void prizePushesOpenThePrizesOfTheirContestAndAWorldCupReminderItsScores() {
		// A lot push opens the prizes screen, whose loaded title names the lf15 contest.
		Intent lot = push("alert", "\"Nouveaux lots\"", "type", "lot", "sound", "default", "ckey", "lf15", "gkey", "0", "userid", "2");
		assertEquals(LotsActivity.class.getName(), lot.getComponent().getClassName());
		LotsActivity lots = Robolectric.buildActivity(LotsActivity.class, lot).setup().get();
		assertTrue(waitFor(() -> loaded(lots)));
		assertEquals("Lots à gagner au concours Loto Foot 15", ((TextView) lots.findViewById(R.id.textView18)).getText().toString());

		// With an scocopa key, a reminder opens the prizes screen too, carrying the contest key.
		Intent unknown = push("alert", "\"A vos pronos\"", "type", "rel", "sound", "default", "ckey", "scocopa", "gkey", "12", "userid", "2");
		assertEquals(LotsActivity.class.getName(), unknown.getComponent().getClassName());
		assertEquals("scocopa", unknown.getStringExtra("concoursKey"));

		// With the scocdm key, a reminder opens the SCO prediction screen with both the contest
		// and game keys.
		Intent worldCup = push("alert", "\"A vos pronos\"", "type", "rel", "sound", "default", "ckey", "scocdm", "gkey", "j3", "userid", "2");
		assertEquals(SCOPronostiquerActivity.class.getName(), worldCup.getComponent().getClassName());
		assertEquals("scocdm", worldCup.getStringExtra("concoursKey"));
		assertEquals("j3", worldCup.getStringExtra("key"));
	}

	@Test
	public void urlPushOpensItsLinkWhole() {
		// The url field is JSON-quoted too; the VIEW intent must get it without quotes and with
		// its query string whole.
		Intent open = push("alert", "\"Résultats : LF7 n°1300\"", "type", "url", "sound", "default",
				"url", "\"https://www.example.com/resultats?grille=1300\"");
		assertEquals("Résultats : LF7 n°1300", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://www.example.com/resultats?grille=1300", open.getDataString());
	}
}
