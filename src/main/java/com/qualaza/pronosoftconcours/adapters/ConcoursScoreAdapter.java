/*
 * Drives an expandable list of prediction grids: each grid takes one group row per match plus a
 * closing row with clear and validate controls, and each match row has a single child holding a
 * panel of score buttons. Tapping one of a match's three slot buttons stores the slot in
 * touchButton and expands the child. Tapping a score there writes it into the match's parallel
 * home and away prono lists, then collapses the row and redraws. The closing row counts the chosen
 * scores through checkIfValide to enable validation, and validate posts the XML from createXml on
 * a background thread and updates the row from the reply.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.Score;
import com.qualaza.pronosoftconcours.objects.ScoreGames;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.QualazaTracker;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Group positions are flat: each grid's block follows all earlier blocks, its match rows come
 * first and its closing row last. Example with grids of 3 and 2 matches: positions 0–2 are
 * matches, 3 closes grid 0, 4–5 are matches and 6 closes grid 1.
 */
public class ConcoursScoreAdapter extends BaseExpandableListAdapter{

	/**
	 * Grids in display order; the list passed in is kept by reference, so prono edits land in the
	 * caller's objects.
	 */
	private ArrayList<ScoreGames> scoresGames = new ArrayList<ScoreGames>();
	
	LayoutInflater layoutInflater;
	
	private Context context;
	
	/**
	 * Expanded and collapsed by scoresTouch and pronosTouch, so its group positions must match
	 * this adapter's.
	 */
	private ExpandableListView expandableListView;
	
	/**
	 * Goes into the submitted XML, the tracking label and the GamesActive key.
	 */
	private String concoursKey;
	
	/**
	 * Shown when validate starts and hidden once the reply or a failure is handled.
	 */
	private RelativeLayout loaderView;
	
	/**
	 * Maps a match row's group position to the slot, 1 to 3, whose tap opened its child;
	 * pronosTouch reads it to place the chosen score, and the entry is removed whenever the row
	 * collapses.
	 */
	private HashMap<Integer,Integer> touchButton = new HashMap<Integer, Integer>();
	
	public ConcoursScoreAdapter(ArrayList<ScoreGames> scoresGames,Context context,ExpandableListView expandableListView,String concoursKey,RelativeLayout loaderView) {
		super();
		this.scoresGames =scoresGames;
		this.context = context;
		this.expandableListView = expandableListView;
		this.concoursKey = concoursKey;
		this.loaderView = loaderView;
		this.layoutInflater = LayoutInflater.from(context);
	}

	
	/**
	 * Adds each grid's match count plus one for its closing row; grids of 3 and 2 matches give 4 +
	 * 3 = 7.
	 */
	@Override
	public int getGroupCount() {
		int nbrGroup = 0;
		for(int i = 0;i<scoresGames.size();i++){
			nbrGroup += scoresGames.get(i).getNbr_match()+1;
		}
		return nbrGroup;
	}

	/**
	 * Each group has exactly one child, the panel of score buttons for a match row.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	/**
	 * Walks the cumulative block ends until the position falls below one. Example with grids of 3
	 * and 2 matches: position 3 is below 4, so grid 0; position 4 is not, but is below the next
	 * end, 7, so grid 1. Past the last block it returns null.
	 */
	@Override
	public ScoreGames getGroup(int groupPosition) {
		int j = 0;
		for(int i = 0;i<scoresGames.size();i++){	
			j += scoresGames.get(i).getScoresList().size()+1;
			if(groupPosition<j){
				return scoresGames.get(i);
			}
		}
        return null;
    }
	
	/**
	 * Subtracts whole blocks of match count plus one while the position lies past the current
	 * block, leaving the index inside the grid. Example with grids of 3 and 2 matches: position 5
	 * is past 3, drops by 4 to 1, which is not past 2, so match 1 of grid 1. A closing row yields
	 * its grid's match count, one past the last match.
	 */
	public int getMatchPosition(int groupPosition) {
		for(int i = 0;i<scoresGames.size();i++){	
			if(groupPosition>scoresGames.get(i).getNbr_match()){
				groupPosition -=1;
				groupPosition -=scoresGames.get(i).getNbr_match();
			}else{
				break;
			}
		}
		return groupPosition;
    }
	
