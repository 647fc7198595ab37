/*
 * Binds a list of matches to rows where the player picks up to three predicted scores per match,
 * then sends all picks to the server. getView draws each row: a title with the result when one
 * exists, three slot buttons and a hidden panel of score buttons. A slot tap stores that row's
 * holder in holder2 and opens the panel. A panel tap writes the score into the Score's parallel
 * home and away lists, closes the panel, recounts through checkIfValide and redraws. The fields
 * slot and holder2 carry the selection between these listeners, and the open and close steps each
 * change the ListView height by 300 pixels. validate serializes the list with createXml and posts
 * it on a background thread, then updates the shared label and button on the UI thread.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.Score;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.QualazaTracker;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Adapter for scores pronos
 *
 */
public class ScoresGamesAdapter extends BaseAdapter {

    /**
     * Slot being edited, 1 to 3, or 0 before any slot tap; only scoresTouch assigns it, and
     * setBackgroundScoreBtn and pronosTouch read it to know which slot and list index to change.
     */
    private int slot;
    /**
     * Validate and clear sit outside the rows and are shared by all of them; getView shows or
     * hides them and rebinds their listeners each time a row is bound.
     */
    private Button validateButton;
    private Button clearButton;
    LayoutInflater layoutInflater;
    /**
     * Must be an Activity, because validate casts it to post work back to the UI thread.
     */
    Context context;
    //ViewHolder for score type
    ViewHolder holder2;
    /**
     * The caller's list is kept as is, and the predictions are written into its Score objects in
     * place, so the caller sees every change.
     */
    private List<Score> scoresList = null;
    /**
     * Both keys go into the submitted XML, the tracking event label and the "concours-game" key
     * used to look up GamesActive.
     */
    String concoursKey;
    String gameKey;

    /**
     * Its height grows by 300 when the panel opens and shrinks by 300 when it closes; it must be
     * set through the setter before the first slot tap, or the height change has no view to act
     * on.
     */
    private ListView scoresGamesListView;

    /**
     * Shown while validate waits for the server, hidden on success, on a reply or on failure.
     */
    private RelativeLayout loaderView;


    public ListView getScoresGamesListView() {
        return scoresGamesListView;
    }

    public void setScoresGamesListView(ListView scoresGamesListView) {
        this.scoresGamesListView = scoresGamesListView;
    }

    /**
     * Shared status line that checkIfValide, validate and clear write counts, server messages and
     * colors into.
     */
    private TextView errorLabel;


    /**
     * Stores references only, builds no views, and starts with no slot selected.
     */
    public ScoresGamesAdapter(Context context, List<Score> scoresList, String concoursKey, TextView errorLabel, Button clearButton, Button validateButton, String gameKey, RelativeLayout loaderView) {
        this.slot = 0;
        this.scoresList = scoresList;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.concoursKey = concoursKey;
        this.errorLabel = errorLabel;
        this.validateButton = validateButton;
        this.clearButton = clearButton;
        this.gameKey = gameKey;
        this.loaderView = loaderView;

    }


    public int getCount() {
        return scoresList.size();
    }

