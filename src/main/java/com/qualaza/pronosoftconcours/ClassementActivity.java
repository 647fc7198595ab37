/*
 * Shows a contest's rankings as an expandable list, one group per ranking mode. onCreate reads the
 * contest key and the optional followed user from the intent, wires height-adjusting
 * expand/collapse listeners and starts a background thread running loadClassement. That method
 * fetches the rankings XML, fills the title, ranking, mode and avatar lists, then posts back to
 * the UI thread to set the adapter, size the list and hide the loader.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.RankingAdapter;
import com.qualaza.pronosoftconcours.objects.Ranking;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClassementActivity extends SuperActivity {

	private String concoursKey;


	private String userId;
	private String username;
	private String month;
	private String titleGame;

	/**
	 * Each mode's list is replaced by the parser's result when that mode is read, so a later
	 * element with the same mode overwrites the field but not the entry already added to
	 * rankingsList.
	 */
	private ArrayList<Ranking> generalRankingList;
	private ArrayList<Ranking> periodRankingList;
	private ArrayList<Ranking> monthRankingList;
	private ArrayList<Ranking> gameRankingList;
	private ArrayList<Ranking> winningRankingList;

	/**
	 * titleList and rankingsList gain one entry each for the five handled modes; modes gains an
	 * entry for any non-empty mode.
	 */
	private ArrayList<String> titleList;
	private ArrayList<ArrayList<Ranking>> rankingsList;
	private ArrayList<String> modes;
	private ArrayList<NodeList> avatarList;
	private ExpandableListView classementListView;

	private Context context;

	/**
	 * Lists are created here, before onCreate starts the loading thread, so loadClassement can
	 * append to them straight away.
	 */
	public ClassementActivity() {
		generalRankingList = new ArrayList<Ranking>();
		periodRankingList = new ArrayList<Ranking>();
		monthRankingList = new ArrayList<Ranking>();
		gameRankingList = new ArrayList<Ranking>();
		winningRankingList = new ArrayList<Ranking>();
		titleList = new ArrayList<String>();
		rankingsList = new ArrayList<ArrayList<Ranking>>();
		modes = new ArrayList<String>();
		avatarList = new ArrayList<NodeList>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classement);

		Mint.initAndStartSession(ClassementActivity.this, "YOUR_MINT_API_KEY");

		initLeftMenu();

		concoursKey = getIntent().getStringExtra("concoursKey");

		trackView(concoursKey+" Classement", this);
		TextView titleText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
		titleText.setText("Classement");
		// userId and username are optional extras; when present they narrow the request and
		// relabel every title.
		if(getIntent().getStringExtra("userId")!=null){
			userId = getIntent().getStringExtra("userId");
		}

		if(getIntent().getStringExtra("username")!=null){
			username = getIntent().getStringExtra("username");
		}
		context = this;
		classementListView = (ExpandableListView)findViewById(R.id.classementListView);

		// Each expanded group adds 250dp to the list height, and the collapse listener below
		// removes the same amount, so the height tracks how many groups are open.
		classementListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
			@Override
			public void onGroupExpand(int groupPosition) {
				ViewGroup.LayoutParams params = classementListView.getLayoutParams();
				params.height +=  (int)HandlePxToDp.pxFromDp(context, 250);
				classementListView.setLayoutParams(params);
			}

		});

		classementListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				ViewGroup.LayoutParams params = classementListView.getLayoutParams();
				params.height -=  (int)HandlePxToDp.pxFromDp(context, 250);
				classementListView.setLayoutParams(params);
			}
		});

		// The network request runs off the UI thread; exceptions are only printed.
		Thread t = new Thread() {
			public void run() {
				try {
					loadClassement();
				}catch (Exception e) {
					e.printStackTrace();

				}
			}
		};

		t.start();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.footer_pub, null, false);
		classementListView.addFooterView(v);
	}

	public void loadClassement() {

		StackOverflowXmlParser parser = new StackOverflowXmlParser();
		String urlString = Config.getServer_url()+"get_rankings.php?concours_key="+concoursKey;
		// Only a non-empty userId adds the filter, e.g. concours_key=abc&followed_user_id=42.
		if(userId!=null && !userId.equals("")){
			urlString+="&followed_user_id="+userId;
		}
		String xml = parser.getXmlFromUrl(urlString); // getting XML
		// On a null response the user sees a no-connection toast and the loader is hidden; nothing
		// is parsed and no list is touched.
		if(xml==null){
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),"Pas de connexion", Toast.LENGTH_SHORT).show();
					findViewById(R.id.loaderLayout).setVisibility(View.GONE);
				}
			});
			return;
		}
		org.w3c.dom.Document doc = parser.getDomElement(xml); // getting DOM element
		NodeList nl = doc.getElementsByTagName("ranking");
		NodeList nlAvatars;
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			nlAvatars = e.getElementsByTagName("user_ranking");
			String tempMode = parser.getValue(e, "mode");
			// Elements with an empty mode are skipped entirely, contributing no title, ranking or
			// avatar entries.
			if(!tempMode.equals("")){
				modes.add(tempMode);
				if(tempMode.equals("general")){
					generalRankingList = parser.parseRanking(nlAvatars);
					titleList.add("Classement Général "+StringHelper.getConcours(concoursKey));
					// With a username the title gains a second line naming whose followed members
					// are shown; the same step repeats in each branch below.
					if(username!=null && !username.equals("")){
						titleList.set(titleList.size() - 1, titleList.get(titleList.size() - 1) + "\n" + "(membres suivis par "+username+")");
					}
					rankingsList.add(generalRankingList);
				}else if(tempMode.equals("month")){
					monthRankingList = parser.parseRanking(nlAvatars);
					// month is read from the element and split by DateHelper into month name and
					// year for the title.
					month = parser.getValue(e, "month");

					titleList.add("Classement "+DateHelper.getMonth(month)+" "+DateHelper.getYear(month));
					if(username!=null && !username.equals("")){
						titleList.set(titleList.size() - 1, titleList.get(titleList.size() - 1) + "\n" + "(membres suivis par "+username+")");
					}
					rankingsList.add(monthRankingList);

				}else if(tempMode.equals("winnings")){
					winningRankingList = parser.parseRanking(nlAvatars);
					titleList.add("Classement Gains");
					if(username!=null && !username.equals("")){
						titleList.set(titleList.size() - 1, titleList.get(titleList.size() - 1) + "\n" + "(membres suivis par "+username+")");
					}
					rankingsList.add(winningRankingList);

				}else if(tempMode.equals("game")){
					// The game title comes from the first game child of the ranking element.
					Element eGame = (Element) e.getElementsByTagName("game").item(0);
					titleGame = parser.getValue(eGame, "title");
					gameRankingList = parser.parseRanking(nlAvatars);
					titleList.add("Classement " + titleGame);
					if(username!=null && !username.equals("")){
						titleList.set(titleList.size() - 1, titleList.get(titleList.size() - 1) + "\n" + "(membres suivis par "+username+")");
					}
					rankingsList.add(gameRankingList);
				}else if(tempMode.equals("period")){

					periodRankingList = parser.parseRanking(nlAvatars);
					titleList.add("Classement Période "+parser.getValue(e, "short_title"));
					if(username!=null && !username.equals("")){
						titleList.set(titleList.size() - 1, titleList.get(titleList.size() - 1) + "\n" + "(membres suivis par "+username+")");
					}
					rankingsList.add(periodRankingList);
				}

				// One avatar NodeList is stored per user_ranking, in document order, for the loop
				// below.
				for(int j=0;j<nlAvatars.getLength();j++){
					Element eR = (Element) nlAvatars.item(j);
					NodeList avatars = eR.getElementsByTagName("avatar");
					avatarList.add(avatars);
				}
			}
		}
		// avatarList holds one entry per ranked user, in the same order as the rankings
		int k=0;
		// k walks avatarList in step with the flattened rankings: with 2 general users then 3
		// monthly users, k runs 0–1 for the first group and 2–4 for the second.
		for(int i=0;i<rankingsList.size();i++){
			for(int j=0;j<rankingsList.get(i).size();j++){

				// Each ranking's avatar is the result of getAvatarFollowed for its user id and the
				// k-th avatar NodeList.
				rankingsList.get(i).get(j).setAvatar(getAvatarFollowed(rankingsList.get(i).get(j).getUser_id(), avatarList.get(k)));
				k++;
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {

				// An empty titleList means no handled mode was found, so a toast replaces the
				// list.
				if(titleList.size()>0){
					RankingAdapter adapter = new RankingAdapter(context, 
							titleList, rankingsList, modes, concoursKey ,userId);

					classementListView.setAdapter(adapter);
					ViewGroup.LayoutParams params = classementListView.getLayoutParams();
					// Initial height is 250dp per group; with 3 titles that is 750dp, then 250dp
					// more is added below for group 0, which is expanded by default.
					params.height =  (int)HandlePxToDp.pxFromDp(context, 250*titleList.size());
					classementListView.setLayoutParams(params);
					classementListView.expandGroup(0);
					params = classementListView.getLayoutParams();
					params.height +=  (int)HandlePxToDp.pxFromDp(context, 250);
					classementListView.setLayoutParams(params);

				}else{
					Toast.makeText(context,"Il n'existe pas encore de classement pour ce concours", Toast.LENGTH_LONG).show();
				}
				// The loader is hidden in both branches once loading finishes.
				findViewById(R.id.loaderLayout).setVisibility(View.GONE);
			}
		});
	}

}
