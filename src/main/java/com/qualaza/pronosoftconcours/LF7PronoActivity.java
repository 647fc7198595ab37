/*
 * Sets up the shared LFPronoActivity screen for the 7-match grid: it sets the match count, three
 * doubles, no triples and the concours key, then calls initGames and titles the screen.
 */
package com.qualaza.pronosoftconcours;

import android.os.Bundle;
import android.widget.TextView;

public class LF7PronoActivity extends LFPronoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nbr_max_double = 3;
		nbr_max_triple = 0;
		nbr_matchs = 7;
		concour_key = "lf7";
		position_firstmenu = 3;
		
		super.initGames();
		TextView title = (TextView) super.findViewById(R.id.username_label);
		title.setText("LotoFoot 7 - 3 doubles et 0 triple");
		trackView("lf7 Pronostiquer", this);

	}

}