	/**
	 * True at the start of a grid's block, the row that carries the grid title: 0 and 4 for grids
	 * of 3 and 2 matches.
	 */
	public boolean isFirstItem(int groupPosition) {
		int j = 0;
		for(int i = 0;i<scoresGames.size();i++){
			if(groupPosition == j){
				return true;
			}
			j += scoresGames.get(i).getScoresList().size()+1;
		}
		return false;
    }
	
	/**
	 * The first grid's closing row sits at its match count and each later block adds size plus
	 * one, so grids of 3 and 2 matches give 3 and 6.
	 */
	public boolean isLastItem(int groupPosition) {
		int j = 0;
		for(int i = 0;i<scoresGames.size();i++){	
			if(i==0){
				j += scoresGames.get(i).getScoresList().size();
			}else{
				j += scoresGames.get(i).getScoresList().size()+1;
			}
			if (groupPosition == j) {
				return true;
			}
		}
		return false;
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getScoresList().get(childPosition);
	}

	/**
	 * Ids carry no meaning here; hasStableIds returns false to match.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Draws either a grid's closing row or one match row in the shared title layout, recycling
	 * views through ViewHolderTitle; every part is hidden first so a recycled view keeps nothing
	 * from the row it showed before.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		
		final ViewHolderTitle title;
		
		// Views are looked up once per inflated layout and cached in its tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.element_concours_score_title, null);
			title = new ViewHolderTitle();
			
			title.titleGrid = (TextView) convertView.findViewById(R.id.titleGridLabel);
			title.titleMatch = (TextView) convertView.findViewById(R.id.titleLabel);
			title.score1 = (Button) convertView.findViewById(R.id.score1);
			title.score2 = (Button) convertView.findViewById(R.id.score2);
			title.score3 = (Button) convertView.findViewById(R.id.score3);
			
			title.validateLayout = (RelativeLayout) convertView.findViewById(R.id.validateLayout);
			title.topLayout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
			
			title.clearBtn= (Button) convertView.findViewById(R.id.button_clear);
			title.validateBtn= (Button) convertView.findViewById(R.id.button_validate);
			
			title.errorLabel  = (TextView) convertView.findViewById(R.id.label_error);
			
			title.rankLayout = (RelativeLayout) convertView.findViewById(R.id.rank_layout);
			title.rankLabel  = (TextView) convertView.findViewById(R.id.label_rank);
			title.ptsLabel  = (TextView) convertView.findViewById(R.id.label_pts);
			title.emeLabel  = (TextView) convertView.findViewById(R.id.label_rankeme);
			
			convertView.setTag(title);
		} else {
			title = (ViewHolderTitle) convertView.getTag();
		}
		
		final 	ScoreGames grid = getGroup(groupPosition);
		
		title.titleGrid.setVisibility(View.GONE);
		title.titleMatch.setVisibility(View.GONE);
		title.validateLayout.setVisibility(View.GONE);
		title.topLayout.setVisibility(View.GONE);
		title.rankLayout.setVisibility(View.INVISIBLE);
		
		// Closing row: the rank if one is set, otherwise a status message.
		if(isLastItem(groupPosition)){
			
			
			title.validateLayout.setVisibility(View.VISIBLE);
			
			// A ranking of "-1" is treated like a missing one.
			if((grid.getRanking() !=null) && (!grid.getRanking().equals("-1"))){
				title.errorLabel.setVisibility(View.INVISIBLE);
				title.rankLayout.setVisibility(View.VISIBLE);
				title.rankLabel.setText("Classement : "+grid.getRanking());
				title.ptsLabel.setText(""+grid.getNbPoints());
				// Rank suffix: "er" for first place, "ème" for every other rank.
				if(grid.getRanking().equals("1"))title.emeLabel.setText("er");
				else title.emeLabel.setText("ème");
			}else{
				// Once a prono date exists and the grid is not flagged clear, the validation date
				// replaces the prompt; clear is set by the clear button and by every slot tap.
				if((grid.getDate_prono() != null) && (!grid.getClear())){
					clearErrorLabel(title.errorLabel);
					title.errorLabel.setText("Validé le "+DateHelper.getDate(grid.getDate_prono()));
				}
				else{
					// With no prono, a grid whose status is "closed" says none was made and any
					// other asks for one.
					if(grid.getStatus().equals("closed")){
						clearErrorLabel(title.errorLabel);
						title.errorLabel.setText("Pas de pronostic");
					}else{
						clearErrorLabel(title.errorLabel);
						title.errorLabel.setText("Veuillez faire votre pronostic");
					}
				}
			}
			
			// modified is set by pronosTouch and clear; it hides the rank on this one redraw and
			// is then reset.
			if(grid.getModified()){
				grid.setModified(false);
				title.rankLayout.setVisibility(View.INVISIBLE);
			}
			
			// An unsubmitted or edited grid recounts its scores, which sets the label and the
			// validate button state.
			if((grid.getDate_prono() == null) || (grid.getClear())){
				checkIfValide(groupPosition,title.errorLabel,title.validateBtn);
			}
			
			// Listeners are reattached on every bind so a recycled view acts on this row's grid
			// and position.
			title.clearBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flagging clear keeps the prompt and counts on screen at the next redraw
					// instead of the old validation date.
					grid.setClear(true);
					clear(groupPosition);
					title.errorLabel.setVisibility(View.VISIBLE);
					title.errorLabel.setText("Veuillez faire votre pronostic");
					clearErrorLabel(title.errorLabel);
				}
			});
			title.validateBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					validate(groupPosition,title.errorLabel,title.validateBtn);
				}
			});
		}else{
			title.titleMatch.setVisibility(View.VISIBLE);
			title.topLayout.setVisibility(View.VISIBLE);
			// Only a grid's first match row shows its short title, with the first match's date
			// formatted by DateHelper.
			if(isFirstItem(groupPosition)){
				title.titleGrid.setVisibility(View.VISIBLE);
				String dateEnd = grid.getScoresList().get(0).getDate();
				dateEnd = DateHelper.getDateFormat(dateEnd);
				title.titleGrid.setText(grid.getShortTitle() +" - "+ dateEnd);
			}
			
			// Index of this row's match inside its grid.
			int matchPosition = getMatchPosition(groupPosition);
			
			final Score score = grid.getScoresList().get(matchPosition);
			
			title.titleMatch.setText(score.getTeam_home()+ " - "+score.getTeam_away());
	
			// A non-null result other than "-1" is written between the team names.
			if((score.getScoreHomeResult() != null) && (!score.getScoreHomeResult().equals("-1"))){
				title.titleMatch.setText(score.getTeam_home()+ " "+score.getScoreHomeResult()+" - "+score.getScoreAwayResult()+" "+score.getTeam_away());
			}else{
				title.titleMatch.setText(score.getTeam_home()+ " - "+score.getTeam_away());	 
			}
			
			// All three slots start blank and grey; only the first three pronos fill a slot, in
			// order.
			title.score1.setText("? - ?");
			title.score2.setText("? - ?");
			title.score3.setText("? - ?");
			
			title.score1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
			title.score2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
			title.score3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
			
			title.score1.setTextColor(Color.BLACK);
			title.score2.setTextColor(Color.BLACK);
			title.score3.setTextColor(Color.BLACK);
			
			if(score.getScoreHomePronos() != null){
				for(int i = 0;i < score.getScoreHomePronos().size();i++){
					if(i==0){
						title.score1.setText(score.getScoreHomePronos().get(0)+" - "+score.getScoreAwayPronos().get(0));
						title.score1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
						title.score1.setTextColor(Color.WHITE);
						
					}else{
						if(i==1){
							title.score2.setText(score.getScoreHomePronos().get(1)+" - "+score.getScoreAwayPronos().get(1));
							title.score2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
							title.score2.setTextColor(Color.WHITE);
					
						}else{
							if(i==2){
								title.score3.setText(score.getScoreHomePronos().get(2)+" - "+score.getScoreAwayPronos().get(2));
								title.score3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
								title.score3.setTextColor(Color.WHITE);
								
							}
						}
					}
					
					
					// An exact score turns the slot green and a wrong outcome turns it red. A
					// right outcome with the wrong score keeps the filled drawable. The outcome
					// check reads slot i's prono alone.
					if((score.getScoreHomeResult() != null) && !score.getScoreHomeResult().equals("-1")){
						
						// Results of 3 or more become "+" through getPlusFromResult before
						// comparing, so a 4–1 result counts "+ - 1" as exact.
						if(score.getScoreHomePronos().get(i).equals(getPlusFromResult(score.getScoreHomeResult())) && score.getScoreAwayPronos().get(i).equals(getPlusFromResult(score.getScoreAwayResult()))){
							Log.d("GOOD","SCORE");
							if(i==0){
								title.score1.setBackgroundColor(Color.parseColor("#c3e497"));
							}else{
								if(i==1){
									title.score2.setBackgroundColor(Color.parseColor("#c3e497"));
								}else{
									if(i==2){
										title.score3.setBackgroundColor(Color.parseColor("#c3e497"));
									}
								}
							}
						}else{
							if(checkIfGoodResult(score,i)){
								Log.d("GOOD","RESULT");
							}else{
								
								Log.d("MAUVAIS","BOUH");
								if(i==0){
									title.score1.setBackgroundColor(Color.parseColor("#f4c5c0"));
								}else{
									if(i==1){
										title.score2.setBackgroundColor(Color.parseColor("#f4c5c0"));
									}else{
										if(i==2){
											title.score3.setBackgroundColor(Color.parseColor("#f4c5c0"));
										}
									}
								}
								
							}
						}
					}
				}	
			}
			
			// Slot taps are wired only while remaining_time is at least 0; each flags the grid
			// clear and passes slot 1, 2 or 3 to scoresTouch.
			if(score.getRemaining_time() > -1){
				title.score1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						grid.setClear(true);
						scoresTouch(1,groupPosition);
					}
				});
				
				title.score2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						grid.setClear(true);
						scoresTouch(2,groupPosition);
					}
				});
				
				title.score3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						grid.setClear(true);
						scoresTouch(3,groupPosition);
					}
				});
			}else{
				// A recycled row must not keep the listeners of the open match it showed before.
				title.score1.setOnClickListener(null);
				title.score2.setOnClickListener(null);
				title.score3.setOnClickListener(null);
			}
		}
		return convertView;
	}

	/**
	 * Fills a match row's score panel: each button in pronosLayout is reset to grey, then turned
	 * white on the filled drawable when its text equals one of the match's pronos written as home
	 * - away, such as "2 - 1". Each button's listener hands its own text to pronosTouch.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.element_concours_score_content, null);
			holder = new ViewHolder();
			
			holder.pronosLayout = (RelativeLayout) convertView.findViewById(R.id.pronosLayout);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The child resolves its match from the group position, the same way getGroupView does.
		ScoreGames grid = getGroup(groupPosition);
		
		int matchPosition = getMatchPosition(groupPosition);
		
		final 	Score score = grid.getScoresList().get(matchPosition);
	
		for(int i = 0;i<holder.pronosLayout.getChildCount();i++){
			holder.pronosLayout.getChildAt(i).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score_nc));
			((Button)holder.pronosLayout.getChildAt(i)).setTextColor(Color.BLACK);
			holder.pronosLayout.getChildAt(i).setSelected(false);
			if(score.getScoreHomePronos()!=null){
				for(int j = 0;j< score.getScoreHomePronos().size();j++){
					holder.pronosLayout.getChildAt(i).setTag(null);
					String prono = score.getScoreHomePronos().get(j)+" - "+score.getScoreAwayPronos().get(j);
					if(((Button)holder.pronosLayout.getChildAt(i)).getText().equals(prono)){
						holder.pronosLayout.getChildAt(i).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.score));
						((Button)holder.pronosLayout.getChildAt(i)).setTextColor(Color.WHITE);
						holder.pronosLayout.getChildAt(i).setSelected(true);
						holder.pronosLayout.getChildAt(i).setTag(""+j);
					}
				}
			}
			
			holder.pronosLayout.getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pronosTouch(v,score,groupPosition);
				}
			});	
		
		}
		
		return convertView;
	}

	/**
	 * Children are not selectable; taps reach the score buttons through their own listeners.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	/**
	 * Removes the border background and leading icon and restores black text, undoing the green or
	 * red look set by checkIfValide and validate.
	 */
	public void clearErrorLabel(TextView errorLabel){
		errorLabel.setBackgroundResource(0);
		errorLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		errorLabel.setTextColor(Color.BLACK);
	}
	
