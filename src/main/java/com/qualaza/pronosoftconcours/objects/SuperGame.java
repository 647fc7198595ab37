/*
 * Holds the fields shared by game classes such as ScoreGames: keys, titles, dates, ranking,
 * winnings, counters, status and a has_prono flag. The fields are protected, so subclasses can
 * assign them directly in their constructors, as ScoreGames does, without going through the
 * setters. The class declares no constructor, so a new instance has every String null,
 * remaining_time and pos at 0 and has_prono false.
 */
package com.qualaza.pronosoftconcours.objects;

public class SuperGame {
    protected String key;
    protected String concours_key;
    protected String title;
    protected String date;
    /**
     * Dates, ranking, winnings and nbPoints are kept as plain strings; no accessor here parses or
     * checks them.
     */
    protected String date_prono;

    protected String ranking;
    protected String winnings;
    protected int remaining_time;
    protected int pos;
    protected String shortTitle;
    protected String nbPoints;
    protected String status;
    /**
     * A primitive boolean, so unlike the Boolean flags in ScoreGames it can never be null; its
     * getter uses the isX naming form.
     */
    protected boolean has_prono;

    public boolean isHas_prono() {
        return has_prono;
    }

    public void setHas_prono(boolean has_prono) {
        this.has_prono = has_prono;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getConcours_key() {
        return concours_key;
    }

    public void setConcours_key(String concours_key) {
        this.concours_key = concours_key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate_prono() {
        return this.date_prono;
    }

    public void setDate_prono(String date_prono) {
        this.date_prono = date_prono;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getWinnings() {
        return winnings;
    }

    public void setWinnings(String winnings) {
        this.winnings = winnings;
    }

    public int getRemaining_time() {
        return remaining_time;
    }

    public void setRemaining_time(int remaining_time) {
        this.remaining_time = remaining_time;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getNbPoints() {
        return nbPoints;
    }

    /**
     * Stores the nb_points argument unchanged in nbPoints; the parameter name differs from the
     * field name.
     */
    public void setNbPoints(String nb_points) {
        this.nbPoints = nb_points;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
