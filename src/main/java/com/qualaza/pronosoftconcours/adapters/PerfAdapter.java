/*
 * Shows a list of name and value performance lines, one per Perfs entry, with each value passed
 * through StringHelper.replaceVirgule before display. Rows are inflated once and then rebound
 * through a cached ViewHolder kept in the view's tag.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Perfs;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.List;

public class PerfAdapter extends BaseAdapter {
    Context context;
    LayoutInflater layoutInflater;
    private List<Perfs> listPerfs = null;

    public PerfAdapter(Context context,List<Perfs> listPerfs) {
    this.listPerfs=listPerfs;

        layoutInflater = LayoutInflater.from(context);
        this.context=context;
    }


    @Override
    public int getCount() {
        return listPerfs.size();
    }

    @Override
    public Object getItem(int position) {
        return listPerfs.get(position);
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
        // Odd rows get white and row 0 gets the button_green colour. Other even rows are not set
        // here, so they keep the layout's background or, when recycled, the colour of the row that
        // used the view before.
        if( position%2==1)// on met la couleur de fond
        {
            convertView.setBackgroundColor(Color.WHITE);
        }
        if(position==0)// on met la couleur de fond
        {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.button_green));
        }
        // The best-winnings key only writes a debug log entry; it does not change how the row is
        // shown.
        if(listPerfs.get(position).getKey()!=null && listPerfs.get(position).getKey().equals("best-winnings"))
        {
            Log.d("PLUS GROS","GAIN");
        }
        holder.nameLabel.setText(listPerfs.get(position).getName());
        holder.valueLabel.setText(StringHelper.replaceVirgule(listPerfs.get(position).getValue()));
        return convertView;
    }

    /**
     * Caches the two labels so a recycled row is rebound without new lookups.
     */
    static class ViewHolder
    {
        TextView nameLabel;
        TextView valueLabel;

    }
}
