/*
 * Feeds a list of prize entries, one row per Gains item, showing its date formatted by DateHelper,
 * its contest name and its price followed by " €". getView reuses row views through a ViewHolder
 * kept in each view's tag, so each bind only sets the three texts.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Gains;
import com.qualaza.pronosoftconcours.util.DateHelper;

import java.util.List;

public class GainsAdapter extends BaseAdapter {

       /**
        * Rows follow this list's order. It is held as given, so a null list makes getCount throw.
        */
       private List<Gains> listGains = null;
       LayoutInflater layoutInflater;
       Context context;

       public GainsAdapter(Context context, List<Gains> listGains) {
           this.listGains = listGains;
           this.layoutInflater = LayoutInflater.from(context);
           this.context = context;
       }

       @Override
       public int getCount() {
           return listGains.size();
       }

       @Override
       public Object getItem(int i) {
           return listGains.get(i);
       }

       @Override
       public long getItemId(int i) {
           // Ids are row positions, so they do not follow an entry if the list is reordered.
           return i;
       }

       @Override
       public View getView(int position, View convertView, ViewGroup viewGroup) {
           ViewHolder holder;
           if (convertView == null) {

               convertView = layoutInflater.inflate(R.layout.element_gains, null);

               // Creates a ViewHolder and store references to the three children views
               holder = new ViewHolder();
               holder.dateLabel = (TextView) convertView.findViewById(R.id.dateLabel);
               holder.nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
               holder.priceLabel = (TextView) convertView.findViewById(R.id.priceLabel);


               convertView.setTag(holder);
           } else {
               // Get the ViewHolder back to get fast access to the TextViews.
               holder = (ViewHolder) convertView.getTag();
           }
           //On attribue au fur est à mesure la date, le nom et le prix

           holder.dateLabel.setText(DateHelper.getDateFormat(listGains.get(position).getDate()));
           holder.nameLabel.setText(listGains.get(position).getConcours());
           // The price is concatenated as returned, with no number formatting, so a price of 12
           // reads "12 €".
           holder.priceLabel.setText(listGains.get(position).getPrice() + " €");


           return convertView;
       }

       static class ViewHolder {
           TextView dateLabel;
           TextView nameLabel;
           TextView priceLabel;
       }
   }
