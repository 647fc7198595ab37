package com.qualaza.pronosoftconcours.objects;

/**
 * State of one box of an LF grid (three per match), or of a spacer entry when check is null. Not a
 * view: the real CheckBox is found by its tag, which indexes the list these are kept in.
 */
public class LFCheckBox {

    private Boolean check;
    private String key;
    private int pos;

    /**
     * key is the grid's game key and pos the index of the box's match in that grid.
     */
    public LFCheckBox(Boolean _check, String _key, int _pos) {
        check = _check;
        key = _key;
        pos = _pos;
    }

    public void setCheck(Boolean _check) {
        check = _check;
    }

    public String getKey() {
        return key;
    }

    public int getPos() {
        return pos;
    }
}
