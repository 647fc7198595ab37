/*
 * Marks up a grid view whose rows each hold three check boxes named checkBox(i*3+1),
 * checkBox(i*3+2) and checkBox(i*3+3), for the outcomes "1", "n" and "2". Views are looked up by
 * name through getIdentifier. initButton is the entry point: given a key into a map of LFGame
 * objects, it ticks the user's prediction with HandleProno, ticks the results the same way, and
 * recolours result boxes with handleEndGame. It then counts correct rows and fills the status,
 * winnings and ranking labels. HandleProno locks the validate button whenever a row is filled, and
 * initButton disables boxes and hides buttons once the grid date has passed.
 */
package com.qualaza.pronosoftconcours.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.LFGame;

import java.util.ArrayList;
import java.util.Map;

//---------------------------------------------------------------------------------------------
//handleEndGame => fixture de la colonne de droite sur la grille selon resultat final du match
//---------------------------------------------------------------------------------------------
public class HandleLFGames {
		
		/**
		 * Recolours the box of each row's result. If the prediction for row i contains the result,
		 * that box gets a green-check drawable; otherwise it gets the plain drawable for "1", "n"
		 * or "2". small selects the _small drawable set. Rows are walked by prediction size while
		 * results are read at the same index, so result_list needs at least as many entries as
		 * prono_list.
		 */
		public static void handleEndGame(ArrayList<String> prono_list,ArrayList<String> result_list,View v, Context context, Boolean small){
		int i;
		// j is incremented at the end of every pass, as i is, so it always equals i.
		int j = 0;
		
		if(small){
			
		}
		
		
		//pour chaque case concernee on repere pronos et on colorie colonne de droite
		for (i = 0; i < prono_list.size(); i++)
		{
			
			
			// si le prono contient le resultat
			if(result_list.size()>0 && prono_list.get(i).contains(result_list.get(j))){
				
					int ressource_id=0;
					// A "g" result, or a pending "?" one, that the prediction contains leaves the
					// grid untouched.
					if(result_list.get(i).equals("g") || result_list.get(i).equals("?")){
					}else{
					//si le resultat est 1 
						if(result_list.get(i).equals("1")){
							// Example: for row i=2, "1" maps to checkBox7, "n" to checkBox8 and
							// "2" to checkBox9.
							ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+1), "id", context.getPackageName());
						}
						else{
						
							if(result_list.get(i).equals("n"))
							{
								ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+2), "id", context.getPackageName());
								
								}
							else{
							
								// sinon si le resultat est 2
								if(result_list.get(i).equals("2"))
								{
								ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+3), "id", context.getPackageName());
							
									}
							}
						}
						
						//meme prono donc croix verte
						if(small){
							((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_check_ok_small));
						}
						else{
						((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_check_ok));
						}
					}
				  
			}else{
				// Reached when the prediction lacks the result. A "g" or "?" result matches none
				// of the three branches and leaves the row untouched.
				int ressource_id=0;
			
						
							//si le resultat est un 1
							if(result_list.get(i).equals("1"))
							{
								//colonne bleuclair
								
								ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+1),"id", context.getPackageName());
								if(small){
									((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_1_ok_small));
								}
								else{
								((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_1_ok));
								
								}
							}
							else{
								// sinon si le resultat est un x
								if(result_list.get(i).equals("n"))
								{
									//colonne bleuclair
								ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+2),"id", context.getPackageName());
								if(small){
									((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_n_ok_small));
								}
								else{
								((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_n_ok));
								}
								}else{
								// sinon si le resultat est un 2
								if(result_list.get(i).equals("2"))
								{
								//colonne bleuclair
									ressource_id=context.getResources().getIdentifier("checkBox"+
								(i*3+3), "id", context.getPackageName());
								if(small){
									((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_2_ok_small));
								}
								else{
								((CheckBox)v.findViewById(ressource_id)).setButtonDrawable(context.getResources().getDrawable(R.drawable.score_2_ok));
								}
								}
								}
							}
					}
				 
			
			j++;
			}
		}
	
	
	
	//-------------------------------------------------------------------------
	//handleProno => fixture des croix pour notre prono
	//-------------------------------------------------------------------------
	public static void HandleProno(ArrayList<String> list,View v, String key, Context context, Map<String, LFGame> dictionnaire_grille)
	{
		// Ticks boxes for one list of per-row values; it is called for both predictions and
		// results. Null, empty and "?" entries are skipped. "g" shows the row's matchGagnant
		// image, numbered from 1. Any other value ticks each box whose letter it contains, so "1n"
		// in row 0 ticks checkBox1 and checkBox2.
		int i;
	
		for(i=0; i<list.size(); i++)
		{
			if (list.get(i)!=null)
			{
				if (!list.get(i).equals(""))
				{				
					if(!list.get(i).equals("?"))
						{
						if(list.get(i).equals("g"))
						{
						int ressource_id=context.getResources().getIdentifier("matchGagnant"+(i+1), "id", context.getPackageName());
						ImageView gagnant_view= (ImageView)v.findViewById(ressource_id);
						gagnant_view.setVisibility(View.VISIBLE);
						
						}else{
						//sinon on place une croix devant le resultat revele
						if(list.get(i).contains("1")){
						int ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+1), "id", context.getPackageName());
						((CheckBox)v.findViewById(ressource_id)).setChecked(true);
						}
						if(list.get(i).contains("n"))
						{
						int i2=i*3+2;
						
						int ressource_id=context.getResources().getIdentifier("checkBox"+(i2), "id", context.getPackageName());
						((CheckBox)v.findViewById(ressource_id)).setChecked(true);
						}
						if(list.get(i).contains("2"))
						{
						int ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+3), "id", context.getPackageName());
						((CheckBox)v.findViewById(ressource_id)).setChecked(true);
						}
						}
						
						
						// Runs for every filled row and repeats the same label and button changes
						// each time. The label reads the prono date from dictionnaire_grille, so
						// key must be present there.
						TextView label_error = (TextView)v.findViewById(R.id.label_error);
				    	label_error.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				    	label_error.setTextColor(Color.BLACK);
				    	label_error.setBackgroundResource(R.drawable.result_border);
				    	
				    	label_error.setText("Validé le : "+DateHelper.getDate(dictionnaire_grille.get(key).getDate_prono()));
				    	Button button_validate = (Button) v.findViewById(R.id.button_validate);
				    	button_validate.setEnabled(false);
				    	button_validate.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
				    	button_validate.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
				    	
					}
				}
			}
		}
	
}
	
	
	/**
	 * Draws one grid. key must map to an LFGame in dictionnaire_grille. small selects compact
	 * drawables and presets the "no prediction" text.
	 */
	public static void initButton(View v, String key, Context context, Map<String, LFGame> dictionnaire_grille, Boolean small)
	{
		TextView label_error = (TextView)v.findViewById(R.id.label_error);
		if(small){
			label_error.setText("Pas de pronostic");
		}
		Log.d("GRILLE KEY", ""+key);
		
		if(dictionnaire_grille.get(key).getList_prono().size()> 0 )
		{
			Log.d("GRILLE", "HAS PRONO");
	    	// Prediction ticks come first. Result ticks at the next call are added on top, so the
	    	// result box of each row is ticked too.
	    	HandleProno(dictionnaire_grille.get(key).getList_prono(), v, key, context.getApplicationContext(), dictionnaire_grille);
		}
		
		if(dictionnaire_grille.get(key).getResult()!= null && dictionnaire_grille.get(key).getResult().size()> 0 )
			{
			Log.d("GRILLE", "HAS RESULT");
			int i = 0;
			int nbr_good = 0;
			int nbr_total = 0;
	    	HandleProno(dictionnaire_grille.get(key).getResult(), v, key, context.getApplicationContext(), dictionnaire_grille);
	    	handleEndGame(dictionnaire_grille.get(key).getList_prono(), dictionnaire_grille.get(key).getResult(), v, context.getApplicationContext(),small);
	    	// Example: prediction ["1","n2","2"] and results ["1","2","?"] give nbr_good 2 (rows 0
	    	// and 1) and nbr_total 2, because "?" rows are not counted.
	    	for (i = 0; i < dictionnaire_grille.get(key).getResult().size(); i++)
	    	{
	    		// Once the grid date is before the current UTC date, all three boxes of the row
	    		// are locked.
	    		if(DateHelper.getDateFromString(dictionnaire_grille.get(key).getDate()).before(DateHelper.getUTCDate()))
	    		{
	    			int ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+1), "id", context.getPackageName());
	    			v.findViewById(ressource_id).setEnabled(false);
	    			ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+2), "id", context.getPackageName());
	    			v.findViewById(ressource_id).setEnabled(false);
	    			ressource_id=context.getResources().getIdentifier("checkBox"+(i*3+3), "id", context.getPackageName());
	    			v.findViewById(ressource_id).setEnabled(false);
	    		}
	    		
	    		
	    		if(dictionnaire_grille.get(key).getList_prono().size()> 0)
	    		{
		    		// Result rows beyond the end of the prediction never count as good, but they
		    		// still count toward the total.
		    		if(dictionnaire_grille.get(key).getList_prono().size()> (i))
		    		{
			    		if (dictionnaire_grille.get(key).getList_prono().get(i).contains(dictionnaire_grille.get(key).getResult().get(i))
			    				|| dictionnaire_grille.get(key).getResult().get(i).equals("g"))
			    		{
			    			nbr_good++;
			    		}
		    		}
	    		}
	    		if(!dictionnaire_grille.get(key).getResult().get(i).equals("?"))
	    		{
	    			nbr_total++;
	    		}
	    		
	    		label_error = (TextView)v.findViewById(R.id.label_error);
	    	}
	    	if(DateHelper.getDateFromString(dictionnaire_grille.get(key).getDate()).before(DateHelper.getUTCDate()))
	    	{
		    	label_error.setBackgroundResource(R.drawable.result_border);
		    	// The score and ranking only show when a prediction exists and its first row is
		    	// not empty.
		    	if(dictionnaire_grille.get(key).getList_prono().size()!= 0 && !dictionnaire_grille.get(key).getList_prono().get(0).equals(""))
		    	{
		    		// A ranking of "-1" or "0" shows the running score instead of the ranking and
		    		// winnings.
		    		if(dictionnaire_grille.get(key).getRanking().equals("-1") || dictionnaire_grille.get(key).getRanking().equals("0"))
		    		{
		    			label_error.setText("Jeu en cours. Résultat : "+nbr_good+" sur "+nbr_total);
		    		}
		    		else
		    		{
						Log.d("WINNINGS", ""+dictionnaire_grille.get(key).getWinnings());
		    			
			    		// With winnings of "0", the winnings caption is hidden and its value label
			    		// shows the score instead.
			    		if(!dictionnaire_grille.get(key).getWinnings().equals("0")) {
			    			((TextView)v.findViewById(R.id.label_winnings)).setText(""+StringHelper.getGains(dictionnaire_grille.get(key).getWinnings()));
					    }else{
					    	v.findViewById(R.id.label_winnings_text).setVisibility(View.GONE);
					    	((TextView)v.findViewById(R.id.label_winnings)).setText("Résultat : "+nbr_good+" sur "+nbr_total);
					    }
					    v.findViewById(R.id.rank_layout).setVisibility(View.VISIBLE);
					    ((TextView)v.findViewById(R.id.label_rank)).setText("Classement : "+StringHelper.addSpace(dictionnaire_grille.get(key).getRanking()));
					    ((TextView)v.findViewById(R.id.label_rankeme)).setText(StringHelper.handlePosition(dictionnaire_grille.get(key).getRanking()));
					    
					    // The winnings string must parse as a float. Negative amounts are shown in
					    // red and all others in green.
					    if(Float.parseFloat(dictionnaire_grille.get(key).getWinnings()) < 0){
					    	((TextView)v.findViewById(R.id.label_winnings)).setTextColor(context.getResources().getColor(R.color.red));
		    			}else{
		    				((TextView)v.findViewById(R.id.label_winnings)).setTextColor(Color.parseColor("#4a720a"));
		    			}
		    		}
		    	}else{
				    //grille vide
		    		label_error.setText("Pas de pronostic");
				}
		    	 // Clearing and validating are hidden once the grid date has passed and results
		    	 // exist.
		    	 v.findViewById(R.id.button_clear).setVisibility(View.GONE);
				 v.findViewById(R.id.button_validate).setVisibility(View.GONE);
	    	}
	    }
		// This check runs after the result texts, so a cancelled status overwrites whatever label
		// text was set above.
		if(dictionnaire_grille.get(key).getStatus()!= null && 
				dictionnaire_grille.get(key).getStatus().equals("cancel")) {
		    	label_error.setText("Course annulée");
		}
		// A negative remaining time greys out the validate button the same way HandleProno does,
		// even when no row was filled.
		if(dictionnaire_grille.get(key).getRemaining_time() < 0)
		{
	    	Button button_validate = (Button) v.findViewById(R.id.button_validate);
	    	button_validate.setEnabled(false);
	    	button_validate.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
	    	button_validate.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
		}
	}
}
