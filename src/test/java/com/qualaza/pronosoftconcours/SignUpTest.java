/*
 * Drives the sign-up and forgotten-password screens under Robolectric against the local contest
 * server that StandInTest starts for the class. Fields are filled with type(), and the app's
 * threads are given time to answer through idle() and waitFor(). Each test builds its own activity
 * and checks three things: the live field checks, the enabled state of the button, and what the
 * server stores or answers. The server's data lasts for the whole class, so names already stored,
 * such as Zidane77, are taken, and each test that signs up uses a name of its own.
 */
package com.qualaza.pronosoftconcours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import contestserver.ContestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing up and the forgotten password, against the contest-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends StandInTest {

	@Test
	public void signUpWithTheLiveChecksCreatesTheAccount() {
		InscriptionActivity a = Robolectric.buildActivity(InscriptionActivity.class).setup().get();
		type(a, R.id.usernameEdit, "Nouveau-42");
		type(a, R.id.mailEdit, "nouveau42@example.org");
		type(a, R.id.mdpEdit, "Secret42");
		type(a, R.id.mdpConfEdit, "Secret42");
		// The pseudo and email availability checks answer on the app's threads, so the looper runs
		// for about a second before the labels and the button are read; read earlier, they would
		// show the state before those answers.
		idle();
		for (int id : new int[] {R.id.usernameError, R.id.errorMail, R.id.errorMdp, R.id.errorConfMdp})
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		View validate = a.findViewById(R.id.validateBtn);
		assertTrue(validate.isEnabled());
		validate.performClick();
		TextView answer = a.findViewById(R.id.reponseLabel);
		// The sign-up request also runs off the main thread, so the answer label is polled rather
		// than read right after the click.
		assertTrue(waitFor(() -> answer.getVisibility() == View.VISIBLE));
		assertTrue(answer.getText().toString().startsWith("Inscription enregistrée.\nVotre compte a été créé."));
		// Finds the new account by scanning every stored account for the name; if none matches,
		// account stays null and the next line fails with a NullPointerException instead of an
		// assertion message.
		ContestServer.Account account = null;
		for (ContestServer.Account each : server.accounts.values())
			if (each.name.equals("Nouveau-42"))
				account = each;
		assertEquals("nouveau42@example.org", account.email);
		assertEquals("Secret42", account.password);
	}

	@Test
	public void signUpRefusesBadPseudoTakenNameOrEmailWeakPasswordAndWrongConfirmation() {
		InscriptionActivity a = Robolectric.buildActivity(InscriptionActivity.class).setup().get();
		View validate = a.findViewById(R.id.validateBtn);
		assertFalse(validate.isEnabled());
		TextView pseudoError = a.findViewById(R.id.usernameError), mailError = a.findViewById(R.id.errorMail);
		// These two fail at once, with no waitFor: "abc" has 3 characters, and "abc_def!" has 8
		// but contains characters the pseudo rule refuses, yet both get the same message.
		for (String pseudo : new String[] {"abc", "abc_def!"}) {
			type(a, R.id.usernameEdit, pseudo);
			assertEquals(pseudo, View.VISIBLE, pseudoError.getVisibility());
			assertTrue(pseudoError.getText().toString().startsWith("Le pseudo doit faire entre 4 et 18 lettres."));
			assertFalse(validate.isEnabled());
		}
		// This differs from the stored Zidane77 only in case, yet it is reported as taken, and
		// only after the server answers.
		type(a, R.id.usernameEdit, "zidane77");
		assertTrue(waitFor(() -> "Ce pseudo est déjà utilisé".equals(pseudoError.getText().toString())));
		assertEquals(View.VISIBLE, pseudoError.getVisibility());
		assertFalse(validate.isEnabled());

		// A domain with no dot is refused locally and at once; the next address differs from a
		// stored one only in case and is refused by the server.
		type(a, R.id.mailEdit, "zidane77@example");
		assertEquals("Email invalide", mailError.getText().toString());
		assertFalse(validate.isEnabled());
		type(a, R.id.mailEdit, "Zidane77@example.org");
		assertTrue(waitFor(() -> "Cette adresse e-mail est déjà utilisée".equals(mailError.getText().toString())));
		assertEquals(View.VISIBLE, mailError.getVisibility());
		assertFalse(validate.isEnabled());

		// An all-lowercase password is refused; the same word with a capital is accepted.
		type(a, R.id.mdpEdit, "secret42");
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorMdp).getVisibility());
		assertFalse(validate.isEnabled());
		type(a, R.id.mdpEdit, "Secret42");
		assertEquals(View.GONE, a.findViewById(R.id.errorMdp).getVisibility());
		type(a, R.id.mdpConfEdit, "Secret24");
		assertEquals(View.VISIBLE, a.findViewById(R.id.errorConfMdp).getVisibility());
		assertFalse(validate.isEnabled());
	}

	@Test
	public void validateWaitsForTheWholeFormAndComesBackWhenTheServerIsOutOfReach() {
		InscriptionActivity a = Robolectric.buildActivity(InscriptionActivity.class).setup().get();
		View validate = a.findViewById(R.id.validateBtn);
		// The button stays disabled while any field fails, first the 3-character pseudo and then
		// the passwords with no capital; it is enabled only once all four fields pass.
		type(a, R.id.usernameEdit, "abc");
		type(a, R.id.mailEdit, "nouveau43@example.org");
		idle();
		assertFalse(validate.isEnabled());
		type(a, R.id.usernameEdit, "Nouveau43");
		type(a, R.id.mdpEdit, "secret43");
		type(a, R.id.mdpConfEdit, "secret43");
		idle();
		assertFalse(validate.isEnabled());
		type(a, R.id.mdpEdit, "Secret43");
		type(a, R.id.mdpConfEdit, "Secret43");
		idle();
		assertTrue(validate.isEnabled());

		// The connection is cut only after the form is valid, so only the submit fails;
		// StandInTest's @After restores the server URL.
		offline();
		validate.performClick();
		assertTrue(waitFor(() -> "Pas de connexion".equals(ShadowToast.getTextOfLatestToast())));
		// After the failure the loader is hidden and validate is usable again, so the user can
		// retry.
		assertTrue(loaded(a));
		assertTrue(validate.isEnabled());
	}

	@Test
	public void forgottenPasswordChecksTheEmailAndShowsTheResetAnswer() {
		// Send stays disabled until the email is well formed, whatever the pseudo.
		PasswordForgetActivity a = Robolectric.buildActivity(PasswordForgetActivity.class).setup().get();
		View send = a.findViewById(R.id.sendBtn);
		TextView error = a.findViewById(R.id.errorLabel), sent = a.findViewById(R.id.reponseLabel);
		assertFalse(send.isEnabled());
		type(a, R.id.pseudoEditText, "Zidane77");
		type(a, R.id.emailEditText, "zidane77@example");
		assertFalse(send.isEnabled());

		// A well-formed address of another member gets the server's mismatch message, and the form
		// stays usable for another try.
		type(a, R.id.emailEditText, "panthere@example.org");
		assertTrue(send.isEnabled());
		send.performClick();
		assertTrue(waitFor(() -> error.getVisibility() == View.VISIBLE));
		assertEquals("L'email et le pseudo ne correspondent pas", error.getText().toString());
		assertEquals(View.GONE, sent.getVisibility());
		assertTrue(send.isEnabled());

		// With the matching pair, the answer shows, the error hides and send is disabled, which
		// blocks a second reset request.
		type(a, R.id.emailEditText, "zidane77@example.org");
		send.performClick();
		assertTrue(waitFor(() -> sent.getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, error.getVisibility());
		assertFalse(send.isEnabled());
	}
}
