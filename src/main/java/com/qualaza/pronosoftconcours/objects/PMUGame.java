/*
 * Game record for a horse-race concours, built on SuperGame. The constructor fills the inherited
 * key, date, date_prono, ranking and winnings. It also fills the race data: the integer prediction
 * list, the non-runners list, the horse count, name, city, reunion, race number and the integer
 * result list. An Android View can be attached after construction for display. Lists are stored
 * and returned as the same references passed in.
 */
package com.qualaza.pronosoftconcours.objects;

import android.view.View;

import java.util.ArrayList;

public class PMUGame extends SuperGame {
    /**
     * Not set by the constructor; it stays null until setView.
     */
    private View view;
    private ArrayList<Integer> list_prono;
    private ArrayList<Integer> non_partants;
    private int nbr_horses;
    private String name;
    private String city;
    private String reunion;
    /**
     * Race number held as a string, separate from the nbr_horses count.
     */
    private String number;
    /**
     * Read and written through two accessor pairs, getResult/setResult and getresult/setresult,
     * which act on this same field.
     */
    private ArrayList<Integer> result;

    public PMUGame(String _key, ArrayList<Integer> _list_prono, ArrayList<Integer> _non_partants, int _nbr_horses, String _date, String _name, String _city, String _reunion, String _number, ArrayList<Integer> _result, String _date_prono, String _ranking, String _winnings) {
        key = _key;
        list_prono = _list_prono;
        non_partants = _non_partants;
        nbr_horses = _nbr_horses;
        date = _date;
        name = _name;
        city = _city;
        reunion = _reunion;
        number = _number;
        result = _result;
        date_prono = _date_prono;
        ranking = _ranking;
        winnings = _winnings;
    }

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

    @Override
    public String getDate_prono() {
        return date_prono;
    }

    @Override
    public void setDate_prono(String _date_prono) {
        date_prono = _date_prono;
    }

    public ArrayList<Integer> getResult() {
        return result;
    }

    public void setResult(ArrayList<Integer> _result) {
        result = _result;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String _number) {
        number = _number;
    }

    /**
     * Returns the same list as getResult.
     */
    public ArrayList<Integer> getresult() {
        return result;
    }

    public void setresult(ArrayList<Integer> _result) {
        result = _result;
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

    public ArrayList<Integer> getList_prono() {
        return list_prono;
    }

    public void setList_prono(ArrayList<Integer> _list_prono) {
        list_prono = _list_prono;
    }

    public ArrayList<Integer> getNon_partants() {
        return non_partants;
    }

    public void setNon_partants(ArrayList<Integer> _non_partants) {
        non_partants = _non_partants;
    }

    public int getNbr_horses() {
        return nbr_horses;
    }

    /**
     * Stores the count only; the prediction and non-runners lists are not resized to match it.
     */
    public void setNbr_horses(int nbrHorses) {
        this.nbr_horses = nbrHorses;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public void setDate(String _date) {
        date = _date;
    }

    public String getName() {
        return name;
    }

    public void setName(String _name) {
        name = _name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String _city) {
        city = _city;
    }

    public String getReunion() {
        return reunion;
    }

    public void setReunion(String _reunion) {
        reunion = _reunion;
    }
}
