/*
 * Lists the user's upcoming score predictions for one competition, chosen by the concoursKey
 * extra, in an expandable list. loadGames runs on a worker thread. It fetches
 * get_coming_user_pronos for the current user and turns the user_prono elements into ScoreGames
 * groups through the parser. It then moves to the UI thread to hide the loader, set a
 * ConcoursScoreAdapter and, when a key extra was passed, scroll to that game's group.
 * Pull-to-refresh clears the state and runs the same load again.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.qualaza.pronosoftconcours.adapters.ConcoursScoreAdapter;
import com.qualaza.pronosoftconcours.adapters.ScoresGamesAdapter;
import com.qualaza.pronosoftconcours.objects.ScoreGames;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SCOPronostiquerActivity extends SuperActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * loadGames replaces this list on each load rather than appending to it.
     */
    private ArrayList<ScoreGames> scoresGames = new ArrayList<>();
    private TextView rankemeLabel,nbrPtsLabel,rankLabel, titleLabel;
    private RelativeLayout bg_layout, loaderView,rankLayout;
    private ListView scoresGamesListView;
    private ExpandableListView expandableListView;
    private TextView errorLabel;

    /**
     * Key of the game to scroll to after loading; an empty key means no scroll.
     */
    private String key = "";


    private ArrayList<View> list_view = new ArrayList<>();
    ScoresGamesAdapter adapter;
    SwipeRefreshLayout swipeLayout;
    private Context context;
    /**
     * Taken from the intent; it picks the title and is sent as the concours_key query parameter.
     */
    private String concoursKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scopronostiquer);
        Mint.initAndStartSession(this, "MINT_API_KEY");
        initLeftMenu();

        concoursKey = getIntent().getStringExtra("concoursKey");


        if(getIntent().getStringExtra("key") != null) {
            Log.d("INTENTN",""+getIntent().getStringExtra("key"));
            key = getIntent().getStringExtra("key");
        }

        titleLabel = (TextView) findViewById(R.id.titleLabel);
        // Only these three keys get a specific title; any other key keeps the layout's default
        // text.
        if(concoursKey.equals("scoldc")){
            titleLabel.setText("Scores Ligue des Champions");
        } else if(concoursKey.equals("scoeuro")) {
            titleLabel.setText("Euro 2020");
        } else if(concoursKey.equals("scocdm")) {
            titleLabel.setText("Coupe du Monde 2018");
        }
        context = this;
        trackView("score"+concoursKey+" Pronostiquer",this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                .setText("Pronostiquer");

        loaderView = (RelativeLayout) findViewById(R.id.loaderLayout);

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        View footerView =  ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_pub,null,false);
        expandableListView.addFooterView(footerView);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                swipeLayout.setOnRefreshListener(this);
                swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);


        // The first load runs off the UI thread because it does network I/O.
        Thread loadGames = new Thread() {
            public void run() {
                try {
                    loadGames();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        loadGames.start();
    }

    @Override
    public void onRefresh() {
        // State is cleared and the loader shown on the UI thread before the worker starts.
        list_view.clear();
        scoresGames.clear();
        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
        Thread loadGames = new Thread() {
            public void run() {
                try {
                    loadGames();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        loadGames.start();
        // The swipe spinner stops at once; the loader layout shows progress while the load runs.
        swipeLayout.setRefreshing(false);
    }


    public void loadGames() {
        StackOverflowXmlParser parser = new StackOverflowXmlParser();
        String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_coming_user_pronos.php?concours_key="+concoursKey+"&user_id=" + User.getUser_id());
        Log.d("URLURL",Config.getServer_url() + "get_coming_user_pronos.php?concours_key="+concoursKey+"&user_id=" + User.getUser_id());
        Log.d("XMLXMLX",""+xml);
        // With no response, the user gets a toast, the loader is hidden and the current adapter is
        // left as it is.
        if (xml == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                }
            });
            return;
        }
        //Get the DOM Element from the xml

        Document doc = parser.getDomElement(xml);
        NodeList nl = doc.getElementsByTagName("user_prono");

        scoresGames = parser.getScoresGames(nl, null ,false);

        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                // The empty-state label is shown only when the response held no predictions.
                if(scoresGames.size() == 0){
                    findViewById(R.id.noPronosLabel).setVisibility(View.VISIBLE);
                }
                // The adapter gets the list view and the loader view along with the data.
                ConcoursScoreAdapter adapter = new ConcoursScoreAdapter(scoresGames,context,expandableListView,concoursKey,loaderView);

                expandableListView.setAdapter(adapter);
                // Each group before the target counts as one header row plus its getNbr_match
                // child rows. Example: games A with 3 matches and B with 2 before target C give
                // 1+3+1+2 = 7, so the list jumps to row 7. If the key is absent, every group is
                // counted.
                if(!key.equals("")) {
                    int indexScroll = 0;
                    for (int i = 0; i < scoresGames.size(); i++) {
                        if(!scoresGames.get(i).getKey().equals(key)) {
                            indexScroll += 1;
                            indexScroll += scoresGames.get(i).getNbr_match();
                        }else{
                            break;
                        }
                    }
                    expandableListView.setSelection(indexScroll);
                }




            }
        });
    }


}
