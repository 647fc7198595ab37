package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Book;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import java.util.List;

/**
 * Shows a player's books one per grid cell, by their image. The padding books the player sheet
 * adds have no image and stay blank.
 */
public class BooksAdapter extends BaseAdapter{

	private List<Book> listBooks = null;
	LayoutInflater layoutInflater;
	Context context;

	public BooksAdapter(Context context, List<Book> listBooks)
	{
		this.listBooks=listBooks;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public int getCount() {
		return listBooks.size();
	}

	public Object getItem(int position) {
		return listBooks.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.element_books, null);
			holder = new ViewHolder();
			holder.bookImg = (ImageView) convertView.findViewById(R.id.imgBook1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bookImg.setBackgroundDrawable(null);
		// The image's tag holds the row it was last bound to, so a late image is not applied to a
		// view recycled for another row.
		holder.bookImg.setTag(position);
		final String urlImg = listBooks.get(position).getUrlImg();
		if(urlImg.equals(""))
		{
			return convertView;
		}
		// Images are fetched off the UI thread and applied through runOnUiThread, so the context
		// must be an Activity. Failures are only printed.
		Thread t = new Thread() {
			public void run() {
				try {
					final Drawable img = HandlePostHttp.getImg(urlImg, context);
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							if (holder.bookImg.getTag().equals(position))
								holder.bookImg.setBackgroundDrawable(img);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		return convertView;
	}

	static class ViewHolder
	{
		ImageView bookImg;
	}
}
