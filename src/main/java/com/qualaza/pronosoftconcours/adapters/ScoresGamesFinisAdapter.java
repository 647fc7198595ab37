/*
 * Overrides only getView of ScoresGamesAdapter and relies on the parent's layoutInflater, context,
 * getItem, getPlusFromResult and checkIfGoodResult. Each bind first resets all three prono cells
 * to the "? - ?" placeholder, then fills the cells the score has pronos for. Only after the match
 * has a result does it colour those cells.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Score;

import java.util.List;

/**
 * Read-only form of ScoresGamesAdapter for a played or past score grid: each row shows the match,
 * its result once known, and up to three pronos, green for an exact score and red for a wrong
 * outcome, by the same rules. Nothing can be edited, so the clear and validate buttons stay as
 * the caller left them.
 */
public class ScoresGamesFinisAdapter extends ScoresGamesAdapter {

    /**
     * All arguments go unchanged to the parent constructor; this class adds no state of its own.
     */
    public ScoresGamesFinisAdapter(Context context, List<Score> scoresList, String concoursKey, TextView errorLabel, Button clearButton, Button validateButton, String gameKey, RelativeLayout loaderView) {
        super(context, scoresList, concoursKey, errorLabel, clearButton, validateButton, gameKey, loaderView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.element_score_finis, null);
            holder = new ViewHolder();

            holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
            holder.scores = new TextView[]{(TextView) convertView.findViewById(R.id.score1), (TextView) convertView.findViewById(R.id.score2), (TextView) convertView.findViewById(R.id.score3)};

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Score score = (Score) getItem(position);
        // A null or "-1" home result means the match has not been played. In that case the title
        // reads "Home - Away" with no score, and the colouring below is skipped.
        boolean played = score.getScoreHomeResult() != null && !score.getScoreHomeResult().equals("-1");

        if (played) {
            holder.titleLabel.setText(score.getTeam_home() + " " + score.getScoreHomeResult() + " - " + score.getScoreAwayResult() + " " + score.getTeam_away());
        } else {
            holder.titleLabel.setText(score.getTeam_home() + " - " + score.getTeam_away());
        }

        for (int i = 0; i < 3; i++) {
            // Each cell is reset first, so a recycled row whose score has fewer pronos shows
            // placeholders in the unused cells.
            holder.scores[i].setText("? - ?");
            holder.scores[i].setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
            holder.scores[i].setTextColor(Color.BLACK);

            // Only the size of the home list bounds the index. The away list is read at the same
            // index, so it must be at least as long.
            if (score.getScoreHomePronos() != null && i < score.getScoreHomePronos().size()) {
                holder.scores[i].setText(score.getScoreHomePronos().get(i) + " - " + score.getScoreAwayPronos().get(i));
                holder.scores[i].setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
                holder.scores[i].setTextColor(Color.WHITE);

                if (played) {
                    // An exact score means both prono values equal the results after they pass
                    // through getPlusFromResult, compared with equals.
                    if (score.getScoreHomePronos().get(i).equals(getPlusFromResult(score.getScoreHomeResult()))
                            && score.getScoreAwayPronos().get(i).equals(getPlusFromResult(score.getScoreAwayResult()))) {
                        holder.scores[i].setBackgroundColor(Color.parseColor("#c3e497"));
                        holder.scores[i].setTextColor(Color.BLACK);
                    } else if (!checkIfGoodResult(position, i)) {
                        holder.scores[i].setBackgroundColor(Color.parseColor("#f4c5c0"));
                        holder.scores[i].setTextColor(Color.BLACK);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Caches the title and the three prono cells and is stored as the row view's tag.
     */
    static class ViewHolder {
        TextView titleLabel;
        TextView[] scores;
    }
}
