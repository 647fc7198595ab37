/*
 * Drives the race-pick screen of one grid: it locks or unlocks the numbered horse buttons, shows
 * the official finishing order, the user's rank and winnings, and keeps the status label and the
 * validate button in step with how many horses are picked. initButton sets up a view once from the
 * saved picks, results and grid entry in the map under key. It also marks the picked buttons in
 * the shared list_button model. display_list_prono redraws the counter label, the validate button
 * and the pick summary after each change. getNormalizedProno cuts a pick list down to the
 * eight-or-nine range before it is used.
 */
package com.qualaza.pronosoftconcours.util;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.PMUButton;
import com.qualaza.pronosoftconcours.objects.PMUGame;

import java.util.ArrayList;
import java.util.Map;

public class HandlePMUGames {

    /**
     * Takes the read-only path when there are saved picks, when results exist, or when the grid's
     * remaining time is zero or less. list_button is laid out as one block of nbr_button entries
     * per grid, and the picks are written into the last block. For example, horse 3 with two grids
     * and nbr_button 20 maps to index 2 + 1*20 = 22. dictionnaire_grille must hold key, or every
     * lookup below throws.
     */
    public static  void initButton(ArrayList<Integer> list_prono, String key, ArrayList<Integer> list_result, Context context, View using_view, int nbr_button, Map<String, PMUGame> dictionnaire_grille,  ArrayList<ArrayList<PMUButton>> list_grille, ArrayList<PMUButton> list_button) {

        if(list_prono.size() > 0 || list_result.size() > 0 || dictionnaire_grille.get(key).getRemaining_time() <= 0){
            TextView label_error= (TextView) using_view.findViewById(R.id.label_error);

            // Clears any ok/ko icon and border left by display_list_prono, so the label starts
            // neutral.
            label_error.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0); // set icon
            label_error.setTextColor(Color.BLACK);
            label_error.setBackgroundResource(0);

            if(list_result.size() > 0){

                // Builds the finishing order from the first five results, for example "7 - 2 - 11
                // - 4 - 9". It needs at least five entries.
                String arrive = list_result.get(0).toString();
                for(int i = 1 ; i < 5 ; i++) {
                    arrive = arrive + " - " + list_result.get(i);
                }

                // A sixth entry means a second possible order. Entries 5 to 9 are appended after "
                // ou ", so a result list longer than five must hold at least ten.
                if(list_result.size() > 5){
                    arrive = arrive + " ou " + list_result.get(5);
                    for(int i = 6 ; i < 10 ; i++) {
                        arrive = arrive + " - " + list_result.get(i);
                    }
                }

                label_error.setBackgroundColor(context.getResources().getColor(R.color.font_gray));
                label_error.setTextColor(Color.WHITE);
                label_error.setText("Arrivée : " + arrive);


                // Rank and winnings are shown only if the user picked and the ranking is not the
                // "-1" marker. getWinnings must parse as a float for the colour test below.
                if(list_prono != null && list_prono.size() > 0 && (!dictionnaire_grille.get(key).getRanking().equals("-1"))) {
                    using_view.findViewById(R.id.rank_layout).setVisibility(View.VISIBLE);
                    ((TextView) using_view.findViewById(R.id.label_rank)).setText("Classement : " +StringHelper.addSpace(dictionnaire_grille.get(key).getRanking()));
                    ((TextView) using_view.findViewById(R.id.label_rankeme)).setText(StringHelper.handlePosition(dictionnaire_grille.get(key).getRanking()));
                    ((TextView) using_view.findViewById(R.id.label_winnings)).setText(StringHelper.addVirgule(dictionnaire_grille.get(key).getWinnings()));

                    // A negative amount is drawn in red and zero or more in green.
                    if(Float.parseFloat(dictionnaire_grille.get(key).getWinnings()) < 0 ){
                        ((TextView) using_view.findViewById(R.id.label_winnings)).setTextColor(context.getResources().getColor(R.color.red));
                    }else{
                        ((TextView) using_view.findViewById(R.id.label_winnings)).setTextColor(Color.parseColor("#4a720a"));
                    }

                }


                // Bloquer les buttons systematiquement si la course est finie
                for(int i = 1 ; i < 21 ; i++) {
                    // Button ids are looked up by the names "button1" to "button20", so the layout
                    // must define all twenty. Clear and validate are hidden again on each pass,
                    // which has the same effect as hiding them once.
                    int ressource_id = context.getResources().getIdentifier("button" + i, "id", context.getPackageName());
                    using_view.findViewById(ressource_id).setEnabled(false);
                    using_view.findViewById(R.id.button_clear).setVisibility(View.GONE);
                    using_view.findViewById(R.id.button_validate).setVisibility(View.GONE);
                }

            }else{

                // When there are no results yet, the label shows either that no pick exists or the
                // date the pick was validated.
                if(list_prono.size() == 0)
                    label_error.setText("Pas de pronostic");
                else
                    label_error.setText("Validé le : "+DateHelper.getDate(dictionnaire_grille.get(key).getDate_prono()));

                label_error.setBackgroundColor(Color.WHITE);

                // Bloquer les buttons systematiquement si la course est finie
                if(dictionnaire_grille.get(key).getRemaining_time() <= 0) {
                    // Same lock-down as in the result branch, applied only once the race time has
                    // run out.
                    for(int i = 1 ; i < 21 ; i++) {
                        int ressource_id = context.getResources().getIdentifier("button" + i, "id", context.getPackageName());
                        using_view.findViewById(ressource_id).setEnabled(false);
                        using_view.findViewById(R.id.button_clear).setVisibility(View.GONE);
                        using_view.findViewById(R.id.button_validate).setVisibility(View.GONE);
                    }

                }
            }

            // Forcer l'affichage Annulé si la course est annulé
            if(dictionnaire_grille.get(key).getStatus() != null && dictionnaire_grille.get(key).getStatus().equals("cancel")){
                // Runs after the other label texts, so a "cancel" status always overrides the
                // arrival order or the validation date.
                label_error.setText("Course annulée");
            }

            // Désactiver le bouton de validation
            Button button_validate = (Button) using_view.findViewById(R.id.button_validate);
            // Every read-only case leaves validation greyed out and disabled. The editable case is
            // left to display_list_prono.
            button_validate.setEnabled(false);
            button_validate.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
            button_validate.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
        }