	/**
	 * Writes the tapped score into the match's pronos at the slot stored for this row, then closes
	 * the panel and redraws.
	 */
	public void pronosTouch(View v,Score score,int groupPosition){
		
		getGroup(groupPosition).setModified(true);
		
		Button button = (Button)v;
		String text = button.getText().toString();
		// The text is read as home character first and away character last, so "2 - 1" gives "2"
		// and "1"; each side must be a single character such as a digit or "+".
		String home = text.substring(0,1);
		String away = text.substring(text.length()-1, text.length());
		
		// Unboxing throws a NullPointerException when no slot is stored for this row, so the child
		// must have been opened through scoresTouch.
		int slot = touchButton.get(groupPosition);
		
		// Picking a score already chosen removes it through checkIfAlreadyProno and nothing else
		// changes. Otherwise, with one prono, slot 1 replaces it and slots 2 or 3 append. With
		// two, slots 1–2 replace at slot-1 and slot 3 appends. With three, the tapped slot is
		// replaced, so the lists never grow past three.
		if((score.getScoreHomePronos() == null) || (score.getScoreHomePronos().size() == 0)){
			// With no pronos yet, the tap starts both lists with this score whatever the slot.
			score.setScoreHomePronos(new ArrayList<String>());
			score.getScoreHomePronos().add(home);
			score.setScoreAwayPronos(new ArrayList<String>());
			score.getScoreAwayPronos().add(away);
		}else{
			if(score.getScoreHomePronos().size() == 1){
				if(!checkIfAlreadyProno(score, home, away)){
					if(slot == 1){
						score.getScoreHomePronos().set(0, home);
						score.getScoreAwayPronos().set(0, away);
					}else{
						if((slot ==2)||(slot ==3)){
							score.getScoreHomePronos().add(home);
							score.getScoreAwayPronos().add(away);
						}
					}
				}
			}else{
				if(score.getScoreHomePronos().size() == 2){
					
					if(!checkIfAlreadyProno(score, home, away)){	
					
						if((slot ==1)||(slot ==2)){
							score.getScoreHomePronos().set(slot-1, home);
							score.getScoreAwayPronos().set(slot-1, away);
						}else{
							if(slot ==3){
								score.getScoreHomePronos().add(home);
								score.getScoreAwayPronos().add(away);
							}
						}
					}
				}else{
					if(score.getScoreHomePronos().size() == 3){
						if(!checkIfAlreadyProno(score, home, away)){	
							score.getScoreHomePronos().set(slot-1, home);
							score.getScoreAwayPronos().set(slot-1, away);
						}
					}
				}
			}
		}
	
		// Forgetting the slot before collapsing keeps touchButton in step with the expanded rows.
		touchButton.remove(groupPosition);
		expandableListView.collapseGroup(groupPosition);
		notifyDataSetChanged();
	}
	
