/*
 * Backs an ExpandableListView of rankings. getGroupView shows a title with a plus or minus icon
 * chosen from the expanded state. getChildView builds the group's single child by turning that
 * group's Ranking entries into Users and giving them to a FollowedUserAdapter grid. The three
 * parallel lists are all read at the same groupPosition, but getGroupCount uses titleList alone,
 * so rankingsList and modes must be at least as long. concoursKey and userId are passed unchanged
 * both to the grid adapter and to the detail screen.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.ClassementDetailActivity;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Ranking;
import com.qualaza.pronosoftconcours.objects.Users;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list of ranking groups. titleList, rankingsList and modes are parallel, one entry per
 * group. A group's single child shows its top users in a grid, with their points or, for the
 * winnings ranking, their winnings, and a button that opens the group's full ranking.
 */
public class RankingAdapter extends BaseExpandableListAdapter {

    /**
     * Must be an Activity, because the more button casts it to read the Intent that opened the
     * current screen.
     */
    private Context _context;
    private List<String> titleList;
    private List<ArrayList<Ranking>> rankingsList;
    private List<String> modes;
    private String concoursKey;
    private String userId;

    public RankingAdapter(Context context, ArrayList<String> titleList, ArrayList<ArrayList<Ranking>> rankingsList,
                          ArrayList<String> modes, String concoursKey, String userId) {
        this._context = context;
        this.titleList = titleList;
        this.rankingsList = rankingsList;
        this.modes = modes;
        this.concoursKey = concoursKey;
        this.userId = userId;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's whole Ranking list whatever childPosition is, because each group has
        // exactly one child.
        return this.rankingsList.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Each Ranking of the group becomes a Users entry, so the grid is the same FollowedUserAdapter
     * the player sheet uses, in its ranking form.
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled child view is reused, but its grid and button are looked up again on each
        // bind because no holder is kept.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.element_ranking_content, null);
        }
        GridView gridView = (GridView) convertView.findViewById(R.id.gridView);
        Button moreBtn = (Button) convertView.findViewById(R.id.moreBtn);

        // A new Users list and a new grid adapter are built on every bind, so a recycled child
        // never shows the users of the group it showed before.
        List<Users> users = new ArrayList<Users>();
        for (Ranking ranking : rankingsList.get(groupPosition)) {
            Users user = new Users(ranking.getUsername(), ranking.getUser_id());
            user.setAvatar(ranking.getAvatar());
            user.setNbPoints(ranking.getNbPoints());
            user.setWinnings(ranking.getWinnings());
            users.add(user);
        }
        // The last flag is true only when this group's mode is exactly "winnings". The comparison
        // is case-sensitive, and a null mode would throw.
        gridView.setAdapter(new FollowedUserAdapter(_context, users, userId, concoursKey, true,
                modes.get(groupPosition).equals("winnings")));

        // The full ranking pages through the same mode, still restricted to the members followed
        // by userId when the screen was opened from a player sheet.
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // groupPosition is final and the listener is replaced on every bind, so the button
                // opens the mode of the group the view is currently bound to.
                Intent intent = new Intent(_context, ClassementDetailActivity.class);
                intent.putExtra("concoursKey", concoursKey);
                intent.putExtra("mode", modes.get(groupPosition));
                intent.putExtra("userId", userId);
                // The username is taken from the Intent that opened this screen. If that Intent
                // has no such extra, getStringExtra returns null and null is passed on.
                intent.putExtra("username", ((Activity) _context).getIntent().getStringExtra("username"));
                _context.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, the grid, so getChildView only ever receives childPosition 0.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.titleList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.titleList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.element_ranking_title, null);
        }
        ImageView imgTitle = (ImageView) convertView.findViewById(R.id.imgTitle);
        TextView titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
        titleLabel.setText(titleList.get(groupPosition));
        // The icon is set from isExpanded on every bind, so a recycled header never keeps the icon
        // of its previous group.
        if (isExpanded) {
            imgTitle.setImageResource(R.drawable.liste_moins);
        }
        else {
            imgTitle.setImageResource(R.drawable.liste_plus);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not stay stable when the lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The child cannot be selected; its only action is the more button.
        return false;
    }
}
