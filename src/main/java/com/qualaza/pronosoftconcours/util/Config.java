/*
 * Holds process-wide settings in static fields shared by all callers: the server base URL, a
 * startup time, the version string, and a message and URL for a newer version. Each field is read
 * and replaced through a static getter/setter pair with no checks. Two helpers turn display
 * metrics into squared screen dimensions in inches. Both cast the context to Activity, so they
 * need an Activity context.
 */
package com.qualaza.pronosoftconcours.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public abstract class Config {

    /**
     * Base URL kept for the whole process; setServer_url replaces it for every later reader.
     */
    static String server_url = "http://www.contest-app.example/fr/appli/concours/";
    /**
     * Stays 0 until setStartupTime is called; no unit is enforced here.
     */
    static long startupTime;
    static String version = "1.1.4";
    static String messageNewVersion = "";
    static String urlNewVersion = "";

    public static String getMessageNewVersion() {
        return messageNewVersion;
    }

    public static void setMessageNewVersion(String messageNewVersion) {
        Config.messageNewVersion = messageNewVersion;
    }

    public static String getUrlNewVersion() {
        return urlNewVersion;
    }

    public static void setUrlNewVersion(String urlNewVersion) {
        Config.urlNewVersion = urlNewVersion;
    }

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String version) {
        Config.version = version;
    }

    public static long getStartupTime() {
        return startupTime;
    }

    public static void setStartupTime(long startupTime) {
        Config.startupTime = startupTime;
    }

    public static String getServer_url() {
        return server_url;
    }

    public static void setServer_url(String server_url) {
        Config.server_url = server_url;
    }

    public static int getHeight(Context context) {
        // Starts from the resource metrics, then getMetrics overwrites them with the default
        // display's values; a non-Activity context makes the cast throw ClassCastException.
        DisplayMetrics dm = context.getResources().getDisplayMetrics() ;
        ((Activity) context).getWindowManager().getDefaultDisplay();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Float division gives inches, then the square is truncated: 1920 px at 480 dpi gives 4
        // in, 16.
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return (int) y;
    }

    public static int getWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics() ;
        ((Activity) context).getWindowManager().getDefaultDisplay();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Divides by ydpi, as in getHeight: 1080 px at 480 dpi gives 2.25 in, squared 5.0625,
        // returned as 5.
        double x = Math.pow(dm.widthPixels / dm.ydpi, 2);
        return (int) x;
    }

}
