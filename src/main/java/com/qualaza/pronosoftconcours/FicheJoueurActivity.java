/*
 * Shows one member's player sheet for a contest key in three switchable sections: the profile with
 * rankings, winnings, prizes, preferences and an optional performance graph; the grid of members
 * they follow, which also hosts member search; and their upcoming or past pronostics, drawn as
 * read-only grids. Each loader starts a worker thread that downloads XML from a path under
 * Config.getServer_url(), parses it with StackOverflowXmlParser into member lists, and posts
 * runnables to the UI thread that fill adapters and size the views. The intent extras concourKey,
 * userId and type pick the contest, the member and the first section, and concourKey also picks
 * which pronostic format is parsed and drawn. The static User holds the signed-in member's id,
 * session, counters and followed ids, and is both read and updated here. Pronostic grids are
 * stacked in bg_layout by computed top margins, tagged grilleGame, and removed by clearGrilleGame
 * before another set is drawn.
 */
package com.qualaza.pronosoftconcours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.DateAsXAxisLabelFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;
import com.qualaza.pronosoftconcours.adapters.BooksAdapter;
import com.qualaza.pronosoftconcours.adapters.ClassementAdapter;
import com.qualaza.pronosoftconcours.adapters.FollowedUserAdapter;
import com.qualaza.pronosoftconcours.adapters.GainsAdapter;
import com.qualaza.pronosoftconcours.adapters.LotsAdapter;
import com.qualaza.pronosoftconcours.adapters.PerfAdapter;
import com.qualaza.pronosoftconcours.adapters.PronosPSAdapter;
import com.qualaza.pronosoftconcours.adapters.RankAdapter;
import com.qualaza.pronosoftconcours.adapters.ScoresGamesFinisAdapter;
import com.qualaza.pronosoftconcours.adapters.SportsAdapter;
import com.qualaza.pronosoftconcours.adapters.UsersAdapter;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.Gains;
import com.qualaza.pronosoftconcours.objects.LFCheckBox;
import com.qualaza.pronosoftconcours.objects.LFGame;
import com.qualaza.pronosoftconcours.objects.LikeQualaza;
import com.qualaza.pronosoftconcours.objects.Lots;
import com.qualaza.pronosoftconcours.objects.PMUButton;
import com.qualaza.pronosoftconcours.objects.PMUGame;
import com.qualaza.pronosoftconcours.objects.Perfs;
import com.qualaza.pronosoftconcours.objects.Points;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.RankUser;
import com.qualaza.pronosoftconcours.objects.ScoreGames;
import com.qualaza.pronosoftconcours.objects.Sport;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.objects.Users;
import com.qualaza.pronosoftconcours.objects.XmlFicheJoueur;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves as the item listener for both the contest spinner and the sort spinner; onItemSelected
 * tells them apart by the tag each one gets in onCreate.
 */
public class FicheJoueurActivity extends SuperActivity implements AdapterView.OnItemSelectedListener {
    private Context context;
    /**
     * Contest key read from the concourKey extra. The value all disables the pronostics tab and
     * the performance button, and the keys lf7, lf15, pmu, the sco keys, parions and challenge
     * each select their own parsing and drawing branch.
     */
    private String concourKey;
    /**
     * Id of the member whose sheet is shown. The value 1 hides the loader and skips the lazy
     * loads, and in the pronostics start view this id is replaced by the signed-in member's id
     * when one is known.
     */
    private String userId;
    private String gameKey;
    private String shortTitle;
    /**
     * Start section taken from the type extra: 0 is the profile, 1 the followed members and 2 the
     * pronostics.
     */
    private int typeView;
    /**
     * Shared by the search text watcher, the two search actions and DownloadAutoComplete;
     * depending on which of them wrote it last, it holds the raw field text or its URL-encoded
     * form.
     */
    private String username;
    /**
     * Endpoint name, follow or unfollow, chosen by followBtnListener and read by its worker thread
     * to build the request path.
     */
    private String url;
    /**
     * Request body for the follow endpoints, set just before the worker thread that sends it
     * starts.
     */
    private String xml;
    private String month;
    /**
     * Username from the last parsed user element; it is passed to ClassementActivity and stays
     * null until one of the loaders has parsed a user.
     */
    private String usernameFollow;
    /**
     * Sort parameter of the history request; replaced by the key that matches the sort spinner
     * position.
     */
    private String sortKey = "date-jeu";
    /**
     * Set once upcoming pronostics have been requested, so showPronos does not request them again
     * while the upcoming list is on screen.
     */
    Boolean isLoad = false;
    /**
     * True when the pending action adds a follow, false when it removes one; the UI runnable of
     * the follow request also clears it after removing an id.
     */
    Boolean addSuivi = true;
    /**
     * Parallel to sortsKeyList: spinner entry i shows sortsNameList[i] and sends sortsKeyList[i]
     * as sortKey. Both lists are filled by parseSortList.
     */
    List<String> sortsNameList = new ArrayList<>();
    List<String> sortsKeyList = new ArrayList<>();
    /**
     * Screen density in dots per inch, the density scale times 160; addGrilleLF divides the pixel
     * height by it to get an approximate height in inches.
     */
    private int densityDpi;
    /**
     * Display height in pixels, used together with densityDpi to choose the spacing of LF grids.
     */
    private int height;
    /**
     * Number of game elements in the last get_game_infos response, or 0 when the response lacks
     * the games list.
     */
    private int nlLength;
    private RelativeLayout loaderView;
    private RelativeLayout bg_layout;
    /**
     * Total number of search hits as sent in nb_users; compared with the loaded count to decide
     * whether the more button stays.
     */
    private String nbrResult;
    private TextView titleLabel;
    private TextView labelSports;
    private TextView labelLikeQualaza;
    private GridView grid;
    private ListView listViewGainsSolo;
    private ListView listViewGainsGroup;
    private ListView listViewLots;
    private ListView listViewClassement;
    private GridView booksGrid;
    private GridView sportsGrid;
    private TextView rankTitleLabel;
    private RelativeLayout followedView;
    private RelativeLayout perfsLayout;
    private ScrollView scrollview;
    private RelativeLayout ficheView;
    private RelativeLayout pronoView;
    private RelativeLayout spinnerLayout;
    private RelativeLayout searchResultLayout;
    private Button buttonFicheJoueur;
    private Button buttonSuivi;
    private Button buttonProno;
    private Button followBtn;
    private Button more;
    private Button moreProno;
    private Button moreSearchBtn;
    private Button buttonshowPerfs;
    private Button buttonHidePerfs;
    private Button btnClassement;
    private Button btnPronos;
    GraphView graph;
    /**
     * Line series of the winnings graph, built by loadPerfs from pointsList.
     */
    LineGraphSeries<DataPoint> series;

    /**
     * Running extremes of the non-zero graph values; both start at 0, so the Y range computed in
     * loadPerfs always reaches zero.
     */
    double maxValue = 0;
    double minValue = 0;
    private TextView noPronosLabel;
    private TextView titleSearchResult;
    private EditText searchEditText;
    private ListView listViewPerfs;
    private ListView listViewRankMonth;
    /**
     * Total number of members followed, from nb_followed_users; the more button is hidden once the
     * grid holds at least this many cells.
     */
    private int nbrFollowed;
    /**
     * Total history size from nb_pronos, shown in the history title and compared with the loaded
     * count for PS pronostics.
     */
    private int nbrOldPronos;
    private int nbrFollowedUser;
    private int usernameLength;
    /**
     * Parallel lists with one entry per parsed user_ranking; an empty modeList tells
     * showFicheJoueur that the profile has not been loaded.
     */
    private ArrayList<String> modeList = new ArrayList<>();
    private ArrayList<String> ranking = new ArrayList<>();
    private ArrayList<String> particip = new ArrayList<>();
    private ArrayList<String> progression = new ArrayList<>();
    private ArrayList<String> nbPoints = new ArrayList<>();
    private ArrayList<String> winnings = new ArrayList<>();
    private ArrayList<String> concourKeyList = new ArrayList<>();
    private ArrayList<RankUser> ranksUsersList = new ArrayList<>();
    private ArrayList<Gains> gainsListSolo = new ArrayList<>();
    private ArrayList<Gains> gainsListGroup = new ArrayList<>();
    private ArrayList<Lots> lotsList = new ArrayList<>();
    private ArrayList<Sport> sportList = new ArrayList<>();
    private ArrayList<Book> bookList = new ArrayList<>();
    private ArrayList<PsGame> psGameList = new ArrayList<>();
    private ArrayList<LikeQualaza> likeQualazaList = new ArrayList<>();
    /**
     * Statistic rows of the performance section; while the list is empty, opening the section
     * triggers loadPerfs.
     */
    private ArrayList<Perfs> perfsList = new ArrayList<>();
    private ArrayList<Perfs> rankMonth = new ArrayList<>();
    /**
     * Autocomplete suggestions, filled by DownloadAutoComplete on its worker thread and shown in
     * listViewSearch.
     */
    private ArrayList<Users> usersList = new ArrayList<>();
    /**
     * Graph points with a non-zero value, in the order the server lists them.
     */
    private ArrayList<Points> pointsList = new ArrayList<>();
    /**
     * Followed members shown in the grid, plus the empty Users that pad the last row to three
     * cells.
     */
    private ArrayList<Users> listUserFollowed = new ArrayList<>();
    /**
     * Search hits plus row padding; the target list of the search loads.
     */
    private ArrayList<Users> usersSearchs = new ArrayList<>();

