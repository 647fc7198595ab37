/*
 * Runs the preferences screen, split into three panels (interests, account infos, push
 * notifications) that displayRightView swaps between from three tab buttons. Each network call
 * runs on a new background Thread. The thread fetches or posts XML through HandlePostHttp or
 * StackOverflowXmlParser, fills fields such as pushsList, bookList or userEmail, and hands view
 * updates back through runOnUiThread. onCreate wires the views, starts the push preference load
 * and opens the interests panel. The first display of that panel calls loadFicheJoueur before
 * loadSettings, so the user's chosen items exist before the catalog is checked against them.
 * Account edits are gated by text watchers that enable the validate buttons only when the input
 * passes the StringHelper checks.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.BooksSettingsAdapter;
import com.qualaza.pronosoftconcours.adapters.LikesSettingsAdapter;
import com.qualaza.pronosoftconcours.adapters.PsGamesSettingsAdapter;
import com.qualaza.pronosoftconcours.adapters.PushAdapter;
import com.qualaza.pronosoftconcours.adapters.SportsSettingsAdapter;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.LikeQualaza;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.Push;
import com.qualaza.pronosoftconcours.objects.Sport;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.objects.Users;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * initLeftMenu and trackView are inherited, not defined in this class.
 */
public class SettingsActivity extends SuperActivity{

    /**
     * One list view per panel section; the four interest lists are sized by hand in
     * displayRightView after their adapters are set.
     */
    private ListView pushListView;
    private ListView booksListView;
    private ListView psGamesListView;
    private ListView likesListView;
    private ListView sportsListView;
    /**
     * Profile counters at the top; onCreate fills them from the cached User values and
     * loadFicheJoueur refreshes them from the server.
     */
    private TextView userNameLabel;
    private TextView followedLabel;
    private TextView followerLabel;
    private TextView nbrViewsLabel;
    /**
     * Error and confirmation labels, toggled by the text watchers and the two validate handlers.
     */
    private TextView errorMailLabel;
    private TextView errorMdpLabel;
    private TextView errorMdpConfLabel;
    private TextView confirmMailLabel;
    private TextView confirmMdpLabel;

    /**
     * Set to this in onCreate; read by toasts, adapters and colour lookups from the listeners and
     * worker threads.
     */
    private Context context;

    /**
     * Holds the last body built by createXML; the validate handlers build their own local xml
     * strings instead.
     */
    private String xml;

    /**
     * Master push setting, built from the first setting element in getPush; switchAll mirrors it,
     * and createXML needs it set before it runs.
     */
    private Push allPush;


    /**
     * Tab buttons that displayRightView pairs with the three panels below.
     */
    private Button infosButton;
    private Button interestButton;
    private Button pushButton;

    private RelativeLayout infosView;
    private RelativeLayout interestView;
    private RelativeLayout pushView;

    /**
     * Cached address; while it is null or empty, opening the infos panel fetches it again.
     */
    private String userEmail;

    private EditText mailEditText;
    private EditText mdpEditText;
    private EditText mdpConfEditText;
    private Button validateMailButton;
    private Button validateMdpButton;

    private RelativeLayout mailLayout;
    private RelativeLayout mdpLayout;

    /**
     * Shows the confirmation label and hides every other child of mdpLayout except its last,
     * before the server has answered. It then posts the new password from a worker thread.
     */
    public View.OnClickListener validateMdp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmMdpLabel.setVisibility(View.VISIBLE);
            for (int i = 0; i < mdpLayout.getChildCount() - 1; i++) {
                mdpLayout.getChildAt(i).setVisibility(View.INVISIBLE);
            }

            // htmlEncode escapes characters such as < and & so the typed text cannot break the XML
            // body.
            String xml = "<change_password><user_id>" + User.getUser_id() + "</user_id><password>"
                    + TextUtils.htmlEncode(mdpEditText.getText().toString()) + "</password></change_password>";

