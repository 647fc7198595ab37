package com.qualaza.pronosoftconcours.objects;

/**
 * One sports-betting game of the preference lists, shown by its image. isChecked starts false.
 */
public class PsGame {

    private String key;
    private String urlImg;
    private boolean isChecked = false;

    public PsGame(String _key, String _urlImg) {
        key = _key;
        urlImg = _urlImg;
    }

    public String getKey() {
        return key;
    }

    public String getUrlImg() {
        return urlImg;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean _isChecked) {
        isChecked = _isChecked;
    }
}
