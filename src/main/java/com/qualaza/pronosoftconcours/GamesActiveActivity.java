/*
 * Shows the current user's active games in a list, with their followed, follower and view
 * counters. onCreate starts a background thread that either rebuilds the list from the GamesActive
 * cache or calls loadGames to fetch XML from the server. loadGames refills that cache and the User
 * counters. The thread then posts the counters and a new GamesAdapter to the UI thread. The map
 * and the two key arrays are shared by that thread and the adapter: entry i of both arrays names
 * the game stored under "concours_key-game_key". onResume offers a new-version popup on its own.
 */
package com.qualaza.pronosoftconcours;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.GamesAdapter;
import com.qualaza.pronosoftconcours.data.Preferences;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.SuperGame;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.splunk.mint.Mint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GamesActiveActivity extends SuperActivity {

	private GamesAdapter adapter;
	private Context context;

	private ImageView avatar_view;
	private ListView listView;
	private TextView followed_view, follower_view, views_view, username_label;
	/**
	 * Games keyed as concours key, hyphen, game key, for example "lf7-" followed by the game key;
	 * both the cache path and loadGames build this key the same way.
	 */
	private Map<String, SuperGame> dictionnaire_games = new HashMap<String, SuperGame>();
	/**
	 * Parallel to list_key: index i of both arrays identifies one game in dictionnaire_games. Both
	 * start empty so the adapter never gets null arrays.
	 */
	private String[] concours_keys = new String[0];
	private String[] list_key = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_games_active);
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		findViewById(R.id.textView4).setOnClickListener(suiviListener);
		findViewById(R.id.followed_view).setOnClickListener(suiviListener);
		followed_view = (TextView) findViewById(R.id.followed_view);
		follower_view = (TextView) findViewById(R.id.follower_view);
		views_view = (TextView) findViewById(R.id.views_view);
		username_label = (TextView) findViewById(R.id.username_label);
		avatar_view = (ImageView) findViewById(R.id.avatar_view);
		// Set before initLeftMenu() so the menu is built with this position.
		position_firstmenu = 1;
		initLeftMenu();
		trackView("Jeux en cours", this);
		TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
		title.setText("Jeux en cours");
		context = this;
		listView = (ListView) findViewById(R.id.list_game);
		avatar_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FicheJoueurActivity.class);
				intent.putExtra("concourKey", "all");
				intent.putExtra("type", 0);
				intent.putExtra("userId", User.getUser_id());
				startActivity(intent);
			}
		});
		// The thread posts setAdapter to the UI thread, and that can only run after onCreate
		// returns. The footer below is therefore always attached before the adapter is set.
		launchThreadGames();
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.footer_pub, null, false);
		listView.addFooterView(footerView);

	}

	@Override
	public void onResume() {
		super.onResume();
		context = this;

		// The popup is considered only when the server config carries a non-empty new-version
		// message.
		if (Config.getMessageNewVersion() != null
				&& !Config.getMessageNewVersion().equals("")) {
			// No stored date means the user has never refused, so the popup shows at once.
			if (Preferences.getDateNewVersion(context) == null) {
				// AFFICHE LA POPUP
				showPopupNewVersion(Config.getMessageNewVersion(),
						Config.getUrlNewVersion(), context);
			} else {
				Date now = new Date();

				// 60L*60*24*30*1000 is 2,592,000,000 ms, which is 30 days. The L keeps the product
				// in long, because it is larger than the int maximum of 2,147,483,647.
				if (now.getTime() - Preferences.getDateNewVersion(context)
						.getTime() > (60L * 60 * 24 * 30 * 1000)) { // On affiche la popup
																// que au bout de 30 jours
					// AFFICHE LA POPUP
					showPopupNewVersion(Config.getMessageNewVersion(),
							Config.getUrlNewVersion(), context);
				}
			}

		}

	}

	/**
	 * "Non" stores the current date, which starts the 30-day wait checked in onResume. "Oui" opens
	 * the URL in a browser and stores nothing, so the popup comes back on the next onResume.
	 * context must be an Activity, because both the browser start and the show are cast to it.
	 */
	public void showPopupNewVersion(String messageNewVersion,
			final String urlNewVersion, final Context context) {
		Log.d("SHOW POPUP", "POPUP");
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Une nouvelle version est disponible");
		builder.setMessage(messageNewVersion);

		builder.setNegativeButton("Non",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();// On met à jour dans les
											// préférences : ne pas
											// afficher pendant x
											// jours

						Preferences.setDateNewVersion(context);
					}
				});
		builder.setPositiveButton("Oui",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(urlNewVersion));
						((Activity) context)
								.startActivity(browserIntent);

						dialog.dismiss();
					}
				});

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Showing through runOnUiThread lets this method be called from any thread.
				builder.show();
			}
		});
	}

	public void launchThreadGames() {
		Thread t = new Thread() {
			public void run() {
				// The cache test passes when the load date is at most 15 minutes old. For example,
				// a load 10 minutes ago gives -600,000, which is at least -900,000.
				try {
					// Cache valide pendant 15 minutes
					if (GamesActive.getDateLoad() != null
							&& (GamesActive.getDateLoad().getTime() - new Date().getTime()) >= -(60 * 1000 * 15)) {
						// GamesActive keeps its game keys and concours keys as two lists read at
						// the same index i, so they must stay the same length and order.
						list_key = new String[GamesActive.getGamesKeys().size()];
						concours_keys = new String[GamesActive.getGamesKeys().size()];
						for (int i = 0; i < GamesActive.getGamesKeys().size(); i++) {
							String games_key = GamesActive.getGamesKeys().get(i);
							String concours_key = GamesActive.getConcoursKeys().get(i);
							SuperGame sup = GamesActive.getGamesActive().get(concours_key + "-" + games_key);
							dictionnaire_games.put(concours_key + "-" + games_key, sup);
							list_key[i] = games_key;
							concours_keys[i] = concours_key;
						}
						Log.d("LOADGAMES2", "LOADGAMES2" + " "+ dictionnaire_games.size());
						// A cache that is fresh but empty still triggers a server load.
						if (dictionnaire_games.size() == 0) {
							loadGames();
						}
					}
					else {
						loadGames();
						Log.d("LOADGAMES1", "LOADGAMES1");

					}
					

					// Reached on both paths, and with an empty list when loadGames finds no connection. The
					// User counters shown come from the last loadGames that got an answer.
					runOnUiThread(new Runnable() {
						public void run() {

							followed_view.setText("" + User.getNb_followed_user());
							follower_view.setText("" + User.getNb_followers());
							views_view.setText("" + User.getNb_views());
							username_label.setText(User.getPseudo());
							avatar_view.setBackgroundDrawable(User.getAvatar(getApplicationContext()));
							
							adapter = new GamesAdapter(context, dictionnaire_games, list_key,
									concours_keys);
							listView.setAdapter(adapter);
							// The loader is hidden even when loadGames returned early without
							// data.
							findViewById(R.id.loaderLayout).setVisibility(View.GONE);

						}
					});
				} catch (Exception e) {
					// Exceptions are only printed. The UI runnable is then never posted, so the
					// loader stays visible.
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	public void loadGames() {
		// The date is stamped and the cache cleared before the request. After a failed request the
		// cache is therefore fresh but empty, and a later launchThreadGames reloads because the
		// rebuilt list is empty.
		GamesActive.setDateLoad(new Date());
		GamesActive.clearAll();
		StackOverflowXmlParser parser = new StackOverflowXmlParser();
		String xml = parser.getXmlFromUrl(Config.getServer_url()
				+ "get_current_games.php?user_id="
				+ User.getUser_id());
		// A null answer means no connection. The method shows a toast and returns, leaving the
		// arrays and the User counters as they were.
		if (xml == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}
		Document doc = parser.getDomElement(xml); // getting DOM element
		NodeList nl = doc.getElementsByTagName("game");
		// looping through all game nodes <game>
		int nbOtherGames = 0;
		// The first pass counts games whose concours key is not one of the nine handled keys, so
		// the arrays can be sized exactly. For example, 5 games with 2 unhandled keys give arrays
		// of 3.
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String gameConcoursKey = parser.getValue(e, "concours_key");
			if (!gameConcoursKey.equals("lf7")
					&& !gameConcoursKey.equals("lf15")
					&& !gameConcoursKey.equals("pmu")
					&& !gameConcoursKey.equals("parions")

					&& !gameConcoursKey.equals("challenge")

					&& !gameConcoursKey.equals("scol1")
					&& !gameConcoursKey.equals("scoldc")
					&& !gameConcoursKey.equals("scoeuro")
					&& !gameConcoursKey.equals("scocdm")) {
				nbOtherGames++;
			}
		}
		list_key = new String[nl.getLength()-nbOtherGames];
		concours_keys = new String[nl.getLength()-nbOtherGames];
		int k = 0;
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String gameConcoursKey = parser.getValue(e, "concours_key");
			// The same nine keys as the first pass. k advances only for kept games, so it ends
			// exactly at the array length.
			if (gameConcoursKey.equals("lf7")

					|| gameConcoursKey.equals("lf15")
					|| gameConcoursKey.equals("pmu")
					|| gameConcoursKey.equals("parions")

					|| gameConcoursKey.equals("challenge")

					|| gameConcoursKey.equals("scol1")
					|| gameConcoursKey.equals("scoldc")
					|| gameConcoursKey.equals("scoeuro")
					|| gameConcoursKey.equals("scocdm")) {

				SuperGame super_game = new SuperGame();
				super_game.setConcours_key(parser.getValue(e, "concours_key"));
				super_game.setKey(parser.getValue(e, "game_key"));
				// A non-numeric remaining_time throws NumberFormatException. That ends the load,
				// and launchThreadGames catches it.
				super_game.setRemaining_time(Integer.parseInt(parser.getValue(
						e, "remaining_time")));
				super_game.setDate(parser.getValue(e, "date_fin_valid"));

				// Only the exact value "1" counts as having a prono.
				if (parser.getValue(e, "has_prono").equals("1")) {
					super_game.setHas_prono(true);
				} else {
					super_game.setHas_prono(false);
				}
				super_game.setTitle(parser.getValue(e, "title"));
				dictionnaire_games.put(parser.getValue(e, "concours_key")
						+ "-" + parser.getValue(e, "game_key"), super_game);

				list_key[k] = parser.getValue(e, "game_key");
				concours_keys[k] = parser.getValue(e, "concours_key");
				
				// Stored with the same game key and concours key pair that the cache branch of
				// launchThreadGames reads back.
				GamesActive.addOneGame(parser.getValue(e, "game_key"), super_game, parser.getValue(e, "concours_key"));
				k++;
			}
		}
		// The counters are read from the document's root element, not from a game element.
		User.setNb_followed_user(Integer.parseInt(parser.getValue(
				doc.getDocumentElement(), "nb_followed_users")));
		User.setNb_followers(Integer.parseInt(parser.getValue(
				doc.getDocumentElement(), "nb_followers")));
		User.setNb_views(Integer.parseInt(parser.getValue(
				doc.getDocumentElement(), "nb_views")));
		
		User.setPseudo(parser.getValue(
				doc.getDocumentElement(), "username"));
		
	}

	/**
	 * Attached to both textView4 and followed_view. It opens the player page with type 1 and
	 * concours "lf7", while the avatar click uses type 0 and "all".
	 */
	public View.OnClickListener suiviListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(),
					FicheJoueurActivity.class);
			intent.putExtra("userId", User.getUser_id());
			intent.putExtra("type", 1);
			intent.putExtra("concourKey", "lf7");
			startActivity(intent);
		}
	};

}
