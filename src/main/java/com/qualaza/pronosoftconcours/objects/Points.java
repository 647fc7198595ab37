package com.qualaza.pronosoftconcours.objects;

/**
 * One point of the balance graph: a "dd-MM-yy" date and the balance at that date, as received.
 */
public class Points {

    private String date;
    private String bilan;

    public Points(String _date, String _bilan) {
        date = _date;
        bilan = _bilan;
    }

    public String getDate() {
        return date;
    }

    public String getBilan() {
        return bilan;
    }
}