        // Afficher les chevaux déjà pronostiqués
        for(int i = 0 ; i < list_prono.size() ; i++) {
            // A value of -1 marks an empty slot and is skipped. Any other value is a horse number
            // that matches the "buttonN" id.
            if(list_prono.get(i) != -1) {
                int ressource_id = context.getResources().getIdentifier("button" + String.valueOf(list_prono.get(i)), "id", context.getPackageName());
                using_view.findViewById(ressource_id).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.pmu_button_set));


                //Stocker la nouvelle requete de pronostic
                list_button.get((list_prono.get(i)-1)+(list_grille.size()-1)*nbr_button).setSelect(true);
                // Keeps the model in step with the drawn button, so later redraws from list_button
                // show the same selection.
                list_button.get((list_prono.get(i)-1)+(nbr_button)*(list_grille.size()-1)).setBg(context.getResources().getDrawable(R.drawable.pmu_button_set));

                // The ninth pick (i == 8) is the reserve horse. It gets the brown corner
                // background in place of the normal selected one.
                if(i == 8) using_view.findViewById(ressource_id).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.brown_corner));
            }
        }
    }


    /**
     * The picked count chooses the state. One is singular and disabled. More than nine is a red
     * error. Eight or nine enables validation in green. Zero shows a prompt if isEnable, else "no
     * pick". Two to seven show a neutral, disabled count. The summary line then shows up to eight
     * picks plus a reserve in brackets.
     */
    public static void display_list_prono(ArrayList<Integer> list_prono, Context context, View using_view, ArrayList<Integer> list_result, Boolean isEnable) {
        TextView label_error= (TextView) using_view.findViewById(R.id.label_error);

        Button button_validate = (Button) using_view.findViewById(R.id.button_validate);
        //Mettre a jour le compteur des pronos
        if(list_prono.size() == 1){
            label_error.setText("Vous avez sélectionné " + list_prono.size() + " cheval");

            label_error.setBackgroundResource(0);
            label_error.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0); // set icon

            button_validate.setEnabled(false);
            button_validate.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
            button_validate.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
        }else if(list_prono.size() > 9){
            label_error.setText("Vous avez sélectionné plus de 9 chevaux");

            label_error.setTextColor(context.getResources().getColor(R.color.red));
            label_error.setBackgroundResource(R.drawable.red_border);
            label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko,0,0,0); // set icon

            button_validate.setEnabled(false);
            button_validate.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
            button_validate.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
        }else if((list_prono.size() == 8 || list_prono.size() == 9)) {
            button_validate.setEnabled(true);
            button_validate.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
            button_validate.setTextColor(Color.WHITE);

            label_error.setTextColor(context.getResources().getColor(R.color.font_green));
            label_error.setText("Vous avez sélectionné " + list_prono.size() + " chevaux");

            label_error.setBackgroundResource(R.drawable.green_border);
            label_error.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok,0,0,0); // set icon
        }else if (list_prono.size() == 0) {
            if(isEnable){
                label_error.setText("Veuillez saisir votre pronostic");
            }else{
                label_error.setText("Pas de pronostic");
            }

            label_error.setTextColor(Color.BLACK);
            label_error.setBackgroundResource(0);
            button_validate.setEnabled(false);
            button_validate.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
            button_validate.setTextColor(context.getResources().getColor(R.color.button_dark_gray));

            label_error.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0); // set icon

        }else{
            label_error.setText("Vous avez sélectionné " + list_prono.size() + " chevaux");

            label_error.setTextColor(Color.BLACK);
            label_error.setBackgroundResource(0);
            button_validate.setEnabled(false);
            button_validate.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
            button_validate.setTextColor(context.getResources().getColor(R.color.button_dark_gray));

            label_error.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0); // set icon
        }
        // Dessiner le pronostic

        TextView label_pronostic = (TextView) using_view.findViewById(R.id.label_pronostic);
        // prono_string collects HTML text, and spannableString is rebuilt from it after each
        // addition, so the final span holds the whole line without the font tags.
        label_pronostic.setText("");
        String prono_string = "";
        SpannableString spannableString = new SpannableString(prono_string);
        ArrayList<Integer> pos_good = new ArrayList<Integer>();
        // Fixed nine slots. The first eight show a number or "?", and the ninth appears only when
        // a ninth pick exists.
        for (int i = 0; i < 9; i++) {
            if (list_prono.size() > i) {


                if (i == 0) {
                    Boolean good_prono = false;

                    if (list_result != null) {
                        for (int j = 0; j < 5; j++) {
                            if (list_result.size() > 0 && list_prono.get(i).equals(list_result.get(j))) {
                                prono_string = prono_string + "<font color=#000000>" + list_prono.get(i).toString() + "</font>";
                                spannableString = new SpannableString(Html.fromHtml(prono_string));
                                // Positions are measured on the rendered text, where the tags are
                                // gone, so the end minus the number's length gives its start. For
                                // example, picks [4, 12] with 12 in the top five render "4 - 12",
                                // and the span covers 4 to 6.
                                pos_good.add(spannableString.length() - list_prono.get(i).toString().length());
                                pos_good.add(spannableString.length());
                                good_prono = true;
                            }
                        }
                    }
                    if (!good_prono) {
                        prono_string += list_prono.get(i).toString();
                        spannableString = new SpannableString(Html.fromHtml(prono_string));

                    }
                } else if (i == 8) {
                    Boolean good_prono = false;
                    if (!good_prono) {
                        // The reserve horse is always shown in brackets and is never checked
                        // against the results.
                        prono_string = prono_string + " - (" + list_prono.get(i).toString() + ")";
                        spannableString = new SpannableString(Html.fromHtml(prono_string));
                    }
                } else {
                    Boolean good_prono = false;
                    if (list_result != null) {
                        for (int j = 0; j < 5; j++) {
                            if (list_result.size() > 0 && list_prono.get(i).equals(list_result.get(j))) {
                                prono_string = prono_string + " - <font color=#000000>" + list_prono.get(i).toString() + "</font>";
                                spannableString = new SpannableString(Html.fromHtml(prono_string));
                                pos_good.add(spannableString.length() - list_prono.get(i).toString().length());
                                pos_good.add(spannableString.length());
                                good_prono = true;
                            }
                        }
                    }
                    if (!good_prono) {
                        prono_string = prono_string + " - " + list_prono.get(i).toString();
                        spannableString = new SpannableString(Html.fromHtml(prono_string));
                    }
                }


            } else {
                if(i == 0) {
                    // With no picks at all, the summary reads "? - ? - ? - ? - ? - ? - ? - ?",
                    // eight placeholders and no reserve.
                    prono_string += "?";
                    spannableString = new SpannableString(Html.fromHtml(prono_string));

                } else if(i != 8) {
                    prono_string = prono_string + " - ?";
                    spannableString = new SpannableString(Html.fromHtml(prono_string));
                }
            }
        }
        // pos_good holds start and end pairs. Each pair gets a white background to mark a horse
        // that finished in the first five.
        for(int i = 0 ; i < pos_good.size() ; i+=2){
            Object currentWhiteSpan = new BackgroundColorSpan(Color.WHITE);
            spannableString.setSpan(currentWhiteSpan, pos_good.get(i), pos_good.get(i+1), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }


        label_pronostic.setText(spannableString);


    }

    /**
     * Works on the list passed in and returns that same list. It acts only when more than eight
     * horses are picked: at most one pick matching a non-runner is removed, and the outer loop is
     * stopped by setting i past the end.
     */
    public static ArrayList<Integer> getNormalizedProno(ArrayList<Integer> pronos, ArrayList<Integer> nonPartants){
        if(pronos.size() > 8) {
            for (int i = 0 ; i < pronos.size() ; i++) {
                for (int j = 0; j < nonPartants.size(); j++) {
                    if (pronos.get(i).equals(nonPartants.get(j))) {
                        pronos.remove(i);
                        i = pronos.size()+1;
                        break;
                    }
                }
            }
        }

        // If the list is still over eight, the last pick is dropped. For example, nine picks with
        // one non-runner become eight through the removal alone, and nine picks with none lose
        // their last entry.
        if(pronos.size() > 8){
            // Tronquer la liste
            pronos.remove(pronos.size()-1);
        }

        return pronos;
    }


}
