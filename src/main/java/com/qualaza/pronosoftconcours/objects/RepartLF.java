/*
 * Holds the distribution for one match. The three float shares and the home and away team names
 * come from the constructor. The match number, result and prediction count are strings set later
 * through setters.
 */
package com.qualaza.pronosoftconcours.objects;

public class RepartLF {
    /**
     * Null after construction until setNumMatch; held as a string, unlike Bet's int match number.
     */
    private String numMatch;
    private String resultMatch;
    private String nbrPronos;
    /**
     * The three shares are stored exactly as given, with no check on their range or their total.
     */
    private float repart1;
    private float repart2;
    private float repart3;
    private String teamHome;
    private String teamAway;

    /**
     * Sets only the shares and team names; numMatch, resultMatch and nbrPronos stay null.
     */
    public RepartLF(float _repart1, float _repart2, float _repart3, String _teamHome, String _teamAway) {
        repart1 = _repart1;
        repart2 = _repart2;
        repart3 = _repart3;
        teamHome = _teamHome;
        teamAway = _teamAway;
    }


    public String getNbrPronos() {
        return nbrPronos;
    }

    public void setNbrPronos(String _nbrPronos) {
        nbrPronos = _nbrPronos;
    }

    public String getNumMatch() {
        return numMatch;
    }

    public void setNumMatch(String _numMatch) {
        numMatch = _numMatch;
    }

    public float getRepart1() {
        return repart1;
    }

    public void setRepart1(float _repart1) {
        repart1 = _repart1;
    }

    public float getRepart2() {
        return repart2;
    }

    public void setRepart2(float _repart2) {
        repart2 = _repart2;
    }

    public float getRepart3() {
        return repart3;
    }

    public void setRepart3(float _repart3) {
        repart3 = _repart3;
    }

    public String getTeamHome() {
        return teamHome;
    }

    public void setTeamHome(String _teamHome) {
        teamHome = _teamHome;
    }

    public String getTeamAway() {
        return teamAway;
    }

    public void setTeamAway(String _teamAway) {
        teamAway = _teamAway;
    }

    public String getResultMatch() {
        return resultMatch;
    }

    public void setResultMatch(String resultMatch) {
        this.resultMatch = resultMatch;
    }
}
