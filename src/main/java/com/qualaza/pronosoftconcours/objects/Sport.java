package com.qualaza.pronosoftconcours.objects;

/**
 * One sport of the preference lists. The key is the sport id of the PS games ("foot", "rugby"...).
 * isChecked starts false.
 */
public class Sport {

    private String key;
    private String name;
    private boolean isChecked = false;

    public Sport(String _key, String _name) {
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
