/*
 * Base activity for the app's screens. It handles push registration, the left navigation drawer,
 * the user's avatar and a leave-without-saving prompt. onCreate stores the application context and
 * default preferences; getDeviceToken and sendRegistrationIdToBackend read them later, so onCreate
 * must run first. getDeviceToken picks one of three paths from the stored registration id and its
 * age: register, resend to the server, or unregister and register again. Network work runs on an
 * AsyncTask or a plain Thread. initLeftMenu must run before updateLeftMenu, selectItem or
 * onOptionsItemSelected, because it binds the views those use. A positive nbrPronosNonValider
 * makes opening the drawer or pressing back ask for confirmation first.
 */
package com.qualaza.pronosoftconcours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.qualaza.pronosoftconcours.adapters.LeftMenuAdapter;
import com.qualaza.pronosoftconcours.banners.BannerManager;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.objects.XmlFicheJoueur;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.QualazaTracker;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SuperActivity extends AppCompatActivity{

	/**
	 * Count of predictions not yet validated. When it is above zero, onDrawerOpened and
	 * onBackPressed show a confirmation dialog; the two leave listeners set it back to zero.
	 */
	protected int nbrPronosNonValider = 0;
	public final static String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Static, so one value is shared by every instance of this class and its subclasses. It stays
	 * null until initDeviceUniqueId runs, and sendRegistrationIdToBackend appends the uid
	 * parameter only when it is not null.
	 */
	private static String deviceUniqueId = null;
	protected LeftMenuAdapter adapter;
	/**
	 * Labels of the first-level drawer items, loaded from R.array.first_level in initLeftMenu.
	 * updateLeftMenu overwrites entry 0 with the login label or the user's pseudo.
	 */
	protected String[] leftmenu_firstitem;
	/**
	 * Sub-level labels shared by every contest. What a row opens depends on position_firstmenu,
	 * not on the label.
	 */
	protected String[] leftmenu_subitem;
	protected Button button_deco;
	/**
	 * First-level position whose submenu is open. selectItem writes it, and subMenu_clickListener
	 * reads it to choose the contest key and target screens.
	 */
	protected int position_firstmenu;

	/**
	 * Reads ANDROID_ID only on the first call. Later calls return the cached static value, even if
	 * they pass a different context.
	 */
	public static String initDeviceUniqueId(Context context) {
		if (deviceUniqueId == null) {
			deviceUniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return deviceUniqueId;
	}

	/**
	 * Returns this package's versionCode. A NameNotFoundException is rethrown as an unchecked
	 * RuntimeException, so callers need no try block.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Same lookup as getAppVersion, but returns the versionName string that is sent as the version
	 * query parameter.
	 */
	private static String getAppVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The startup display is gated by time since Config's recorded startup time. The window is
		// 4*60*60*1000 = 14,400,000 ms.
		long now = new Date().getTime();
		// Example: a resume 5 h after the recorded time gives 18,000,000 > 14,400,000, so the time
		// is reset and the startup banner shown. A resume after 2 h gives 7,200,000, so nothing
		// happens. The < 1000 test also fires within a second of the recorded time, or when that
		// time lies in the future and the difference is negative.
		if (now - Config.getStartupTime() > 4*60*60*1000 || now - Config.getStartupTime() < 1000) {
			Config.setStartupTime(now);
			BannerManager.getInstance().displayStartup(this);
		}
		// Runs on every resume, unlike the gated startup display above.
		BannerManager.getInstance().setCurrentActivity(this, BannerManager.BannerType.TURF);

		// Rechecked on each resume. An unrecoverable result finishes the activity from inside
		// onResume.
		checkPlayServices();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored as fields because the background threads and the AsyncTask used later read
		// context and settings rather than the activity.
		context = getApplicationContext();
		settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		nbrPronosNonValider = 0;
	}


	/**
	 * GCM state shared between getDeviceToken, registerInBackground and
	 * sendRegistrationIdToBackend. regid is what the backend URL carries, so it must be set before
	 * that call.
	 */
	GoogleCloudMessaging gcm;
	Context context;
	SharedPreferences prefs;
	String regid;

	/**
	 * Requires onCreate to have run, since it reads the context field. It first caches the device
	 * id so a later backend call can include uid.
	 */
	public void getDeviceToken() {

		initDeviceUniqueId(context);

		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);
			Log.d("DEVICE TOKEN",""+regid);
			// Date of the last successful registration, as saved by DateHelper.setRegistrationDate
			// inside registerInBackground.
			Date registration_date = DateHelper.getRegistrationDate(context);

			Date now = new Date();
			// Order matters. Anything older than a month is also older than three days, so the
			// month test must come first or it would never be reached. An id at most three days
			// old falls through every branch and nothing is done.
			if (regid.isEmpty()) {
				registerInBackground();
			}
			else if (now.getTime() - registration_date.getTime() > ONE_MONTH) {
				User.setDevice_token(regid);
				sendRegistrationIdToBackend();
			}
			else if (now.getTime() - registration_date.getTime() > THREE_DAYS) {
				try {
					DateHelper.unsetRegistrationDate(context);
					gcm.unregister();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				registerInBackground();
			}

		} else {
			Log.i("GCMDemo", "No valid Google Play Services APK found.");
		}

		// ANDROID_ID is read again here only for logging. The backend call uses the cached static
		// value.
		String android_id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		Log.d("DECIVEID",""+android_id);
	}

	/**
	 * Returns true only on ConnectionResult.SUCCESS. A recoverable error shows the Play Services
	 * dialog with request code 9000 and returns false. Any other error finishes the activity and
	 * also returns false.
	 */
	private boolean checkPlayServices() {

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("TTO", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the stored id, or "" when none is stored or the app's versionCode changed since it
	 * was saved. getDeviceToken treats "" as a signal to register again.
	 */
	private String getRegistrationId(Context context) {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("GCMDemo", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("GCMDemo", "App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {

		// getRegistrationId and storeRegistrationId must use this same file, named after this
		// class. The device_id written and read back by sendRegistrationIdToBackend is in the
		// default preferences instead.
		return getSharedPreferences(SuperActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}


	/**
	 * Sender id passed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCMDemo";
	AtomicInteger msgId = new AtomicInteger();


	/**
	 * Three days: 1000*60*60*24*3 = 259,200,000 ms.
	 */
	private long THREE_DAYS = 1000*60*60*24*3;
	/**
	 * The cast to long comes before the multiplication. 1000*60*60*24*30 = 2,592,000,000 is above
	 * Integer.MAX_VALUE (2,147,483,647), while THREE_DAYS (259,200,000) fits in an int.
	 */
	private long ONE_MONTH = ((long) 1000*60*60*24*30);


	/**
	 * Registers with GCM off the main thread. The steps are: register, save the registration date,
	 * publish the token to User, notify the backend, then persist the id together with the current
	 * versionCode.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// regid must be assigned before sendRegistrationIdToBackend, because that
					// method's thread reads the field when it builds the URL.
					regid = gcm.register(SENDER_ID);

					DateHelper.setRegistrationDate(context);
					msg = "Device registered, registration ID=" + regid;
					Log.d("REGID", "" + regid);
					User.setDevice_token(regid);


					sendRegistrationIdToBackend();

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				} catch (IOException ex) {
					// Nothing has been stored yet, so the next getDeviceToken again sees an empty
					// id and retries the registration.
					msg = "Error :" + ex.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	/**
	 * Starts a thread that sends the token, user id and app version to register_device.php. It
	 * reads the settings field set in onCreate. Every exception, including a missing XML element,
	 * is caught and printed inside the thread.
	 */
	public void sendRegistrationIdToBackend() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					StackOverflowXmlParser parser = new StackOverflowXmlParser();

					// Server-assigned device id from an earlier call. Once stored, each later
					// registration sends it back as deviceid.
					String currentDeviceId = settings.getString("device_id", "");

					// The version parameter carries versionName, because getAppVersionName returns
					// versionName. deviceid is appended only when an id is stored, and uid only
					// when initDeviceUniqueId has already run.
					String baseString = Config.getServer_url() + "register_device.php?devicetoken=" + regid + "&user_id=" + User.getUser_id() + "&devicetype=android&mode=prod&version=" + getAppVersionName(context);

					if (!currentDeviceId.isEmpty()) {
						baseString += "&deviceid=" + currentDeviceId;
					}

					if (deviceUniqueId != null) {
						baseString += "&uid=" + deviceUniqueId;
					}

					String xml = parser.getXmlFromUrl(baseString); // getting XML
					Document doc = parser.getDomElement(xml); // getting DOM element

					// Only the first device element is read. Its id goes to User and to the
					// default preferences.
					NodeList nl = doc.getElementsByTagName("device");

					Element e = (Element) nl.item(0);
					String id = parser.getValue(e, "id");

					User.setDevice_id(id);

					// Saved before the newversion block is parsed, so a reply without that block
					// still keeps the device id.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("device_id", id);
					editor.apply();

					// The first newversion element supplies the update message and URL, which are
					// stored in Config.
					nl = doc.getElementsByTagName("newversion");


					e = (Element) nl.item(0);
					Config.setMessageNewVersion(parser.getValue(e, "message"));
					Config.setUrlNewVersion(parser.getValue(e, "url"));


				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		t.start();
	}

	/**
	 * Saves the id with the current versionCode in the preferences file from getGCMPreferences,
	 * which is the pairing getRegistrationId checks. commit writes synchronously, which is
	 * acceptable because the only caller here runs in doInBackground.
	 */
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("GCMDemo", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Forwards screenName to the QualazaTracker singleton with this activity as the context.
	 */
	public void trackView(String screenName, Activity activity) {
		QualazaTracker.getInstance().trackScreenName(this, screenName);
	}


	/**
	 * Binds the drawer views from the current content layout, so the subclass must have set a
	 * layout with these ids. It then installs the custom action bar, loads the menu arrays and
	 * wires the click handlers.
	 */
	public void initLeftMenu() {

		leftmenu_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftmenu_list = (ListView) findViewById(R.id.left_menu);
		sub_leftmenu_list = (ListView) findViewById(R.id.left_sub_menu);
		menu_layout = (RelativeLayout) findViewById(R.id.menu_layout);
		arrow_submenu = (ImageView) findViewById(R.id.arrow_submenu);
		button_deco = (Button) findViewById(R.id.button_deco);

		//Customisation de l'actionbar
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);


		LayoutInflater mInflater = LayoutInflater.from(this);

		// The custom action bar view replaces the home icon and title hidden just above. Its
		// imageView1 acts as the menu button.
		View mCustomView = mInflater.inflate(R.layout.action_bar_layout, null);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);


		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);

		//bouton pour menu
		View img = mCustomView.findViewById(R.id.imageView1);
		// Toggles the left drawer by its current state, so one button both opens and closes it.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (leftmenu_layout.isDrawerOpen(Gravity.LEFT))
					leftmenu_layout.closeDrawer(Gravity.LEFT);
				else {
					leftmenu_layout.openDrawer(Gravity.LEFT);
				}
			}
		});


		//initialisation du menu
		leftmenu_firstitem = getResources().getStringArray(R.array.first_level);

		// Appends one false flag per first-level item. The list must have at least as many entries
		// as items, because selectItem calls set(position, true). Each call to initLeftMenu
		// appends another full set.
		for(int i=0; i<leftmenu_firstitem.length; i++)
			subArrowBool.add(false);

		leftmenu_subitem = getResources().getStringArray(R.array.sub_level);


		// Called once the arrays and flags exist, since its UI runnable passes both to
		// LeftMenuAdapter.
		this.updateLeftMenu();


		// Drawer toggle. It is also the handler onOptionsItemSelected defers to, so that method
		// needs initLeftMenu to have run first.
		menuToggle = new ActionBarDrawerToggle(this, leftmenu_layout, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				// On close, every visible row except the first is reset to the dark blue
				// background, and the submenu is hidden and the panel shrunk back.
				super.onDrawerClosed(view);
				//Coloration des items du menu
				for (int i = 1; i < leftmenu_list.getChildCount(); i++) {

					leftmenu_list.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.background_dark_blue));
				}

				closeSubMenu();

			}

			// When predictions are unvalidated, opening the drawer asks for confirmation. "Rester"
			// closes the drawer again through stayOnPageListener. "Quitter" only resets the
			// counter, so the drawer stays open.
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				if (nbrPronosNonValider > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setTitle("Confirmation");
					builder.setMessage("Vous avez un prono non validé. Êtes-vous sûr de vouloir quitte sans valider ?");
					builder.setNegativeButton("Rester", stayOnPageListener);
					builder.setPositiveButton("Quitter", leavePageListener);
					builder.show();
				}
			}
		};
		// The toggle is also the drawer listener, so the overridden open and close callbacks above
		// run on drawer events.
		leftmenu_layout.setDrawerListener(menuToggle);


		// First-level clicks go to selectItem with a 500 ms submenu slide.
		leftmenu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position, 500);
			}
		});


		sub_leftmenu_list.setOnItemClickListener(subMenu_clickListener);


		// Logs out. The local user is reset and the menu refreshed right away. The server logout
		// runs on a thread, and the login screen is started afterwards on the UI thread.
		button_deco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured before decoUser, so the logout request uses the session and user id
				// that were active at click time.
				final String userId = User.getUser_id(), sessionId = User.getSession_id();
				User.decoUser();
				updateLeftMenu();

				Thread t = new Thread() {
					@Override
					public void run() {
						try {
							// Id "1" is the logged-out user throughout this class, so no server
							// logout is sent for it.
							if (!userId.equals("1")) {
								HandlePostHttp.sendHttp(Config.getServer_url() + "logout.php?sid=" + sessionId + "&user_id=" + userId);
							}
							// Puts User into the same logged-out state ("1", empty session and
							// pseudo, avatar version 0) that updateLeftMenu and selectItem test
							// for.
							User.setSession_id("");
							User.setPseudo("");
							User.setUser_id("1");
							User.setVersion_avatar(0);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Cached game data and player sheets are cleared on the UI thread before
						// LoginActivity is started, so the next user does not see them.
						runOnUiThread(new Runnable() {
							public void run() {
								// Stuff that updates the UI
								GamesActive.setDateLoad(null);
								XmlFicheJoueur.removeAll();
								Toast.makeText(getApplicationContext(), "Vous êtes bien déconnecté", Toast.LENGTH_SHORT).show();

								Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
								startActivity(intent);
							}
						});
					}
				};
				t.start();
			}


		});
	}

	/**
	 * "Quitter" from the drawer prompt. It clears the counter so no further prompt appears, and
	 * stays on the current screen.
	 */
	public DialogInterface.OnClickListener leavePageListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			nbrPronosNonValider = 0;
			dialog.dismiss();

		}
	};


	/**
	 * "Quitter" from the back prompt. With the counter at zero, the onBackPressed call skips the
	 * dialog and performs the normal back action.
	 */
	public DialogInterface.OnClickListener leavePageListenerWithBack = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			nbrPronosNonValider = 0;
			onBackPressed();


		}
	};


	/**
	 * Shared by getAvatar and getAvatarFollowed. It holds the last drawable either one downloaded,
	 * and is what both return after a download attempt.
	 */
	Drawable avatar=null;

	public void showDialog() {

	}


	/**
	 * Fetches the avatar on a worker thread, because getAvatar may use the network. It then
	 * rebuilds the drawer adapter on the UI thread. The adapter image is the placeholder for a
	 * logged-out user ("1" or ""), the default avatar when User has none, or User's avatar.
	 */
	public void updateLeftMenu() {

		Thread t = new Thread() {
			@Override
			public void run() {
				//On lance le téléchargement de l'avatar
				try {
					// The fetch result is not used directly. getAvatar may store the drawable in
					// User, and the UI runnable reads it back from there.
					getAvatar(User.getUser_id());
				} catch (Exception e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					public void run() {
						if (User.getUser_id().equals("1") || User.getUser_id().equals(""))
							adapter = new LeftMenuAdapter(getApplicationContext(), leftmenu_firstitem, getResources().getDrawable(R.drawable.avatar), subArrowBool);
						else {

							if (User.getAvatar(getApplicationContext()) == null)
								adapter = new LeftMenuAdapter(getApplicationContext(), leftmenu_firstitem, getResources().getDrawable(R.drawable.default_avatar_75x75), subArrowBool);
							else
								adapter = new LeftMenuAdapter(getApplicationContext(), leftmenu_firstitem, User.getAvatar(getApplicationContext()), subArrowBool);
						}
						leftmenu_list.setAdapter(adapter);

						// Entry 0 shows "Se connecter" when there is no pseudo (null, "" or "1"),
						// otherwise the pseudo. It is written after setAdapter and followed by
						// notifyDataSetChanged so the list redraws.
						if (User.getPseudo() == null || User.getPseudo().equals("") || User.getPseudo().equals("1"))
							leftmenu_firstitem[0] = "Se connecter";
						else
							leftmenu_firstitem[0] = User.getPseudo();

						adapter.notifyDataSetChanged();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Returns a drawable for user_id. It asks the server for the avatar URL and version only when
	 * the current user's version is unknown (0 or -1) or user_id is someone else. It then
	 * downloads and saves the image unless User already has one for that id and version.
	 */
	public Drawable getAvatar(String user_id) {
		String avatar_url = "";
		int version_avatar = User.getVersion_avatar();


		if (version_avatar == 0 || version_avatar == -1 || !user_id.equals(User.getUser_id())) {
			StackOverflowXmlParser parser = new StackOverflowXmlParser();
			String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_user_avatar.php?user_id=" + user_id); // getting XML
			Document doc = parser.getDomElement(xml); // getting DOM element

			NodeList nl = doc.getElementsByTagName("avatar");

			// With several avatar elements, the last one wins for both URL and version. The
			// version is recorded in User only for the current user.
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				avatar_url = parser.getValue(e, "url");
				version_avatar = Integer.parseInt(parser.getValue(e, "version"));
				if (user_id.equals(User.getUser_id())) {
					User.setVersion_avatar(version_avatar);
				}
			}
		}


		// A hit returns the stored drawable without any network access. A miss downloads from
		// avatar_url.
		if (User.getAvatar(getApplicationContext(), user_id, version_avatar) == null) {
			try {

				InputStream inputStream = (InputStream) new URL(avatar_url).getContent();
				avatar = Drawable.createFromStream(inputStream, "src name");

				Bitmap bitmapAvatar = ((BitmapDrawable) avatar).getBitmap();
				ContextWrapper cw = new ContextWrapper(getApplicationContext());
				File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
				// The name combines user id and version, so user 42 at version 3 is written as
				// avatar_42_3.jpg in the private imageDir. A new version therefore gets a new
				// file.
				File mypath = new File(directory, "avatar_" + user_id + "_" + version_avatar + ".jpg");
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(mypath);
					// Use the compress method on the BitMap object to write image to the OutputStream
					bitmapAvatar.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Only the current user's own image is kept as User's avatar.
				if (user_id.equals(User.getUser_id()) && User.getAvatar(getApplicationContext(), User.getUser_id(), version_avatar) == null) {
					// Only the current user's image is kept in User, and only when User still has
					// none for this version.
					User.setAvatar(avatar);
				}

			} catch (Exception e) {
			}

			// Download and decode failures are silently caught, so the returned field may be null
			// or a drawable left over from an earlier call.
			return avatar;
		} else {
			return User.getAvatar(getApplicationContext(), user_id, version_avatar);
		}
	}

	/**
	 * Same download-and-cache path as getAvatar, but the URL and version come from the avatar
	 * NodeList the caller passes in, so no server lookup is made.
	 */
	public Drawable getAvatarFollowed(String user_id, NodeList nl) {
		String avatar_url = "";
		// If nl is empty, the version stays at the current user's version and the URL stays "".
		int version_avatar = User.getVersion_avatar();
		StackOverflowXmlParser parser = new StackOverflowXmlParser();

		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			avatar_url = parser.getValue(e, "url");
			version_avatar = Integer.parseInt(parser.getValue(e, "version"));

		}

		// Cache check keyed by user_id and version, the same as in getAvatar.
		if (User.getAvatar(getApplicationContext(), user_id, version_avatar) == null) {
			try {
				InputStream inputStream = (InputStream) new URL(avatar_url).getContent();
				avatar = Drawable.createFromStream(inputStream, "src name");

				Bitmap bitmapAvatar = ((BitmapDrawable) avatar).getBitmap();
				ContextWrapper cw = new ContextWrapper(getApplicationContext());
				File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
				File mypath = new File(directory, "avatar_" + user_id + "_" + version_avatar + ".jpg");
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(mypath);
					// Use the compress method on the BitMap object to write image to the OutputStream
					bitmapAvatar.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (user_id.equals(User.getUser_id()) && User.getAvatar(getApplicationContext(), User.getUser_id(), version_avatar) == null) {
					User.setAvatar(avatar);
				}

			} catch (Exception e) {
			}

			return avatar;
		} else {

			return User.getAvatar(getApplicationContext(), user_id, version_avatar);
		}

	}



	/**
	 * Handles a first-level drawer click. Positions 0, 1 and 10 start an activity. Every other
	 * position opens the shared submenu for that contest and records it in position_firstmenu.
	 */
	private void selectItem(int position, int duration) {


		//Coloration des items du menu
		for (int i = 1; i < leftmenu_list.getChildCount(); i++) {

			// Starts at index 1, so the first visible row (the profile row) keeps its own
			// background.
			leftmenu_list.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.background_dark_blue));
		}

		Intent intent = null;

		// Position 0 is the profile row. A user without a pseudo goes to login; otherwise the
		// player sheet opens for all contests ("all") with the user's id.
		if (position == 0) {
			if (User.getPseudo() == null || User.getPseudo().equals("") || User.getPseudo().equals("1")) {
				intent = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent);

			} else {
				intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
				intent.putExtra("concourKey", "all");
				intent.putExtra("type", 0);
				intent.putExtra("userId", User.getUser_id());
				startActivity(intent);
			}
		} else if (position == 1) {
			intent = new Intent(getApplicationContext(), GamesActiveActivity.class);
			startActivity(intent);
		} else if (position == 10) {
			if (User.getUser_id().equals("1")) {
				intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.putExtra("concoursKey", "settings");
				startActivity(intent);
			} else {
				Intent in = new Intent(context, SettingsActivity.class);
				in.putExtra("userId", User.getUser_id());
				startActivity(in);
			}
		} else {


			// Exactly one flag is true after this loop, which marks the selected item's arrow in
			// the adapter.
			for (int i = 0; i < subArrowBool.size(); i++) {
				subArrowBool.set(i, false);
			}
			// position must be below subArrowBool.size(), which initLeftMenu sets to the
			// first-level item count.
			subArrowBool.set(position, true);
			adapter.notifyDataSetChanged();


			int textViewResourceId = R.layout.element_left_submenu; //this "layout id" is your custom TextView
			ArrayAdapter subMenuAdapter = new ArrayAdapter<>(SuperActivity.this, textViewResourceId, leftmenu_subitem);
			sub_leftmenu_list.setAdapter(subMenuAdapter);
			leftmenu_list.getParent().requestLayout();

			ViewGroup.LayoutParams params = menu_layout.getLayoutParams();
			// The panel is widened to 400 dp to make room for the submenu. closeSubMenu narrows it
			// back to 200 dp.
			params.width = (int) HandlePxToDp.pxFromDp(getApplicationContext(), 400);
			menu_layout.requestLayout();

			// Set before the slide, so a submenu click always sees the contest that opened it.
			position_firstmenu = position;
			translateSubMenu(duration);


		}

	}


	/**
	 * Maps a submenu row to a screen for the contest in position_firstmenu (2 to 9). Rows 0 to 6
	 * are: predict, player sheet, distribution, results, ranking, stats, prizes. Predicting and
	 * the player sheet require login; for user "1" they open LoginActivity with the contest key
	 * instead.
	 */
	private AdapterView.OnItemClickListener subMenu_clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent intent = null;


			switch (position_firstmenu) {

				case 2: //LF7
					Log.w("Qualaza Concours", "LF7");
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "lf7");
						} else
							intent = new Intent(getApplicationContext(), LF7PronoActivity.class);
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "lf7");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							// FicheJoueurActivity receives the contest under "concourKey", while
							// the other screens and LoginActivity use "concoursKey".
							intent.putExtra("concourKey", "lf7");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartLFActivity.class);
						intent.putExtra("concoursKey", "lf7");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "lf7");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "lf7");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "lf7");

					} else if (position == 6) { //Lots

						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "lf7");

					}
					break;
				case 3: //LF15
					Log.w("Qualaza Concours", "LF15");
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "lf15");
						} else
							intent = new Intent(getApplicationContext(), LF15PronoActivity.class);
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "lf15");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							intent.putExtra("concourKey", "lf15");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartLFActivity.class);
						intent.putExtra("concoursKey", "lf15");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "lf15");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "lf15");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "lf15");

					} else if (position == 6) { //Lots
						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "lf15");

					}
					break;
				// Both Parions Sport and Le Challenge predict through PSGamesPronostiquer, told
				// apart only by the key.
				case 4: //Parions Sport
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "parions");
						} else {
							intent = new Intent(getApplicationContext(), PSGamesPronostiquer.class);
							intent.putExtra("concoursKey", "parions");
						}
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "parions");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							intent.putExtra("concourKey", "parions");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartLFActivity.class);
						intent.putExtra("concoursKey", "parions");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "parions");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "parions");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "parions");

					} else if (position == 6) { //Lots
						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "parions");

					}
					break;
				case 5: //Le Challenge
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "challenge");
						} else {
							intent = new Intent(getApplicationContext(), PSGamesPronostiquer.class);
							intent.putExtra("concoursKey", "challenge");
						}
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "challenge");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							intent.putExtra("concourKey", "challenge");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartLFActivity.class);
						intent.putExtra("concoursKey", "challenge");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "challenge");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "challenge");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "challenge");

					} else if (position == 6) { //Lots
						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "challenge");

					}
					break;
				case 6: //LIGUE 1
					Log.w("Qualaza Concours", "Ligue 1");
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "scol1");
						} else {
							// The three score contests (scol1, scoldc, scoeuro) share
							// SCOPronostiquerActivity and differ only in the key.
							intent = new Intent(getApplicationContext(), SCOPronostiquerActivity.class);
							intent.putExtra("concoursKey", "scol1");
						}
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "scol1");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							intent.putExtra("concourKey", "scol1");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartLFActivity.class);
						intent.putExtra("concoursKey", "scol1");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "scol1");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "scol1");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "scol1");

					} else if (position == 6) { //Lots
						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "scol1");
					}
					break;
				case 7: //LDC
					Log.w("Qualaza Concours", "Champions");
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "scoldc");
						} else {
							intent = new Intent(getApplicationContext(), SCOPronostiquerActivity.class);
							intent.putExtra("concoursKey", "scoldc");
						}
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "scoldc");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							intent.putExtra("concourKey", "scoldc");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartLFActivity.class);
						intent.putExtra("concoursKey", "scoldc");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "scoldc");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "scoldc");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "scoldc");

					} else if (position == 6) { //Lots
						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "scoldc");
					}
					break;
				case 8: //EURO
					Log.w("Qualaza Concours", "Euro");
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "scoeuro");
						} else {
							intent = new Intent(getApplicationContext(), SCOPronostiquerActivity.class);
							intent.putExtra("concoursKey", "scoeuro");
						}
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "scoeuro");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							intent.putExtra("concourKey", "scoeuro");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartLFActivity.class);
						intent.putExtra("concoursKey", "scoeuro");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "scoeuro");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "scoeuro");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "scoeuro");

					} else if (position == 6) { //Lots
						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "scoeuro");
					}
					break;
				// PMU differs from the other contests in two ways: the logged-in predict screen
				// gets no key extra, and distribution uses RepartPMUActivity instead of
				// RepartLFActivity.
				case 9: //PMU
					Log.w("Qualaza Concours", "PMU");
					if (position == 0) { //Pronostiquer
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "pmu");
						} else {
							intent = new Intent(getApplicationContext(), PMUPronostiquerActivity.class);
						}
					} else if (position == 1) { //Fiche joueur
						if (User.getUser_id().equals("1")) {
							intent = new Intent(getApplicationContext(), LoginActivity.class);
							intent.putExtra("concoursKey", "pmu");
							intent.putExtra("isConcours", false);
						} else {
							intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
							intent.putExtra("concourKey", "pmu");
							intent.putExtra("type", 0);
							intent.putExtra("userId", User.getUser_id());
						}
					} else if (position == 2) { //Répartition
						intent = new Intent(getApplicationContext(), RepartPMUActivity.class);
						intent.putExtra("concoursKey", "pmu");

					} else if (position == 3) { //Résultats
						intent = new Intent(getApplicationContext(), PronosActivity.class);
						intent.putExtra("concoursKey", "pmu");

					} else if (position == 4) { //Classement
						intent = new Intent(getApplicationContext(), ClassementActivity.class);
						intent.putExtra("concoursKey", "pmu");

					} else if (position == 5) { //Stats
						intent = new Intent(getApplicationContext(), StatsActivity.class);
						intent.putExtra("concoursKey", "pmu");

					} else if (position == 6) { //Lots
						intent = new Intent(getApplicationContext(), LotsActivity.class);
						intent.putExtra("concoursKey", "pmu");
					}
					break;
			}
			// Runs after the switch whatever the branch, so intent keeps whichever target the
			// matching case assigned.
			startActivity(intent);
		}

	};

	/**
	 * Makes the submenu visible and animates it to x = 200 dp, next to the 200 dp first-level
	 * column, over duration ms.
	 */
	public void translateSubMenu(int duration) {

		sub_leftmenu_list.setVisibility(View.VISIBLE);
		sub_leftmenu_list.animate()
				.x((int) HandlePxToDp.pxFromDp(getApplicationContext(), 200))
				.setDuration(duration);
	}


	/**
	 * Reverses selectItem's layout: hides the submenu, moves it to x = -100 dp with no animation,
	 * hides the arrow if the layout has one, and narrows the panel to 200 dp.
	 */
	public void closeSubMenu() {
		sub_leftmenu_list.setVisibility(View.GONE);
		sub_leftmenu_list.animate()
				.x(-((int) HandlePxToDp.pxFromDp(getApplicationContext(), 100)))
				.setDuration(0);

		if (arrow_submenu != null)
			arrow_submenu.setVisibility(View.GONE);

		ViewGroup.LayoutParams params = menu_layout.getLayoutParams();
		params.width = (int) HandlePxToDp.pxFromDp(getApplicationContext(), 200);
		menu_layout.requestLayout();
	}


	private Dictionary<Integer, Integer> listViewItemHeights = new Hashtable<Integer, Integer>();

	/**
	 * With unvalidated predictions, back shows a confirmation instead of leaving. "Quitter" resets
	 * the counter and calls back again, which then reaches the normal back action.
	 */
	@Override
	public void onBackPressed() {
		if (nbrPronosNonValider > 0) {
			if (nbrPronosNonValider > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Confirmation");
				builder.setMessage("Vous avez un prono non validé. Êtes vous sur de vouloir quittez sans valider ?");
				builder.setNegativeButton("Rester", stayOnPageListener);
				builder.setPositiveButton("Quitter", leavePageListenerWithBack);
				builder.show();
			}
		} else {
			super.onBackPressed();
		}

	}


	/**
	 * "Rester" from either prompt. It closes the drawer and submenu and leaves the counter
	 * unchanged, so the next drawer open or back press prompts again.
	 */
	public DialogInterface.OnClickListener stayOnPageListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			leftmenu_layout.closeDrawer(Gravity.LEFT);
			closeSubMenu();
			dialog.dismiss();
		}
	};

	/**
	 * menuToggle is created in initLeftMenu, so this handler needs that method to have run.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (menuToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * One arrow flag per first-level item, passed to each LeftMenuAdapter that updateLeftMenu
	 * creates and updated in place by selectItem.
	 */
	private ArrayList<Boolean> subArrowBool = new ArrayList<Boolean>();

	private ListView leftmenu_list;
	private ListView sub_leftmenu_list;
	private DrawerLayout leftmenu_layout;
	private ActionBarDrawerToggle menuToggle;
	private RelativeLayout menu_layout;
	private ImageView arrow_submenu;

	/**
	 * Default shared preferences, assigned in onCreate. They hold the server device_id that
	 * sendRegistrationIdToBackend reads and writes.
	 */
	SharedPreferences settings;

}
