/*
 * Shows a user's open LF grids as stacked forms of 1/N/2 checkboxes, lets them tick predictions
 * and sends a finished grid to the server. A swipe refresh clears every collection and calls
 * initGames, which fetches the grids on a worker thread and posts back to the UI thread so
 * addGrille can inflate each one. Every checkbox and every clear and validate button carries an
 * integer tag that is a 1-based index into the flat list_check_box list. The entry at that index
 * names the grid key, which is used to look the grid up in dictionnaire_grille. Click handlers
 * edit that grid's prediction strings and recount its doubles and triples, and handleValidate
 * enables the send button only when both counts equal the limits exactly.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.LFCheckBox;
import com.qualaza.pronosoftconcours.objects.LFGame;
import com.qualaza.pronosoftconcours.objects.SuperGame;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandleLFGames;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.QualazaTracker;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One set of using_view, button_validate and label_error fields is shared by all grids, so each
 * handler points them at the grid it acts on before touching any widget.
 */
public class LFPronoActivity extends SuperActivity implements SwipeRefreshLayout.OnRefreshListener {

	SwipeRefreshLayout swipeLayout;
	/**
	 * Holds the request body built by the last validate click.
	 */
	protected String xml;
	protected TextView label_match_name;
	protected TextView label_error;
	/**
	 * Used in request URLs and tracking event names; "lf7" gives the title "LF 7" and any other
	 * value gives "LF 15".
	 */
	protected String concour_key;

	protected TextView label_title;
	
	/**
	 * A grid is valid only when its triple count equals this value exactly.
	 */
	protected int nbr_max_triple = 0;
	/**
	 * Match count of the grid added most recently; addListener, the scroll offset and the parser
	 * call all read this current value.
	 */
	protected int nbr_matchs = 0;
	
	protected LFGame lf_game = null;
	
	/**
	 * Assigned on the worker thread in loadGames and then read in a runnable on the UI thread.
	 */
	ArrayList<LFGame> lfGames = new ArrayList<LFGame>();
	
	/**
	 * Density scaled to dots per inch, for example density 3 × 160 = 480.
	 */
	protected int densityDpi;
	protected int height;
	
	/**
	 * Running sum of the match counts of grids already added; the tag offsets are built from it.
	 */
	int nbrMatchsPrec = 0;
	
	private RelativeLayout bg_layout;
	private ScrollView scrollview;
	private View include;
	
	/**
	 * Maps a game key to its LFGame, which holds the grid's inflated view and its list of
	 * prediction strings.
	 */
	private Map<String, LFGame> dictionnaire_grille = new HashMap<String, LFGame>();
	
	/**
	 * One wrapper layout per grid in insertion order; its size decides how far the next grid is
	 * pushed down.
	 */
	private ArrayList<View> list_view = new ArrayList<View>();
	
	Context context;
	/**
	 * Flat list indexed by tag minus 1: 3 entries per match of a grid, followed by 3 placeholder
	 * entries for that grid.
	 */
	private ArrayList<LFCheckBox> list_check_box = new ArrayList<LFCheckBox>();
	
	View.OnClickListener validate_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The button stays disabled from the click until the server answers or the submission
        	// fails, so one tap sends one submission.
        	v.setEnabled(false);
        	
        	findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
        	
        	// For a first grid of 7 matches the validate tag is 23, which reads index 22, one of
        	// the placeholders after its 21 checkbox entries.
        	int pos = Integer.parseInt(v.getTag().toString());
        	
        	String key = list_check_box.get(pos - 1).getKey();

        	using_view = dictionnaire_grille.get(key).getView();
        	
