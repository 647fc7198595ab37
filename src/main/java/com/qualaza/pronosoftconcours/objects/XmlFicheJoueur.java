/*
 * Caches XML strings and dates in two static maps keyed by concours_key and shared across the
 * process; removeAll empties both.
 */
package com.qualaza.pronosoftconcours.objects;

import java.util.Date;
import java.util.HashMap;

public class XmlFicheJoueur {
    static HashMap<String, String> xmlDico = new HashMap<>();
    static HashMap<String, Date> dateDico = new HashMap<>();

    public static HashMap<String, String> getXmlDico() {
        return xmlDico;
    }

    /**
     * Adds one entry instead of replacing the map; a second call with the same concours_key
     * overwrites the earlier xml.
     */
    public static void setXmlDico(String xml, String concours_key) {
        xmlDico.put(concours_key, xml);
    }
    public static HashMap<String, Date> getDateDico() {
        return dateDico;
    }

    public static void setDateDico(Date date, String concours_key) {
        dateDico.put(concours_key, date);
    }

    public static void removeAll(){
        dateDico.clear();
        xmlDico.clear();
    }

}
