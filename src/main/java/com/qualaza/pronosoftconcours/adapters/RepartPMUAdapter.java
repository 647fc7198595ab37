/*
 * Binds RepartPMU horses to element_repart_pmu rows through a recycled ViewHolder. The background
 * of each row is chosen from the race state and the row's position, and the bar is sized from the
 * horse's share. Every field of the row is set on every bind, so a recycled view carries nothing
 * over from its previous horse.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.RepartPMU;

import java.util.List;

/**
 * One horse per row: number, name, points, and the share of players who picked it as a bar as long
 * as its percentage of 60% of the screen width. Once the race is finished, the horses of the
 * arrival are shown in green.
 */
public class RepartPMUAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    private List<RepartPMU> listReparts = null;
    /**
     * The width the bars scale against: a share of 100 gives a bar 60% as wide.
     */
    private int screenWidth;

    public RepartPMUAdapter(Context context, List<RepartPMU> listReparts, int screenWidth) {
        this.listReparts = listReparts;
        this.screenWidth = screenWidth;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return listReparts.size();
    }

    @Override
    public Object getItem(int position) {
        return listReparts.get(position);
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
            convertView = layoutInflater.inflate(R.layout.element_repart_pmu, null);
            holder = new ViewHolder();
            holder.numberLabel = (TextView) convertView.findViewById(R.id.numberLabel);
            holder.nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
            holder.valueLabel = (TextView) convertView.findViewById(R.id.valueLabel);
            holder.repartBar = convertView.findViewById(R.id.repartBar);
            holder.repartLabel = (TextView) convertView.findViewById(R.id.repartLabel);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        RepartPMU repart = listReparts.get(position);

        // Arrival green takes priority over the alternating colours. Boolean.TRUE.equals lets a
        // null inArrival count as false instead of throwing.
        if (repart.getIsFinish() && Boolean.TRUE.equals(repart.getInArrival()))
        {
            convertView.setBackgroundColor(Color.parseColor("#c3e497"));
        }
        else if (position%2 == 0)
        {
            convertView.setBackgroundColor(Color.WHITE);
        }
        else
        {
            convertView.setBackgroundColor(Color.parseColor("#efefef"));
        }
        // Concatenating with "" makes sure setText receives a String whatever getNumber returns.
        holder.numberLabel.setText("" + repart.getNumber());
        holder.nameLabel.setText(repart.getName());
        holder.valueLabel.setText(repart.getNbPoints() + " pts");
        // Width is screenWidth × 0.6 × share / 100, truncated. With 1080 and 25.5, 1080 × 0.6 =
        // 648, and 648 × 25.5 / 100 = 165.24, so the bar is 165 px. The params object is changed
        // and set back so the view lays out again.
        ViewGroup.LayoutParams params = holder.repartBar.getLayoutParams();
        params.width = (int) (screenWidth * 0.6f * repart.getRepart() / 100);
        holder.repartBar.setLayoutParams(params);
        // The label rounds the share on its own, so 25.5 shows as "26 %" while the bar keeps the
        // fraction.
        holder.repartLabel.setText(Math.round(repart.getRepart()) + " %");
        return convertView;
    }

    /**
     * Caches the five row views and is stored as the row view's tag.
     */
    static class ViewHolder
    {
        TextView numberLabel;
        TextView nameLabel;
        TextView valueLabel;
        View repartBar;
        TextView repartLabel;
    }
}
