/*
 * Shows other users' predictions for one contest, named by the "concoursKey" extra, loading them
 * from the server as XML ten at a time. loadPronos runs on a background thread and builds its
 * request from the page offset nbr_grille, the sort key, the selected game and an optional
 * followed user. It then parses users and predictions and hands the view work to runOnUiThread.
 * Predictions are drawn either as grids stacked in scrollLayout at computed top margins (LF, PMU
 * and score contests) or as one adapter list (parions, challenge). Each grid takes the next entry
 * of users through currentRow. clearGrilles resets this shared state before a new game or sort is
 * loaded, while the more button appends the next page.
 */
package com.qualaza.pronosoftconcours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.PronosPSAdapter;
import com.qualaza.pronosoftconcours.adapters.ScoresGamesFinisAdapter;
import com.qualaza.pronosoftconcours.objects.LFCheckBox;
import com.qualaza.pronosoftconcours.objects.LFGame;
import com.qualaza.pronosoftconcours.objects.PMUButton;
import com.qualaza.pronosoftconcours.objects.PMUGame;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.objects.ScoreGames;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.objects.Users;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandleLFGames;
import com.qualaza.pronosoftconcours.util.HandlePMUGames;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.HandleXml;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PronosActivity extends SuperActivity implements AdapterView.OnItemSelectedListener {

	private Context context;
	private TextView titleLabel;
	private TextView rankLabel;
	private TextView nbrPtsLabel;
	private TextView errorLabel;
	private TextView arrivalLabel;
	private RelativeLayout bg_layout;
	private ListView scoresGamesListView;
	/**
	 * Screen density in dots per inch: metrics.density times DENSITY_DEFAULT (160). A density of
	 * 3.0 gives 480.
	 */
	private int densityDpi;
	private Spinner spinner;
	private Spinner spinner2;
	/**
	 * Position of the chosen sort in keysSortList and titlesSortList, which are kept as parallel
	 * lists.
	 */
	private int indexSort;
	/**
	 * Position of the game on display in keysGamesList and titlesGamesList. It is sent as game_key
	 * and is bounded by the arrow buttons.
	 */
	private int indexGame;
	private ArrayList<String> titlesGamesList = new ArrayList<String>();
	private ArrayList<String> titlesSortList = new ArrayList<String>();
	private ArrayList<String> keysSortList = new ArrayList<String>();
	private ArrayList<String> keysGamesList = new ArrayList<String>();
	/**
	 * One entry per loaded prediction, in response order. It is indexed by currentRow while grids
	 * are built and by the avatar tag on click.
	 */
	private ArrayList<Users> users = new ArrayList<Users>();
	/**
	 * Number of predictions already shown. It is sent as the start offset of the next page and
	 * compared with nbrPronos to hide the more button.
	 */
	private int nbr_grille = 0;
	private int nbr_matchs = 0;
	/**
	 * Index into users of the next user to draw. Each grid builder reads it and then increments
	 * it.
	 */
	private int currentRow = 0;
	/**
	 * LF limits set from the contest key in onCreate and passed to the parser. Other contests
	 * leave them at zero.
	 */
	private int nbr_max_double = 0;
	private int nbr_max_triple = 0;
	/**
	 * Display height in pixels. Divided by densityDpi it gives a whole-inch figure that picks the
	 * spacing factor in addGrilleLF.
	 */
	private int height;
	/**
	 * While true, onItemSelected ignores spinner callbacks until one comes from spinner2. This
	 * keeps selections made by the code itself from starting a load.
	 */
	private Boolean isFirstLoad = true;
	private String concourKey;
	/**
	 * LF games keyed by game key. addGrilleLF and HandleLFGames read each game by its key after it
	 * is put here.
	 */
	private Map<String, LFGame> dictionnaire_grille = new HashMap<String, LFGame>();
	private ArrayList<View> list_view = new ArrayList<View>();
	private ArrayList<LFCheckBox> list_check_box = new ArrayList<LFCheckBox>();
	private ArrayList<ArrayList<LFCheckBox>> list_grille = new ArrayList<ArrayList<LFCheckBox>>();
	private ArrayList<LFGame> lfGames = new ArrayList<LFGame>();
	private ImageView imageSpinner;
	private ImageView imageSpinner2;
	private String gameKeySort;
	private String gameKey;
	private Map<String, PMUGame> dictionnaire_grille_pmu = new HashMap<String, PMUGame>();
	private RelativeLayout scrollLayout;
	private ArrayList<View> list_view_pmu = new ArrayList<View>();
	private ArrayList<PMUGame> pmuGames = new ArrayList<PMUGame>();
	private ArrayList<ArrayList<PMUButton>> list_grille_pmu = new ArrayList<ArrayList<PMUButton>>();
	private ArrayList<PMUButton> list_button = new ArrayList<PMUButton>();
	private ArrayList<Integer> list_result = new ArrayList<Integer>();
	private ArrayList<ScoreGames> scoresGames = new ArrayList<ScoreGames>();
	private ArrayList<PronosPS> pronosPS = new ArrayList<PronosPS>();
	private ArrayList<View> list_viewScore = new ArrayList<View>();
	private Button moreBtn;
	/**
	 * Total number of predictions the server reports for the current query, read from nb_pronos.
	 */
	private int nbrPronos;
	private RelativeLayout rankLayout;
	private ListView pronosListView;
	private ImageView selectLeft;
	private ImageView selectRight;
	private RelativeLayout loaderView;
	/**
	 * True while a follow click means "follow". It is recomputed from the followed list when the
	 * server answers.
	 */
	private Boolean addSuivi;
	private String userId;
	/**
	 * Request body and endpoint base name, set by the follow click and read by its worker thread.
	 * An empty url means no request is sent.
	 */
	private String xml;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pronos);
		Mint.initAndStartSession(PronosActivity.this, "YOUR_MINT_API_KEY");
		initLeftMenu();
		// TITLE TEXT
	    TextView titleText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
	    titleText.setText("Pronostics");

		// This extra is required: every concourKey.equals call below throws if it is absent.
		concourKey = getIntent().getStringExtra("concoursKey");
		
		trackView(concourKey+" Pronostics",this);
		
		if(getIntent().getStringExtra("userId") != null)
			userId = getIntent().getStringExtra("userId");


		context = this;
		imageSpinner = (ImageView)findViewById(R.id.imageSpinner);
		imageSpinner2 = (ImageView)findViewById(R.id.imageSpinner2);
		spinner = (Spinner)findViewById(R.id.spinnerstate);
		spinner2 = (Spinner)findViewById(R.id.spinnerstate2);

		moreBtn = (Button)findViewById(R.id.moreBtn);
		scrollLayout = (RelativeLayout)findViewById(R.id.background);
		arrivalLabel = (TextView)findViewById(R.id.arrivalLabel);
		selectLeft = (ImageView)findViewById(R.id.selectLeft);
		selectRight = (ImageView)findViewById(R.id.selectRight);
		pronosListView = (ListView)findViewById(R.id.pronosListView);

		// The contest key fixes the LF shape. lf7 has 7 matches, at most 3 doubles and no triples.
		// lf15 has 15 matches, 3 doubles and 3 triples. For PMU only the arrival label is shown.
		if(concourKey.equals("pmu")) {
			arrivalLabel.setVisibility(View.VISIBLE);
		} else if (concourKey.equals("lf7")) {
			nbr_matchs = 7;
			nbr_max_double = 3;
			nbr_max_triple = 0;
		} else if (concourKey.equals("lf15")) {
			nbr_matchs = 15;
			nbr_max_double = 3;
			nbr_max_triple = 3;
		}
		
		moreBtn.setOnClickListener(showMore);		

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Example: density 2.0 gives 320, so a 1280-pixel display counts as 4 in addGrilleLF.
		densityDpi = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);

		Display display = getWindowManager().getDefaultDisplay();
		height = display.getHeight();

		spinner.setOnItemSelectedListener(this);
		// The arrow image opens the spinner next to it, so a tap on either one shows the same
		// dropdown.
		imageSpinner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				spinner.performClick();
			}
		});

		spinner2.setOnItemSelectedListener(this);
		imageSpinner2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				spinner2.performClick();
			}
		});

		// Steps back one game and reloads. At index 0 nothing happens.
		selectLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(indexGame > 0) {
					indexGame = indexGame - 1;
					reloadPronos();
				}
			}
		});

		// Steps forward one game. The guard stops at the last key, and nothing happens while the
		// list is still empty.
		selectRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(indexGame < keysGamesList.size() - 1) {
					indexGame = indexGame + 1;
					reloadPronos();
				}
			}
		});

		// The first load runs off the main thread because loadPronos does network I/O. The spinner
		// adapters are built afterwards on the UI thread from the lists that loadPronos filled.
		Thread thread = new Thread() {

			public void run() {
				try {
					loadPronos();

					PronosActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getApplicationContext(), R.layout.sort_spinner_item, titlesSortList);
							spinner.setAdapter(adapterSpinner);

							ArrayAdapter<String> adapterSpinner2 = new ArrayAdapter<String>(getApplicationContext(), R.layout.sort_spinner_item, titlesGamesList);
							spinner2.setAdapter(adapterSpinner2);
							// Selects the game that loadPronos matched to the server's current
							// game key.
							spinner2.setSelection(indexGame);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();	
	}
	
	/**
	 * Reloads the page for a new indexGame. The arrows stay disabled until the load finishes, so
	 * two loads cannot run over the same lists at once.
	 */
	public void reloadPronos() {
		selectLeft.setEnabled(false);
		selectRight.setEnabled(false);
		clearGrilles();
		findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
		// Emptying the sort lists makes loadPronos rebuild them from the response for the new
		// game.
		keysSortList.clear();
		titlesSortList.clear();

		// The spinner2 selection that loadPronos posts would otherwise reach onItemSelected and
		// clear and load a second time.
		isFirstLoad = true;
		Thread thread = new Thread() {

			public void run() {
				try {
					loadPronos();
					
					PronosActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							selectLeft.setEnabled(true);
							selectRight.setEnabled(true);
						}
					});
				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();	

	}
	
	/**
	 * Appends the next page without clearing, so nbr_grille serves as the offset. The button stays
	 * disabled until the grids of that page are drawn.
	 */
	public View.OnClickListener showMore = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			moreBtn.setEnabled(false);
			findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
			
			Thread thread = new Thread() {
				
				public void run() {
					try {
						loadPronos();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();	
		}
	};

	/**
	 * Runs on a worker thread. It fetches one page and fills the game and sort lists the first
	 * time. It appends the users, parses predictions for the contest type, fetches game details,
	 * and posts the drawing to the UI thread. Fields are written here, so calls must not overlap.
	 */
	public void loadPronos() {
		StackOverflowXmlParser parser = new StackOverflowXmlParser();
		// Example: after twenty grids are shown, the request asks for start=20 and limit=10.
		String url = Config.getServer_url() + "get_game_users_prono.php?concours_key=" + concourKey + "&start="+nbr_grille+"&limit=10&list";
		
		if(gameKeySort != null && !gameKeySort.equals(""))
			url = url + "&sort=" + gameKeySort;
		
		// The first request has no game_key and lets the server choose. That game is then read
		// back from the response.
		if (keysGamesList.size() > 0) {
			url = url + "&game_key=" + keysGamesList.get(indexGame);
		}
		
		if (userId != null && !userId.equals(""))
			url = url + "&followed_user_id=" + userId;

		Log.d("URL",""+url);

		// A null body is treated as no connection. The UI is restored and the method returns
		// before any list is touched.
		String xml = parser.getXmlFromUrl(url);
		if(xml == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
					moreBtn.setEnabled(true);
					findViewById(R.id.loaderLayout).setVisibility(View.GONE);
					spinner2.setSelection(indexGame);
				}
			});
			return;
		}
		
		Document doc = parser.getDomElement(xml);
		nbrPronos = Integer.parseInt(doc.getElementsByTagName("nb_pronos").item(0).getTextContent());
		
		// getElementsByTagName searches the whole document, so this picks the last game element in
		// document order.
		Element gameE = (Element) doc.getElementsByTagName("game").item(doc.getElementsByTagName("game").getLength()-1);
		gameKey = parser.getValue(gameE, "game_key");

		// The game list is built only once. indexGame is set to the position of the game whose key
		// matches gameKey.
		if (keysGamesList.size() == 0) {

			NodeList gameList_nl = doc.getElementsByTagName("game_list");

			for (int i = 0; i < gameList_nl.getLength(); i++) {
				Element e = (Element) gameList_nl.item(i);
				NodeList game_nl = e.getElementsByTagName("game");

				for (int j = 0; j < game_nl.getLength(); j++) {
					Element e2 = (Element) game_nl.item(j);

					if(parser.getValue(e2, "game_key").equals(gameKey))
							indexGame = j;
					
					titlesGamesList.add(parser.getValue(e2, "title"));
					keysGamesList.add(parser.getValue(e2, "game_key"));
				}
			}
		}
		PronosActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				spinner2.setSelection(indexGame);			
			}
		});
		
		// The sort list is rebuilt only when empty. A sort change keeps it, and a game change
		// clears it first.
		if(keysSortList.size() == 0) {
			NodeList gameList_nl = doc.getElementsByTagName("sort_list");

			for (int i = 0; i < gameList_nl.getLength(); i++) {
				Element e = (Element) gameList_nl.item(i);
				NodeList game_nl = e.getElementsByTagName("sort");


				for (int j = 0; j < game_nl.getLength(); j++) {
					Element e2 = (Element) game_nl.item(j);
					titlesSortList.add(parser.getValue(e2, "name"));
					keysSortList.add(parser.getValue(e2, "key"));
				}
			}
		}
		
		// Users are appended in response order, one per user_prono. They must be in place before
		// the grids of this page take them through currentRow.
		NodeList user_nl = ((Element) doc.getElementsByTagName("user_pronos").item(0)).getElementsByTagName("user_prono");

		for (int i = 0; i < user_nl.getLength(); i++) {
			Element e2 = (Element) ((Element) user_nl.item(i)).getElementsByTagName("user").item(0);
			Users user = new Users(parser.getValue(e2, "username"), parser.getValue(e2, "user_id"));
			user.setAvatar(getAvatarFollowed(user.getUser_id(), e2.getElementsByTagName("avatar")));
			users.add(user);
		}

		if(concourKey.equals("lf7") || concourKey.equals("lf15")) {
			lfGames.clear();
			// The LF predictions of this page replace lfGames.
			lfGames = parser.getLFPronos(user_nl, nbr_matchs, nbr_max_double, nbr_max_triple, null, getApplicationContext());

			// Posts a description of the current games to get_game_infos.php to get their details,
			// using the same parser as the main response.
			String xml2 = HandlePostHttp.sendXml(HandleXml.createXML(concourKey, lfGames, pmuGames, context, scoresGames), Config.getServer_url()+"get_game_infos.php");
			doc = parser.getDomElement(xml2);
			
			// If games_<key> is missing, the exception is ignored and user_nl still holds the
			// user_prono nodes.
			try {
				user_nl = ((Element) (doc.getElementsByTagName("games_" + concourKey).item(0))).getElementsByTagName("game");
			} catch(Exception ex) {
			}

			// Cursor into the server's game nodes. It moves only for games without a stored file.
			// With games A, B and C where B has a file, A uses node 0, B is read from its file,
			// and C uses node 1.
			int count = 0;
			
			for(int i = 0 ; i < lfGames.size() ; i++) {
				if(HandleXml.getFileXml(lfGames.get(i).getKey(), concourKey, context) == null) {
					lfGames.set(i, parser.getGameLF((Element) user_nl.item(count), lfGames.get(i), getApplicationContext()));
					count++;
				} else {
					Document doc2 = parser.getDomElement(HandleXml.getFileXml(lfGames.get(i).getKey(), concourKey, context));
 
					NodeList game_nl_doc = doc2.getElementsByTagName("game");
					lfGames.set(i, parser.getGameLF((Element) game_nl_doc.item(0), lfGames.get(i), getApplicationContext()));
				}
			}

			// Each game is stored in dictionnaire_grille before addGrilleLF, which looks it up by
			// key. nbr_grille counts one per grid drawn.
			PronosActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					moreBtn.setEnabled(true);
					
					for(int i = 0 ; i < lfGames.size() ; i++) {
						dictionnaire_grille.put(lfGames.get(i).getKey(), lfGames.get(i));
						addGrilleLF(lfGames.get(i).getKey());
						
						findViewById(R.id.loaderLayout).setVisibility(View.GONE);
						nbr_grille++;
					}
					// Example: with 23 predictions, the more button hides once the third page
					// brings nbr_grille to 23.
					if(nbrPronos == nbr_grille)
						moreBtn.setVisibility(View.GONE);
				}
			});

		} else if(concourKey.equals("pmu")) {
			// Same flow as the LF branch, but with PMU games and getGamePMU.
			pmuGames = parser.getPMUGames(user_nl, null);

			String xml2 = HandlePostHttp.sendXml(HandleXml.createXML(concourKey, lfGames, pmuGames, context, scoresGames), Config.getServer_url()+"get_game_infos.php");
			doc = parser.getDomElement(xml2);

			try {
				user_nl = ((Element) (doc.getElementsByTagName("games_" + concourKey).item(0))).getElementsByTagName("game");
			} catch(Exception ex) {}

			int count = 0;
			
			for(int i = 0 ; i < pmuGames.size() ; i++) {
				if(HandleXml.getFileXml(pmuGames.get(i).getKey(), concourKey, context) == null) {
					pmuGames.set(i, parser.getGamePMU((Element) user_nl.item(count), pmuGames.get(i), getApplicationContext()));
					count++;
				} else {
					Document doc2 = parser.getDomElement(HandleXml.getFileXml(pmuGames.get(i).getKey(), concourKey, context));

					NodeList game_nl_doc = doc2.getElementsByTagName("game");
					pmuGames.set(i, parser.getGamePMU((Element) game_nl_doc.item(0), pmuGames.get(i), getApplicationContext()));
				}
			}

			PronosActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					moreBtn.setEnabled(true);
					
					for(int i = 0 ; i < pmuGames.size() ; i++) {

						// The prediction list is normalized against the non-runners before the
						// grid is drawn from it.
						pmuGames.get(i).setList_prono(HandlePMUGames.getNormalizedProno(pmuGames.get(i).getList_prono(), pmuGames.get(i).getNon_partants()));
						dictionnaire_grille_pmu.put(pmuGames.get(i).getKey(), pmuGames.get(i));
						addPMUGrille(pmuGames.get(i).getKey());
						
						findViewById(R.id.loaderLayout).setVisibility(View.GONE);
						
						nbr_grille++;
						if(nbrPronos== nbr_grille)
							moreBtn.setVisibility(View.GONE);
					}
				}
			});
			
		} else if (concourKey.equals("scocopa") || concourKey.equals("scol1") || concourKey.equals("scoldc") || concourKey.equals("scoeuro") || concourKey.equals("scocdm")) {
			scoresGames = parser.getScoresGames(user_nl, null, true);

			String xml2 = HandlePostHttp.sendXml(HandleXml.createXML(concourKey, lfGames, pmuGames, context, scoresGames), Config.getServer_url()+"get_game_infos.php");
			doc = parser.getDomElement(xml2);

			try {
				user_nl = ((Element) (doc.getElementsByTagName("games_" + concourKey).item(0))).getElementsByTagName("game");
			} catch(Exception ex) {}

			int count = 0;
			
			for(int i = 0 ; i < scoresGames.size() ; i++) {
				if(HandleXml.getFileXml(scoresGames.get(i).getKey(), concourKey, context) == null) {
					scoresGames.set(i, parser.getGameScore((Element) user_nl.item(count), scoresGames.get(i), getApplicationContext()));
					count++;
				} else {
					Document doc2 = parser.getDomElement(HandleXml.getFileXml(scoresGames.get(i).getKey(), concourKey, context));

					NodeList game_nl_doc = doc2.getElementsByTagName("game");
					scoresGames.set(i, parser.getGameScore((Element) game_nl_doc.item(0), scoresGames.get(i), getApplicationContext()));
				}
			}
			
			PronosActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					moreBtn.setEnabled(true);
					
					for(int i = 0 ; i < scoresGames.size() ; i++) {
						// i indexes scoresGames, which holds only this page's games because the
						// parser output replaced it.
						addGrilleScore(i);
						
						findViewById(R.id.loaderLayout).setVisibility(View.GONE);
						nbr_grille++;
					}
					if(nbrPronos == nbr_grille) {
						moreBtn.setVisibility(View.GONE);
					}
				}
			});
		} else if(concourKey.equals("parions") || concourKey.equals("challenge")) {
			// The parser gets a copy that includes earlier pages, so its result holds every row to
			// show.
			pronosPS = parser.getPSPronos(user_nl, new ArrayList<PronosPS>(pronosPS));
			// This branch shows one list through an adapter instead of stacked grids. Each page
			// is added to a copy of the rows shown, and nbr_grille is set to their count.
			nbr_grille = pronosPS.size();
			
			PronosActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					moreBtn.setVisibility(View.GONE);
					scrollLayout.setVisibility(View.GONE);
					pronosListView.setVisibility(View.VISIBLE);
					// A new adapter is made for each page over the full list. It shares users, so
					// the row order of pronosPS and users line up.
					PronosPSAdapter adapter = new PronosPSAdapter(context, pronosPS, users, userId, concourKey, false);
					pronosListView.setAdapter(adapter);
					findViewById(R.id.loaderLayout).setVisibility(View.GONE);
					
					// The footer with its own more button is added once. Its button calls
					// showMore, which fetches the next page into this list.
					if(pronosListView.getFooterViewsCount() == 0 && pronosPS.size() <= nbrPronos) {
						View footerView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.layout_btn_more, null);
						((Button)footerView.findViewById(R.id.moreBtn2)).setOnClickListener(showMore);
						
						pronosListView.addFooterView(footerView, null, true);
					}
				}
				
			});
		}
	}

	/**
	 * Adds one PMU block: a user header, then the read-only race grid 70 dp below it. The block
	 * sits at 215 dp times the number of earlier blocks. With two blocks already shown, the third
	 * starts at pxFromDp(215) * 2.
	 */
	public void addPMUGrille(String game_key) {
		RelativeLayout rl = new RelativeLayout(this);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		
		if(list_view_pmu.size() == 0)
			lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 0), 0, 0);
		else
			lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 215) * list_view_pmu.size() , 0, 0);
		
		rl.setLayoutParams(lp);
		
		LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.top_pronos_view, null);
		
		((TextView)v.findViewById(R.id.usernameLabel)).setText(users.get(currentRow).getUsername());
		v.findViewById(R.id.avatar_view).setBackgroundDrawable(users.get(currentRow).getAvatar());
		// The row index in the tag lets avatarTouch find the same user later.
		v.findViewById(R.id.avatar_view).setTag(""+currentRow);
		v.findViewById(R.id.avatar_view).setOnClickListener(avatarTouch);
		
		checkSuiviBtn((Button)v.findViewById(R.id.followBtn), users.get(currentRow).getUser_id());
		// The follow button carries the user id, which followBtnListener compares with the
		// followed list.
		v.findViewById(R.id.followBtn).setTag(users.get(currentRow).getUser_id());
		v.findViewById(R.id.followBtn).setOnClickListener(followBtnListener);
		
		rl.addView(v);
		currentRow++;
		
		v = vi.inflate(R.layout.layout_prono_pmu_done, null);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 70), 0, 0);
		v.setLayoutParams(lp);
		
		((TextView)v.findViewById(R.id.course_name)).setVisibility(View.GONE);
		
		// The error label is hidden only when a result exists and its first entry is neither "?"
		// nor empty.
		if(dictionnaire_grille_pmu.get(game_key).getResult().size() > 0 &&  !dictionnaire_grille_pmu.get(game_key).getResult().get(0).equals("?") && !dictionnaire_grille_pmu.get(game_key).getResult().get(0).equals(""))
			v.findViewById(R.id.label_error).setVisibility(View.GONE);
		
		rl.addView(v);
		rl.setTag("grilleGame");
		scrollLayout.addView(rl);
		// The game keeps its grid view so HandlePMUGames can reach the buttons of this grid.
		dictionnaire_grille_pmu.get(game_key).setView(v);
		list_view_pmu.add(rl);

		// Moves the more button just under the last block, 5 dp plus 215 dp for each block.
		moreBtn.setVisibility(View.VISIBLE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 5) + (int)HandlePxToDp.pxFromDp(getApplicationContext(), 215) * list_view_pmu.size(), 0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 25));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		moreBtn.setLayoutParams(lp);
		
		// Adds twenty unset PMUButton entries and hides the views button1 through button20, so the
		// grid only displays the prediction.
		for(int i = 0 ; i < 20 ; i++) {
			list_button.add(new PMUButton(false, getResources().getDrawable(R.drawable.pmu_button_unset), game_key));
			
			int resID = getResources().getIdentifier("button" + (i + 1), "id", getPackageName());
			v.findViewById(resID).setVisibility(View.GONE);
		}

		v.findViewById(R.id.button_validate).setVisibility(View.GONE);
		v.findViewById(R.id.button_clear).setVisibility(View.GONE);
		
		// Two extra entries bring the total to 22, the count passed to initButton.
		list_button.add(new PMUButton(null, null, game_key));
		list_button.add(new PMUButton(null, null, game_key));
		// list_button is one list shared by every PMU grid. Each call appends 22 entries, and
		// list_grille_pmu holds that same list once per grid.
		list_grille_pmu.add(list_button);
		
		list_result = dictionnaire_grille_pmu.get(game_key).getResult();
		
		// Reads result entries 0 to 4, so a non-empty result needs at least five. The label is
		// shared, so the last grid drawn sets its text.
		if(dictionnaire_grille_pmu.get(game_key).getResult().size() > 0)
			arrivalLabel.setText("Arriv\u00e9e : " + dictionnaire_grille_pmu.get(game_key).getResult().get(0) + " - " + dictionnaire_grille_pmu.get(game_key).getResult().get(1) + " - " + dictionnaire_grille_pmu.get(game_key).getResult().get(2) + " - " + dictionnaire_grille_pmu.get(game_key).getResult().get(3) + " - " + dictionnaire_grille_pmu.get(game_key).getResult().get(4));
		
		HandlePMUGames.display_list_prono(dictionnaire_grille_pmu.get(game_key).getList_prono(), getApplicationContext(), v, list_result, false);
		HandlePMUGames.initButton(dictionnaire_grille_pmu.get(game_key).getList_prono(), game_key, dictionnaire_grille_pmu.get(game_key).getResult(), getApplicationContext(), v, 22, dictionnaire_grille_pmu, list_grille_pmu, list_button);
	}
	
	/**
	 * Adds one read-only LF grid under a user header. Vertical positions depend on the match
	 * count, the whole-inch screen height and Config.getHeight. The view is registered on the game
	 * and handed to HandleLFGames.
	 */
	public void addGrilleLF(String game_key) {
		// The game's own match count overrides the value set from the contest key.
		nbr_matchs = dictionnaire_grille.get(game_key).getNbr_match();
		RelativeLayout rl = new RelativeLayout(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Spacing factor picked from height / densityDpi, using integer division. 1920 px at 480
		// dpi gives 4 and at least 1920 px, so 2.0. 1280 px at 320 dpi gives 4, so 3.2. 800 px at
		// 240 dpi gives 3, so 3.5. The first grid keeps 0 because only later grids use mult.
		float mult = 0f;

		if (list_view.size() == 0) {
			lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 0), 0, 0);
		}

		if (list_view.size() > 0) {

			if (height / densityDpi > 4) {
				mult = 1.7f;
			} else if (height / densityDpi == 4) {
				if (height >= 1920) {
					mult = 2.0f;
				} else {
					mult = 3.2f;
				}
			} else if (height / densityDpi == 3) {
				mult = 3.5f;
			} else if (height / densityDpi < 3) {
				mult = 5.5f;
			}

			// Offset of grid n: (Config.getHeight * mult * nbr_matchs + 130) times the number of
			// earlier grids, converted through pxFromDp.
			lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), (Config.getHeight(context) * mult * nbr_matchs + 130f) * list_view.size()), 0, 0);
		}

		rl.setLayoutParams(lp);

		LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.top_pronos_view, null);
		
		((TextView)v.findViewById(R.id.usernameLabel)).setText(users.get(currentRow).getUsername());
		v.findViewById(R.id.avatar_view).setBackgroundDrawable(users.get(currentRow).getAvatar());
		v.findViewById(R.id.avatar_view).setTag(""+currentRow);
		v.findViewById(R.id.avatar_view).setOnClickListener(avatarTouch);
		checkSuiviBtn((Button)v.findViewById(R.id.followBtn), users.get(currentRow).getUser_id());
		v.findViewById(R.id.followBtn).setTag(users.get(currentRow).getUser_id());
		v.findViewById(R.id.followBtn).setOnClickListener(followBtnListener);
		
		rl.addView(v);
		currentRow++;

		v = vi.inflate(R.layout.layout_prono_lf7, null);

		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 70), 0, 0);
		v.setLayoutParams(lp);

		moreBtn.setVisibility(View.VISIBLE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// For the first grid the button goes at 355 plus whole inches * 7 * nbr_matchs + 130. For
		// LF7 on a 4-inch screen that is 355 plus 326. Later grids use the spacing formula for n +
		// 1 grids plus 50.
		if (list_view.size() == 0) {
			lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 355) + (int)HandlePxToDp.pxFromDp(getApplicationContext(), ((height / densityDpi) * 7 * nbr_matchs + 130f)), 0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 25));
		} else {
			lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 50) + (int)HandlePxToDp.pxFromDp(getApplicationContext(), (Config.getHeight(context) * mult * nbr_matchs + 130) * (list_view.size() + 1)), 0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 25));
		}

		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		moreBtn.setLayoutParams(lp);

		// Hides the unused match rows from 15 down. For lf7, rows 15 to 8 are hidden.
		for (int i = 15 ; i  > nbr_matchs ; i--) {
			int resID = getResources().getIdentifier("relativeLayout_match_" + (i), "id", getPackageName());
			v.findViewById(resID).setVisibility(View.GONE);
		}

		v.findViewById(R.id.button_validate).setVisibility(View.GONE);
		v.findViewById(R.id.button_clear).setVisibility(View.GONE);

		TextView label_title = (TextView)v.findViewById(R.id.title);
		label_title.setText("LF " + (concourKey.equals("lf7") ? "7" : "15") + " n\u00b0" + dictionnaire_grille.get(game_key).getNum_grid() + " - Fin de valid. " + DateHelper.handleDate(dictionnaire_grille.get(game_key).getDate()));

		for (int i = 1 ; i < dictionnaire_grille.get(game_key).getNbr_match() + 1 ; i++) {
			int resID = getResources().getIdentifier("label_match_" + i, "id", getPackageName());

			// Team names are written only when the home list is not empty. The away list is read
			// at the same index.
			if (dictionnaire_grille.get(game_key).getTeam_home().size() > 0)
				((TextView)v.findViewById(resID)).setText((i) + ". " + dictionnaire_grille.get(game_key).getTeam_home().get(i-1) + " - " + dictionnaire_grille.get(game_key).getTeam_away().get(i-1));
		}

		// Three boxes per match in the order 1, N, 2, chosen by i % 3. Box 4 has remainder 1, so
		// it is the "1" box of match 2. Every box is disabled, so the grid is display only.
		for (int i = 1 ; i < nbr_matchs * 3 + 1 ; i++) {
			int resID = getResources().getIdentifier("checkBox" + i, "id", getPackageName());

			if (i % 3 == 1)
				((CheckBox)v.findViewById(resID)).setButtonDrawable(R.drawable.checkbox_lf_1_small);
			else if (i % 3 == 2)
				((CheckBox)v.findViewById(resID)).setButtonDrawable(R.drawable.checkbox_lf_n_small);
			else if (i % 3 == 0)
				((CheckBox)v.findViewById(resID)).setButtonDrawable(R.drawable.checkbox_lf_2_small);

			v.findViewById(resID).setEnabled(false);
		}

		rl.addView(v);
		rl.setPadding(0, 0, 0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 20));
		rl.setTag("grilleGame");
		scrollLayout.addView(rl);
		list_view.add(rl);

		// One entry per box, with match index i / 3. list_check_box is shared by all LF grids,
		// like list_button.
		for (int i = 0 ; i < nbr_matchs * 3 ; i++) {
			list_check_box.add(new LFCheckBox(false, game_key, i/3));
		}

		list_grille.add(list_check_box);

		// The three null entries are added after the list was put in list_grille. The same list
		// object is stored there, so they show up in list_grille too.
		list_check_box.add(new LFCheckBox(null, game_key, 0));
		list_check_box.add(new LFCheckBox(null, game_key, 0));
		list_check_box.add(new LFCheckBox(null, game_key, 0));
		
		dictionnaire_grille.get(game_key).setView(v);
		// The true argument goes to HandleLFGames.initButton along with the view and the
		// dictionary.
		HandleLFGames.initButton(v, game_key, getApplicationContext(), dictionnaire_grille, true);
	}

	/**
	 * Adds one score grid under a user header. Blocks are spaced at (matches * 50 + 100) dp each,
	 * using this game's match count.
	 */
	public void addGrilleScore(int index) {
		RelativeLayout rl = new RelativeLayout(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), scoresGames.get(index).getNbr_match() * 50 + 100) * list_viewScore.size(), 0, 0);
		rl.setLayoutParams(lp);
		
		LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.top_pronos_view, null);
		
		((TextView)v.findViewById(R.id.usernameLabel)).setText(users.get(currentRow).getUsername());
		v.findViewById(R.id.avatar_view).setBackgroundDrawable(users.get(currentRow).getAvatar());
		v.findViewById(R.id.avatar_view).setTag(""+currentRow);
		v.findViewById(R.id.avatar_view).setOnClickListener(avatarTouch);
		checkSuiviBtn((Button)v.findViewById(R.id.followBtn), users.get(currentRow).getUser_id());
		v.findViewById(R.id.followBtn).setTag(users.get(currentRow).getUser_id());
		v.findViewById(R.id.followBtn).setOnClickListener(followBtnListener);
		
		rl.addView(v);
		currentRow++;
		
		v = vi.inflate(R.layout.layout_score_pronostiquer, null);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 70), 0, 0);
		v.setLayoutParams(lp);
		
		((TextView)v.findViewById(R.id.titleJournee)).setText(scoresGames.get(index).getTitle() + " - " + StringHelper.getConcours(concourKey));

		// This field and the rank labels below are overwritten by each grid. displayRank must run
		// for this grid before the next grid replaces them.
		scoresGamesListView = (ListView)v.findViewById(R.id.scoresListView);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View footerView =  inflater.inflate(R.layout.footer_pub, null, false);
		scoresGamesListView.addFooterView(footerView);  

		v.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		errorLabel=((TextView)v.findViewById(R.id.label_error));
		rankLabel=((TextView)v.findViewById(R.id.label_rank));
		nbrPtsLabel=((TextView)v.findViewById(R.id.label_pts));
		rankLayout=((RelativeLayout)v.findViewById(R.id.rank_layout));

		v.findViewById(R.id.button_clear).setVisibility(View.GONE);
		v.findViewById(R.id.button_validate).setVisibility(View.GONE);

		ScoresGamesFinisAdapter adapter = new ScoresGamesFinisAdapter(context, scoresGames.get(index).getScoresList(), concourKey, errorLabel,(Button)v.findViewById(R.id.button_clear),(Button)v.findViewById(R.id.button_validate), scoresGames.get(index).getKey(), loaderView);
		scoresGamesListView.setAdapter(adapter);
		ViewGroup.LayoutParams paramsListView = scoresGamesListView.getLayoutParams();

		// The list height grows 30 dp per score row plus 80. Ten rows give 380 dp.
		paramsListView.height = (int)HandlePxToDp.pxFromDp(context, scoresGames.get(index).getScoresList().size() * 30 + 80);
		scoresGamesListView.setLayoutParams(paramsListView);
		adapter.setScoresGamesListView(scoresGamesListView);

		rl.addView(v);
		
		rl.setTag("grilleGame");
		scrollLayout.addView(rl);
		list_viewScore.add(rl);

		// Fills the rank labels just captured for this grid.
		displayRank(index);

		moreBtn.setVisibility(View.VISIBLE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the more button 5 dp below the last score block, using the same per-block
		// spacing.
		lp.setMargins(0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 5) + (int)HandlePxToDp.pxFromDp(getApplicationContext(), scoresGames.get(index).getNbr_match() * 50 + 100) * list_viewScore.size(), 0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 25));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		moreBtn.setLayoutParams(lp);
		
		
	}
	
	/**
	 * Shows rank and points when a ranking exists and is not "-1". Otherwise it shows the
	 * validation date if one is set. In any other case the labels stay as inflated.
	 */
	public void displayRank(int index) {
		if(scoresGames.get(index).getRanking() != null && !scoresGames.get(index).getRanking().equals("-1")) {
			errorLabel.setVisibility(View.INVISIBLE);
			rankLayout.setVisibility(View.VISIBLE);
			rankLabel.setText("Classement : " + scoresGames.get(index).getRanking());
			nbrPtsLabel.setText(scoresGames.get(index).getNbPoints());
		} else if(scoresGames.get(index).getDate_prono() != null && !scoresGames.get(index).getDate_prono().equals(""))
			errorLabel.setText("Valid\u00e9 le " + DateHelper.getDate(scoresGames.get(index).getDate_prono()));
	}
	
	public void clearGrilles() {
		users.clear();
		// A new list is assigned instead of clearing, so the list already held by PronosPSAdapter
		// keeps its rows.
		pronosPS = new ArrayList<PronosPS>();
		
		// PMU
		dictionnaire_grille_pmu.clear();
		list_view_pmu.clear();
		pmuGames.clear();
		list_button.clear();
		list_grille_pmu.clear();
		list_result.clear();
		
		// Scores and LF
		scoresGames.clear();
		list_viewScore.clear();
		dictionnaire_grille.clear();
		list_view.clear();
		list_check_box.clear();
		list_grille.clear();
		lfGames.clear();
		
		// Resetting the counters makes the next request start at offset 0 and the next grid take
		// users.get(0).
		nbr_grille = 0;
		currentRow = 0;
		
		// The loop goes backward so a removal does not shift children not yet visited. It stops
		// above 0, so child 0 is never removed. Only views tagged grilleGame go.
		for(int i = scrollLayout.getChildCount() - 1 ; i > 0 ; i--) {
			if(scrollLayout.getChildAt(i).getTag() != null && scrollLayout.getChildAt(i).getTag().equals("grilleGame"))
				scrollLayout.removeViewAt(i);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}

	/**
	 * Both spinners report here and are told apart by their tags. A sort change keeps the game. A
	 * game change clears the sort lists so the next response rebuilds them.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		// During the first load all callbacks are dropped. Only one from spinner2 ends this phase.
		if(isFirstLoad) {
			if(parent.getTag().equals("spinner2")) {
				isFirstLoad = false;
			}
		} else {
			
			clearGrilles();
			findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);

			if(parent.getTag().equals("spinner1")) {
				indexSort = position;
				gameKeySort = keysSortList.get(indexSort);
			} else if(parent.getTag().equals("spinner2")) {
				indexGame = position;
				keysSortList.clear();
				titlesSortList.clear();
			}
			
			Thread thread = new Thread() {
				
				public void run() {
					try {
						loadPronos();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * The avatar tag is a row index into users. It opens that player's sheet with type 0.
	 */
	public View.OnClickListener avatarTouch = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), FicheJoueurActivity.class);
			intent.putExtra("concourKey", concourKey);
			intent.putExtra("type", 0);
			intent.putExtra("userId", users.get(Integer.parseInt(v.getTag().toString())).getUser_id());
			startActivity(intent);
		}
	};

	/**
	 * Decides between follow and unfollow by whether the button's user id is already followed.
	 * Following stops at 200 users. The worker logs in first, then posts to follow.php or
	 * unfollow.php with the session id and restyles the button when the status is OK.
	 */
	public View.OnClickListener followBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			addSuivi = true;

			// Every match sets the same unfollow request, so duplicates in the followed list do
			// not change the result.
			for(int i = 0 ; i < User.getFollowed_user_id().size() ; i++) {
				if(User.getFollowed_user_id().get(i) != null) {
					if(User.getFollowed_user_id().get(i).equals(v.getTag().toString())) {
						xml = "<user_follow><user_id>" + User.getUser_id() + "</user_id><followed_user_id>" + v.getTag().toString()  + "</followed_user_id></user_follow>";
						url = "unfollow";
						addSuivi = false;
					}
				}
			}

			if(addSuivi) {
				if(User.getNb_followed_user() < 200) {
					xml = "<user_follow><user_id>" + User.getUser_id() + "</user_id><followed_user_id>" + v.getTag().toString()  + "</followed_user_id></user_follow>";
					url = "follow";
				} else {
					url = "";
					Toast.makeText(context, "Vous ne pouvez suivre que 200 personnes au maximum", Toast.LENGTH_LONG).show();
				}
			}

			Thread thread = new Thread() {

				public void run() {
					try {

						String xmlLogin = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());
						Log.d("HANDLEXML", "7777777");
						// A fresh login runs before the request, so the session id appended below
						// comes from this login.
						HandlePostHttp.handleXmlResponse(HandlePostHttp.sendXml(xmlLogin, Config.getServer_url()+"login.php"), context);

						String data  = HandlePostHttp.sendXml(xml, Config.getServer_url()+url+".php?sid="+User.getSession_id());

						if(data == null) {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
								}
							});
						}

						final StackOverflowXmlParser parser = new StackOverflowXmlParser();
						final Document doc  = parser.getDomElement(data);
						NodeList following_nl = doc.getElementsByTagName("following_user_response");
						for (int i = 0; i < following_nl.getLength(); i++) {
							final Element e = (Element) following_nl.item(i);

							((Activity) context).runOnUiThread(new Runnable(){
								@Override
								public void run() {
									// On OK, an id already in the list is removed and the button
									// goes back to "Suivre". Setting i to the size ends the loop
									// right after the removal. Otherwise the id is added and the
									// button shows "Suivi".
									if(parser.getValue(e, "status").equals("OK")) {
										for(int i = 0 ; i < User.getFollowed_user_id().size() ; i++) {
											if(User.getFollowed_user_id().get(i).equals(v.getTag().toString())) {
												((Button)v).setText("Suivre");
												((Button)v).setTextColor(Color.WHITE);
												((Button)v).setBackgroundColor(0xffd27108);
												((Button)v).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
												User.getFollowed_user_id().remove(i);
												addSuivi = false;
												i = User.getFollowed_user_id().size();
											}
										}

										if(addSuivi) {
											((Button)v).setText("Suivi");
											((Button)v).setTextColor(Color.BLACK);
											((Button)v).setBackgroundColor(0xffbed0d5);
											((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi2,0,0,0);
											User.getFollowed_user_id().add(v.getTag().toString());
										}
									} else {
										Toast.makeText(context, parser.getValue(e, "message"), Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// An empty url, set when the 200 limit is reached, means no request is sent.
			if(!url.equals(""))
				thread.start();
		}
	};
	
	/**
	 * Shows the button and styles it "Suivi" if the id is followed. The user's own id overrides
	 * that with "Vous". The same button is returned.
	 */
	public Button checkSuiviBtn(Button button, String usersId) {
		button.setVisibility(View.VISIBLE);

		for(int i = 0 ; i < User.getFollowed_user_id().size() ; i++) {
			if(User.getFollowed_user_id().get(i).equals(usersId)) {
				button.setText("Suivi");
				button.setTextColor(Color.BLACK);
				button.setBackgroundColor(0xffbed0d5);
				button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi2,0,0,0);
			}
		}

		if(usersId.equals(User.getUser_id())) {
			button.setText("Vous");
			button.setTextColor(Color.BLACK);
			button.setBackgroundColor(0xffc0dd83);
			button.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}
		
		return button;
	}
}
