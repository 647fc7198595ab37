/*
 * Singleton that sends Google Analytics events and screen views, using the tracking id from the
 * string resources. Each call asks GoogleAnalytics for a tracker with that id again and sends one
 * hit. The instance itself holds no state, so any thread or context can share it.
 */
package com.qualaza.pronosoftconcours.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.qualaza.pronosoftconcours.R;

public class QualazaTracker {
    private static final QualazaTracker ourInstance = new QualazaTracker();

    public static QualazaTracker getInstance() {
        return ourInstance;
    }

    private QualazaTracker() {

    }

    public void trackEvent(Context mContext, String category, String action, String label)
    {
        String trackGaKey = mContext.getResources().getString(R.string.ga_trackingId);
        Tracker t = GoogleAnalytics.getInstance(mContext).newTracker(trackGaKey);
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void trackScreenName(Context mContext, String screenName){

        String trackGaKey = mContext.getResources().getString(R.string.ga_trackingId);
        Tracker t = GoogleAnalytics.getInstance(mContext).newTracker(trackGaKey);
        // The screen name must be set on the tracker before sending, so the screen-view hit
        // carries it.
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
