/*
 * Feeds an Android list with one row per RankUser entry, each row showing a label, a rank and
 * either a progression with a coloured arrow, winnings or points. getView reuses row views through
 * a ViewHolder kept in the view tag. It then picks what to show from the entry's mode string:
 * general (or empty), period, month, winnings or game. When the contest key is "all", general rows
 * take their label from the contest key list at the same position, so the two lists must line up
 * index for index.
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
import com.qualaza.pronosoftconcours.objects.RankUser;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

public class ClassementAdapter extends BaseAdapter {

    /**
     * The ranking entries shown, one row each in list order. The list is held as given, not
     * copied, and getCount and getItem read it directly, so a null list makes them throw.
     */
    private List<RankUser> listRank = null;
    LayoutInflater layoutInflater;
    Context context;
    /**
     * Contest keys read in parallel with listRank when concoursKey is "all": entry i labels row i.
     */
    private ArrayList<String> concourKeyList = new ArrayList<String>();
    /**
     * The value "all" switches general rows from the fixed label to per-contest labels.
     */
    private String concoursKey;

    public ClassementAdapter(Context context, List<RankUser> listRank, ArrayList<String> concourKeyList, String concoursKey) {
        this.listRank = listRank;
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.concourKeyList = concourKeyList;
        this.concoursKey = concoursKey;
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
        // The id is just the row position, so it does not follow an entry if the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.element_classement_joueur, null);

            // Creates a ViewHolder and store references to the four children views
            holder = new ViewHolder();
            holder.general_rank = (TextView) convertView.findViewById(R.id.general_rank);
            holder.general_type = (TextView) convertView.findViewById(R.id.general_type);
            holder.general_progress = (TextView) convertView.findViewById(R.id.general_progress);
            holder.general_progressImd =  (ImageView) convertView.findViewById(R.id.general_progressImd);

            // Storing the holder in the tag lets later binds of this recycled view skip the
            // findViewById lookups.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }
        //On attribue au fur est à mesure le nom et l'icone

        if (position%2 == 0) {
            // Rows alternate by position: 0 is white, 1 light grey, 2 white again. The colour is
            // set on every bind because a recycled view keeps whatever colour it had before.
            convertView.setBackgroundColor(Color.WHITE);
        }
        else {
            convertView.setBackgroundColor(Color.parseColor("#efefef"));
        }


        // An empty mode is treated as general. This block is not part of the else-if chain below,
        // so the "period", "month", "winnings" and "game" tests still run afterwards, and none of
        // them match a general row.
        if (listRank.get(position).getModeList().equals("general") || listRank.get(position).getModeList().equals("")) {
            holder.general_type.setText("Général");

            // With the key "all" the fixed label is replaced by the contest name for the key at
            // the same position, so concourKeyList needs at least as many entries as listRank.
            if (concoursKey.equals("all")) {
                holder.general_type.setText(StringHelper.getConcours(concourKeyList.get(position)));
            }
            // The rank text is the ranking string followed by whatever suffix
            // StringHelper.handlePosition returns for it.
            holder.general_rank.setText(listRank.get(position).getRanking() + StringHelper.handlePosition(listRank.get(position).getRanking()));
            holder.general_progress.setText(listRank.get(position).getProgression());
            holder.general_progressImd.setVisibility(View.VISIBLE);

            // Progression must be an integer string or parseInt throws. Its sign picks the style:
            // "5" gives green text with an up arrow, "0" black with the flat icon, "-2" red with a
            // down arrow. Colour and image are set in every branch because a recycled row keeps
            // the previous ones.
            if (Integer.parseInt(listRank.get(position).getProgression()) > 0) {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.button_green));
                holder.general_progressImd.setImageResource(R.drawable.fleche_haut);
            }
            else if (Integer.parseInt(listRank.get(position).getProgression()) == 0) {
                holder.general_progress.setTextColor(Color.BLACK);
                holder.general_progressImd.setImageResource(R.drawable.perf_0);
            }
            else {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.font_red));
                holder.general_progressImd.setImageResource(R.drawable.fleche_bas);
            }

            // A ranking of "-1" shows "nc" in both columns and hides the arrow. It runs after the
            // sign check, so it overrides the colour and icon set there, though parseInt has still
            // been applied to the progression.
            if (listRank.get(position).getRanking().equals("-1")) {
                holder.general_rank.setText("nc");
                holder.general_progress.setText("nc");
                holder.general_progressImd.setVisibility(View.GONE);
                holder.general_progress.setTextColor(Color.BLACK);
            }
        }

        // Period rows use the period title with its first letter upper-cased as the label, and
        // otherwise follow the same rank, progression and "-1" rules as general rows.
        if (listRank.get(position).getModeList().equals("period")) {
            holder.general_type.setText(StringHelper.upperCaseFirstLetter(listRank.get(position).getTitlePeriod()));
            holder.general_rank.setText(listRank.get(position).getRanking() + StringHelper.handlePosition(listRank.get(position).getRanking()));
            holder.general_progress.setText(listRank.get(position).getProgression());
            holder.general_progressImd.setVisibility(View.VISIBLE);

            if (Integer.parseInt(listRank.get(position).getProgression()) > 0) {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.button_green));
                holder.general_progressImd.setImageResource(R.drawable.fleche_haut);
            }
            else if (Integer.parseInt(listRank.get(position).getProgression()) == 0) {
                holder.general_progress.setTextColor(Color.BLACK);
                holder.general_progressImd.setImageResource(R.drawable.perf_0);
            }
            else {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.font_red));
                holder.general_progressImd.setImageResource(R.drawable.fleche_bas);
            }

            if (listRank.get(position).getRanking().equals("-1")) {
                holder.general_rank.setText("nc");
                holder.general_progress.setText("nc");
                holder.general_progressImd.setVisibility(View.GONE);
                holder.general_progress.setTextColor(Color.BLACK);
            }
        }
        else if (listRank.get(position).getModeList().equals("month")) {
            // Month rows take their label from DateHelper.getMonth applied to the entry's month
            // value, with the same rank and progression handling.
            holder.general_type.setText(DateHelper.getMonth(listRank.get(position).getMonth()));
            holder.general_rank.setText(listRank.get(position).getRanking() + StringHelper.handlePosition(listRank.get(position).getRanking()));
            holder.general_progress.setText(listRank.get(position).getProgression());
            holder.general_progressImd.setVisibility(View.VISIBLE);

            if (Integer.parseInt(listRank.get(position).getProgression()) > 0) {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.button_green));
                holder.general_progressImd.setImageResource(R.drawable.fleche_haut);
            }
            else if (Integer.parseInt(listRank.get(position).getProgression()) == 0) {
                holder.general_progress.setTextColor(Color.BLACK);
                holder.general_progressImd.setImageResource(R.drawable.perf_0);
            }
            else {
                holder.general_progress.setTextColor(context.getResources().getColor(R.color.font_red));
                holder.general_progressImd.setImageResource(R.drawable.fleche_bas);
            }

            if (listRank.get(position).getRanking().equals("-1")) {
                holder.general_rank.setText("nc");
                holder.general_progress.setText("nc");
                holder.general_progressImd.setVisibility(View.GONE);
                holder.general_progress.setTextColor(Color.BLACK);
            }
        }
        else if (listRank.get(position).getModeList().equals("winnings")) {
            // Winnings rows put the winnings, formatted by StringHelper.addVirgule, in the
            // progression column and always hide the arrow, so no sign check or parseInt runs
            // here.
            holder.general_type.setText("Gains");
            holder.general_rank.setText(listRank.get(position).getRanking() + StringHelper.handlePosition(listRank.get(position).getRanking()));
            holder.general_progress.setText(StringHelper.addVirgule(listRank.get(position).getWinnings()));
            holder.general_progressImd.setVisibility(View.GONE);

            if (listRank.get(position).getRanking().equals("-1")) {
                holder.general_rank.setText("nc");
                holder.general_progress.setText("nc");
            }

        }
        else if (listRank.get(position).getModeList().equals("game")) {

            // Game rows are labelled with the short title and show the points total with " pts"
            // added, so 12 points reads "12 pts". For a ranking of "-1" the rank suffix is never
            // computed.
            holder.general_type.setText(StringHelper.upperCaseFirstLetter(listRank.get(position).getShortTitle()));
            holder.general_progressImd.setVisibility(View.GONE);

            if (listRank.get(position).getRanking().equals("-1")) {
                holder.general_rank.setText("nc");
                holder.general_progress.setText("nc");
            }
            else {
                holder.general_rank.setText(listRank.get(position).getRanking() + StringHelper.handlePosition(listRank.get(position).getRanking()));

                holder.general_progress.setText(listRank.get(position).getNbPoints() + " pts");
            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views so each bind reads them without searching the layout again.
     */
    static class ViewHolder {
        TextView general_rank;
        TextView general_type;
        TextView general_progress;
        ImageView general_progressImd;
    }
}
