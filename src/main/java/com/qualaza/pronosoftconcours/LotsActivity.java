/*
 * Loads the prizes and rules of one contest from get_lots.php on a worker thread and shows them in
 * two lists. The prizes go in a ListView and the rules in an ExpandableListView of
 * title/description pairs. Both lists get explicit heights computed from their item counts. The
 * expand and collapse listeners then grow or shrink the rules list by an estimate based on the
 * length of the opened description. rulesTitle and rulesDesc are kept index-aligned, because the
 * listeners look up descriptions by group position.
 */
package com.qualaza.pronosoftconcours;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.adapters.LotsAdapter;
import com.qualaza.pronosoftconcours.adapters.RulesAdapter;
import com.qualaza.pronosoftconcours.objects.Lots;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;
import com.splunk.mint.Mint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LotsActivity extends SuperActivity {
	private String concoursKey;

	private Context context;
	/**
	 * Replaced wholesale by the parser's result in loadLots before the adapter is built.
	 */
	private ArrayList<Lots> lotsList = new ArrayList<Lots>();
	/**
	 * Parallel to rulesDesc: index i of each list belongs to the same rule.
	 */
	private ArrayList<String> rulesTitle = new ArrayList<String>();
	private ArrayList<String> rulesDesc = new ArrayList<String>();
	private ExpandableListView rulesListView;
	private ListView lotsListView;
	private TextView titleLotsLabel, titleRulesLabel;
    /**
     * Goes up on each group expand and down on each collapse.
     */
    private int nbrExpand = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lots);
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		
		initLeftMenu();

		concoursKey = getIntent().getStringExtra("concoursKey");
		
		// The screen name is built by concatenation, so a missing key is tracked as "null Lots /
		// Règles".
		trackView(concoursKey + " Lots / Règles", this);
		
		rulesListView = (ExpandableListView) findViewById(R.id.litsViewRules);
		lotsListView = (ListView) findViewById(R.id.listViewLots);
		
		titleLotsLabel = (TextView) findViewById(R.id.textView18);
		titleRulesLabel = (TextView) findViewById(R.id.textView19);
		
		context = this;
		
		// Needs concoursKey and both title labels to be assigned first, which the lines above do.
		setTitle();
		
		Thread t = new Thread() {
            public void run() {
            	try {
            		loadLots();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
		};
		
		t.start();
		//set titre de l'activity
		TextView textView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
		textView.setText("Lots");
		
		rulesListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
		    @Override
		    public void onGroupExpand(int pos) {
		        ViewGroup.LayoutParams params = rulesListView.getLayoutParams();

		        // grow the list by an estimate of the expanded description's height
		        nbrExpand ++;
		        // Adds 0.6 dp per character of the description, converted to pixels; a
		        // 200-character description adds 120 dp. Collapse subtracts the same amount, so an
		        // expand followed by a collapse restores the height.
		        params.height +=  ((int) HandlePxToDp.pxFromDp(context, rulesDesc.get(pos).length() * 0.6f));
		        	
		        rulesListView.setLayoutParams(params);
		    }
		});
		
		rulesListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
		    @Override
		    public void onGroupCollapse(int pos) {
		        ViewGroup.LayoutParams params = rulesListView.getLayoutParams();

		        nbrExpand --;
		        params.height -= ((int) HandlePxToDp.pxFromDp(context, rulesDesc.get(pos).length() * 0.6f));

		        rulesListView.setLayoutParams(params);
		    }
		});

        // Creation de la vue du footer
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = li.inflate(R.layout.footer_pub, null, false);

        // Add the footer view to the ListView
        rulesListView.addFooterView(footerView);
	}
	
	/**
	 * Runs on the worker thread. It fetches the contest's XML with a GET request, posts the lots
	 * to the UI, and then parses the rules and posts them too.
	 */
	public void loadLots() {
		StackOverflowXmlParser xmlParser = new StackOverflowXmlParser();
		String xml = xmlParser.getXmlFromUrl(Config.getServer_url() + "get_lots.php?concours_key=" + concoursKey);
		// With no reply, only a toast shows and the loader is hidden; neither list gets an
		// adapter.
		if(xml == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Pas de connexion", Toast.LENGTH_SHORT).show();
					findViewById(R.id.loaderLayout).setVisibility(View.GONE);
				}
			});
			return;
		} 
		
		Document doc = xmlParser.getDomElement(xml);
		
		NodeList nl = doc.getElementsByTagName("lot");
		lotsList = xmlParser.getLots(nl);	
		
		runOnUiThread(new Runnable() {
			public void run() {
				LotsAdapter adapter = new LotsAdapter(context, lotsList, true);
				lotsListView.setAdapter(adapter);
				ViewGroup.LayoutParams params = lotsListView.getLayoutParams();
		        // Allows 170 dp per prize, so 3 prizes give a list 510 dp tall.
		        params.height = (int) HandlePxToDp.pxFromDp(context, lotsList.size() * 170);
		        lotsListView.setLayoutParams(params);
			}
		});
		
		nl = doc.getElementsByTagName("rules");
		for (int i = 0; i < nl.getLength(); i++) {
			Element rule = (Element) nl.item(i);
			
			NodeList title = rule.getElementsByTagName("title");
			NodeList desc = rule.getElementsByTagName("description");
			// Titles and descriptions are paired by position within each rules element, so the
			// j-th title goes with the j-th description.
			for(int j = 0; j< title.getLength(); j++) {
				Element titleElement = (Element) title.item(j);
				Element descElement = (Element) desc.item(j);
				
				// Html.fromHtml turns the element's HTML text into plain text before it is stored.
				String titleTxt = Html.fromHtml(xmlParser.getElementValue(titleElement)).toString();
				rulesTitle.add(titleTxt);
				
				titleTxt = Html.fromHtml(xmlParser.getElementValue(descElement)).toString();
				rulesDesc.add(titleTxt);
			}	
		}
		
		runOnUiThread(new Runnable() {
			public void run() {
				RulesAdapter adapter = new RulesAdapter(context, rulesTitle, rulesDesc);
				rulesListView.setAdapter(adapter);
				ViewGroup.LayoutParams params = rulesListView.getLayoutParams();
		        // Allows 30 dp per rule, plus 250 unconverted pixels. For 4 rules that is 120 dp
		        // in pixels plus 250 px.
		        params.height = ((int) HandlePxToDp.pxFromDp(context, rulesTitle.size() * 30)) + 250;
		        rulesListView.setLayoutParams(params);
		        
		        // The loader is hidden only here, after the rules adapter is set, or in the
		        // no-connection branch.
		        findViewById(R.id.loaderLayout).setVisibility(View.GONE);
			}
		});
	}
	
	public void setTitle() {
		// StringHelper.getConcours supplies the contest's display name for both headings.
		titleLotsLabel.setText("Lots à gagner au concours " + StringHelper.getConcours(concoursKey));
		titleRulesLabel.setText("Principes du concours " + StringHelper.getConcours(concoursKey));
	}
}
