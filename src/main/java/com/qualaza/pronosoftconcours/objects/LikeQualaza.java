package com.qualaza.pronosoftconcours.objects;

/**
 * One "what I like" item of the preference lists. isChecked starts false.
 */
public class LikeQualaza {

    private String key;
    private String name;
    private boolean isChecked = false;

    public LikeQualaza(String _key, String _name) {
        key = _key;
        name = _name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean _isChecked) {
        isChecked = _isChecked;
    }
}