    /**
     * Starts member autocomplete once typing has paused for half a second.
     */
    public TextWatcher changeSearch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, final int count) {
            // The suggestion list is shown at once; loadAutoComplete hides it again when the text
            // is empty.
            listViewSearch.setVisibility(View.VISIBLE);

            // username is shared with the autocomplete task, so every keystroke overwrites what
            // it will send.
            username = s.toString();

            // Wait a little before querying, and only if the text has not changed meanwhile
            Timer timer = new Timer();
            // A new Timer, with its own thread, is created on each change, so the delayed check
            // and the lookup run off the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // count is the number of characters this edit inserted, so the lookup runs
                    // when the whole current text equals that edit, e.g. the first letter typed
                    // into an empty field (length 1, count 1) or text pasted into an empty field.
                    if (username.length() == count) {
                        // Called on the timer thread; loadAutoComplete switches to the UI thread
                        // for its view change and starts an AsyncTask for the request.
                        loadAutoComplete(s.toString());
                    }
                }
            }, 500);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private ListView listViewSearch;
    private ListView pronosListView;
    private TextView nbrPtsLabel;
    private TextView rankLabel;
    private TextView errorLabel;
    private RelativeLayout rankLayout;
    /**
     * LF games by key, read back by addGrilleLF and handed to HandleLFGames.initButton.
     */
    private Map<String, LFGame> dictionnaire_grille = new HashMap<String, LFGame>();
    /**
     * LF grid containers drawn so far; their count sets the top margin of the next grid.
     */
    private ArrayList<View> list_view = new ArrayList<>();
    private ArrayList<LFCheckBox> list_check_box = new ArrayList<>();
    private ArrayList<ArrayList<LFCheckBox>> list_grille = new ArrayList<>();
    private ArrayList<LFGame> lfGames = new ArrayList<>();
    /**
     * PMU games by key, read back by addPMUGrille and handed to HandlePMUGames.initButton.
     */
    private Map<String, PMUGame> dictionnaire_grille_pmu = new HashMap<String, PMUGame>();
    private ArrayList<View> list_view_pmu = new ArrayList<>();
    private ArrayList<PMUGame> pmuGames = new ArrayList<>();
    private ArrayList<ArrayList<PMUButton>> list_grille_pmu = new ArrayList<>();
    private ArrayList<PMUButton> list_button = new ArrayList<>();
    private ArrayList<Integer> list_result = new ArrayList<>();
    /**
     * True while history pronostics are shown; the add methods then shift grids and the more
     * button down by an extra 50 dp.
     */
    private Boolean isOldProno = false;
    private Spinner sortSpinner;
    private Spinner concoursSpinner;
    protected TextView label_title_game;
    private boolean isFirstProno = true;
    /**
     * isFirstLoad and isFirstOld swallow the first callback of the contest spinner and the sort
     * spinner respectively.
     */
    private boolean isFirstLoad = true;
    private boolean isFirstOld = true;
    private ArrayList<ScoreGames> scoresGames = new ArrayList<>();
    /**
     * Score sheet containers drawn so far; their count sets the top margin of the next sheet.
     */
    private ArrayList<View> list_viewScore = new ArrayList<>();
    private ListView scoresGamesListView;

    /**
     * Opens ClassementActivity for this contest and member. The extra keys there are concoursKey
     * and username, and username carries usernameFollow, which stays null until a user element has
     * been parsed.
     */
    public View.OnClickListener btnClassementTouch = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, ClassementActivity.class);
            intent.putExtra("concoursKey", concourKey);
            intent.putExtra("userId", userId);
            intent.putExtra("username", usernameFollow);

            startActivity(intent);
        }
    };

    /**
     * Opens PronosActivity for the same contest and member under the extra keys concoursKey and
     * userId.
     */
    public View.OnClickListener btnPronosTouch = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, PronosActivity.class);
            intent.putExtra("concoursKey", concourKey);
            intent.putExtra("userId", userId);

            startActivity(intent);
        }
    };

    /**
     * Toggles following of the shown member: picks follow or unfollow from the static followed-id
     * list, sends the request after a fresh login on a worker thread, and updates the button and
     * the list when the server answers OK.
     */
    public View.OnClickListener followBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // context is this activity, so the cast gives the worker thread access to
            // runOnUiThread.
            final Activity a = (Activity) context;

            // The 200 cap blocks only new follows; a member already in the followed list can still
            // be unfollowed at the cap.
            if (User.getNb_followed_user() >= 200 && !User.getFollowed_user_id().contains(userId)) {
                Toast.makeText(context, "Vous ne pouvez suivre que 200 personnes au maximum", Toast.LENGTH_LONG).show();
                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                return;
            }

            // Reset before the scan, so a false left over from an earlier press cannot turn a
            // follow into an unfollow.
            addSuivi = true;

            // Already followed: unfollow instead
            for (int i = 0; i < User.getFollowed_user_id().size(); i++) {
                if (User.getFollowed_user_id().get(i).equals(userId)) {
                    xml = "<user_follow><user_id>" + User.getUser_id()
                            + "</user_id><followed_user_id>" + userId
                            + "</followed_user_id></user_follow>";

                    url = "unfollow";
                    addSuivi = false;
                }
            }

            // Reached with addSuivi still true only when no followed id matched.
            if (addSuivi == true) {
                xml = "<user_follow><user_id>" + User.getUser_id()
                        + "</user_id><followed_user_id>" + userId
                        + "</followed_user_id></user_follow>";
                url = "follow";
            }

            // The loader stays up until the response runnable or the no-connection runnable hides
            // it.
            findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    String xmlLogin = null;
                    try {
                        // Logs in again with the stored pseudo and password; the follow request
                        // waits for that round trip and is then sent with User.getSession_id() as
                        // sid.
                        xmlLogin = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());
                        HandlePostHttp.handleXmlResponse2(HandlePostHttp.sendXml(xmlLogin, Config.getServer_url() + "login.php"), context);

                        String data = HandlePostHttp.sendXml(xml, Config.getServer_url() + url + ".php?sid=" + User.getSession_id());

                        // A null response is reported as no connection and ends the thread without
                        // touching the followed list.
                        if(data == null) {
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                }
                            });
                            return;
                        }

                        final StackOverflowXmlParser parser = new StackOverflowXmlParser();
                        Document doc = parser.getDomElement(data);
                        // Each response element gets its own UI runnable; status OK applies the
                        // change locally, any other status shows the server's message.
                        NodeList nl = doc.getElementsByTagName("following_user_response");
                        for(int i = 0; i < nl.getLength(); i++) {
                            final Element e = (Element)nl.item(i);
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                    if(parser.getValue(e, "status").equals("OK")) {
                                        int i = 0;
                                        // Removes the member from the followed list if present and
                                        // restores the orange follow style; setting i to the size
                                        // right after the removal ends the loop before shifted
                                        // indices are read.
                                        for(i = 0; i < User.getFollowed_user_id().size(); i++) {
                                            if (User.getFollowed_user_id().get(i).equals(userId)) {
                                                followBtn.setText("Suivre");
                                                followBtn.setTextColor(Color.WHITE);
                                                followBtn.setBackgroundColor(0xffd27108);

                                                followBtn.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

                                                User.getFollowed_user_id().remove(i);
                                                // Keeps the add branch below from re-adding the id
                                                // that was just removed.
                                                addSuivi = false;
                                                i = User.getFollowed_user_id().size();
                                            }
                                        }

                                        // Still true only for a follow: the id was not in the
                                        // list, so it is added and the button takes the followed
                                        // style.
                                        if(addSuivi == true) {
                                            followBtn.setText("Suivi");
                                            followBtn.setTextColor(Color.BLACK);
                                            followBtn.setBackgroundColor(0xffbed0d5);

                                            followBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi2,0,0,0);

                                            User.getFollowed_user_id().add(userId);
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

            if (!url.equals("")) {
                thread.start();
            }
        }
    };

    /**
     * LF grid limits set by initPronos and passed to the LF pronostic parser.
     */
    private int nbr_max_double = 0;
    private int nbr_max_triple = 0;
    private int nbr_matchs = 0;
    /**
     * Offset of the next history page; each drawn history grid adds one, and clearGrilleGame
     * resets it to 0.
     */
    private int nbrOld = 0;
    /**
     * Adapters of the upcoming and history PS lists; clearGrilleGame notifies whichever exists
     * after emptying pronosPS.
     */
    PronosPSAdapter oldPronosPSAdapter;
    PronosPSAdapter pronosPSAdapter;
    private ArrayList<PronosPS> pronosPS = new ArrayList<>();

    private GridView gridViewSearchResult;



    /**
     * Builds the sheet: reads the extras, binds views and listeners, opens the section chosen by
     * type, starts the avatar download, configures the graph and fills the contest spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiche_joueur);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        initLeftMenu();

        // Must be present: later lines call concourKey.equals without a null check.
        concourKey = getIntent().getStringExtra("concourKey");

        trackView(concourKey + " Fiche Joueur", this);

        context = this;

        // Also required non-null, since userId.equals is called further down.
        userId = getIntent().getStringExtra("userId");

        typeView = getIntent().getIntExtra("type", 0);

        TextView mTitleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        mTitleTextView.setText("Fiche joueur " + StringHelper.getConcoursShort(concourKey));

        searchEditText = (EditText) findViewById(R.id.searchEditText);
        buttonFicheJoueur = (Button) findViewById(R.id.buttonInterest);
        buttonSuivi = (Button) findViewById(R.id.buttonInfos);
        buttonProno = (Button) findViewById(R.id.buttonProno);
        followBtn = (Button) findViewById(R.id.followBtn);

        // All three tab buttons start gray; the branch below highlights the one that matches
        // typeView.
        buttonFicheJoueur.setBackgroundColor(getResources().getColor(R.color.button_gray));
        buttonSuivi.setBackgroundColor(getResources().getColor(R.color.button_gray));
        buttonProno.setBackgroundColor(getResources().getColor(R.color.button_gray));

        titleSearchResult = (TextView) findViewById(R.id.titleSearchResult);
        gridViewSearchResult = (GridView) findViewById(R.id.gridViewSearchResult);
        listViewSearch = (ListView) findViewById(R.id.listViewSearch);
        searchResultLayout = (RelativeLayout) findViewById(R.id.searchResultLayout);
        moreSearchBtn = (Button) findViewById(R.id.moreSearchBtn);
        followedView = (RelativeLayout) findViewById(R.id.view_followed);
        grid = (GridView)findViewById(R.id.gridView);
        more = (Button)findViewById(R.id.more_button);
        scrollview = (ScrollView) findViewById(R.id.scrollView2);
        btnClassement = (Button) findViewById(R.id.btnClassement);
        btnClassement.setOnClickListener(btnClassementTouch);
        btnPronos = (Button) findViewById(R.id.btnPronos);
        btnPronos.setOnClickListener(btnPronosTouch);

        noPronosLabel = (TextView) findViewById(R.id.noPronosLabel);
        pronoView = (RelativeLayout) findViewById(R.id.view_pronos);
        moreProno = (Button) findViewById(R.id.moreBtn);
        bg_layout = (RelativeLayout) findViewById(R.id.background);
        label_title_game = (TextView) findViewById(R.id.titlePronos);

        sortSpinner = (Spinner) findViewById(R.id.spinnerstate);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);
        // Both spinners report to this activity; the tags set next to them are what onItemSelected
        // uses to tell them apart.
        sortSpinner.setOnItemSelectedListener(this);
        sortSpinner.setTag("sortSpinner");
        pronosListView = (ListView) findViewById(R.id.pronosListView);
        // The arrow image opens the sort spinner's dropdown.
        findViewById(R.id.imageSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortSpinner.performClick();
            }
        });

        concoursSpinner = (Spinner) findViewById(R.id.spinnerstateConcours);
        concoursSpinner.setTag("concoursSpinner");
        concoursSpinner.setOnItemSelectedListener(this);
        findViewById(R.id.imageSpinnerConcours).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                concoursSpinner.performClick();
            }
        });

        ficheView = (RelativeLayout) findViewById(R.id.view_ficheJoueur);
        rankTitleLabel = (TextView) findViewById(R.id.rankTitleLabel);
        listViewGainsSolo = (ListView) findViewById(R.id.gainsSolo);
        listViewGainsGroup = (ListView) findViewById(R.id.gainsGroupe);
        listViewLots = (ListView) findViewById(R.id.listPrices);
        labelSports = (TextView) findViewById(R.id.labelSport);
        labelLikeQualaza = (TextView) findViewById(R.id.labelLikeQualaza);
        booksGrid = (GridView) findViewById(R.id.gridView2);
        sportsGrid = (GridView) findViewById(R.id.gridView3);
        buttonshowPerfs = (Button) findViewById(R.id.showPerfs);
        buttonHidePerfs = (Button) findViewById(R.id.hidePrefs);
        perfsLayout = (RelativeLayout) findViewById(R.id.perfsLayout);
        listViewPerfs = (ListView) findViewById(R.id.listViewPerfs);
        listViewRankMonth  = (ListView) findViewById(R.id.listViewRankMonth);
        graph = (GraphView) findViewById(R.id.graph);
        listViewClassement = (ListView) findViewById(R.id.classementListView);

        buttonshowPerfs.setOnClickListener(showPerfs);

        // The all contest has no pronostics tab and no performance section.
        if(concourKey.equals("all")) {
            buttonProno.setEnabled(false);
            buttonshowPerfs.setVisibility(View.GONE);
        }

        if(typeView == 0) {
            followedView.setVisibility(View.GONE);
            ficheView.setVisibility(View.VISIBLE);

            buttonFicheJoueur.setBackgroundColor(getResources().getColor(R.color.button_green));
            buttonFicheJoueur.setTextColor(Color.WHITE);

            rankTitleLabel.setText("Classements " + StringHelper.getConcours(concourKey));

            loadFicheJoueur();
        } else if(typeView == 1) {
            followedView.setVisibility(View.VISIBLE);
            ficheView.setVisibility(View.GONE);

            buttonSuivi.setBackgroundColor(getResources().getColor(R.color.font_gray));
            buttonSuivi.setTextColor(Color.WHITE);

            // First page of the followed members, starting at offset 0.
            loadFollowed(0, "get_followed_users.php?user_id=" + userId, listUserFollowed, grid, false);
        } else if(typeView == 2) {
            followedView.setVisibility(View.GONE);
            ficheView.setVisibility(View.GONE);
            pronoView.setVisibility(View.VISIBLE);

            buttonProno.setBackgroundColor(getResources().getColor(R.color.button_ligth_blue));
            buttonProno.setTextColor(Color.WHITE);

            // Sets the LF match counts and limits before loadOldPronostics parses LF grids.
            initPronos();

            // Disabled until the history load finishes; loadOldPronostics enables it again in its
            // UI runnables or after a failed request.
            moreProno.setEnabled(false);

            // Enters history mode on an empty set of grids, so the add methods below use the extra
            // 50 dp history offset.
            if (!isOldProno) {
                clearGrilleGame();

                isOldProno = true;
            }

            // With a real signed-in id, neither empty nor 1, the pronostics shown are the
            // signed-in member's, whatever userId the intent carried.
            if (!User.getUser_id().equals("") && !User.getUser_id().equals("1")) {
                userId = User.getUser_id();
            } else {
                // Without one, a background autologin is attempted from the saved preferences, and
                // the shown userId is written into User right away, without waiting for that
                // login.
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Autologin needs a saved username, a saved password and the autologin
                            // flag.
                            if (settings != null && settings.getString("username", "") != "" && settings.getString("password", "") != "" && settings.getBoolean("autologin", false) != false) {
                                String xmlLogin = null;
                                try {
                                    xmlLogin = HandlePostHttp.createLoginXml(settings.getString("username", ""), settings.getString("password", ""));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                HandlePostHttp.handleXmlResponse(HandlePostHttp.sendXml(xmlLogin, Config.getServer_url() + "login.php"), context);

                                getDeviceToken();

                                updateLeftMenu();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                thread.start();

                User.setUser_id(userId);
            }


            // An empty followed list makes the app fetch the member's infos in the background,
            // unless the id is null or -1.
            if (User.getFollowed_user_id().size() == 0) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        if (User.getUser_id() != null && !User.getUser_id().equals("-1")) {
                            HandlePostHttp.getUserinfos();
                        }
                    }
                };
                thread.start();
            }

            // Loads the first history page; the button label then reads as a request for more
            // history.
            loadOldPronostics();

            moreProno.setText("+ Afficher plus");


        }

        // Shows and styles the follow button when the sheet belongs to someone else.
        checkSuiviBtn();

        followBtn.setOnClickListener(followBtnListener);

        buttonFicheJoueur.setOnClickListener(showFicheJoueur);
        buttonSuivi.setOnClickListener(showFollowed);
        buttonProno.setOnClickListener(showPronos);

        moreProno.setOnClickListener(loadMoreProno);
        searchEditText.addTextChangedListener(changeSearch);

        // The avatar is fetched on a worker thread, and only the drawable assignment is posted to
        // the UI thread.
        final Activity a = this;

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final Drawable avatar = getAvatar(userId);

                    a.runOnUiThread(new Runnable() {

                        public void run() {
                            ((ImageView)findViewById(R.id.avatar_view)).setBackgroundDrawable(avatar);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();

        // For userId 1 nothing was loaded, so the loader is hidden at once.
        if(userId.equals("1")) {
            findViewById(R.id.loaderLayout).setVisibility(View.GONE);
        }

        // Loads the next followed page starting at the current list size, with the button disabled
        // until loadFollowed enables it again.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                more.setEnabled(false);
                loadFollowed(listUserFollowed.size(), "get_followed_users.php?user_id=" + userId, listUserFollowed, grid, false);
                adapter.notifyDataSetChanged();
            }
        });

        // Encodes the search text again and requests the next page of hits from the current size
        // of usersSearchs.
        moreSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    username = URLEncoder.encode(searchEditText.getText().toString(), "utf-8");
                    username.replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                loadFollowed(usersSearchs.size(), "get_search_results.php?username=" + username + "&user_id=" + userId, usersSearchs, gridViewSearchResult, true);
                adapter.notifyDataSetChanged();
            }
        });

        // Collapses the performance section and scrolls so the show button is in view.
        buttonHidePerfs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                perfsLayout.setVisibility(View.GONE);
                buttonshowPerfs.setVisibility(View.VISIBLE);

                findViewById(R.id.scrollView9).scrollTo(0, buttonshowPerfs.getTop());
            }
        });

        // A tap on the profile section drops focus from the search field and closes the keyboard;
        // returning false lets the touch continue to the views below.
        ficheView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (searchEditText.isFocused()) {

                        searchEditText.clearFocus();

                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }

                return false;

            }

        });

        // The search key hides the suggestions and the keyboard, switches to the search results
        // section and loads their first page into an emptied list; other actions return false and
        // keep the default handling.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    listViewSearch.setVisibility(View.GONE);
                    searchEditText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    displayDefaultView();

                    searchResultLayout.setVisibility(View.VISIBLE);
                    usersSearchs.clear();

                    username = v.getText().toString();

                    try {
                        username = URLEncoder.encode(username, "utf-8");
                        username.replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    loadFollowed(0, "get_search_results.php?username=" + username + "&user_id=" + userId, usersSearchs, gridViewSearchResult, true);

                    return true;
                }

                return false;
            }
        });

        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The density scale is relative to 160 dpi, so a scale of 3.0 gives densityDpi 480.
        densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        Display display = getWindowManager().getDefaultDisplay();
        height = display.getHeight();

        // Refills the same metrics object with the display's real values before the size in inches
        // is computed.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        // Physical width in inches, e.g. 1080 px at an xdpi of 440 gives about 2.45.
        float widthInches = widthPixels/widthDpi;
        float heightInches = heightPixels/heightDpi;
        double widthInchesSquared = Math.pow(widthInches, 2);
        double heightInchesSquared = Math.pow(heightInches, 2);

        graph.getGridLabelRenderer().setHighlightZeroLines(true);
        graph.getViewport().setScalable(true);
        graph.getViewport().setScrollable(true);
        graph.getGridLabelRenderer().setLabelFormatter(new DateAsXAxisLabelFormatter(context));

        // Half the squared width under 3 means a width below about 2.45 inches; e.g. 2.3 inches
        // gives 5.29 / 2 = 2.65, so 3 date labels, while 2.6 inches gives 3.38, so 4.
        if (widthInchesSquared / 2 < 3) {
            graph.getGridLabelRenderer().setNumHorizontalLabels(3);
        } else {
            graph.getGridLabelRenderer().setNumHorizontalLabels(4);
        }

        // The X range is fixed by hand; loadPerfs sets it from the first and last point.
        graph.getViewport().setXAxisBoundsManual(true);

        ImageButton settingsButton = (ImageButton) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SettingsActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });

        // Fills the contest spinner and selects the current contest; the first selection callback
        // that follows is the one isFirstLoad skips.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.sort_spinner_item, StringHelper.getConcoursTitles());
        concoursSpinner.setAdapter(adapter);
        concoursSpinner.setSelection(StringHelper.getConcoursIndex(concourKey));
    }

    /**
     * Appends one page of members to listUsers and shows them in gridView. url is a path whose
     * query is already started, since &start= and &limit= are appended, and first is the offset of
     * the page. isSearch picks user elements and the nb_users total instead of followed_user
     * elements and the owner's counters. Each parsed member refreshes the grid at once, and a
     * final runnable pads the last row, restores the scroll position and decides whether the more
     * button stays.
     */
    public void loadFollowed(int first, final String url, final ArrayList<Users> listUsers, final GridView gridView, final Boolean isSearch) {

        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);

        final Activity a = this;

        Thread thread = new Thread() {
            public void run() {
                try {
                    final StackOverflowXmlParser parser = new StackOverflowXmlParser();
                    // Page size: 15 members on tablets, 9 on phones, i.e. five or three rows of
                    // three.
                    int limit = 0;
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        limit = 15;
                    } else {
                        limit = 9;
                    }

                    final String xml = parser.getXmlFromUrl(Config.getServer_url() + url + "&start=" + first + "&limit=" + limit);

                    if(xml == null) {
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                more.setEnabled(true);
                            }
                        });
                        return;
                    }

                    final Document doc = parser.getDomElement(xml);
                    NodeList nl;
                    if (!isSearch) {
                        nl = doc.getElementsByTagName("followed_user");
                    } else {
                        nl = doc.getElementsByTagName("user");
                    }

                    if (isSearch) {
                        // A search response must carry nb_users; without it the thread ends in the
                        // catch block before any member is parsed.
                        nbrResult = doc.getElementsByTagName("nb_users").item(0).getTextContent();
                    }

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);

                        final Users user = new Users(parser.getValue(e, "username"), parser.getValue(e, "user_id"));
                        // nb_followers must parse as an integer, or the exception stops the rest
                        // of the page.
                        user.setNbr_followers(Integer.parseInt(parser.getValue(e, "nb_followers")));

                        listUsers.add(user);

                        // The avatar is resolved on the worker thread from the avatar nodes of the
                        // member's element, before the grid is refreshed.
                        listUsers.get(listUsers.size() - 1).setAvatar(getAvatarFollowed(listUsers.get(listUsers.size() - 1).getUser_id(), e.getElementsByTagName("avatar")));


                        // A fresh adapter is set for every parsed member, so the grid grows while
                        // the page is still being read.
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                gridView.setAdapter(new FollowedUserAdapter(context, listUsers, userId, concourKey, false, false));


                                adapter.notifyDataSetChanged();

                                ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
                                // Height is 179 dp per row of three, rounding up: 10 members give
                                // 10 / 3 + 1 = 4 rows, 716 dp, and 9 members give 3 rows, 537 dp.
                                if(listUsers.size()%3 == 1 || listUsers.size()%3 == 2) {
                                    layoutParams.height = (int) HandlePxToDp.pxFromDp(context, 179*(listUsers.size()/3+1));
                                } else {
                                    layoutParams.height = (int) HandlePxToDp.pxFromDp(context, 179*(listUsers.size()/3));
                                }
                                gridView.setLayoutParams(layoutParams);
                            }
                        });
                    }

                    // For followed lists the user element describes the sheet's owner and fills
                    // the header counters and the grid title.
                    if (!isSearch) {
                        nl = doc.getElementsByTagName("user");
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);

                            final Element finalE = e;
                            a.runOnUiThread(new Runnable() {
                                public void run() {
                                    ((TextView) findViewById(R.id.followed_view)).setText(parser.getValue(finalE, "nb_followed_users"));
                                    ((TextView) findViewById(R.id.follower_view)).setText(parser.getValue(finalE, "nb_followers"));
                                    ((TextView) findViewById(R.id.views_view)).setText(parser.getValue(finalE, "nb_views"));

                                    usernameFollow = parser.getValue(finalE, "username");

                                    ((TextView) findViewById(R.id.username_label)).setText(usernameFollow);

                                    if(userId.equals(User.getUser_id())) {
                                        ((TextView) findViewById(R.id.titleGridView)).setText("Les membres que je suis : " + parser.getValue(finalE, "nb_followed_users"));
                                    } else {
                                        ((TextView) findViewById(R.id.titleGridView)).setText("Les membres suivis par " + parser.getValue(finalE, "username") + " : " + parser.getValue(finalE, "nb_followed_users"));
                                    }

                                    // nb_followed_users must be an integer; its value decides
                                    // between the grid with its shortcuts and the no-followed
                                    // message.
                                    nbrFollowed = Integer.parseInt(parser.getValue(finalE, "nb_followed_users"));

                                    if(nbrFollowed > 0) {
                                        findViewById(R.id.nofollowed).setVisibility(View.GONE);

                                        btnClassement.setVisibility(View.VISIBLE);
                                        btnPronos.setVisibility(View.VISIBLE);

                                    } else {
                                        findViewById(R.id.nofollowed).setVisibility(View.VISIBLE);

                                        btnClassement.setVisibility(View.GONE);
                                        btnPronos.setVisibility(View.GONE);

                                        gridView.setVisibility(View.GONE);
                                    }

                                    // The all contest never offers the ranking or pronostics
                                    // shortcuts, whatever the count.
                                    if(concourKey.equals("all")) {
                                        btnClassement.setVisibility(View.GONE);
                                        btnPronos.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }


                    // Posted after all per-member runnables, so it runs after them and sees the
                    // final list.
                    a.runOnUiThread(new Runnable() {
                        public void run() {

                            more.setEnabled(true);

                            if (isSearch) {
                                titleSearchResult.setText("Nombre de résultats : " + nbrResult);

                                // Once the loaded hits reach the total, the more button is hidden;
                                // the count is taken before the padding cells are added.
                                int nb = Integer.parseInt(nbrResult);

                                if (nb <= listUsers.size()) {
                                    moreSearchBtn.setVisibility(View.GONE);
                                }
                            }

                            scrollview.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Scrolls to where the new page starts, 179 dp per full row
                                    // past the first nine members; e.g. 18 members give (18 - 9) /
                                    // 3 = 3 rows, 537 dp, and 9 members give 0.
                                    scrollview.scrollTo(0, (int) HandlePxToDp.pxFromDp(context, 179*((listUsers.size()-9)/3)));
                                }
                            }, 100L);

                            // Fill the last grid row with empty cells
                            if (listUsers.size()%3 == 1) {
                                // Pads to a multiple of three, e.g. 10 members become 12 cells
                                // with two empty users.
                                listUsers.add(new Users("", ""));
                                listUsers.add(new Users("", ""));
                            } else if (listUsers.size()%3 == 2) {
                                listUsers.add(new Users("", ""));
                            }

                            // Rebuilt after padding so the empty cells are drawn too.
                            gridView.setAdapter(new FollowedUserAdapter(context, listUsers, userId, concourKey, false, false));

                            findViewById(R.id.loaderLayout).setVisibility(View.GONE);

                            if (!isSearch) {
                                // For the followed loads in this class listUsers already is
                                // listUserFollowed, so the assignment keeps the same list; the
                                // same holds for usersSearchs below.
                                listUserFollowed = listUsers;

                                // nbrFollowed is set by a runnable posted earlier from this same
                                // thread, and those run in order, so the total is already up to
                                // date here.
                                if (listUsers.size() >= nbrFollowed) {
                                    // The count includes padding: with 10 followed, the first
                                    // phone page holds 9 and the button stays, the second adds 1
                                    // and pads to 12, which hides it.
                                    more.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                usersSearchs = listUsers;
                            }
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
     * Loads the profile section for userId and concourKey: header counters, rankings, solo and
     * group winnings, won prizes and the four preference lists. The signed-in member's XML is
     * reused from XmlFicheJoueur while fresh, and for that member the parsed counters and
     * preferences are also copied into User. Each block is parsed on the worker thread and then
     * drawn by its own UI runnable, so blocks appear in the order they are parsed.
     */
    public void loadFicheJoueur() {

        // On the member's own sheet the preference headings are worded in the first person.
        if(userId.equals(User.getUser_id())) {
            titleLabel = (TextView) findViewById(R.id.titleLikeQualaza);
            titleLabel.setText("J'apprécie :");

            titleLabel = (TextView) findViewById(R.id.titleFavSport);
            titleLabel.setText("Mes sports favoris :");
        }

        final Activity a = this;

        Thread thread = new Thread() {
            Users user = null;

            public void run() {
                try {

                    String xml;
                    final StackOverflowXmlParser parser = new StackOverflowXmlParser();

                    // Own profile data is cached for 15 minutes
                    if(XmlFicheJoueur.getDateDico().get(concourKey + "-" + userId) != null && XmlFicheJoueur.getDateDico().get(concourKey + "-" + userId).getTime() - new Date().getTime() >= -900000) {
                        // Even with a fresh entry, another member's sheet is fetched again, and
                        // the stored XML and date are left as they were.
                        if(!userId.equals(User.getUser_id())) {
                            xml = parser.getXmlFromUrl(Config.getServer_url() + "get_fiche_joueur.php?user_id=" + userId + "&concours_key=" + concourKey);
                        } else {
                            xml = XmlFicheJoueur.getXmlDico().get(concourKey + "-" + userId);
                        }
                    } else {
                        // When the entry is stale, the timestamp is reset before the request, and
                        // the response is stored under concourKey and the requested userId.
                        XmlFicheJoueur.setDateDico(new Date(), concourKey + "-" + userId);

                        xml = parser.getXmlFromUrl(Config.getServer_url() + "get_fiche_joueur.php?user_id=" + userId + "&concours_key=" + concourKey);

                        XmlFicheJoueur.setXmlDico(xml, concourKey + "-" + userId);
                    }

                    if(xml == null) {
                        // No answer is kept: the next visit asks the server again.
                        XmlFicheJoueur.getDateDico().remove(concourKey + "-" + userId);
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            }
                        });
                        return;
                    }

                    Document doc = parser.getDomElement(xml);
                    // Each user element updates the header on the UI thread; for the signed-in
                    // member the counters and pseudo are also written to User.
                    NodeList nl = doc.getElementsByTagName("user");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        user = new Users(parser.getValue(e, "username"), parser.getValue(e, "user_id"));

                        final Element finalE = e;

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(R.id.followed_view)).setText(parser.getValue(finalE, "nb_followed_users"));
                                ((TextView) findViewById(R.id.follower_view)).setText(parser.getValue(finalE, "nb_followers"));
                                ((TextView) findViewById(R.id.views_view)).setText(parser.getValue(finalE, "nb_views"));

                                usernameFollow = parser.getValue(finalE, "username");

                                ((TextView) findViewById(R.id.username_label)).setText(usernameFollow);

                                // The counters parsed here and below must be integers.
                                nbrFollowedUser = Integer.parseInt(parser.getValue(finalE, "nb_followed_users"));

                                if(User.getUser_id().equals(userId)) {
                                    User.setNb_followed_user(Integer.parseInt(parser.getValue(finalE, "nb_followed_users")));
                                    User.setNb_followers(Integer.parseInt(parser.getValue(finalE, "nb_followers")));
                                    User.setNb_views(Integer.parseInt(parser.getValue(finalE, "nb_views")));
                                    User.setPseudo(parser.getValue(finalE, "username"));
                                }
                            }
                        });
                    }

                    // Each user_ranking adds one entry to every parallel list and one RankUser;
                    // the lists are not emptied here, so they keep entries from any earlier call.
                    NodeList nlRank = doc.getElementsByTagName("user_rankings");

                    for (int i = 0; i < nlRank.getLength(); i++) {
                        Element eRank = (Element) nlRank.item(i);

                        NodeList nlRanking = eRank.getElementsByTagName("user_ranking");

                        for (int j = 0; j < nlRanking.getLength(); j++) {
                            Element e = (Element) nlRanking.item(j);

                            modeList.add(parser.getValue(e, "mode"));
                            ranking.add(parser.getValue(e, "ranking"));
                            particip.add(parser.getValue(e, "particip"));
                            progression.add(parser.getValue(e, "progression"));
                            nbPoints.add(parser.getValue(e, "nb_points"));
                            winnings.add(parser.getValue(e, "winnings"));
                            concourKeyList.add(parser.getValue(e, "concours_key"));

                            // An empty month keeps the previous value, so a ranking without a
                            // month is labelled with the month of the last ranking that had one.
                            if(!parser.getValue(e, "month").equals("")) {
                                month = parser.getValue(e, "month");
                            }

                            NodeList nlGame = e.getElementsByTagName("game");

                            // gameKey and shortTitle end up with the last game of this ranking, or
                            // keep the values of an earlier ranking when this one has no game
                            // element.
                            for(int k = 0; k < nlGame.getLength(); k++) {
                                Element e1 = (Element) nlGame.item(k);

                                gameKey = parser.getValue(e1, "game_key");
                                shortTitle = parser.getValue(e1, "short_title");
                            }

                            RankUser rankUser = new RankUser(parser.getValue(e, "mode"),
                                    parser.getValue(e, "ranking"), parser.getValue(e, "progression"),
                                    parser.getValue(e, "nb_points"), parser.getValue(e, "winnings"), month, gameKey, shortTitle);
                            // The period title comes from the ranking's own short_title, not from
                            // the game's.
                            rankUser.setTitlePeriod(parser.getValue(e, "short_title"));
                            ranksUsersList.add(rankUser);
                        }
                    }

                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            ClassementAdapter adapter = new ClassementAdapter(context, ranksUsersList, concourKeyList, concourKey);
                            listViewClassement.setAdapter(adapter);
                            ViewGroup.LayoutParams params = listViewClassement.getLayoutParams();
                            // 25 dp per ranking row, e.g. four rankings give a 100 dp list.
                            params.height = (int) HandlePxToDp.pxFromDp(context, ranksUsersList.size() * 25);
                            listViewClassement.setLayoutParams(params);

                            // The loader is hidden once rankings are drawn, while winnings, prizes
                            // and preferences are still being parsed.
                            findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                        }
                    });

                    // Gains are read from gain elements under solo and under group into two
                    // separate lists.
                    NodeList nlGain = doc.getElementsByTagName("gains_list");

                    for (int i = 0; i < nlGain.getLength(); i++) {
                        Element eGain = (Element) nlGain.item(i);

                        nl = eGain.getElementsByTagName("solo");

                        for(int j = 0; j < nl.getLength(); j++) {
                            Element e = (Element) nl.item(j);

                            NodeList nlGroup = e.getElementsByTagName("gain");

                            for(int k = 0; k < nlGroup.getLength(); k++) {
                                Element eg = (Element) nlGroup.item(k);

                                Gains gain = new Gains(parser.getValue(eg, "date"), parser.getValue(eg, "concours"), parser.getValue(eg, "price"));

                                gainsListSolo.add(gain);
                            }
                        }

                        nl = eGain.getElementsByTagName("group");

                        for(int j = 0; j < nl.getLength(); j++) {
                            Element e = (Element) nl.item(j);

                            NodeList nlGroup = e.getElementsByTagName("gain");

                            for(int k = 0; k < nlGroup.getLength(); k++) {
                                Element eg = (Element) nlGroup.item(k);

                                Gains gain = new Gains(parser.getValue(eg, "date"), parser.getValue(eg, "concours"), parser.getValue(eg, "price"));

                                gainsListGroup.add(gain);
                            }
                        }
                    }

                    a.runOnUiThread(new Runnable() {
                        public void run() {

                            // An empty list hides its own list and heading; the shared heading
                            // goes only when both lists are empty.
                            if(gainsListSolo.size() == 0) {
                                listViewGainsSolo.setVisibility(View.GONE);
                                findViewById(R.id.textView9).setVisibility(View.GONE);
                            }

                            if(gainsListGroup.size() == 0) {
                                listViewGainsGroup.setVisibility(View.GONE);
                                findViewById(R.id.textView14).setVisibility(View.GONE);
                            }

                            if(gainsListGroup.size() == 0 && gainsListSolo.size() == 0) {
                                findViewById(R.id.textView8).setVisibility(View.GONE);
                            }

                            GainsAdapter adapter = new GainsAdapter(context, gainsListSolo);
                            listViewGainsSolo.setAdapter(adapter);
                            ViewGroup.LayoutParams params = listViewGainsSolo.getLayoutParams();
                            // 25 dp per gain row, as for the rankings.
                            params.height = (int) HandlePxToDp.pxFromDp(context, gainsListSolo.size() * 25);
                            listViewGainsSolo.setLayoutParams(params);

                            GainsAdapter groupAdapter = new GainsAdapter(context, gainsListGroup);
                            listViewGainsGroup.setAdapter(groupAdapter);
                            params = listViewGainsGroup.getLayoutParams();
                            params.height = (int) HandlePxToDp.pxFromDp(context, gainsListGroup.size() * 25);
                            listViewGainsGroup.setLayoutParams(params);
                        }
                    });

                    // The lots_won_list element must be present; without it the exception ends the
                    // thread before the preferences are parsed.
                    Element eLot = (Element) doc.getElementsByTagName("lots_won_list").item(0);

                    NodeList nlLot = eLot.getElementsByTagName("lot");
                    lotsList = parser.getLots(nlLot);

                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            if (lotsList.size() > 0) {
                                findViewById(R.id.noPrice).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.noPrice).setVisibility(View.VISIBLE);
                            }

                            LotsAdapter adapter = new LotsAdapter(context, lotsList, false);
                            listViewLots.setAdapter(adapter);
                            ViewGroup.LayoutParams params = listViewLots.getLayoutParams();
                            // 60 dp per prize row.
                            params.height = (int) HandlePxToDp.pxFromDp(context, lotsList.size() * 60);
                            listViewLots.setLayoutParams(params);
                        }
                    });

                    // Each user_prefs element must contain the four lists read below; their items
                    // are all marked checked since they are the member's own choices.
                    NodeList nlPrefs = doc.getElementsByTagName("user_prefs");

                    for (int i = 0; i < nlPrefs.getLength(); i++) {
                        Element ePrefs = (Element) nlPrefs.item(i);

                        Element e = (Element) ePrefs.getElementsByTagName("ps_game_list").item(0);

                        NodeList nlPs = e.getElementsByTagName("ps_game");

                        psGameList = parser.parsePsGame(nlPs);

                        for(int j = 0; j < psGameList.size(); j++) {
                            psGameList.get(j).setIsChecked(true);
                        }

                        // Only the signed-in member's own sheet updates the global preference
                        // lists held by User.
                        if(userId != null && userId.equals(User.getUser_id())) {
                            User.setPsGameList(psGameList);
                        }

                        e = (Element) ePrefs.getElementsByTagName("book_list").item(0);
                        nlPs = e.getElementsByTagName("book");
                        bookList = parser.parseBooks(nlPs);

                        for(int j = 0; j < bookList.size(); j++) {
                            bookList.get(j).setIsChecked(true);
                        }

                        if(userId != null && userId.equals(User.getUser_id())) {
                            User.setBookList(bookList);
                        }

                        e = (Element) ePrefs.getElementsByTagName("like_qualaza_list").item(0);
                        nlPs = e.getElementsByTagName("like_qualaza");
                        likeQualazaList = parser.parseLikeQualaza(nlPs);

                        for(int j = 0; j < likeQualazaList.size(); j++) {
                            likeQualazaList.get(j).setIsChecked(true);
                        }

                        if(userId != null && userId.equals(User.getUser_id())) {
                            User.setLikeQualazaList(likeQualazaList);
                        }

                        e = (Element) ePrefs.getElementsByTagName("sport_list").item(0);
                        nlPs = e.getElementsByTagName("sport");
                        sportList = parser.parseSport(nlPs);

                        for(int j = 0; j < sportList.size(); j++) {
                            sportList.get(j).setIsChecked(true);
                        }

                        if(userId != null && userId.equals(User.getUser_id())) {
                            User.setSportList(sportList);
                        }
                    }

                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            // Names are appended to the label's existing text, comma-separated,
                            // e.g. two sports A and B add A, B.
                            for(int i = 0; i < likeQualazaList.size(); i++) {
                                labelLikeQualaza.setText(labelLikeQualaza.getText() + ((i > 0) ? ", " : "") + likeQualazaList.get(i).getName());
                            }

                            for(int i = 0; i < sportList.size(); i++) {
                                labelSports.setText(labelSports.getText() + ((i > 0) ? ", " : "") + sportList.get(i).getName());
                            }

                            // The adapter holds the same list that the padding is added to next,
                            // so the empty books are drawn as filler cells.
                            BooksAdapter adapter = new BooksAdapter(context, bookList);

                            booksGrid.setAdapter(adapter);
                            ViewGroup.LayoutParams params = booksGrid.getLayoutParams();
                            // Pads to a multiple of three at 65 dp per row, e.g. 4 books become 6
                            // cells, 2 rows, 130 dp.
                            if (bookList.size() % 3 == 2) {
                                bookList.add(new Book("", "", "", ""));
                            } else if (bookList.size() % 3 == 1) {
                                bookList.add(new Book("", "", "", ""));
                                bookList.add(new Book("", "", "", ""));
                            }
                            params.height = (int) HandlePxToDp.pxFromDp(context, 65 * (bookList.size() / 3));
                            booksGrid.setLayoutParams(params);

                            SportsAdapter sportsAdapter = new SportsAdapter(context, psGameList);

                            sportsGrid.setAdapter(sportsAdapter);

                            if (psGameList.size() % 3 == 2) {
                                psGameList.add(new PsGame("", ""));
                            } else if (psGameList.size() % 3 == 1) {
                                psGameList.add(new PsGame("", ""));
                                psGameList.add(new PsGame("", ""));
                            }

                            params = sportsGrid.getLayoutParams();

                            // 45 dp per row of three; the product is computed first, so 5 games
                            // padded to 6 give 45 * 6 / 3 = 90 dp.
                            params.height = (int) HandlePxToDp.pxFromDp(context, 45 * psGameList.size() / 3);

                            sportsGrid.setLayoutParams(params);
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
     * Loads the member's upcoming pronostics for the contest and draws them: LF and PMU grids and
     * score sheets are added to bg_layout one per game, while PS pronostics go into
     * pronosListView. The caller clears the previous grids first, as showPronos does.
     */
    public void loadPronostics() {
        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);

        final Activity a = this;
        Thread thread = new Thread() {
            public void run() {
                try {
                    final StackOverflowXmlParser parser = new StackOverflowXmlParser();
                    String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_coming_user_pronos.php?concours_key="
                            + concourKey + "&user_id=" + userId);

                    if(xml == null) {
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            }
                        });
                        return;
                    }

                    Document doc = parser.getDomElement(xml);
                    NodeList nl = doc.getElementsByTagName("user_prono");
                    // The contest key selects the parser and the drawing method; keys outside
                    // these groups draw nothing.
                    if(concourKey.equals("lf7") || concourKey.equals("lf15")) {
                        // nbr_matchs and the double and triple limits come from initPronos, which
                        // showPronos calls first.
                        lfGames = parser.getLFPronos(nl, nbr_matchs, nbr_max_double, nbr_max_triple, null, getApplicationContext());

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                if(lfGames.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                for(int i = 0; i < lfGames.size(); i++) {
                                    // Each game is registered by key before addGrilleLF runs,
                                    // since that method reads the game back from
                                    // dictionnaire_grille.
                                    dictionnaire_grille.put(lfGames.get(i).getKey(), lfGames.get(i));
                                    addGrilleLF(lfGames.get(i).getKey());
                                }

                                moreProno.setVisibility(View.VISIBLE);
                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            }
                        });
                    } else if(concourKey.equals("pmu")) {
                        pmuGames = parser.getPMUGames(nl, null);

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                if(pmuGames.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                for(int i = 0; i < pmuGames.size(); i++) {
                                    // The pronostic list is normalized against the game's
                                    // non-runners before it is stored and drawn.
                                    pmuGames.get(i).setList_prono(HandlePMUGames.getNormalizedProno(pmuGames.get(i).getList_prono(), pmuGames.get(i).getNon_partants()));
                                    dictionnaire_grille_pmu.put(pmuGames.get(i).getKey(), pmuGames.get(i));
                                    addPMUGrille(pmuGames.get(i).getKey());
                                }

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);

                                moreProno.setVisibility(View.VISIBLE);
                            }
                        });
                    } else if(concourKey.equals("scol1") || concourKey.equals("scoldc") || concourKey.equals("scocopa") || concourKey.equals("scoeuro") || concourKey.equals("scocdm")) {
                        scoresGames = parser.getScoresGames(nl, null, false);

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                if(scoresGames.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                for(int i = 0; i < scoresGames.size(); i++) {
                                    addGrilleScore(i);
                                }

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);

                                moreProno.setVisibility(View.VISIBLE);
                            }
                        });
                    } else if(concourKey.equals("parions") || concourKey.equals("challenge")) {
                        // Cleared and then replaced by the parser's new list for this response.
                        pronosPS.clear();
                        pronosPS = parser.getPSPronos(nl, null);

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                if(pronosPS.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                moreProno.setVisibility(View.VISIBLE);

                                pronosListView.setVisibility(View.VISIBLE);

                                pronosPSAdapter = new PronosPSAdapter(context, pronosPS, null, userId, concourKey, true);
                                pronosListView.setAdapter(pronosPSAdapter);
                                ViewGroup.LayoutParams params = pronosListView.getLayoutParams();

                                // Estimated height: 140 dp per prono, 0.65 dp per comment
                                // character and 35 dp per game; the compound assignment truncates
                                // to int, e.g. 140 + 10 * 0.65 gives 146, and one prono with a
                                // 100-character comment and two games gives 275 dp.
                                int pix = 0;
                                for(int i = 0; i < pronosPS.size(); i++) {
                                    if(concourKey.equals("parions")) {
                                        pix +=140;
                                    } else {
                                        pix +=140;
                                    }

                                    if(pronosPS.get(i).getComment() != null) {
                                        pix += pronosPS.get(i).getComment().length() * 0.65;
                                    }
                                    pix += pronosPS.get(i).getPSGames().size() * 35;
                                }

                                params.height = (int) HandlePxToDp.pxFromDp(context, pix);

                                pronosListView.setLayoutParams(params);

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);

                            }
                        });
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };

        thread.start();
    }

    /**
     * Loads one history page of five pronostics from offset nbrOld in sortKey order and appends it
     * to what is already drawn. For LF, PMU and score contests the games are then completed with
     * their details, from the local cache when a file exists and otherwise from one get_game_infos
     * request. The history title is refreshed at the end, also after a parsing error, but not
     * after a failed request.
     */
    public void loadOldPronostics() {
        noPronosLabel.setVisibility(View.GONE);

        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);

        // Sorting applies only to history, so the spinner and its arrow appear here and showPronos
        // hides them.
        sortSpinner.setVisibility(View.VISIBLE);
        findViewById(R.id.imageSpinner).setVisibility(View.VISIBLE);

        final Activity a = this;
        Thread thread = new Thread() {
            public void run() {
                try {
                    final StackOverflowXmlParser parser = new StackOverflowXmlParser();
                    String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_last_user_pronos.php?concours_key="
                            + concourKey + "&user_id=" + userId + "&start=" + nbrOld + "&limit=5&sort=" + sortKey);

                    // The sort options are parsed once, from the first successful history
                    // response.
                    if(sortsNameList.size() == 0 && xml != null) {
                        parseSortList(xml);
                    }

                    if(xml == null) {
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                moreProno.setEnabled(true);
                            }
                        });
                        return;
                    }

                    Document doc = parser.getDomElement(xml);

                    // nb_pronos must be present and numeric; it sets the total shown in the title.
                    nbrOldPronos = Integer.parseInt(doc.getElementsByTagName("nb_pronos").item(0).getTextContent());

                    NodeList nl = doc.getElementsByTagName("user");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);

                        final Element finalE = e;

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                ((TextView) findViewById(R.id.followed_view)).setText(parser.getValue(finalE, "nb_followed_users"));
                                ((TextView) findViewById(R.id.follower_view)).setText(parser.getValue(finalE, "nb_followers"));
                                ((TextView) findViewById(R.id.views_view)).setText(parser.getValue(finalE, "nb_views"));

                                usernameFollow = parser.getValue(finalE, "username");

                                ((TextView) findViewById(R.id.username_label)).setText(usernameFollow);

                                nbrFollowedUser = Integer.parseInt(parser.getValue(finalE, "nb_followed_users"));

                                if(User.getUser_id().equals(userId)) {
                                    User.setNb_followed_user(Integer.parseInt(parser.getValue(finalE, "nb_followed_users")));
                                    User.setNb_followers(Integer.parseInt(parser.getValue(finalE, "nb_followers")));
                                    User.setNb_views(Integer.parseInt(parser.getValue(finalE, "nb_views")));
                                    User.setPseudo(parser.getValue(finalE, "username"));
                                }
                            }
                        });
                    }

                    nl = doc.getElementsByTagName("user_prono");

                    if(concourKey.equals("lf7") || concourKey.equals("lf15")) {
                        lfGames.clear();
                        lfGames = parser.getLFPronos(nl, nbr_matchs, nbr_max_double, nbr_max_triple, null, getApplicationContext());

                        // One request asks for the details of the page's games, with the body
                        // built by HandleXml.createXML from the game lists.
                        String xml2 = HandlePostHttp.sendXml(HandleXml.createXML(concourKey, lfGames, pmuGames, context, null), Config.getServer_url() + "get_game_infos.php");
                        Document doc2 = parser.getDomElement(xml2);
                        try {
                            nl = ((Element) doc2.getElementsByTagName("games_" + concourKey).item(0)).getElementsByTagName("game");
                            nlLength = nl.getLength();
                        } catch (Exception e3) {
                            nlLength = 0;
                        }

                        // Games without a cached file are filled from the server response, the others from the cache
                        int index1 = 0;
                        // Server entries are consumed in order only for uncached games, so the
                        // response must list them in the same order; e.g. with game A cached and B
                        // and C not, B takes entry 0 and C entry 1.
                        for (int i = 0; i < lfGames.size(); i++) {
                            if (HandleXml.getFileXml(lfGames.get(i).getKey(), concourKey, context) == null) {
                                lfGames.set(i, parser.getGameLF((Element) nl.item(index1), lfGames.get(i), getApplicationContext()));
                                index1++;
                            } else {
                                Document doc3 = parser.getDomElement(HandleXml.getFileXml(lfGames.get(i).getKey(), concourKey, context));
                                NodeList nl3 = doc3.getElementsByTagName("game");
                                lfGames.set(i, parser.getGameLF((Element) nl3.item(0), lfGames.get(i), getApplicationContext()));
                            }
                        }

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                moreProno.setEnabled(true);

                                if (lfGames.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                for (int i = 0; i < lfGames.size(); i++) {
                                    dictionnaire_grille.put(lfGames.get(i).getKey(), lfGames.get(i));
                                    addGrilleLF(lfGames.get(i).getKey());
                                    // Each drawn grid moves the offset of the next page on by one.
                                    nbrOld++;
                                }

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            }
                        });
                    } else if(concourKey.equals("pmu")) {
                        pmuGames = parser.getPMUGames(nl, null);

                        String xml2 = HandlePostHttp.sendXml(HandleXml.createXML(concourKey, lfGames, pmuGames, context, null), Config.getServer_url() + "get_game_infos.php");
                        Document doc2 = parser.getDomElement(xml2);
                        try {
                            nl = ((Element) doc2.getElementsByTagName("games_" + concourKey).item(0)).getElementsByTagName("game");
                            nlLength = nl.getLength();
                        } catch (Exception e3) {
                            nlLength = 0;
                        }

                        int index1 = 0;
                        for (int i = 0; i < pmuGames.size(); i++) {
                            if (HandleXml.getFileXml(pmuGames.get(i).getKey(), concourKey, context) == null) {
                                pmuGames.set(i, parser.getGamePMU((Element) nl.item(index1), pmuGames.get(i), getApplicationContext()));
                                index1++;
                            } else {
                                Document doc3 = parser.getDomElement(HandleXml.getFileXml(pmuGames.get(i).getKey(), concourKey, context));
                                NodeList nl3 = doc3.getElementsByTagName("game");

                                pmuGames.set(i, parser.getGamePMU((Element) nl3.item(0), pmuGames.get(i), getApplicationContext()));

                            }
                        }

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                moreProno.setEnabled(true);

                                if(pmuGames.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                for(int i = 0; i < pmuGames.size(); i++) {
                                    pmuGames.get(i).setList_prono(HandlePMUGames.getNormalizedProno(pmuGames.get(i).getList_prono(), pmuGames.get(i).getNon_partants()));
                                    dictionnaire_grille_pmu.put(pmuGames.get(i).getKey(), pmuGames.get(i));
                                    addPMUGrille(pmuGames.get(i).getKey());
                                    nbrOld++;
                                }

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            }
                        });
                    } else if(concourKey.equals("scol1") || concourKey.equals("scoldc") || concourKey.equals("scocopa") || concourKey.equals("scoeuro") || concourKey.equals("scocdm")) {
                        // Score pronostics are parsed with the history flag set, unlike the
                        // upcoming load.
                        scoresGames = parser.getScoresGames(nl, null, true);

                        String xml2 = HandlePostHttp.sendXml(HandleXml.createXML(concourKey, lfGames, pmuGames, context, scoresGames), Config.getServer_url() + "get_game_infos.php");

                        Document doc2 = parser.getDomElement(xml2);
                        try {
                            nl = ((Element) doc2.getElementsByTagName("games_" + concourKey).item(0)).getElementsByTagName("game");
                        } catch (Exception e3) {
                        }

                        int index1 = 0;
                        for (int i = 0; i < scoresGames.size(); i++) {
                            if (HandleXml.getFileXml(scoresGames.get(i).getKey(), concourKey, context) == null) {
                                scoresGames.set(i, parser.getGameScore((Element) nl.item(index1), scoresGames.get(i), getApplicationContext()));
                                index1++;
                            } else {
                                Document doc3 = parser.getDomElement(HandleXml.getFileXml(scoresGames.get(i).getKey(), concourKey, context));
                                NodeList nl3 = doc3.getElementsByTagName("game");

                                scoresGames.set(i, parser.getGameScore((Element) nl3.item(0), scoresGames.get(i), getApplicationContext()));

                            }
                        }

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                moreProno.setEnabled(true);

                                if (scoresGames.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                for (int i = 0; i < scoresGames.size(); i++) {
                                    addGrilleScore(i);

                                    nbrOld++;
                                }

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);

                            }
                        });
                    } else if(concourKey.equals("parions") || concourKey.equals("challenge")) {
                        // PS pronostics are parsed on the UI thread, with the current pronosPS
                        // passed to the parser.
                        final NodeList tempNodeList = nl;
                        a.runOnUiThread(new Runnable() {
                            public void run() {

                                pronosPS = parser.getPSPronos(tempNodeList, pronosPS);

                                moreProno.setVisibility(View.VISIBLE);
                                moreProno.setEnabled(true);

                                pronosListView.setVisibility(View.VISIBLE);

                                oldPronosPSAdapter = new PronosPSAdapter(context, pronosPS, null, userId, concourKey, true);
                                pronosListView.setAdapter(oldPronosPSAdapter);
                                ViewGroup.LayoutParams params = pronosListView.getLayoutParams();

                                // 80 dp per prono plus 40 dp per game, e.g. three pronos of two
                                // games each give 3 * (80 + 80) = 480 dp.
                                int pix = 0;
                                for (int i = 0; i < pronosPS.size(); i++) {
                                    pix += 80;
                                    pix += pronosPS.get(i).getPSGames().size() * 40;
                                }

                                if(pronosPS.size() <= 0) {
                                    noPronosLabel.setVisibility(View.VISIBLE);
                                } else {
                                    noPronosLabel.setVisibility(View.GONE);
                                }

                                params.height = (int) HandlePxToDp.pxFromDp(context, pix);


                                pronosListView.setLayoutParams(params);

                                // For PS the offset is the size of the list returned by the parser
                                // rather than a per-page count.
                                nbrOld = pronosPS.size();

                                // When the drawn count equals the total and is non-zero, the more
                                // button is disabled and hidden.
                                if(nbrOldPronos == nbrOld && nbrOld > 0) {
                                    moreProno.setEnabled(false);
                                    moreProno.setVisibility(View.GONE);
                                }

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after the branches above, also when one of them threw, but not after the
                // early return on a failed request.
                a.runOnUiThread(new Runnable() {
                    public void run() {
                        label_title_game.setText("Pronostics " + StringHelper.getConcours(concourKey) + " - Historique : " + nbrOldPronos + " pronos.");
                    }
                });
            }
        };

        thread.start();

    }

    /**
     * Reads the sort options from sort_list and sort elements into the parallel name and key
     * lists. It runs on the history worker thread; each entry posts a runnable that rebuilds the
     * spinner from the whole name list and selects the first entry, which isFirstOld keeps from
     * triggering a reload.
     */
    public void parseSortList(String xml) {
        final StackOverflowXmlParser parser = new StackOverflowXmlParser();
        Document doc = parser.getDomElement(xml);
        NodeList nl;
        NodeList nl2;
        Element e;
        Element e2;

        nl = doc.getElementsByTagName("sort_list");

        for(int i = 0; i < nl.getLength(); i++) {
            e = (Element)nl.item(i);

            nl2 = e.getElementsByTagName("sort");

            for(int j = 0; j < nl2.getLength(); j++) {
                e2 = (Element)nl2.item(j);

                sortsNameList.add(parser.getValue(e2, "name"));
                sortsKeyList.add(parser.getValue(e2, "key"));

                runOnUiThread(new Runnable() {
                    public void run() {
                        spinnerLayout.setVisibility(View.VISIBLE);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.sort_spinner_item, sortsNameList);
                        sortSpinner.setAdapter(adapter);
                        sortSpinner.setSelection(0);
                    }
                });


            }
        }
    }

    /**
     * Handles both spinners. The first callback of each is ignored, since it follows the initial
     * selection made in code; later contest choices open a new sheet for the same member, and
     * later sort choices reload the history from the start.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        if (adapterView.getTag() != null && adapterView.getTag().equals("concoursSpinner")) {
            if (isFirstLoad) {
                isFirstLoad = false;
            } else {
                Intent intent;
                intent = new Intent(context, FicheJoueurActivity.class);
                // The position maps to a key through StringHelper.getConcoursKey, whose order must
                // match the titles shown in the spinner.
                intent.putExtra("concourKey", StringHelper.getConcoursKey().get(i));
                intent.putExtra("type", 0);
                intent.putExtra("userId", userId);

                // The new sheet starts on top of this one, which stays in the back stack.
                startActivity(intent);
            }
        } else if(adapterView.getTag() != null && adapterView.getTag().equals("sortSpinner")) {
            if (isFirstOld) {
                isFirstOld = false;
            } else {
                // clearGrilleGame resets nbrOld, so the reload starts at offset 0 with the new
                // sort key.
                sortKey = sortsKeyList.get(i);
                clearGrilleGame();
                loadOldPronostics();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Expands the performance section; the data is requested while perfsList is empty, and never
     * for userId 1.
     */
    public View.OnClickListener showPerfs = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            perfsLayout.setVisibility(View.VISIBLE);
            buttonshowPerfs.setVisibility(View.GONE);

            if(perfsList.size() == 0 && !userId.equals("1")) {
                loadPerfs();
            }
        }
    };

    /**
     * Shows the followed grid and loads its first page if the grid is still empty.
     */
    public View.OnClickListener showFollowed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            displayDefaultView();

            followedView.setVisibility(View.VISIBLE);

            searchResultLayout.setVisibility(View.GONE);

            buttonSuivi.setBackgroundColor(getResources().getColor(R.color.font_gray));
            buttonSuivi.setTextColor(Color.WHITE);

            if (listUserFollowed.size() == 0 && !userId.equals("1")) {
                loadFollowed(0, "get_followed_users.php?user_id=" + userId, listUserFollowed, grid, false);
            }
        }
    };

    /**
     * Shows the profile section and loads it only if no ranking has been parsed yet.
     */
    public View.OnClickListener showFicheJoueur = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            displayDefaultView();
            ficheView.setVisibility(View.VISIBLE);

            buttonFicheJoueur.setBackgroundColor(getResources().getColor(R.color.button_green));
            buttonFicheJoueur.setTextColor(Color.WHITE);

            rankTitleLabel.setText("Classements " + StringHelper.getConcours(concourKey));

            if(modeList.size() == 0 && !userId.equals("1")) {
                loadFicheJoueur();
            }
        }
    };

    /**
     * Shows upcoming pronostics: sets a title per contest key, then reloads when nothing was
     * loaded yet or when history is on screen, leaving history mode first.
     */
    public View.OnClickListener showPronos = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            displayDefaultView();
            pronoView.setVisibility(View.VISIBLE);
            buttonProno.setBackgroundColor(getResources().getColor(R.color.button_ligth_blue));
            buttonProno.setTextColor(Color.WHITE);

            if(concourKey.equals("lf7")) {
                label_title_game.setText("Pronostics Loto Foot 7 - Pronos à venir");
            } else if (concourKey.equals("lf15")) {
                label_title_game.setText("Pronostics Loto Foot 15 - Pronos à venir");
            } else if (concourKey.equals("pmu")) {
                label_title_game.setText("Pronostics Quinté + - Pronos à venir");
            } else if (concourKey.equals("scol1")) {
                label_title_game.setText("Pronostics Ligue 1 - Pronos à venir");
            } else if (concourKey.equals("scocdm")) {
                label_title_game.setText("Pronostics Coupe du Monde 2018 - Pronos à venir");
            } else if (concourKey.equals("scoldc")) {
                label_title_game.setText("Pronostics L. Champions - Pronos à venir");
            } else if (concourKey.equals("parions")) {
                label_title_game.setText("Pronostics PS - Pronos à venir");
            } else if (concourKey.equals("challenge")) {
                label_title_game.setText("Pronostics Challenge - Pronos à venir");
            } else if (concourKey.equals("scoeuro")) {
                label_title_game.setText("Pronostics Euro 2020 - Pronos à venir");
            }



            initPronos();



            // Upcoming pronostics already on screen are kept; clearing first keeps history grids
            // from staying below the new ones.
            if (!isLoad || isOldProno) {

                if(!userId.equals("1")) {

                    clearGrilleGame();

                    isOldProno = false;
                    sortSpinner.setVisibility(View.GONE);
                    findViewById(R.id.imageSpinner).setVisibility(View.GONE);
                    moreProno.setText("Afficher anciens pronos");
                    loadPronostics();

                    isLoad = true;
                }
            }
        }
    };

    /**
     * Switches to history on the first press, clearing the upcoming grids and scrolling to the
     * top, and appends the next history page on each later press.
     */
    public View.OnClickListener loadMoreProno = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            moreProno.setEnabled(false);

            if (!isOldProno) {
                clearGrilleGame();

                findViewById(R.id.scrollView9).scrollTo(0, 0);

                isOldProno = true;
            }

            loadOldPronostics();
            // The title uses the total known before this request; loadOldPronostics rewrites it
            // when the page arrives.
            label_title_game.setText("Pronostics " + StringHelper.getConcours(concourKey) + " - Historique : " + nbrOldPronos + " pronos.");

            moreProno.setText("+ Afficher plus");
        }
    };

    /**
     * Empties every grid list and map, resets the history offset and removes the grid views from
     * bg_layout, so the next load starts stacking from the first top margin again.
     */
    public void clearGrilleGame() {
        dictionnaire_grille_pmu.clear();
        list_view_pmu.clear();
        pmuGames.clear();
        list_button.clear();
        list_grille_pmu.clear();
        list_result.clear();
        scoresGames.clear();
        list_viewScore.clear();
        dictionnaire_grille.clear();
        list_view.clear();
        list_check_box.clear();
        list_grille.clear();
        lfGames.clear();

        // The PS list is cleared once either adapter exists, and the list views are notified of
        // the emptied data.
        if((concourKey.equals("parions") || concourKey.equals("challenge"))) {
            if(pronosPSAdapter != null || oldPronosPSAdapter != null) {
                pronosPS.clear();

                if(pronosPSAdapter != null) {
                    pronosPSAdapter.notifyDataSetChanged();
                }

                if(oldPronosPSAdapter != null) {
                    oldPronosPSAdapter.notifyDataSetChanged();
                }
            }
        }

        nbrOld = 0;

        // Walks backwards so removals do not shift the children still to be checked; index 0 is
        // never examined.
        for (int i = bg_layout.getChildCount() - 1; i > 0; i--) {
            if (bg_layout.getChildAt(i).getTag() != null && bg_layout.getChildAt(i).getTag().equals("grilleGame")) {
                bg_layout.removeViewAt(i);
            }
        }
    }

    /**
     * Loads the performance section: statistic rows, the winnings graph and the monthly rankings,
     * each drawn by its own UI runnable once parsed.
     */
    public void loadPerfs() {
        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);

        final Activity a = this;

        Thread thread = new Thread() {
            public void run() {
                try {
                    StackOverflowXmlParser parser = new StackOverflowXmlParser();
                    String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_fiche_joueur_perfs.php?user_id=" + userId + "&concours_key=" + concourKey);

                    if(xml == null) {
                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            }
                        });
                        return;
                    }

                        Document doc = parser.getDomElement(xml);
                        NodeList nl = doc.getElementsByTagName("stats_list");

                        for(int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            NodeList nl2 = e.getElementsByTagName("stats");

                            for(int j = 0; j < nl2.getLength(); j++) {
                                Element item2 = (Element) nl2.item(j);

                                Perfs perf = new Perfs(parser.getValue(item2, "name"), parser.getValue(item2, "value"), parser.getValue(item2, "key"));

                                perfsList.add(perf);
                            }
                        }

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                PerfAdapter adapter = new PerfAdapter(context, perfsList);

                                listViewPerfs.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                ViewGroup.LayoutParams params = listViewPerfs.getLayoutParams();
                                params.height = (int) HandlePxToDp.pxFromDp(context, perfsList.size() * 40);
                                listViewPerfs.setLayoutParams(params);
                            }
                        });

                        nl = doc.getElementsByTagName("graphic");

                        for(int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);

                            NodeList nl2 = e.getElementsByTagName("point");

                            for(int j = 0; j < nl2.getLength(); j++) {
                                Element item2 = (Element) nl2.item(j);

                                // Points whose value is the string 0 are skipped; the rest feed
                                // the graph and the running extremes.
                                if(!parser.getValue(item2, "bilan").equals("0")) {
                                    Points point = new Points(parser.getValue(item2, "date"), parser.getValue(item2, "bilan"));
                                    pointsList.add(point);

                                    if(Double.parseDouble(parser.getValue(item2, "bilan")) > maxValue) {
                                        maxValue = Double.parseDouble(parser.getValue(item2, "bilan"));
                                    }

                                    if(Double.parseDouble(parser.getValue(item2, "bilan")) < minValue) {
                                        minValue = Double.parseDouble(parser.getValue(item2, "bilan"));
                                    }
                                }
                            }
                        }

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                // Built from an empty series; appendData with maxDataPoints equal
                                // to the list size keeps every point, and Y values are truncated
                                // to int.
                                series = new LineGraphSeries<DataPoint>(new DataPoint[0]);

                                for(int i = 0; i < pointsList.size(); i++) {
                                    series.appendData(new DataPoint(DateHelper.getDateinDate(pointsList.get(i).getDate()), (int) Double.parseDouble(pointsList.get(i).getBilan())), true, pointsList.size());
                                }

                                if(pointsList.size() > 0) {
                                    // The X range runs from the first to the last point, so the
                                    // server is expected to list points by date.
                                    graph.getViewport().setMinX(DateHelper.getDateinDate(pointsList.get(0).getDate()).getTime());
                                    graph.getViewport().setMaxX(DateHelper.getDateinDate(pointsList.get(pointsList.size() - 1).getDate()).getTime());
                                    graph.getViewport().setYAxisBoundsManual(true);

                                    // Keep zero visible, symmetric around it when values have both signs
                                    if ((int) minValue >= 0) {
                                        graph.getViewport().setMinY(0);
                                        graph.getViewport().setMaxY((int) (maxValue));
                                    } else if ((int) maxValue <= 0) {
                                        graph.getViewport().setMaxY(0);
                                        graph.getViewport().setMinY((int) (minValue));
                                    } else {
                                        // Values of both signs get a range symmetric around zero
                                        // from the larger magnitude, e.g. min -120 and max 80 give
                                        // -120 to 120, and min -30 and max 80 give -80 to 80.
                                        if ((int) minValue * -1 > maxValue) {
                                            graph.getViewport().setMinY((int) (minValue));
                                            graph.getViewport().setMaxY((int) (minValue * -1));
                                        } else {
                                            graph.getViewport().setMinY((int) (maxValue * -1));
                                            graph.getViewport().setMaxY((int) (maxValue));
                                        }
                                    }

                                    series.setColor(getResources().getColor(R.color.button_green));

                                    series.setOnDataPointTapListener(new OnDataPointTapListener() {
                                        @Override
                                        public void onTap(Series series, DataPointInterface dataPoint) {
                                            // A tap shows the point's date and value.
                                            Toast.makeText(context, "Date : " + DateHelper.getDateFromMls((long) dataPoint.getX(), "dd-MM-yyyy") + "\nEvolution des gains : " + (int) dataPoint.getY(), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    graph.addSeries(series);
                                } else {
                                    // Without any non-zero point the graph is hidden.
                                    graph.setVisibility(View.GONE);
                                }
                            }
                        });

                        NodeList nl2 = doc.getElementsByTagName("month_rankings");

                        for(int i = 0; i < nl2.getLength(); i++) {
                            Element item = (Element) nl2.item(i);


                            NodeList nl3 = item.getElementsByTagName("month_ranking");

                            for(int j = 0; j < nl3.getLength(); j++) {
                                Element item2 = (Element) nl3.item(j);


                                // Each month_ranking becomes a row of month name and ranking, with
                                // the ordinal suffix from StringHelper.handlePosition.
                                Perfs perf = new Perfs(DateHelper.getMonth(parser.getValue(item2, "month")),
                                        parser.getValue(item2, "ranking") + StringHelper.handlePosition(parser.getValue(item2, "ranking")));

                                rankMonth.add(perf);
                            }
                        }

                        a.runOnUiThread(new Runnable() {
                            public void run() {
                                // The monthly heading is hidden when there is nothing to list.
                                if (rankMonth.size() == 0) {
                                    findViewById(R.id.textView13).setVisibility(View.GONE);
                                }

                                RankAdapter adapter = new RankAdapter(context, rankMonth);

                                listViewRankMonth.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                ViewGroup.LayoutParams params = listViewRankMonth.getLayoutParams();
                                // 40 dp per month row, as for the statistic rows.
                                params.height = (int) HandlePxToDp.pxFromDp(context, rankMonth.size() * 40);
                                listViewRankMonth.setLayoutParams(params);

                                findViewById(R.id.loaderLayout).setVisibility(View.GONE);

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
     * Adds one read-only PMU grid for game_key below the title and moves the more button under it;
     * the game must already be in dictionnaire_grille_pmu. Grids are stacked by top margin, 215 dp
     * per earlier grid plus 50 dp in history mode; e.g. the third history grid gets 50 + 2 * 215 =
     * 480 dp.
     */
    public void addPMUGrille(final String game_key) {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, label_title_game.getId());

        if (list_view_pmu.size() == 0) {
            if (isOldProno) {
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50), 0, 0);
            } else {
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 0), 0, 0);
            }
        } else {
            if (isOldProno) {
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50) + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 215) * list_view_pmu.size(), 0, 0);
            } else {
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 215) * list_view_pmu.size(), 0, 0);
            }
        }

        layout.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_prono_pmu_done, null);

        TextView label_course_name = (TextView)v.findViewById(R.id.course_name);
        // The header shows the date, the city, the meeting number after R. and the race number
        // after C.
        label_course_name.setText(dictionnaire_grille_pmu.get(game_key).getDate() + " à " + dictionnaire_grille_pmu.get(game_key).getCity() + ", R. " + dictionnaire_grille_pmu.get(game_key).getReunion() + ", C." + dictionnaire_grille_pmu.get(game_key).getNumber());
        label_course_name.setBackgroundColor(getResources().getColor(R.color.button_ligth_blue));
        label_course_name.setTextColor(Color.WHITE);

        layout.addView(v);

        layout.setTag("grilleGame");
        bg_layout.addView(layout);

        dictionnaire_grille_pmu.get(game_key).setView(v);
        // list_view_pmu counts the grids drawn so far and drives the next margin.
        list_view_pmu.add(layout);

        moreProno.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The more button goes 5 dp plus 220 dp per drawn grid below the title, 50 dp further in
        // history mode; e.g. after the first upcoming grid it sits at 225 dp.
        if (isOldProno) {
            params1.setMargins(0,
                    (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50)
                            + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 5)
                            + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 220) * list_view_pmu.size(),
                    0,
                    0);
        } else {
            params1.setMargins(0,
                    (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 5)
                            + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 220) * list_view_pmu.size(),
                    0,
                    0);
        }

        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        moreProno.setLayoutParams(params1);


        // Each grid adds 20 unset buttons and hides button1 to button20 in the read-only view,
        // then two null entries, 22 per game, the count passed to initButton.
        for (int i = 0; i < 20; i++) {
            list_button.add(new PMUButton(false, getResources().getDrawable(R.drawable.pmu_button_unset), game_key));
            int resId = this.getResources().getIdentifier("button" + (i + 1), "id", this.getPackageName());
            v.findViewById(resId).setVisibility(View.GONE);
        }

        v.findViewById(R.id.button_validate).setVisibility(View.GONE);
        v.findViewById(R.id.button_clear).setVisibility(View.GONE);
        list_button.add(new PMUButton(null, null, game_key));
        list_button.add(new PMUButton(null, null, game_key));
        // list_button is the shared field, reset only by clearGrilleGame, so each grid appends its
        // 22 entries to the same list that list_grille_pmu receives again.
        list_grille_pmu.add(list_button);
        list_result = dictionnaire_grille_pmu.get(game_key).getResult();

        // Draws the saved pronostic against this game's results into the view, then wires the
        // button entries for the game.
        HandlePMUGames.display_list_prono(dictionnaire_grille_pmu.get(game_key).getList_prono(), this.getApplicationContext(), v, list_result, false);
        HandlePMUGames.initButton(dictionnaire_grille_pmu.get(game_key).getList_prono(), game_key, dictionnaire_grille_pmu.get(game_key).getResult(), this.getApplicationContext(), v, 22, dictionnaire_grille_pmu, list_grille_pmu, list_button);
    }

    /**
     * Adds one read-only LF grid for game_key below the title, moves the more button under it and
     * registers checkbox state entries; the game must already be in dictionnaire_grille. Top
     * margins scale with the match count and a row factor chosen from the screen height.
     */
    public void addGrilleLF(String game_key) {
        // nbr_matchs takes this game's match count and keeps it after the call.
        nbr_matchs = dictionnaire_grille.get(game_key).getNbr_match();
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        //positioning new layout
        params.addRule(RelativeLayout.BELOW, label_title_game.getId());

        float height_layout = 0;

        if (list_view.size() == 0) {
            if (isOldProno) {
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50), 0, 0) ;
            } else {
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 0), 0, 0) ;
            }
        }

        if (list_view.size() > 0) {
            //calcul de la hauteur du layout précédent:



            if(height / densityDpi > 4) {
                height_layout = 1.5f;
            } else if (height / densityDpi == 4) {
                if (height >= 1920) {
                    height_layout = 2.0f;
                } else {
                    height_layout = 3.2f;
                }
            } else if (height / densityDpi == 3) {
                height_layout = 3.5f;
            } else if (height / densityDpi < 3) {
                height_layout = 5.5f;
            }

            if (isOldProno) {
                // Each earlier grid counts as (Config.getHeight(context) * factor * matches + 80)
                // dp, plus 50 dp in history mode.
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50) + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), (Config.getHeight(context) * height_layout * nbr_matchs + 80) * list_view.size()), 0, 0);
            } else {
                params.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), (Config.getHeight(context) * height_layout * nbr_matchs + 80) * list_view.size()), 0, 0);
            }
        }
        layout.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_prono_lf7, null);

        //positioning the more button
        moreProno.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Below the first grid the button sits at 355 dp plus inches * 7 * matches + 130 dp; e.g.
        // 4 inches and 7 matches give 355 + 196 + 130 = 681 dp.
        if (list_view.size() == 0) {
            if (isOldProno) {
                params1.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 355) + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), (height / densityDpi) * 7 * nbr_matchs + 130), 0, 0);
            } else {
                params1.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 355) + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), (height / densityDpi) * 7 * nbr_matchs + 130), 0, 0);
            }

        } else {
            // Later grids use the per-grid height times the grid count including this one, plus 70
            // dp in history mode or 50 dp otherwise.
            if (isOldProno) {
                params1.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 70) + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), (Config.getHeight(context) * height_layout * nbr_matchs + 80) * (list_view.size() + 1)), 0, 0);
            } else {
                params1.setMargins(0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50) + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), (Config.getHeight(context) * height_layout * nbr_matchs + 80) * (list_view.size() + 1)), 0, 0);
            }
        }
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        moreProno.setLayoutParams(params1);

        // The layout holds rows for 15 matches; rows above the game's count are hidden, e.g. rows
        // 15 down to 8 for 7 matches.
        for (int i = 15; i > nbr_matchs; i--) {
            int id = getResources().getIdentifier("relativeLayout_match_" + i, "id", getPackageName());
            v.findViewById(id).setVisibility(View.GONE);
        }

        // Validate and clear are hidden since the grid only displays a pronostic already made.
        v.findViewById(R.id.button_validate).setVisibility(View.GONE);
        v.findViewById(R.id.button_clear).setVisibility(View.GONE);

        int id = 0;
        TextView label_title = (TextView) v.findViewById(R.id.title);
        if (concourKey.equals("lf7")) {
            label_title.setText("LF 7 n°" + dictionnaire_grille.get(game_key).getNum_grid() + " - Fin de valid. " + DateHelper.handleDate(dictionnaire_grille.get(game_key).getDate()));
        } else {
            label_title.setText("LF 15 n°" + dictionnaire_grille.get(game_key).getNum_grid() + " - Fin de valid. " + DateHelper.handleDate(dictionnaire_grille.get(game_key).getDate()));
        }
        for (int i = 1; i < dictionnaire_grille.get(game_key).getNbr_match() + 1; i++) {
            id = getResources().getIdentifier("label_match_" + i, "id", getPackageName());
            TextView label = ((TextView)v.findViewById(id));

            // Team labels are set only when the game carries team names.
            if(dictionnaire_grille.get(game_key).getTeam_home().size() > 0) {
                label.setText(i + ". " + dictionnaire_grille.get(game_key).getTeam_home().get(i-1) + " - " + dictionnaire_grille.get(game_key).getTeam_away().get(i-1));

                final String teamHome = dictionnaire_grille.get(game_key).getTeam_home().get(i-1);
                final String teamAway = dictionnaire_grille.get(game_key).getTeam_away().get(i-1);

                final int resID = id;
                v.findViewById(id).measure(0, 0);

                // Shorten team names when the label gets ellipsized
                ViewTreeObserver vto = v.findViewById(id).getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // After layout, if the last line is ellipsized, the text is cut at the
                        // ellipsis start of the first line and the team names are shortened to fit
                        // that space. The listener stays registered, so it runs on each later
                        // layout pass too.
                        Layout l = ((TextView)v.findViewById(resID)).getLayout();
                        if ( l != null){
                            int lines = l.getLineCount();
                            if ( lines > 0 )
                                if ( l.getEllipsisCount(lines-1) > 0) {
                                    // text is the hidden tail from the ellipsis start; removing it
                                    // from the full text leaves the part that fits.
                                    String text = (String) ((TextView) v.findViewById(resID)).getText().subSequence(((TextView) v.findViewById(resID)).getLayout().getEllipsisStart(0), ((TextView) v.findViewById(resID)).getText().length());
                                    String ellipsizedText = ((TextView) v.findViewById(resID)).getText().toString().replace(text, "");

                                    ((TextView) v.findViewById(resID)).setText(StringHelper.handleSizeTeamLF(teamHome, teamAway, " - ", ellipsizedText));
                                }
                        }
                    }
                });
            }
        }

        // Three checkboxes per match, numbered from 1: remainder 1 is choice 1, 2 is N and 0 is 2;
        // e.g. match 2 uses checkBox4 to checkBox6. All of them are disabled.
        for(int i = 1; i < nbr_matchs * 3 + 1; i++) {
            id = getResources().getIdentifier("checkBox" + i, "id", getPackageName());
            if(i%3 == 1) {
                ((CheckBox)v.findViewById(id)).setButtonDrawable(R.drawable.checkbox_lf_1_small);
            } else if (i%3 == 2) {
                ((CheckBox)v.findViewById(id)).setButtonDrawable(R.drawable.checkbox_lf_n_small);
            } else if (i%3 == 0) {
                ((CheckBox)v.findViewById(id)).setButtonDrawable(R.drawable.checkbox_lf_2_small);
            }

            v.findViewById(id).setEnabled(false);
        }

        layout.addView(v);
        layout.setPadding(0, 0, 0, (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 20));
        layout.setTag("grilleGame");
        bg_layout.addView(layout);

        list_view.add(layout);

        //initialiser la liste vide:
        for (int i = 0; i < nbr_matchs * 3; i++) {
            list_check_box.add(new LFCheckBox(false, game_key, i / 3));
        }
        // list_grille holds the list itself, so the three null entries appended next are part of
        // it too; the list is the shared field, reset only by clearGrilleGame.
        list_grille.add(list_check_box);
        list_check_box.add(new LFCheckBox(null, game_key, 0));
        list_check_box.add(new LFCheckBox(null, game_key, 0));
        list_check_box.add(new LFCheckBox(null, game_key, 0));

        dictionnaire_grille.get(game_key).setView(v);

        HandleLFGames.initButton(v, game_key, this.getApplicationContext(), dictionnaire_grille, true);
    }

    /**
     * Adds one read-only score sheet for scoresGames[index] below the title and moves the more
     * button under it. Each earlier sheet counts as (matches * 50 + 50) dp using this game's match
     * count, plus 50 dp in history mode; e.g. the second upcoming sheet of a 10-match game starts
     * 550 dp down.
     */
    public void addGrilleScore(int index) {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isOldProno) {
            params.setMargins(0,
                    (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50) +
                            (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), scoresGames.get(index).getNbr_match() * 50 + 50) * list_viewScore.size(),
                    0,
                    0);
        } else {
            params.setMargins(0,
                    (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), scoresGames.get(index).getNbr_match() * 50 + 50) * list_viewScore.size(),
                    0,
                    0);
        }

        params.addRule(RelativeLayout.BELOW, label_title_game.getId());
        layout.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_score_pronostiquer, null);

        TextView labelTitle  = ((TextView)v.findViewById(R.id.titleJournee));
        labelTitle.setText(scoresGames.get(index).getTitle() + " - " + StringHelper.getConcours(concourKey));

        // These view fields are overwritten for every sheet and point at the newest one, which
        // displayRank fills at the end of this method.
        scoresGamesListView = (ListView) v.findViewById(R.id.scoresListView);
        Button btnClear = (Button) v.findViewById(R.id.button_clear);
        // The clear button gets an empty listener and is hidden just below.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        errorLabel = (TextView) v.findViewById(R.id.label_error);
        rankLabel = (TextView) v.findViewById(R.id.label_rank);
        nbrPtsLabel = (TextView) v.findViewById(R.id.label_pts);
        rankLayout = (RelativeLayout) v.findViewById(R.id.rank_layout);

        v.findViewById(R.id.button_clear).setVisibility(View.GONE);
        v.findViewById(R.id.button_validate).setVisibility(View.GONE);

        ScoresGamesFinisAdapter adapter = new ScoresGamesFinisAdapter(context, scoresGames.get(index).getScoresList(), concourKey, errorLabel, (Button) v.findViewById(R.id.button_clear), (Button) v.findViewById(R.id.button_validate), scoresGames.get(index).getKey(), loaderView);
        scoresGamesListView.setAdapter(adapter);
        ViewGroup.LayoutParams paramsListView = scoresGamesListView.getLayoutParams();

        // 32 dp per score row plus 80 dp, e.g. 10 rows give 400 dp.
        paramsListView.height = (int) HandlePxToDp.pxFromDp(context, scoresGames.get(index).getScoresList().size() * 32 + 80);
        scoresGamesListView.setLayoutParams(paramsListView);

        adapter.setScoresGamesListView(scoresGamesListView);

        layout.addView(v);

        layout.setTag("grilleGame");
        bg_layout.addView(layout);

        list_viewScore.add(layout);

        //positioning the more button
        moreProno.setVisibility(View.VISIBLE);
        // The more button sits 5 dp below the stacked sheets, counting the new one, plus 50 dp in
        // history mode.
        params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isOldProno) {
            params.setMargins(0,
                    (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 50)
                            + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 5)
                            + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), scoresGames.get(index).getNbr_match() * 50 + 50) * list_viewScore.size(),
                    0,
                    0);
        } else {
            params.setMargins(0,
                    (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), 5)
                            + (int) HandlePxToDp.pxFromDp(this.getApplicationContext(), scoresGames.get(index).getNbr_match() * 50 + 50) * list_viewScore.size(),
                    0,
                    0);
        }
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        moreProno.setLayoutParams(params);

        // Must come last, once the label fields refer to this sheet's views.
        displayRank(index);
    }

    /**
     * Fills the newest sheet's rank area: a ranking other than -1 shows rank and points; otherwise
     * a set prono date other than the all-zero timestamp shows the validation date. With neither,
     * the labels stay as inflated.
     */
    public void displayRank(int index) {
        if (scoresGames.get(index).getRanking() != null && !scoresGames.get(index).getRanking().equals("-1")) {
            errorLabel.setVisibility(View.INVISIBLE);
            rankLayout.setVisibility(View.VISIBLE);

            rankLabel.setText("Classement : " + scoresGames.get(index).getRanking());
            nbrPtsLabel.setText(scoresGames.get(index).getNbPoints());
        } else if(scoresGames.get(index).getDate_prono() != null && !scoresGames.get(index).getDate_prono().equals("0000-00-00 00:00:00")) {
            errorLabel.setText("Validé le " + DateHelper.getDate(scoresGames.get(index).getDate_prono()));
        }

    }

    /**
     * Called from the search timer thread. Empty text hides the suggestion list through the UI
     * thread; otherwise the text becomes the shared username and an AsyncTask fetches suggestions
     * into an emptied usersList.
     */
    public void loadAutoComplete(String username) {
        if(username.length() == 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    listViewSearch.setVisibility(View.GONE);
                }
            });
        } else {
            this.username = username;
            usersList.clear();

            FicheJoueurActivity.DownloadAutoComplete task = new DownloadAutoComplete();
            task.execute("");
        }
    }

    /**
     * Sets the LF limits: lf7 has 7 matches, 3 doubles and no triples, lf15 has 15 matches, 3
     * doubles and 3 triples; other keys leave the values unchanged.
     */
    public void initPronos() {
        if (concourKey.equals("lf7")) {
            nbr_matchs = 7;
            nbr_max_double = 3;
            nbr_max_triple = 0;

        } else if (concourKey.equals("lf15")) {
            nbr_matchs = 15;
            nbr_max_double = 3;
            nbr_max_triple = 3;
        }
    }

    /**
     * The follow button appears only on another member's sheet and takes the followed style when
     * userId is in User's followed list; otherwise it keeps its layout look.
     */
    public void checkSuiviBtn() {
        if(User.getUser_id() != null && !userId.equals(User.getUser_id())) {
            followBtn.setVisibility(View.VISIBLE);

            if (User.getFollowed_user_id() != null) {
                for (int i = 0; i < User.getFollowed_user_id().size(); i++) {
                    if (User.getFollowed_user_id().get(i).equals(userId)) {
                        followBtn.setText("Suivi");
                        followBtn.setTextColor(Color.BLACK);
                        followBtn.setBackgroundColor(0xffbed0d5);

                        followBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi2,0,0,0);

                    }
                }
            }
        }
    }

    /**
     * Hides all four sections and greys all tab buttons; each tab listener then shows its own
     * section and highlights its button.
     */
    public void displayDefaultView() {
        followedView.setVisibility(View.GONE);
        ficheView.setVisibility(View.GONE);
        pronoView.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.GONE);

        buttonFicheJoueur.setBackgroundColor(getResources().getColor(R.color.button_gray));
        buttonSuivi.setBackgroundColor(getResources().getColor(R.color.button_gray));
        buttonProno.setBackgroundColor(getResources().getColor(R.color.button_gray));

        buttonProno.setTextColor(Color.BLACK);
        buttonSuivi.setTextColor(Color.BLACK);
        buttonFicheJoueur.setTextColor(Color.BLACK);
    }

    /**
     * Fetches autocomplete suggestions for the shared username and shows them; onPostExecute
     * ignores the String result and reads usersList instead.
     */
    private class DownloadAutoComplete extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            String response = "";
            final StackOverflowXmlParser parser = new StackOverflowXmlParser();
            try {
                // The shared field is replaced by its URL-encoded form, e.g. ab cd becomes ab+cd.
                username = URLEncoder.encode(username, "utf-8");
                username.replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_user_auto_completion.php?username=" + username + "&user_id=" + userId);

            // A missing response only shows a toast; the code goes on to the document null check.
            if(xml == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            Document doc = parser.getDomElement(xml);

            if(doc != null) {
                NodeList nl = doc.getElementsByTagName("user");
                // Cleared again here, just before the new hits are added.
                usersList.clear();
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);

                    Users user = new Users(parser.getValue(e, "username"), parser.getValue(e, "user_id"));
                    usersList.add(user);
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            UsersAdapter adapter = new UsersAdapter(context, usersList, concourKey);

            listViewSearch.setAdapter(adapter);
            ViewGroup.LayoutParams params = listViewSearch.getLayoutParams();
            // 40 dp per suggestion, e.g. five suggestions give a 200 dp list.
            params.height = (int) HandlePxToDp.pxFromDp(context, usersList.size() * 40);
            listViewSearch.setLayoutParams(params);
        }
    }
}
