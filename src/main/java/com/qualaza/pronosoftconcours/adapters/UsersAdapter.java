/*
 * Lists usernames, one per row. Tapping a name opens FicheJoueurActivity with that user's id, a
 * type of 0 and this adapter's concours key. Each label's tag holds its row position, which the
 * click listener reads back to find the user.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.FicheJoueurActivity;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Users;

import java.util.List;

/**
 * Adapter listing users; tapping a name opens the player's page
 */
public class UsersAdapter extends BaseAdapter {

    /**
     * Rows map one to one onto this list, so getCount, getItem and the click lookup all index it
     * directly.
     */
    private List<Users> listUsers = null;

    /**
     * The layout inflater
     */
    LayoutInflater layoutInflater;

    /**
     * The context
     */
    Context context;

    /*
     *  Concours key
     */
    String concoursKey;

    /**
     * The constructor
     *
     * @param context
     * @param listUsers
     * @param concourKey
     */
    public UsersAdapter(Context context, List<Users> listUsers, String concourKey) {
        this.listUsers = listUsers;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.concoursKey = concourKey;
    }

    @Override
    public int getCount() {
        return listUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return listUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Recycled rows reuse the holder stored in the view's tag instead of searching the layout
        // again.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_users, null);
            holder = new ViewHolder();
            holder.usernameLabel = (TextView) convertView.findViewById(R.id.usernameLabel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The label gets text and a position tag only when the position exists in the list.
        if (position < listUsers.size()) {
            holder.usernameLabel.setText(listUsers.get(position).getUsername());
            holder.usernameLabel.setTag(position);
        }

        // The same shared listener is attached on every bind; it tells rows apart only by the
        // label's tag.
        holder.usernameLabel.setOnClickListener(itemClickListener);

        return convertView;
    }

    static class ViewHolder {
        TextView usernameLabel;
    }


    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The position is checked against the current list size, because the list may have
            // shrunk since the row was bound.
            if (listUsers.size() > Integer.parseInt(v.getTag().toString())) {
                // The id, type and concours key go to the player screen as intent extras under
                // these exact key strings.
                Intent detailActivity = new Intent(context, FicheJoueurActivity.class);
                detailActivity.putExtra("userId", listUsers.get(Integer.parseInt(v.getTag().toString())).getUser_id());
                detailActivity.putExtra("type", 0);
                detailActivity.putExtra("concourKey", concoursKey);
                context.startActivity(detailActivity);
            }
        }
    };
}
