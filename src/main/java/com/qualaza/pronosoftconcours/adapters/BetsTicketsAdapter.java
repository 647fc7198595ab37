/*
 * Shows one row per selected ticket: match number, bet type, teams with any handicap, sport name,
 * prediction and odd. Rows are recycled through a view holder.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Ticket;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class BetsTicketsAdapter extends BaseAdapter {
	 public BetsTicketsAdapter(Context context,List<Ticket> pronos) {
	  layoutInflater = LayoutInflater.from(context);
	  
	  this.context = context; this.pronos=pronos; adapter=this;
	  
	 }
	 LayoutInflater layoutInflater;
	 Context context;
	 private BetsTicketsAdapter adapter;
	 private List<Ticket> pronos = new ArrayList<Ticket>();
	
	
	 
	 public List<Ticket> getPronos() {
		return pronos;
	}
	public void setPronos(List<Ticket> pronos) {
		this.pronos = pronos;
	}
	
	@Override
	public int getCount() {
		
		// One row per ticket, so positions index directly into pronos.
		return pronos.size();
	}

	@Override
	public Object getItem(int position) {
	  
	  return pronos.get(position);
	}

	
	@Override
	public long getItemId(int position) {
	  return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		if (convertView == null) {
			
			convertView = layoutInflater.inflate(R.layout.element_bet_ticket, null);
			holder = new ViewHolder();
			
			holder.numMatchLabel = (TextView) convertView.findViewById(R.id.numMatchLabel);
			holder.typeBetLabel = (TextView) convertView.findViewById(R.id.typeBetLabel);
			holder.teamsLabel= (TextView) convertView.findViewById(R.id.teamsMatchLabel);
			holder.sportLabel = (TextView) convertView.findViewById(R.id.sportLabel);
			holder.pronoLabel = (TextView) convertView.findViewById(R.id.betLabel);
			holder.oddLabel = (TextView) convertView.findViewById(R.id.oddLabel);
			holder.deleteImage = (ImageView) convertView.findViewById(R.id.deleteButton);
			convertView.setTag(holder);
		
		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.numMatchLabel.setText(""+pronos.get(position).getNumMatch());
		holder.typeBetLabel.setText(pronos.get(position).getTypeBet());
		// The handicap param is a string parsed as an integer. Its sign decides which team carries
		// it.
		if (Integer.parseInt(pronos.get(position).getParam())>0) {
			// A positive handicap follows the home team: param "1" shows "Home[+1] - Away".
			holder.teamsLabel.setText(pronos.get(position).getTeamHome()+"["+"+"+pronos.get(position).getParam()+"]"+" - "+pronos.get(position).getTeamAway());			
		}
		
		else if (Integer.parseInt(pronos.get(position).getParam())<0) holder.teamsLabel.setText(pronos.get(position).getTeamHome()+" - "+pronos.get(position).getTeamAway()+"["+"+"+((Integer.parseInt(pronos.get(position).getParam()))*-1)+"]");
		else holder.teamsLabel.setText(pronos.get(position).getTeamHome()+" - "+pronos.get(position).getTeamAway());
		
		// The sport key is turned into a display name by StringHelper.
		holder.sportLabel.setText("("+StringHelper.getSport(pronos.get(position).getSportKey())+")");
		// The draw prediction "n" is shown in upper case. Other predictions are shown as stored.
		if (pronos.get(position).getProno().equals("n")) holder.pronoLabel.setText("N");
		else holder.pronoLabel.setText(pronos.get(position).getProno());
		// The odd string is passed through StringHelper.addVirgule before it is wrapped in
		// parentheses.
		holder.oddLabel.setText("("+StringHelper.addVirgule(pronos.get(position).getOdd())+")");
		
		return convertView;
		
	}
	
	
	
  
	static class ViewHolder
	{
		TextView numMatchLabel;
		TextView typeBetLabel;
		TextView oddLabel;
		TextView teamsLabel;
		TextView sportLabel;
		TextView pronoLabel;
		ImageView deleteImage;
		
	}
	
}
