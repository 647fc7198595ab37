package com.qualaza.pronosoftconcours.objects;

import java.util.ArrayList;

/**
 * One match of the sports-betting contests (parions, challenge) with its bets. done is true for a
 * match that belongs to a prono already sent, false for a match still open to betting. Results are
 * integer strings, "-1" while the match has not started.
 */
public class PSConcoursGames {

    private String key;
    private String match_id;
    private String date;
    private String sportId;
    private String teamHome;
    private String teamAway;
    private String resultHome;
    private String resultAway;
    private boolean done;
    /**
     * Kept by reference: the screens remove bets from this same list when filtering by type.
     */
    private ArrayList<Bet> bet;

    public PSConcoursGames(String _key, String _match_id, String _date, String _sportId, String _teamHome, String _teamAway, String _resultHome, String _resultAway, boolean _done, ArrayList<Bet> _bet) {
        key = _key;
        match_id = _match_id;
        date = _date;
        sportId = _sportId;
        teamHome = _teamHome;
        teamAway = _teamAway;
        resultHome = _resultHome;
        resultAway = _resultAway;
        done = _done;
        bet = _bet;
    }

    public String getKey() {
        return key;
    }

    public String getMatch_id() {
        return match_id;
    }

    public String getDate() {
        return date;
    }

    public String getSportId() {
        return sportId;
    }

    public String getTeamHome() {
        return teamHome;
    }

    public String getTeamAway() {
        return teamAway;
    }

    public String getResultHome() {
        return resultHome;
    }

    public String getResultAway() {
        return resultAway;
    }

    public boolean getDone() {
        return done;
    }

    public ArrayList<Bet> getBet() {
        return bet;
    }
}
