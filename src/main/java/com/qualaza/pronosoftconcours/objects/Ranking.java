/*
 * Holds one entry of a ranking list. The constructor sets the username, user id, avatar URL,
 * progress, rank, participation, points and winnings as strings. The avatar Drawable starts null
 * and is set later through setAvatar, so the URL and the loaded image are held side by side.
 */
package com.qualaza.pronosoftconcours.objects;

import android.graphics.drawable.Drawable;

public class Ranking {

    private Drawable avatar;
    private String avatarUrl;
    private String username;
    private String user_id;
    private String progress;
    private String rank;
    private String particip;
    private String nbPoints;
    private String winnings;

    /**
     * Argument order differs from field order: username, user_id, then avatarUrl. Since all eight
     * are strings, a swapped argument still compiles.
     */
    public Ranking(String _username, String _user_id, String _avatarUrl, String _progress, String _rank, String _particip, String _nbPoints, String _winnings) {
        username = _username;
        user_id = _user_id;
        avatarUrl = _avatarUrl;
        progress = _progress;
        rank = _rank;
        particip = _particip;
        nbPoints = _nbPoints;
        winnings = _winnings;

    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String _username) {
        username = _username;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String _user_id) {
        user_id = _user_id;
    }

    /**
     * Returns null until setAvatar has been called, so a caller needing an image before then has
     * only avatarUrl.
     */
    public Drawable getAvatar() {
        return avatar;
    }

    public void setAvatar(Drawable _avatar) {
        avatar = _avatar;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String _avatarUrl) {
        avatarUrl = _avatarUrl;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String _progress) {
        progress = _progress;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String _rank) {
        rank = _rank;
    }

    public String getParticip() {
        return particip;
    }

    public void setParticip(String _particip) {
        particip = _particip;
    }

    public String getNbPoints() {
        return nbPoints;
    }

    /**
     * Stored as a string; comparing entries by points needs parsing first.
     */
    public void setNbPoints(String _nbPoints) {
        nbPoints = _nbPoints;
    }

    public String getWinnings() {
        return winnings;
    }

    public void setWinnings(String _winnings) {
        winnings = _winnings;
    }
}
