/*
 * Shows a list of bets as rows, each with three odds buttons (1, N, 2), and keeps the user's picks
 * in the static ListPronosPS store. getView fills each row from its Bet, disables buttons under
 * the odds rules and highlights the button that matches the pick stored for that match. The three
 * click listeners toggle a pick. Deselecting clears the stored entry for the match and redraws the
 * list. Selecting replaces any stored entry for the same match through addPronosinList, then
 * animate flies a copy of the button across the screen; both paths end by refreshing the ticket
 * counter label.
 */
package com.qualaza.pronosoftconcours.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.objects.Bet;
import com.qualaza.pronosoftconcours.objects.ListPronosPS;
import com.qualaza.pronosoftconcours.util.StringHelper;

import java.util.List;

public class BetsAdapter extends BaseAdapter
{
    /**
     * Backs getCount and getItem; row positions index into it and are stored as button tags so the
     * listeners can find their bet.
     */
    private List<Bet> bets = null;
    LayoutInflater layoutInflater;
    Context context;
    /**
     * Shows how many picks ListPronosPS holds; the listeners enable it only when that count is
     * above zero.
     */
    private TextView nbrTicketsLabel;
    /**
     * Points to this adapter so the anonymous listeners and animate can call notifyDataSetChanged.
     */
    private BetsAdapter adapter;
    /**
     * The value "challenge" turns on the rule in getView that disables any odd above 5.
     */
    private String concoursKey;
    /**
     * Parent into which animate adds the temporary flying button.
     */
    private DrawerLayout drawer_layout;
    /**
     * Written into ListPronosPS on every call to addPronosinList.
     */
    String gameKey;

    public BetsAdapter(Context context, List<Bet> bets, TextView nbrTicketsLabel, String concoursKey, DrawerLayout drawer_layout, String gameKey)
    {
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.bets = bets;
        this.nbrTicketsLabel = nbrTicketsLabel;
        this.adapter = this;
        this.concoursKey = concoursKey;
        this.drawer_layout = drawer_layout;
        this.gameKey = gameKey;
    }

    @Override
    public int getCount()
    {
        return bets.size();
    }

