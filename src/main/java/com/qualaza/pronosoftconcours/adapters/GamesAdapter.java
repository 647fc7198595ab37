/*
 * Builds one list row per game: each row shows the game's title, a countdown and one action
 * button, and the button opens the screen for that game's contest. getView finds the SuperGame by
 * joining the contest key and game key at the same position. It corrects the stored remaining time
 * by the seconds elapsed since the load held in dateLoad. It then picks the button's label, colour
 * and enabled state from that time and from whether a prediction exists. The click handler picks
 * the target activity from the game's contest key, or the login screen when the user id is "1".
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.LF15PronoActivity;
import com.qualaza.pronosoftconcours.LF7PronoActivity;
import com.qualaza.pronosoftconcours.LoginActivity;
import com.qualaza.pronosoftconcours.PMUPronostiquerActivity;
import com.qualaza.pronosoftconcours.PSGamesPronostiquer;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.SCOPronostiquerActivity;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.SuperGame;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.DateHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GamesAdapter extends ArrayAdapter<String> {
	private final Context context;
	/**
	 * Parallel to concours_keys: entry i of each forms the map key for row i. list_key is also
	 * handed to the superclass, so its length sets the row count.
	 */
	private String[] list_key;
	private String[] concours_keys;

	/**
	 * Games keyed by contest key, a dash, then game key, e.g. contest "lf7" and game "42" give
	 * "lf7-42"; the constructor replaces this empty map with the caller's.
	 */
	private Map<String, SuperGame> dictionnaire_games = new HashMap<String, SuperGame>();
	// The load these rows come from; logging out clears GamesActive's date before the list reloads.
	private final Date dateLoad = GamesActive.getDateLoad();

	/**
	 * Last row inflated by getView; every call overwrites it, so getRowView returns whichever row
	 * was built most recently.
	 */
	View rowView;

	public GamesAdapter(Context context,
			Map<String, SuperGame> dico_games, String[] list_key, String[] concours_keys) {

		super(context, R.layout.element_left_menu, list_key);
		this.context = context;
		this.dictionnaire_games = dico_games;
		this.list_key = list_key;
		this.concours_keys = concours_keys;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is not reused: a fresh row is inflated on each call, so no colour, text or
		// enabled state from an earlier row carries over.
		rowView = inflater.inflate(R.layout.element_games_adapter, parent, false);
		// Both arrays must line up index by index for this key to match an entry in the map.
		final SuperGame game = this.dictionnaire_games.get(concours_keys[position]+"-"+list_key[position]);

		TextView title_label = (TextView) rowView.findViewById(R.id.title_label);
		TextView time_label = (TextView) rowView.findViewById(R.id.time_label);
		Button button = (Button) rowView.findViewById(R.id.button);

		title_label.setText((game.getTitle() + ""));


		// Seconds left now: the value stored at load time plus the (negative) milliseconds since
		// then divided by 1000. E.g. 3600 stored and a load 600 s ago gives 3600 + (-600000 /
		// 1000) = 3000.
		int remainingTime = game.getRemaining_time() + ((int) (dateLoad.getTime() - new Date().getTime()) / 1000);
		time_label.setText((DateHelper.getTimeRemaining(remainingTime) + ""));
		// Enabled by default because only the closed-without-prediction branch below disables it.
		button.setEnabled(true);

		// This tests the raw value, not remainingTime. Elapsed time can never move a game flagged 0
		// into the closed branch.
		if (game.getRemaining_time() == 0) {
			//	Если попадаем сюда то игра идет и кнопка должна быть всегда активной
			button.setEnabled(true);
			if (game.isHas_prono()) {
				button.setText("Modifier");
				button.setBackgroundColor(context.getResources().getColor(R.color.button_blue));
			} else {
				button.setText("Jouer");
				button.setBackgroundColor(context.getResources().getColor(R.color.button_green));
			}
			// A running game replaces the countdown text set above.
			time_label.setText("En cours");
			time_label.setTextColor(Color.BLACK);

		} else {
			// Deadline passed: with a prediction the button still works, to look at it. Without
			// one the button is grey and disabled and the time label turns red.
			if (remainingTime < 0) {
				//Если оставшееся время меньше 0, то все уже прошло
				if (game.isHas_prono()) {
					button.setText("Voir");
					button.setBackgroundColor(context.getResources().getColor(R.color.button_blue));
					time_label.setTextColor(Color.BLACK);
				} else {
					button.setText("Jouer");
					button.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
					time_label.setTextColor(context.getResources().getColor(R.color.font_red));
					button.setEnabled(false);
				}
			} else {
				//	Показываем что нужно делать в зависимости от статуса
				if (game.isHas_prono()) {
					button.setText("Modifier");
					button.setBackgroundColor(context.getResources().getColor(R.color.button_blue));
				} else {
					button.setText("Jouer");
					button.setBackgroundColor(context.getResources().getColor(R.color.button_green));
				}
				time_label.setTextColor(Color.BLACK);
			}
		}


		// The listener captures game and position. Each contest key pairs a prediction screen with
		// a login fallback that puts the contest key under "concoursKey".
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				Log.d("LOGINLOGIN","5555555");
				// When User.getUser_id() is "1", every branch opens LoginActivity instead;
				// otherwise the game key from list_key is passed as "key".
				if (game.getConcours_key().equals("pmu")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, PMUPronostiquerActivity.class);
						intent.putExtra("key", list_key[position]);
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "pmu");
					}
				} else if (game.getConcours_key().equals("lf7")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, LF7PronoActivity.class);
						intent.putExtra("key", list_key[position]);
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "lf7");
					}
				} else if (game.getConcours_key().equals("lf15")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, LF15PronoActivity.class);
						intent.putExtra("key", list_key[position]);
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "lf15");
					}
				} else if (game.getConcours_key().equals("scol1")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, SCOPronostiquerActivity.class);
						intent.putExtra("key", list_key[position]);
						intent.putExtra("concoursKey", "scol1");
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "scol1");
					}
				} else if (game.getConcours_key().equals("scocdm")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, SCOPronostiquerActivity.class);
						intent.putExtra("key", list_key[position]);
						intent.putExtra("concoursKey", "scocdm");
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "scocdm");
					}

				} else if (game.getConcours_key().equals("scoldc")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, SCOPronostiquerActivity.class);
						intent.putExtra("key", list_key[position]);
						intent.putExtra("concoursKey", "scoldc");

					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "scoldc");
					}
				} else if (game.getConcours_key().equals("scoeuro")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, SCOPronostiquerActivity.class);
						intent.putExtra("key", list_key[position]);
						intent.putExtra("concoursKey", "scoeuro");
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "scoeuro");
					}
				} else if (game.getConcours_key().equals("challenge")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, PSGamesPronostiquer.class);
						intent.putExtra("concoursKey", "challenge");
						intent.putExtra("date", game.getDate());
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "challenge");
					}
				} else if (game.getConcours_key().equals("parions")) {
					if(!User.getUser_id().equals("1")){
						intent = new Intent(context, PSGamesPronostiquer.class);
						intent.putExtra("concoursKey", "parions");
					}else{
						intent = new Intent(context, LoginActivity.class);
						intent.putExtra("concoursKey", "parions");
					}
				}
				context.startActivity(intent);
			}
		});


		return rowView;

	}

	/**
	 * Returns the row from the latest getView call, or null before the first one.
	 */
	public View getRowView() {
		return rowView;
	}

}
