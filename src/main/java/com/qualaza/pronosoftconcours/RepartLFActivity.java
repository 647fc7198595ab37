/*
 * Shows, for one contest (concoursKey from the intent) and one round (gameKey), the share of
 * players who picked 1, N and 2 for each match, fetched as XML from get_repartition.php.
 * loadRepart does the fetch and parse on a background thread, fills reparts, and then posts the
 * title, spinner and list updates to the UI thread. On the first successful parse it also fills
 * sortList and gameKeys from game_list. The spinner and the left and right arrows then use these
 * lists to pick another round through loadRepartWithRow. currentRow is the index shared by the
 * spinner, the arrows and gameKeys. isFirstLoad swallows the spinner callback that follows each
 * new adapter, so setting the adapter does not start another load.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.RepartLFAdapter;
import com.qualaza.pronosoftconcours.objects.RepartLF;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RepartLFActivity extends SuperActivity implements AdapterView.OnItemSelectedListener {

    private ListView listView;
    private Context context;
    /**
     * Rows of the round being loaded. They are filled on the background thread and copied into a
     * new list before the adapter gets them.
     */
    private ArrayList<RepartLF> reparts = new ArrayList<>();
    private TextView title;
    private int screenWidth;
    private String nbrPronos;
    private String difficulty;
    private String concoursKey;
    private Spinner spinner;
    /**
     * sortList and gameKeys are parallel: index i gives the title and the key of the same game.
     * Both are filled only while sortList is empty.
     */
    private ArrayList<String> sortList = new ArrayList<>();
    private ArrayList<String> gameKeys = new ArrayList<>();
    private ImageView imageSpinner;
    /**
     * The first request goes out with an empty game_key. After each parse, gameKey holds the key
     * read from the reply.
     */
    private String gameKey = "";
    /**
     * While true, the next onItemSelected call is ignored instead of reloading. loadRepart sets it
     * back to true before each setAdapter.
     */
    private boolean isFirstLoad = true;
    /**
     * Kept within 0..sortList.size()-1 by the arrow handlers and set from the spinner position or
     * the parsed game list.
     */
    private int currentRow = 0;
    private ImageView selectLeft;
    private ImageView selectRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repart_lf);

        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        initLeftMenu();

        concoursKey = getIntent().getStringExtra("concoursKey");
        Log.d("CONCOURSKEY", "" + concoursKey);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                .setText("Répartition Loto Foot");

        // These equals calls need the intent to carry a non-null concoursKey. A key not listed
        // here keeps the Loto Foot title.
        if (concoursKey.equals("scol1")) {
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                    .setText("Répartition Score Ligue 1");
        } else if (concoursKey.equals("scocdm")) {
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                    .setText("Répartition Score Mondial 2018");
        } else if (concoursKey.equals("scoldc")) {
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                    .setText("Répartition Score Ligue Champions");
        } else if (concoursKey.equals("challenge")) {
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                    .setText("Répartition Challenge PS 1N2");
        } else if (concoursKey.equals("parions")) {
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                    .setText("Répartition ParionsSport 1N2");
        } else if (concoursKey.equals("scoeuro")) {
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                    .setText("Répartition Score Euro 2020");
        }


        context = this;

        trackView(concoursKey + " Repartition", this);


        listView = (ListView) findViewById(R.id.listView);
        title = (TextView) findViewById(R.id.title);
        spinner = (Spinner) findViewById(R.id.spinnerstate);
        imageSpinner = (ImageView) findViewById(R.id.imageSpinner);
        selectLeft = (ImageView) findViewById(R.id.selectLeft);
        selectRight = (ImageView) findViewById(R.id.selectRight);


        // The screen width in pixels is passed to RepartLFAdapter when each list is built.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;

        spinner.setOnItemSelectedListener(this);

        findViewById(R.id.imageSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the arrow image opens the spinner's dropdown as if the spinner itself
                // had been tapped.
                spinner.performClick();
            }
        });

        // The first load runs with the empty gameKey. Only thrown exceptions reach this catch,
        // because loadRepart handles a null reply itself.
        Thread thread = new Thread() {
            public void run() {
                try {
                   loadRepart();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                            findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        thread.start();


        selectLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When currentRow is 0, the left arrow does nothing.
                if (currentRow > 0) {
                    currentRow--;
                    loadRepartWithRow(currentRow);
                }
            }
        });

        selectRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 3 games, repeated taps move 0→1→2 and stop at 2. Before the game list is
                // filled, size()-1 is -1, so the arrow does nothing.
                if (currentRow < sortList.size() - 1) {
                    currentRow++;
                    loadRepartWithRow(currentRow);
                }
            }
        });

        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The footer is added once, before any adapter is set, and stays below every list shown
        // afterwards.
        View footerView = factory.inflate(R.layout.footer_pub, null, false);
        listView.addFooterView(footerView);

    }

    /**
     * Loads the round at index row of gameKeys. The arrows stay disabled until loadRepart ends.
     */
    public void loadRepartWithRow(int row){
        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);


        // Both arrows stay disabled until the background load ends, whether it succeeds or fails.
        selectLeft.setEnabled(false);
        selectRight.setEnabled(false);
        // gameKey is set on the main thread before the thread starts, so loadRepart reads the
        // chosen round. The clear makes the new round start with no rows.
        gameKey = gameKeys.get(row);
        reparts.clear();
        Thread thread = new Thread() {
            public void run() {
                try {
                    loadRepart();
                    // This also runs after loadRepart's early return on a null reply, so the
                    // arrows come back either way.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            selectLeft.setEnabled(true);
                            selectRight.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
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

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The call that follows a new adapter only resets the flag. Later user choices set
        // currentRow and load that round.
        if (isFirstLoad) {
            isFirstLoad = false;
        } else {
            currentRow = position;
            loadRepartWithRow(currentRow);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Called on a background thread only. It blocks on the HTTP fetch and touches views solely
     * through runOnUiThread. Parsing failures such as a missing nb_pronos element or non-numeric
     * percentages propagate to the caller's catch.
     */
    public void loadRepart(){
        StackOverflowXmlParser parser = new StackOverflowXmlParser();

        Log.d("URL REPART", Config.getServer_url() + "get_repartition.php?concours_key=" + concoursKey + "&game_key=" + gameKey + "&list");
        String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_repartition.php?concours_key=" + concoursKey + "&game_key=" + gameKey + "&list");
        // On a null reply, reparts, the spinner and the list are left as they were, and only the
        // loader is hidden.
        if (xml == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                }
            });
            return;
        }
        Document doc = parser.getDomElement(xml); // getting DOM element

        // nb_pronos is read from its first element. difficulty is overwritten only when the reply
        // contains it, so a value from an earlier round stays otherwise.
        nbrPronos = doc.getElementsByTagName("nb_pronos").item(0).getTextContent();
        if (doc.getElementsByTagName("difficulty").getLength() > 0) {
            difficulty = doc.getElementsByTagName("difficulty").item(0).getTextContent();
        }
        NodeList nl = doc.getElementsByTagName("matchs");
        for (int i = 0; i < nl.getLength(); i++) {
            org.w3c.dom.Element itemList = (org.w3c.dom.Element) nl.item(i);
            NodeList nl2 = itemList.getElementsByTagName("match");
            for (int j = 0; j < nl2.getLength(); j++) {

                org.w3c.dom.Element e = (org.w3c.dom.Element) nl2.item(j);
                // The three 100 values are placeholders. A row is added only when a repartition
                // element is found, and then all three are overwritten, so the placeholders never
                // reach the list.
                RepartLF repart = new RepartLF(100, 100, 100, parser.getValue(e, "team_home"), parser.getValue(e, "team_away"));
                org.w3c.dom.Element domRepart = (org.w3c.dom.Element) e.getElementsByTagName("repartition_1n2").item(0);

                // For these two contests, num_match, nb_pronos, result and the split come from the
                // first bet in bet_list. A match without a bet leaves domRepart null and is
                // skipped.
                if ((concoursKey.equals("challenge") || concoursKey.equals("parions"))) {
                    // for these contests the split is nested in the first bet of the bet list
                    org.w3c.dom.Element domBetList = (org.w3c.dom.Element) e.getElementsByTagName("bet_list").item(0);
                    domRepart = null;

                    org.w3c.dom.Element firstBet = (org.w3c.dom.Element) domBetList.getElementsByTagName("bet").item(0);
                    if (firstBet != null) {
                        repart.setNumMatch(parser.getValue(firstBet, "num_match"));
                        repart.setNbrPronos(parser.getValue(firstBet, "nb_pronos"));
                        repart.setResultMatch(parser.getValue(firstBet, "result"));
                        domRepart = (org.w3c.dom.Element) firstBet.getElementsByTagName("repartition_1n2").item(0);
                    }
                } else {
                    repart.setResultMatch(parser.getValue(e, "result"));
                }

                if (domRepart != null) {
                    // repartition_n goes to repart2 and repartition_2 to repart3, so the rows hold
                    // 1, N, 2 in that order. Float.parseFloat throws NumberFormatException on text
                    // that is not numeric.
                    repart.setRepart1(Float.parseFloat(parser.getValue(domRepart, "repartition_1")));
                    repart.setRepart2(Float.parseFloat(parser.getValue(domRepart, "repartition_n")));
                    repart.setRepart3(Float.parseFloat(parser.getValue(domRepart, "repartition_2")));
                    reparts.add(repart);
                }
            }
        }

        // getElementsByTagName searches the whole document, game_list included, so gameKey ends up
        // as the key of the last game element in document order.
        nl = doc.getElementsByTagName("game");
        for (int i = 0; i < nl.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) nl.item(i);
            gameKey = parser.getValue(e, "game_key");

        }

        // The game list is built only on the first successful parse. Later rounds reuse it and
        // keep currentRow as set by the spinner or the arrows.
        if (sortList.size() == 0) {
            nl = doc.getElementsByTagName("game_list");
            for (int i = 0; i < nl.getLength(); i++) {
                org.w3c.dom.Element el = (org.w3c.dom.Element) nl.item(i);
                NodeList nli = el.getElementsByTagName("game");
                for (int j = 0; j < nli.getLength(); j++) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) nli.item(j);
                    sortList.add(parser.getValue(e, "title"));
                    gameKeys.add(parser.getValue(e, "game_key"));
                    // currentRow becomes j, the index within its game_list. With a single
                    // game_list this equals the game's index in sortList and gameKeys.
                    if (gameKey.equals(parser.getValue(e, "game_key"))) {
                        currentRow = j;
                    }
                }

            }
        }

        runOnUiThread(new Runnable() {
            public void run() {


                // This is set before setAdapter so that the selection callback caused by the new
                // adapter is ignored.
                isFirstLoad = true;
                ArrayAdapter adapterSpinner = new ArrayAdapter(getApplicationContext(), R.layout.sort_spinner_item, sortList);
                spinner.setAdapter(adapterSpinner);

                // The spinner shows the round at currentRow, matching the round just loaded.
                spinner.setSelection(currentRow);

                if (concoursKey.equals("parions")) {
                    title.setText("Répartition ParionsSport 1N2");
                } else if (concoursKey.equals("challenge")) {
                    title.setText("Répartition Challenge PS 1N2");
                } else {
                    if (difficulty != null) {
                        // The difficulty text goes through StringHelper.replaceVirgule before it
                        // is shown.
                        title.setText("Répartition 1N2 des joueurs \n" + nbrPronos + " pronostics - Difficulté : " + StringHelper.replaceVirgule(difficulty));
                    } else {
                        title.setText("Répartition 1N2 des joueurs \n" + nbrPronos + " pronostics");
                    }
                }


                // If no match had a split, the ListView keeps whatever adapter it already had.
                if (reparts.size() > 0) {
                    // The adapter gets a copy, so reparts.clear() in the next loadRepartWithRow
                    // does not empty the list being shown.
                    final RepartLFAdapter adapter = new RepartLFAdapter(context, new ArrayList<>(reparts), screenWidth, concoursKey);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                // The loader is hidden only after the title, spinner and list have been updated.
                findViewById(R.id.loaderLayout).setVisibility(View.GONE);

            }
        });
    }


}
