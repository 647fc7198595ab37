/*
 * Lists push notification settings, one switch per row. Positions 0 and 9 are section headers,
 * drawn bold on a green background with their switch hidden. Releasing a switch flips the item's
 * isActive flag and posts the full preferences, built by createXML, to set_push_user_prefs.php on
 * a background thread.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Push;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;

import java.util.List;

public class PushAdapter extends BaseAdapter {

    LayoutInflater layoutInflater;
    Context context;
    private List<Push> pushList = null;
    String xml;

    public PushAdapter(Context c, List<Push> pushList) {
        this.pushList = pushList;
        layoutInflater = LayoutInflater.from(c);
        context = c;
    }

    @Override
    public int getCount() {
        return pushList.size();
    }

    @Override
    public Object getItem(int position) {
        return pushList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.element_push, null);
            holder = new ViewHolder();
            holder.titlePushLabel = (TextView) convertView.findViewById(R.id.titlePushLabel);
            holder.switchPush = (Switch) convertView.findViewById(R.id.switchPush);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titlePushLabel.setText(pushList.get(position).getPushName());
        // Header rows are fixed at positions 0 and 9. The else branch restores the normal style
        // and switch, because rows are recycled between header and normal positions.
        if (position == 0 || position == 9) {
            convertView.setBackgroundColor(Color.parseColor("#cde49d"));
            holder.switchPush.setVisibility(View.INVISIBLE);
            holder.titlePushLabel.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            holder.switchPush.setVisibility(View.VISIBLE);
            holder.switchPush.setChecked(pushList.get(position).getIsActive());
            convertView.setBackgroundColor(Color.WHITE);
            holder.titlePushLabel.setTypeface(Typeface.DEFAULT);
        }
        holder.switchPush.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final Switch switchView = (Switch) v;
                // Because the listener returns false, the switch handles the release only after
                // this code runs, so isChecked still holds the old state. The model is set to its
                // opposite, which is the state the switch is about to show.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (switchView.isChecked()) {
                        pushList.get(position).setIsActive(false);
                    } else {
                        pushList.get(position).setIsActive(true);
                    }
                    Thread thread = new Thread() {
                        public void run() {
                            try {
                                HandlePostHttp.sendXml(createXML(), Config.getServer_url() + "set_push_user_prefs.php?sid=" + User.getSession_id());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
                return false;
            }
        });

        return convertView;
    }

    /**
     * Writes the `xml` field and returns it. Both loops start at 1 and skip 9, which leaves the
     * header rows out. Every other item lands in exactly one section by its isActive flag. For
     * example, an active item 3 goes under enable_settings and an inactive item 4 under
     * disable_settings.
     */
    public String createXML() {
        xml = "<user_prefs>\n" +
                "<device_id>" + User.getDevice_id() + "</device_id>\n" +
                "<device_token>" + User.getDevice_token() + "</device_token>\n" +
                "<user_id>" + User.getUser_id() + "</user_id>\n" +
                "<enable_settings>\n";
        for (int i = 1; i < pushList.size(); i++) {
            if (i != 9 && pushList.get(i).getIsActive()) {
                xml += "<key>" + pushList.get(i).getPushKey() + "</key>";
            }
        }
        xml += "</enable_settings>\n" +
                "<disable_settings>\n";
        for (int i = 1; i < pushList.size(); i++) {
            if (i != 9 && !pushList.get(i).getIsActive()) {
                xml += "<key>" + pushList.get(i).getPushKey() + "</key>";
            }
        }
        xml += "</disable_settings>\n" +
                "</user_prefs>";
        Log.d("XMLXML", "" + xml);
        return xml;
    }

    static class ViewHolder {
        TextView titlePushLabel;
        Switch switchPush;
    }

}
