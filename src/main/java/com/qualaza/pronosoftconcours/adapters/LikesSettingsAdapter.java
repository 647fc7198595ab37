/*
 * Shows like toggles two per row and saves the whole settings set each time one is toggled.
 * getView maps row n to likes 2n and 2n+1 and tags each button with its index in likes. The shared
 * buttonClick listener reads that tag, flips the button's look and the like's isChecked flag, then
 * starts a thread that sends books, games, likes and sports to HandlePostHttp.changeSettings. Only
 * likes is read for display; the other three lists are held only to be sent with it.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.LikeQualaza;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.Sport;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import java.util.List;

public class LikesSettingsAdapter extends BaseAdapter {

    private List<Book> listBooks = null;
    private List<PsGame> psGames = null;
    private List<LikeQualaza> likes = null;
    private List<Sport> sports = null;

    LayoutInflater layoutInflater;
    Context context;

    /**
     * Kept in the row view's tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        Button button1, button2;
    }


    public LikesSettingsAdapter(Context context,
                                List<Book> listBooks, List<PsGame> psGames, List<LikeQualaza> likes, List<Sport> sports) {
        this.listBooks = listBooks;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.psGames = psGames;
        this.likes = likes;
        this.sports = sports;
    }


    /**
     * E.g. 5 likes give (5+1)/2 = 3 rows, the last holding only its first button; 0 likes give 0
     * rows.
     */
    @Override
    public int getCount() {
        //Дополняем всегда до количества на двойку
        return (likes.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        return likes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_settings_likes,
                    null);
            holder = new ViewHolder();


            holder.button1 = (Button) convertView.findViewById(R.id.button1);
            holder.button2 = (Button) convertView.findViewById(R.id.button2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Tags carry the index into likes, not the row number, so the shared listener can find its
        // item; row 2 tags its buttons 4 and 5.
        holder.button1.setTag(position * 2 + 0);
        holder.button1.setOnClickListener(buttonClick);
        holder.button1.setText(likes.get(position * 2 + 0).getName());


        holder.button2.setTag(position * 2 + 1);
        holder.button2.setOnClickListener(buttonClick);

        // On a last row with an odd count, index 2n+1 is past the end, so the second button's text
        // is not set and the button is hidden further down.
        if (position * 2 + 1 < likes.size()) {
            holder.button2.setText(likes.get(position * 2 + 1).getName());
        }

        // The look is set from isChecked on every bind, because a recycled row may still show
        // another like's selection.
        if (likes.get(position * 2 + 0).getIsChecked()) {
            holder.button1.setSelected(true);
            holder.button1.setBackgroundColor(Color.parseColor("#315c6e"));
            holder.button1.setTextColor(Color.WHITE);
        } else {
            holder.button1.setSelected(false);
            holder.button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_border));
            holder.button1.setTextColor(Color.BLACK);
        }


        if (position * 2 + 1 < likes.size()) {
            holder.button2.setVisibility(View.VISIBLE);
            if (likes.get(position * 2 + 1).getIsChecked()) {
                holder.button2.setSelected(true);
                holder.button2.setBackgroundColor(Color.parseColor("#315c6e"));
                holder.button2.setTextColor(Color.WHITE);
            } else {
                holder.button2.setSelected(false);
                holder.button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_border));
                holder.button2.setTextColor(Color.BLACK);
            }
        } else {
            holder.button2.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * One listener for all buttons; it relies on the index tag set in getView.
     */
    public View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int pos = Integer.parseInt(v.getTag().toString());
            // The view is flipped from its own selected state and the data from isChecked. They
            // agree because getView sets the selection from isChecked.
            if (v.isSelected()) {
                v.setSelected(false);
                v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_border));
                ((Button) v).setTextColor(Color.BLACK);
            } else {
                v.setSelected(true);
                v.setBackgroundColor(Color.parseColor("#315c6e"));
                ((Button) v).setTextColor(Color.WHITE);
            }
            if (likes.get(pos).getIsChecked()) {
                likes.get(pos).setIsChecked(false);

            } else {
                likes.get(pos).setIsChecked(true);
            }


            // Sent off the UI thread with every list as it now stands. A failure only prints the
            // stack trace, and the toggle is not undone.
            Thread handleSettings = new Thread() {

                public void run() {

                    try {
                        HandlePostHttp.changeSettings(listBooks, psGames, likes, sports);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            handleSettings.start();


        }
    };
}