	/**
	 * Not a pure test: the first pair equal to home and away is removed from both lists before
	 * returning true, which is how a second tap on a chosen score unselects it. Example: pronos
	 * ["1","2"] and ["0","2"] with a tap on "2 - 2" leave ["1"] and ["0"].
	 */
	public boolean checkIfAlreadyProno(Score score,String home,String away){
		
		for(int i = 0;i<score.getScoreHomePronos().size();i++){
			if(score.getScoreHomePronos().get(i).equals(home)&&(score.getScoreAwayPronos().get(i).equals(away))){
				score.getScoreHomePronos().remove(i);
				score.getScoreAwayPronos().remove(i);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Toggles the match's panel: an open panel is closed and its slot forgotten, whichever slot
	 * was tapped, and a closed one is opened after storing the tapped slot for pronosTouch.
	 */
	public void scoresTouch(int sender,int groupPosition){
		
		if(expandableListView.isGroupExpanded(groupPosition)){
			touchButton.remove(groupPosition);
			expandableListView.collapseGroup(groupPosition);
		} else {
			touchButton.put(groupPosition, sender);
			expandableListView.expandGroup(groupPosition);
		}
	}

	
	/**
	 * Maps a result into the prono alphabet, where every score of 3 or more is "+": "4" gives "+"
	 * and "2" stays "2". A non-numeric result throws NumberFormatException.
	 */
	public String getPlusFromResult(String result){
		if(Integer.parseInt(result) >= 3){
			return "+";
		}else{
			return result;
		}
	}
	/**
	 * True when the match's prono at index prono predicts the right outcome (home win, away win or
	 * draw), whatever the exact score. For a home win a "+" home side counts as 3, so "+ - 2"
	 * passes and "1 - +" fails. Any "+" fails a draw, and "+ - +" always fails. Requires a real
	 * result, not "-1".
	 */
	public Boolean checkIfGoodResult(Score score,int prono){
		
		String homeScore = score.getScoreHomeResult();
		String awayScore = score.getScoreAwayResult();
		
		Boolean isGood = true;
		
		// Both result sides above 3, as in 4–5, give false without reading the pronos.
		if((Integer.parseInt(homeScore)>3)&&(Integer.parseInt(awayScore)>3)){
			return !isGood;
		}
		
		Boolean home = false;
		Boolean away = false;
		Boolean nul = false;
			
		// Exactly one of home, away and nul becomes true from the real result.
		if(Integer.parseInt(homeScore)>Integer.parseInt(awayScore)){
			home = true;
		}else{
			if(Integer.parseInt(homeScore)<Integer.parseInt(awayScore)){
				away = true;
			}else{
				if(Integer.parseInt(homeScore)==Integer.parseInt(awayScore)){
					nul = true;
				}
			}
		}
		
		// Only index prono is examined; an index past the list skips every check and returns true.
		for(int i = 0;i<score.getScoreHomePronos().size();i++){
			if(i != prono) continue;
			
			String homeProno = score.getScoreHomePronos().get(i);
			String awayProno = score.getScoreAwayPronos().get(i);
			
			if((homeProno.equals("+"))&&(awayProno.equals("+"))){
				return !isGood;
			}
			
			if(home){
				// A home "+" counts as 3, above any digit 0–2 the away side holds, while an away
				// "+" can never be beaten and so fails.
				if(homeProno.equals("+")) homeProno = "3";
				if((awayProno.equals("+")) || (Integer.parseInt(homeProno)<=Integer.parseInt(awayProno))){
					return !isGood;
				}	
			}else{
				if(away){
					if(awayProno.equals("+")) awayProno = "3";
					if((homeProno.equals("+")) || (Integer.parseInt(homeProno)>=Integer.parseInt(awayProno))){
						return !isGood;
					}
				}else{
					if(nul){
						if((homeProno.equals("+")) || (awayProno.equals("+")) || (Integer.parseInt(homeProno)!=Integer.parseInt(awayProno))){
							return !isGood;
						}
					}
				}
			}
		}
				
		return isGood;
	}
	
	/**
	 * Counts the scores chosen on matches whose remaining_time is at least 0, compares them with a
	 * target and styles the label and validate button from the outcome.
	 */
	public void checkIfValide(int groupPosition,TextView errorLabel,Button validateButton){
		
		Boolean isValid = true;
		
		ScoreGames grid = getGroup(groupPosition);
		
		int nbrPronos = 0;
		int nbrPronosFinis = 0;
		int nbrScores = grid.getScoresList().size();
		int nbrMatchOuvert = grid.getScoresList().size();
		int nbrMatchFinis = 0;
		
		// nbrPronos sums every prono and nbrPronosFinis those on matches with remaining_time below
		// 0; nbrMatchOuvert and nbrMatchFinis both end as the number of matches with
		// remaining_time of 0 or more.
		for(int i= 0;i<grid.getScoresList().size();i++){
			if((grid.getScoresList().get(i).getScoreAwayPronos()!=null)&&(grid.getScoresList().get(i).getScoreHomePronos()!=null)&&(grid.getScoresList().get(i).getScoreAwayPronos().size()>0)){
				nbrPronos+=grid.getScoresList().get(i).getScoreHomePronos().size();
			}
			if((grid.getScoresList().get(i).getScoreAwayPronos()!=null)&&(grid.getScoresList().get(i).getScoreHomePronos()!=null)&&(grid.getScoresList().get(i).getScoreAwayPronos().size()>0)&&(grid.getScoresList().get(i).getRemaining_time()<0)){
				nbrPronosFinis+=grid.getScoresList().get(i).getScoreHomePronos().size();
			}
			
			if(grid.getScoresList().get(i).getRemaining_time() < 0){
				nbrMatchOuvert--;
			}else{
				nbrMatchFinis++;
			}
		}
		
		// Pronos on matches that can still be edited.
		int nbrPronosRestant = nbrPronos - nbrPronosFinis;
		
		// The target is three per open match when that fits both the match count and the match
		// count less the locked pronos, otherwise the match count less the locked pronos. Examples
		// with 10 matches: all open gives 30 > 10, so 10; 8 below zero time without pronos and 2
		// open gives 6, so 6; the same with 8 locked pronos fails 6 <= 2, so 2. No open match
		// gives 0.
		if(((nbrMatchOuvert*3)<=nbrScores)&&((nbrMatchOuvert*3)<=grid.getScoresList().size()-nbrPronosFinis)){
			nbrScores = nbrMatchOuvert*3;
		}else{
			if(nbrMatchFinis>0)nbrScores -= nbrPronosFinis;
			
		}
	

		// Only an exact count enables validation.
		if(nbrPronosRestant != nbrScores){
			isValid = false;
		}

		errorLabel.setVisibility(View.VISIBLE);

		if(isValid){
			
			errorLabel.setTextColor(context.getResources().getColor(R.color.font_green));
			if(nbrPronosRestant == 1){
				errorLabel.setText("Vous avez sélectionné "+nbrPronosRestant+" score sur "+ nbrScores);
			}else{
				errorLabel.setText("Vous avez sélectionné "+nbrPronosRestant+" scores sur "+ nbrScores);
			}
			
			errorLabel.setBackgroundResource(R.drawable.green_border);
			errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ok, 0, 0, 0);

			validateButton.setEnabled(true);
			validateButton.setTextColor(Color.WHITE);
			validateButton.setBackgroundColor(context.getResources().getColor(R.color.button_green));
			
		}else{
			
			validateButton.setEnabled(false);
			validateButton.setTextColor(Color.parseColor("#ff6e6e6e"));
			validateButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));

			// More pronos than matches in the grid shows in red as an error; fewer shows neutral,
			// as a prompt or a running count.
			if(nbrPronosRestant>grid.getScoresList().size()){
				
				
				errorLabel.setTextColor(context.getResources().getColor(R.color.red));

				errorLabel.setBackgroundResource(R.drawable.red_border);
				errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
				
				errorLabel.setText("Vous avez sélectionné "+nbrPronosRestant+" scores au lieu de " +nbrScores);
			}else{
				
				if(nbrPronosRestant == 0){
					clearErrorLabel(errorLabel);
					errorLabel.setText("Veuillez faire votre pronostic");

				}else{
					clearErrorLabel(errorLabel);
					errorLabel.setText("Vous avez sélectionné "+nbrPronosRestant+" score"+(nbrPronosRestant>1? "s":"") + " sur "+ nbrScores);
				}
			}
		}
	}
	
