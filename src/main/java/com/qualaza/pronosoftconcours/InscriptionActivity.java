/*
 * Registration screen. Username and email are first checked locally, then confirmed by the server
 * on a background thread. A server reply that is not OK shows its message and disables the button;
 * an OK reply changes nothing. Password rules are checked locally only. isFormValid reads the
 * visibility of the four error labels, so those labels are the validation state that all the
 * watchers share. Submitting sends htmlEncoded XML to register_user.php and shows the server's
 * message with a red or green border.
 */
package com.qualaza.pronosoftconcours;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registration form. Each field is checked while typed; a failed check disables the validate
 * button, and a passed one enables it only when the whole form is valid.
 */
public class InscriptionActivity extends SuperActivity {

	private EditText usernameEdit, mdpEdit, mdpConfEdit, emailEdit;
	/**
	 * Besides showing messages, these labels act as validity flags: GONE means the field passed
	 * its last check.
	 */
	private TextView errorMail, errorUsername, errorMdp, errorMdpConf,
			reponseLabel;
	private Button validateBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inscription);
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		initLeftMenu();
		trackView("Inscriptions", this);
		TextView title = (TextView) getSupportActionBar().getCustomView()
				.findViewById(R.id.title_text);
		title.setText("Inscription");
		usernameEdit = (EditText) findViewById(R.id.usernameEdit);
		emailEdit = (EditText) findViewById(R.id.mailEdit);
		mdpEdit = (EditText) findViewById(R.id.mdpEdit);
		mdpConfEdit = (EditText) findViewById(R.id.mdpConfEdit);
		errorUsername = (TextView) findViewById(R.id.usernameError);
		errorMail = (TextView) findViewById(R.id.errorMail);
		errorMdp = (TextView) findViewById(R.id.errorMdp);
		errorMdpConf = (TextView) findViewById(R.id.errorConfMdp);
		reponseLabel = (TextView) findViewById(R.id.reponseLabel);
		validateBtn = (Button) findViewById(R.id.validateBtn);
		usernameEdit.addTextChangedListener(changeUsername);
		emailEdit.addTextChangedListener(changeMail);
		mdpEdit.addTextChangedListener(changeMdp);
		mdpConfEdit.addTextChangedListener(changeMdpConf);
		validateBtn.setOnClickListener(validate);
	}

	public TextWatcher changeUsername = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Length is measured after trimming. For example, "  abc  " counts 3 and fails, while
			// the regex below tests the untrimmed text.
			if (s.toString().trim().length() < 4
					|| s.toString().trim().length() > 18) {
				errorUsername
						.setText("Le pseudo doit faire entre 4 et 18 lettres. Il peut contenir des lettres ASCII (maj/min), des chiffres et les séparateurs \"espace\" et tiret (-). Tout le reste est interdit !");
				errorUsername.setVisibility(View.VISIBLE);
				validateBtn.setEnabled(false);
			} else {
				// Allows ASCII letters, digits, hyphen and space. "jean-luc 2" matches; "élodie"
				// fails on é.
				String regexPseudo = "[a-zA-Z0-9- ]*";
				if (s.toString().matches(regexPseudo)) {
					errorUsername.setVisibility(View.GONE);
					// The button may be enabled before the server answers. The answer can only
					// disable it again.
					validateBtn.setEnabled(isFormValid());
					final String xml = "<check_username><username>"
							+ s.toString() + "</username></check_username>";
					// A thread is started for each change that passes the local checks.
					Thread t = new Thread() {
						public void run() {
							try {
								String data = HandlePostHttp.sendXml(xml,
										Config.getServer_url()
												+ "check_username.php");
								if (data == null) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
										}
									});
								}
								final StackOverflowXmlParser parser = new StackOverflowXmlParser();
								Document doc = parser.getDomElement(data); // getting
																			// DOM
																			// element
								NodeList nl = doc
										.getElementsByTagName("check_username_response");
								// For each response element, a status other than "OK" puts the
								// server's message in the username error label and disables the
								// button, on the UI thread.
								for (int i = 0; i < nl.getLength(); i++) {
									final Element e = (Element) nl.item(i);
									runOnUiThread(new Runnable() {
										public void run() {
											if (!parser
													.getValue(e, "status")
													.equals("OK")) {
												errorUsername
														.setVisibility(View.VISIBLE);
												errorUsername
														.setText(parser
																.getValue(e,
																		"message"));
												validateBtn.setEnabled(false);
											}
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();
				} else {
					errorUsername.setVisibility(View.VISIBLE);
					errorUsername
							.setText("Le pseudo doit faire entre 4 et 18 lettres. Il peut contenir des lettres ASCII (maj/min), des chiffres et les séparateurs \"espace\" et tiret (-). Tout le reste est interdit !");
					validateBtn.setEnabled(false);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public TextWatcher changeMail = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// When the format check fails, no request is sent.
			if (StringHelper.isEmailValid(s.toString())) {
				errorMail.setVisibility(View.GONE);
				validateBtn.setEnabled(isFormValid());
				// htmlEncode keeps characters such as "<" or "&" as text inside the email element.
				final String xml = "<check_user_email><email>" + TextUtils.htmlEncode(s.toString())
						+ "</email></check_user_email>";
				Thread t = new Thread() {
					public void run() {
						try {
							String data = HandlePostHttp.sendXml(xml,
									Config.getServer_url()
											+ "check_user_email.php");
							if (data == null) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
									}
								});
							}
							final StackOverflowXmlParser parser = new StackOverflowXmlParser();
							Document doc = parser.getDomElement(data); // getting
																		// DOM
																		// element
							NodeList nl = doc
									.getElementsByTagName("check_user_email_response");
							// Same handling as the username reply: only a status other than "OK"
							// acts, by showing the message and disabling the button.
							for (int i = 0; i < nl.getLength(); i++) {
								final Element e = (Element) nl.item(i);
								runOnUiThread(new Runnable() {
									public void run() {
										if (!parser.getValue(e, "status")
												.equals("OK")) {
											errorMail
													.setVisibility(View.VISIBLE);
											errorMail.setText(parser.getValue(
													e, "message"));
											validateBtn.setEnabled(false);
										}
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				t.start();
			} else {
				errorMail.setVisibility(View.VISIBLE);
				errorMail.setText("Email invalide");
				validateBtn.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public TextWatcher changeMdp = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The text of errorMdp is never set here; only its visibility changes.
			Boolean isCorrect = StringHelper.isMdpValid(s.toString());
			if (isCorrect) {
				errorMdp.setVisibility(View.GONE);
				validateBtn.setEnabled(isFormValid());
			} else {
				errorMdp.setVisibility(View.VISIBLE);
				validateBtn.setEnabled(false);
			}
			// Rechecks the confirmation, so editing the first password also updates the mismatch
			// error.
			checkBothPassword();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public TextWatcher changeMdpConf = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// The confirmation field has no rules of its own; it is only compared with the
			// password.
			checkBothPassword();

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Compares the raw text without trimming, so "abc " and "abc" differ and the error shows.
	 */
	public boolean checkBothPassword() {
		// Two empty fields count as equal, but an empty password leaves the form invalid.
		if (mdpEdit.getText().toString()
				.equals(mdpConfEdit.getText().toString())) {
			errorMdpConf.setVisibility(View.GONE);
			validateBtn.setEnabled(isFormValid());
		} else {
			errorMdpConf.setVisibility(View.VISIBLE);
			validateBtn.setEnabled(false);
		}
		return false;
	}

	/** Whether every field is filled and none shows an error. */
	private boolean isFormValid() {
		// The confirmation field needs no length test. checkBothPassword hides its error only when
		// it equals mdpEdit, and mdpEdit must be non-empty.
		return usernameEdit.length() > 0 && emailEdit.length() > 0 && mdpEdit.length() > 0
				&& errorUsername.getVisibility() == View.GONE && errorMail.getVisibility() == View.GONE
				&& errorMdp.getVisibility() == View.GONE && errorMdpConf.getVisibility() == View.GONE;
	}

	/**
	 * Every value is htmlEncoded. For example, "a<b" becomes "a&lt;b" and stays text inside its
	 * element.
	 */
	public String createXml() {
		return "<register_user>" + "<username>" + TextUtils.htmlEncode(usernameEdit.getText().toString())
				+ "</username>" + "<email>" + TextUtils.htmlEncode(emailEdit.getText().toString()) + "</email>"
				+ "<password>" + TextUtils.htmlEncode(mdpEdit.getText().toString()) + "</password>"
				+ "</register_user>";
	}

	public View.OnClickListener validate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Disabling the button and showing the loader at once stops a second tap from sending
			// another request while this one runs.
			validateBtn.setEnabled(false);
			findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
			Thread t = new Thread() {
				public void run() {
					try {
						String xml = createXml();

						String data = HandlePostHttp.sendXml(xml,
								Config.getServer_url() + "register_user.php");
						// With no answer, the loader is hidden and the button re-enabled so the
						// user can retry.
						if (data == null) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
									findViewById(R.id.loaderLayout).setVisibility(View.GONE);
									validateBtn.setEnabled(true);
								}
							});
							return;
						}
						final StackOverflowXmlParser parser = new StackOverflowXmlParser();
						Document doc = parser.getDomElement(data); // getting
																	// DOM
																	// element
						NodeList nl = doc
								.getElementsByTagName("register_user_response");
						// After a reply, success or not, the button stays disabled; editing a
						// field runs a watcher that can enable it again.
						for (int i = 0; i < nl.getLength(); i++) {
							final Element e = (Element) nl.item(i);
							runOnUiThread(new Runnable() {
								public void run() {
									findViewById(R.id.loaderLayout).setVisibility(View.GONE);
									// A status other than "OK" shows the server message in red
									// with a red border. "OK" shows the message plus the
									// activation notice, in black with a green border.
									if (!parser.getValue(e, "status").equals(
											"OK")) {
										reponseLabel.setTextColor(getResources()
												.getColor(R.color.red));
										
											reponseLabel
													.setBackgroundResource(R.drawable.red_border);
										
										reponseLabel.setText(parser.getValue(e,
												"message"));
									} else {
										
										reponseLabel.setTextColor(Color.BLACK);										
										reponseLabel
												.setText(
														parser.getValue(e, "message")+"\nVotre compte a été créé. Cependant, vous devez activer votre compte. Une clé d’activation a été envoyée sur l’adresse de courrier électronique que vous avez saisie. Veuillez consulter votre messagerie pour plus d’informations.");
										
										reponseLabel
												.setBackgroundResource(R.drawable.green_border);
									}
									reponseLabel.setVisibility(View.VISIBLE);
									findViewById(R.id.loaderLayout).setVisibility(View.GONE);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	};

}
