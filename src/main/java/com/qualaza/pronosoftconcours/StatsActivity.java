/*
 * Shows per-user statistics for one contest as a paged list, fetched as XML from the server ten
 * rows at a time. The first page loads on a background thread, and that response fills the two
 * spinners: one for the sort order and one for the minimum participation. The footer button loads
 * the next page by passing the current row count as the offset. A new spinner choice clears the
 * rows and reloads from offset 0. Every load runs through loadStats, which shares statsList and
 * the option lists with the UI-thread callbacks that render them, and tapping a row opens that
 * player's profile.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.StatsAdapter;
import com.qualaza.pronosoftconcours.objects.UserStats;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StatsActivity extends SuperActivity implements
        AdapterView.OnItemSelectedListener {

    private ListView statsListView;
    private TextView title1;
    private TextView title2;
    private TextView title3;

    /**
     * Position picked in the second spinner. It is used only as an index into minParticipList when
     * the next request URL is built.
     */
    private int indexMinParticip = 0;

    /**
     * Position picked in the sort spinner, used as an index into keysSortList.
     */
    private int indexKeySort = 0;

    private Spinner spinner;
    private Spinner spinner2;
    private ImageView imageSpinner;
    private ImageView imageSpinner2;

    private Button moreBtn;

    private Context context;

    private String concoursKey;

    /**
     * Column headings from the response's titles element. Only the first three are shown, in
     * title1 to title3.
     */
    private ArrayList<String> titlesList = new ArrayList<String>();
    /**
     * Display names for the sort spinner. They stay index-aligned with keysSortList because both
     * lists are filled from the same sort elements in one loop.
     */
    private ArrayList<String> titlesSortList = new ArrayList<String>();
    private ArrayList<String> keysSortList = new ArrayList<String>();

    private ArrayList<String> minParticipList = new ArrayList<String>();

    /**
     * Rows loaded so far. Its size is the start offset of the next request, so it must be cleared
     * before reloading from the top.
     */
    private ArrayList<UserStats> statsList = new ArrayList<UserStats>();

    /**
     * Stays true until the second spinner reports its first selection, so the events fired when
     * the adapters are attached do not trigger reloads.
     */
    private boolean isFirstLoad = true;

    /**
     * Total row count reported by the server. The more button is hidden once statsList reaches it.
     */
    private int nbStats = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        initLeftMenu();
        ((TextView) getSupportActionBar().getCustomView().findViewById(
                R.id.title_text)).setText("Statistiques");
        this.context = this;
        concoursKey = getIntent().getStringExtra("concoursKey");

        trackView(concoursKey+" Statistiques",this);
        title1 = (TextView) findViewById(R.id.title1);
        title2 = (TextView) findViewById(R.id.title2);
        title3 = (TextView) findViewById(R.id.title3);

        statsListView = (ListView) findViewById(R.id.statsListView);
        imageSpinner = (ImageView) findViewById(R.id.imageSpinner);
        imageSpinner2 = (ImageView) findViewById(R.id.imageSpinner2);
        spinner = (Spinner) findViewById(R.id.spinnerstate);
        spinner2 = (Spinner) findViewById(R.id.spinnerstate2);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Footer holding the more button. Adding it as not selectable keeps taps on it away from
        // the row click listener.
        View v = inflater.inflate(R.layout.footer_listview, null);
        moreBtn = (Button) v.findViewById(R.id.moreBtn);

        statsListView.addFooterView(v, null, false);
        moreBtn.setOnClickListener(showMore);
        spinner.setOnItemSelectedListener(this);
        // The arrow image opens the spinner's dropdown, as if the spinner itself were tapped.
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

        statsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                Intent intent = new Intent(context, FicheJoueurActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("concourKey", concoursKey);
                // pos indexes the rows the list shows. The footer views come after every data row
                // and take no taps.
                intent.putExtra("userId", ((UserStats) parent.getItemAtPosition(pos)).getUser_id());
                context.startActivity(intent);
            }
        });

        // loadStats does network I/O, so the first page is loaded off the main thread. The spinner
        // adapters are built only after it returns, so they hold the options from the first
        // response. They get copies, so later clears of the shared lists leave the spinner
        // contents as they were.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    loadStats();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(
                                    getApplicationContext(),
                                    R.layout.sort_spinner_item, new ArrayList<String>(titlesSortList));
                            spinner.setAdapter(adapterSpinner);



                            ArrayAdapter<String> adapterSpinner2 = new ArrayAdapter<String>(
                                    getApplicationContext(),
                                    R.layout.sort_spinner_item, new ArrayList<String>(minParticipList));
                            spinner2.setAdapter(adapterSpinner2);

                        }
                    });

                } catch (Exception e) {
                    // Any exception from the first load, such as a missing nb_stats element, is
                    // only printed.
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        LayoutInflater inflater2 = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView =  inflater2.inflate(R.layout.footer_pub,null, false);


        // A second footer, placed after the more button.
        statsListView.addFooterView(footerView, null, false);
    }

    /**
     * Fetches one page of up to ten rows, appends it to statsList and rebuilds the option lists
     * from the same response. It blocks on the network, so callers run it on a worker thread, and
     * it posts every view change through runOnUiThread.
     */
    public void loadStats() {

        StackOverflowXmlParser parser = new StackOverflowXmlParser();
        // The offset is the number of rows already held. For example, with 20 rows loaded, the
        // request asks for start=20 and limit=10.
        String urlLoad = Config.getServer_url() + "get_users_stats.php?concours_key=" + concoursKey + "&start=" + statsList.size() + "&limit=10";

        // A sort key is sent only after an earlier response has filled keysSortList, so the very
        // first request leaves it out.
        if (keysSortList.size() > 0) {
            urlLoad += "&sort_key=" + keysSortList.get(indexKeySort);
        }
        if (minParticipList.size() > 0) {
            // indexMinParticip is an index into minParticipList, not the threshold itself. The list is
            // rebuilt on every load, so the index is resolved against the previous response's
            // list.
            urlLoad += "&min_particip=" + minParticipList.get(indexMinParticip);
        }

        Log.d("URLURL", "" + urlLoad);
        // get a string from the xml file
        String xml = parser.getXmlFromUrl(urlLoad);
        // A null result counts as no connection. The loader is hidden and the button re-enabled so
        // the user can retry, and statsList is left unchanged.
        if (xml == null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Pas de connexion",
                            Toast.LENGTH_SHORT).show();
                    moreBtn.setEnabled(true);
                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                }
            });
            return;
        }
        // get the xml document from the
        // string
        Document doc = parser.getDomElement(xml);

        Element e;
        NodeList nl;

        NodeList nlChildren;


        // Total number of rows available. It is compared with statsList's size to decide whether
        // more pages remain.
        nbStats = Integer.parseInt(doc.getElementsByTagName("nb_stats").item(0).getTextContent());

        minParticipList.clear();

        // participation thresholds offered in steps of 5, starting at 1
        int nbParticip = Integer.parseInt(doc.getElementsByTagName("nb_max_particip").item(0).getTextContent());
        // For example, nb_max_particip = 12 gives i = 0, 5, 10, producing "1", "5" and "10". A
        // value of 0 or less leaves the list empty, so the next request sends no min_particip.
        for (int i = 0; i < nbParticip; i += 5) {
            if (i == 0) {
                minParticipList.add("1");
            } else {
                minParticipList.add("" + i);
            }
        }

        // The sort options and titles are cleared and refilled from each response, not kept from
        // the first one.
        titlesSortList.clear();
        keysSortList.clear();

        titlesList.clear();
        nl = doc.getElementsByTagName("sort_list");
        for (int i = 0; i < nl.getLength(); i++) {
            nlChildren = ((Element) nl.item(i)).getElementsByTagName("sort");
            for (int y = 0; y < nlChildren.getLength(); y++) {
                e = (Element) nlChildren.item(y);
                keysSortList.add(parser.getValue(e, "key"));
                titlesSortList.add(parser.getValue(e, "name"));
            }
        }

        nl = doc.getElementsByTagName("titles");
        for (int i = 0; i < nl.getLength(); i++) {
            nlChildren = ((Element) nl.item(i)).getElementsByTagName("title");
            for (int y = 0; y < nlChildren.getLength(); y++) {
                e = (Element) nlChildren.item(y);
                titlesList.add(e.getTextContent());

            }
        }
        nl = doc.getElementsByTagName("user_stats");
        for (int i = 0; i < nl.getLength(); i++) {
            e = (Element) nl.item(i);

            UserStats userStat = null;

            // Each user_stats block gives one UserStats. If a block holds several user elements,
            // the last one wins.
            NodeList nlUser = e.getElementsByTagName("user");
            for (int x = 0; x < nlUser.getLength(); x++) {
                Element e2 = (Element) nlUser.item(x);

                userStat = new UserStats(parser.getValue(e2, "username"),
                        parser.getValue(e2, "user_id"));
                userStat.setAvatar(getAvatarFollowed(userStat.getUser_id(), e2.getElementsByTagName("avatar")));
            }

            NodeList nlStats = e.getElementsByTagName("stats");
            for (int x = 0; x < nlStats.getLength(); x++) {
                // The first three value elements become stat1, stat2 and stat3 in document order,
                // matching the three column titles.
                NodeList nlStatsNode = ((Element) nlStats.item(x)).getElementsByTagName("value");


                userStat.setStat1(nlStatsNode.item(0).getTextContent());
                userStat.setStat2(nlStatsNode.item(1).getTextContent());
                userStat.setStat3(nlStatsNode.item(2).getTextContent());
            }



            // Rows are appended, so the pages build up in statsList until a spinner change clears
            // it.
            statsList.add(userStat);
        }


        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                moreBtn.setEnabled(true);
                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                // With fewer than three titles, the headings and list are not updated, though the
                // loader is still hidden and the button re-enabled.
                if (titlesList.size() > 2) {
                    title1.setText(titlesList.get(0));
                    title2.setText(titlesList.get(1));
                    title3.setText(titlesList.get(2));


                    // A new adapter over a copy of all rows replaces the old one on every page,
                    // instead of updating the old adapter in place.
                    StatsAdapter adapter = new StatsAdapter(context, new ArrayList<UserStats>(statsList), concoursKey);
                    statsListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                    // This scrolls to the first row of the page just added. For example, after the
                    // second page the size is 20, so the list scrolls to position 10.
                    statsListView.smoothScrollToPosition(statsList.size() - 10);
                    // For example, with nbStats = 23, the third page brings the size to 23 and the
                    // button is hidden.
                    if (statsList.size() >= nbStats) {
                        moreBtn.setVisibility(View.GONE);
                    }
                    }

            }
        });
    }

    /**
     * Loads the next page. The button is disabled first so no second load starts at the same
     * offset, and loadStats re-enables it when it finishes.
     */
    public View.OnClickListener showMore = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            moreBtn.setEnabled(false);
            findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        loadStats();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            thread.start();

        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // ignore the selection events fired when the spinners first get their adapters
        if (isFirstLoad) {
            // Only spinner2's event ends the ignore phase, so spinner1's initial event is ignored
            // too. This depends on the tag strings set on the spinners.
            if (parent.getTag().equals("spinner2")) {
                isFirstLoad = false;
            }
        } else {
            // Clearing the list makes the reload start again at offset 0 with the new sort or
            // threshold, with the more button back until every row is loaded again.
            statsList.clear();
            moreBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
            // The view's tag decides which index the new position updates. The other index keeps
            // its earlier value.
            if (parent.getTag().equals("spinner1")) {
                indexKeySort = pos;
            } else if (parent.getTag().equals("spinner2")) {
                indexMinParticip = pos;
                Log.d("MINPARTIC", "" + indexMinParticip);

            }

            // The reload runs in the background like the first load. Because statsList was just
            // cleared, it starts at offset 0.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        loadStats();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };

            thread.start();

        }
    }

    /**
     * Nothing needs to change when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

}
