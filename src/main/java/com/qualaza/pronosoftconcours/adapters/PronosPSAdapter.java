/*
 * Binds a list of PronosPS bets to ListView rows, each showing stake, GPM, result, bet type, an
 * optional comment and day label, a nested list of games, and a header for the user at the same
 * index when there is one. Tapping the avatar opens FicheJoueurActivity. Tapping the follow button
 * logs in again, then sends a follow or unfollow XML request on a background thread, and on the UI
 * thread restyles the button and updates `User`'s followed ids. The delete button asks for
 * confirmation, posts the deletion in the background and drops the row from the list at once.
 * Replies reach the UI through runOnUiThread, so `context` must be an Activity.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.FicheJoueurActivity;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.objects.Users;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PronosPSAdapter extends BaseAdapter {

    LayoutInflater layoutInflater;
    Context context;
    String userId;
    String concoursKey;
    Boolean showDayLabel;
    /**
     * Held by reference, not copied: the delete dialog removes entries from this list directly, so
     * the caller's list shrinks too.
     */
    private List<PronosPS> pronosPS = null;
    /**
     * Indexed in parallel with `pronosPS`. It may be null or shorter, and rows past its end get no
     * user header.
     */
    private ArrayList<Users> users = new ArrayList<Users>();
    /**
     * Self-reference so the anonymous dialog listener can call notifyDataSetChanged on this
     * adapter.
     */
    private PronosPSAdapter adapter;
    /**
     * Scratch state for followBtnListener, rewritten on every tap: true means the tap follows the
     * user, false means it unfollows.
     */
    Boolean addSuivi = true;
    String xml = "";
    /**
     * Endpoint name for the follow request. An empty value means no request is sent for this tap.
     */
    String url = "";

    public PronosPSAdapter(Context c, List<PronosPS> pronosPS, ArrayList<Users> users, String userId, String concoursKey, Boolean showDayLabel) {
        layoutInflater = LayoutInflater.from(c);
        context = c;
        this.pronosPS = pronosPS;
        this.users = users;
        this.userId = userId;
        this.concoursKey = concoursKey;
        this.showDayLabel = showDayLabel;
        adapter = this;
    }

    @Override
    public int getCount() {
        return pronosPS.size();
    }

    @Override
    public Object getItem(int position) {
        return pronosPS.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Each new row is inflated once and its views are cached in a ViewHolder in the tag,
            // so recycled rows skip findViewById.
            convertView = layoutInflater.inflate(R.layout.element_pronos_ps, null);
            holder = new ViewHolder();
            holder.betAmountLabel = (TextView) convertView.findViewById(R.id.betAmountLabel);
            holder.gpmLabel = (TextView) convertView.findViewById(R.id.gpmLabel);
            holder.bilanLabel = (TextView) convertView.findViewById(R.id.bilanLabel);
            holder.typeLabel = (TextView) convertView.findViewById(R.id.typeBetLabel);
            holder.dayPronoLabel = (TextView) convertView.findViewById(R.id.dayPronoLabel);
            holder.matchsListView = (ListView) convertView.findViewById(R.id.matchsListView);
            holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.topLayout);
            holder.supprPronoBtn = (Button) convertView.findViewById(R.id.supprPronoBtn);
            holder.commentLabel = (TextView) convertView.findViewById(R.id.commentLabel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final PronosPS prono = pronosPS.get(position);
        if(prono.getComment() != null && !prono.getComment().equals("")){
            holder.commentLabel.setVisibility(View.VISIBLE);
            holder.commentLabel.setText(prono.getComment());
        }else{
            holder.commentLabel.setVisibility(View.GONE);
        }
        // `showDayLabel` controls both the day label and the delete button. When it is set, the
        // button stays visible only for the current user's own pronos.
        if (showDayLabel) {
            holder.dayPronoLabel.setVisibility(View.VISIBLE);
            holder.supprPronoBtn.setVisibility(View.VISIBLE);
            // The label joins three DateHelper parts of the first match's date with single spaces.
            holder.dayPronoLabel.setText(DateHelper.getDayString(prono.getDateFirstMatch()) + " " + DateHelper.getDayNumber(prono.getDateFirstMatch()) + " " + DateHelper.getMonth2(prono.getDateFirstMatch()));
            if (userId != null && userId.equals(User.getUser_id())) {
                holder.supprPronoBtn.setVisibility(View.VISIBLE);
            } else {
                holder.supprPronoBtn.setVisibility(View.GONE);
            }
        } else {
            holder.dayPronoLabel.setVisibility(View.GONE);
            holder.supprPronoBtn.setVisibility(View.GONE);
        }
        // `position` indexes both lists, so the header belongs to the user at the same index as
        // the prono. A recycled row drops the header of the row it showed before.
        holder.topLayout.removeAllViews();
        if (users != null && users.size() > position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.top_pronos_view, null);
            ((TextView) v.findViewById(R.id.usernameLabel)).setText(users.get(position).getUsername());
            v.findViewById(R.id.avatar_view).setBackgroundDrawable(users.get(position).getAvatar());
            // The position is stored as a string. avatarTouch parses it back to find the user in
            // `users`.
            v.findViewById(R.id.avatar_view).setTag(position + "");
            v.findViewById(R.id.avatar_view).setOnClickListener(avatarTouch);
            checkSuiviBtn((Button) v.findViewById(R.id.followBtn), users.get(position).getUser_id());
            // The tag holds the shown user's id, which followBtnListener compares against
            // `User.getFollowed_user_id()`.
            v.findViewById(R.id.followBtn).setTag(users.get(position).getUser_id());
            v.findViewById(R.id.followBtn).setOnClickListener(followBtnListener);
            holder.topLayout.addView(v);
        }
        holder.betAmountLabel.setText(prono.getTotalBetAmount() + "");
        holder.gpmLabel.setText(StringHelper.replaceVirgule(prono.getGPM()) + "");

        // A null, empty or "0" value leaves the result label empty. Otherwise the value must
        // parse as a double: a positive value gets a "+" and green text, and a negative one red
        // text.
        if (prono.getWinnings() != null && !prono.getWinnings().equals("") && !prono.getWinnings().equals("0")) {
            if (Double.parseDouble(prono.getWinnings()) > 0) {
                holder.bilanLabel.setTextColor(context.getResources().getColor(R.color.font_green));
                holder.bilanLabel.setText("+" + StringHelper.addVirgule(prono.getWinnings()) + "");
            } else {
                holder.bilanLabel.setTextColor(context.getResources().getColor(R.color.font_red));
                holder.bilanLabel.setText(StringHelper.addVirgule(prono.getWinnings()) + "");
            }
        } else {
            holder.bilanLabel.setText("");
        }
        // Single-game pronos read "Simple". When every played game is in the
        // system the label reads "Combiné N", e.g. 3 of 3 gives "Combiné 3". Otherwise it reads
        // "system/played", e.g. 2 of 4 gives "2/4".
        if (prono.getNbPlayedMatch() != 1) {
            if (prono.getNbPlayedMatch() == prono.getNbSystemMatch()) {
                holder.typeLabel.setText("Combiné " + prono.getNbPlayedMatch());
            } else {
                holder.typeLabel.setText(prono.getNbSystemMatch() + "/" + prono.getNbPlayedMatch());
            }
        } else {
            holder.typeLabel.setText("Simple");
        }
        MatchsPSAdapter matchAdapter = new MatchsPSAdapter(context, prono.getPSGames(), prono);
        holder.matchsListView.setAdapter(matchAdapter);
        ViewGroup.LayoutParams params = holder.matchsListView.getLayoutParams();
        // The nested list is sized at 40 dp per game, so every game shows without inner scrolling.
        // For example, 3 games give 120 dp, which is converted with pxFromDp before being set.
        params.height = (int) HandlePxToDp.pxFromDp(context, prono.getPSGames().size() * 40);
        holder.matchsListView.setLayoutParams(params);
        // A remaining time of "-1" hides the delete button. Because this check runs after the
        // showDayLabel branch, it overrides that branch even for the user's own pronos.
        if (prono.getRemainingTimeFirstMatch().equals("-1")) {
            holder.supprPronoBtn.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so it captures the prono and position this row
        // shows now.
        holder.supprPronoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Confirmation");
                builder.setMessage("Etes-vous sûr de vouloir supprimer ce pronostic ?");
                builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The deletion is posted on a background thread and its reply is never
                        // awaited. The local removal and refresh below happen whatever the server
                        // answers.
                        supprProno(prono);
                        pronosPS.remove(position);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        return convertView;
    }

    /**
     * Opens the player sheet for the user at the index stored in the avatar's tag, passing the
     * contest key under "concourKey" and type 0.
     */
    public View.OnClickListener avatarTouch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, FicheJoueurActivity.class);
            intent.putExtra("concourKey", concoursKey);
            intent.putExtra("type", 0);
            intent.putExtra("userId", users.get(Integer.parseInt(v.getTag().toString())).getUser_id());
            context.startActivity(intent);
        }
    };

    public View.OnClickListener followBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            addSuivi = true;
            // Scans the followed ids for the tapped user. A match builds an unfollow request;
            // otherwise the code below builds a follow request.
            for (int i = 0; i < User.getFollowed_user_id().size(); i++) {
                if (User.getFollowed_user_id().get(i).equals(v.getTag().toString())) {
                    xml = "<user_follow>"
                            + "<user_id>" + User.getUser_id() + "</user_id>"
                            + "<followed_user_id>" + v.getTag().toString() + "</followed_user_id>"
                            + "</user_follow>";
                    url = "unfollow";
                    addSuivi = false;
                }
            }
            if (addSuivi) {
                // The limit is checked against getNb_followed_user(), not against the list scanned
                // above. At 200 or more, `url` is emptied and only a toast is shown, so no thread
                // starts.
                if (User.getNb_followed_user() < 200) {
                    xml = "<user_follow>"
                            + "<user_id>" + User.getUser_id() + "</user_id>"
                            + "<followed_user_id>" + v.getTag().toString() + "</followed_user_id>"
                            + "</user_follow>";
                    url = "follow";
                } else {
                    url = "";
                    Toast.makeText(context, "Vous ne pouvez suivre que 200 personnes au maximum", Toast.LENGTH_LONG).show();
                }
            }

            // Login runs first, and its response is handled before `User.getSession_id()` is read
            // for the follow or unfollow URL. This tap's request is kept apart from the shared
            // fields, which a tap on another user rewrites before this thread is done.
            final String followXml = xml, followUrl = url;
            final Boolean followAdd = addSuivi;
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // Sends a fresh login first, so the session id read for the follow request
                        // comes from this login's reply.
                        String xmlLogin = HandlePostHttp.createLoginXml(User.getPseudo(), User.getPassword());
                        Log.d("HANDLEXML", "333333");
                        String responseServer = HandlePostHttp.sendXml(xmlLogin, Config.getServer_url() + "login.php");
                        HandlePostHttp.handleXmlResponse(responseServer, context);
                        responseServer = HandlePostHttp.sendXml(followXml, Config.getServer_url() + followUrl + ".php?sid=" + User.getSession_id());
                        if (responseServer == null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(context, "Pas de connexion", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        final StackOverflowXmlParser parser = new StackOverflowXmlParser();
                        final Document doc = parser.getDomElement(responseServer);
                        // Each following_user_response element is handled in its own UI-thread
                        // runnable.
                        NodeList nl = doc.getElementsByTagName("following_user_response");

                        for (int i = 0; i < nl.getLength(); i++) {
                            final Element e = (Element) nl.item(i);
                            ((Activity) context).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    String status = parser.getValue(e, "status");
                                    // On "OK" the button switches between the "Suivre" and "Suivi"
                                    // styles and the followed list is updated. Any other status
                                    // shows the server's message. The user is the one whose
                                    // button was tapped.
                                    addSuivi = followAdd;
                                    if (status.equals("OK")) {
                                        for (int i = 0; i < User.getFollowed_user_id().size(); i++) {
                                            if (User.getFollowed_user_id().get(i).equals(v.getTag().toString())) {
                                                ((Button) v).setText("Suivre");
                                                ((Button) v).setTextColor(Color.WHITE);
                                                v.setBackgroundColor(0xffd27108);
                                                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                                User.getFollowed_user_id().remove(i);
                                                addSuivi = false;
                                                // Setting `i` to the size ends the loop after the
                                                // first match, since the removal shifts later
                                                // indices.
                                                i = User.getFollowed_user_id().size();
                                            }
                                        }
                                        if (addSuivi) {
                                            ((Button) v).setText("Suivi");
                                            ((Button) v).setTextColor(Color.BLACK);
                                            v.setBackgroundColor(0xffbed0d5);
                                            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi2, 0, 0, 0);
                                            User.getFollowed_user_id().add(v.getTag().toString());
                                        }
                                    } else {
                                        Toast.makeText(context, (parser.getValue(e, "message")), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // `url` was set earlier in this same call, so an empty value here means the 200 limit
            // was reached.
            if (!url.equals("")) {
                thread.start();
            }

        }
    };

    /**
     * Builds an XML request with the contest key, current user id and prono id, and posts it to
     * delete_user_prono.php on a new thread. The reply is ignored and exceptions are only printed.
     */
    public void supprProno(final PronosPS prono) {
        final String xml = "<user_prono>"
                + "<concours_key>" + concoursKey + "</concours_key>"
                + "<user_id> " + User.getUser_id() + "</user_id>"
                + "<user_prono_id>" + prono.getPronoId() + "</user_prono_id>"
                + "</user_prono>";
        Thread thread = new Thread() {
            public void run() {
                try {
                    HandlePostHttp.sendXml(xml, Config.getServer_url() + "delete_user_prono.php?sid=" + User.getSession_id());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Makes the button visible and applies the "Suivi" style (black text, grey background, icon)
     * when `usersId` is in the followed list. A null list or null ids skip the match. Returns the
     * same button.
     */
    public Button checkSuiviBtn(Button button, String usersId) {
        button.setVisibility(View.VISIBLE);
        if (User.getFollowed_user_id() != null) {
            for (int i = 0; i < User.getFollowed_user_id().size(); i++) {
                if (User.getFollowed_user_id() != null && User.getFollowed_user_id().get(i) != null && usersId != null && User.getFollowed_user_id().get(i).equals(usersId)) {
                    button.setText("Suivi");
                    button.setTextColor(Color.BLACK);
                    button.setBackgroundColor(0xffbed0d5);
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi2, 0, 0, 0);
                }
            }
        }
        return button;
    }

    static class ViewHolder {
        TextView betAmountLabel;
        TextView gpmLabel;
        TextView bilanLabel;
        TextView typeLabel;
        TextView dayPronoLabel;
        ListView matchsListView;
        RelativeLayout topLayout;
        Button supprPronoBtn;
        TextView commentLabel;
    }

}
