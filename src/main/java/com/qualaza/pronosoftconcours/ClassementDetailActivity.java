/*
 * Shows a paged ranking list for one contest, fetched as XML from the server on background threads
 * and pushed to the list view on the UI thread. The intent supplies the contest key, a ranking
 * mode and optionally a followed user. The game, month and period modes add a spinner and arrow
 * buttons to choose which game, month or period is ranked. loadRank does the shared work: it
 * requests the next ten rows starting at the number of rows already held, appends them, fills the
 * selector lists on the first response, then rebuilds the adapter and title. The first load, the
 * more button and selection changes all call it off the UI thread.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.RankingDetailAdapter;
import com.qualaza.pronosoftconcours.objects.Ranking;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClassementDetailActivity extends SuperActivity implements OnItemSelectedListener{
	

	private String concoursKey;
	/**
	 * Ranking mode from the intent; the code handles general, game, month, period and winnings,
	 * and it also picks the request parameter, spinner contents and title.
	 */
	private String mode;
	/**
	 * Rows accumulated across pages; its size is the start offset sent with the next request.
	 */
	private ArrayList<Ranking> rankings = new ArrayList<Ranking>();
	private ListView ranksListView;
	RankingDetailAdapter adapter;
	private Context context;
	private String userId;
	private String username;
	/**
	 * Total user count from nb_users, compared with rankings.size() to hide the more button.
	 */
	private int nbrUsers;
	private String title;
	private String gameKey;
	private Spinner spinner;
	/**
	 * Parallel with gamesKeys; game and period modes both use this pair, filled once from the
	 * first response.
	 */
	private ArrayList<String> gamesTitles = new ArrayList<String>();
	private ArrayList<String> gamesKeys = new ArrayList<String>();
	/**
	 * Raw month values sent to the server, parallel with the readable labels in monthsTitle.
	 */
	private ArrayList<String> months = new ArrayList<String>();
	private ArrayList<String> monthsTitle = new ArrayList<String>();
	/**
	 * One avatar NodeList per ranking row, appended in the same order so index i matches rankings
	 * index i.
	 */
	private ArrayList<NodeList> avatarList = new ArrayList<NodeList>();
	/**
	 * While true, the next onItemSelected callback is swallowed, so selections made in code don't
	 * start a reload.
	 */
	private boolean isFirstLoad = true;
	private RelativeLayout spinnerLayout;
	private ImageView imageSpinner;
	private TextView titleLabel;
	/**
	 * Position of the game, month or period currently ranked, shared by the spinner, the arrows
	 * and paging.
	 */
	private int indexRow= 0;
	private int row = 0;
	private Button moreBtn;
	private ImageView selectLeft;
	private ImageView selectRight;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classement_detail);
		
		Mint.initAndStartSession(this, "YOUR_MINT_APP_ID");
		 
		initLeftMenu();
		concoursKey = getIntent().getStringExtra("concoursKey");
		this.trackView(concoursKey + " Classement Détail", this);
		((TextView)getSupportActionBar().getCustomView().findViewById(R.id.title_text)).setText("Classement");
		context = this;
		mode = getIntent().getStringExtra("mode");
	
		if(getIntent().getStringExtra("userId") != null) {
			userId = getIntent().getStringExtra("userId");
		}
		if(getIntent().getStringExtra("username") != null) {
			username = getIntent().getStringExtra("username");
		}

		ranksListView = (ListView)findViewById(R.id.ranksListView);
		spinner = (Spinner) findViewById(R.id.spinnerstate);
		spinnerLayout = (RelativeLayout)findViewById(R.id.spinnerLayout);
		imageSpinner = (ImageView)findViewById(R.id.imageSpinner);
		titleLabel = (TextView)findViewById(R.id.textView3);
		selectLeft = (ImageView)findViewById(R.id.selectLeft);
		selectRight = (ImageView)findViewById(R.id.selectRight);
		
		View v = LayoutInflater.from(this).inflate(R.layout.footer_listview, null);
		moreBtn = (Button)v.findViewById(R.id.moreBtn);
		// Added as non-selectable, so the list click listener receives only ranking rows.
		ranksListView.addFooterView(v, null, false);
		moreBtn.setOnClickListener(showMore);
		
		// Only modes with a choosable subset show the spinner and arrows.
		if(!mode.equals("game") && !mode.equals("month") && !mode.equals("period")) {
			spinnerLayout.setVisibility(View.GONE);
			selectLeft.setVisibility(View.GONE);
			selectRight.setVisibility(View.GONE);
		} else {
			spinnerLayout.setVisibility(View.VISIBLE);
			selectLeft.setVisibility(View.VISIBLE);
			selectRight.setVisibility(View.VISIBLE);
		}
		
		if(mode.equals("winnings")) {
			((TextView)findViewById(R.id.textView32)).setText("Particip");
		}
		
		spinner.setOnItemSelectedListener(this);
		imageSpinner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The image opens the spinner's dropdown as if the spinner itself were tapped.
				spinner.performClick();
			}
		});
		
		ranksListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent(context, FicheJoueurActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("concourKey",concoursKey);
				// Only this Ranking's user id is passed on, along with the contest key.
				intent.putExtra("userId", ((Ranking) parent.getItemAtPosition(pos)).getUser_id());
				context.startActivity(intent);
			}
		});
		
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					loadRank(0);
					// Posted after loadRank's own UI update, so it runs once the selector lists
					// are filled and re-arms the guard before the spinner reports its initial
					// selection.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isFirstLoad = true;
							
							// Game and period share gamesTitles; other modes set no spinner
							// adapter.
							if(mode.equals("game") || mode.equals("period")) {
								ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getApplicationContext(), R.layout.sort_spinner_item, gamesTitles);
								spinner.setAdapter(adapterSpinner);
							}
							else if(mode.equals("month")) {
								ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(getApplicationContext(), R.layout.sort_spinner_item, monthsTitle);
								spinner.setAdapter(adapterSpinner);
							} 
							spinner.setSelection(indexRow);
						}
					});
					
				} catch(Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.loaderLayout).setVisibility(View.GONE);
						}
					});
				}
			}
		};
		thread.start();
		
		selectLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(indexRow > 0) {
					indexRow = indexRow-1;
					loadRankWithRow(indexRow);
				}
			}
		});
		
		selectRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one of gamesKeys and months is filled for a given mode, so whichever
				// applies sets the upper bound.
				if(indexRow < gamesKeys.size()-1 || indexRow < months.size()-1) {
					indexRow = indexRow+1;
					loadRankWithRow(indexRow);
				}
			}
		});
		
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = li.inflate(R.layout.footer_pub, null,false);
		ranksListView.addFooterView(footerView, null, false);
	}
	
	/**
	 * Needs adapter to have been assigned by a completed loadRank, since it notifies it before
	 * starting the new load.
	 */
	public void loadRankWithRow(int row) {
		findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
		// Arrows stay disabled until the load ends, either way, so indexRow cannot move
		// mid-request.
		selectLeft.setEnabled(false);
		selectRight.setEnabled(false);
		// Clearing both lists resets the paging offset to 0 and keeps avatars aligned with rows
		// for the new selection, with the more button back until every row is loaded again.
		rankings.clear();
		moreBtn.setVisibility(View.VISIBLE);
		avatarList.clear();
		adapter.notifyDataSetChanged();
		final int thisRow = row;
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
									
					loadRank(thisRow);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							selectLeft.setEnabled(true);
							selectRight.setEnabled(true);
						}
					});
					
				} catch(Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.loaderLayout).setVisibility(View.GONE);
							selectLeft.setEnabled(true);
							selectRight.setEnabled(true);
						}
					});
				}
			}
		};
		thread.start();
	}
	
	public void loadRank(int row) {
		StackOverflowXmlParser parser = new StackOverflowXmlParser();
		// start is the count already loaded; e.g. after two pages start=20 asks for rows 20 to 29.
		String end_page_url = Config.getServer_url() + "get_rankings.php?concours_key="+concoursKey+"&ranking_mode="+mode+"&start="+rankings.size()+"&limit=10&list";
		
		if(mode.equals("month")) {
			
			// On the first call the lists are still empty, so no filter is sent and the server's
			// default selection is returned.
			if(months.size()>0) {
				end_page_url+="&month="+months.get(row);
				title = months.get(row);
			}
			
		} else if(mode.equals("game")) {
			if(gamesKeys.size()>0) {
				end_page_url+="&game_key="+gamesKeys.get(row);
				title = gamesTitles.get(row);
			}
			
		} else if(mode.equals("period")) {
			if(gamesKeys.size()>0) {
				end_page_url+="&period_key="+gamesKeys.get(row);
				title = gamesTitles.get(row);
			}
		}
		
		// Restricts the ranking to users followed by this user when one was given.
		if(userId != null && !userId.equals("")){
			end_page_url += "&followed_user_id="+userId;
		}
		
		Log.d("USLR", ""+end_page_url);
		
		String xml = parser.getXmlFromUrl(end_page_url);
		// A null response stops here with rankings unchanged, so pressing more retries the same
		// offset.
		if(xml == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
					findViewById(R.id.loaderLayout).setVisibility(View.GONE);
					moreBtn.setEnabled(true);
				}
			});
			return;
		}
		Document doc = parser.getDomElement(xml);
		// Assumes a nb_users element exists in every response; a missing one throws to the
		// caller's catch.
		nbrUsers = Integer.parseInt(doc.getElementsByTagName("nb_users").item(0).getTextContent());
		NodeList nl = doc.getElementsByTagName("users_ranking");
		for (int i = 0 ; i < nl.getLength() ; i++) {
			Element e = (Element) nl.item(i);
			NodeList nl2 = e.getElementsByTagName("user_ranking");
			
			
			// Inner user_ranking nodes are walked twice, for avatars here and for Ranking objects
			// below, keeping both lists in the same order.
			for (int j = 0 ; j < nl2.getLength() ; j++) {
				Element e2 = (Element) nl2.item(j);
				avatarList.add(e2.getElementsByTagName("avatar"));
			}
			
			rankings.addAll(parser.parseRanking(nl2));

		}
		
		
		// avatarList is filled in the same order as rankings
		for (int i = 0 ; i < rankings.size() ; i++) {
			// Runs over every row, not just the new page, so earlier rows get their avatar
			// reassigned too.
			rankings.get(i).setAvatar(getAvatarFollowed(rankings.get(i).getUser_id(), avatarList.get(i)));
		}
		
		
		
		if(mode.equals("game")) {
			// Fills the game list only once; later pages and selections reuse it.
			if(gamesTitles.size() == 0) {
				nl = doc.getElementsByTagName("game_list");
				for (int i = 0 ; i < nl.getLength() ; i++) {
					Element e = (Element) nl.item(i);
					NodeList nl2 = e.getElementsByTagName("game");
					// The last game element in the whole document gives the current title and key,
					// and the loop below stores its list position as indexRow.
					title = parser.getValue((Element) doc.getElementsByTagName("game").item(doc.getElementsByTagName("game").getLength()-1), "title");
					gameKey = parser.getValue((Element) doc.getElementsByTagName("game").item(doc.getElementsByTagName("game").getLength()-1), "game_key");
					for (int j = 0 ; j < nl2.getLength(); j++) {
						Element e2 = (Element) nl2.item(j);
						if(parser.getValue(e2, "game_key").equals(gameKey)) {
							indexRow = j;
							this.row = j;
						}
						gamesTitles.add(parser.getValue(e2, "title"));
						gamesKeys.add(parser.getValue(e2, "game_key"));
					}
				}
			}
		}
		
		else if(mode.equals("month")) {
			if(months.size() == 0) {
				nl = doc.getElementsByTagName("month_list");
				for (int i = 0 ; i < nl.getLength() ; i++) {
					Element e = (Element) nl.item(i);
					NodeList nl2 = e.getElementsByTagName("month");
					// Takes the month element whose document-order index equals the number of
					// months in month_list; the matching list position becomes indexRow.
					title = doc.getElementsByTagName("month").item(nl2.getLength()).getTextContent();
					for (int j = 0 ; j < nl2.getLength(); j++) {
						Element e2 = (Element) nl2.item(j);
						if(e2.getTextContent().equals(title)) {
							indexRow = j;
						}
						months.add(e2.getTextContent());
						monthsTitle.add(DateHelper.getMonth(e2.getTextContent()) + " " + DateHelper.getYear(e2.getTextContent()));
					}
				}
				
				// Unlike game and period, the row field points at the last month rather than the
				// matched one.
				this.row = months.size()-1;
				
			}
		}
		
		else if(mode.equals("period")) {
			if(gamesTitles.size() == 0) {
				nl = doc.getElementsByTagName("period_list");
				for (int i = 0 ; i < nl.getLength() ; i++) {
					Element e = (Element) nl.item(i);
					NodeList nl2 = e.getElementsByTagName("period");
					
					// Same index pattern as the month case, applied to short_title and period_key.
					title = doc.getElementsByTagName("short_title").item(nl2.getLength()).getTextContent();
					gameKey = doc.getElementsByTagName("period_key").item(nl2.getLength()).getTextContent();
					for (int j = 0 ; j < nl2.getLength(); j++) {
						Element e2 = (Element) nl2.item(j);
						if(parser.getValue(e2, "period_key").equals(gameKey)) {
							indexRow = j;
							this.row = j;
						}
						gamesTitles.add(parser.getValue(e2, "short_title"));
						gamesKeys.add(parser.getValue(e2, "period_key"));
					}
				}
			}
		}
		
				
		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						moreBtn.setEnabled(true);
						
						// The adapter gets a copy, so background appends to rankings don't change
						// its list until the next rebuild.
						adapter = new RankingDetailAdapter(context, new ArrayList<Ranking>(rankings), concoursKey, mode);			
						ranksListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						
						findViewById(R.id.loaderLayout).setVisibility(View.GONE);
						// Scrolls to the first row of the newest page; e.g. with 20 rows loaded it
						// moves to position 10.
						ranksListView.smoothScrollToPosition(rankings.size()-10);
						ranksListView.setSelection(rankings.size()-10);
						
						// With nbrUsers 17, the second page brings 17 rows and the button
						// disappears.
						if(rankings.size() >= nbrUsers) {
							moreBtn.setVisibility(View.GONE);
						}
						
						if(mode.equals("general")) {
							titleLabel.setText("Classement Général "+StringHelper.getConcours(concoursKey));
						}
						
						else if(mode.equals("game")) {
							titleLabel.setText("Classement "+title);
						}
						else if(mode.equals("month")) {
							titleLabel.setText("Classement "+DateHelper.getMonth(title) + " "+ DateHelper.getYear(title));
						}
						else if(mode.equals("winnings")) {
							titleLabel.setText("Classement gains");
						}
						else if(mode.equals("period")) {
							titleLabel.setText("Classement Période "+title);
						}
						
						// Notes that the list is limited to members followed by the given user.
						if(username != null && !username.equals("")) {
							titleLabel.setText(titleLabel.getText()+"\n(membres suivis par "+username+")");
						}
						
						// Re-arm the guard only when this programmatic selection moves the spinner,
						// so it does not fire another load; an unchanged selection fires nothing.
						isFirstLoad = spinner.getSelectedItemPosition() != indexRow;
						spinner.setSelection(indexRow);
					}
				});
	}
	/**
	 * Loads the next page for the current selection without clearing, so rows append and the
	 * offset advances by the page size.
	 */
	public  OnClickListener showMore = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
			// Disabled until loadRank re-enables it on success, no connection or exception,
			// preventing duplicate page requests.
			moreBtn.setEnabled(false);
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						loadRank(indexRow);
					} catch(Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								findViewById(R.id.loaderLayout).setVisibility(View.GONE);
								moreBtn.setEnabled(true);
							}
						});
					}
				}
			};
			thread.start();
		}
	};


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Consumes one callback after a programmatic selection; user picks clear rankings and
		// reload for the new position.
		if(isFirstLoad) {
			isFirstLoad = false;
		} else {
			indexRow = position;
			loadRankWithRow(position);
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	
	
}
