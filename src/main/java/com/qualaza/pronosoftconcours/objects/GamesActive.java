/*
 * Keeps a process-wide registry, in static fields, of the games of active concours. addOneGame
 * appends the game key and the concours key to two parallel lists and stores the game in a map
 * under "concoursKey-key". setValidate and getIsValidate look a game up in that map by the
 * combined key, then set or read its has_prono flag. clearAll empties the lists and the map but
 * keeps dateLoad.
 */
package com.qualaza.pronosoftconcours.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Classe contenant les différents objets Game associés aux concours actifs.
 */
public class GamesActive {
    static Date dateLoad = null;
    static ArrayList<String> gamesKeys = new ArrayList<String>();
    static ArrayList<String> concoursKeys = new ArrayList<String>();
    static HashMap<String, SuperGame> gamesActives = new HashMap<String, SuperGame>();


    /**
     * dateLoad is left as it is.
     */
    public static void clearAll() {
        gamesKeys.clear();
        concoursKeys.clear();
        gamesActives.clear();
    }


    public static void addOneGame(String key, SuperGame game, String concoursKey) {
        gamesKeys.add(key);
        concoursKeys.add(concoursKey);
        // Example: concours key "C1" and game key "G7" give map key "C1-G7". Adding the same pair
        // again replaces the stored game, while both lists still grow by one entry.
        gamesActives.put(concoursKey + "-" + key, game);
    }

    public static ArrayList<String> getConcoursKeys() {
        return concoursKeys;
    }

    public static void setConcoursKeys(ArrayList<String> concoursKeys) {
        GamesActive.concoursKeys = concoursKeys;
    }

    /**
     * The key must be in the combined "concoursKey-key" form. An unknown key makes get return
     * null, and the call then throws NullPointerException.
     */
    public static void setValidate(String key) {
        gamesActives.get(key).setHas_prono(true);
    }

    public static Boolean getIsValidate(String key) {
        return gamesActives.get(key).isHas_prono();
    }

    public static Date getDateLoad() {
        return dateLoad;
    }

    public static void setDateLoad(Date date) {
        dateLoad = date;
    }

    public static ArrayList<String> getGamesKeys() {
        return gamesKeys;
    }

    /**
     * Replaces only the game-key list; the concours-key list and the map keep their current
     * contents.
     */
    public static void setGamesKeys(ArrayList<String> _gamesKeys) {
        gamesKeys = _gamesKeys;
    }

    public static HashMap<String, SuperGame> getGamesActive() {
        return gamesActives;
    }

    public static void setGamesActive(HashMap<String, SuperGame> gamesActive) {
        gamesActives = gamesActive;
    }

}
