/*
 * Checks the routing done by RootActivity and the LoginActivity form against the local contest
 * server. With no remembered login, the start screen opens the login screen; with one, it logs in
 * by itself and opens the games list, and it routes again each time it resumes. A remembered login
 * is the username, password and autologin keys in the default SharedPreferences, written by
 * remember() and read through prefs(). Opened screens are read through started() and next(), so
 * each test consumes the intents it expects. The offline tests switch Config's URL and rely on
 * StandInTest's @After to restore it.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start screen and the login screen, against the contest-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends StandInTest {

	@Test
	public void startLogsInWithTheRememberedLoginOnceOrOpensTheLoginScreenAndChecksAgainOnBack() {
		// setup() runs create, start and resume, and the routing may go through the app's threads,
		// so started() waits for the intent.
		ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		// Exactly one screen is opened per routing.
		assertNull(next());
		// The routing runs again on resume, not only on create.
		root.pause().resume(); // Back from the login screen
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

		// User is static and shared by the tests, so its pseudo is cleared first; the asserts
		// below then prove the auto-login set it.
		User.setPseudo(null);
		remember("Zidane77", "secret77");
		// Counted before and after, so a doubled login.php call would show as +2.
		int sessions = server.sessions.size();
		root = Robolectric.buildActivity(RootActivity.class).setup();
		assertEquals(GamesActiveActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("Zidane77", User.getPseudo());
		assertEquals("2", User.getUser_id());
		assertTrue(waitFor(() -> "Connexion réussie".equals(ShadowToast.getTextOfLatestToast())));
		// After the toast, one more second of running must start no further screen.
		idle();
		assertNull(next());
		assertEquals(sessions + 1, server.sessions.size()); // login.php sent once
		root.pause().resume(); // Back from the games list
		assertEquals(GamesActiveActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void logInRemembersOrForgetsTheLoginAndLinksToSignUpAndForgottenPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.usernameEdit, "Zidane77");
		type(login, R.id.edittext_password, "secret77");
		// Ticking the box before connecting makes the successful login write all three keys;
		// ticking it again below removes all three.
		login.findViewById(R.id.checkBox_infos).performClick();
		login.findViewById(R.id.button_connexion).performClick();
		assertEquals(GamesActiveActivity.class.getName(), started().getComponent().getClassName());
		// The error label also carries the success message.
		assertEquals("Connexion réussie", ((TextView) login.findViewById(R.id.errorLabel)).getText().toString());
		assertEquals("Bienvenue Zidane77", ShadowToast.getTextOfLatestToast());
		assertEquals("Zidane77", prefs().getString("username", ""));
		assertEquals("secret77", prefs().getString("password", ""));
		assertTrue(prefs().getBoolean("autologin", false));

		login.findViewById(R.id.checkBox_infos).performClick();
		assertFalse(prefs().contains("username") || prefs().contains("password") || prefs().contains("autologin"));

		// These buttons open their screens directly, so next() is read without waiting.
		login.findViewById(R.id.button_inscription).performClick();
		assertEquals(InscriptionActivity.class.getName(), next().getComponent().getClassName());
		login.findViewById(R.id.button_mdp_forget).performClick();
		assertEquals(PasswordForgetActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void failedLoginShowsTheServersMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.usernameEdit, "Zidane77");
		type(login, R.id.edittext_password, "wrong77");
		login.findViewById(R.id.button_connexion).performClick();
		TextView label = login.findViewById(R.id.errorLabel);
		assertTrue(waitFor(() -> label.getVisibility() == View.VISIBLE));
		assertEquals("Pseudo ou mot de passe incorrect", label.getText().toString());
		// A refused login opens no screen.
		assertNull(next());

		// With a wrong remembered password, the start screen falls back to the login screen and
		// shows the server's refusal as a toast.
		remember("Zidane77", "wrong77");
		Robolectric.buildActivity(RootActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(waitFor(() -> "Pseudo ou mot de passe incorrect".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void serverOutOfReachGivesPasDeConnexion() {
		offline();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.usernameEdit, "Zidane77");
		type(login, R.id.edittext_password, "secret77");
		login.findViewById(R.id.button_connexion).performClick();
		// Every step shows the same message, so the running toast count tells each step's toast
		// apart: 1 for login, 2 for the live pseudo check, 3 and 4 for the two reset sends.
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 1));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		assertTrue(loaded(login));

		InscriptionActivity signUp = Robolectric.buildActivity(InscriptionActivity.class).setup().get();
		// Typing the pseudo alone is enough to reach the server through the live check.
		type(signUp, R.id.usernameEdit, "Nouveau42");
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 2));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());

		PasswordForgetActivity reset = Robolectric.buildActivity(PasswordForgetActivity.class).setup().get();
		type(reset, R.id.pseudoEditText, "Zidane77");
		type(reset, R.id.emailEditText, "zidane77@example.org");
		reset.findViewById(R.id.sendBtn).performClick();
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 3));
		assertEquals("Pas de connexion", ShadowToast.getTextOfLatestToast());
		assertTrue(loaded(reset));
		assertTrue(reset.findViewById(R.id.sendBtn).isEnabled());

		// The server answers with an empty error page (no such endpoint): the form comes back too.
		Config.setServer_url(server.url() + "missing.php?");
		// Endpoint names are appended to the configured URL, so the trailing ? turns the endpoint
		// name into a query string and the request goes to missing.php.
		reset.findViewById(R.id.sendBtn).performClick();
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() == 4));
		assertTrue(loaded(reset));
		assertTrue(reset.findViewById(R.id.sendBtn).isEnabled());
	}

	@Test
	public void reLoginOutOfReachReportsFailureAndOpensTheLoginScreen() throws Exception {
		offline();
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The login request is sent directly rather than through the form, so that both answer
		// handlers can be fed the same failed answer.
		String answer = HandlePostHttp.sendXml(HandlePostHttp.createLoginXml("Zidane77", "secret77"), Config.getServer_url() + "login.php");
		assertFalse(HandlePostHttp.handleXmlResponse(answer, screen));
		assertFalse(HandlePostHttp.handleXmlResponse2(answer, screen));
		idle();
		assertEquals("Pas de connexion internet", ShadowToast.getTextOfLatestToast());
		// Handling the failure opens the login screen, and the toast says so.
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	/**
	 * The application's default preferences, the same store the login screen writes, as the test
	 * above shows.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void remember(String username, String password) {
		// commit() writes synchronously, so the RootActivity built next reads the remembered
		// login.
		prefs().edit().putString("username", username).putString("password", password).putBoolean("autologin", true).commit();
	}
}