            // Network work runs off the UI thread because Android rejects network calls on the
            // main thread.
            Thread thread = new Thread() {



                @Override public void run() {

                    try {
                        String data = HandlePostHttp.sendXml(xml, Config.getServer_url() + "change_user_email.php?sid=" + User.getUser_id());

                        // A null answer means no response came back; the toast has to be posted to
                        // the UI thread.
                        if (data == null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        StackOverflowXmlParser parser = new StackOverflowXmlParser();
                        Document doc = parser.getDomElement(data);
                        // Each change_password_response element updates the label on the UI
                        // thread: a status other than OK shows the server's message, and OK shows
                        // a fixed success text.
                        NodeList nl = doc.getElementsByTagName("change_password_response");

                        for (int i=0; i<nl.getLength(); i++) {
                            // Declared final so the UI runnable can capture it.
                            final Element e = (Element)nl.item(i);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if(!parser.getValue(e, "status").equals("OK")){
                                        confirmMdpLabel.setText(parser.getValue(e, "message"));
                                    }else{
                                        confirmMdpLabel.setText("Votre nouveau mot de passe a bien été enregistré.");
                                    }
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
    };

    /**
     * Only written to the log, in switchAllChange.
     */
    Boolean firstLoad = true;

    /**
     * Keeps validateMailButton enabled and green only while the text passes
     * StringHelper.isEmailValid; otherwise it shows errorMailLabel and greys the button. It runs
     * on each edit, so the button follows the current text.
     */
    public TextWatcher changeMail = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {



            if (StringHelper.isEmailValid(s.toString())) {
                errorMailLabel.setVisibility(View.GONE);
                validateMailButton.setEnabled(true);
                validateMailButton.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
                validateMailButton.setTextColor(Color.WHITE);
            } else {
                errorMailLabel.setVisibility(View.VISIBLE);
                validateMailButton.setEnabled(false);
                validateMailButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
                validateMailButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Applies the same green or grey gating from StringHelper.isMdpValid, then calls
     * checkBothPassword. That call runs last and so decides the button's final state; for example,
     * a valid password that differs from the confirmation ends up disabled.
     */
    public TextWatcher changeMdp = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Boolean isCorrect = StringHelper.isMdpValid(s.toString());
            if (isCorrect) {
                errorMdpLabel.setVisibility(View.GONE);
                validateMdpButton.setEnabled(true);
                validateMdpButton.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
                validateMdpButton.setTextColor(Color.WHITE);
            } else {

                errorMdpLabel.setVisibility(View.VISIBLE);
                validateMdpButton.setEnabled(false);
                validateMdpButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
                validateMdpButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
            }

            checkBothPassword();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Only re-checks that both fields match, so editing the confirmation alone can enable or
     * disable the button.
     */
    public TextWatcher changeMdpConf = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            checkBothPassword();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Posts the new address from a worker thread. Unlike validateMdp, it hides the form only after
     * a response with status OK. A refusal shows the server message both in confirmMailLabel and
     * as a long toast, and leaves the form in place.
     */
    public View.OnClickListener validateMail = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The typed address is escaped with htmlEncode so markup characters stay inside the
            // email element.
            String xml = "<change_email><user_id>" + User.getUser_id() + "</user_id><email>"
                    + TextUtils.htmlEncode(mailEditText.getText().toString()) + "</email></change_email>";

            Thread thread = new Thread() {



                @Override public void run() {

                    try {
                        String data = HandlePostHttp.sendXml(xml, Config.getServer_url() + "change_user_email.php?sid=" + User.getUser_id());

                        if (data == null) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        StackOverflowXmlParser parser = new StackOverflowXmlParser();
                        Document doc = parser.getDomElement(data);
                        // Only change_email_response elements are read; a body without one changes
                        // nothing on screen.
                        NodeList nl = doc.getElementsByTagName("change_email_response");

                        for (int i=0; i<nl.getLength(); i++) {
                            final Element e = (Element)nl.item(i);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if(!parser.getValue(e, "status").equals("OK")){
                                        confirmMailLabel.setText(parser.getValue(e, "message"));
                                        Toast.makeText(context, parser.getValue(e, "message"), Toast.LENGTH_LONG).show();
                                    }else{
                                        confirmMailLabel.setVisibility(View.VISIBLE);
                                        // Hides every child of mailLayout except the last, which
                                        // stays in view.
                                        for (int i = 0; i < mailLayout.getChildCount() - 1; i++) {
                                            mailLayout.getChildAt(i).setVisibility(View.INVISIBLE);
                                        }
                                        confirmMailLabel.setText("Vous allez recevoir un e-mail de confirmation dans votre boite e-mail : " + mailEditText.getText().toString());
                                    }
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
    };

    // INTEREST
    private ArrayList<Sport> sportList = new ArrayList<>();
    /**
     * Interest lists. loadFicheJoueur first fills them with the user's choices, then loadSettings
     * replaces them with the full catalog with flags set. An empty bookList is how
     * displayRightView tells that the panel has not loaded yet.
     */
    private ArrayList<Book> bookList = new ArrayList<>();
    private ArrayList<PsGame> psGameList = new ArrayList<>();
    private ArrayList<LikeQualaza> likeQualazaList = new ArrayList<>();

    /**
     * Rows for the push adapter, built in getPush as two header rows followed by the named
     * settings in a fixed order.
     */
    private ArrayList<Push> pushsList = new ArrayList<>();

    /**
     * Named settings by key, used only to pull them out in display order; a repeated key keeps the
     * last element read.
     */
    private HashMap<String, Push> pushSorted = new HashMap<>();

    /**
     * Copy of User.getUser_id() taken in onCreate; loadFicheJoueur compares it with the current
     * user before writing counters back.
     */
    private String userId;
    /**
     * Master push toggle; its listener posts the preference body whenever its state changes.
     */
    private Switch switchAll;

    /**
     * Binds every view and listener and shows the cached profile counters. It then loads the push
     * settings and avatar on a worker thread and opens the interests panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Starts the Mint crash-reporting session before the rest of the setup.
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
        initLeftMenu();
        trackView("Préférences", this);
        TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        tv.setText("Préférences");

        userId = User.getUser_id();

        interestView = (RelativeLayout)findViewById(R.id.interestView);
        infosView = (RelativeLayout)findViewById(R.id.infosView);
        pushView = (RelativeLayout)findViewById(R.id.pushView);

        interestButton = (Button)findViewById(R.id.buttonInterest);
        infosButton = (Button)findViewById(R.id.buttonInfos);
        pushButton = (Button)findViewById(R.id.buttonPush);

        interestButton.setOnClickListener(showInterestView);
        infosButton.setOnClickListener(showInfosView);
        pushButton.setOnClickListener(showPushView);

        userNameLabel = (TextView)findViewById(R.id.username_label);
        followedLabel = (TextView)findViewById(R.id.followed_view);
        followerLabel = (TextView)findViewById(R.id.follower_view);
        nbrViewsLabel = (TextView)findViewById(R.id.views_view);
        errorMailLabel = (TextView)findViewById(R.id.errorMailLabel);
        errorMdpLabel = (TextView)findViewById(R.id.errorMdpLabel);
        errorMdpConfLabel = (TextView)findViewById(R.id.errorConfMdpLabel);
        mailEditText = (EditText)findViewById(R.id.mailEditText);
        mdpEditText = (EditText)findViewById(R.id.mdpEditText);
        mdpConfEditText = (EditText)findViewById(R.id.confirmMdpEditText);
        mailEditText.addTextChangedListener(changeMail);
        mdpEditText.addTextChangedListener(changeMdp);
        mdpConfEditText.addTextChangedListener(changeMdpConf);
        confirmMailLabel = (TextView)findViewById(R.id.confirmMailLabel);
        confirmMdpLabel = (TextView)findViewById(R.id.endLabel);
        validateMailButton = (Button)findViewById(R.id.validateMail);
        validateMdpButton = (Button)findViewById(R.id.validateMdp);
        validateMailButton.setOnClickListener(validateMail);
        validateMdpButton.setOnClickListener(validateMdp);
        mailLayout = (RelativeLayout)findViewById(R.id.mailLayout);
        mdpLayout = (RelativeLayout)findViewById(R.id.mdpLayout);

        booksListView = (ListView)findViewById(R.id.booksListView);
        psGamesListView = (ListView)findViewById(R.id.psGamesListView);
        likesListView = (ListView)findViewById(R.id.likesListView);
        sportsListView = (ListView)findViewById(R.id.sportsListView);
        switchAll = (Switch)findViewById(R.id.switchAll);
        switchAll.setOnCheckedChangeListener(switchAllChange);



        // Assigned after the listeners are attached; the watchers and threads read it only later,
        // after user input or network work.
        context = this;

        // Prefixing "" makes setText take a string; an int argument would be read as a resource
        // id.
        followedLabel.setText(""+User.getNb_followed_user());
        followerLabel.setText(""+User.getNb_followers());
        nbrViewsLabel.setText(""+User.getNb_views());
        userNameLabel.setText(""+User.getPseudo());


        pushListView = (ListView)findViewById(R.id.pushListView);


        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each list gets its own inflated footer, because one view cannot be the child of two
        // lists.
        View footerView =  inflater.inflate(R.layout.footer_pub,null,false);
        pushListView.addFooterView(footerView);
        sportsListView.addFooterView(inflater.inflate(R.layout.footer_pub,null,false));

        // getPush must finish before the runnable reads pushsList and allPush, which is why both
        // run in this single thread, in this order.
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    getPush();

                    final Drawable avatar = getAvatar(User.getUser_id());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView avatarView = (ImageView)findViewById(R.id.avatar_view);
                            avatarView.setBackgroundDrawable(avatar);

                            PushAdapter pushAdapter = new PushAdapter(context, pushsList);
                            pushListView.setAdapter(pushAdapter);

                            // setChecked fires switchAllChange when the value differs from the
                            // current state, so an active master setting is posted back once on
                            // load.
                            switchAll.setChecked(allPush.getIsActive());

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        thread.start();

        // Opens the interests panel, which also starts its first data load.
        displayRightView(0);
    }

    /**
     * The three tab listeners pass panel index 0, 1 or 2 to displayRightView.
     */
    public View.OnClickListener showInterestView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayRightView(0);
        }
    };

    public View.OnClickListener showInfosView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayRightView(1);
        }
    };

    public View.OnClickListener showPushView = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            displayRightView(2);
        }
    };

    /**
     * Every change, whether from the user or from setChecked in onCreate, builds the body with
     * createXML and posts it to set_push_user_prefs.php. The response is ignored.
     */
    public CompoundButton.OnCheckedChangeListener switchAllChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d("FIRSTLOAD", ""+firstLoad);
            Thread thread = new Thread() {

                @Override public void run() {
                    try {
                        // This endpoint is keyed by the session id, while the email and password
                        // posts pass the user id as sid.
                        String urlString= Config.getServer_url()+"set_push_user_prefs.php?sid="+User.getSession_id();
                        String xml = createXML();

                        HandlePostHttp.sendXml(xml, urlString);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            thread.start();
        }
    };

    /**
     * Builds the user_prefs body with the device and user ids and puts allPush's key in one
     * section: enable_settings when switchAll is checked, disable_settings when not. For example,
     * with the switch on, the body holds one key in enable_settings and an empty disable_settings.
     * Only the master key is sent; the individual push rows are not read here.
     */
    public String createXML(){
        xml = "<user_prefs>\n" +
                "<device_id>"+User.getDevice_id()+"</device_id>\n" +
                "<device_token>"+User.getDevice_token()+"</device_token>\n" +
                "<user_id>"+User.getUser_id()+"</user_id>\n" +
                "<enable_settings>\n";

        if(switchAll.isChecked()){
            xml += "<key>" + allPush.getPushKey() + "</key>";
        }

        xml += "</enable_settings>\n"+
                "<disable_settings>\n";

        if(!switchAll.isChecked()){
            xml += "<key>"+allPush.getPushKey()+"</key>";
        }

        xml += "</disable_settings>\n"+
                "</user_prefs>";

        Log.d("XMLXML", ""+xml);

        return xml;
    }

    /**
     * Fetches this device's push settings and rebuilds pushsList. The first setting element
     * becomes allPush and stays out of the list; the others are named by key, and only named ones
     * are kept. The loop stops two elements early, so the last two setting elements are not read.
     * It does network work, so callers run it off the UI thread.
     */
    public void getPush(){

        StackOverflowXmlParser parser = new StackOverflowXmlParser();

        Log.d("DEVICEID", ""+User.getDevice_id());
        Log.d("URLRUL", Config.getServer_url()+"get_push_user_prefs.php?device_id="+User.getDevice_id());
        String url=Config.getServer_url()+"get_push_user_prefs.php?device_id="+User.getDevice_id();

        String xml = parser.getXmlFromUrl(url);

        if(xml == null){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                }
            });
        }

        Document doc = parser.getDomElement(xml);
        NodeList nl = doc.getElementsByTagName("setting");

        // First header row, placed before the contest settings.
        pushsList.add(new Push("", "Reçevoir le Push du concours : ", false));

        for(int i=0; i<nl.getLength()-2; i++){
            Element e = (Element)nl.item(i);
            // Index 0 is the master switch; a value of "1" means active, and any other value means
            // inactive.
            if(i == 0){
                allPush = new Push(parser.getValue(e, "key"));
                allPush.setPushName("");
                if(parser.getValue(e, "value").equals("1")){
                    allPush.setIsActive(true);
                }else{
                    allPush.setIsActive(false);
                }
            }else {
                Push push = new Push(parser.getValue(e, "key"));
                String pushKey = parser.getValue(e, "key");
                if (parser.getValue(e, "value").equals("1")) {
                    push.setIsActive(true);
                } else {
                    push.setIsActive(false);
                }

                // A key with no branch here keeps no name and is dropped by the check below.
                if (pushKey.equals("lf7")) {
                    push.setPushName("Loto Foot 7");
                } else if (pushKey.equals("lf15")) {
                    push.setPushName("Loto Foot 15");
                } else if (pushKey.equals("parions")) {
                    push.setPushName("Parions Sport 1N2");
                } else if (pushKey.equals("challenge")) {
                    push.setPushName("Challenge PS 1N2");
                } else if (pushKey.equals("scoldc")) {
                    push.setPushName("Ligue des Champions");
                } else if (pushKey.equals("scol1")) {
                    push.setPushName("Scores Ligue 1");
                } else if (pushKey.equals("scocdm")) {
                    push.setPushName("Coupe du Monde 2018");
                } else if (pushKey.equals("scocopa")) {
                    push.setPushName("Copa America");
                } else if (pushKey.equals("scocdm")) {
                    push.setPushName("Coupe du Monde");
                } else if (pushKey.equals("scoeuro")) {
                    push.setPushName("Euro 2020");
                } else if (pushKey.equals("pmu")) {
                    push.setPushName("PMU Quinté +");
                } else if (pushKey.equals("relance_creation")) {
                    push.setPushName("Lors de la création d'une grille");
                } else if (pushKey.equals("relance_j0")) {
                    push.setPushName("Rappel Jour J");
                } else if (pushKey.equals("relance_j1")) {
                    push.setPushName("Rappel Jour J-1");
                } else if (pushKey.equals("relance_j3")) {
                    push.setPushName("Rappel Jour J-3");
                } else if (pushKey.equals("relance_h1")) {
                    push.setPushName("Rappel Heure H-1");
                } else if (pushKey.equals("result")) {
                    push.setPushName("Vos résultats");
                } else if (pushKey.equals("lots")) {
                    push.setPushName("Annonce de nouveaux lots gagnants");
                } else if (pushKey.equals("follow")) {
                    push.setPushName("Joueurs suivis");
                }

                // Unnamed settings are left out of pushSorted, so they never reach the list.
                if (push.getPushName() != null && !push.getPushName().equals("")) {
                    pushSorted.put(push.getPushKey(), push);
                }
            }
        }

        // Appends the contest settings in a fixed order that differs from the naming chain (for
        // example scol1, then scocdm, then scoldc); missing keys are skipped.
        if(pushSorted.get("lf7") != null){
            pushsList.add(pushSorted.get("lf7"));
        }
        if(pushSorted.get("lf15") != null){
            pushsList.add(pushSorted.get("lf15"));
        }
        if(pushSorted.get("parions") != null){
            pushsList.add(pushSorted.get("parions"));
        }
        if(pushSorted.get("challenge") != null){
            pushsList.add(pushSorted.get("challenge"));
        }
        if(pushSorted.get("scol1") != null){
            pushsList.add(pushSorted.get("scol1"));
        }
        if(pushSorted.get("scocdm") != null){
            pushsList.add(pushSorted.get("scocdm"));
        }
        if(pushSorted.get("scoldc") != null){
            pushsList.add(pushSorted.get("scoldc"));
        }
        if(pushSorted.get("scocopa") != null){
            pushsList.add(pushSorted.get("scocopa"));
        }
        if(pushSorted.get("scoeuro") != null){
            pushsList.add(pushSorted.get("scoeuro"));
        }
        if(pushSorted.get("pmu") != null){
            pushsList.add(pushSorted.get("pmu"));
        }

        // Second header row, separating the contest settings from the reminder and event settings.
        pushsList.add(new Push("", "Type de Push : ", false));

        if(pushSorted.get("relance_creation") != null){
            pushsList.add(pushSorted.get("relance_creation"));
        }
        if(pushSorted.get("relance_j0") != null){
            pushsList.add(pushSorted.get("relance_j0"));
        }
        if(pushSorted.get("relance_h1") != null){
            pushsList.add(pushSorted.get("relance_h1"));
        }
        if(pushSorted.get("relance_j1") != null){
            pushsList.add(pushSorted.get("relance_j1"));
        }
        if(pushSorted.get("relance_j3") != null){
            pushsList.add(pushSorted.get("relance_j3"));
        }
        if(pushSorted.get("result") != null){
            pushsList.add(pushSorted.get("result"));
        }
        if(pushSorted.get("lots") != null){
            pushsList.add(pushSorted.get("lots"));
        }
        if(pushSorted.get("follow") != null){
            pushsList.add(pushSorted.get("follow"));
        }
    }

    /**
     * Fetches the address for userId, caches it in userEmail and shows it on the UI thread.
     */
    public void loadUserEmail(){
        StackOverflowXmlParser parser = new StackOverflowXmlParser();

        String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_user_email.php?user_id=" + userId);

        if(xml == null){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                }
            });
        }

        Document doc = parser.getDomElement(xml);

        // Reads the text of the first email element, so the response must contain one.
        userEmail = doc.getElementsByTagName("email").item(0).getTextContent();

        runOnUiThread(new Runnable() {
            public void run() {
                TextView emailView = (TextView)findViewById(R.id.userEmailLabel);

                emailView.setText(userEmail);
            }
        });
    }

    /**
     * Fetches the full catalog of games, books, likes and sports, and marks each item checked when
     * its key appears in the matching User list. It replaces the lists that loadFicheJoueur
     * filled, so it has to run after it.
     */
    public void loadSettings(){
        Log.d("LOAD", "SETTINGS");
        StackOverflowXmlParser parser = new StackOverflowXmlParser();

        String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_prefs_infos.php");

        if(xml == null){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                }
            });
        }

        Document doc = parser.getDomElement(xml);
        NodeList nl;

        // Each section is found as the first element with its list tag, then split into its item
        // elements.
        nl = ((Element)doc.getElementsByTagName("ps_game_list").item(0)).getElementsByTagName("ps_game");
        psGameList = parser.parsePsGame(nl);

        nl = ((Element)doc.getElementsByTagName("book_list").item(0)).getElementsByTagName("book");
        bookList = parser.parseBooks(nl);

        nl = ((Element)doc.getElementsByTagName("like_qualaza_list").item(0)).getElementsByTagName("like_qualaza");
        likeQualazaList = parser.parseLikeQualaza(nl);

        nl = ((Element)doc.getElementsByTagName("sport_list").item(0)).getElementsByTagName("sport");
        sportList = parser.parseSport(nl);

        // For each catalog item, the inner loop sets false on each mismatch until a match sets
        // true and moves j to the end to stop, so a match anywhere wins. Example: with user keys
        // [a, b], item b is set false at j=0, then true at j=1.
        for(int i=0; i<psGameList.size(); i++){
            for(int j=0; j<User.getPsGameList().size(); j++){
                if(psGameList.get(i).getKey().equals(User.getPsGameList().get(j).getKey())){
                    psGameList.get(i).setIsChecked(true);
                    j = User.getPsGameList().size();
                }else{
                    psGameList.get(i).setIsChecked(false);
                }
            }
        }

        for(int i=0; i<bookList.size(); i++){
            // When the user's book list is empty the inner loop never runs, so this branch clears
            // the flag; the other three lists have no such branch and keep their parsed flag.
            if(User.getBookList().size() == 0){
                bookList.get(i).setIsChecked(false);
            }
            for(int j=0; j<User.getBookList().size(); j++){
                if(bookList.get(i).getKey().equals(User.getBookList().get(j).getKey())){
                    bookList.get(i).setIsChecked(true);
                    j = User.getBookList().size();
                }else{
                    bookList.get(i).setIsChecked(false);
                }
            }
        }

        for(int i=0; i<likeQualazaList.size(); i++){
            for(int j=0; j<User.getLikeQualazaList().size(); j++){
                if(likeQualazaList.get(i).getKey().equals(User.getLikeQualazaList().get(j).getKey())){
                    likeQualazaList.get(i).setIsChecked(true);
                    j = User.getLikeQualazaList().size();
                }else{
                    likeQualazaList.get(i).setIsChecked(false);
                }
            }
        }

        for(int i=0; i<sportList.size(); i++){
            for(int j=0; j<User.getSportList().size(); j++){
                if(sportList.get(i).getKey().equals(User.getSportList().get(j).getKey())){
                    sportList.get(i).setIsChecked(true);
                    j = User.getSportList().size();
                }else{
                    sportList.get(i).setIsChecked(false);
                }
            }
        }

    }

    /**
     * Compares the two password fields and applies the same error label and button gating as
     * changeMdp, based on equality alone.
     */
    public boolean checkBothPassword(){
        if(mdpEditText.getText().toString().equals(mdpConfEditText.getText().toString())){
            errorMdpConfLabel.setVisibility(View.GONE);
            validateMdpButton.setEnabled(true);
            validateMdpButton.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
            validateMdpButton.setTextColor(Color.WHITE);
        }else{
            errorMdpConfLabel.setVisibility(View.VISIBLE);
            validateMdpButton.setEnabled(false);
            validateMdpButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
            validateMdpButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
        }
        return false;
    }

    /**
     * Fetches the player record with concours_key=all. User elements refresh the counters on
     * screen and, for the current user, in User. user_prefs elements become the user's chosen
     * interests, each item marked checked and stored in User. It reassigns the shared list fields,
     * which loadSettings then replaces.
     */
    public void loadFicheJoueur(){
        StackOverflowXmlParser parser = new StackOverflowXmlParser();

        String xml = parser.getXmlFromUrl(Config.getServer_url()+"get_fiche_joueur.php?user_id=" + userId + "&concours_key=all");

        if(xml == null){
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                }
            });
        }

        Document doc = parser.getDomElement(xml);
        NodeList nl = doc.getElementsByTagName("user");

        for (int i=0; i<nl.getLength(); i++) {
            final Element e = (Element)nl.item(i);

            new Users(parser.getValue(e, "username"), parser.getValue(e, "user_id"));

            runOnUiThread(new Runnable() {
                public void run() {
                    TextView followedView = (TextView)findViewById(R.id.followed_view);
                    TextView followerView = (TextView)findViewById(R.id.follower_view);
                    TextView viewView = (TextView)findViewById(R.id.views_view);

                    followedView.setText(parser.getValue(e, "nb_followed_users"));
                    followerView.setText(parser.getValue(e, "nb_followers"));
                    viewView.setText(parser.getValue(e, "nb_views"));

                    // Counters are written back to User only for the current user's record;
                    // Integer.parseInt expects plain integer text here.
                    if (User.getUser_id().equals(userId)) {
                        User.setNb_followed_user(Integer.parseInt(parser.getValue(e, "nb_followed_users")));
                        User.setNb_followers(Integer.parseInt(parser.getValue(e, "nb_followers")));
                        User.setNb_views(Integer.parseInt(parser.getValue(e, "nb_views")));
                        User.setPseudo(parser.getValue(e, "username"));
                    }
                }
            });
        }



        // Reuses nl for the interest section after the counters have been queued for the UI
        // thread.
        nl = doc.getElementsByTagName("user_prefs");

        for (int i=0; i<nl.getLength(); i++) {
            final Element e = (Element)nl.item(i);

            // USER INTEREST
            //PS GAME
            NodeList nl2;
            // Takes the first ps_game_list inside this user_prefs element; every parsed item is a
            // user choice, so all are checked.
            nl2 = ((Element)e.getElementsByTagName("ps_game_list").item(0)).getElementsByTagName("ps_game");
            psGameList = parser.parsePsGame(nl2);
            for(int k=0; k<psGameList.size(); k++){
                psGameList.get(k).setIsChecked(true);
            }
            User.setPsGameList(psGameList);

            // BOOK LISTE
            nl2 = ((Element)e.getElementsByTagName("book_list").item(0)).getElementsByTagName("book");
            bookList = parser.parseBooks(nl2);
            for(int k=0; k<bookList.size(); k++){
                bookList.get(k).setIsChecked(true);
            }
            User.setBookList(bookList);

            // LIKE QUALAZA
            nl2 = ((Element)e.getElementsByTagName("like_qualaza_list").item(0)).getElementsByTagName("like_qualaza");
            likeQualazaList = parser.parseLikeQualaza(nl2);
            for(int k=0; k<likeQualazaList.size(); k++){
                likeQualazaList.get(k).setIsChecked(true);
            }
            User.setLikeQualazaList(likeQualazaList);

            // SPORT
            nl2 = ((Element)e.getElementsByTagName("sport_list").item(0)).getElementsByTagName("sport");
            sportList = parser.parseSport(nl2);
            for(int k=0; k<sportList.size(); k++){
                sportList.get(k).setIsChecked(true);
            }
            User.setSportList(sportList);
        }
    }

    /**
     * Hides all three panels and greys all three tabs, then shows and highlights the one chosen by
     * index: 0 for interests, 1 for infos, 2 for push. Any other index leaves all three hidden.
     */
    public void displayRightView(int index){
        interestView.setVisibility(View.GONE);
        infosView.setVisibility(View.GONE);
        pushView.setVisibility(View.GONE);

        interestButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
        infosButton.setBackgroundColor(getResources().getColor(R.color.button_gray));
        pushButton.setBackgroundColor(getResources().getColor(R.color.button_gray));

        interestButton.setTextColor(Color.BLACK);
        infosButton.setTextColor(Color.BLACK);
        pushButton.setTextColor(Color.BLACK);

        if(index == 0){
            interestView.setVisibility(View.VISIBLE);
            interestButton.setBackgroundColor(getResources().getColor(R.color.button_green));
            interestButton.setTextColor(Color.WHITE);

            Log.d("BOKK", ""+bookList.size());

            // An empty bookList means the interest data has not loaded, so the loader appears and
            // both fetches run; later visits reuse the lists. If the server returns no books, this
            // branch runs again on each visit.
            if(bookList.size() <= 0){
                findViewById(R.id.loaderLayout).setVisibility(View.VISIBLE);
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        try {
                            // loadFicheJoueur runs first so the User interest lists exist when
                            // loadSettings checks the catalog against them.
                            loadFicheJoueur();

                            loadSettings();

                            runOnUiThread(new Runnable() {
                                public void run() {

                                    // BOOKS
                                    BooksSettingsAdapter booksAdapter = new BooksSettingsAdapter(context, bookList, psGameList, likeQualazaList, sportList);
                                    booksListView.setAdapter(booksAdapter);
                                    ViewGroup.LayoutParams params = booksListView.getLayoutParams();
                                    // The height is half the item count rounded up, times 50 dp: 5
                                    // books give (5+1)/2 = 3, so 150 dp, and 4 books give 2, so
                                    // 100 dp.
                                    params.height = (int)HandlePxToDp.pxFromDp(context, ((bookList.size()+1)/2)*50);
                                    booksListView.setLayoutParams(params);

                                    // PSGAME
                                    PsGamesSettingsAdapter psGameAdapter = new PsGamesSettingsAdapter(context, bookList, psGameList, likeQualazaList, sportList);
                                    psGamesListView.setAdapter(psGameAdapter);
                                    params = psGamesListView.getLayoutParams();
                                    params.height = (int)HandlePxToDp.pxFromDp(context, ((psGameList.size()+1)/2)*50);
                                    psGamesListView.setLayoutParams(params);

                                    // LIKE QUALAZA
                                    LikesSettingsAdapter likesAdapter = new LikesSettingsAdapter(context, bookList, psGameList, likeQualazaList, sportList);
                                    likesListView.setAdapter(likesAdapter);
                                    params = likesListView.getLayoutParams();
                                    params.height = (int)HandlePxToDp.pxFromDp(context, ((likeQualazaList.size()+1)/2)*50);
                                    likesListView.setLayoutParams(params);

                                    // SPORT
                                    SportsSettingsAdapter sportsAdapter = new SportsSettingsAdapter(context, bookList, psGameList, likeQualazaList, sportList);
                                    sportsListView.setAdapter(sportsAdapter);
                                    params = sportsListView.getLayoutParams();
                                    // Same formula plus 200 dp: 3 sports give 2 × 50 + 200 = 300
                                    // dp.
                                    params.height = (int)HandlePxToDp.pxFromDp(context, (((sportList.size()+1)/2)*50) + 200);
                                    sportsListView.setLayoutParams(params);

                                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                }
                            });
                        } catch (Exception e) {
                            // Any failure still hides the loader so the panel is not left covered.
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    findViewById(R.id.loaderLayout).setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                };

                thread.start();
            }

        }else if(index == 1){
            infosView.setVisibility(View.VISIBLE);
            infosButton.setBackgroundColor(getResources().getColor(R.color.button_green));
            infosButton.setTextColor(Color.WHITE);

            // Fetches the address only when none is cached.
            if(userEmail == null || userEmail.equals("")){
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            loadUserEmail();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                thread.start();
            }

        }else if(index == 2){
            // The push list was filled by the onCreate thread, so no load happens here.
            pushView.setVisibility(View.VISIBLE);
            pushButton.setBackgroundColor(getResources().getColor(R.color.button_green));
            pushButton.setTextColor(Color.WHITE);
        }
    }

}
