/*
 * Fills a list with one row per contest game. Each row shows the sport icon, match number, teams,
 * and the first bet's pick and odds, plus a coloured panel that tells whether the game is still to
 * play or whether the pick matched the final score. getView inflates a row layout once, caches its
 * widgets in a ViewHolder stored as the view's tag, and then rebinds them for each position.
 * checkIfBetValid supplies the valid or invalid decision from the game's result strings.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Bet;
import com.qualaza.pronosoftconcours.objects.PSConcoursGames;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.List;

public class MatchsPSAdapter extends BaseAdapter
{
	Context context;
	LayoutInflater layoutInflater;
	private MatchsPSAdapter adapter ;
	private List<PSConcoursGames> psGames=null;
	private PronosPS psProno ;
	public MatchsPSAdapter(Context context, List<PSConcoursGames> psGames,PronosPS psProno) {
		layoutInflater = LayoutInflater.from(context);
		this.context=context;
		this.psGames=psGames ;
		this.psProno=psProno;
		adapter=this;

	}

	@Override
	public int getCount() {
		return psGames.size();
	}

	@Override
	public Object getItem(int position) {
		return psGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when no recycled view is passed in; otherwise the ViewHolder
		// kept in the tag saves the findViewById lookups.
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.element_matchs_ps, null);
			holder = new ViewHolder();

			holder.numMatchLabel = (TextView) convertView.findViewById(R.id.numMatchLabel);
			holder.titleMatch =(TextView) convertView.findViewById(R.id.titleMatch);
			holder.oddLabel=(TextView) convertView.findViewById(R.id.oddLabel);
			holder.pronoLabel=(TextView)convertView.findViewById(R.id.pronoLabel);
			holder.logoSport=(ImageView)convertView.findViewById(R.id.logoSport);
			holder.pronoLayout=(RelativeLayout) convertView.findViewById(R.id.relativeLayout3);
			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		PSConcoursGames game=psGames.get(position);
		// Only the first bet of the game is displayed, so a game with an empty bet list would
		// throw here.
		Bet bet=game.getBet().get(0);

		// A sport id matched by none of these branches leaves the image unchanged, so a recycled
		// row keeps the logo it showed before.
		if(game.getSportId().equals("foot"))
		{
			holder.logoSport.setImageResource(R.drawable.ballon_foot);
		}
		else if(game.getSportId().equals("rugby"))
		{
			holder.logoSport.setImageResource(R.drawable.ballon_rugby);
		}
		else if(game.getSportId().equals("tennis"))
		{
			holder.logoSport.setImageResource(R.drawable.balle_tennis);
		}
		else if(game.getSportId().equals("basket"))
		{
			holder.logoSport.setImageResource(R.drawable.ballon_basket);
		}
		else if(game.getSportId().equals("foot_us"))
		{
			holder.logoSport.setImageResource(R.drawable.ballon_foot_us);
		}
		else if(game.getSportId().equals("hockey"))
		{
			holder.logoSport.setImageResource(R.drawable.balle_hockey);
		}
		else if(game.getSportId().equals("hand"))
		{
			holder.logoSport.setImageResource(R.drawable.ballon_hand);
		}
		else if(game.getSportId().equals("volley"))
		{
			holder.logoSport.setImageResource(R.drawable.ballon_volley);
		}

		holder.numMatchLabel.setText(""+bet.getNumMatch());
		holder.oddLabel.setText(""+StringHelper.addVirgule(bet.getPronoOdds()));
		holder.pronoLabel.setText(""+bet.getProno());
		holder.titleMatch.setText(game.getTeamHome()+" - "+game.getTeamAway());
		// A non-empty param is a signed handicap shown beside one team: "2" gives "Home[+2] -
		// Away", while "-3" gives "Home - Away[+3]". A non-numeric value makes parseInt throw.
		if(!"".equals(bet.getParam()))
		{
			if(Integer.parseInt(bet.getParam())>0)
			{
				holder.titleMatch.setText(game.getTeamHome()+"[+"+bet.getParam()+"]"+" - "+game.getTeamAway());
			}
			else
			{
				holder.titleMatch.setText(game.getTeamHome()+" - "+game.getTeamAway()+"[+"+Integer.parseInt(bet.getParam())*(-1)+"]");

			}
		}
		// A home result of "-1" selects the not-yet-played colour. Any other value must parse as
		// an integer, because checkIfBetValid calls parseInt on both results.
		if(game.getResultHome().equals("-1"))//si le match n'a pas commencé
		{
			holder.pronoLayout.setBackgroundColor(Color.parseColor("#3e768e"));
		}
		else //si le match est fini
		{

			if(checkIfBetValid(game))//si le pari est valide
			{
				holder.pronoLayout.setBackgroundColor(Color.parseColor("#709031"));
			}
			else //s'il n'est pas valide
			{
				holder.pronoLayout.setBackgroundColor(Color.parseColor("#9e300a"));
			}
		}
		return convertView;
	}

	/**
	 * Compares the first bet's pick with the final score. "1" is valid when home scores more, "n"
	 * or "N" on a draw, and "2" when away scores more; for example, pick "1" with a 2-1 score is
	 * valid. Any other pick is invalid, except that a -9/-9 result makes every pick valid. Both
	 * results must be integer strings, or parseInt throws.
	 */
	public Boolean checkIfBetValid(PSConcoursGames game)
	{
		Boolean isValid=false;
		int scoreHome=Integer.parseInt(game.getResultHome());
		int scoreAway=Integer.parseInt(game.getResultAway());
		Bet bet=game.getBet().get(0);
		if(bet.getProno().equals("1"))
		{
			if(scoreHome>scoreAway)
			{
				isValid=true;
			}
		}
		else if(bet.getProno().toLowerCase().equals("n"))
		{
			if(scoreHome==scoreAway)
			{
				isValid=true;
			}
		}
		else if(bet.getProno().equals("2"))
		{
			if(scoreHome<scoreAway)
			{
				isValid=true;
			}
		}
		if(scoreHome==-9 && scoreAway==-9)
		{
			isValid=true;
		}


		return isValid;
	}
	/**
	 * Holds the row's widgets so getView can rebind a recycled row without looking them up again.
	 */
	static class ViewHolder
	{
		TextView numMatchLabel;
		TextView titleMatch;
		TextView oddLabel;
		TextView pronoLabel;
		ImageView logoSport;
		RelativeLayout pronoLayout;
	}
}
