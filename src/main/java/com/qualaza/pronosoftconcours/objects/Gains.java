/*
 * Simple holder for one gain record, with its date, concours and price kept as the strings passed
 * to the constructor.
 */
package com.qualaza.pronosoftconcours.objects;

public class Gains {

    private String date;
    private String concours;
    /**
     * Held as a string, so no numeric parsing or validation happens here.
     */
    private String price;

    public Gains(String _date, String _concours, String _price) {
        date = _date;
        concours = _concours;
        price = _price;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String _date) {
        date = _date;
    }

    public String getConcours() {
        return concours;
    }

    public void setConcours(String _concours) {
        concours = _concours;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String _price) {
        price = _price;
    }
}
