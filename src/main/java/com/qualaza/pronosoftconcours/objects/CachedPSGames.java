/*
 * Keeps one process-wide cache in static fields shared by every caller: a parsed DOM NodeList of
 * games, the date it was cached and its concours key. Each value is set on its own, so nothing
 * here keeps them consistent or expires them.
 */
package com.qualaza.pronosoftconcours.objects;

import java.util.Date;

import org.w3c.dom.NodeList;

/**
 * Classe contenant les éléments temporairement stocké en RAM.
 */
public class CachedPSGames {
    static Date dateCached;
    static NodeList nodeListGames;
    static String concoursKey;

    public static NodeList getNodeListGames() {
        return nodeListGames;
    }

    public static void setNodeListGames(NodeList _nodeListGames) {
        nodeListGames = _nodeListGames;
    }

    public static Date getDateCached() {
        return dateCached;
    }

    public static void setDateCached(Date _dateCached) {
        dateCached = _dateCached;
    }

    public static String getConcoursKey() {
        return concoursKey;
    }

    public static void setConcoursKey(String _concoursKey) {
        concoursKey = _concoursKey;
    }

}