    @Override
    public Object getItem(int position) {
        return scoresList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {

            // The holder is kept in the view's tag, so a recycled view skips the findViewById
            // lookups.
            convertView = layoutInflater.inflate(R.layout.element_score, null);
            holder = new ViewHolder();

            holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
            holder.score1 = (Button) convertView.findViewById(R.id.score1);
            holder.score2 = (Button) convertView.findViewById(R.id.score2);
            holder.score3 = (Button) convertView.findViewById(R.id.score3);

            holder.pronosLayout = (RelativeLayout) convertView.findViewById(R.id.pronosLayout);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // A null result or the string "-1" counts as unplayed, so the title shows only the teams,
        // as "Home - Away"; otherwise it reads, for example, "Home 2 - 1 Away".
        if(scoresList.get(position).getScoreHomeResult() != null && !scoresList.get(position).getScoreHomeResult().equals("-1")) {

            holder.titleLabel.setText(scoresList.get(position).getTeam_home() + " "+ scoresList.get(position).getScoreHomeResult() + " - "+ scoresList.get(position).getScoreAwayResult() + " " + scoresList.get(position).getTeam_away());
        } else {

            holder.titleLabel.setText(scoresList.get(position).getTeam_home() + " - " + scoresList.get(position).getTeam_away());
        }


        //reset score buttons
        holder.score1.setText("? - ?");
        // Each slot goes back to an empty, unselected look, so a recycled row does not show
        // another match's predictions.
        holder.score2.setText("? - ?");
        holder.score3.setText("? - ?");

        holder.score1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
        holder.score2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
        holder.score3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
        holder.score1.setTextColor(Color.BLACK);
        holder.score2.setTextColor(Color.BLACK);
        holder.score3.setTextColor(Color.BLACK);

        if(scoresList.get(position).getScoreHomePronos() != null){

            // Prediction i goes into slot i+1; the away list is read at the same index, so both
            // lists must have the same length. Only the first three are drawn.
            for(int i =0; i < scoresList.get(position).getScoreHomePronos().size(); i++){

                if(i == 0){

                    holder.score1.setText(scoresList.get(position).getScoreHomePronos().get(0) + " - " + scoresList.get(position).getScoreAwayPronos().get(0));
                    holder.score1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
                    holder.score1.setTextColor(Color.WHITE);
                }
                else if(i == 1){

                    holder.score2.setText(scoresList.get(position).getScoreHomePronos().get(1) + " - " + scoresList.get(position).getScoreAwayPronos().get(1));
                    holder.score2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
                    holder.score2.setTextColor(Color.WHITE);
                }
                else if(i == 2){

                    holder.score3.setText(scoresList.get(position).getScoreHomePronos().get(2) + " - " + scoresList.get(position).getScoreAwayPronos().get(2));
                    holder.score3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
                    holder.score3.setTextColor(Color.WHITE);
                }

                //Set score box color depending on if the player had the result, the good score or a wrong result
                if(scoresList.get(position).getScoreHomeResult() != null && !scoresList.get(position).getScoreHomeResult().equals("-1")){

                    // The result is mapped through getPlusFromResult before comparing, so a 4-1
                    // result becomes "+" and "1" and the prediction "+ - 1" counts as the exact
                    // score.
                    if(scoresList.get(position).getScoreHomePronos().get(i).equals(getPlusFromResult(scoresList.get(position).getScoreHomeResult()))
                            && scoresList.get(position).getScoreAwayPronos().get(i).equals(getPlusFromResult(scoresList.get(position).getScoreAwayResult()))){

                        Log.d("GOOD","SCORE");
                        //Good score
                        if(i == 0){

                            holder.score1.setBackgroundColor(Color.parseColor("#c3e497"));
                        }
                        else if(i == 1){

                            holder.score2.setBackgroundColor(Color.parseColor("#c3e497"));
                        }
                        else if(i == 2){

                            holder.score3.setBackgroundColor(Color.parseColor("#c3e497"));
                        }
                    }
                    else { //No good score

                        // A right outcome with a wrong score keeps the selected drawable and only
                        // logs; a wrong outcome paints the slot pink.
                        if(checkIfGoodResult(position, i)){

                            Log.d("GOOD","RESULT");
                        }
                        else{

                            Log.d("MAUVAIS","BOUH");
                            //Wrong result
                            if(i == 0){

                                holder.score1.setBackgroundColor(Color.parseColor("#f4c5c0"));
                            }
                            else if(i == 1){

                                holder.score2.setBackgroundColor(Color.parseColor("#f4c5c0"));
                            }
                            else if(i == 2){

                                holder.score3.setBackgroundColor(Color.parseColor("#f4c5c0"));
                            }
                        }
                    }
                }
            }
        }

        // A negative remaining time means the match is closed: its slots are disabled and the
        // shared buttons hidden. Because every bound row sets them, their final state follows the
        // last row bound.
        if(scoresList.get(position).getRemaining_time() < 0){

            holder.score1.setEnabled(false);
            holder.score2.setEnabled(false);
            holder.score3.setEnabled(false);

            clearButton.setVisibility(View.GONE);
            validateButton.setVisibility(View.GONE);
        }
        else{

            //Enable buttons on the gamelayout element to change score
            holder.score1.setEnabled(true);
            holder.score2.setEnabled(true);
            holder.score3.setEnabled(true);

            clearButton.setVisibility(View.VISIBLE);
            validateButton.setVisibility(View.VISIBLE);
        }

        // Each listener copies its own row's holder into holder2 first, so scoresTouch acts on the
        // row that was tapped, not on the last row drawn.
        holder.score1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                holder2 = holder;
                scoresTouch(1);
            }
        });
        holder.score2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                holder2 = holder;
                scoresTouch(2);
            }
        });
        holder.score3.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                holder2 = holder;
                scoresTouch(3);
            }
        });



        // Every child of the panel is cast to Button. Each one is reset, then highlighted if its
        // text matches a stored prediction formatted "h - a", and tagged with that prediction's
        // index. Example: home ["2","+"] and away ["1","0"] gives the button "+ - 0" the tag "1".
        for(int i =0; i < holder.pronosLayout.getChildCount(); i++){


            holder.pronosLayout.getChildAt(i).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
            ((Button)holder.pronosLayout.getChildAt(i)).setTextColor(Color.BLACK);
            holder.pronosLayout.getChildAt(i).setSelected(false);
            holder.pronosLayout.getChildAt(i).setTag(null);

            //Change Color if pronos already exists
            if(scoresList.get(position).getScoreHomePronos() != null){

                for(int j =0; j < scoresList.get(position).getScoreHomePronos().size(); j++){

                    String prono = scoresList.get(position).getScoreHomePronos().get(j) + " - " + scoresList.get(position).getScoreAwayPronos().get(j);

                    if(((Button)holder.pronosLayout.getChildAt(i)).getText().equals(prono)){

                        holder.pronosLayout.getChildAt(i).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
                        ((Button)holder.pronosLayout.getChildAt(i)).setTextColor(Color.WHITE);
                        holder.pronosLayout.getChildAt(i).setSelected(true);
                        holder.pronosLayout.getChildAt(i).setTag("" + j);

                    }

                }
            }

            // The click writes this row's holder into the field, so the field points to the row
            // whose prono button was pressed.
            holder.pronosLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    holder2 = holder;
                    pronosTouch(v, position);
                }
            });
        }

        // Rebinding on every getView leaves the shared button holding the last bound position;
        // validate does not use it.
        if(validateButton != null){
            validateButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    validate(position);
                }
            });
        }


        if(clearButton != null){
            clearButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    clear();
                }
            });
        }


        return convertView;
    }

    /**
     * GEt + from result if ResultScore >= 3
     * @param result
     * @return
     */
    public String getPlusFromResult(String result){

        if(Integer.parseInt(result) >= 3){
            result = "+";
        }

        return result;
    }

    /**
     * Check if pronos is good if there is a break (+) in the score
     * @param pos
     * @param prono index of the stored prono to check
     * @return
     */
    public Boolean checkIfGoodResult(int pos, int prono){

        // Returns true only when the stored prono predicts the same outcome (home win, away win
        // or draw) as the result. A prono of "+ - +", or a result with both sides above 3, always
        // returns false. For example, with a 4-1 result, "+ - 1" passes and "1 - 1" fails.
        String resultHome = scoresList.get(pos).getScoreHomeResult();
        String resultAway = scoresList.get(pos).getScoreAwayResult();

        //By default good prono
        Boolean result = true;
        Boolean homeWin = false;
        Boolean awayWin = false;
        Boolean nul = false;

        // Both sides above 3, such as 4-4, fail at once; 3-3 goes on and is judged as a draw.
        if(Integer.parseInt(resultHome) > 3 && Integer.parseInt(resultAway) > 3){

            result = false;
            return result;
        }

        // The outcome comes from comparing the result as numbers; a draw then needs a prediction
        // with two equal digits and no "+", for example "2 - 2" for a 1-1 result.
        if(Integer.parseInt(resultHome) > Integer.parseInt(resultAway)){

            homeWin = true;
        }
        else if(Integer.parseInt(resultHome) < Integer.parseInt(resultAway)){

            awayWin = true;
        }
        else if(Integer.parseInt(resultHome) == Integer.parseInt(resultAway)){

            nul = true;
        }

        //Check plus (+) for each pronostic
        for(int i =0; i < scoresList.get(pos).getScoreHomePronos().size(); i++){

            // Only the prediction at index prono is examined; if that index is past the end of the
            // list, nothing is checked and the method returns true.
            if(i != prono) continue;

            String proHome = scoresList.get(pos).getScoreHomePronos().get(i);
            String proAway = scoresList.get(pos).getScoreAwayPronos().get(i);

            //Bad prono, always contains +
            if(proHome.equals("+") && proAway.equals("+")){

                result = false;
                return result;
            }

            if(homeWin){

                //check if Hometeam is always winning
                if(proHome.equals("+")){

                    // A "+" for the winning side is read as 3. For a 2-0 result, "+ - 2" passes (3
                    // > 2), while "1 - +" and "1 - 1" fail.
                    proHome = "3";
                }

                if(proAway.equals("+") || Integer.parseInt(proHome) <= Integer.parseInt(proAway)){

                    result = false;
                    return result;
                }
            }
            else if(awayWin){

                //check if AwayTeam is always winning

                if(proAway.equals("+")){

                    // Same mapping for an away win: for a 0-2 result, "1 - +" passes (1 < 3) and
                    // "+ - 1" fails.
                    proAway = "3";
                }

                if(proHome.equals("+") || Integer.parseInt(proHome) >= Integer.parseInt(proAway)){

                    result = false;
                    return result;
                }
            }
            else if(nul){

                //check if Score is always NUL

                if(proHome.equals("+") || proAway.equals("+") || Integer.parseInt(proHome) != Integer.parseInt(proAway)){

                    result = false;
                    return result;
                }
            }
        }

        return result;
    }


    /**
     * Resets only the look of the three slots in holder2, not their text; holder2 must already be
     * set by a tap.
     */
    public void clearScoreTouch(){

        holder2.score1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
        holder2.score1.setTextColor(Color.BLACK);
        holder2.score2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
        holder2.score2.setTextColor(Color.BLACK);
        holder2.score3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
        holder2.score3.setTextColor(Color.BLACK);
    }

    /**
     * Highlights the one slot named by slot; with slot 0 nothing changes.
     */
    public void setBackgroundScoreBtn(){

        if(slot == 1){

            holder2.score1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
            holder2.score1.setTextColor(Color.WHITE);
        }
        else if(slot == 2){

            holder2.score2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
            holder2.score2.setTextColor(Color.WHITE);
        }
        else if(slot == 3){

            holder2.score3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
            holder2.score3.setTextColor(Color.WHITE);
        }
    }

    /**
     * sender is the tapped slot, 1 to 3. The panel's visibility is the open flag: opening adds 300
     * to the list height and closing removes 300, so a ListView at 600 goes to 900 and back to
     * 600. Each open must be paired with exactly one close.
     */
    public void scoresTouch(int sender){


        Log.d("PARAMHEIGT","TOUCHTOUCH");

        // While the panel is open, tapping the same slot closes it, and tapping
        // another slot only moves the highlight.
        if(holder2.pronosLayout.getVisibility() == View.VISIBLE){

            clearScoreTouch();

            if(sender == slot){

                holder2.pronosLayout.setVisibility(View.GONE);

                ViewGroup.LayoutParams paramsListView = scoresGamesListView.getLayoutParams();

                Log.d("PARAMHEIGT2",""+paramsListView.height);
                // Closing by tapping the same slot undoes the 300 added when the panel opened.
                paramsListView.height = paramsListView.height - 300;
                scoresGamesListView.setLayoutParams(paramsListView);
            }
            else{

                slot = sender;
                setBackgroundScoreBtn();
            }
        }
        else{

            slot = sender;

            holder2.pronosLayout.setVisibility(View.VISIBLE);

            setBackgroundScoreBtn();

            ViewGroup.LayoutParams paramsListView = scoresGamesListView.getLayoutParams();

            Log.d("PARAMHEIGT",""+paramsListView.height);

            Log.d("PARAMHEIGTTABLET",""+context.getResources().getBoolean(R.bool.isPhone));

            paramsListView.height = paramsListView.height + 300;
            scoresGamesListView.setLayoutParams(paramsListView);
        }


    }

    /**
     * Takes the tapped panel button's text as "h - a". The first character becomes the home value
     * and the last character the away value, so "2 - 1" gives "2" and "1", and "+ - 0" gives "+"
     * and "0"; each side must be one character.
     */
    public void pronosTouch(View v, int pos){

        Button Btn = (Button) v;

        String scores = Btn.getText().toString();

        if(slot == 1){

            holder2.score1.setText(scores);
        }
        else if(slot == 2){

            holder2.score2.setText(scores);
        }
        else if(slot == 3){

            holder2.score3.setText(scores);
        }

        //Add prono in object if empty
        if(scoresList.get(pos).getScoreHomePronos() == null){

            // A match with no list yet gets both lists, starting with this prediction at index 0,
            // whichever slot is open.
            scoresList.get(pos).setScoreHomePronos(new ArrayList<String>());
            scoresList.get(pos).getScoreHomePronos().add(scores.substring(0, 1));

            scoresList.get(pos).setScoreAwayPronos(new ArrayList<String>());
            scoresList.get(pos).getScoreAwayPronos().add(scores.substring(scores.length() - 1, scores.length()));
        }
        //Update prono in object if not empty
        else if(scoresList.get(pos).getScoreHomePronos().size() == 1){

            // With one stored prediction, slot 1 replaces index 0 when the tag condition holds,
            // while slot 2 or 3 appends. Tapping slot 3 then lands at index 1, not 2.
            if(slot == 1 && (Btn.getTag() == null || slot == Integer.parseInt(Btn.getTag().toString())-1)){

                scoresList.get(pos).getScoreHomePronos().set(0, scores.substring(0, 1));
                scoresList.get(pos).getScoreAwayPronos().set(0, scores.substring(scores.length() - 1, scores.length()));
            }
            else if(slot == 2 || slot == 3){

                scoresList.get(pos).getScoreHomePronos().add(scores.substring(0, 1));
                scoresList.get(pos).getScoreAwayPronos().add(scores.substring(scores.length() - 1, scores.length()));
            }
        }
        else if(scoresList.get(pos).getScoreHomePronos().size() == 2){

            // With two stored predictions, slots 1 and 2 replace index slot-1, and slot 3 appends
            // as index 2.
            if((slot == 1 || slot == 2) && (Btn.getTag() == null || (slot == Integer.parseInt(Btn.getTag().toString())-1))){

                scoresList.get(pos).getScoreHomePronos().set(slot-1, scores.substring(0, 1));
                scoresList.get(pos).getScoreAwayPronos().set(slot-1, scores.substring(scores.length() - 1, scores.length()));
            }
            else if(slot == 3){

                scoresList.get(pos).getScoreHomePronos().add(scores.substring(0, 1));
                scoresList.get(pos).getScoreAwayPronos().add(scores.substring(scores.length() - 1, scores.length()));
            }
        }
        else if(scoresList.get(pos).getScoreHomePronos().size() == 3){

            // With three stored predictions, the one at index slot-1 is replaced; nothing is
            // appended.
            if(Btn.getTag() == null || slot == Integer.parseInt(Btn.getTag().toString())-1) {

                scoresList.get(pos).getScoreHomePronos().set(slot - 1, scores.substring(0, 1));
                scoresList.get(pos).getScoreAwayPronos().set(slot - 1, scores.substring(scores.length() - 1, scores.length()));
            }
        }
        else if(scoresList.get(pos).getScoreHomePronos().size() == 0){

            // An empty list, as left by clear, takes the prediction as its first entry.
            scoresList.get(pos).getScoreHomePronos().add(scores.substring(0, 1));
            scoresList.get(pos).getScoreAwayPronos().add(scores.substring(scores.length() - 1, scores.length()));
        }

        // This toggle runs after the list update above. A button that was already selected is
        // unselected, and the prediction at its tag index is removed from both lists.
        if(Btn.isSelected()){

            Btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
            Btn.setTextColor(Color.BLACK);
            Btn.setSelected(false);

            if(Btn.getTag() != null){
                scoresList.get(pos).getScoreHomePronos().remove(Integer.parseInt(Btn.getTag().toString()));
                scoresList.get(pos).getScoreAwayPronos().remove(Integer.parseInt(Btn.getTag().toString()));
            }
        }
        else{

            Btn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
            Btn.setTextColor(Color.WHITE);
            Btn.setTag(""+(scoresList.size()-1));
        }

        // Closing the panel here removes the 300 pixels that scoresTouch added when it opened it.
        clearScoreTouch();

        holder2.pronosLayout.setVisibility(View.GONE);

        ViewGroup.LayoutParams paramsListView = scoresGamesListView.getLayoutParams();

        paramsListView.height = paramsListView.height - 300;
        scoresGamesListView.setLayoutParams(paramsListView);

        // Counts are refreshed first, then notifyDataSetChanged redraws the rows from the updated
        // lists, which also restores the panel highlights and tags.
        checkIfValide(pos);

        notifyDataSetChanged();
    }

    /**
     * Check if prono is validate
     * @param pos
     */
    public void checkIfValide(int pos){

        Boolean validate = true;
        int nbrPronos = 0;

        int maxpronostics = scoresList.size();

        int opened_matches = scoresList.size();

        for(int i=0;i < scoresList.size();i++){

            if(scoresList.get(i).getScoreAwayPronos() != null && scoresList.get(i).getScoreHomePronos() != null && scoresList.get(i).getScoreAwayPronos().size() > 0 ){

                // nbrPronos is the total number of pronos across all matches.
                nbrPronos = nbrPronos + scoresList.get(i).getScoreHomePronos().size();
            }

            //Remove closed matches for scores validation
            if (scoresList.get(i).getRemaining_time() < 0){

                // Matches count as closed here only for a negative remaining time, the same test
                // getView uses.
                opened_matches --;
            }
        }

        //3 pronos max for each match
        if(opened_matches < 4){

            maxpronostics = opened_matches * 3;
        }

        if(scoresList.size() < 10){

            maxpronostics = scoresList.size();
        }

        // Only an exact match enables validation: with 6 expected, both 5 and 7 leave it off.
        if(nbrPronos != maxpronostics){

            validate = false;
        }

        errorLabel.setVisibility(View.VISIBLE);

        if(validate){

            errorLabel.setTextColor(context.getResources().getColor(R.color.font_green));

            if(nbrPronos == 1){
                errorLabel.setText("Vous avez sélectionné " + nbrPronos + " score sur " + scoresList.size());
            } else{
                errorLabel.setText("Vous avez sélectionné " + nbrPronos + " scores sur " + scoresList.size());
            }
            
            errorLabel.setBackgroundResource(R.drawable.green_border);
            errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);

            validateButton.setEnabled(true);
            validateButton.setTextColor(Color.WHITE);
            validateButton.setBackgroundColor(context.getResources().getColor(R.color.button_green));
        }
        else{

            // Counts above the number of matches disable the button and turn the label red; counts
            // below it leave the button as it is and show a neutral label, with "score" made
            // plural when the count is above 1.
            if(nbrPronos > scoresList.size()){ // dont allow overpassing maxpronos

                validateButton.setEnabled(false);
                validateButton.setTextColor(Color.parseColor("#ff6e6e6e"));
                validateButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));


                errorLabel.setTextColor(context.getResources().getColor(R.color.red));
                errorLabel.setBackgroundResource(R.drawable.red_border);
                errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
                errorLabel.setText("Vous avez sélectionné " + nbrPronos + " scores au lieu de "+ scoresList.size());

            }
            else{

                errorLabel.setBackgroundResource(0);
                errorLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                errorLabel.setTextColor(Color.BLACK);

                errorLabel.setText("Vous avez sélectionné " + nbrPronos + " score" + (nbrPronos > 1 ? "s":"") + " sur "+ scoresList.size());

            }
        }
    }


    /**
     * The XML is built on the calling thread before the worker starts, so it holds the predictions
     * as they were at the tap. The worker logs in, then submits with the session id in the query.
     * A null reply or any exception runs the "failed" runnable on the UI thread. Otherwise, each
     * submit_prono_response element posts one UI update that hides the loader and shows the
     * server's message.
     */
    public void validate(int pos){

        final String xml = createXml();

        loaderView.setVisibility(View.VISIBLE);

        Thread t = new Thread() {
            public void run() {
                // With no answer or on an error the loader goes and "Pas de connexion" shows.
                final Runnable failed = new Runnable() {
                    public void run() {
                        Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                        loaderView.setVisibility(View.GONE);
                    }
                };
                try {

                    String xml_login = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());
                    Log.d("HANDLEXML", "222222");
                    // The login reply is passed to handleXmlResponse before the submit URL reads
                    // User.getSession_id(), so this order must stay.
                    HandlePostHttp.handleXmlResponse(HandlePostHttp.sendXml(xml_login, Config.getServer_url() + "login.php"), context);

                    final String result = HandlePostHttp.sendXml(xml, Config.getServer_url() + "submit_prono.php?sid="+User.getSession_id());

                    if(result == null){

                        ((Activity)context).runOnUiThread(failed);
                        return;
                    }

                    QualazaTracker.getInstance().trackEvent(context, "valid", "valid_"+ concoursKey +"_"+ gameKey, "");

                    final StackOverflowXmlParser parser = new StackOverflowXmlParser();
                    Document doc = parser.getDomElement(result); // getting DOM element

                    NodeList nl = doc.getElementsByTagName("submit_prono_response");
                    for (int i = 0; i < nl.getLength(); i++) {
                        final Element e = (Element)nl.item(i);

                        ((Activity)context).runOnUiThread(new Runnable() {
                            public void run() {

                                loaderView.setVisibility(View.GONE);

                                // Any status other than "OK" keeps the button usable and turns the
                                // label red. "OK" marks the active game as predicted, when it is
                                // present in GamesActive, and disables the button.
                                if(!parser.getValue(e, "status").equals("OK")){

                                    validateButton.setEnabled(true);
                                    validateButton.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
                                    validateButton.setTextColor(Color.WHITE);

                                    errorLabel.setTextColor(context.getResources().getColor(R.color.red));
                                    errorLabel.setBackgroundResource(R.drawable.red_border);
                                    errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
                                }
                                else{

                                    //Mofify gamesActive instance to validate game, when the games list is loaded
                                    if(GamesActive.getGamesActive().get(concoursKey+"-"+gameKey) != null)
                                        GamesActive.getGamesActive().get(concoursKey+"-"+gameKey).setHas_prono(true);

                                    validateButton.setEnabled(false);
                                    validateButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
                                    validateButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
                                }

                                errorLabel.setText(parser.getValue(e, "message"));

                            }});
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ((Activity)context).runOnUiThread(failed);
                }
            }
        };

        t.start();
    }

    /**
     * Only matches whose home list is not null are written, and an emptied list still gives a
     * match with an empty scores element. Example: a match with id 7 and one prediction "2"/"1"
     * adds
     * <match><id>7</id><scores><score><score_home>2</score_home><score_away>1</score_away></score></scores></match>.
     * Values are concatenated as they are.
     */
    public String createXml(){

        String xml = "<user_prono><concours_key>"+concoursKey+"</concours_key><game_key>" + gameKey + "</game_key>";
        xml +="<user_id>" + User.getUser_id() + "</user_id><prono>";

        for(int i=0;i < scoresList.size();i++){


            if(scoresList.get(i).getScoreHomePronos() != null){

                xml +="<match><id>" +scoresList.get(i).getId()+"</id><scores>";

                for(int j =0; j < scoresList.get(i).getScoreHomePronos().size(); j++){

                    xml +="<score>";
                    xml +="<score_home>" + scoresList.get(i).getScoreHomePronos().get(j) + "</score_home>";
                    xml +="<score_away>" + scoresList.get(i).getScoreAwayPronos().get(j) + "</score_away>";
                    xml +="</score>";
                }

                xml +="</scores></match>";
            }
        }

        xml +="</prono></user_prono>";

        return xml;
    }


    /**
     * Empties the predictions of matches with positive remaining time; others keep theirs. The
     * lists stay non-null, so the next panel tap takes the size-0 branch of pronosTouch. The
     * validate button's state is not reset here.
     */
    public void clear(){

        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText("Veuillez faire votre pronostic");
        errorLabel.setBackgroundResource(0);
        errorLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        errorLabel.setTextColor(Color.BLACK);

        for(int i=0;i < scoresList.size();i++){

            if(scoresList.get(i).getScoreHomePronos() != null && scoresList.get(i).getRemaining_time() > 0){

                scoresList.get(i).getScoreHomePronos().clear();
                scoresList.get(i).getScoreAwayPronos().clear();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Cached views of one row; pronosLayout is the panel of score buttons that scoresTouch shows
     * and hides.
     */
    static class ViewHolder {

        TextView titleLabel;
        Button score1;
        Button score2;
        Button score3;
        RelativeLayout pronosLayout;

    }

}