    @Override
    public Object getItem(int position)
    {
        return bets.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // ViewHolder pattern: child views are looked up once per inflated row and reused through
        // the tag when the row is recycled.
        if(convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.element_bets, null);
            holder = new ViewHolder();
            holder.cote1 = (Button)convertView.findViewById(R.id.cote1);
            holder.coten = (Button)convertView.findViewById(R.id.coten);
            holder.cote2 = (Button)convertView.findViewById(R.id.cote2);
            holder.numMatch = (TextView)convertView.findViewById(R.id.numMatch);
            holder.typeBet = (TextView)convertView.findViewById(R.id.typeBet);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        // Appending "" turns the match number into text.
        holder.numMatch.setText(bets.get(position).getNumMatch()+"");
        // For handicap the param must parse as an int, or a NumberFormatException is thrown. "2"
        // shows "[2:0]" and "-1" shows "[0:1]". "0" takes the else branch and shows "[0:0]",
        // because 0 * -1 is 0.
        if(bets.get(position).getType().equals("handicap"))
        {
            if(Integer.parseInt(bets.get(position).getParam()) > 0)
            {
                holder.typeBet.setText("[" + bets.get(position).getParam() + ":0]");
            }
            else
            {
                holder.typeBet.setText("[0:"+(Integer.parseInt(bets.get(position).getParam()) * -1)+"]");
            }

        }
        else
        {
            // Known types map to short labels, "1n2" to "1N2" and "ht" to "MT"; any other type is
            // shown as stored.
            if(bets.get(position).getType().equals("1n2"))
            {
                holder.typeBet.setText("1N2");
            }
            else if(bets.get(position).getType().equals("ht"))
            {
                holder.typeBet.setText("MT");
            }
            else
            {
                holder.typeBet.setText(bets.get(position).getType());
            }
        }
        // recycled rows may carry the state of a previous bet
        holder.cote1.setEnabled(true);
        holder.coten.setEnabled(true);
        holder.cote2.setEnabled(true);
        // Odds must hold at least three entries: index 0 is outcome 1, index 1 is the draw N and
        // index 2 is outcome 2.
        holder.cote1.setText(StringHelper.addVirgule(bets.get(position).getOdds().get(0)));
        // This is a plain string test, so only the exact text "1" shows "0,0". A value like "1.00"
        // still shows its number, but the numeric test below disables it.
        if(bets.get(position).getOdds().get(1).equals("1"))
        {
            holder.coten.setText("0,0");
            holder.coten.setEnabled(false);
        }
        else
        {
            holder.coten.setText(StringHelper.addVirgule(bets.get(position).getOdds().get(1)));
        }
        // In the challenge contest, odds strictly above 5 can't be picked: 5.5 is disabled, 5
        // stays enabled.
        if(concoursKey.equals("challenge"))
        {
            if(Double.parseDouble(bets.get(position).getOdds().get(0)) > 5)
            {
                holder.cote1.setEnabled(false);
            }
            if(Double.parseDouble(bets.get(position).getOdds().get(1)) > 5)
            {
                holder.coten.setEnabled(false);
            }
            if(Double.parseDouble(bets.get(position).getOdds().get(2)) > 5)
            {
                holder.cote2.setEnabled(false);
            }
        }
        // An odd equal to 1 means the outcome can't be picked, whatever its text.
        if(Double.parseDouble(bets.get(position).getOdds().get(0)) == 1)
        {
            holder.cote1.setEnabled(false);
        }
        if(Double.parseDouble(bets.get(position).getOdds().get(1)) == 1)
        {
            holder.coten.setEnabled(false);
        }
        if(Double.parseDouble(bets.get(position).getOdds().get(2)) == 1)
        {
            holder.cote2.setEnabled(false);
        }
        holder.cote2.setText(StringHelper.addVirgule(bets.get(position).getOdds().get(2)));
        // All three buttons are reset to the unselected look first, so a recycled row shows no
        // pick unless the loop below finds one stored for this bet.
        holder.cote1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
        holder.cote1.setTextColor(Color.BLACK);
        holder.cote1.setSelected(false);
        holder.coten.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
        holder.coten.setTextColor(Color.BLACK);
        holder.coten.setSelected(false);
        holder.cote2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
        holder.cote2.setTextColor(Color.BLACK);
        holder.cote2.setSelected(false);
        // A stored pick applies only when both its matchBetId and its numMatch equal this bet's.
        // Its code "1", "n" or "2" picks which button gets the selected look.
        for(int n = 0; n < ListPronosPS.getMatchsIds().size(); n++)
        {
            if(ListPronosPS.getMatchsIds().get(n).equals(bets.get(position).getMatchBetId()) && ListPronosPS.getNumMatch().get(n).equals(bets.get(position).getNumMatch()))
            {
                if(ListPronosPS.getPronos().get(n).equals("1"))
                {
                    holder.cote1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.prono_cote));
                    holder.cote1.setTextColor(Color.WHITE);
                    holder.cote1.setSelected(true);
                }
                else
                {
                    holder.cote1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
                    holder.cote1.setTextColor(Color.BLACK);
                    holder.cote1.setSelected(false);
                }
                if(ListPronosPS.getPronos().get(n).equals("n"))
                {
                    holder.coten.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.prono_cote));
                    holder.coten.setTextColor(Color.WHITE);
                    holder.coten.setSelected(true);
                }
                else
                {
                    holder.coten.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
                    holder.coten.setTextColor(Color.BLACK);
                    holder.coten.setSelected(false);
                }
                if(ListPronosPS.getPronos().get(n).equals("2"))
                {
                    holder.cote2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.prono_cote));
                    holder.cote2.setTextColor(Color.WHITE);
                    holder.cote2.setSelected(true);
                }
                else
                {
                    holder.cote2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
                    holder.cote2.setTextColor(Color.BLACK);
                    holder.cote2.setSelected(false);
                }
            }
        }
        // The listeners are shared by all rows; the position tag is how a click finds its Bet.
        holder.cote1.setTag(position);
        holder.coten.setTag(position);
        holder.cote2.setTag(position);
        holder.cote1.setOnClickListener(touchProno1);
        holder.coten.setOnClickListener(touchPronoN);
        holder.cote2.setOnClickListener(touchProno2);
        return convertView;
    }

    static class ViewHolder
    {
        Button cote1;
        Button coten;
        Button cote2;
        TextView numMatch;
        TextView typeBet;
    }
    public View.OnClickListener touchProno1 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int pos;
            Button bt = (Button)v;
            pos = (int)v.getTag();
            // The button's selected flag decides the path: a second tap on a highlighted button
            // removes the pick.
            if(bt.isSelected())
            {
                bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
                bt.setSelected(false);
                bt.setTextColor(Color.BLACK);
                if(ListPronosPS.getMatchsIds().size() > 0)
                {
                    // Setting i beyond the size ends the loop after the first entry for this match
                    // is cleared.
                    for(int i = 0; i < ListPronosPS.getMatchsIds().size(); i++)
                    {
                        if(ListPronosPS.getMatchsIds().get(i).equals(bets.get(pos).getMatchBetId()))
                        {
                            ListPronosPS.clearOne(i);
                            i = ListPronosPS.getMatchsIds().size() + 1;
                        }
                    }
                }
                // Redrawing rebuilds every row's highlight from ListPronosPS.
                adapter.notifyDataSetChanged();
            }
            else
            {
                bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.prono_cote));
                bt.setSelected(true);
                bt.setTextColor(Color.WHITE);
                // With no picks stored, the pick is appended directly. Otherwise any entry for the
                // same match is cleared and replaced, so this match keeps a pick for one outcome
                // rather than gaining a second.
                if(ListPronosPS.getMatchsIds().size() == 0)
                {
                    addPronosinList(pos, 0);
                }
                else
                {
                    Boolean addnew = true;
                    if(ListPronosPS.getMatchsIds().size() > 0)
                    {
                        for(int i = 0; i < ListPronosPS.getMatchsIds().size(); i++)
                        {
                            if(ListPronosPS.getMatchsIds().get(i).equals(bets.get(pos).getMatchBetId()))
                            {
                                ListPronosPS.clearOne(i);
                                addPronosinList(pos, 0);
                                addnew = false;
                            }
                        }
                        if(addnew)
                        {
                            addPronosinList(pos, 0);
                        }
                    }
                }
                // Index 2 for outcome 1 adds two button widths to the horizontal travel in
                // animate, 1 for N and 0 for outcome 2.
                animate(bt, 2);
            }
            // Runs on both paths so the counter always reflects the store after the change.
            nbrTicketsLabel.setText(""+ ListPronosPS.getMatchsIds().size());
            if(ListPronosPS.getMatchsIds().size() > 0)
            {
                nbrTicketsLabel.setEnabled(true);
            }
            else
            {
                nbrTicketsLabel.setEnabled(false);
            }
        }
    };
    /**
     * Same flow as touchProno1 for the draw button: pick type 1 (stored as "n") and animation
     * index 1.
     */
    public View.OnClickListener touchPronoN = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int pos;
            Button bt = (Button)v;
            pos = (int)v.getTag();
            if(bt.isSelected())
            {
                bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
                bt.setSelected(false);
                bt.setTextColor(Color.BLACK);
                if(ListPronosPS.getMatchsIds().size() > 0)
                {
                    for(int i = 0; i < ListPronosPS.getMatchsIds().size(); i++)
                    {
                        if(ListPronosPS.getMatchsIds().get(i).equals(bets.get(pos).getMatchBetId()))
                        {
                            ListPronosPS.clearOne(i);
                            i = ListPronosPS.getMatchsIds().size() + 1;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            else
            {
                bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.prono_cote));
                bt.setSelected(true);
                bt.setTextColor(Color.WHITE);
                if(ListPronosPS.getMatchsIds().size() == 0)
                {
                    addPronosinList(pos, 1);
                }
                else
                {
                    Boolean addnew = true;
                    if(ListPronosPS.getMatchsIds().size() > 0)
                    {
                        for(int i = 0; i < ListPronosPS.getMatchsIds().size(); i++)
                        {
                            if(ListPronosPS.getMatchsIds().get(i).equals(bets.get(pos).getMatchBetId()))
                            {
                                ListPronosPS.clearOne(i);
                                addPronosinList(pos, 1);
                                addnew = false;
                            }
                        }
                        if(addnew)
                        {
                            addPronosinList(pos, 1);
                        }
                    }
                }
                animate(bt, 1);
            }
            nbrTicketsLabel.setText(""+ ListPronosPS.getMatchsIds().size());
            if(ListPronosPS.getMatchsIds().size() > 0)
            {
                nbrTicketsLabel.setEnabled(true);
            }
            else
            {
                nbrTicketsLabel.setEnabled(false);
            }
        }
    };
    /**
     * Same flow as touchProno1 for outcome 2: pick type 2 (stored as "2") and animation index 0.
     */
    public View.OnClickListener touchProno2 = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int pos;
            Button bt = (Button)v;
            pos = (int)v.getTag();
            if(bt.isSelected())
            {
                bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cote));
                bt.setSelected(false);
                bt.setTextColor(Color.BLACK);
                if(ListPronosPS.getMatchsIds().size() > 0)
                {
                    for(int i = 0; i < ListPronosPS.getMatchsIds().size(); i++)
                    {
                        if(ListPronosPS.getMatchsIds().get(i).equals(bets.get(pos).getMatchBetId()))
                        {
                            ListPronosPS.clearOne(i);
                            i = ListPronosPS.getMatchsIds().size() + 1;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
            else
            {
                bt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.prono_cote));
                bt.setSelected(true);
                bt.setTextColor(Color.WHITE);
                if(ListPronosPS.getMatchsIds().size() == 0)
                {
                    addPronosinList(pos, 2);
                }
                else
                {
                    Boolean addnew = true;
                    if(ListPronosPS.getMatchsIds().size() > 0)
                    {
                        for(int i = 0; i < ListPronosPS.getMatchsIds().size(); i++)
                        {
                            if(ListPronosPS.getMatchsIds().get(i).equals(bets.get(pos).getMatchBetId()))
                            {
                                ListPronosPS.clearOne(i);
                                addPronosinList(pos, 2);
                                addnew = false;
                            }
                        }
                        if(addnew)
                        {
                            addPronosinList(pos, 2);
                        }
                    }
                }
                animate(bt, 0);
            }
            nbrTicketsLabel.setText(""+ ListPronosPS.getMatchsIds().size());
            if(ListPronosPS.getMatchsIds().size() > 0)
            {
                nbrTicketsLabel.setEnabled(true);
            }
            else
            {
                nbrTicketsLabel.setEnabled(false);
            }
        }
    };

    /**
     * Appends one pick across the ListPronosPS lists in one call, so entry i of each list
     * describes the same pick. The type (0, 1 or 2, the only values the listeners pass) selects
     * both the stored odd and the prono code "1", "n" or "2". pos must be a valid index into bets.
     */
    public void addPronosinList(int pos, int type)
    {
        ListPronosPS.setGameKey(gameKey);
        ListPronosPS.getMatchsIds().add(bets.get(pos).getMatchBetId());
        ListPronosPS.getOdds().add(bets.get(pos).getOdds().get(type));
        ListPronosPS.getParams().add(bets.get(pos).getParam());
        if(type == 0)
        {
            ListPronosPS.getPronos().add("1");
        }
        else if(type == 1)
        {
            ListPronosPS.getPronos().add("n");
        }
        else if(type == 2)
        {
            ListPronosPS.getPronos().add("2");
        }
        ListPronosPS.getNumMatch().add(bets.get(pos).getNumMatch());
        ListPronosPS.getTypeBet().add(bets.get(pos).getType());
    }
    /**
     * Adds a copy of the tapped button over the list, then moves and shrinks it by half over 500
     * ms. When the animation ends, views tagged "anim" are removed.
     */
    public void animate(Button cote, int index)
    {
        // Redraws the rows first so the list reflects the change in ListPronosPS before the copy
        // starts moving.
        adapter.notifyDataSetChanged();

        // The context must be an Activity, or this cast throws ClassCastException.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthScreen = size.x;
        int heightScreen = size.y;

        int tabTxt[]= new int[2];
        int tabPic[]= new int[2];

        // Screen coordinates of the tapped button set the copy's start position.
        cote.getLocationOnScreen(tabTxt);
        cote.getLocationInWindow(tabPic);

        final Button newButton = new Button(context);
        newButton.setText(cote.getText());
        newButton.setTextColor(Color.WHITE);
        newButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.prono_cote));
        newButton.setTag("anim");

        // The copy is as big as the original. Left margin is the button's x, and top margin is its
        // y minus three button heights. Right and bottom take the rest of the screen. Example: a
        // 1080-wide screen with a 200-wide button at x 700 gives a right margin of 1080 - 700 -
        // 200 = 180.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(cote.getWidth(), cote.getHeight());
        llp.setMargins(tabTxt[0], tabTxt[1] - (cote.getHeight() * 3), widthScreen - tabTxt[0] - cote.getWidth(), heightScreen - tabTxt[1] - cote.getHeight());
        newButton.setLayoutParams(llp);

        drawer_layout.addView(newButton);

        // Horizontal travel is screen width minus x, plus width times index, minus 40. With the
        // numbers above and index 2 that is 1080 - 700 + 400 - 40 = 740 pixels right. Vertical
        // travel is -2y + 7 heights.
        TranslateAnimation animation = new TranslateAnimation(0, widthScreen - tabTxt[0] + (cote.getWidth() * index) - 40, 0, -tabTxt[1] * 2 + (cote.getHeight() * 7));
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        // Shrinks to half size around the default pivot at the view's top-left corner.
        ScaleAnimation scale = new ScaleAnimation((float)1.0, (float)0.5, (float)1.0, (float)0.5);
        scale.setFillAfter(true);
        scale.setDuration(500);

        // true makes both animations share the set's interpolator; fill-after keeps the copy at
        // its end point until it is removed.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        set.addAnimation(scale);
        set.setFillAfter(true);

        set.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                Log.d("START", "START" + cote.getTag());
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                Log.d("END", "END" + cote.getTag());
                // The parent may be null if the copy is no longer attached, so removal is skipped
                // then.
                final ViewGroup contener = (ViewGroup) newButton.getParent();
                if(contener != null)
                {
                    // Walking from the last child down posts removals in descending index order.
                    // The posts share one delay and run in that order, so removing a higher index
                    // never shifts a lower index still waiting.
                    for (int i = contener.getChildCount() -1; i > -1; i--)
                    {
                        final int index = i;
                        if (contener.getChildAt(i).getTag() != null && contener.getChildAt(i).getTag().equals("anim"))
                        {
                            // A Handler created here uses this thread's looper; each removal runs
                            // 300 ms after the animation ends.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Another pending removal may have emptied this index already,
                                    // so it is checked again before removing.
                                    if (contener != null && contener.getChildAt(index) != null)
                                    {
                                        contener.removeViewAt(index);
                                    }
                                }
                            }, 300);
                        }
                    }
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        newButton.startAnimation(set);
    }

}
