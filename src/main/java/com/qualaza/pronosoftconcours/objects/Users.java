/*
 * Holds the display data for one listed user: username, user_id, follower count, points and
 * winnings as strings, a month count and an avatar drawable. Only username and user_id come from
 * the constructor; the other fields are filled through setters after a Users is built.
 */
package com.qualaza.pronosoftconcours.objects;

import android.graphics.drawable.Drawable;

public class Users {

    private String username;
    private String user_id;
    private int nbr_followers;
    private String nbPoints;
    private int nbMonth;
    /**
     * Each instance has its own drawable, unlike the file lookups in User. It stays null until
     * setAvatar is called, so code that reads it must handle null.
     */
    private Drawable avatar;
    private String winnings;


    /**
     * Sets only username and user_id. The counts stay 0, and nbPoints, winnings and avatar stay
     * null.
     */
    public Users(String username, String user_id){
        this.username = username;
        this.user_id = user_id;
    }

    public String getWinnings() {
        return winnings;
    }

    public void setWinnings(String winnings) {
        this.winnings = winnings;
    }

    public int getNbMonth() {
        return nbMonth;
    }

    public void setNbMonth(int nbMonth) {
        this.nbMonth = nbMonth;
    }

    public String getNbPoints() {
        return nbPoints;
    }

    public void setNbPoints(String nbPoints) {
        this.nbPoints = nbPoints;
    }

    public int getNbr_followers() {
        return nbr_followers;
    }


    public void setNbr_followers(int nbr_followers) {
        this.nbr_followers = nbr_followers;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Drawable getAvatar() {
        return avatar;
    }

    public void setAvatar(Drawable avatar) {
        this.avatar = avatar;
    }

}
