/*
 * Builds the rows of a side menu from an array of titles. Row 0 is a header showing the given
 * image on a black background. Every other row hides the image and the avatar block, and its entry
 * in the subArrow list decides between a visible sub-arrow on the highlight background and a plain
 * dark blue row.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;

import java.util.ArrayList;

public class LeftMenuAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] titles;
	/**
	 * Read by row index, so it needs an entry for each title; entry 0 is never read because row 0
	 * is the header.
	 */
	private ArrayList<Boolean> subArrowBool = new ArrayList<Boolean>();
	private final Drawable image;

	View rowView;

	public LeftMenuAdapter(Context context, String[] titles_array, Drawable image,
			ArrayList<Boolean> subArrow) {
		super(context, R.layout.element_left_menu, titles_array);
		this.context = context;
		this.titles = titles_array;
		this.image = image;
		this.subArrowBool = subArrow;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call and convertView is ignored. Anything a branch leaves
		// alone, such as the avatar block in row 0, keeps the visibility the layout gives it.
		rowView = inflater.inflate(R.layout.element_left_menu, parent, false);
		TextView left_menu_item = (TextView) rowView.findViewById(R.id.left_menu_item);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
		RelativeLayout relativelayout_avatar = (RelativeLayout) rowView.findViewById(R.id.relativelayout_avatar);
		ImageView subArrow = (ImageView) rowView.findViewById(R.id.imageView4);

		left_menu_item.setText(titles[position]);
		if (position == 0) {
			imageView.setBackgroundDrawable(image);
			rowView.setBackgroundColor(context.getResources().getColor(R.color.font_black));
			subArrow.setVisibility(View.GONE);

		} else {
			imageView.setVisibility(View.GONE);
			if (this.subArrowBool.get(position)) {
				subArrow.setVisibility(View.VISIBLE);
				rowView.setBackgroundColor(context.getResources().getColor(R.color.background_left_menu_select));
			} else {
				subArrow.setVisibility(View.GONE);
				rowView.setBackgroundColor(context.getResources().getColor(R.color.background_dark_blue));
			}
			relativelayout_avatar.setVisibility(View.GONE);
		}

		return rowView;

	}

	/**
	 * Returns the row built by the most recent getView call.
	 */
	public View getRowView() {
		return rowView;
	}
}
