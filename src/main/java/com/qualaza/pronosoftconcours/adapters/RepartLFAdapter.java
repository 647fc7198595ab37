package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.RepartLF;

import java.util.List;

/**
 * One match per row with the players' split between 1, N and 2: a bar as long as its percentage
 * of 60% of the screen width, and the percentage. The bar of the match's result is green, the
 * others blue. Parions Sport and Challenge matches also show their number and prediction count.
 */
public class RepartLFAdapter extends BaseAdapter
{
	Context context;
	LayoutInflater layoutInflater;
	private List<RepartLF> reparts=null;
	private int screenWidth;
	private String concoursKey;
	public RepartLFAdapter(Context context, List<RepartLF> reparts, int screenWidth, String concoursKey) {
		layoutInflater = LayoutInflater.from(context);
		this.context=context;
		this.reparts=reparts;
		this.screenWidth=screenWidth;
		this.concoursKey=concoursKey;
	}

	@Override
	public int getCount() {
		return reparts.size();
	}

	@Override
	public Object getItem(int position) {
		return reparts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.element_repart_lf, null);
			holder = new ViewHolder();

			holder.numMatchLabel = (TextView) convertView.findViewById(R.id.numMatchLabel);
			holder.titleMatch = (TextView) convertView.findViewById(R.id.titleMatch);
			holder.nbrPronosLabel = (TextView) convertView.findViewById(R.id.nbrPronosLabel);
			holder.bars = new View[]{convertView.findViewById(R.id.repart1Bar), convertView.findViewById(R.id.repartNBar), convertView.findViewById(R.id.repart2Bar)};
			holder.labels = new TextView[]{(TextView) convertView.findViewById(R.id.repart1Label), (TextView) convertView.findViewById(R.id.repartNLabel), (TextView) convertView.findViewById(R.id.repart2Label)};
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		RepartLF repart=reparts.get(position);

		holder.titleMatch.setText(repart.getTeamHome()+" - "+repart.getTeamAway());
		// Only Parions Sport and Challenge matches carry their own number and count; the grids of
		// the other contests are numbered in order.
		if(concoursKey.equals("parions") || concoursKey.equals("challenge"))
		{
			holder.numMatchLabel.setText(repart.getNumMatch());
			holder.nbrPronosLabel.setText(repart.getNbrPronos()+" pronos");
			holder.nbrPronosLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.numMatchLabel.setText(""+(position+1));
			holder.nbrPronosLabel.setVisibility(View.GONE);
		}

		float[] values={repart.getRepart1(), repart.getRepart2(), repart.getRepart3()};
		String[] results={"1", "n", "2"};
		for(int i=0; i<3; i++)
		{
			ViewGroup.LayoutParams params=holder.bars[i].getLayoutParams();
			params.width=(int)(screenWidth*0.6f*values[i]/100);
			holder.bars[i].setLayoutParams(params);
			if(results[i].equalsIgnoreCase(repart.getResultMatch()))
			{
				holder.bars[i].setBackgroundColor(context.getResources().getColor(R.color.button_green));
			}
			else
			{
				holder.bars[i].setBackgroundColor(context.getResources().getColor(R.color.button_blue));
			}
			holder.labels[i].setText(results[i].toUpperCase()+" : "+Math.round(values[i])+" %");
		}

		return convertView;
	}

	static class ViewHolder
	{
		TextView numMatchLabel;
		TextView titleMatch;
		TextView nbrPronosLabel;
		View[] bars;
		TextView[] labels;
	}
}
