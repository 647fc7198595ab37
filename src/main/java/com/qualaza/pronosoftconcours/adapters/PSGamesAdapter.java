/*
 * Backs an expandable list in which each group is a date string and its children are the contest
 * games stored under that date. A separate map holds the user's pronostics, keyed by game date.
 * Games already predicted show the saved pick, stake, winnings and a delete button, while open
 * games show the kick-off hour and a nested list driven by BetsAdapter. Deleting goes through a
 * confirmation dialog; supprProno then posts the request on a background thread, and the owning
 * PSGamesPronostiquer activity is asked to reload its games. Done rows need an entry for their
 * game's date in the map given to setPronosPS, or reading it fails.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.qualaza.pronosoftconcours.PSGamesPronostiquer;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Bet;
import com.qualaza.pronosoftconcours.objects.GamesActive;
import com.qualaza.pronosoftconcours.objects.PSConcoursGames;
import com.qualaza.pronosoftconcours.objects.PronosPS;
import com.qualaza.pronosoftconcours.objects.User;
import com.qualaza.pronosoftconcours.util.Config;
import com.qualaza.pronosoftconcours.util.DateHelper;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.HandlePxToDp;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.HashMap;
import java.util.List;

public class PSGamesAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Group keys in display order; each one must also be a key of psGames.
     */
    private List<String> dateList;
    private HashMap<String,List<PSConcoursGames>> psGames=new  HashMap<String,List<PSConcoursGames>>();
    /**
     * Pronostics keyed by the same date string that getDate returns on a game. The map starts
     * empty until setPronosPS replaces it.
     */
    private HashMap<String,PronosPS> pronosPS =new HashMap<>();
    private PSGamesAdapter adapter;
    private TextView nbrTicketsLabel;
    private String concoursKey;
    private DrawerLayout drawer_layout;
    private PSGamesPronostiquer activity;
    Bet bet;
    /**
     * Only stores references, so the date list and game map stay shared with the caller and any
     * change the caller makes shows up in later calls.
     */
    public PSGamesAdapter(Context context, List<String> listDataHeader,
                          HashMap<String,List<PSConcoursGames>> listChildData,TextView nbrTicketsLabel,String concoursKey,DrawerLayout drawer_layout,PSGamesPronostiquer activity) {
        this._context = context;
        this.dateList = listDataHeader;
        this.psGames = listChildData;
        this.nbrTicketsLabel=nbrTicketsLabel;
        this.concoursKey=concoursKey;
        this.drawer_layout=drawer_layout;
        this.activity=activity;
        adapter=this;
    }

    public HashMap<String, PronosPS> getPronosPS() {
        return pronosPS;
    }

    public void setPronosPS(HashMap<String, PronosPS> pronosPS) {
        this.pronosPS = pronosPS;
    }

    /**
     * Resolves the group's date first, then takes the game at childPosititon in that date's list.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.psGames.get(this.dateList.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final PSConcoursGames psGame = (PSConcoursGames) getChild(groupPosition, childPosition);
        // Null when no pronostic is stored for this date; only the done branch below reads it.
        final PronosPS psProno=pronosPS.get(psGame.getDate());
        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh view is inflated on every call and convertView is ignored, since done and open
        // games use two different layouts and a recycled view may be of the other kind.
        if(psGame.getDone())
        {
            convertView = infalInflater.inflate(R.layout.element_challenge_done, null);

        }
        else
        {
            convertView = infalInflater.inflate(R.layout.element_psgames_content, null);
        }
        TextView matchLabel;
        ImageView logoSport;
        matchLabel = (TextView) convertView.findViewById(R.id.titleMatch);
        logoSport=(ImageView)convertView.findViewById(R.id.logoSport);
        matchLabel.setText(psGame.getTeamHome()+" - "+psGame.getTeamAway());



        // Because the row was just inflated, a sport id matched by none of these branches keeps
        // the layout's default image.
        if(psGame.getSportId().equals("foot"))
        {
            logoSport.setImageResource(R.drawable.ballon_foot);
        }
        else if(psGame.getSportId().equals("rugby"))
        {
            logoSport.setImageResource(R.drawable.ballon_rugby);
        }
        else if(psGame.getSportId().equals("tennis"))
        {
            logoSport.setImageResource(R.drawable.balle_tennis);
        }
        else if(psGame.getSportId().equals("basket"))
        {
            logoSport.setImageResource(R.drawable.ballon_basket);
        }
        else if(psGame.getSportId().equals("foot_us"))
        {
            logoSport.setImageResource(R.drawable.ballon_foot_us);
        }
        else if(psGame.getSportId().equals("hockey"))
        {
            logoSport.setImageResource(R.drawable.balle_hockey);
        }
        else if(psGame.getSportId().equals("hand"))
        {
            logoSport.setImageResource(R.drawable.ballon_hand);
        }
        else if(psGame.getSportId().equals("volley"))
        {
            logoSport.setImageResource(R.drawable.ballon_volley);
        }
        if(psGame.getDone())
        {


            TextView numMatchLabel;
            TextView pronoLabel;
            TextView oddLabel;
            TextView gpmLabel;
            TextView betAmountLabel;
            TextView bilanLabel;
            RelativeLayout pronoLayout;
            Button supprButton;
            TextView commentLabel;

            numMatchLabel=(TextView)convertView.findViewById(R.id.numMatchLabel);
            pronoLabel=(TextView)convertView.findViewById(R.id.pronoLabel);
            oddLabel=(TextView)convertView.findViewById(R.id.oddLabel);
            gpmLabel=(TextView)convertView.findViewById(R.id.gpmLabel);
            betAmountLabel=(TextView)convertView.findViewById(R.id.betAmountLabel);
            bilanLabel=(TextView)convertView.findViewById(R.id.bilanLabel);
            pronoLayout=(RelativeLayout)convertView.findViewById(R.id.relativeLayout3);
            supprButton=(Button)convertView.findViewById(R.id.supprPronoBtn);
            commentLabel=(TextView)convertView.findViewById(R.id.commentLabel);

            // A remaining time of "-1" hides the delete button, so the pronostic cannot be removed
            // from this row.
            if(psProno.getRemainingTimeFirstMatch().equals("-1"))
            {
                supprButton.setVisibility(View.GONE);
            }

            // The listener captures psProno, psGame and childPosition from this call, so the
            // dialog acts on the row that was tapped.
            supprButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(_context);
                    builder.setTitle("Confirmation");
                    builder.setMessage("Etes-vous sûr de vouloir supprimer ce pronostic ?");
                    builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // supprProno only starts a thread and returns, so the removal and the
                            // getGamesList call below run without waiting for the server's reply.
                            supprProno(psProno,psGame);
                            activity.getPronosByDate().remove(psGame.getDate());
                            activity.getGamesList();
                            pronosPS.remove(childPosition);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

            // The bet field is reassigned for each done row. Only the first bet is shown.
            bet=psGame.getBet().get(0);


            // Null and empty comments both hide the label, so it takes no space in the row.
            if(psProno.getComment()!=null && ! psProno.getComment().equals(""))
            {
                commentLabel.setVisibility(View.VISIBLE);
                commentLabel.setText(psProno.getComment());
            }
            else
            {
                commentLabel.setVisibility(View.GONE);
            }
            numMatchLabel.setText(""+bet.getNumMatch());
            pronoLabel.setText(bet.getProno());
            oddLabel.setText(StringHelper.addVirgule(bet.getPronoOdds()));
            gpmLabel.setText(""+psProno.getGPM());
            betAmountLabel.setText(""+psProno.getTotalBetAmount());
            // Same handicap format as the title set above, which this overwrites: "2" yields
            // "Home[+2] - Away", while "-1" yields "Home - Away[+1]".
            if(!"".equals(bet.getParam()))
            {
                if(Integer.parseInt(bet.getParam())>0)
                {
                    matchLabel.setText(psGame.getTeamHome()+"[+"+bet.getParam()+"]"+" - "+psGame.getTeamAway());
                }
                else
                {
                    matchLabel.setText(psGame.getTeamHome()+" - "+psGame.getTeamAway()+"[+"+Integer.parseInt(bet.getParam())*(-1)+"]");

                }
            }
            // Null, empty and "0" winnings leave the balance label as inflated. Otherwise the sign
            // picks the colour: "12.5" is shown in font_green with a leading plus, and "-5" is
            // shown in font_red with its own minus, both passed through addVirgule.
            if(psProno.getWinnings()!=null && !psProno.getWinnings().equals("") && !psProno.getWinnings().equals("0"))
            {
                if(Float.parseFloat(psProno.getWinnings())>0)
                {
                    bilanLabel.setTextColor(_context.getResources().getColor(R.color.font_green));
                    bilanLabel.setText("+"+StringHelper.addVirgule(psProno.getWinnings()));
                }
                else
                {
                    bilanLabel.setTextColor(_context.getResources().getColor(R.color.font_red));
                    bilanLabel.setText(StringHelper.addVirgule(psProno.getWinnings()));
                }
            }
            // Points "0" get the colour MatchsPSAdapter uses for an invalid bet, "-1" the colour
            // it uses before a match starts, and any other value the valid-bet colour.
            if(psProno.getNbPoints().equals("0"))
            {
                pronoLayout.setBackgroundColor(Color.parseColor("#9e300a"));
            }
            else if(psProno.getNbPoints().equals("-1"))
            {
                pronoLayout.setBackgroundColor(Color.parseColor("#3e768e"));
            }
            else
            {
                pronoLayout.setBackgroundColor(Color.parseColor("#709031"));
            }


        }
        else
        {
            TextView heureLabel=(TextView)convertView.findViewById(R.id.heureLabel);
            ListView betsListView=(ListView)convertView.findViewById(R.id.betsListView);
            // Open games show only the hour taken from their date, and the nested list lists every
            // bet of the game, not just the first.
            heureLabel.setText(DateHelper.getHour(psGame.getDate()));
            // A new BetsAdapter is built on each call and receives the ticket counter label,
            // contest key, drawer and this game's key.
            BetsAdapter adapter=new BetsAdapter(_context,psGame.getBet(),nbrTicketsLabel,concoursKey,drawer_layout,psGame.getKey());
            betsListView.setAdapter(adapter);
            // The nested ListView gets a fixed height of 45 dp per bet, so the height grows with
            // the bet count; for example, 3 bets pass 135 to pxFromDp.
            ViewGroup.LayoutParams params=betsListView.getLayoutParams();
            params.height=(int)HandlePxToDp.pxFromDp(_context,psGame.getBet().size()*45);
            betsListView.setLayoutParams(params);

        }


        return convertView;
    }

    /**
     * Builds an XML body with the contest key, the user id and the pronostic id, and posts it to
     * delete_user_prono.php with the session id in the query string. The post and the flag update
     * run on a new thread, so this returns at once and the caller gets no result. After the post,
     * the GamesActive entry keyed "concoursKey-gameKey" is marked as having no pronostic. If
     * sendXml throws or the entry is missing, the exception is caught and only printed, and the
     * flag is left as it was.
     */
    public void supprProno(final PronosPS prono,final PSConcoursGames game)
    {
        Log.d("CHALLENGE ID",""+prono.getPronoId());
        final String xml = "<user_prono><concours_key>" + concoursKey
                + "</concours_key><user_id> " + User.getUser_id()+ "</user_id>"
                + "<user_prono_id>" + prono.getPronoId() + "</user_prono_id>"
                +
                "</user_prono>";
        final Thread thread = new Thread()
        {
            public void run()
            {
                try
                {

                    HandlePostHttp.sendXml(xml, Config.getServer_url() +

                            "delete_user_prono.php?sid="
                            + User.getSession_id());


                   String gameRefs=concoursKey+"-"+game.getKey();
                    GamesActive.getGamesActive().get(gameRefs).setHas_prono(false);


                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        };
        thread.start();
    }

    /**
     * Throws if the group's date has no list in psGames.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.psGames.get(this.dateList.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.dateList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.dateList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // The header reads day name, day number, month and year, each taken from the date string
        // by DateHelper and joined by spaces.
        String date = (String) getGroup(groupPosition);
        String headerTitle=DateHelper.getDayString(date);
        headerTitle+=" "+DateHelper.getDayNumber(date);
        headerTitle+=" "+DateHelper.getMonth(date);
        headerTitle+=" "+DateHelper.getYear(date);
        // All headers share one layout, so unlike child rows they can safely reuse convertView.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.element_psgames_title, null);
        }
        ImageView imgTitle= convertView.findViewById(R.id.imgTitle);
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.titleLabel);
        lblListHeader.setText(headerTitle);
        // The icon follows the expand state: the minus image when open, the plus image when
        // closed.
        if(isExpanded)
        {
            imgTitle.setImageResource(R.drawable.liste_moins);
        }
        else
        {
            imgTitle.setImageResource(R.drawable.liste_plus);
        }

        return convertView;
    }

    /**
     * Ids are plain positions, which shift whenever the data changes, so they are reported as not
     * stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
