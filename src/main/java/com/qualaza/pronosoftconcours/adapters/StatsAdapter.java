/*
 * Binds a list of UserStats to list rows, one row per entry, in list order. Each row shows the
 * avatar, the username and the three stat strings, on a background that alternates between white
 * and light grey. getView inflates a row only when no recycled view is given; otherwise it reuses
 * that view and the child lookups stored in its tag.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.UserStats;

import java.util.List;

/**
 * One UserStats per row: avatar, username and the three values under the screen's three column
 * titles. The row has no clickable child, so the screen's item click opens the player.
 */
public class StatsAdapter extends BaseAdapter {

    private List<UserStats> listStats = null;
    LayoutInflater layoutInflater;
    Context context;

    public StatsAdapter(Context context, List<UserStats> listStats, String concoursKey) {
        this.listStats = listStats;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return listStats.size();
    }

    @Override
    public Object getItem(int i) {
        return listStats.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row's position, so ids change when the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled row keeps its ViewHolder in the tag, so findViewById runs only once per
        // inflated row.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.element_stats, null);

            holder = new ViewHolder();
            holder.avatar_view = (ImageView) convertView.findViewById(R.id.avatar_view);
            holder.username_label = (TextView) convertView.findViewById(R.id.username_label);
            holder.stat1 = (TextView) convertView.findViewById(R.id.stat1);
            holder.stat2 = (TextView) convertView.findViewById(R.id.stat2);
            holder.stat3 = (TextView) convertView.findViewById(R.id.stat3);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set a colour because a recycled row keeps its old background: position 0
        // is white, position 1 is "#efefef", position 2 is white again.
        if (position%2 == 0) {
            convertView.setBackgroundColor(Color.WHITE);
        }
        else {
            convertView.setBackgroundColor(Color.parseColor("#efefef"));
        }

        UserStats userStats = listStats.get(position);
        // Every field is set on each bind so a recycled row shows none of the previous user's
        // data.
        holder.avatar_view.setBackgroundDrawable(userStats.getAvatar());
        holder.username_label.setText(userStats.getUsername());
        holder.stat1.setText(userStats.getStat1());
        holder.stat2.setText(userStats.getStat2());
        holder.stat3.setText(userStats.getStat3());

        return convertView;
    }

    static class ViewHolder {
        ImageView avatar_view;
        TextView username_label;
        TextView stat1;
        TextView stat2;
        TextView stat3;
    }
}
