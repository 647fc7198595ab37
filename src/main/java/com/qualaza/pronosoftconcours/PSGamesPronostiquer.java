/*
 * Lets the user pick bets on upcoming games for the "parions" or "challenge" contest, build a
 * ticket with stakes, and submit it to the server. onCreate sets the contest limits and wires the
 * views, then starts two background threads. The first loads the user's sport preferences and the
 * games, either from the network or from the CachedPSGames copy kept for 15 minutes. It then
 * groups the games by day and posts the list rebuild to the UI thread. The second thread reads the
 * pronos already placed to work out the tickets and budget left. Selected bets live in the static
 * ListPronosPS; showTicket turns them into Ticket rows, createXml serialises the slip and
 * validate() logs in and submits it on a worker thread.
 */
package com.qualaza.pronosoftconcours;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.qualaza.pronosoftconcours.adapters.BetsMoneyAdapter;
import com.qualaza.pronosoftconcours.adapters.BetsTicketsAdapter;
import com.qualaza.pronosoftconcours.adapters.PSGamesAdapter;
import com.qualaza.pronosoftconcours.adapters.SortPSAdapter;
import com.qualaza.pronosoftconcours.objects.CachedPSGames;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.ListPronosPS;
import com.qualaza.pronosoftconcours.objects.PSConcoursGames;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.objects.Sport;
import com.qualaza.pronosoftconcours.objects.Ticket;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.QualazaTracker;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PSGamesPronostiquer extends SuperActivity {


	/**
	 * Set to this instance in onCreate and passed to each PSGamesAdapter built in getDataGames.
	 */
	PSGamesPronostiquer activity;
	
	StackOverflowXmlParser parser;
	
	private String concoursKey;
	
	PSGamesAdapter adapter;
	SortPSAdapter adapterSort;	
	BetsTicketsAdapter adapterTicket;
	BetsMoneyAdapter adapterMoney;
	
	/**
	 * Sport keys in grid order; the position touched in sortGridView is used as an index into this
	 * list.
	 */
	ArrayList<String> sortKeys = new ArrayList<String>();
	/**
	 * Games for each group, keyed by a date string from datesList. The same map is handed to
	 * PSGamesAdapter, so getGamesList clears and refills it in place rather than replacing it.
	 */
	HashMap<String, List<PSConcoursGames>> listDataChild = new HashMap<String, List<PSConcoursGames>>();

	
	
	/**
	 * Challenge pronos keyed by the date of their first game; getGamesList shows only the prono's
	 * game for any day found here.
	 */
	HashMap<String, PronosPS> pronosByDate = new HashMap<String, PronosPS>();
	/**
	 * Filled by getDataGames and used by showTicket to look up team names and sport for each
	 * selected match id.
	 */
	HashMap<String, PSConcoursGames> psGamesById = new HashMap<String, PSConcoursGames>();
	/**
	 * Rows of the open ticket panel. showTicket appends to it, so closeTicket and clearTicket
	 * empty it before the panel can be opened again.
	 */
	ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
	

    private ExpandableListView gamesListView;
    private GridView sortGridView;
    private TextView sortType1,sortType2,sortType3;
    private DrawerLayout drawer_layout;
    
    private TextView nbrTicketsLabel;
    private ListView betsTicketListView, systemsListView;
    private Button clearButton, validateButton;
    private EditText commentEdit;
    private TextView errorLabel;
    private TextView budgetLabel;
    private TextView miseTotaleLabel;
    private TextView GPMLabel;
    private TextView titleTicketView;
    private ImageView closeTicketButton;
    private RelativeLayout ticketLayout;
    private RelativeLayout filtersLayout, filtersTitle;
    private TextView filterSymbole;
    
    private TextView nbrTicketRestantLabel;
    /**
     * Set by createXml to the number of systems with a non-zero stake, and subtracted from
     * nbrMaxTickets when the server answers OK.
     */
    int nbrTicketMise;
    /**
     * Set by createXml to the sum of stake times multiplier, and subtracted from nbrMaxMoney when
     * the server answers OK.
     */
    int budgetMise;

    /**
     * These limits stay 0 unless onCreate recognises the contest key; loadPronos later recomputes
     * the ticket and money limits from the pronos already placed.
     */
    private int nbrMaxTickets = 0;
    private int nbrMaxMatchByTicket = 0;
    private int nbrTicket = 0;
    private int nbrMaxMoney = 0;
    private int nbrMoney = 0;
    private Context context;
	/**
	 * URL-encoded slip built by createXml; the submit thread in validate() reads it as the xml
	 * query parameter.
	 */
	String xml;
	

    
	public String getConcoursKey() {
		return concoursKey;
	}

	public void setConcoursKey(String concoursKey) {
		this.concoursKey = concoursKey;
	}

	public HashMap<String, PronosPS> getPronosByDate() {
		return pronosByDate;
	}

	public void setPronosByDate(HashMap<String, PronosPS> pronosByDate) {
		this.pronosByDate = pronosByDate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psgames_pronostiquer);
		
		// Starts the crash-reporting session for this activity.
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

		activity = this;
		
		initLeftMenu();
		
		concoursKey = getIntent().getStringExtra("concoursKey");
		
		// Must be set before initSortGridView and the adapters below, which all receive context.
		context = this;

		 //Log your User's interactions
    	trackView(concoursKey+" Pronostiquer", this);
    	
		TextView titleTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);	
		titleTextView.setText("Pronostiquer");
		// The bet selection is static, so it is emptied here so bets from an earlier screen do not
		// show up on this one.
		ListPronosPS.clear();
		
		

    	// Fixed limits per contest: parions allows 10 tickets of up to 8 matches and 100 of
    	// budget; challenge allows 1 ticket of 1 match and 20.
    	if(concoursKey.equals("parions")){
			nbrMaxTickets = 10;
			nbrMaxMatchByTicket = 8;
			nbrMaxMoney = 100;
		}
		else if(concoursKey.equals("challenge")){
			nbrMaxTickets = 1;
			nbrMaxMatchByTicket = 1;
			nbrMaxMoney = 20;
			((TextView)findViewById(R.id.titleLabel)).setText("Challenge PS 1N2");
		}
		
		
		drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		
		filtersTitle = (RelativeLayout) findViewById(R.id.filterTitle);

		filterSymbole = (TextView) findViewById(R.id.filterSymbole);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		
		filtersLayout = (RelativeLayout) findViewById(R.id.filtersLayout);
		// On displays shorter than 1024 pixels the filters start hidden; the title row toggles
		// them, and the symbol shows "+" when hidden and "-" when shown.
		if(height < 1024){
			filtersLayout.setVisibility(View.GONE);
			filterSymbole.setText("+");
		}		
		filtersTitle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(filtersLayout.getVisibility() == View.VISIBLE){
					filtersLayout.setVisibility(View.GONE);
					filterSymbole.setText("+");
				}
				else{
					filtersLayout.setVisibility(View.VISIBLE);
					filterSymbole.setText("-");
				}				
			}
		});
		
		
		
		// All three bet types start selected. touchSortTypeButton compares each button's tag with
		// these strings, so the tags must use the same keys.
		typePrefList.add("1n2");
		typePrefList.add("ht");
		typePrefList.add("handicap");
		sortType1 = (TextView) findViewById(R.id.sortType1);
		sortType2 = (TextView) findViewById(R.id.sortType2);
		sortType3 = (TextView) findViewById(R.id.sortType3);
		sortType1.setOnClickListener(touchSortTypeButton);
		sortType2.setOnClickListener(touchSortTypeButton);
		sortType3.setOnClickListener(touchSortTypeButton);
		gamesListView = (ExpandableListView) findViewById(R.id.gamesListView);
		sortGridView = (GridView) findViewById(R.id.sortGridView);
		initSortGridView();
		sortGridView.setOnItemClickListener(touchGamesButton);
		
		nbrTicketsLabel = (TextView) findViewById(R.id.nbrTicketsLabel);
		miseTotaleLabel = (TextView) findViewById(R.id.miseTotaleLabel);
		GPMLabel = (TextView) findViewById(R.id.GPMLabel);
		titleTicketView = (TextView) findViewById(R.id.titleTicketView);
		closeTicketButton = (ImageView) findViewById(R.id.closeImg);
		ticketLayout = (RelativeLayout) findViewById(R.id.ticketLayout);
		
		betsTicketListView = (ListView) findViewById(R.id.betsListView);
		systemsListView = (ListView) findViewById(R.id.systemsListView);
		clearButton = (Button)findViewById(R.id.button_clear);
		validateButton = (Button)findViewById(R.id.button_validate);
		commentEdit = (EditText) findViewById(R.id.commentEdit);
		errorLabel = (TextView) findViewById(R.id.errorLabel);
		budgetLabel = (TextView) findViewById(R.id.budgetLabel);

		nbrTicketRestantLabel = (TextView) findViewById(R.id.nbrTicketRestantLabel);
		
		
		nbrTicketsLabel.setOnClickListener(showTicket);
		closeTicketButton.setOnClickListener(closeTicket);
		clearButton.setOnClickListener(clearTicket);
		validateButton.setOnClickListener(validate);
		// Validate starts disabled and grey; the button itself is passed to BetsMoneyAdapter in
		// showTicket.
		validateButton.setEnabled(false);

		validateButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
		validateButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
		betsTicketListView.setOnItemClickListener(deleteMatch);
		
		// Touching the stakes list hides the soft keyboard left open by the comment field;
		// returning false lets the list still handle the touch.
		systemsListView.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(getCurrentFocus()!=null){ 
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
				}
				return false;
			}
        });


		parser = new StackOverflowXmlParser();
		
		// Order matters here: loadPrefUser fills gamesPrefList before getGamesList filters by
		// sport, and for challenge loadChallengePronos fills pronosByDate before the rebuild.
		// getDataGames posts the adapter creation to the UI thread before getGamesList is posted,
		// so the rebuild runs with the adapter already set.
		Thread thread = new Thread() {
		    public void run() {
		    	try {
		    		loadPrefUser();
		    		
		    		// Games are fetched again when nothing is cached for this contest or when the
		    		// cache date is more than 15 minutes old (-900000 ms). Otherwise the cached node
		    		// list is parsed again.
		    		if(CachedPSGames.getDateCached() == null || !concoursKey.equals(CachedPSGames.getConcoursKey()) ||
		            		(CachedPSGames.getDateCached().getTime() - new Date().getTime()) < -1000*60*15){
		    			Log.d("LOAD GAMES","LOAD URL");
		    			loadGames();
		    			
		    			CachedPSGames.setDateCached(new Date());
		    			CachedPSGames.setConcoursKey(concoursKey);
		    		}
		    		else{
		    			Log.d("LOAD GAMES","LOAD CACHE");
		    			nl = CachedPSGames.getNodeListGames();
		    			getDataGames();
		    		}
		    		
		    		if(concoursKey.equals("challenge")){
		    			loadChallengePronos();
		    		}
		    		
		    		runOnUiThread(new Runnable(){
						@Override
						public void run() {
							getGamesList();
			    			findViewById(R.id.loaderLayout).setVisibility(View.GONE);
			    			Handler myHandler = new Handler();
			    			// The 10 ms delay lets the new adapter lay out its groups before
			    			// expandGroupsRunnable expands them.
			    			myHandler.postDelayed(expandGroupsRunnable, 10);
						}		    			
		    		});
		    	
		    	} catch (Exception e) {
		    		// Any failure while loading hides the loader and shows "Pas de connexion".
		    		e.printStackTrace();
		    		runOnUiThread(new Runnable(){
		    			public void run() {
		    				findViewById(R.id.loaderLayout).setVisibility(View.GONE);
		    				Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
		    			}
		    		});
		    	}
		    }
		};
		thread.start(); 
		
		// Runs alongside the first thread and only changes nbrMaxTickets and nbrMaxMoney, which
		// are read when the ticket is opened.
		Thread thread2 = new Thread() {
		    public void run() {
		    	try {
					loadPronos();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		};
		thread2.start(); 


		

	}
	
	/**
	 * Eight sport keys in fixed order. SortPSAdapter gets gamesPrefList to mark the selected ones;
	 * that list is filled later by loadPrefUser, so getDataGames calls notifyDataSetChanged on
	 * this adapter.
	 */
	public void initSortGridView(){
    	sortKeys.add("foot");
    	sortKeys.add("rugby");
    	sortKeys.add("basket");
    	sortKeys.add("tennis");
    	sortKeys.add("foot_us");
    	sortKeys.add("hockey");
    	sortKeys.add("hand");
    	sortKeys.add("volley");
    	
    	adapterSort = new SortPSAdapter(context, sortKeys, gamesPrefList);
    	sortGridView.setAdapter(adapterSort);
    }
	
	/**
	 * Reads the user's profile for all contests. Each sport listed under user_prefs/sport_list is
	 * marked checked and its key appended to gamesPrefList without checking for duplicates. User's
	 * sport list is replaced once per user_prefs element, so the last element wins.
	 */
	public void loadPrefUser() {
		String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_fiche_joueur.php?user_id="+User.getUser_id()+"&concours_key=all");			
		Document doc = parser.getDomElement(xml); // getting DOM element                
		NodeList nl = doc.getElementsByTagName("user_prefs");
		
		for (int i = 0; i < nl.getLength(); i++) {			
			Element e = (Element) nl.item(i);
			
			NodeList nlSportList = ((Element)e.getElementsByTagName("sport_list").item(0)).getElementsByTagName("sport");
			ArrayList<Sport> tempsSportList = parser.parseSport(nlSportList);	
			for(int k =0; k < tempsSportList.size(); k++){
				tempsSportList.get(k).setIsChecked(true);
				gamesPrefList.add(tempsSportList.get(k).getKey());
			}			
			User.setSportList(tempsSportList);
		}		
	}
	/**
	 * For parions, the tickets left are 10 minus the pronos already placed for the day, and the
	 * budget is 100 minus their total bets. For example, three pronos of 20, 30 and 10 leave 7
	 * tickets and 40. Challenge always resets to 1 ticket and 20.
	 */
	public void loadPronos(){
		
			
			String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_day_coming_user_pronos.php?concours_key="+concoursKey+"&user_id="+User.getUser_id()+"&date="+DateHelper.getNow());			
			Document doc = parser.getDomElement(xml); // getting DOM element                
  			NodeList nlPronos = doc.getElementsByTagName("user_prono");
  			
			ArrayList<PronosPS> tempPSPronosGames = parser.getPSPronos(nlPronos, null);
			
			if(concoursKey.equals("parions")){
				nbrMaxTickets = 10-tempPSPronosGames.size();
				nbrMaxMoney = 100;
				for(int i =0; i < tempPSPronosGames.size(); i++){
					nbrMaxMoney = nbrMaxMoney - tempPSPronosGames.get(i).getTotalBetAmount();
				}
			}
			else if(concoursKey.equals("challenge")){
				nbrMaxTickets = 1;
				nbrMaxMoney = 20;
			}


	}

	
	/**
	 * Indexes each upcoming challenge prono by the date of its first game, so each prono needs at
	 * least one game; a later prono with the same date replaces the earlier one.
	 */
	public void loadChallengePronos(){
		String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_coming_user_pronos.php?concours_key="+concoursKey+"&user_id="+User.getUser_id());			
		Document doc = parser.getDomElement(xml); // getting DOM element                
	    NodeList nlPronos = doc.getElementsByTagName("user_prono");			
		psPronosGames = parser.getPSPronos(nlPronos, null);
		for(int i =0; i< psPronosGames.size(); i++){
			pronosByDate.put(psPronosGames.get(i).getPSGames().get(0).getDate(), psPronosGames.get(i));
		}
	}
	
	public void loadGames(){
		
			
			// Loads the upcoming games for this contest. The raw node list is stored in
			// CachedPSGames so a later visit within 15 minutes can parse it again without the
			// network.
			String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_coming_games.php?concours_key="+concoursKey+"&user_id="+User.getUser_id());
			if(xml==null) {
				
				  runOnUiThread(new Runnable(){
			             public void run() {
			                 Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
			             }
			          });
			}
			Document doc = parser.getDomElement(xml); // getting DOM element                
    		nl = doc.getElementsByTagName("game");	
    		CachedPSGames.setNodeListGames(nl);
    		getDataGames();	
	}
	/**
	 * The game elements, from the network or from the cache; parseXml parses this list.
	 */
	NodeList nl;
	/**
	 * Builds one group date for each run of games on the same day, comparing each game only to the
	 * last date added. With no games there is no group.
	 */
	public void getDataGames(){

			psGames = parseXml();
			datesList.clear();
			if(psGames.size() > 0)
				datesList.add(psGames.get(0).getDate());
			for(int i = 0; i < psGames.size(); i++){
				
				// Compares only the day part of the dates, so games at 10:00 and 20:00 on one day
				// share a group keyed by the first game's full date. Only the last group is
				// checked, so a day that comes back after another day gets a second group.
				if(!DateHelper.getDateinDate(psGames.get(i).getDate()).equals(DateHelper.getDateinDate(datesList.get(datesList.size()-1)))){
					datesList.add(psGames.get(i).getDate());
				}
				// Entries with the same match id are overwritten, keeping the latest parse.
				psGamesById.put(psGames.get(i).getMatch_id(), psGames.get(i));
			}

			

			  // A new PSGamesAdapter is built on each call, sharing datesList and listDataChild by
			  // reference.
			  runOnUiThread(new Runnable(){
		             public void run() {
		            	 adapterSort.notifyDataSetChanged();
		            	 adapter = new PSGamesAdapter(context, datesList, listDataChild, nbrTicketsLabel, concoursKey, drawer_layout, activity);
	    				 adapter.setPronosPS(pronosByDate);
	    				 gamesListView.setAdapter(adapter);
		          }
		     });
			 
			
	}
	
	
	
	
    /**
     * Parses nl again on every call, giving new game objects. getGamesList relies on this:
     * removeGamesFromList removes bets from the game objects, and a fresh parse brings back bet
     * types that were filtered out. With no node list, the previous psGames is returned.
     */
    public ArrayList<PSConcoursGames> parseXml(){ 	
      if(nl!=null) {
            psGames = parser.getPSConcoursGames(nl, null); 
      }
            return psGames;
    }
    

	/**
	 * Sport keys currently shown; a game is listed only if its sport id equals one of these.
	 */
	private ArrayList<String> gamesPrefList = new ArrayList<String>();
	/**
	 * Bet types currently selected by the three type buttons.
	 */
	private ArrayList<String> typePrefList = new ArrayList<String>();
	/**
	 * Bet types turned off; getGamesList strips them again after each fresh parse.
	 */
	private ArrayList<String> typesKeysRemove = new ArrayList<String>();
	
	private ArrayList<PSConcoursGames> psGames = new ArrayList<PSConcoursGames>();
	private ArrayList<PronosPS> psPronosGames = new ArrayList<PronosPS>();
	
	/**
	 * One group key per day, each the full date of that day's first game.
	 */
	private ArrayList<String> datesList = new ArrayList<String>();


	/**
	 * Rebuilds the groups from a fresh parse. Each game whose sport is selected goes into every
	 * group on the same day. Bet types turned off are then stripped. Finally, each day with a
	 * challenge prono is reduced to that prono's game. For example, a foot game on a day with no
	 * prono keeps all its bets except the handicap ones when "handicap" is turned off.
	 */
	public void getGamesList(){
			listDataChild.clear();
			psGames = parseXml();
			// An empty list is created for every date, so a group still exists when the filters
			// leave it empty.
			for(int i =0; i < datesList.size(); i++){
				listDataChild.put(datesList.get(i), new ArrayList<PSConcoursGames>());
			}
		
			for(int i = 0; i < psGames.size(); i++){
				// A game is added once per matching entry in gamesPrefList.
				for(int j = 0; j < gamesPrefList.size(); j++){
					if(psGames.get(i).getSportId().equals(gamesPrefList.get(j))){						
						for (Map.Entry<String, List<PSConcoursGames>> e : listDataChild.entrySet()) {						        
							  String key = e.getKey();
							  if(DateHelper.getDateinDate(psGames.get(i).getDate()).equals(DateHelper.getDateinDate(key))){
								  e.getValue().add(psGames.get(i));
							  }			       
						}						
					}
				}
			}
			for(int i = 0; i < typesKeysRemove.size(); i++){
				removeGamesFromList(null, typesKeysRemove.get(i));
			}
			// Compares day parts, so a prono replaces the list of its day whatever the time in its
			// key.
			for (Map.Entry<String, PronosPS> e : pronosByDate.entrySet()) {
				for (Map.Entry<String, List<PSConcoursGames>> e2 : listDataChild.entrySet()) {
					if(DateHelper.getDateinDate(e.getKey()).equals(DateHelper.getDateinDate(e2.getKey()))){
						e2.getValue().clear();
						e2.getValue().add(e.getValue().getPSGames().get(0));
					}
				}								  
			}
			if(adapter!=null)
				adapter.notifyDataSetChanged();
	}
	
	/**
	 * Walks each list from the end so removals do not shift entries not yet visited. Games with
	 * getDone true are always kept. Given a type key, bets of that type are removed from each
	 * game, and a game left with no bets is removed.
	 */
	public void removeGamesFromList(String sportKey, String typeKey){
    	for (Map.Entry<String, List<PSConcoursGames>> e : listDataChild.entrySet()) {						        
    		for(int i =e.getValue().size()-1; i > -1; i--){
				if(e.getValue().get(i).getSportId().equals(sportKey) && !e.getValue().get(i).getDone()){
					e.getValue().remove(i);
				}
				if(typeKey != null){
					for(int j =e.getValue().get(i).getBet().size()-1; j > -1; j--){
						if(e.getValue().get(i).getBet().get(j).getType().equals(typeKey) && !e.getValue().get(i).getDone()){
							e.getValue().get(i).getBet().remove(j);
						}
					}
					if(e.getValue().get(i).getBet().size() == 0 && !e.getValue().get(i).getDone()){
						e.getValue().remove(i);
					}
				}
			}
		}  
    }
    
    /**
     * Each button's tag is a bet type key. If the type is selected, it is turned off, saved in
     * typesKeysRemove and stripped from the lists at once; setting i past the size ends the loop.
     * Otherwise the type is selected again, removed from typesKeysRemove, and the lists are
     * rebuilt from a fresh parse so its bets return.
     */
    public View.OnClickListener touchSortTypeButton = new View.OnClickListener() {	   
    	@Override
    	public void onClick(View v) {
    		Boolean add = true;	
    		for(int i = 0; i < typePrefList.size(); i++){
    			if(typePrefList.get(i).equals(v.getTag().toString())){				
    				typesKeysRemove.add(v.getTag().toString());				
    				add = false;
    				v.setBackgroundDrawable(getResources().getDrawable(R.drawable.sport));	
    				typePrefList.remove(i);
    				i = typePrefList.size()+1;
    				removeGamesFromList(null, v.getTag().toString());
    			}  				
    		}		
    		if(add){			
    			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.sport_select));	
    			typePrefList.add(v.getTag().toString());				
    			for(int i = 0; i < typesKeysRemove.size(); i++){
    				if(typesKeysRemove.get(i).equals(v.getTag().toString())){
    					typesKeysRemove.remove(i);	
    				}					
    			}
    			getGamesList();
    		}
    		if(adapter!=null)
    			adapter.notifyDataSetChanged();
    	}
    }; 
	
	/**
	 * Toggles a sport the same way. Turning a sport off removes its games in place (except games
	 * marked done); turning it on needs getGamesList to re-add games from a fresh parse.
	 */
	public AdapterView.OnItemClickListener touchGamesButton = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String key = sortKeys.get(position);			
			Boolean add = true;
			for(int i = 0; i < gamesPrefList.size(); i++){
				if(gamesPrefList.get(i).equals(key)){
					add = false;
					removeGamesFromList(key, null);
					gamesPrefList.remove(i);
					i = gamesPrefList.size()+1;
				}
			}
			if(add){
				gamesPrefList.add(key);
				getGamesList();
			}
			if(adapterSort!=null)
				adapterSort.notifyDataSetChanged();
			if(adapter!=null)
				adapter.notifyDataSetChanged();
		}		
    };
    
   

    /**
     * Empties the static selection and the ticket rows and sets the counter to 0; the games
     * adapter is refreshed so the rows redraw without the selection. The games adapter must
     * already exist.
     */
    public View.OnClickListener clearTicket = new View.OnClickListener() {	   
    	@Override
    	public void onClick(View v) {
    		ticketLayout.setVisibility(View.GONE);
    		nbrTicketsLabel.setEnabled(false);
    		ListPronosPS.clear();
    		nbrTicketsLabel.setText("0");
    		adapter.notifyDataSetChanged();
    		ticketList.clear();
    	}
    }; 
    
    /**
     * Hides the panel but keeps the selection in ListPronosPS, so the ticket can be rebuilt later
     * from the same bets.
     */
    public View.OnClickListener closeTicket = new View.OnClickListener() {	   
    	@Override
    	public void onClick(View v) {
    		ticketLayout.setVisibility(View.GONE);
    		ticketList.clear();
    	}
    }; 
    
    
    /**
     * Builds one Ticket per selected bet from the parallel lists in ListPronosPS, all read at the
     * same index. Each match id must be in psGamesById. With no bets selected the panel stays
     * hidden. The money adapter receives the current ticket and budget limits.
     */
    public View.OnClickListener showTicket = new View.OnClickListener() {	   
    	@Override
    	public void onClick(View v) {
 		   		
    		for(int i = 0; i < ListPronosPS.getMatchsIds().size(); i++){
    			Ticket ticket = new Ticket();
    			ticket.setMatchId(ListPronosPS.getMatchsIds().get(i));
    			ticket.setNumMatch(ListPronosPS.getNumMatch().get(i));
    			ticket.setOdd(ListPronosPS.getOdds().get(i));
    			ticket.setProno(ListPronosPS.getPronos().get(i));
    			ticket.setTypeBet(ListPronosPS.getTypeBet().get(i));
    			ticket.setParam(ListPronosPS.getParams().get(i));
    			ticket.setTeamHome(psGamesById.get(ListPronosPS.getMatchsIds().get(i)).getTeamHome());
    			ticket.setTeamAway(psGamesById.get(ListPronosPS.getMatchsIds().get(i)).getTeamAway());
    			
    			ticket.setSportKey(psGamesById.get(ListPronosPS.getMatchsIds().get(i)).getSportId());
    			ticketList.add(ticket);
    		}
    		
    		if(ticketList.size()>0){
	    		titleTicketView.setText("Mon ticket ("+ticketList.size()+")");
	    		
	    		
	    		adapterTicket = new BetsTicketsAdapter(context, ticketList);
	    		betsTicketListView.setAdapter(adapterTicket);
	    		adapterMoney = new BetsMoneyAdapter(context, ticketList, validateButton, nbrMaxMoney,miseTotaleLabel, GPMLabel,errorLabel);
	    		adapterMoney.setNbrMaxTicket(nbrMaxTickets);
	    		adapterMoney.setNbrMatchByTicket(nbrMatchByTicket);
	    		adapterMoney.setNbrMatchByTicket(nbrMaxMatchByTicket);
	    		systemsListView.setAdapter(adapterMoney);
	    		
	    		budgetLabel.setText("Budget virtuel : "+nbrMaxMoney);
				
	    		nbrTicketRestantLabel.setText("Nombre de tickets restants : "+nbrMaxTickets);
	    		
	    		resizeTicketList();
	    		ticketLayout.setVisibility(View.VISIBLE);
    		}    		
    	}
    }; 
    
    /**
     * Disables Validate before submitting so another tap cannot send the same slip while the
     * request runs.
     */
    public View.OnClickListener validate = new View.OnClickListener() {	   
    	@Override
    	public void onClick(View v) {
    		validateButton.setEnabled(false);
    		validateButton.setBackgroundColor(getResources().getColor(R.color.font_dark_gray));
    		validateButton.setTextColor(getResources().getColor(R.color.button_dark_gray));
    		validate();
    	}
    }; 
    
    
    // Removes the touched bet from the ticket
    public AdapterView.OnItemClickListener deleteMatch = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			
			Log.d("REMOVE ONE","TICKET");
			
			ticketList.remove(index);
			ListPronosPS.clearOne(index);
			adapter.notifyDataSetChanged();
			
			nbrTicketsLabel.setText(""+ticketList.size());
			adapterMoney.update(ticketList);
    		adapterTicket.notifyDataSetChanged();
    		adapterMoney.notifyDataSetChanged();
    		
    		resizeTicketList();
			titleTicketView.setText("Mon ticket ("+ticketList.size()+")");			
			miseTotaleLabel.setText("");
			GPMLabel.setText("");
			errorLabel.setVisibility(View.GONE);
			validateButton.setEnabled(false);
			validateButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
			validateButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
		}
    };
    

    
    /**
     * Sets each list's height from its row count: 105 dp per ticket, and 50 dp per stake row for 2
     * to 6 tickets, otherwise one 50 dp row. For example, 3 tickets give 315 dp and 150 dp; 1 or 7
     * tickets give a 50 dp stakes list.
     */
    public void resizeTicketList(){
    	// Get the right size of tickets list
    	ViewGroup.LayoutParams params = betsTicketListView.getLayoutParams();
    	params.height = (int) HandlePxToDp.pxFromDp(context, (ticketList.size()*105));		
    	betsTicketListView.setLayoutParams(params);
    	
    	// Get the right size of system list
    	params = systemsListView.getLayoutParams();
    	if(ticketList.size() >= 2 && ticketList.size() <= 6){
    		params.height = (int) HandlePxToDp.pxFromDp(context, (ticketList.size()*50));		
    	}
    	else{
    		params.height = (int) HandlePxToDp.pxFromDp(context, 50);	
    	}
    	systemsListView.setLayoutParams(params);
    	

    	
    }

    /******************
	VALIDATE SLIP*/
	public void validate() {
		// createXml runs on the UI thread before the worker starts, because it reads the adapters
		// and the comment field and sets budgetMise and nbrTicketMise.
		createXml();
		findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
			Thread thread = new Thread() {
			    public void run() {
			    	// With no answer or on an error the loader goes, "Pas de connexion" shows and
			    	// Validate can be tapped again.
			    	final Runnable failed = new Runnable(){
			    		public void run() {
			    			Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
			    			findViewById(R.id.loaderLayout).setVisibility(View.GONE);
			    			validateButton.setEnabled(true);
			    			validateButton.setTextColor(Color.WHITE);
			    			validateButton.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
			    		}
			    	};
			    	try {
			    		// Logs in again and passes the answer to handleXmlResponse before
			    		// User.getSession_id() is read for the submit URL.
			    		String xml = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());				
						String xmlLogin = HandlePostHttp.sendXml(xml,Config.getServer_url()+"login.php");						
						HandlePostHttp.handleXmlResponse(xmlLogin, context);
						String xmlResponse = HandlePostHttp.sendHttp(Config.getServer_url()+"submit_prono.php?sid="+User.getSession_id()+"&xml="+PSGamesPronostiquer.this.xml);
						if(xmlResponse==null) {						
							((Activity)context).runOnUiThread(failed);
							return;
						}

		            	QualazaTracker.getInstance().trackEvent(getApplicationContext(), "valid", "valid_"+concoursKey, "");
		            	
						// This local parser is the one the posted runnables use to read status and
						// message.
						StackOverflowXmlParser parser = new StackOverflowXmlParser();				
						Document doc = parser.getDomElement(xmlResponse); // getting DOM element                
						NodeList nl = doc.getElementsByTagName("submit_prono_response");
						
						for (int i = 0; i < nl.getLength(); i++) {							
							final Element e = (Element) nl.item(i);
							((Activity)context).runOnUiThread(new Runnable(){
					             public void run() {
									errorLabel.setVisibility(View.VISIBLE);
									
									findViewById(R.id.loaderLayout).setVisibility(View.GONE);
									// On OK, the remaining budget and tickets drop by what
									// createXml recorded, floored at 0. For example, 100 with
									// stakes of 5 times 6 gives 70, and 10 tickets with 2 staked
									// systems gives 8. For challenge, the labels show the decrease
									// and then the limits reset to 20 and 1.
									if(parser.getValue(e, "status").equals("OK")){
										errorLabel.setTextColor(context.getResources().getColor(R.color.font_green));
										errorLabel.setBackgroundResource(R.drawable.green_border);	
										errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);
										
										
										if(concoursKey.equals("challenge")){
											nbrTicketsLabel.setEnabled(false);
											ListPronosPS.clear();
											nbrTicketsLabel.setText("0");
										}
										
										// Update gameList

										if(ListPronosPS.getGameKey()!=null && GamesActive.getGamesActive().get(concoursKey+"-"+ListPronosPS.getGameKey()) != null){

											GamesActive.getGamesActive().get(concoursKey+"-"+ListPronosPS.getGameKey()).setHas_prono(true);											
										}
										
										nbrMaxMoney = nbrMaxMoney - budgetMise;
										nbrMaxTickets = nbrMaxTickets - nbrTicketMise;
										if(nbrMaxMoney < 0){
											nbrMaxMoney = 0;
										}
										if(nbrMaxTickets < 0){
											nbrMaxTickets = 0;
										}
										budgetLabel.setText("Budget virtuel : "+nbrMaxMoney);										
										
										nbrTicketRestantLabel.setText("Nombre de tickets restants : "+nbrMaxTickets);
										
										if(concoursKey.equals("challenge")){
											nbrMaxMoney = 20;
											nbrMaxTickets = 1;
										}
									}
									else{										
										errorLabel.setTextColor(getResources().getColor(R.color.red));
										errorLabel.setBackgroundResource(R.drawable.red_border);		
										errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
									}								
									errorLabel.setText(parser.getValue(e, "message"));
							}});
						}
						
						// For challenge, the pronos are reloaded on this thread and the lists are
						// rebuilt on the UI thread, so the day just bet shows only that game.
						if(concoursKey.equals("challenge")){
							loadChallengePronos();
							((Activity)context).runOnUiThread(new Runnable(){
					             public void run() {
					            	 getGamesList();
					          }
					     });
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						((Activity)context).runOnUiThread(failed);
					}
				}
			};
			thread.start();
	}
	
	

	private int nbrMatchByTicket;
	/**
	 * Reads the bets from the ticket list's adapter and the stakes from the stakes list's adapter,
	 * not from the activity's fields with the same names. Only stake rows with a non-zero amount
	 * become a system; each adds stake times multiplier to budgetMise and one to nbrTicketMise.
	 */
	public void createXml(){		
		BetsTicketsAdapter adapter = (BetsTicketsAdapter) betsTicketListView.getAdapter();
		adapter.getPronos();
		BetsMoneyAdapter adapterMoney = (BetsMoneyAdapter) systemsListView.getAdapter();
		nbrMoney = adapterMoney.getMise();
		xml = "<user_prono><concours_key>"+concoursKey+"</concours_key>"
				+ "<user_id>"+User.getUser_id()+"</user_id>"
				+ "<game_key>-1</game_key>"
				+ "<prono>";
		
		
		xml = xml+"<system_list>";
		budgetMise = 0;
		nbrTicketMise = 0;
		for(int i = 0; i < adapterMoney.getMises().size(); i++){
			if(adapterMoney.getMises().get(i) != 0){
				xml = xml+"<system>";
				// With 1, 7 or 8 bets the match count is that number; otherwise row i is sent as
				// i+2, so with 4 bets rows 0 to 2 send 2, 3 and 4.
				if(adapter.getPronos().size()==1)
					xml = xml+"<nb_system_match>1";
				else if(adapter.getPronos().size()==7)
					xml = xml+"<nb_system_match>7";
				else if(adapter.getPronos().size()==8)
					xml = xml+"<nb_system_match>8";
				else
					xml = xml+"<nb_system_match>"+(i+2);
				xml = xml+"</nb_system_match>";
				
				xml = xml+"<nb_played_match>"+adapter.getPronos().size();
				xml = xml+"</nb_played_match>";
				// String.format uses the default locale, which may write a decimal comma, so
				// commas become dots: 3,50 is sent as 3.50.
				xml = xml+"<gpm>"+String.format("%.2f",adapterMoney.getGpms().get(i)).replace(",", ".")+"</gpm>";
				xml = xml+"<bet_amount>"+adapterMoney.getMises().get(i)+"</bet_amount>";
				xml = xml+"</system>";
				budgetMise = budgetMise + (adapterMoney.getMises().get(i)*adapterMoney.getMultis().get(i));
				nbrTicketMise++;
			}
		}	
		xml = xml+"</system_list>";

		
		xml = xml+"<bet_list>";
		for(int i =0; i< adapter.getPronos().size(); i++){
			xml = xml+"<bet>";
			xml = xml+"<match_id>"+adapter.getPronos().get(i).getMatchId()+"</match_id>";
				xml = xml+"<num_match>"+adapter.getPronos().get(i).getNumMatch()+"</num_match>";
			xml = xml+"<type>"+adapter.getPronos().get(i).getTypeBet()+"</type>";
			xml = xml+"<value>"+adapter.getPronos().get(i).getProno()+"</value>";
			// A parameter of "0" is sent as an empty param element.
			if(adapter.getPronos().get(i).getParam().equals("0"))
				xml = xml+"<param></param>";
			else
				xml = xml+"<param>"+adapter.getPronos().get(i).getParam()+"</param>";
			xml = xml+"<odds>"+adapter.getPronos().get(i).getOdd()+"</odds>";
			xml = xml+"</bet>";
		}
		xml = xml+"</bet_list>";
		
		
		// Only the free-text comment goes through escapeXmlText.
		xml = xml+"<comment>"+escapeXmlText(commentEdit.getText().toString())+"</comment>";
		xml = xml+"</prono></user_prono>";		
		
		try {
			// The whole slip is URL-encoded because it travels as a query parameter. In the
			// fallback, % is replaced first so the escapes added after it are not encoded again.
			xml = URLEncoder.encode(xml, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			xml = xml.replace("%", "%25");
			xml = xml.replace("&", "%26");
			xml = xml.replace("<", "%3C");
			xml = xml.replace(">", "%3E");
		}
	}

	private static String escapeXmlText(String text) {
		// & is replaced first so the entities added after it are not escaped again. For example,
		// "a<b" becomes "a&lt;b".
		return text.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	
	
	
	
	private Runnable expandGroupsRunnable = new Runnable(){
	    @SuppressWarnings("deprecation")
		public void run() {
	    	
	    	// The optional "date" extra selects which day to open.
	    	String date = getIntent().getStringExtra("date");

	    	// Opens the group whose day matches the "date" extra, using the last match, or group 0
	    	// if none matches. Without the extra, or with no group, every group is expanded.
	    	if(date!=null && datesList.size() > 0){
	    		int section = 0;
	    		for(int i = 0; i<datesList.size(); i++){
	    			if(DateHelper.getDateinDate(datesList.get(i)).equals(DateHelper.getDateinDate(date))){
	    				section = i;
	    			}
	    		}	    		
	    		gamesListView.expandGroup(section);
	    		// Scrolls to the list's second row after opening the chosen group.
	    		gamesListView.smoothScrollToPosition(1);
	    		
	    	}
	    	else{
	    		for(int i = 0; i < datesList.size(); i++){
		    		gamesListView.expandGroup(i);
		    	}
	    	}
	    }
	};
	
	

}
