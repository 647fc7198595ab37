package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import java.util.List;

/**
 * Shows a player's favourite PS games one per grid cell, by their image. The padding games the
 * player sheet adds have no image and stay blank.
 */
public class SportsAdapter extends BaseAdapter {

    private List<PsGame> psGames = null;
    LayoutInflater layoutInflater;
    Context context;

    public SportsAdapter(Context context, List<PsGame> psGames) {
        this.psGames = psGames;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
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
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_sports, null);
            holder = new ViewHolder();
            holder.gameImg = (ImageView) convertView.findViewById(R.id.imgBook1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.gameImg.setBackgroundDrawable(null);
        // The image's tag holds the row it was last bound to, so a late image is not applied to a
        // view recycled for another row.
        holder.gameImg.setTag(position);
        final String urlImg = psGames.get(position).getUrlImg();
        if (urlImg.equals("")) {
            return convertView;
        }
        // Images are fetched off the UI thread, then applied through runOnUiThread. This requires
        // `context` to be an Activity.
        Thread thread = new Thread() {
            public void run() {

                try {
                    final Drawable img = HandlePostHttp.getImg(urlImg, context);
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (holder.gameImg.getTag().equals(position))
                                holder.gameImg.setBackgroundDrawable(img);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        return convertView;
    }

    static class ViewHolder {
        ImageView gameImg;
    }

}
