/*
 * Sets up the shared LFPronoActivity screen for the 15-match grid: it sets the match count, double
 * and triple limits and concours key, then calls initGames and titles the screen.
 */
package com.qualaza.pronosoftconcours;

import android.os.Bundle;
import android.widget.TextView;

public class LF15PronoActivity extends LFPronoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nbr_max_double = 3;
		nbr_max_triple = 3;
		nbr_matchs = 15;
		concour_key = "lf15";
		position_firstmenu = 4;
		
		super.initGames();
		TextView title = (TextView) super.findViewById(R.id.username_label);
		title.setText("LotoFoot 15 - 3 doubles et 3 triples");
		trackView("lf15 Pronostiquer", this);

	}

}
