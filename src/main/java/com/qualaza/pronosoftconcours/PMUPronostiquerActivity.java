/*
 * Loads the signed-in user's upcoming PMU race grids from the server, stacks one inflated grid per
 * game inside a background layout, and lets the user toggle horse buttons into an ordered pick
 * list, clear a grid or submit it. Network calls run on plain threads and post view changes back
 * with runOnUiThread. Handlers share a flat button list with 22 entries per grid, and the view
 * tags encode each button's position in that list. dictionnaire_grille maps each game key to its
 * game, which holds the grid view and the picks. onRefresh and clearAll empty that shared state
 * before loadGames rebuilds it, since tags and margins are computed from how many grids already
 * exist.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.PMUButton;
import com.qualaza.pronosoftconcours.objects.PMUGame;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePMUGames;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.QualazaTracker;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PMUPronostiquerActivity extends SuperActivity implements SwipeRefreshLayout.OnRefreshListener{
	Context context;
	/**
	 * Set by addGrille to the result list of the last grid it built; the clear handler passes this
	 * list along, whichever grid is cleared.
	 */
	ArrayList<Integer> list_result = new ArrayList<Integer>();
	/**
	 * Entries per grid in list_button: 20 horses, then a clear entry, then a validate entry. All
	 * the tag arithmetic below divides or multiplies by this.
	 */
	int nbr_button = 22;
	/**
	 * Replaced wholesale by loadGames on its worker thread, then read by the UI runnable that
	 * builds the grids.
	 */
	ArrayList<PMUGame> pmuGames = new ArrayList<PMUGame>(); 
	/**
	 * Grid g (0-based, in build order) owns indexes 22g to 22g+21: horse i at 22g+i-1, clear at
	 * 22g+20, validate at 22g+21. Every tag handler resolves its grid key through this list.
	 */
	private ArrayList<PMUButton> list_button = new ArrayList<PMUButton>();
	/**
	 * Gains one element per grid, each the same list_button reference, so its size is the index of
	 * the next grid to be built.
	 */
	private ArrayList<ArrayList<PMUButton>> list_grille = new ArrayList<ArrayList<PMUButton>>();
	/**
	 * The grid view and pick list are reached through the game stored here, so each handler needs
	 * only the key.
	 */
	private Map<String, PMUGame> dictionnaire_grille = new HashMap<String, PMUGame>();
	View.OnClickListener clear_listener = new View.OnClickListener(){
		public void onClick(View v) {
			nbrPronosNonValider=0;

			// Clear tags are 22g+20, so grid 1 has tag 42: entry 42 is grid 1's clear entry in its
			// block (22 to 43), which gives the right key.
			int tag_id = Integer.parseInt(v.getTag().toString());
			String key = list_button.get(tag_id).getKey_grille();
			using_view = dictionnaire_grille.get(key).getView();
			dictionnaire_grille.get(key).getList_prono().clear();
			button_pmu_bg = getResources().getDrawable(R.drawable.pmu_button_unset);
			int count = 1;
			// One key's entries are contiguous, so count walks button1 to button20 over the
			// horses; the clear and validate entries that follow wrap it to 1 and 2 and repaint
			// those two buttons with the same unset background.
			for(int i = 0; i < dictionnaire_grille.size()*nbr_button; i++){
				if(list_button.get(i).getKey_grille().equals(key)){
					list_button.get(i).setSelect(false);
					list_button.get(i).setBg(button_pmu_bg);
					if(count > 20){
						count = 1;
					}
					int id = getResources().getIdentifier("button"+String.valueOf(count), "id", getPackageName());
					using_view.findViewById(id).setBackgroundDrawable(list_button.get(i).getBg());
					((Button) using_view.findViewById(id)).setTextColor(getResources().getColor(R.color.font_blue));
					// Every button was just reset to unset, so horses beyond this race's field
					// size are disabled and greyed again.
					if(count > dictionnaire_grille.get(key).getNbr_horses()){
						((Button) using_view.findViewById(id)).setEnabled(false);
						((Button) using_view.findViewById(id)).setBackgroundDrawable(getResources().getDrawable(R.drawable.np_horse));
						((Button) using_view.findViewById(id)).setTextColor(getResources().getColor(R.color.np_font));
					}
					count++;
				}
			}
			// Redraws the now empty pick list for the cleared grid.
			HandlePMUGames.display_list_prono(dictionnaire_grille.get(key).getList_prono(), getApplicationContext(), using_view, list_result, true);
		}
	};

	private TextView label_course_name;
	private TextView label_pronostic;
	private TextView label_rule;
	private TextView label_title;
	private TextView label_error;
	private Button button_clear;
	private Button button_validate;
	/**
	 * The grid view the current handler works on; each handler reloads it from its key before
	 * touching buttons.
	 */
	private View using_view;
	/**
	 * Built on the UI thread; the worker thread reads the final copy prono_xml, because a later
	 * tap may rewrite this field.
	 */
	private String xml;
	private Drawable button_pmu_bg;
	private ScrollView scrollview;
	SwipeRefreshLayout swipeLayout;
	private RelativeLayout bg_layout;
	/**
	 * Wrapper layouts of the grids built so far; its size sets the top margin of the next grid.
	 */
	private ArrayList<View> list_view = new ArrayList<View>();
	View.OnClickListener validate_listener = new View.OnClickListener(){
		public void onClick(View v) {
			// Disabled at once, so a second tap can't start another submission while this one is
			// in flight.
			v.setEnabled(false);

			// Validate tags are 22g+22. For grid 0, tag 22 minus 1 is entry 21, its validate entry,
			// which carries grid 0's key.
			int tag_id = Integer.parseInt(v.getTag().toString()) - 1;
			final String key = list_button.get(tag_id).getKey_grille();
			using_view = dictionnaire_grille.get(key).getView();
			label_error = (TextView) using_view.findViewById(R.id.label_error);
			button_validate = (Button) using_view.findViewById(R.id.button_validate);
			button_validate.setEnabled(false);
			button_validate.setBackgroundColor(getResources().getColor(R.color.font_dark_gray));
			button_validate.setTextColor(getResources().getColor(R.color.button_dark_gray));

			if(User.getSession_id() != null){
				findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
				QualazaTracker.getInstance().trackEvent(getApplicationContext(), "valid", "valid_pmu_"+key, "");
				// Picks are numbered in list order, so picks [7, 3] give
				// <horse_1>7</horse_1><horse_2>3</horse_2> inside <prono>.
				xml = "<user_prono><concours_key>pmu</concours_key><game_key>"+key+"</game_key><user_id>"+User.getUser_id()+"</user_id><prono>";
				for(int i = 1; i < dictionnaire_grille.get(key).getList_prono().size()+1; i++){
					xml += "<horse_"+i+">"+dictionnaire_grille.get(key).getList_prono().get(i-1).toString()+"</horse_"+i+">";
				}
				xml += "</prono></user_prono>";
				final String prono_xml = xml;
				Thread thread = new Thread() {
					@Override
					public void run() {
						// With no answer or on an error the loader goes, "Pas de connexion" shows
						// and the grid's Validate can be tapped again.
						final Runnable failed = new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT);
								toast.show();
								findViewById(R.id.loaderLayout).setVisibility(View.GONE);
								v.setEnabled(true);
								v.setBackgroundColor(getResources().getColor(R.color.button_dark_green));
								((Button) v).setTextColor(Color.WHITE);
							}
						};
						try {
		                    // A login exchange runs before every submission, and the sid in the
		                    // submit URL is read only after it has finished.
		                    String xml_login = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());
		                    Log.d("HANDLEXML", "888888");
		    				HandlePostHttp.handleXmlResponse(HandlePostHttp.sendXml(xml_login, Config.getServer_url()+"login.php"), context);
	    					
		    				final String xmlResponse = HandlePostHttp.sendXml(prono_xml, Config.getServer_url()+"submit_prono.php?sid="+User.getSession_id());
		    				if(xmlResponse == null){
		    		    			runOnUiThread(failed);
		    						return;
		    					}
		    					final StackOverflowXmlParser parser = new StackOverflowXmlParser();
		    					// Each submit_prono_response element posts its own UI update, and
		    					// all of them use that element's status and message.
		    					Document doc = parser.getDomElement(xmlResponse); // getting DOM element
		    					NodeList nl = doc.getElementsByTagName("submit_prono_response");
		    					for(int i = 0; i< nl.getLength(); i++){
		    						final Element e = (Element) nl.item(i);
		    						runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// A grid validated since may have moved these fields to itself.
											label_error = (TextView) dictionnaire_grille.get(key).getView().findViewById(R.id.label_error);
											button_validate = (Button) dictionnaire_grille.get(key).getView().findViewById(R.id.button_validate);
											findViewById(R.id.loaderLayout).setVisibility(View.GONE);
											// Any status other than OK re-enables Validate and
											// shows the message in red; OK keeps the button greyed
											// out.
											if(!parser.getValue(e, "status").equals("OK")){
												button_validate.setEnabled(true);
												button_validate.setBackgroundColor(getResources().getColor(R.color.button_dark_green));
												button_validate.setTextColor(Color.WHITE);
												label_error.setTextColor(getResources().getColor(R.color.red));
												label_error.setBackgroundResource(R.drawable.red_border);
												label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
											}else{
												// Marks the game under "pmu-"+key as having a pick
												// when the shared active-games map holds it.
												if(GamesActive.getGamesActive().get("pmu-"+key) != null){
													GamesActive.getGamesActive().get("pmu-"+key).setHas_prono(true);
												}
												nbrPronosNonValider=0;
												button_validate.setEnabled(false);
												button_validate.setBackgroundColor(getResources().getColor(R.color.font_dark_gray));
												button_validate.setTextColor(getResources().getColor(R.color.button_dark_gray));
											}
											label_error.setText(parser.getValue(e, "message"));
										}
									});
		    					}
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    					runOnUiThread(failed);
	    				}
					}
				};
				thread.start();
			}else{
				button_validate.setEnabled(true);
				button_validate.setBackgroundColor(getResources().getColor(R.color.button_dark_green));
				button_validate.setTextColor(Color.WHITE);
				label_error.setText("Veuillez vous connecter pour valider votre pronostic");
				label_error.setTextColor(getResources().getColor(R.color.red));
				label_error.setBackgroundResource(R.drawable.red_border);
				label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
			}

		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pmupronostiquer);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        position_firstmenu = 2;
        initLeftMenu();
        trackView("pmu Pronostiquer", this);

        TextView title = ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.title_text));
        title.setText("Pronostiquer");

		context = this;
		label_rule = (TextView) findViewById(R.id.label_rule);
		bg_layout = (RelativeLayout) findViewById(R.id.background);
		scrollview = (ScrollView) findViewById(R.id.scrollView);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

		// loadGames fetches over the network, so it runs off the UI thread and posts its view work
		// back.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					loadGames();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

		button_pmu_bg = getResources().getDrawable(R.drawable.pmu_button_unset);
	}

	@Override
	public void onRefresh() {
		list_view.clear();
		list_grille.clear();
		list_button.clear();
		dictionnaire_grille.clear();
		pmuGames.clear();
    	// Old grids are hidden, not removed; only the child tagged "loader" stays visible.
    	// list_view was emptied, so the rebuilt grids' margins start again from zero.
    	for(int layout_count = 0; layout_count < bg_layout.getChildCount(); layout_count++){
    		if(bg_layout.getChildAt(layout_count).getTag() == null || !bg_layout.getChildAt(layout_count).getTag().equals("loader"))
    			bg_layout.getChildAt(layout_count).setVisibility(View.GONE);
    	}
		findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					loadGames();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
        // The swipe spinner stops at once; loaderLayout shows progress until loadGames hides it.
        swipeLayout.setRefreshing(false);

	}

	/**
	 * Must run off the UI thread because it fetches over the network. On a null response it shows
	 * "Pas de connexion", hides the loader and builds nothing.
	 */
	public void loadGames(){
		StackOverflowXmlParser parser = new StackOverflowXmlParser();
		String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_coming_user_pronos.php?concours_key=pmu&user_id="+User.getUser_id());
		if(xml == null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT);
					toast.show();
					findViewById(R.id.loaderLayout).setVisibility(View.GONE);
				}
			});
			return;
		}
		Document doc = parser.getDomElement(xml); // getting DOM element
		NodeList nl = doc.getElementsByTagName("user_prono");

		pmuGames = parser.getPMUGames(nl, null);

		// Each game goes into the dictionary before addGrille, which looks the game up by key.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for(int  i =0; i < pmuGames.size(); i++){
					dictionnaire_grille.put(pmuGames.get(i).getKey(), pmuGames.get(i));
					addGrille(pmuGames.get(i).getKey());
				}
				
			}
		});
		
		// Posted after the building runnable, so it runs once every grid exists; runnables posted
		// from one thread run in posting order.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.loaderLayout).setVisibility(View.GONE);
				
				// The intent's "key" extra picks a grid to scroll to; "-1", a missing extra or an
				// unknown key leaves the scroll alone.
				if(getIntent().getStringExtra("key") != null && !getIntent().getStringExtra("key").equals("-1") && dictionnaire_grille.get(getIntent().getStringExtra("key")) != null){
					scrollview.postDelayed(new Runnable() {
				         @Override
				         public void run() {
				        		// Scrolls to 600 dp times the game's position, so position 2
				        		// scrolls down about 1200 dp in pixels.
				        		scrollview.scrollTo(0, (int) HandlePxToDp.pxFromDp(getApplicationContext(), 600)*dictionnaire_grille.get(getIntent().getStringExtra("key")).getPos());
				         }
				     }, 100L);
				}
			}
		});
	}

	public void addGrille(String game_key){
		RelativeLayout relative_layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The first grid sits at the top; grid n (n already built) starts at 50 + 550n dp, so the
		// second at 600 dp and the third at 1150 dp.
		if(list_view.size() == 0){
			params.setMargins(0, (int) HandlePxToDp.pxFromDp(getApplicationContext(), 530)*list_view.size(), 0, 0);
		}else{
			params.setMargins(0, (int) HandlePxToDp.pxFromDp(getApplicationContext(), 50)+(int) HandlePxToDp.pxFromDp(getApplicationContext(), 550)*list_view.size(), 0, 0);
		}
		relative_layout.setLayoutParams(params);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.layout_prono_pmu, null);

		label_course_name = (TextView) v.findViewById(R.id.course_name);
		label_course_name.setText(dictionnaire_grille.get(game_key).getDate()+" à "+dictionnaire_grille.get(game_key).getCity()+", R. "+dictionnaire_grille.get(game_key).getReunion()+", C."+dictionnaire_grille.get(game_key).getNumber());
		relative_layout.addView(v);
		bg_layout.addView(relative_layout);
		dictionnaire_grille.get(game_key).setView(v);
		list_view.add(relative_layout);

		// addListener runs before list_grille grows, so its size is this grid's index.
		// addClearValidateTag runs after, so it uses size - 1, and the 22 entries must be appended
		// in between.
		addListener(v, game_key);
		for(int i = 0; i < 20; i++)
			list_button.add(new PMUButton(false, getResources().getDrawable(R.drawable.pmu_button_unset), game_key));
		list_button.add(new PMUButton(null, null, game_key)); //clear button
		list_button.add(new PMUButton(null, null, game_key)); //validation button
		list_grille.add(list_button);
		addClearValidateTag(game_key);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Moves the rules label below the last grid: with n grids built, 550n + 50 dp from the
		// top.
		params2.setMargins((int) HandlePxToDp.pxFromDp(getApplicationContext(), 20), (int) HandlePxToDp.pxFromDp(getApplicationContext(), 550)*list_view.size()+(int) HandlePxToDp.pxFromDp(getApplicationContext(), 50), (int) HandlePxToDp.pxFromDp(getApplicationContext(), 20), 0);
		label_rule.setLayoutParams(params2);
		label_rule.setPadding(0, 0, 0, (int) HandlePxToDp.pxFromDp(getApplicationContext(), 100));
		// Non-runners are dropped from the pick list before display and initButton use it.
		handleHorseNp(game_key, v);

		using_view = v;
		list_result = dictionnaire_grille.get(game_key).getResult();
		HandlePMUGames.display_list_prono(dictionnaire_grille.get(game_key).getList_prono(), getApplicationContext(), using_view, list_result, true);
		HandlePMUGames.initButton(dictionnaire_grille.get(game_key).getList_prono(), game_key, dictionnaire_grille.get(game_key).getResult(), getApplicationContext(), using_view, nbr_button, dictionnaire_grille, list_grille, list_button);
	}

	/**
	 * For each non-runner number, disables buttonN and appends "*" to its text, then drops the
	 * first matching pick by moving the last pick into its slot. Picks [5, 8, 2, 9] with
	 * non-runner 8 become [5, 9, 2].
	 */
	public void handleHorseNp(String game_key, View v){
		for(int i = 0; i < dictionnaire_grille.get(game_key).getNon_partants().size(); i++){
			int id = getResources().getIdentifier("button"+String.valueOf(dictionnaire_grille.get(game_key).getNon_partants().get(i)), "id", getPackageName());
			v.findViewById(id).setEnabled(false);
			((Button) v.findViewById(id)).setText(((Button) v.findViewById(id)).getText()+"*");

			for(int j = 0; j < dictionnaire_grille.get(game_key).getList_prono().size(); j++){
				if(dictionnaire_grille.get(game_key).getNon_partants().get(i).equals(dictionnaire_grille.get(game_key).getList_prono().get(j))){
					dictionnaire_grille.get(game_key).getList_prono().set(j, dictionnaire_grille.get(game_key).getList_prono().get(dictionnaire_grille.get(game_key).getList_prono().size()-1));
					dictionnaire_grille.get(game_key).getList_prono().remove(dictionnaire_grille.get(game_key).getList_prono().size()-1);
					// Setting j to the size ends the scan after the first match.
					j = dictionnaire_grille.get(game_key).getList_prono().size();
				}
			}
		}
	}

	/**
	 * Grid g's Clear gets tag 22g+20 and its Validate 22g+22; the listeners turn these into
	 * indexes 22g+20 and 22g+21 of list_button.
	 */
	public void addClearValidateTag(String game_key){
		View v = dictionnaire_grille.get(game_key).getView();
		v.findViewById(R.id.button_clear).setOnClickListener(clear_listener);
		v.findViewById(R.id.button_clear).setTag(((list_grille.size()-1)*nbr_button)+20);
		v.findViewById(R.id.button_validate).setOnClickListener(validate_listener);
		v.findViewById(R.id.button_validate).setTag(((list_grille.size()-1)*nbr_button)+22);		
	}

	public void addListener(View v, String game_key){
		for(int i = 1; i < 21; i++){
			int id = getResources().getIdentifier("button"+String.valueOf(i), "id", getPackageName());
			Button button = (Button) v.findViewById(id);
			button.setOnClickListener(clickListener);
			// Tag is 22g+i, so grid 1's button3 gets 25, and the click handler reads entry 24,
			// grid 1's third horse entry.
			button.setTag(((list_grille.size()*20)+i)+(list_grille.size()*2));

			// Buttons numbered above the race's field size start disabled with the non-runner
			// look.
			if(i > dictionnaire_grille.get(game_key).getNbr_horses()){
				button.setEnabled(false);
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.np_horse));
				button.setTextColor(getResources().getColor(R.color.np_font));
			}
		}
	}

	/**
	 * Empties the lists and the dictionary, then loads on the caller's thread; pmuGames is left as
	 * is and the old grid views stay in the layout.
	 */
	public void clearAll(){
		list_grille.clear();
		list_view.clear();
		list_button.clear();
		dictionnaire_grille.clear();
		loadGames();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int resource;
			int tag_id = Integer.parseInt(v.getTag().toString());
			Button b = (Button) v;
			nbrPronosNonValider=1;
			String key = list_button.get(tag_id-1).getKey_grille(); //get key of the game
			using_view = dictionnaire_grille.get(key).getView(); //get the view relative to the game key
			// Only the pass where i equals the tag does any work.
			for(int i = 1; i < (dictionnaire_grille.size()*nbr_button)+1; i++){
				if(tag_id == i){
					// The tag mod 22 is the horse number: tag 25 gives 3. Horse tags run from
					// 22g+1 to 22g+20 and are never multiples of 22; that case falls back to
					// button20.
					if((tag_id - (nbr_button*(tag_id/nbr_button))) != 0 && i != 0)
						resource = getResources().getIdentifier("button"+String.valueOf(tag_id - (nbr_button*(tag_id/nbr_button))), "id", getPackageName());
					else{
						resource = getResources().getIdentifier("button"+String.valueOf(20), "id", getPackageName());
					}
						
					if(!list_button.get(i-1).getSelect()){
						list_button.get(i-1).setSelect(true);
						list_button.get(i-1).setBg(getResources().getDrawable(R.drawable.pmu_button_set));				
						// Since i equals the tag here, this adds the same horse number the
						// remainder gave.
						dictionnaire_grille.get(key).getList_prono().add((i-(nbr_button*(tag_id/nbr_button))));
						((Button) using_view.findViewById(resource)).setTextColor(Color.WHITE);
						// The ninth pick gets the brown corner background.
						if(dictionnaire_grille.get(key).getList_prono().size() == 9){
							list_button.get(i-1).setBg(getResources().getDrawable(R.drawable.brown_corner));
						}
					}else{ //si l'élement est déjà selectionné
						list_button.get(i-1).setBg(getResources().getDrawable(R.drawable.pmu_button_unset));
						list_button.get(i-1).setSelect(false);
						
						((Button) using_view.findViewById(resource)).setTextColor(getResources().getColor(R.color.font_blue));
						// The tapped horse is still in the list here and is removed only at the
						// end. With nine picks and another horse ninth, that horse moves up to
						// eighth, so it loses the brown corner.
						if(dictionnaire_grille.get(key).getList_prono().size() == 9 && dictionnaire_grille.get(key).getList_prono().get(8) != (i-(nbr_button*(tag_id/nbr_button)))){
							int id = getResources().getIdentifier("button"+String.valueOf(dictionnaire_grille.get(key).getList_prono().get(8)), "id", getPackageName());
							using_view.findViewById(id).setBackgroundDrawable(getResources().getDrawable(R.drawable.pmu_button_set));
						}else if(dictionnaire_grille.get(key).getList_prono().size() > 9){
							// With more than nine picks, when the tapped horse is among the first
							// nine, the pick at position 10 moves up to ninth and gets the brown
							// corner; the old ninth is repainted as set, or as unset when it is
							// the tapped horse.
							for(int j = 0; j < 9; j++){
								if(dictionnaire_grille.get(key).getList_prono().get(j).toString().equals(b.getText())){
									if(dictionnaire_grille.get(key).getList_prono().get(8) == i-(nbr_button*(tag_id/nbr_button))){
										int id = getResources().getIdentifier("button"+String.valueOf(dictionnaire_grille.get(key).getList_prono().get(8)), "id", getPackageName());
										using_view.findViewById(id).setBackgroundDrawable(getResources().getDrawable(R.drawable.pmu_button_unset));
										((Button) using_view.findViewById(resource)).setTextColor(getResources().getColor(R.color.font_blue));
									}else{
										int id = getResources().getIdentifier("button"+String.valueOf(dictionnaire_grille.get(key).getList_prono().get(8)), "id", getPackageName());
										using_view.findViewById(id).setBackgroundDrawable(getResources().getDrawable(R.drawable.pmu_button_set));
									}
									int id = getResources().getIdentifier("button"+String.valueOf(dictionnaire_grille.get(key).getList_prono().get(9)), "id", getPackageName());
									using_view.findViewById(id).setBackgroundDrawable(getResources().getDrawable(R.drawable.brown_corner));
								}
							}
						}
					}

					// Paints the tapped button with the background its entry now holds.
					using_view.findViewById(resource).setBackgroundDrawable(list_button.get(i-1).getBg());
				}
			}
			// Deselection removes the horse number from the picks only once the repainting above
			// has read the old order.
			for(int j = 0; j < dictionnaire_grille.get(key).getList_prono().size(); j++){
				if(dictionnaire_grille.get(key).getList_prono().get(j) == (tag_id -(nbr_button*(tag_id/nbr_button))) && list_button.get(tag_id-1).getSelect() == false){
					dictionnaire_grille.get(key).getList_prono().remove(j);
				}
			}
			// Passes null results here, unlike the clear handler and addGrille.
			HandlePMUGames.display_list_prono(dictionnaire_grille.get(key).getList_prono(), getApplicationContext(), using_view, null, true);
		}
	};
}