	/**
	 * Only matches with remaining_time above 0 lose their pronos, if they have any lists. Marking
	 * the grid modified hides the rank on the next redraw.
	 */
	public void clear(int groupPosition){
		for(int i = 0;i<getGroup(groupPosition).getScoresList().size();i++){
			if(getGroup(groupPosition).getScoresList().get(i).getScoreHomePronos() != null && getGroup(groupPosition).getScoresList().get(i).getRemaining_time() > 0){
				getGroup(groupPosition).getScoresList().get(i).getScoreHomePronos().clear();
				getGroup(groupPosition).getScoresList().get(i).getScoreAwayPronos().clear();
			}
		}
		getGroup(groupPosition).setModified(true);
		notifyDataSetChanged();
	}
	
	/**
	 * Logs in again before submitting so that the sid in the submit URL belongs to a fresh
	 * session. Both requests run off the main thread, and every view change goes through
	 * runOnUiThread, which requires context to be an Activity. On a failure the loader is hidden
	 * and "Pas de connexion" shown.
	 */
	public void validate(final int groupPosition,final TextView errorLabel,final Button validateButton){

		Log.d("VALIDATE","VALIDATE");
		
		final 	ScoreGames grid = getGroup(groupPosition);
		
		// The XML is built on the calling thread from the pronos as they stand when validate is
		// tapped.
		final String xml = createXml(grid);
		
		loaderView.setVisibility(View.VISIBLE);
			
		new Thread(){
		    public void run(){
		    	
		    	// With no answer or on an error the loader goes and "Pas de connexion" shows.
		    	final Runnable failed = new Runnable() {
		    		@Override
		    		public void run() {
		    			Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
		    			loaderView.setVisibility(View.GONE);
		    		}
		    	};
		    	try{
		    		
		    		//RE LOGGUE
		    		String xmlLogin = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());
						
		    		Log.d("HANDLEXML","222222");
		    		// The login reply goes through HandlePostHttp.handleXmlResponse before the
		    		// submit URL reads User.getSession_id().
		    		HandlePostHttp.handleXmlResponse(HandlePostHttp.sendXml(xmlLogin, Config.getServer_url()+"login.php"),context);
		    		
		    		//ENVOIE DU PRONO
			    	String data = HandlePostHttp.sendXml(xml, Config.getServer_url()+"submit_prono.php?sid="+User.getSession_id());
			    	
			    	if(data==null) {

			    		((Activity)context).runOnUiThread(failed);
			    		return;
			    	}
			    	// The tracking event is sent once any reply arrives, before its status is
			    	// read.
			    	QualazaTracker.getInstance().trackEvent(context,"valid","valid_"+concoursKey+"_"+grid.getKey(), "");
			    	
					final 	StackOverflowXmlParser parser = new StackOverflowXmlParser();
					
					Document doc = parser.getDomElement(data);
	
					// Each submit_prono_response element posts its own UI update.
					NodeList nl = doc.getElementsByTagName("submit_prono_response");
					
					for(int i = 0;i<nl.getLength();i++){
						final 	Element e = (Element) nl.item(i);
						((Activity)context).runOnUiThread(new Runnable() {
							public void run() {
								loaderView.setVisibility(View.GONE);
								// On "OK" the GamesActive entry keyed concoursKey-gridKey is
								// marked as having a prono and the button is disabled; any other
								// status re-enables it and turns the label red. Either way the
								// label shows the reply's message.
								if(parser.getValue(e, "status").equals("OK")){
									
									// The games list may not be loaded, as when the screen is
									// opened from the menu after a logout.
									if(GamesActive.getGamesActive().get(concoursKey+"-"+grid.getKey()) != null)
										GamesActive.getGamesActive().get(concoursKey+"-"+grid.getKey()).setHas_prono(true);
									
									
									validateButton.setEnabled(false);
									validateButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
									validateButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
									
									
									
								}else{
									
									validateButton.setEnabled(true);
									validateButton.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
									validateButton.setTextColor(Color.WHITE);
									
									errorLabel.setTextColor(context.getResources().getColor(R.color.red));
									errorLabel.setBackgroundResource(R.drawable.red_border);
									errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko, 0, 0, 0);
								}
								errorLabel.setText(parser.getValue(e, "message"));
								
							}
						});
					}
				
				}catch(Exception e){
					// Any exception, a parse error included, takes the same failure path as a
					// missing reply.
					e.printStackTrace();
					((Activity)context).runOnUiThread(failed);
				}
			}
	  	}.start();
		
	}
	
	/**
	 * Builds the submit body by string concatenation: concours_key, game_key and user_id, then one
	 * match element for each match whose pronos list is not null. Match id 12 with prono 2–1 gives
	 * <match><id>12</id><scores><score><score_home>2</score_home><score_away>1</score_away></score></scores></match>;
	 * a cleared match with empty lists still gives an empty scores element.
	 */
	public String createXml(ScoreGames grid){
		
		String xml = 	"<user_prono>" +
							"<concours_key>"+concoursKey+"</concours_key>" +
							"<game_key>"+grid.getKey()+"</game_key>" +
							"<user_id>"+User.getUser_id()+"</user_id>" +
							"<prono>";
		
		for(int i= 0;i<grid.getScoresList().size();i++){
			if((grid.getScoresList().get(i)).getScoreHomePronos()!=null){
				xml+= "<match>" +
							"<id>"+grid.getScoresList().get(i).getId()+"</id>" +
							"<scores>";
				
				for(int j = 0;j<(grid.getScoresList().get(i)).getScoreHomePronos().size();j++){
					xml += "<score>" +
								"<score_home>"+grid.getScoresList().get(i).getScoreHomePronos().get(j)+"</score_home>";

					xml += "<score_away>"+grid.getScoresList().get(i).getScoreAwayPronos().get(j)+"</score_away>"+
							"</score>";
				}
				
				xml +="</scores>" +
				"</match>";
			}
		}
		
		xml +=	"</prono>" +
				"</user_prono>";

		return xml;
	}
	
	/**
	 * Views of one title row, cached in its tag so recycled rows skip findViewById.
	 */
	static class ViewHolderTitle {
		TextView titleGrid;
		TextView titleMatch;
		Button score1;
		Button score2;
		Button score3;
		RelativeLayout validateLayout;
		RelativeLayout topLayout;
		Button clearBtn;
		Button validateBtn;
		
		TextView errorLabel;
		
		RelativeLayout rankLayout;
		TextView rankLabel;
		TextView ptsLabel;
		TextView emeLabel;
	  }
	
	/**
	 * Holds the score button panel of a child row.
	 */
	static class ViewHolder {
		RelativeLayout pronosLayout;
	  }
}
