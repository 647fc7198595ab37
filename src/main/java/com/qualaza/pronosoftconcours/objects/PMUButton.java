package com.qualaza.pronosoftconcours.objects;

import android.graphics.drawable.Drawable;

/**
 * Classe utilisé pour sauvegarder les paris, l'état de selection d'un bouton (cliqué ou non) et sa clef associée
 */
public class PMUButton {
    /**
     * select is a boxed Boolean and may hold null as well as true or false.
     */
    private Boolean select;
    private Drawable bg;
    private String key_grille;

    /**
     * All three values are stored as given, and the drawable is kept by reference.
     */
    public PMUButton(Boolean _select, Drawable _bg, String _key_grille) {
        select = _select;
        bg = _bg;
        key_grille = _key_grille;
    }

    public Boolean getSelect() {
        return select;
    }

    public void setSelect(Boolean _select) {
        select = _select;
    }

    public Drawable getBg() {
        return bg;
    }

    public void setBg(Drawable _bg) {
        bg = _bg;
    }

    public String getKey_grille() {
        return key_grille;
    }

    public void setKey_grille(String _key_grille) {
        key_grille = _key_grille;
    }
}
