/*
 * Lists prize lots in one of two layouts chosen by isLotsRule. The rules layout shows the title
 * with the value in euros, the start-to-end period and a description. The short layout shows the
 * date and the contest's short name. Rows reuse views through ViewHolder and open the lot's URL in
 * a browser when tapped, if it has one. Each row loads its image on a background thread that posts
 * the result back through the Activity that the context must be.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Lots;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.List;

public class LotsAdapter extends BaseAdapter {

    private List<Lots> listLots = null;
    LayoutInflater	layoutInflater;
    Context context;
    /**
     * Set once at construction, so every row of one adapter uses the same layout mode.
     */
    Boolean isLotsRule;

    static class ViewHolder {
        TextView titleLabel, detailLabel,descLabel;
        ImageView lotImg;
    }

    public LotsAdapter(Context context,
                             List<Lots> listLots, Boolean isLotsRule) {
        this.listLots = listLots;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.isLotsRule = isLotsRule;
    }


    @Override
    public int getCount() {
        return listLots.size();
    }

    @Override
    public Object getItem(int position) {
        return listLots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_lots,
                    null);
            holder = new ViewHolder();


            holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLot);
            holder.detailLabel = (TextView) convertView.findViewById(R.id.detailLot);
            holder.lotImg = (ImageView) convertView.findViewById(R.id.imageLot);
            holder.descLabel = (TextView) convertView.findViewById(R.id.descLabel);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(isLotsRule){
            holder.descLabel.setVisibility(View.VISIBLE);
            holder.titleLabel.setTextColor(Color.BLACK);
            holder.titleLabel.setTextSize(15);
            // E.g. a lot titled "Ballon" with price 30 reads "Ballon - valeur 30€".
            holder.titleLabel.setText(listLots.get(position).getTitle()+" - valeur "+listLots.get(position).getPrice()+"€");
            holder.detailLabel.setText("Période du : "+ DateHelper.getDateFormat(listLots.get(position).getDateStart())+" au "+DateHelper.getDateFormat(listLots.get(position).getDateEnd()));
            holder.detailLabel.setTextSize(13);
            holder.descLabel.setText(listLots.get(position).getDesc());
        }else{
            holder.descLabel.setVisibility(View.GONE);
            holder.detailLabel.setText(DateHelper.getDateWithPoint(listLots.get(position).getDate())+" - "+StringHelper.getConcoursShort(listLots.get(position).getConcours()));
            holder.titleLabel.setText(listLots.get(position).getTitle());
        }
        // A new listener is set on each bind so a recycled view opens the lot of its current
        // position; a lot with no URL ignores the tap.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listLots.get(position).getUrlLot()!=null){
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(listLots.get(position).getUrlLot()));
                    context.startActivity(browserIntent);
                }
            }
        });

        // Final copy so the background thread and the UI runnable can reach this row's views.
        final ViewHolder holder1 = holder;
        // One thread is started per bind to fetch the image, so scrolling back to a row fetches it
        // again. The image's tag holds the row it was last bound to, so a late image is not applied
        // to a view recycled for another row.
        holder.lotImg.setTag(position);
        Thread getImgTh   = new Thread() {

            public void run() {

                try{
                    // The fetch runs off the UI thread, and the cast below needs context to be an
                    // Activity. A failure only prints the stack trace and leaves the image as it
                    // was.
                    final Drawable img = HandlePostHttp.getImg(listLots.get(position).getUrlImg(),context);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The tag is the boxed Integer set above, so equals compares row
                            // numbers; a view rebound to row 7 ignores the late image for row 3.
                            if (holder1.lotImg.getTag().equals(position)) {
                                holder1.lotImg.setBackgroundDrawable(img);
                            }
                        }
                    });

                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        getImgTh.start();


        return convertView;
    }

}
