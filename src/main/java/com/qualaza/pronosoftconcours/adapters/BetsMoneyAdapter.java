/*
 * Turns a list of selected tickets into rows of stake inputs, one per bet type. One to two
 * selections, or seven and more, give a single combined row. Three to six selections give one row
 * per "k among n" system for k from 2 to n-1, plus a final full-combination row. initMises builds
 * three parallel lists of equal length, one entry per row: per-row stakes, combination counts and
 * potential gains. Each edit to a row's input updates its stake, then recomputes the total stake
 * and the gains, and refreshes both labels. checkValide then sets the validate button and error
 * label from the total, the budget and the ticket limits.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Ticket;
import com.qualaza.pronosoftconcours.util.TabSystemPS;

import java.util.ArrayList;
import java.util.List;

public class BetsMoneyAdapter extends BaseAdapter {
	 /**
	  * initMises runs here on the incoming list, so the three parallel lists already match the row
	  * count before the first getView.
	  */
	 public BetsMoneyAdapter(Context context,List<Ticket> pronos,Button validateButton,int miseMax,TextView miseTotaleLabel,TextView GPMLabel, TextView errorLabel) {
	  layoutInflater = LayoutInflater.from(context);
	  
	  this.context = context; this.pronos=pronos; adapter=this;
	  this.validateButton=validateButton; this.miseMax=miseMax;
	  this.miseTotaleLabel=miseTotaleLabel; 
	  this.GPMLabel=GPMLabel;
	  initMises(pronos);
	  this.errorLabel=errorLabel;
	 }
	 LayoutInflater layoutInflater;
	 Context context;
	 private BetsMoneyAdapter adapter;
	 Button validateButton;
	 private TextView miseTotaleLabel, GPMLabel,errorLabel;
	 private int miseMax;
	 
	 
	 public TextView getErrorLabel() {
		return errorLabel;
	}
	public void setErrorLabel(TextView errorLabel) {
		this.errorLabel = errorLabel;
	}
	public int getNbrMaxTicket() {
		return nbrMaxTicket;
	}
	public void setNbrMaxTicket(int nbrMaxTicket) {
		this.nbrMaxTicket = nbrMaxTicket;
	}
	public int getNbrMatchByTicket() {
		return nbrMatchByTicket;
	}
	public void setNbrMatchByTicket(int nbrMatchByTicket) {
		this.nbrMatchByTicket = nbrMatchByTicket;
	}
	/**
	 * nbrMatchByTicket starts at 0, and checkValide disables validation when there are more
	 * selections than this. It must be set before any selection can be validated.
	 */
	private int nbrMatchByTicket,nbrMaxTicket;
	 
	 public ArrayList<Integer> getMultis() {
			return multis;
		}
		public void setMultis(ArrayList<Integer> multis) {
			this.multis = multis;
		}
		public double getOdd() {
			return Odd;
		}
		public void setOdd(double odd) {
			Odd = odd;
		}
		public ArrayList<Double> getGpms() {
			return gpms;
		}
		public void setGpms(ArrayList<Double> gpms) {
			this.gpms = gpms;
		}
		public int getMise() {
			return mise;
		}
		public void setMise(int mise) {
			this.mise = mise;
		}
		private List<Ticket> pronos = new ArrayList<Ticket>();
	 private ArrayList<Integer> mises = new ArrayList<Integer>();
	 /**
	  * Product of the odds of every selection. It is the payout multiplier of a full combination.
	  */
	 private double Odd=1;
	 private ArrayList<Integer> multis = new ArrayList<Integer>();
	 private ArrayList<Double> gpms= new ArrayList<Double>();
	 /**
	  * Total stake: each row's stake times its number of combinations.
	  */
	 private int mise=0;
	 private double gpm=0;
	 /**
	  * gpmSkipLimit starts at 0, so at that value every edit recomputes the gains.
	  */
	 int gpmSkipLimit=0, gpmSkipped=0;
	 
	 
	 public ArrayList<Integer> getMises() {
		return mises;
	}
	public void setMises(ArrayList<Integer> mises) {
		this.mises = mises;
	}
	public List<Ticket> getPronos() {
		return pronos;
	}
	public void setPronos(List<Ticket> pronos) {
		this.pronos = pronos;
	}
	/**
	 * Odd is recomputed from newPronos before the field is replaced.
	 */
	public void update(List<Ticket> newPronos)
	{		 
		 initMises(newPronos);
		 pronos=newPronos;
		 checkValide();
		 
	 }
	/**
	 * Resets all totals and rebuilds the parallel lists for newPronos, not for the current pronos
	 * field. Callers that replace the list must call this first.
	 */
	public void initMises(List<Ticket> newPronos)
	 {
		 Odd=1; mise=0; gpm=0; mises.clear(); multis.clear(); gpms.clear();
		 // Each odd is held as a string and parsed here. For two selections at 1.5 and 2.0, Odd
		 // becomes 3.0.
		 for(int i=0;i<newPronos.size();i++)
				Odd*=Double.parseDouble(newPronos.get(i).getOdd());
		 
		 //initialisation des mises par système à une case pour le calcul du gpm
		 if ((newPronos.size()<3)||(newPronos.size()>6)){ 
				 mises.add(0); gpms.add(0.0); multis.add(1);
		 }
		  else if ((newPronos.size()>2)&&(newPronos.size()<7)){
			  
			// Adds n-1 stakes and gains. Combination counts are added only from i=1, as C(n,i+1),
			// so index 0 holds C(n,2). For n=4 the loop gives [6, 4] and the final add below gives
			// [6, 4, 1].
			for (int i=0;i<newPronos.size()-1;i++){ mises.add(0); gpms.add(0.0);
				if (i>0) multis.add(getMulti(newPronos.size(),i+1));
			} 
			 // The last row is the full combination: a single bet.
			 multis.add(1);
			 
		 }
		 
	 }
	 
	 
	@Override
	public int getCount() {
		// Row count must match the size of the lists built by initMises, since getView indexes
		// them by position.
		if ((pronos.size()<3)||(pronos.size()>6))
		return 1;
		 else if ((pronos.size()>2)&&(pronos.size()<7))
			 return pronos.size()-1;
		return 1;
	}

	@Override
	public Object getItem(int position) {
	  
	  return pronos.get(position);
	}

	
	@Override
	public long getItemId(int position) {
	  return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
			
		if (convertView == null) {
			
			convertView = layoutInflater.inflate(R.layout.element_bet_money, null);
			holder = new ViewHolder();
			
			holder.titleBet = (TextView) convertView.findViewById(R.id.titleMoneyLabel);
			holder.multiLabel = (TextView) convertView.findViewById(R.id.multiLabel);
			holder.moneyEdit = (EditText) convertView.findViewById(R.id.moneyEdit);
			
			convertView.setTag(holder);
		} else {
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		// This 8-selection check runs on every bind; checkValide, which runs at the end of
		// getView, applies the nbrMatchByTicket limit on top of it.
		if (pronos.size()>8){
			disableValidateButton();
			errorLabel.setText("Le nombre de matches est limité à 8 par ticket.");
		
		}
		else enableValidateButton();
		
		// The watcher of this view's last binding goes first, so neither the text set here nor
		// later edits reach its position.
		if (holder.watcher!=null) holder.moneyEdit.removeTextChangedListener(holder.watcher);
		// A stake of 0 is shown as an empty field rather than "0".
		if(mises.get(position)==0) holder.moneyEdit.setText("");
		 else	holder.moneyEdit.setText(""+String.valueOf(mises.get(position)));
		 
		if (pronos.size()==1){
			
				holder.titleBet.setText("Simple");
				holder.multiLabel.setText("*"+String.valueOf(multis.get(0)));
		  }
		  else if (pronos.size()==2)
			  {  holder.titleBet.setText("Combiné 2 matches");
				 holder.multiLabel.setText("*"+String.valueOf(multis.get(0)));
		  }
		  else if ((pronos.size()>2)&&(pronos.size()<7)){
			  // The full-combination row is tested first, so for n=3 position 1 reads "Combiné 3
			  // matches" rather than "Multiple 3 sur 3".
			  if (position==pronos.size()-2) holder.titleBet.setText("Combiné "+pronos.size()+" matches");
			  else if(position==0) holder.titleBet.setText("Multiple 2 sur "+pronos.size());
			  else if(position==1) holder.titleBet.setText("Multiple 3 sur "+pronos.size());
			  else if(position==2) holder.titleBet.setText("Multiple 4 sur "+pronos.size());
			  else if(position==3) holder.titleBet.setText("Multiple 5 sur "+pronos.size());
			  holder.multiLabel.setText("*"+String.valueOf(multis.get(position)));
				
		  }
		  else if (pronos.size()>6){
				holder.titleBet.setText("Combiné "+pronos.size()+" matches");
				holder.multiLabel.setText("*"+String.valueOf(multis.get(0)));
		  }
		 
		
		holder.moneyEdit.addTextChangedListener(holder.watcher=new TextWatcher(){
		    

		    public void afterTextChanged(Editable arg0) {}


		    public void beforeTextChanged(CharSequence s, int start,
		      int count, int after) {

		    }


		    public void onTextChanged(CharSequence s, int start,
		      int before, int count) {
		    	
		    	// The total stake is rebuilt from scratch on every change.
		    	mise=0;
		    	
		    	if (s.length()>0){
		    	// The position is fixed when the watcher is created, so it writes to the row it
		    	// was bound to.
		    	mises.set(position, Integer.parseInt( s.toString()));
		    	
		    	}
		    	
		    	else {
		    		// Clearing a field zeroes that stake and recomputes every gain. The skip logic
		    		// below can then recompute them again.
		    		if (mises.size()>position) mises.set(position, 0);
		    		mise=0; gpm=0;
		    		for(int i=0; i<mises.size(); i++){
		    			calculateGPM(i);
		    		}
		    		
		    	}
		        
		    	for (int i=0;i<mises.size();i++){
		    		// Example with four selections: a stake of 2 on "Multiple 2 sur 4" (6
		    		// combinations) adds 12 to the total.
		    		mise+=mises.get(i)*multis.get(i);
		    	}
		    	
		    	// While gpmSkipped lags gpmSkipLimit, the GPM is not recalculated and gpmSkipped
		    	// advances. The next change recalculates and resets gpmSkipped to 0.
		    	if (gpmSkipped<gpmSkipLimit){
		    	gpmSkipped++; }
		    	else {
		    		gpm=0;
		    		for(int i=0; i<mises.size(); i++){
		    			calculateGPM(i);
		    		}
		    		gpmSkipped=0;
		    	}
		    	miseTotaleLabel.setText(""+mise);
		    	 double gpmAllMise=0;
		    	 for (int i=0;i<gpms.size();i++){
		    		 gpmAllMise+=gpms.get(i);
		    	 }
		    	 // The shown potential gain is the sum of the per-row gains, with two decimals in
		    	 // the default locale format.
		    	 GPMLabel.setText(""+(String.format("%.2f", gpmAllMise)));
		    	
		    	checkValide();
		    	
		    }
		});
		
		checkValide();
		return convertView;
		
	}
	
	/**
	 * The checks run in order, and each later failing check overrides the earlier result. The
	 * error label keeps the text of the last check that failed. A zero total disables the button
	 * but hides the label.
	 */
	public void checkValide(){
		 
    	if (mise>0){
    		enableValidateButton();    		
    	}
    	else {		    		
    		disableValidateButton();
    		errorLabel.setVisibility(View.INVISIBLE);
    	}
    		    		    		    	
    	if (mise>0 && mise<=miseMax) {
    		enableValidateButton();
    		
    	}
    	else if (mise>miseMax) {
    		disableValidateButton();
    		errorLabel.setText("Votre mise dépasse votre budget virtuel.");
    	}
    	
    	// If the ticket limits are not set (both 0), this check disables the button for any
    	// non-empty list; the nbrMaxTicket check below does not fire at 0.
    	if (pronos.size()>nbrMatchByTicket) {
    		disableValidateButton();
    		errorLabel.setText("Le nombre de matches est limité à "+nbrMatchByTicket+" par ticket.");
    	}
    	if (nbrMaxTicket<0){
    		disableValidateButton();
    		errorLabel.setText("Vous avez atteint le nombre de tickets maximum autorisé.");
    	}
	}
	/**
	 * Computes the potential gain of row i and stores it in gpms. The gpm field is overwritten on
	 * every call, so it holds only the last row's value.
	 */
	public void calculateGPM(int i){
		 double comboOdd=0;
   	  	 gpm=0;
   	  	if ((pronos.size()==1)||(pronos.size()==2)||(pronos.size()>6)){   	  		
   	  		 gpm=mises.get(i)*Odd;   	  		 
   	  	 }
   	  	else if ((pronos.size()>2)&&(pronos.size()<7)){
   		 
   		 // For three to six selections, the last row (index n-2) is the full combination and pays
   		 // stake times Odd.
   		 if (i==pronos.size()-2) {
   			 gpm=mises.get(i)*Odd;
   		 }
   		 else {
   		
   		 // each combination of the system: multiply the odds of the matches it includes
   		 for (int combo=0; combo< multis.get(i); combo++){   	  			 
   			 comboOdd=1;
   			 for (int j=0;j<pronos.size();j++){        		
        		 // TabSystemPS is indexed by system row, then by n-3, then by combination, then by
        		 // selection. A 1 marks a selection as part of that combination.
        		 if ((TabSystemPS.getSystemArrays()[i][pronos.size()-3][combo][j])==1){        			 
        			 comboOdd*=Double.parseDouble(pronos.get(j).getOdd());        			 
        				 
        		 }};   			 
   			 gpm+=mises.get(i)*comboOdd;   			 
   		 }   		
   		 }
   	  	 }   	  	
   	  		 gpms.set(i, gpm);
   		
	}
	// number of combinations of y matches among x
	public int getMulti(int x, int y){
		int max=x;
		 for (int i=x-1; i>max-y; i--){
			 x*=i;
		 }
		 for (int i=y-1; i>0; i--)
			 y*=i;
		 
		 return x/y;
	}
	public void disableValidateButton(){
		 validateButton.setEnabled(false);
    	 validateButton.setTextColor(context.getResources().getColor(R.color.button_dark_gray));
    	 validateButton.setBackgroundColor(context.getResources().getColor(R.color.font_dark_gray));
    	 // Disabling the button always shows the error label with red styling and an icon. Callers
    	 // set its text afterwards.
    	 errorLabel.setVisibility(View.VISIBLE);
    	 errorLabel.setTextColor(context.getResources().getColor(R.color.red));
    	 errorLabel.setBackgroundResource(R.drawable.red_border);
    	 errorLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ko,0,0,0);
	}
	public void enableValidateButton(){
		validateButton.setEnabled(true);
		validateButton.setTextColor(Color.WHITE);
		validateButton.setBackgroundColor(context.getResources().getColor(R.color.button_dark_green));
		// Enabling the button hides the error label and removes it from the layout.
		errorLabel.setVisibility(View.GONE);
	}
	static class ViewHolder
	{
		
		EditText moneyEdit;
		TextView titleBet,multiLabel;
		/**
		 * The listener added at this view's last binding. It is kept so that the next binding can
		 * detach it.
		 */
		TextWatcher watcher;
		
	}
	
}
