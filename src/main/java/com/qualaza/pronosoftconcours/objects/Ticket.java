/*
 * Holds one bet choice on a match: the match id and number, the bet type, the prono and odd as
 * strings, and optional team names, a sport key and a param.
 */
package com.qualaza.pronosoftconcours.objects;

public class Ticket {
    private String matchId;
    private String typeBet;
    private String teamHome;
    private String teamAway;
    private String sportKey;
    private String prono;
    /**
     * Kept as a string as received, so any arithmetic on the odd needs the caller to parse it
     * first.
     */
    private String odd;
    private int numMatch;
    private String param;

    /**
     * Leaves every String null and numMatch at 0, for callers that fill the ticket through the
     * setters.
     */
    public Ticket(){

    }

    /**
     * Sets only the five bet fields, so teamHome, teamAway, sportKey and param stay null until
     * their setters run.
     */
    public Ticket(String matchId, String prono, String odd, String typeBet, int numMatch){
        this.matchId = matchId;
        this.prono = prono;
        this.odd = odd;
        this.typeBet = typeBet;
        this.numMatch = numMatch;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public int getNumMatch() {
        return numMatch;
    }

    public void setNumMatch(int numMatch) {
        this.numMatch = numMatch;
    }

    public String getMatchId() {
        return matchId;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public String getTypeBet() {
        return typeBet;
    }

    public void setTypeBet(String typeBet) {
        this.typeBet = typeBet;
    }

    public String getTeamHome() {
        return teamHome;
    }

    public void setTeamHome(String teamHome) {
        this.teamHome = teamHome;
    }

    public String getTeamAway() {
        return teamAway;
    }

    public void setTeamAway(String teamAway) {
        this.teamAway = teamAway;
    }

    public String getSportKey() {
        return sportKey;
    }

    public void setSportKey(String sportKey) {
        this.sportKey = sportKey;
    }

    public String getProno() {
        return prono;
    }

    public void setProno(String prono) {
        this.prono = prono;
    }

    public String getOdd() {
        return odd;
    }

    public void setOdd(String odd) {
        this.odd = odd;
    }
}
