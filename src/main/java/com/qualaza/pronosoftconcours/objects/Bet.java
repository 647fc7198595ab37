/*
 * Holds one bet entry. The four-argument constructor sets the param, type, match number and odds
 * list. The chosen prediction, its odds and the match-bet id start null and are filled later
 * through setters.
 */
package com.qualaza.pronosoftconcours.objects;

import java.util.ArrayList;

public class Bet {
    private String param;
    private String type;
    private int numMatch;
    private ArrayList<String> odds;

    /**
     * Neither constructor sets these two fields, so they stay null until setProno and setPronoOdds
     * are called.
     */
    private String prono;
    private String pronoOdds;

    private String matchBetId;

    /**
     * Leaves every field at its default: null references and a match number of 0, so callers must
     * set any field they later read.
     */
    public Bet() {

    }

    public Bet(String param, String type, int numMatch, ArrayList<String> odds) {
        this.param = param;
        this.type = type;
        this.numMatch = numMatch;
        // Stores the caller's list reference itself, so later changes to that list show through
        // getOdds, and changes made through getOdds reach the caller.
        this.odds = odds;
    }


    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public int getNumMatch() {
        return numMatch;
    }

    public void setNumMatch(int numMatch) {
        this.numMatch = numMatch;
    }


    public ArrayList<String> getOdds() {
        return odds;
    }

    public void setOdds(ArrayList<String> odds) {
        this.odds = odds;
    }


    public String getProno() {
        return prono;
    }

    public void setProno(String prono) {
        this.prono = prono;
    }

    public String getPronoOdds() {
        return pronoOdds;
    }

    public void setPronoOdds(String pronoOdds) {
        this.pronoOdds = pronoOdds;
    }

    public String getMatchBetId() {
        return matchBetId;
    }

    public void setMatchBetId(String matchBetId) {
        this.matchBetId = matchBetId;
    }
}