        	if (User.getSession_id() != null) {
        		
	    		QualazaTracker.getInstance().trackEvent(getApplicationContext(), "valid",
	    				"valid_" + concour_key + "_" + key, "");
	        	
				button_validate = (Button) using_view.findViewById(R.id.button_validate);
			    button_validate.setEnabled(false);
		        button_validate.setBackgroundColor(getResources().getColor(R.color.font_dark_gray));
				button_validate.setTextColor(getResources().getColor(R.color.button_dark_gray));
				
				
	        	// Body shape is user_prono > concours_key, game_key, user_id, prono > match_1 …
	        	// match_n.
	        	xml = "<user_prono>" +
	        			"<concours_key>" + concour_key + "</concours_key>" +
	        			"<game_key>" + key + "</game_key>" +
	        			"<user_id>" + User.getUser_id() + "</user_id>" +
	        			"<prono>";
	        	
	        	// One element per match, numbered from 1, holding that match's prediction string,
	        	// for example "1n".
	        	for(int i = 1; i < dictionnaire_grille.get(key).getList_prono().size() + 1; i++) {
	        		xml = xml + "<match_" + i + ">" + dictionnaire_grille.get(key).getList_prono().get(i-1).toString() + "</match_" + i + ">";
	        	}
	        	
	        	xml = xml + "</prono>" +
	        			"</user_prono>";
	        	
	        	final String prono_xml = xml;
	        	Thread t = new Thread() {
	        	
	            	@Override
	            	public void run()
	            	{
	            	    try
	            	    {	  
	            	    	// Login user
	            	    	String login_xml = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());
	            	    	Log.d("HANDLEXML", "9999999");
	            	    	// Logs in again before every submission.
	            	    	String responseServer = HandlePostHttp.sendXml(login_xml, Config.getServer_url()+"login.php");
	            	    	HandlePostHttp.handleXmlResponse(responseServer, context);

	            	    	// The session id is read after the login response has been handled, so
	            	    	// it is whatever that handling leaves in User.
	            	    	responseServer = HandlePostHttp.sendXml(prono_xml, Config.getServer_url()+"submit_prono.php?sid="+User.getSession_id());
	            	    	
			            	// We parse the XML response
			                final StackOverflowXmlParser parser = new StackOverflowXmlParser();
			                
			                Document doc = parser.getDomElement(responseServer); 
			            	NodeList nl = doc.getElementsByTagName("submit_prono_response");
			            	
			            	// Each submit_prono_response element posts its own UI update.
			            	for (int l = 0; l < nl.getLength(); l++) {
	            	    					
		            	    	// We get the current <submit_prono_response>
		            			final Element e = (Element) nl.item(l);
		            			
		            			runOnUiThread(new Runnable () {    
		            			    public void run() {
		            			    	// A grid validated since may have moved these fields to itself.
		            			    	using_view = dictionnaire_grille.get(key).getView();
		            			    	label_error = (TextView) using_view.findViewById(R.id.label_error);
		            			    	button_validate = (Button) using_view.findViewById(R.id.button_validate);
		            			    	
				            	    	if(User.getPseudo() != null)
				            	    		updateLeftMenu();
		            			    	
		            			    	findViewById(R.id.loaderLayout).setVisibility(View.GONE);
		            			    	
		    	            	    	// Any status other than "OK" makes the button clickable
		    	            	    	// again and marks the label red.
		    	            	    	if(!parser.getValue(e, "status").equals("OK")) {
		    	            	    		button_validate.setEnabled(true);
		    	            	    		
		    	            	    		button_validate.setBackgroundColor(getResources().getColor(R.color.button_dark_green));
		    	            				button_validate.setTextColor(Color.WHITE);
		    	            	    		if(label_error != null) {

		    	            	    			label_error.setTextColor(getResources().getColor(R.color.red));
		    	            				    label_error.setBackgroundResource(R.drawable.red_border);
		    	            				    label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
		    	            	    		}
		    	            	    	}
		    	            	    	else {
		    	            	    		
		    	            	    		// GamesActive is keyed by concour_key and game key
		    	            	    		// joined with "-".
		    	            	    		if (GamesActive.getGamesActive().get(concour_key+"-"+key) != null)
		    	            	    			GamesActive.getGamesActive().get(concour_key+"-"+key).setHas_prono(true);

		    	            	    		
		    	            	    		// An accepted submission clears the unsent-changes
		    	            	    		// flag that a checkbox click sets to 1.
		    	            	    		nbrPronosNonValider = 0;
		    	            	    		
		    	            	    		button_validate = (Button) using_view.findViewById(R.id.button_validate);
		    	            				    button_validate.setEnabled(false);
		    	            			        button_validate.setBackgroundColor(getResources().getColor(R.color.font_dark_gray));
		    	            					button_validate.setTextColor(getResources().getColor(R.color.button_dark_gray));
		    	            	    	}
		    		            		// The server message replaces the label text whether the
		    		            		// submission was accepted or refused.
		    		            		if(label_error != null)
		    		            			label_error.setText(parser.getValue(e, "message"));
		            	    			
		            			    }
		            			});
			            	    
			            	}
	            	    	
	            	    }
	            	    catch(Exception e)
	            	    {
	            	        e.printStackTrace();
	            	        // Any failure in login, submission or parsing restores the clicked
	            	        // button to green and enabled.
	            	        runOnUiThread(new Runnable () {
	            	            public void run() {
	            	                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
	            	                v.setEnabled(true);
	            	                v.setBackgroundColor(getResources().getColor(R.color.button_dark_green));
	            	                ((Button) v).setTextColor(Color.WHITE);
	            	                Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
	            	            }
	            	        });
	            	    }
	            	}
	        	};
	        	t.start();
        	}   		
    		else if(label_error != null) { 				
    			findViewById(R.id.loaderLayout).setVisibility(View.GONE);
    			v.setEnabled(true);
    			label_error.setText("Veuillez vous connecter pour valider votre pronostic");
    			label_error.setTextColor(getResources().getColor(R.color.red));
			    label_error.setBackgroundResource(R.drawable.red_border);
			    label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
    		}
        }
	};
	
	
	private ArrayList<ArrayList<LFCheckBox>> list_grille = new ArrayList<ArrayList<LFCheckBox>>();
	
	private View using_view;
	
	private Button button_validate;
	private Button button_clear;
	
	
	float mult;
	
	private Boolean game_valid = false;
	private int nbr_double;
	private int nbr_triple = 0;
	protected int nbr_max_double;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_lf_prono);
        
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        
        context = this;
        
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // densityDpi and height together give the screen height in inches that addGrille uses to
        // choose mult.
        densityDpi = (int)(displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT);
        Display display = getWindowManager().getDefaultDisplay();
        height = display.getHeight();
        
        initLeftMenu();

        // The title is set on the action bar's custom view.
        TextView tv_title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        tv_title.setText("Pronostiquer");
        
       
        bg_layout = (RelativeLayout)findViewById(R.id.background);
        
		scrollview = (ScrollView) findViewById(R.id.scrollView);
        
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright, 
		        android.R.color.holo_green_light, 
		        android.R.color.holo_orange_light, 
		        android.R.color.holo_red_light);
    }
    
    @Override
    public void onRefresh() {
    	
    	// Emptying every collection and resetting nbrMatchsPrec makes the tags of the reloaded
    	// grids start again at 1.
    	list_view.clear();
    	list_grille.clear();
    	list_check_box.clear();
    	dictionnaire_grille.clear();
    	lfGames.clear();
    	
    	nbrMatchsPrec = 0;
    	
    	// Old grid layouts stay in bg_layout as hidden children; only the child tagged "loader"
    	// keeps its visibility.
    	for(int i = 0; i < bg_layout.getChildCount(); i++) {
    		if(bg_layout.getChildAt(i).getTag() == null || !bg_layout.getChildAt(i).getTag().equals("loader")) 
    			bg_layout.getChildAt(i).setVisibility(View.GONE);
    	}
    	
        initGames();
    	
		// The swipe spinner stops at once while the fetch continues behind loaderLayout.
		swipeLayout.setRefreshing(false);
    }
    
    
    public void initGames() {
 	 
    	findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
    	
        // The network fetch runs off the UI thread; exceptions there are only printed.
        Thread t = new Thread() {

        	@Override
        	public void run()
        	{
        	    try {
        	    	loadGames();
        	    }
        	    catch(Exception e) {
        	        e.printStackTrace();
        	    }
        	}
        };
        t.start();
     }
    

    public void loadGames() {

    	StackOverflowXmlParser parser = new StackOverflowXmlParser();
    	// Asks for the user's upcoming predictions for this contest and user id.
    	String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_coming_user_pronos.php?concours_key="+concour_key+"&user_id="+User.getUser_id());
    	
    	// A null result means no response, so the loader is hidden and loading stops.
    	if(xml == null) {
    		runOnUiThread(new Runnable() {
    		    public void run() {
    		    	Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
    		    	findViewById(R.id.loaderLayout).setVisibility(View.GONE);
    		    }
    		});
    		return;
    	}
    	
        Document doc = parser.getDomElement(xml); // getting DOM element
    	NodeList nl = doc.getElementsByTagName("user_prono");
    	
    	// The parser receives the current match count and the double and triple limits.
    	lfGames = parser.getLFPronos(nl, nbr_matchs, nbr_max_double, nbr_max_triple, null, getApplicationContext());
    	
    	runOnUiThread(new Runnable() {
		    public void run() {
		    	for(int i = 0; i < lfGames.size(); i++) {
			    	// The game goes into the map before addGrille runs, because addGrille reads it
			    	// back by key.
			    	dictionnaire_grille.put(lfGames.get(i).getKey(), lfGames.get(i));
			 		addGrille(lfGames.get(i).getKey());
			    }
		    }
    	});
    	
    	// Posted after the runnable that builds the grids, so it runs once every grid exists.
    	runOnUiThread(new Runnable() {
		    public void run() {
		    	findViewById(R.id.loaderLayout).setVisibility(View.GONE);
		    	
		    	if(getIntent().getStringExtra("key") != null && dictionnaire_grille.get(getIntent().getStringExtra("key")) != null) {
		    		scrollview.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Scroll offset is one grid height, by the same formula as the margin
							// in addGrille, times the game's pos, using mult and nbr_matchs from
							// the last grid added; the 100 ms delay lets layout happen first.
							scrollview.scrollTo(0, (int) HandlePxToDp.pxFromDp(getApplicationContext(), (Config.getHeight(context) * mult * nbr_matchs) + 160) * dictionnaire_grille.get(getIntent().getStringExtra("key")).getPos());
						}
					},100);
		    	}
		    }
    	});
    	
    }
    
    public void addGrille(String game_key) {
    	// Sets the shared nbr_matchs field that addListener and the loops below read.
    	nbr_matchs = dictionnaire_grille.get(game_key).getNbr_match();  
    	
    	final RelativeLayout layout = new RelativeLayout(LFPronoActivity.this);
    	final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);        
        
        LayoutInflater vi = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The first grid gets no top margin; each later grid is pushed down by list_view.size()
        // grid heights.
        if (list_view.size() > 0) {
        	mult = 1.5f;
	        // height / densityDpi is integer division, giving the screen height in whole inches.
	        // For example, 1920 px / 480 dpi = 4 and height >= 1920, so mult = 2.
	        if(height / densityDpi > 4)
	        	mult = 1.5f;
	        else if(height / densityDpi == 4)
	        	if(height >= 1920)
	        		mult = 2f;
	        	else
	        		mult = 3f;
	        else if(height / densityDpi == 3)
	        	mult = 4.5f;
	        else if(height / densityDpi < 3)
	        	mult = 6.5f;
        	
	        // With a Config.getHeight value h, 7 matches, mult 2 and one grid above, the
	        // margin is (14h + 160) dp converted to pixels.
	        params.setMargins(0, (int) (HandlePxToDp.pxFromDp(getApplicationContext(),(Config.getHeight(context) * mult * nbr_matchs + 160) * list_view.size())), 0, 0);
        }
        
        layout.setLayoutParams(params);
        
        // The inflated layout has 15 match rows.
        View v = vi.inflate(R.layout.layout_prono_lf7, null);

        // Hides the rows past this grid's match count, for example rows 8 to 15 when there are 7
        // matches.
        for(int i = 15; i > nbr_matchs; i--) {
			int resID = getResources().getIdentifier("relativeLayout_match_" + i, "id", getPackageName());
			v.findViewById(resID).setVisibility(View.GONE);
		}
        
        label_title = (TextView) v.findViewById(R.id.title);
	    label_title.setText("LF " + (concour_key.equals("lf7") ? "7" : "15") + " n°" + dictionnaire_grille.get(game_key).getNum_grid() +  " - Fin de valid. " + DateHelper.handleDate2(dictionnaire_grille.get(game_key).getDate()));
        
        // Must run before nbrMatchsPrec grows, since the checkbox tags count only the earlier
        // grids.
        addListener(v);
        
        nbrMatchsPrec = nbrMatchsPrec + nbr_matchs;
	    
    	for(int i = 1; i < dictionnaire_grille.get(game_key).getNbr_match() + 1; i++) {
    		
    		final int finalI = i;

    		int resID = getResources().getIdentifier("label_match_"+i, "id", getPackageName());
    		((TextView) v.findViewById(resID)).setText(i + ". " + dictionnaire_grille.get(game_key).getTeam_home().get(i-1) + " - " + dictionnaire_grille.get(game_key).getTeam_away().get(i-1));
    		
    		final String teamHome = dictionnaire_grille.get(game_key).getTeam_home().get(i-1);
    		final String teamAway = dictionnaire_grille.get(game_key).getTeam_away().get(i-1);
    		
    		final int resID1 = resID;
        	final View view = v;
    		
    		// Measuring here gives the label a size before the layout pass.
    		v.findViewById(resID).measure(0, 0);
    		
			ViewTreeObserver vto = v.findViewById(resID).getViewTreeObserver();
			// Runs on every layout pass; the "done" tag limits the rewrite to the first pass in
			// which the label is ellipsized.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			    @Override
			    public void onGlobalLayout() {

			    	String text = "";
			        Layout l = ((TextView) view.findViewById(resID1)).getLayout();
			        
			        if((view.findViewById(resID1).getTag() == null || !view.findViewById(resID1).getTag().equals("done"))) {
				        if (l != null){
				            int lines = l.getLineCount();
				            if(lines > 0) {
				                if(l.getEllipsisCount(lines-1) > 0) {
				                    // Takes the text from the first line's ellipsis start to the
				                    // end.
				                    text = (String) ((TextView) view.findViewById(resID1)).getText().subSequence(((TextView) view.findViewById(resID1)).getLayout().getEllipsisStart(0),((TextView) view.findViewById(resID1)).getText().length());    
				                    
				                    // Removing that tail leaves the visible prefix, which is
				                    // passed to StringHelper with both team names.
				                    text = ((TextView) view.findViewById(resID1)).getText().toString().replace(text, "");
				                    
				                    ((TextView) view.findViewById(resID1)).setText(finalI + "." + StringHelper.handleSizeTeamLF(teamHome, teamAway, " - ", text));
				                	view.findViewById(resID1).setTag("done");
				                }
				            }
				        }
			        }
			    }
			});
    	}
    	
    	layout.addView(v);
		layout.setPadding(0, 0, 0, (int)HandlePxToDp.pxFromDp(getApplicationContext(), 20));
        
    	bg_layout.addView(layout);
        
        bg_layout.measure(0, 0);
        // Keeps 200 dp of room under the measured content.
        bg_layout.setMinimumHeight((int) (bg_layout.getMeasuredHeight() + HandlePxToDp.pxFromDp(getApplicationContext(),200)));
        
        list_view.add(layout);
    	
    	// Three entries per match, each with match index j/3; j = 0..2 gives match 0 and j = 3..5
    	// gives match 1.
    	for(int j = 0; j < (nbr_matchs * 3); j++) {
    		list_check_box.add(new LFCheckBox(false, game_key, j/3));
    	}
    	
    	// Only the size of list_grille is read, and it counts the grids added so far.
    	list_grille.add(list_check_box);
    	
    	// These three placeholders keep each grid's tag offset a multiple of 3 and give the clear
    	// and validate tags an entry carrying this key.
    	list_check_box.add(new LFCheckBox(null, game_key, 0));
    	list_check_box.add(new LFCheckBox(null, game_key, 0));
    	list_check_box.add(new LFCheckBox(null, game_key, 0));
    	
    	// The view is stored before addClearValidateTag and initButton look it up by key.
    	dictionnaire_grille.get(game_key).setView(v);
    	addClearValidateTag(game_key);
    	
    	HandleLFGames.initButton(v, game_key, getApplicationContext(), dictionnaire_grille, false);
    	
    }
    
   public void addListener(View v) {
    	
        Log.d("NBRGRID", "" + list_grille.size());
        
        Log.d("NBRMATCHESPREC", "" + nbrMatchsPrec);
    	
    	// Tag = 3 × (earlier matches + earlier grids) + i; after a first grid of 7 matches, the
    	// second grid starts at 21 + 3 + 1 = 25, which reads index 24, the first entry after grid
    	// 1's 24 entries.
    	for(int i = 1; i < (nbr_matchs * 3) + 1; i++) {
    		int resID = getResources().getIdentifier("checkBox"+i, "id", getPackageName());
    		v.findViewById(resID).setTag((nbrMatchsPrec * 3) + i + (list_grille.size() * 3));
    		((CheckBox) v.findViewById(resID)).setOnClickListener(checkBoxListener);
    	}
    }
   
   View.OnClickListener checkBoxListener = new View.OnClickListener() {
       @Override
       public void onClick(View view) {
    	   
       	// Marks changes as unsent until they are cleared or accepted by the server.
       	nbrPronosNonValider = 1;
       	int pos = Integer.parseInt(view.getTag().toString());
       	Log.d("TAGTAG", "" + pos);
       	
       	String key = list_check_box.get(pos - 1).getKey();
       	Log.d("KEYKEY", "" + key);

    	Boolean checked = ((CheckBox) view).isChecked();
       	
    	using_view = dictionnaire_grille.get(key).getView();
    	
    	// The loop acts only when i equals pos.
    	for(int i = 1; i < (nbrMatchsPrec * 3) + (dictionnaire_grille.size() * 3); i++) {
    		
    		if(pos == i) {
    			Log.d("ICICICI", "TOTOTO");
    			list_check_box.get(i - 1).setCheck(checked);
    			
    			int pos_match = list_check_box.get(pos - 1).getPos();
    			
    			String prono;
    			
    			// The offset is a multiple of 3, so pos % 3 picks the column: 1 gives "1", 2 gives
    			// "n" and 0 gives "2".
    			if(pos % 3 == 1) {
    				prono = dictionnaire_grille.get(key).getList_prono().get(pos_match);
    				// Prepending keeps "1" at the front of the string.
    				if(checked)
    					dictionnaire_grille.get(key).getList_prono().set(pos_match, "1" + dictionnaire_grille.get(key).getList_prono().get(pos_match));
        			else
        				dictionnaire_grille.get(key).getList_prono().set(pos_match, prono.replace("1", ""));
    			}
    			else if(pos % 3 == 2) {
    				prono = dictionnaire_grille.get(key).getList_prono().get(pos_match);
					if(checked) {
						
						// "n" goes in before an existing "2", so "12" becomes "1n2" and the
						// characters stay in 1, n, 2 order.
						if(prono.indexOf("2") == -1)
							dictionnaire_grille.get(key).getList_prono().set(pos_match, dictionnaire_grille.get(key).getList_prono().get(pos_match) + "n");
						else
							dictionnaire_grille.get(key).getList_prono().set(pos_match, prono.replace("2", "n2"));
					}
        			else
        				dictionnaire_grille.get(key).getList_prono().set(pos_match, prono.replace("n", ""));
    			}
    			else if(pos % 3 == 0) {
    				prono = dictionnaire_grille.get(key).getList_prono().get(pos_match);
					if(checked)
						dictionnaire_grille.get(key).getList_prono().set(pos_match, dictionnaire_grille.get(key).getList_prono().get(pos_match) + "2");
        			else
        				dictionnaire_grille.get(key).getList_prono().set(pos_match, prono.replace("2", ""));
    			}
    		}
    	}

    	// Counts are rebuilt from scratch for the clicked grid only.
    	nbr_double = 0;
    	nbr_triple = 0;
    	for(int i = 0; i < dictionnaire_grille.get(key).getList_prono().size(); i++) {
    		
    		// A match passes when it has at least one pick or its result entry is "g"; the first
    		// match that fails ends the loop by moving i past the end.
    		if(dictionnaire_grille.get(key).getList_prono().get(i).length() > 0 || (dictionnaire_grille.get(key).getResult() != null && dictionnaire_grille.get(key).getResult().size() > i && dictionnaire_grille.get(key).getResult().get(i).equals("g")))
    			game_valid = true;
    		else {
    			game_valid = false;
        		i = dictionnaire_grille.get(key).getList_prono().size();
    		}
    	}

    	for(int i = 0; i < dictionnaire_grille.get(key).getList_prono().size(); i++) {
    		// Length gives the kind, so ["1", "1n", "1n2"] counts 1 double and 1 triple.
    		if(dictionnaire_grille.get(key).getList_prono().get(i).length() == 2)
    			nbr_double++;
    		else if(dictionnaire_grille.get(key).getList_prono().get(i).length() == 3)
    			nbr_triple++;
    	}
    	
    	// Fewer doubles or triples than the limits also makes the grid invalid.
    	if(nbr_double != nbr_max_double || nbr_triple != nbr_max_triple)
    		game_valid = false;
    	
    	handleValidate(using_view);
    }
};
   
   
   /**
    * Runs after nbrMatchsPrec includes this grid, so a first grid of 7 matches gets clear tag 22
    * and validate tag 23, which land on its own placeholders.
    */
   public void addClearValidateTag(String key) {
   	View v_grille = dictionnaire_grille.get(key).getView();
   	
   	
   	
   	v_grille.findViewById(R.id.button_clear).setOnClickListener(clear_listener);
   	v_grille.findViewById(R.id.button_clear).setTag((nbrMatchsPrec * 3) + 1);
   	
   	v_grille.findViewById(R.id.button_validate).setOnClickListener(validate_listener);
   	v_grille.findViewById(R.id.button_validate).setTag((nbrMatchsPrec * 3) + 2);
   }
   
   View.OnClickListener clear_listener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {
       	// Clearing also resets the unsent-changes flag.
       	nbrPronosNonValider = 0;
       	int pos = Integer.parseInt(v.getTag().toString());
       	
       	String key = list_check_box.get(pos - 1).getKey();

       	using_view = dictionnaire_grille.get(key).getView();
       		            	
       	// The grid's prediction list is rebuilt for its match count.
       	dictionnaire_grille.get(key).clearListProno();
       	dictionnaire_grille.get(key).addListProno(dictionnaire_grille.get(key).getNbr_match());
       	
       	// Unchecks checkBox1 to checkBox(3n) inside this grid's view only; the final
       	// handleValidate call leaves the button gray and the label at 0 doubles and 0 triples.
       	for(int i = 1; i < (dictionnaire_grille.get(key).getNbr_match() * 3) + 1; i++) {
       		int ressource_id = getResources().getIdentifier("checkBox"+i, "id", getPackageName());
       		
       		((CheckBox) using_view.findViewById(ressource_id)).setChecked(false);
       		nbr_double = 0;
       		nbr_triple = 0;
        	game_valid = false;
            handleValidate(using_view);
       	}
       }
   };
   
   public void handleValidate(View v) {
	   // Reads using_view, not the parameter, so callers set using_view first.
	   label_error =  (TextView) using_view.findViewById(R.id.label_error);
	   button_validate =  (Button) using_view.findViewById(R.id.button_validate);
			   
   	if(game_valid) {
   		button_validate.setEnabled(true);
   		
   		button_validate.setBackgroundColor(getResources().getColor(R.color.button_dark_green));
		button_validate.setTextColor(Color.WHITE);
		
		label_error.setTextColor(getResources().getColor(R.color.font_green));
	    label_error.setBackgroundResource(R.drawable.green_border);
	    label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
   	} else {
   		// Red only when a limit is exceeded; being under the limits shows a neutral label.
   		if(nbr_double > nbr_max_double || nbr_triple > nbr_max_triple) {
   			label_error.setTextColor(getResources().getColor(R.color.red));
		    label_error.setBackgroundResource(R.drawable.red_border);
		    label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
   		} else {
   		    label_error.setBackgroundResource(0);
		    label_error.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		    label_error.setTextColor(Color.BLACK);
   		}
   		button_validate.setEnabled(false);
   		
   		button_validate.setBackgroundColor(getResources().getColor(R.color.font_dark_gray));
   		button_validate.setTextColor(getResources().getColor(R.color.button_dark_gray));
   	}
   	// For 1 double and 2 triples this reads "Vous avez 1 double et 2 triples"; zero takes the
   	// singular form.
   	label_error.setText("Vous avez " + nbr_double + " double" + (nbr_double > 1 ? "s" : "") + " et " + nbr_triple + " triple" + (nbr_triple > 1 ? "s" : ""));
	   
   }
    
}
