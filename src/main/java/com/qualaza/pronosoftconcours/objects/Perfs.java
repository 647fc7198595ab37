package com.qualaza.pronosoftconcours.objects;

/**
 * One line of a player's performances: a name and its value, with the stat key when the server
 * gives one (null otherwise).
 */
public class Perfs {

    private String name;
    private String value;
    private String key;

    public Perfs(String _name, String _value) {
        name = _name;
        value = _value;
    }

    public Perfs(String _name, String _value, String _key) {
        name = _name;
        value = _value;
        key = _key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
