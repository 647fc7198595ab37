package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.List;

/**
 * The sport filter of the PS games: one cell per sport key with its ball and name, selected when
 * the key is in gamesPrefList. That list is read on every bind, since the screen fills and toggles
 * it after the adapter is set. The cell has no clickable child, so the screen's item click
 * toggles the sport.
 */
public class SortPSAdapter extends BaseAdapter {

    private List<String> sortKeys = null;
    private List<String> gamesPrefList = null;
    LayoutInflater layoutInflater;
    Context context;

    public SortPSAdapter(Context context, List<String> sortKeys, List<String> gamesPrefList) {
        this.sortKeys = sortKeys;
        this.gamesPrefList = gamesPrefList;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return sortKeys.size();
    }

    @Override
    public Object getItem(int position) {
        return sortKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_sort_ps, null);
            holder = new ViewHolder();
            holder.logoSport = (ImageView) convertView.findViewById(R.id.logoSport);
            holder.sportLabel = (TextView) convertView.findViewById(R.id.sportLabel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String key = sortKeys.get(position);
        holder.sportLabel.setText(StringHelper.getSport(key));

        if (key.equals("foot")) {
            holder.logoSport.setImageResource(R.drawable.ballon_foot);
        } else if (key.equals("rugby")) {
            holder.logoSport.setImageResource(R.drawable.ballon_rugby);
        } else if (key.equals("tennis")) {
            holder.logoSport.setImageResource(R.drawable.balle_tennis);
        } else if (key.equals("basket")) {
            holder.logoSport.setImageResource(R.drawable.ballon_basket);
        } else if (key.equals("foot_us")) {
            holder.logoSport.setImageResource(R.drawable.ballon_foot_us);
        } else if (key.equals("hockey")) {
            holder.logoSport.setImageResource(R.drawable.balle_hockey);
        } else if (key.equals("hand")) {
            holder.logoSport.setImageResource(R.drawable.ballon_hand);
        } else if (key.equals("volley")) {
            holder.logoSport.setImageResource(R.drawable.ballon_volley);
        }

        // The same two backgrounds as the screen's bet-type filters.
        if (gamesPrefList.contains(key)) {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sport_select));
        } else {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sport));
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView logoSport;
        TextView sportLabel;
    }
}
