package com.qualaza.pronosoftconcours.objects;

/**
 * One bookmaker of the preference lists. isChecked starts false and is set by the screens from the
 * user's own list.
 */
public class Book {

    private String key;
    private String name;
    private String urlImg;
    private String url;
    private boolean isChecked = false;

    public Book(String _key, String _name, String _urlImg, String _url) {
        key = _key;
        name = _name;
        urlImg = _urlImg;
        url = _url;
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
