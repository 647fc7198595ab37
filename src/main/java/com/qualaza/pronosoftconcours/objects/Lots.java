package com.qualaza.pronosoftconcours.objects;

/**
 * One prize: a lot to win in a contest (title, price, period, description) or a lot already won
 * (date and contest key). urlLot is null when the lot has no page to open.
 */
public class Lots {

    private String title;
    private String price;
    private String dateStart;
    private String dateEnd;
    private String desc;
    private String date;
    private String concours;
    private String urlLot;
    private String urlImg;

    public Lots(String _title, String _price, String _dateStart, String _dateEnd, String _desc, String _date, String _concours, String _urlLot, String _urlImg) {
        title = _title;
        price = _price;
        dateStart = _dateStart;
        dateEnd = _dateEnd;
        desc = _desc;
        date = _date;
        concours = _concours;
        urlLot = _urlLot;
        urlImg = _urlImg;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getDesc() {
        return desc;
    }

    public String getDate() {
        return date;
    }

    public String getConcours() {
        return concours;
    }

    public String getUrlLot() {
        return urlLot;
    }

    public String getUrlImg() {
        return urlImg;
    }
}
