/*
 * Shows a grid of books, two per row, each with a checkbox and an image. On each bind, a new
 * background thread downloads that row's images and posts them back to the UI thread. Clicking a
 * checkbox flips the book's checked flag in the shared list. It then sends the books, games, likes
 * and sports to HandlePostHttp.changeSettings on another new thread.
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

public class BooksSettingsAdapter extends BaseAdapter{

		private List<Book> listBooks = null;
		private List<PsGame> psGames = null;
		private List<LikeQualaza> likes = null;
		private List<Sport> sports = null;
		 public BooksSettingsAdapter(Context context, List<Book> listBooks, List<PsGame> psGames, List<LikeQualaza> likes, List<Sport> sports)
		 {
			  this.listBooks=listBooks;
			  layoutInflater = LayoutInflater.from(context);
			  
			  this.context = context;
			  this.psGames = psGames;
			  this.likes = likes;
			  this.sports = sports;
		  	 }
		 LayoutInflater layoutInflater;
		 Context context;
		 

		 /**
		  * Rounds up so that an odd last book still gets a row: 5 books give 3 rows.
		  */
		 public int getCount() {	
			 int size=0;
			 if (listBooks.size()%2!=0) size = ((listBooks.size())/2)+1;
			 else size = ((listBooks.size())/2);
			 return size;
		 }
	
		 public Object getItem(int position) {	  
		  return listBooks.get(position);
		 }

		
		 public long getItemId(int position) {
		  return position;
		 }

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
		  // Each checkbox tag holds the index of its book in listBooks. Row 2 covers books 4 and
		  // 5, and the click listener reads this tag.
		  holder.checkBox1.setTag(position*2+0);
		  holder.checkBox1.setOnClickListener(checkBoxClick);
		  
		  holder.checkBox2.setTag(position*2+1);
		  holder.checkBox2.setOnClickListener(checkBoxClick);
		  if(listBooks.get(position*2+0).getIsChecked())
		  {
			  holder.checkBox1.setChecked(true);
		  }
		  else
		  {
			  holder.checkBox1.setChecked(false);
		  }
		  
		  // The second slot exists only if the list reaches index position*2+1. Otherwise its
		  // checkbox is hidden and any image left from a recycled row is cleared.
		  if(listBooks.size()>position*2+1)
		  {
			  holder.checkBox2.setVisibility(View.VISIBLE);
			  if(listBooks.get(position*2+1).getIsChecked())
			  {
				  holder.checkBox2.setChecked(true);
			  }
			  else
			  {
				  holder.checkBox2.setChecked(false);
			  }
		  }
		  else{
			  holder.checkBox2.setVisibility(View.GONE);
			  holder.bookImg2.setBackgroundDrawable(null);
		  }

		  // Images are fetched off the UI thread and applied through runOnUiThread, so the context
		  // must be an Activity. Failures are only printed. An image is applied only while the
		  // checkbox tags still show this row, since the view may have been recycled meanwhile.
		  Thread t = new Thread() {
				
				public void run() {

					try {
							final Drawable img = HandlePostHttp.getImg(listBooks.get(position*2+0).getUrlImg(), context );
							((Activity)context).runOnUiThread(new Runnable() {
							    public void run() {
							    	if (holder.checkBox1.getTag().equals(position*2+0))
							    		holder.bookImg1.setBackgroundDrawable(img);
							    }
							});
							// The second image is downloaded only when the second book exists, the
							// same rule as for the second checkbox.
							if(listBooks.size()>position*2+1)
							{
								final Drawable img2 = HandlePostHttp.getImg(listBooks.get(position*2+1).getUrlImg(), context );
								((Activity)context).runOnUiThread(new Runnable() {
								    public void run() {
								    	if (holder.checkBox2.getTag().equals(position*2+1))
								    		holder.bookImg2.setBackgroundDrawable(img2);
								    }
								});
							}
									
						
						
					} catch (Exception e) {
						// A failed download is printed and ends this thread, so the second image
						// is not fetched if the first one fails.
						e.printStackTrace();
						}
					
				}
			};
			t.start();			
		   return convertView;
		
		 }
		 static class ViewHolder
		 {
			 ImageView bookImg1;
			 ImageView bookImg2;
			 CheckBox checkBox1;
			 CheckBox checkBox2;
		 }
	
	
	
		 public View.OnClickListener checkBoxClick =new View.OnClickListener() {
		    	
		        public void onClick(final View view) {
		        	// The tag set in getView gives the book's index in listBooks, not the row
		        	// position.
		        	int pos = Integer.parseInt(view.getTag().toString());
		            
		            // The flag is flipped in the list before the post, so the post sends the new
		            // state.
		            if (listBooks.get(pos).getIsChecked())
		            {
		            	listBooks.get(pos).setIsChecked(false);
		              
		            }
		            else {
		            	listBooks.get(pos).setIsChecked(true);
		            }
		            // changeSettings is called off the UI thread. Errors are only printed, and the
		            // local flag stays changed.
		            final Thread t = new Thread() {
		    			
		    				public void run() {
		    					try {
		    						HandlePostHttp.changeSettings(listBooks, psGames, likes, sports);
								} catch (Exception e) {
									e.printStackTrace();
								}
		    				}
		            };
		            t.start();
		            
		        }
		      };
		
	}
