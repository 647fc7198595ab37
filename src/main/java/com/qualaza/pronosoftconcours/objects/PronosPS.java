/*
 * Holds one player's prediction entry. The five-argument constructor sets the date, GPM, bet
 * amount, total bet amount and comment. The match counts, winnings, points, first-match date,
 * remaining time, prediction id and list of PSConcoursGames are filled later through setters.
 * Winnings, points and dates are kept as strings, while bet amounts and match counts are ints.
 */
package com.qualaza.pronosoftconcours.objects;

import java.util.ArrayList;

/**
 * Classe où sont stocké les pronostics d'un joueur
 */
public class PronosPS {
    /**
     * Neither constructor sets this field, so it stays 0 until setNbSystemMatch.
     */
    private int nbSystemMatch;
    private int nbPlayedMatch;
    private String GPM;
    private int betAmount;
    private int totalBetAmount;
    private String dateProno;
    private String comment;

    /**
     * Kept as the strings received, so no arithmetic is done on them here.
     */
    private String winnings;
    private String nbPoints;

    private String dateFirstMatch;
    private String remainingTimeFirstMatch;

    /**
     * Null until setPronoId is called.
     */
    private String pronoId;

    /**
     * Null until setPSGames is called; getPSGames then returns the stored list itself.
     */
    private ArrayList<PSConcoursGames> PSGames;


    /**
     * Leaves every int field at 0 and every reference field null.
     */
    public PronosPS() {

    }

    public PronosPS(String _dateProno, String _GPM, int _betAmount, int _totalBetAmount, String _comment) {
        dateProno = _dateProno;
        GPM = _GPM;
        betAmount = _betAmount;
        totalBetAmount = _totalBetAmount;
        comment = _comment;

    }

    public String getWinnings() {
        return winnings;
    }

    public void setWinnings(String _winnings) {
        winnings = _winnings;
    }

    public String getNbPoints() {
        return nbPoints;
    }

    public void setNbPoints(String _nbPoints) {
        nbPoints = _nbPoints;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ArrayList<PSConcoursGames> getPSGames() {
        return PSGames;
    }

    public void setPSGames(ArrayList<PSConcoursGames> PSGames) {
        this.PSGames = PSGames;
    }

    public String getDateProno() {
        return dateProno;
    }

    public void setDateProno(String dateProno) {
        this.dateProno = dateProno;
    }

    public String getGPM() {
        return GPM;
    }

    public void setGPM(String GPM) {
        this.GPM = GPM;
    }

    public int getNbSystemMatch() {
        return nbSystemMatch;
    }

    public void setNbSystemMatch(int _nbSystemMatch) {
        nbSystemMatch = _nbSystemMatch;
    }

    public int getNbPlayedMatch() {
        return nbPlayedMatch;
    }

    public void setNbPlayedMatch(int _nbPlayedMatch) {
        nbPlayedMatch = _nbPlayedMatch;
    }

    public int getBetAmount() {
        return betAmount;
    }

    public void setBetAmount(int _betAmount) {
        betAmount = _betAmount;
    }

    public int getTotalBetAmount() {
        return totalBetAmount;
    }

    public void setTotalBetAmount(int _totalBetAmount) {
        totalBetAmount = _totalBetAmount;
    }

    public String getDateFirstMatch() {
        return dateFirstMatch;
    }

    public void setDateFirstMatch(String _dateFirstMatch) {
        dateFirstMatch = _dateFirstMatch;
    }

    public String getRemainingTimeFirstMatch() {
        return remainingTimeFirstMatch;
    }

    public void setRemainingTimeFirstMatch(String _remainingTimeFirstMatch) {
        remainingTimeFirstMatch = _remainingTimeFirstMatch;
    }

    public String getPronoId() {
        return pronoId;
    }

    public void setPronoId(String _pronoId) {
        pronoId = _pronoId;
    }

}
