/*
 * Backs an ExpandableListView in which each group header is a rule title with a plus or minus icon
 * and the single child is that rule's description. Both lists are read at groupPosition, but only
 * rulesTitle sets the group count, so rulesDesc must have at least as many entries. Neither view
 * uses a holder, so the labels are looked up again on every bind.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;

import java.util.List;

/**
 * Expandable list of a contest's rules: each title is a group whose single child is its
 * description. rulesTitle and rulesDesc are parallel.
 */
public class RulesAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> rulesTitle;
    private List<String> rulesDesc;

    public RulesAdapter(Context context, List<String> rulesTitle, List<String> rulesDesc) {
        this._context = context;
        this.rulesTitle = rulesTitle;
        this.rulesDesc = rulesDesc;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Returns the group's description and ignores childPosition, because each group has
        // exactly one child.
        return this.rulesDesc.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled child view is reused and only given the new text. The label is found again
        // each time.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.element_rules_content, null);
        }
        TextView descLabel = (TextView) convertView.findViewById(R.id.descLabel);
        descLabel.setText(rulesDesc.get(groupPosition));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, so getChildView only ever receives childPosition 0.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.rulesTitle.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.rulesTitle.size();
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
            // Headers use the same layout and plus and minus icons as the ranking groups.
            convertView = infalInflater.inflate(R.layout.element_ranking_title, null);
        }
        ImageView imgTitle = (ImageView) convertView.findViewById(R.id.imgTitle);
        TextView titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
        titleLabel.setText(rulesTitle.get(groupPosition));
        // The icon is set from isExpanded on every bind, so a recycled header never keeps the icon
        // of another group.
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
        // The description cannot be selected; it is for reading only.
        return false;
    }
}
