/*
 * Fills a grid of user cells, each with an avatar, a name, a count line and a follow button, and
 * sends follow or unfollow requests when the button is tapped. It reads and changes process-wide
 * state on User: the signed-in user's id, the list of followed ids, the followed count, the
 * credentials and the session id. A tap decides between follow and unfollow from that list. A
 * background thread then logs in, posts the request XML to the server, parses the reply and hands
 * each reply element to the UI thread, which on OK updates the followed list and restyles the
 * button. Tapping the avatar, name or count opens FicheJoueurActivity for that user, and the
 * context must be an Activity because replies go through runOnUiThread on it.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaza.pronosoftconcours.FicheJoueurActivity;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.objects.Users;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.StackOverflowXmlParser;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FollowedUserAdapter extends BaseAdapter {

    /**
     * Users shown, one cell each; the positions stored in view tags index into this list.
     */
    private List<Users> listFollowed = null;
    LayoutInflater layoutInflater;
    Context context;
    private int lastPosition = -1;
    /**
     * Set by the follow button handler, which hands a copy to the thread it starts. These are
     * fields shared by all cells, not per-row values.
     */
    String xml;
    String url;
    /**
     * Follow flag shared by the tap handler and the reply runnables: true means the tap adds a
     * follow, false means it removes one.
     */
    Boolean addSuivi = true;
    String concoursKey;
    private String userId;
    /**
     * When true, the count line shows a ranking value instead of the follower count, and
     * isWinnings chooses between winnings and points. Both flags are unboxed in getView, so
     * neither may be null.
     */
    Boolean isRanking;
    Boolean isWinnings;



    public FollowedUserAdapter(Context context, List<Users> users, String userId, String concoursKey, Boolean isRanking, Boolean isWinnings) {
        this.listFollowed = users;
        this.layoutInflater = LayoutInflater.from(context);
        this.listFollowed = users;
        this.context = context;
        this.userId = userId;
        this.concoursKey = concoursKey;
        this.isRanking = isRanking;
        this.isWinnings = isWinnings;
    }

    @Override
    public int getCount() {
        return listFollowed.size();
    }

    @Override
    public Object getItem(int i) {
        return listFollowed.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.followed_grid_item, null);

            // Creates a ViewHolder and store references to the four children views
            holder = new ViewHolder();
            holder.nbrfollowersLabel = (TextView)convertView.findViewById(R.id.followed_label);
            holder.pseudoLabel = (TextView)convertView.findViewById(R.id.username_label);
            holder.avatarView = (ImageView)convertView.findViewById(R.id.avatar_view);
            holder.followButton = (Button)convertView.findViewById(R.id.follow_button);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // In ranking mode, winnings pass through StringHelper.addVirgule and points get " pts"
        // added.
        if (isRanking) {
            if (isWinnings) {
                holder.nbrfollowersLabel.setText("" + StringHelper.addVirgule(listFollowed.get(position).getWinnings()));
            }
            else {
                holder.nbrfollowersLabel.setText(listFollowed.get(position).getNbPoints() + " pts");
            }
        }
        else {
            // Counts above one take the plural, so 1 gives "1 suiveur", 0 gives "0 suiveur" and 3
            // gives "3 suiveurs".
            if (listFollowed.get(position).getNbr_followers() > 1) {
                holder.nbrfollowersLabel.setText(listFollowed.get(position).getNbr_followers() + " suiveurs");
            }
            else {
                holder.nbrfollowersLabel.setText(listFollowed.get(position).getNbr_followers() + " suiveur");
            }
        }

        holder.pseudoLabel.setText(String.valueOf(listFollowed.get(position).getUsername()));
        holder.avatarView.setBackgroundDrawable(listFollowed.get(position).getAvatar());

        // An empty user id draws the cell blank, hiding its content and border; any other id
        // shows them again, since a recycled cell may have been blank.
        if (listFollowed.get(position).getUser_id().equals("")) {
            holder.followButton.setVisibility(View.INVISIBLE);
            holder.nbrfollowersLabel.setVisibility(View.INVISIBLE);
            holder.pseudoLabel.setVisibility(View.INVISIBLE);
            holder.avatarView.setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.border).setVisibility(View.INVISIBLE);
        }
        else {
            holder.followButton.setVisibility(View.VISIBLE);
            holder.nbrfollowersLabel.setVisibility(View.VISIBLE);
            holder.pseudoLabel.setVisibility(View.VISIBLE);
            holder.avatarView.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.border).setVisibility(View.VISIBLE);
        }

        // The button starts from one of two base styles: "Vous" on the signed-in user's own cell,
        // "Suivre" for anyone else. The loop below then switches followed users to "Suivi". Every
        // branch resets text, colours and icon because a recycled cell keeps its old style.
        if (User.getUser_id().equals(listFollowed.get(position).getUser_id())) {
            holder.followButton.setText("Vous");
            holder.followButton.setTextColor(Color.BLACK);
            holder.followButton.setBackgroundColor(0xffc0dd83);
            holder.followButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        else {
            holder.followButton.setText("Suivre");
            holder.followButton.setTextColor(Color.WHITE);
            holder.followButton.setBackgroundColor(0xffd27108);
            holder.followButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        // Linear scan of the followed ids for each bound cell; any match restyles the button as
        // followed.
        if (User.getFollowed_user_id() != null) {
            for (int j =0;j<User.getFollowed_user_id().size();j++) {

                if (User.getFollowed_user_id() != null && User.getFollowed_user_id().get(j) != null && listFollowed != null) {
                    if (listFollowed.get(position).getUser_id() != null) {
                            if (User.getFollowed_user_id().get(j).equals(listFollowed.get(position).getUser_id())) {
                                holder.followButton.setText("Suivi");
                                holder.followButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi,0,0,0);
                                holder.followButton.setTextColor(Color.BLACK);
                                holder.followButton.setBackgroundColor(0xffbed0d5);
                            }
                    }
                }
            }
        }

        // The tags are rewritten with the current position on each bind. This way the shared click
        // listener and the follow handler resolve the row this cell shows now, not the one it
        // showed when it was first inflated.
        holder.avatarView.setTag(position);
        holder.pseudoLabel.setTag(position);
        holder.nbrfollowersLabel.setTag(position);
        holder.followButton.setTag(position);
        holder.avatarView.setOnClickListener(itemClickListener);
        holder.pseudoLabel.setOnClickListener(itemClickListener);
        holder.nbrfollowersLabel.setOnClickListener(itemClickListener);

        // A new listener is set on each bind. It captures this call's position for the reply
        // handling, while the request target comes from the button's tag.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                addSuivi = true;
                // Any followed id equal to the tapped user's id makes this tap an unfollow. The
                // loop does not stop at the first match; each match sets the same values.
                for (int j =0; j<User.getFollowed_user_id().size();j++) {
                    if (User.getFollowed_user_id().get(j).equals(listFollowed.get(Integer.parseInt(v.getTag().toString())).getUser_id())) {
                        xml = "<user_follow><user_id>" + User.getUser_id() + "</user_id>" +
                                "<followed_user_id>" + listFollowed.get(Integer.parseInt(v.getTag().toString())).getUser_id() + "</followed_user_id></user_follow>";
                        url = "unfollow";
                        addSuivi = false;
                    }
                }
                if(addSuivi) {

                    // At 200 or more followed users, url becomes empty, and the check before
                    // thread.start then skips the request.
                    if (User.getNb_followed_user() < 200) {
                        xml = "<user_follow><user_id>" + User.getUser_id() + "</user_id>" +
                                "<followed_user_id>" + listFollowed.get(Integer.parseInt(v.getTag().toString())).getUser_id() + "</followed_user_id></user_follow>";

                        url = "follow";
                    }
                    else {
                        url = "";
                        Toast.makeText(context, "Vous ne pouvez suivre que 200 personnes au maximum", Toast.LENGTH_LONG).show();
                    }
                }

                // This tap's request is kept apart from the shared fields, which a tap on another
                // cell rewrites before this thread is done.
                final String followXml = xml, followUrl = url;
                final Boolean followAdd = addSuivi;
                // Network calls run off the UI thread, since Android does not allow them on the
                // main thread.
                Thread thread = new Thread() {
                    public void run() {
                        try {

                            // Logs in again first with the stored pseudo and password and passes
                            // that reply to handleXmlResponse. The follow URL reads
                            // User.getSession_id() only after that step and sends it as the sid
                            // query parameter.
                            String xmlLogin = HandlePostHttp.createLoginXml(User.getPseudo(),User.getPassword());
                            Log.d("HANDLEXML","4444444");
                            HandlePostHttp.handleXmlResponse(HandlePostHttp.sendXml(xmlLogin, Config.getServer_url() + "login.php"),context);
                            final String data = HandlePostHttp.sendXml(followXml, Config.getServer_url() + followUrl + ".php?sid=" + User.getSession_id());

                            // A null reply shows "Pas de connexion" on the UI thread but does not
                            // return, so the parsing below still runs. Any exception from here on
                            // is caught and printed by the catch at the end of run.
                            if (data == null) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(context,"Pas de connexion",Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            Log.d("DATADATA", "" + data);

                            final StackOverflowXmlParser parser = new StackOverflowXmlParser();
                            // Each following_user_response element gets its own UI-thread
                            // runnable, which reads its status and, when that is not OK, shows its
                            // message field as a toast.
                            NodeList nl = parser.getDomElement(data).getElementsByTagName("following_user_response");


                            for (int i = 0; i < nl.getLength(); i++){
                                final Element e = (Element) nl.item(i);

                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // On OK the state toggles. A followed id is removed and
                                        // the button goes back to "Suivre"; otherwise the id is
                                        // added and the button shows "Suivi". The user is the one
                                        // tapped at this position, and the button is restyled only
                                        // while its cell still shows that position.
                                        addSuivi = followAdd;
                                        if (parser.getValue(e,"status").equals("OK")) {

                                            // Removing by index while scanning would skip the next
                                            // element, so setting j to the new size ends the loop
                                            // right after the removal.
                                            for (int j =0;j<User.getFollowed_user_id().size();j++) {
                                                if (User.getFollowed_user_id().get(j).equals(listFollowed.get(position).getUser_id())) {
                                                    if (v.getTag().equals(position)) {
                                                        ((Button)v).setText("Suivre");
                                                        ((Button)v).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                                                        ((Button)v).setTextColor(Color.WHITE);
                                                        v.setBackgroundColor(0xffd27108);
                                                    }
                                                    User.getFollowed_user_id().remove(j);
                                                    addSuivi= false;
                                                    j = User.getFollowed_user_id().size();
                                                }
                                            }

                                            if (addSuivi) {
                                                // This branch runs only when the scan above found no
                                                // match, so this handler adds an id only when it is
                                                // not already in the followed list.
                                                if (v.getTag().equals(position)) {
                                                    ((Button)v).setText("Suivi");
                                                    ((Button)v).setTextColor(Color.BLACK);
                                                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.suivi,0,0,0);
                                                    v.setBackgroundColor(0xffbed0d5);
                                                }
                                                User.getFollowed_user_id().add(listFollowed.get(position).getUser_id());
                                            }

                                        }
                                        else {
                                            Toast.makeText(context, parser.getValue(e, "message"),Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }

                        } catch (Exception e) { e.printStackTrace(); }
                    }
                };
                if (!url.equals(""))
                    thread.start();

            }
        });


        return convertView;
    }
    /**
     * One listener shared by every cell. It reads the row index from the tapped view's tag and
     * starts FicheJoueurActivity with that user's id, type 0 and the contest key.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, FicheJoueurActivity.class);


            i.putExtra("userId", listFollowed.get(Integer.parseInt(v.getTag().toString())).getUser_id());
            i.putExtra("type", 0);
            i.putExtra("concourKey", concoursKey);
            context.startActivity(i);
        }
    };


    /**
     * Per-cell view cache, stored in the cell view's tag.
     */
    static class ViewHolder {
        TextView nbrfollowersLabel;
        TextView pseudoLabel;
        ImageView avatarView;
        Button followButton;
        RelativeLayout border;
    }


}
