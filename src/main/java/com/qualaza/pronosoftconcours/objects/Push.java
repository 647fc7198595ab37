/*
 * Holds a push setting: a key plus an optional name and an active flag. Three constructors each
 * set more of these fields than the last.
 */
package com.qualaza.pronosoftconcours.objects;

public class Push {

    private String pushKey;
    private String pushName;
    /**
     * A Boolean object, so it stays null when the one-argument constructor is used, and unboxing
     * it then throws NullPointerException.
     */
    private Boolean isActive;

    public Push(String _pushKey) {
        pushKey = _pushKey;
    }

    public Push(String _pushKey, Boolean _isActive) {
        pushKey = _pushKey;
        isActive = _isActive;
    }

    public Push(String _pushKey, String _pushName, Boolean _isActive) {
        pushKey = _pushKey;
        pushName = _pushName;
        isActive = _isActive;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String _pushKey) {
        pushKey = _pushKey;
    }

    public String getPushName() {
        return pushName;
    }

    public void setPushName(String _pushName) {
        pushName = _pushName;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean _isActive) {
        isActive = _isActive;
    }
}
