/*
 * Fills element_ranking_detail rows from the Ranking list through a recycled ViewHolder. Each bind
 * first resets the progression text colour and hides the arrow. It then picks one of four cases
 * for the progression column from the rank and the mode, so a recycled row never keeps another
 * row's colour or arrow. The mode is compared with equals on every bind, so it must not be null.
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
import com.qualaza.pronosoftconcours.objects.Ranking;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.List;

/**
 * One Ranking per row of a ranking's full pages: rank, avatar, username, progression and points.
 * In the winnings mode the progression column holds the winnings. The row has no clickable child,
 * so the screen's item click opens the player.
 */
public class RankingDetailAdapter extends BaseAdapter {

    private List<Ranking> listRank = null;
    LayoutInflater layoutInflater;
    Context context;
    private String mode;

    public RankingDetailAdapter(Context context, List<Ranking> listRank, String concoursKey, String mode) {
        this.listRank = listRank;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return listRank.size();
    }

    @Override
    public Object getItem(int i) {
        return listRank.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflation and the six lookups happen only for a new view. Later binds read the cached
        // views from the tag.
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.element_ranking_detail, null);

            holder = new ViewHolder();
            holder.general_rank = (TextView) convertView.findViewById(R.id.general_rank);
            holder.avatar_view = (ImageView) convertView.findViewById(R.id.avatar_view);
            holder.username_label = (TextView) convertView.findViewById(R.id.username_label);
            holder.general_progress = (TextView) convertView.findViewById(R.id.general_progress);
            holder.general_progressImd = (ImageView) convertView.findViewById(R.id.general_progressImd);
            holder.label_pts = (TextView) convertView.findViewById(R.id.label_pts);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The colour is reset on each bind for the same reason as in the other list adapters: a
        // recycled view keeps its last background.
        if (position%2 == 0) {
            convertView.setBackgroundColor(Color.WHITE);
        }
        else {
            convertView.setBackgroundColor(Color.parseColor("#efefef"));
        }

        Ranking ranking = listRank.get(position);
        holder.username_label.setText(ranking.getUsername());
        // The avatar is already a Drawable on the Ranking, so it is applied at once with no fetch.
        holder.avatar_view.setBackgroundDrawable(ranking.getAvatar());
        // The suffix comes from StringHelper.handlePosition. For rank "-1" this text is replaced
        // by "nc" below.
        holder.general_rank.setText(ranking.getRank() + StringHelper.handlePosition(ranking.getRank()));
        // These two resets must come before the branches. Only the last branch sets a colour or
        // shows the arrow, so without the resets a reused row would keep them.
        holder.general_progress.setTextColor(Color.BLACK);
        holder.general_progressImd.setVisibility(View.GONE);
        // The points column holds the participations in the winnings ranking.
        holder.label_pts.setText(mode.equals("winnings") ? ranking.getParticip() : ranking.getNbPoints() + " pts");

        // Rank "-1" is shown as "nc". Only the general, month and period rankings have a
        // progression, shown as in ClassementAdapter: green and up, black and level, red and down.
        if (ranking.getRank().equals("-1")) {
            // This case is checked before the mode, so an unranked player shows "nc" in the
            // progression column even in the winnings and game modes.
            holder.general_rank.setText("nc");
            holder.general_progress.setText("nc");
        }
        else if (mode.equals("winnings")) {
            holder.general_progress.setText(StringHelper.addVirgule(ranking.getWinnings()));
        }
        else if (mode.equals("game")) {
            holder.general_progress.setText("");
        }
        else {
            // getProgress must hold an integer string here, since Integer.parseInt throws
            // otherwise. For example, "2" gives green text and an up arrow, "0" black text and the
            // level icon, and "-3" red text and a down arrow.
            holder.general_progress.setText(ranking.getProgress());
            holder.general_progressImd.setVisibility(View.VISIBLE);
            if (Integer.parseInt(ranking.getProgress()) > 0) {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.button_green));
                holder.general_progressImd.setImageResource(R.drawable.fleche_haut);
            }
            else if (Integer.parseInt(ranking.getProgress()) == 0) {
                holder.general_progressImd.setImageResource(R.drawable.perf_0);
            }
            else {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.font_red));
                holder.general_progressImd.setImageResource(R.drawable.fleche_bas);
            }
        }

        return convertView;
    }

    /**
     * Caches the six row views and is stored as the row view's tag.
     */
    static class ViewHolder {
        TextView general_rank;
        ImageView avatar_view;
        TextView username_label;
        TextView general_progress;
        ImageView general_progressImd;
        TextView label_pts;
    }
}
