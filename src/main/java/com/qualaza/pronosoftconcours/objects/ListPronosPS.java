package com.qualaza.pronosoftconcours.objects;

import java.util.ArrayList;

/**
 * Classe contenant la liste des paris du joueur.
 */
public abstract class ListPronosPS {
    /**
     * Abstract and all-static, so one shared set of bets exists for the whole process.
     */
    static String gameKey;
    /**
     * The six lists are parallel, and the same index refers to one bet across all of them.
     */
    static ArrayList<String> matchsIds = new ArrayList<String>();
    static ArrayList<String> pronos = new ArrayList<String>();
    static ArrayList<String> odds = new ArrayList<String>();
    static ArrayList<Integer> numMatch = new ArrayList<Integer>();
    static ArrayList<String> typeBet = new ArrayList<String>();
    static ArrayList<String> params = new ArrayList<String>();


    /**
     * gameKey is kept.
     */
    public static void clear() {
        matchsIds.clear();
        pronos.clear();
        odds.clear();
        numMatch.clear();
        typeBet.clear();
        params.clear();
    }

    /**
     * Each list is shortened only if it is longer than index, so lists of unequal length do not
     * throw. On numMatch, remove(int) drops by position, not by the Integer value.
     */
    public static void clearOne(int index) {

        if (matchsIds.size() > index)
            matchsIds.remove(index);

        if (pronos.size() > index)
            pronos.remove(index);

        if (odds.size() > index)
            odds.remove(index);

        if (numMatch.size() > index)
            numMatch.remove(index);

        if (typeBet.size() > index)
            typeBet.remove(index);

        if (params.size() > index)
            params.remove(index);
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static void setGameKey(String _gameKey) {
        gameKey = _gameKey;
    }

    /**
     * The getters hand out the live lists, and the setters replace the list reference outright.
     */
    public static ArrayList<String> getMatchsIds() {
        return matchsIds;
    }

    public static void setMatchsIds(ArrayList<String> _matchsIds) {
        matchsIds = _matchsIds;
    }

    public static ArrayList<String> getParams() {
        return params;
    }

    public static void setParams(ArrayList<String> _params) {
        params = _params;
    }

    public static ArrayList<String> getPronos() {
        return pronos;
    }

    public static void setPronos(ArrayList<String> _pronos) {
        pronos = _pronos;
    }

    public static ArrayList<String> getOdds() {
        return odds;
    }

    public static void setOdds(ArrayList<String> _odds) {
        odds = _odds;
    }

    public static ArrayList<Integer> getNumMatch() {
        return numMatch;
    }

    public static void setNumMatch(ArrayList<Integer> _numMatch) {
        numMatch = _numMatch;
    }

    public static ArrayList<String> getTypeBet() {
        return typeBet;
    }

    public static void setTypeBet(ArrayList<String> _typeBet) {
        typeBet = _typeBet;
    }
}
