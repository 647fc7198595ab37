/*
 * Shows how players' points are spread across the horses of a PMU game, with a spinner and
 * left/right arrows to switch between games. A worker thread runs loadRepart, which fetches an XML
 * repartition for the current gameKey, parses it into RepartPMU rows and, on the first response
 * only, into the list of game titles and keys. loadRepart then posts to the UI thread to fill the
 * spinner, the title and the list. The spinner and arrows change currentRow and call
 * loadRepartWithRow, which picks the matching key and starts the same load again. Both threads
 * read and write reparts, sortList, gameKeys, gameKey, currentRow and isFirstLoad.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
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

import com.qualaza.pronosoftconcours.adapters.RepartPMUAdapter;
import com.qualaza.pronosoftconcours.objects.RepartPMU;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RepartPMUActivity extends SuperActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Rows for the game on screen; loadRepartWithRow clears it before each reload and loadRepart
     * appends to it.
     */
    private ArrayList<RepartPMU> reparts = new ArrayList<>();
    /**
     * Spinner titles, kept index-aligned with gameKeys so spinner position i maps to game key i;
     * both are filled together and only once.
     */
    private ArrayList<String> sortList = new ArrayList<>();
    private ArrayList<String> gameKeys = new ArrayList<>();
    private Context context;
    private ListView listView;
    private TextView title;
    /**
     * gameKey starts empty, so the first request sends an empty game_key; loadRepart then
     * overwrites it from the game elements in the response.
     */
    private String nbrPronos, difficulty, gameKey = "";
    private ImageView imageSpinner,selectLeft,selectRight;
    private Spinner spinner;
    /**
     * When true, the next onItemSelected call is swallowed, so the selection that follows
     * setAdapter/setSelection does not start another load.
     */
    private boolean isFirstLoad = true;
    private int screenWidth;
    /**
     * Index into sortList and gameKeys; the arrow handlers keep it within 0 to size-1.
     */
    private int currentRow = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repart_pmu);
        Mint.initAndStartSession(this, "MINT_API_KEY");
        initLeftMenu();
        trackView("pmu Repartition", this);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text))
                .setText("Repartition PMU");
        context = this;
        listView = (ListView) findViewById(R.id.listView);
        title = (TextView) findViewById(R.id.title);
        spinner = (Spinner) findViewById(R.id.spinnerstate);
        imageSpinner = (ImageView) findViewById(R.id.imageSpinner);
        selectLeft = (ImageView) findViewById(R.id.selectLeft);
        selectRight = (ImageView) findViewById(R.id.selectRight);

        // Screen width in pixels, measured once here and handed to RepartPMUAdapter on every load.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;



        spinner.setOnItemSelectedListener(this);

        // Tapping the icon beside the spinner opens the spinner's dropdown.
        findViewById(R.id.imageSpinner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });



        // The first load runs off the UI thread because it does network I/O; on failure only the
        // loader is hidden.
        Thread load_repart = new Thread() {
            public void run() {
                try {
                    loadRepart();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        load_repart.start();

        selectLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first game; with currentRow 0 a tap does nothing.
                if (currentRow > 0) {
                    currentRow--;
                    loadRepartWithRow(currentRow);
                }
            }
        });

        selectRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the game list has loaded, size-1 is -1, so this tap does nothing until
                // sortList is filled.
                if (currentRow < sortList.size() - 1) {
                    currentRow++;
                    loadRepartWithRow(currentRow);
                }
            }
        });



        // The footer is added once here; later setAdapter calls keep it.
        View footerView =  ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_pub,null,false);
        listView.addFooterView(footerView);

    }

    public void loadRepartWithRow(int row) {
        findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
        // The arrows stay disabled until the load finishes, whether loadRepart returns or throws.
        selectLeft.setEnabled(false);
        selectRight.setEnabled(false);
        // row must be a valid index into gameKeys. reparts is cleared here on the UI thread before
        // the worker starts appending to it.
        gameKey = gameKeys.get(row);
        reparts.clear();

        Thread load_repart = new Thread() {
            public void run() {
                try {
                    loadRepart();
                    // On success, loadRepart's own UI runnable has already been queued to hide the
                    // loader, so only the arrows are turned back on here.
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
                            // A failure can happen before loadRepart queues its UI update, so the
                            // loader is hidden here as well.
                            findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                            selectLeft.setEnabled(true);
                            selectRight.setEnabled(true);
                        }
                    });
                }
            }
        };
        load_repart.start();

    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Example: after a load calls setSelection(2), the resulting callback only clears the
        // flag. A later user pick of position 4 sets currentRow to 4 and reloads that game.
        if (isFirstLoad) {
            isFirstLoad = false;
        } else {
            this.currentRow = position;
            loadRepartWithRow(position);
            // RAFRAICHIR
        }

    }

    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Runs on a worker thread. Callers catch any exception it throws and restore the loader and
     * arrows.
     */
    public void loadRepart() {
        StackOverflowXmlParser parser = new StackOverflowXmlParser();
        // The "&list" parameter is part of each request; the game list it yields is only read
        // while sortList is empty.
        String xml = parser.getXmlFromUrl(Config.getServer_url() + "get_repartition.php?concours_key=pmu&game_key=" + gameKey + "&list");
        if (xml == null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                }
            });
        }

        Document doc = parser.getDomElement(xml);
        // The count of predictions and the difficulty index are read from the first matching
        // element and shown in the title.
        nbrPronos = doc.getElementsByTagName("nb_pronos").item(0).getTextContent();
        difficulty = doc.getElementsByTagName("difficulty").item(0).getTextContent();

        // Each horses element groups horse children. Each child becomes one RepartPMU built from
        // its number, its repartition parsed as a float, its points text and its name.
        NodeList nl = doc.getElementsByTagName("horses");
        for (int i = 0; i < nl.getLength(); i++) {

            Element e1 = (Element) nl.item(i);
            NodeList nl2 = e1.getElementsByTagName("horse");
            // Set to true if any horse in this group has in_arrival "1", meaning it is in the
            // arrival.
            Boolean raceEnd = false;

            for (int j = 0; j < nl2.getLength(); j++) {
                Element e2 = (Element) nl2.item(j);

                RepartPMU repart = new RepartPMU(Integer.parseInt(parser.getValue(e2, "horse_number")), Float.parseFloat(parser.getValue(e2, "repartition")), parser.getValue(e2, "nb_points"),
                        parser.getValue(e2, "horse_name"));
                if (parser.getValue(e2, "in_arrival").equals("1")) {
                    repart.setInArrival(true);
                    raceEnd = true;
                } else {
                    repart.setInArrival(false);
                }
                reparts.add(repart);
            }

            // When this group has an arrival, every row collected so far is marked finished,
            // including rows from earlier groups.
            for (int j = 0; j < reparts.size(); j++) {
                if (raceEnd) {
                    reparts.get(j).setIsFinish(true);
                }
            }

        }



        nl = doc.getElementsByTagName("game");
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            gameKey = parser.getValue(e, "game_key");
        }

        // The spinner list is built on the first parse only. currentRow becomes the position j of
        // the entry whose key equals gameKey, so the spinner opens on the game just shown.
        if (sortList.size() == 0) {
            nl = doc.getElementsByTagName("game_list");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);

                NodeList nl2 = e.getElementsByTagName("game");
                for (int j = 0; j < nl2.getLength(); j++) {

                    Element e2 = (Element) nl2.item(j);
                    sortList.add(parser.getValue(e2, "title"));
                    gameKeys.add(parser.getValue(e2, "game_key"));

                    if (gameKey.equals(parser.getValue(e2, "game_key"))) {
                        currentRow = j;
                    }
                }
            }
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-armed before setAdapter/setSelection so that the selection callback these
                // trigger is ignored.
                isFirstLoad = true;
                ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(getApplicationContext(), R.layout.sort_spinner_item, sortList);
                spinner.setAdapter(adapterSpinner);
                spinner.setSelection(currentRow);

                title.setText("Classement des chevaux par points \n " + nbrPronos + " pronostics - indice de difficulté : " + difficulty);
                if (reparts.size() > 0) {
                    // The adapter gets a copy, so clearing reparts on the next reload does not
                    // change the list already on screen.
                    RepartPMUAdapter adapter = new RepartPMUAdapter(context, new ArrayList<>(reparts), screenWidth);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                }
                findViewById(R.id.loaderLayout).setVisibility(View.GONE);
            }
        });

    }

}
