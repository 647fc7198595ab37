/*
 * Game record for a match-grid concours, built on SuperGame. The constructor fills the inherited
 * key, date, date_prono, ranking and winnings. It also fills this class's per-match lists of
 * predictions, results and home and away teams, plus counts of doubles, triples and matches, and a
 * grid number. clearListProno empties the prediction list, which addListProno can then pad with
 * blank entries. An Android View can be attached for display. Getters return the stored lists
 * themselves, so a caller that changes them changes this object.
 */
package com.qualaza.pronosoftconcours.objects;

import android.view.View;

import java.util.ArrayList;

public class LFGame extends SuperGame {
    /**
     * Not set by the constructor; it stays null until setView.
     */
    View view;
    /**
     * One string per prediction slot; addListProno pads the list with empty strings.
     */
    ArrayList<String> list_prono;
    private ArrayList<String> result;
    private int nbr_double;
    private int nbr_triple;
    private int nbr_match;
    private ArrayList<String> team_home;
    private ArrayList<String> team_away;
    int num_grid;

    public LFGame(String _key, ArrayList<String> _list_prono, ArrayList<String> _results, String _date_prono, String _date, int _nb_double, int _nb_triple, int _nbr_match, ArrayList<String> _team_home, ArrayList<String> _team_away, int _num_grid, String _ranking, String _winnings) {
        key = _key;
        list_prono = _list_prono;
        result = _results;
        date_prono = _date_prono;
        date = _date;
        nbr_double = _nb_double;
        nbr_triple = _nb_triple;
        nbr_match = _nbr_match;
        team_home = _team_home;
        team_away = _team_away;
        num_grid = _num_grid;
        ranking = _ranking;
        winnings = _winnings;
    }


    /* Getters & Setters */

    @Override
    public String getWinnings() {
        return winnings;
    }

    @Override
    public void setWinnings(String winnings) {
        this.winnings = winnings;
    }

    @Override
    public String getRanking() {
        return ranking;
    }

    @Override
    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public ArrayList<String> getResult() {
        return result;
    }

    public void setResult(ArrayList<String> result) {
        this.result = result;
    }

    @Override
    public String getDate_prono() {
        return date_prono;
    }

    @Override
    public void setDate_prono(String _date_prono) {
        date_prono = _date_prono;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public void setDate(String _date) {
        date = _date;
    }

    public int getNbr_match() {
        return nbr_match;
    }

    public void setNbr_match(int _nbr_match) {
        nbr_match = _nbr_match;
    }

    public ArrayList<String> getTeam_home() {
        return team_home;
    }

    public void setTeam_home(ArrayList<String> _team_home) {
        team_home = _team_home;
    }

    public ArrayList<String> getTeam_away() {
        return team_away;
    }

    public void setTeam_away(ArrayList<String> _team_away) {
        team_away = _team_away;
    }

    public int getNum_grid() {
        return num_grid;
    }

    public void setNum_grid(int _num_grid) {
        num_grid = _num_grid;
    }

    /**
     * Clears the list in place, so every holder of the same list reference sees it empty. It
     * throws NullPointerException if the constructor received null for the list.
     */
    public void clearListProno() {
        list_prono.clear();
    }

    /**
     * Appends nbr empty strings, and an nbr of 0 or less adds nothing. Example: after
     * clearListProno, addListProno(3) leaves a list of three blank entries.
     */
    public void addListProno(int nbr) {
        for (int i = 0; i < nbr; i++) {
            list_prono.add("");
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public ArrayList<String> getList_prono() {
        return list_prono;
    }

    public void setList_prono(ArrayList<String> _list_prono) {
        list_prono = _list_prono;
    }

    public int getNbr_double() {
        return nbr_double;
    }

    public void setNbr_double(int nbr_double) {
        this.nbr_double = nbr_double;
    }

    public int getNbr_triple() {
        return nbr_triple;
    }

    public void setNbr_triple(int nbr_triple) {
        this.nbr_triple = nbr_triple;
    }
}
