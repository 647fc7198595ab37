/*
 * Holds one of the user's ranking lines. The constructor sets the mode, rank, progression, points,
 * winnings, month, game key and short title, all as strings. titlePeriod is the one field the
 * constructor leaves out, and it stays null until setTitlePeriod.
 */
package com.qualaza.pronosoftconcours.objects;

public class RankUser {
    private String titlePeriod;
    private String modeList;
    private String ranking;
    private String progression;
    /**
     * Points and winnings are strings, so any sorting or summing must parse them first.
     */
    private String nbPoints;
    private String winnings;
    private String month;
    private String gameKey;
    private String shortTitle;

    /**
     * Takes eight strings in a fixed order, modeList first and shortTitle last. Because all are
     * Strings, two swapped arguments still compile and end up in the wrong fields.
     */
    public RankUser(String _modeList, String _ranking, String _progression, String _nbPoints, String _winnings, String _month, String _gameKey, String _shortTitle) {
        modeList = _modeList;
        ranking = _ranking;
        progression = _progression;
        nbPoints = _nbPoints;
        winnings = _winnings;
        month = _month;
        gameKey = _gameKey;
        shortTitle = _shortTitle;

    }

    public String getModeList() {
        return modeList;
    }

    public void setModeList(String _modeList) {
        modeList = _modeList;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String _ranking) {
        ranking = _ranking;
    }

    public String getProgression() {
        return progression;
    }

    public void setProgression(String _progression) {
        progression = _progression;
    }

    public String getNbPoints() {
        return nbPoints;
    }

    public void setNbPoints(String _nbPoints) {
        nbPoints = _nbPoints;
    }

    public String getWinnings() {
        return winnings;
    }

    public void setWinnings(String _winnings) {
        winnings = _winnings;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String _month) {
        month = _month;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String _gameKey) {
        gameKey = _gameKey;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String _shortTitle) {
        shortTitle = _shortTitle;
    }

    public String getTitlePeriod() {
        return titlePeriod;
    }

    public void setTitlePeriod(String _titlePeriod) {
        titlePeriod = _titlePeriod;
    }

}
