/*
 * Runs the login screen. It can fill in the fields from stored preferences, sends the credentials
 * as XML to the server's login.php on a worker thread, and reacts to the reply. The shared
 * preferences keep "username", "password" and "autologin"; connect() writes them and onCreate
 * reads them. On success, the session values go into the static User setters, the UI thread shows
 * a green status, and it opens a screen chosen from concoursKey and isConcours. On failure it
 * shows the server's message in red.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.splunk.mint.Mint;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity extends SuperActivity {
	/**
	 * Written by connect() before the worker thread starts and read by that thread; if building
	 * the request throws, it keeps whatever value it had before.
	 */
	private String xml = null;
	private Button button_connexion, button_mdp_forget, button_inscription;
	private EditText edittext_login, edittext_password;
	/**
	 * Comes from the launching intent; null means a successful login opens GamesActiveActivity.
	 */
	private String concoursKey;
	private CheckBox auto_connect;
	private TextView labelError;
	Context context;
	SharedPreferences settings;
	/**
	 * Defaults to true when the intent has no extra; false routes a successful login to
	 * FicheJoueurActivity.
	 */
	private Boolean isConcours = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		
		context = this;
		
		edittext_login = (EditText) findViewById(R.id.usernameEdit);
		edittext_password = (EditText) findViewById(R.id.edittext_password);

		button_connexion = (Button) findViewById(R.id.button_connexion);
		button_inscription = (Button) findViewById(R.id.button_inscription);
		button_mdp_forget = (Button) findViewById(R.id.button_mdp_forget);
		auto_connect = (CheckBox) findViewById(R.id.checkBox_infos);
		labelError = (TextView) findViewById(R.id.errorLabel);

		position_firstmenu = 0;
		initLeftMenu();

		trackView("Login", this);
		
		//set titre de l'activity
		TextView textView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
		textView.setText("Connexion");
		
		//recuperation intent
		concoursKey = getIntent().getStringExtra("concoursKey");
		isConcours = getIntent().getBooleanExtra("isConcours", true);
		
		//recuperation username/password dans preferences
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Prefilling needs all three stored values: a non-empty username, a non-empty password and
		// autologin set to true. Blank strings saved by connect() therefore stop this branch from
		// running.
		if(settings != null && !settings.getString("username", "").isEmpty() && !settings.getString("password", "").isEmpty() && settings.getBoolean("autologin", false)){
			auto_connect.setChecked(true);
			edittext_login.setText(settings.getString("username", ""));
			edittext_password.setText(settings.getString("password", ""));
			
			// Automatic login happens only when a contest key was passed in; otherwise the fields
			// are just prefilled. Unlike the button path, this path does not make the loader
			// overlay visible first.
			if(concoursKey != null && !concoursKey.isEmpty())
				connect();
		}

		button_mdp_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, PasswordForgetActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout touchInterceptor = (RelativeLayout) findViewById(R.id.background);
		// On ACTION_DOWN it clears focus from whichever field holds it and hides the soft
		// keyboard, so a tap on the background dismisses typing.
		touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (edittext_login.isFocused()) {
						edittext_login.clearFocus();
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					else if (edittext_password.isFocused()) {
						edittext_password.clearFocus();
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}

				// Returning false leaves the touch unconsumed, so the background's other touch
				// handling still receives it.
				return false;
			}
		});
		
		button_connexion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The loader stays up until handleXmlResponse hides it on a null reply, a success
				// or a failure.
				findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
				connect();
			}
		});
		
		auto_connect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unchecking the box clears every entry in the default preferences, not only the
				// three login keys.
				if(!auto_connect.isChecked()){
					settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editSettings = settings.edit();
					editSettings.clear();
					editSettings.apply();
				}
			}
		});
		
		//listener intent page SignUp
		button_inscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, InscriptionActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Builds the login XML, starts the network thread, and then saves or blanks the credentials
	 * according to the checkbox. Saving happens right after the thread starts, before the server
	 * has answered.
	 */
	public void connect() {
		try {
			// This branch runs only when autologin is set and both fields equal the stored values.
			// It therefore produces the same strings as the else branch.
			if(settings.getBoolean("autologin", false) && settings.getString("username", "").equals(edittext_login.getText().toString()) && settings.getString("password", "").equals(edittext_password.getText().toString()))
			{ 
				xml = HandlePostHttp.createLoginXml(settings.getString("username", ""), settings.getString("password", ""));
			} else {
				xml = HandlePostHttp.createLoginXml(edittext_login.getText().toString(), edittext_password.getText().toString());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Keeps the HTTP call off the UI thread, so handleXmlResponse runs on this worker thread
		// and must post its UI work through runOnUiThread.
		Thread t = new Thread() {
            public void run() {
            	try {
            		handleXmlResponse(HandlePostHttp.sendXml(xml, Config.getServer_url() + "login.php"));
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
		};
		
		// When xml is null, no request is sent.
		if(xml != null)
			t.start();
		
		if(auto_connect.isChecked()) {
			settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editSettings = settings.edit();
			editSettings.putString("username", edittext_login.getText().toString());
			editSettings.putString("password", edittext_password.getText().toString());
			editSettings.putBoolean("autologin", true);
			editSettings.apply();
		} else {
			settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editSettings = settings.edit();
			editSettings.putString("username", "");
			editSettings.putString("password", "");
			editSettings.apply();
		}
		
	}
	
	/**
	 * Runs on the worker thread. A null reply means no connection: a toast appears and the loader
	 * is hidden. Otherwise each login_response element is handled on its own, with status
	 * LOGIN_SUCCESS as the only success value.
	 */
	public void handleXmlResponse(String xmlResponse) {
		
		if(xmlResponse == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
					findViewById(R.id.loaderLayout).setVisibility(View.GONE);
				}
			});
			return;
		} 
		
		final StackOverflowXmlParser xmlParser = new StackOverflowXmlParser();
		Document doc = xmlParser.getDomElement(xmlResponse);
		NodeList nl = doc.getElementsByTagName("login_response");
		for (int i = 0; i < nl.getLength(); i++) {
			final Element e = (Element) nl.item(i);
			if (xmlParser.getValue(e, "status").equals("LOGIN_SUCCESS")) {
				//enregistrement infos user
				User.setSession_id(xmlParser.getValue(e, "session_id"));
				User.setPseudo(xmlParser.getValue(e, "username"));
				User.setUser_id(xmlParser.getValue(e, "user_id"));
				
				//get infos user
				HandlePostHttp.getUserinfos();
				
				runOnUiThread(new Runnable() {
					public void run() {
						getDeviceToken();
						updateLeftMenu();
						findViewById(R.id.loaderLayout).setVisibility(View.GONE);
						
						labelError.setVisibility(View.VISIBLE);
						labelError.setTextColor(getResources().getColor(R.color.font_green));
						labelError.setBackgroundResource(R.drawable.green_border);
						labelError.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
						labelError.setText("Connexion réussie");	
						
						// The toast shows the server's own message text from the same response
						// element.
						Toast.makeText(getApplicationContext(), xmlParser.getValue(e, "message"), Toast.LENGTH_SHORT).show();
						
						// With no key it opens the games list. With isConcours true, "pmu", "lf7"
						// and "lf15" open their own screens. The "sco…" keys share
						// SCOPronostiquerActivity and pass their key along; for example "scoldc"
						// opens it with concoursKey "scoldc". "challenge" and "parions" share
						// PSGamesPronostiquer, and "settings" opens SettingsActivity with the user
						// id.
						Intent intent = null;
						if(concoursKey == null){
							intent = new Intent(getApplicationContext(), GamesActiveActivity.class);
						} else {
							if(isConcours) {
								if(concoursKey.equals("pmu"))
									intent = new Intent(getApplicationContext(), PMUPronostiquerActivity.class);
								else if(concoursKey.equals("lf7"))
									intent = new Intent(getApplicationContext(), LF7PronoActivity.class);
								else if(concoursKey.equals("lf15"))
									intent = new Intent(getApplicationContext(), LF15PronoActivity.class);
								else if(concoursKey.equals("scol1")) {
									intent = new Intent(getApplicationContext(), SCOPronostiquerActivity.class);
									intent.putExtra("concoursKey", "scol1");
								}
								else if(concoursKey.equals("scocdm")) {
									intent = new Intent(getApplicationContext(), SCOPronostiquerActivity.class);
									intent.putExtra("concoursKey", "scocdm");
								}
								else if(concoursKey.equals("scoldc")) {
									intent = new Intent(getApplicationContext(), SCOPronostiquerActivity.class);
									intent.putExtra("concoursKey", "scoldc");
								}
								else if(concoursKey.equals("scoeuro")) {
									intent = new Intent(getApplicationContext(), SCOPronostiquerActivity.class);
									intent.putExtra("concoursKey", "scoeuro");
								} else if (concoursKey.equals("challenge")){
				        			intent = new Intent(getApplicationContext(), PSGamesPronostiquer.class);
				        			intent.putExtra("concoursKey", "challenge");
				        		} else if(concoursKey.equals("parions")) {
				        			intent = new Intent(getApplicationContext(), PSGamesPronostiquer.class);
				        			intent.putExtra("concoursKey", "parions");
				        		} else if(concoursKey.equals("settings")) {
				        			intent = new Intent(context, SettingsActivity.class);
				        			intent.putExtra("userId", User.getUser_id());
				        		}
							} else {
								// When isConcours is false, the player-sheet screen opens with
								// type 0 and the logged-in user's id.
								intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
								Log.d("JSONFUCK","111111");
								intent.putExtra("concourKey", concoursKey);
								intent.putExtra("type", 0);
								intent.putExtra("userId", User.getUser_id());
							}
						}
						startActivity(intent);
					}
				});
			
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.loaderLayout).setVisibility(View.GONE);
						
						labelError.setVisibility(View.VISIBLE);
						labelError.setTextColor(getResources().getColor(R.color.red));
						labelError.setBackgroundResource(R.drawable.red_border);
						labelError.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
						// Concatenating with "" means a null message would display as the text
						// "null".
						labelError.setText(""+xmlParser.getValue(e, "message"));	
					}
				});
			}
		}
	}
}
