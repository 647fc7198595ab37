/*
 * Shows PsGame items two per row as image and checkbox pairs, with row n holding items 2n and
 * 2n+1. Tapping a checkbox flips that item's checked flag and sends all four lists (books, games,
 * likes, sports) to the server on a background thread. Each bind starts a thread that downloads
 * the row's images and applies them on the UI thread.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.objects.LikeQualaza;
import com.qualaza.pronosoftconcours.objects.PsGame;
import com.qualaza.pronosoftconcours.objects.Sport;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import java.util.List;

public class PsGamesSettingsAdapter extends BaseAdapter {

    LayoutInflater layoutInflater;
    Context context;
    private List<PsGame> psGames = null;
    private List<LikeQualaza> likes = null;
    private List<Sport> sports = null;
    private List<Book> listBooks = null;

    public PsGamesSettingsAdapter(Context c, List<Book> listBooks, List<PsGame> psGames, List<LikeQualaza> likes, List<Sport> sports) {
        this.listBooks = listBooks;
        layoutInflater = LayoutInflater.from(c);
        context = c;
        this.psGames = psGames;
        this.likes = likes;
        this.sports = sports;
    }

    @Override
    public int getCount() {
        // Rows are the game count halved and rounded up. For example, 5 games give 3 rows, and the
        // last row has one cell. An empty list gives 0 rows.
        return (psGames.size() + 1) / 2;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_settings_books, null);
            holder = new ViewHolder();
            holder.bookImg1 = (ImageView) convertView.findViewById(R.id.imgBook1);
            holder.bookImg2 = (ImageView) convertView.findViewById(R.id.imgBook2);
            holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.checkBox2 = (CheckBox) convertView.findViewById(R.id.checkBox2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tags hold absolute game indexes, e.g. row 2 gets 4 and 5. checkBoxClick reads them
        // to find the item, and the image callbacks compare them to detect recycling.
        holder.checkBox1.setTag(position * 2 + 0);
        holder.checkBox1.setOnClickListener(checkBoxClick);
        holder.checkBox2.setTag(position * 2 + 1);
        holder.checkBox2.setOnClickListener(checkBoxClick);

        if (psGames.get(position * 2 + 0).getIsChecked()) {
            holder.checkBox1.setChecked(true);
        } else {
            holder.checkBox1.setChecked(false);
        }
        // The second cell exists only if the list reaches index `position * 2 + 1`. Otherwise its
        // checkbox is hidden and its image cleared.
        if (psGames.size() > position * 2 + 1) {
            holder.checkBox2.setVisibility(View.VISIBLE);
            if (psGames.get(position * 2 + 1).getIsChecked()) {
                holder.checkBox2.setChecked(true);
            } else {
                holder.checkBox2.setChecked(false);
            }
        } else {
            holder.checkBox2.setVisibility(View.GONE);
            // Clears any image a recycled row still shows from the item it showed before.
            holder.bookImg2.setBackgroundDrawable(null);
        }
        // Images are fetched off the UI thread on every bind, then applied through runOnUiThread.
        // This requires `context` to be an Activity. An image is applied only while the checkbox
        // tags still show this row, since the view may have been recycled meanwhile.
        Thread thread = new Thread() {
            public void run() {

                try {
                    final Drawable img = HandlePostHttp.getImg(psGames.get(position * 2 + 0).getUrlImg(), context);
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (holder.checkBox1.getTag().equals(position * 2 + 0)) {
                                holder.bookImg1.setBackgroundDrawable(img);
                            }
                        }
                    });
                    if (psGames.size() > position * 2 + 1) {
                        final Drawable img2 = HandlePostHttp.getImg(psGames.get(position * 2 + 1).getUrlImg(), context);
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (holder.checkBox2.getTag().equals(position * 2 + 1)) {
                                    holder.bookImg2.setBackgroundDrawable(img2);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        return convertView;
    }

    public View.OnClickListener checkBoxClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag gives the absolute index into `psGames`. The flag is flipped in the shared
            // list before the request is built.
            int index = Integer.parseInt(v.getTag().toString());
            if (psGames.get(index).getIsChecked()) {
                psGames.get(index).setIsChecked(false);
            } else {
                psGames.get(index).setIsChecked(true);
            }

            Thread thread = new Thread() {
                public void run() {

                    try {
                        // The full lists are sent on each tap, not just the changed item, so the
                        // server receives the whole current selection.
                        HandlePostHttp.changeSettings(listBooks, psGames, likes, sports);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }
    };

    static class ViewHolder {
        ImageView bookImg1;
        ImageView bookImg2;
        CheckBox checkBox1;
        CheckBox checkBox2;
    }

}
