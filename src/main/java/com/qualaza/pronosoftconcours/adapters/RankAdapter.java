/*
 * Binds a list of Perfs to recycled element_perfs rows. getView reuses an inflated view through
 * the ViewHolder kept in its tag and fills the two labels from the item at that position. The
 * constructor keeps the list reference it is given, so later changes to that list appear on the
 * next bind.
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
import com.qualaza.pronosoftconcours.objects.Perfs;

import java.util.List;

/**
 * One row per month: the month's name and the player's rank that month, such as "3ème", on rows
 * of alternating colour.
 */
public class RankAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    private List<Perfs> listRanks = null;

    public RankAdapter(Context context, List<Perfs> listRanks) {
        this.listRanks = listRanks;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return listRanks.size();
    }

    @Override
    public Object getItem(int position) {
        return listRanks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated only when none is recycled, and its holder is stored as the tag so
        // later binds skip the findViewById lookups.
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.element_perfs, null);
            holder = new ViewHolder();
            holder.nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
            holder.valueLabel = (TextView) convertView.findViewById(R.id.valueLabel);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The colour is set on every bind, not only when the view is inflated, because a recycled
        // view keeps the colour of the row it last showed. For example, position 3 gets #efefef
        // even if its view last showed position 2 in white.
        if (position%2 == 0)
        {
            convertView.setBackgroundColor(Color.WHITE);
        }
        else
        {
            convertView.setBackgroundColor(Color.parseColor("#efefef"));
        }
        // Both labels are overwritten on each bind, so no text from a recycled row is left behind.
        holder.nameLabel.setText(listRanks.get(position).getName());
        holder.valueLabel.setText(listRanks.get(position).getValue());
        return convertView;
    }

    /**
     * Caches the row's two labels and lives as the row view's tag.
     */
    static class ViewHolder
    {
        TextView nameLabel;
        TextView valueLabel;
    }
}
