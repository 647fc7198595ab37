package com.qualaza.pronosoftconcours.util;

import android.content.Context;

/**
 * Converts layout sizes given in dp into pixels for the current screen.
 */
public class HandlePxToDp {

    /**
     * Returns the pixel size of dp on this screen: dp times the display density, so 10 dp is 30
     * px on a density of 3. Callers cast the result to int.
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
