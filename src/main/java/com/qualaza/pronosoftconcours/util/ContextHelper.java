/*
 * Provides screen and layout helpers: inflating a layout resource, reading the display size, and
 * classifying the screen-size bucket. getConfig masks the configuration's screenLayout bits.
 * isLargeScreen and getRatio both compare that value against the large and xlarge constants, so
 * they always agree on which screens count as large. The display size is cached in a static field
 * after the first call.
 */
package com.qualaza.pronosoftconcours.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class ContextHelper {

    private static Point screenSize = null;

    public static View createViewForId(Context context, int viewId) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the view is not attached and the root element's layout
        // params are not applied.
        return vi.inflate(viewId, null);
    }
    
    /**
     * get the screen size (computed once, then cached)
     */
    public static Point getScreenSize( Context context ) {
        // Filled only on the first call; later calls ignore the given context and return the same
        // Point, even after the display size changes, such as on rotation.
        if ( screenSize == null ) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenSize = new Point(display.getWidth(), display.getHeight());
        }
        return screenSize;
    }
    
    public static boolean isLargeScreen( Context context ) {
    	
    	boolean large = false;
    	int screenSize = getConfig(context);
    	
    	if( 
    			(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
    			||
    			(screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
    		) {
    			large = true;
    	}
    	
    	return large;
    }
    
    /**
     * returns Configuration.SCREENLAYOUT_SIZE_LARGE,  Configuration.SCREENLAYOUT_SIZE_XLARGE...
     */
    public static int getConfig( Context context ) {
    	// Keeps only the size bits of screenLayout, so the result compares directly with the
    	// SCREENLAYOUT_SIZE_* constants; an undefined size gives SCREENLAYOUT_SIZE_UNDEFINED.
    	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }
    
    public static float getRatio( Context context ) {
    	
    	float ratio = 1;
    	int screenSize = getConfig(context);
    	
    	if( 
    			(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
    			||
    			(screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
    		) {
    		// Large and xlarge screens scale by 1.5; small, normal and undefined sizes keep 1.
    		ratio = (float) 1.5;
    	}
    	
    	return ratio;
    }
}
