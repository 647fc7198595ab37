/*
 * Shows the sports as toggle buttons, two per row, for a settings list. Each button's tag holds
 * its index in sports, and buttonClick reads that index back to flip both the button's look and
 * the sport's checked flag. After each click, a background thread sends all four lists through
 * HandlePostHttp.changeSettings. The Sport objects are changed in place, so a later getView draws
 * each button from the updated flag. Checked sports get a dark fill with white text, and unchecked
 * ones get the border drawable with black text.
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

public class SportsSettingsAdapter extends BaseAdapter {

    /**
     * The books, games and likes are never shown here; they are kept only so each change can send
     * the whole settings set at once.
     */
    private List<Book> listBooks = null;
    private List<PsGame> psGames = null;
    private List<LikeQualaza> likes = null;
    private List<Sport> sports = null;
    LayoutInflater layoutInflater;
    Context context;

    public SportsSettingsAdapter(Context context, List<Book> listBooks, List<PsGame> psGames, List<LikeQualaza> likes, List<Sport> sports) {
        this.listBooks = listBooks;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.psGames = psGames;
        this.likes = likes;
        this.sports = sports;
    }

    // Each row shows two sports
    @Override
    public int getCount() {
        // Adding one before halving rounds up: 5 sports give 3 rows, with only button1 on the last
        // row; 0 sports give 0 rows.
        return (sports.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        return sports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new row is inflated only when there is no recycled view; otherwise the holder saved in
        // the view's tag is reused, so every field below must be set again for the new position.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_settings_likes, null);
            holder = new ViewHolder();
            holder.button1 = (Button) convertView.findViewById(R.id.button1);
            holder.button2 = (Button) convertView.findViewById(R.id.button2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row 2 tags its buttons with 4 and 5, the indexes buttonClick uses to find the sport.
        holder.button1.setTag(position * 2 + 0);
        holder.button1.setOnClickListener(buttonClick);
        holder.button1.setText(sports.get(position * 2 + 0).getName());

        holder.button2.setTag(position * 2 + 1);
        holder.button2.setOnClickListener(buttonClick);
        // On the last row of an odd count there is no second sport, so button2 keeps whatever text
        // it had, but it is hidden further down.
        if (position * 2 + 1 < sports.size()) {
            holder.button2.setText(sports.get(position * 2 + 1).getName());
        }

        // The look comes from the model flag, not from the view, because a recycled view may still
        // show another row's state.
        if (sports.get(position * 2 + 0).getIsChecked()) {
            holder.button1.setSelected(true);
            holder.button1.setBackgroundColor(Color.parseColor("#315c6e"));
            holder.button1.setTextColor(Color.WHITE);
        } else {
            holder.button1.setSelected(false);
            holder.button1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_border));
            holder.button1.setTextColor(Color.BLACK);
        }

        if (position * 2 + 1 < sports.size()) {
            holder.button2.setVisibility(View.VISIBLE);
            if (sports.get(position * 2 + 1).getIsChecked()) {
                holder.button2.setSelected(true);
                holder.button2.setBackgroundColor(Color.parseColor("#315c6e"));
                holder.button2.setTextColor(Color.WHITE);
            } else {
                holder.button2.setSelected(false);
                holder.button2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_border));
                holder.button2.setTextColor(Color.BLACK);
            }
        } else {
            // GONE hides both the missing sport and any text left from an earlier row.
            holder.button2.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        Button button1, button2;
    }

    public View.OnClickListener buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag holds an Integer, so its text form parses back to the sports index.
            int index = Integer.parseInt(v.getTag().toString());
            // The visual toggle reads the view's selected state, while the model toggle below
            // reads isChecked; the two agree because getView sets selected from isChecked.
            if (v.isSelected()) {
                v.setSelected(false);
                v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.setting_border));
                ((Button) v).setTextColor(Color.BLACK);
            } else {
                v.setSelected(true);
                v.setBackgroundColor(Color.parseColor("#315c6e"));
                ((Button) v).setTextColor(Color.WHITE);
            }
            if (sports.get(index).getIsChecked()) {
                sports.get(index).setIsChecked(false);
            } else {
                sports.get(index).setIsChecked(true);
            }
            // The request runs off the UI thread, and each click starts a new thread. If it fails,
            // the error is only printed and the local flag stays flipped.
            Thread th = new Thread() {
                public void run() {
                    try {
                        HandlePostHttp.changeSettings(listBooks, psGames, likes, sports);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            th.start();
        }
    };
}
