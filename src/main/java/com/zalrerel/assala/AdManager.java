/*
 * Keeps the ad calls of the screens as static methods that do nothing, so a screen can call them
 * at any point without setup or state.
 */
package com.zalrerel.assala;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service: ads are not part of this build, so the ad layout stays
 * empty and nothing is loaded or refreshed.
 */
public final class AdManager {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private AdManager() {
    }

    /**
     * Would fill the screen's contentAdLayout with a content ad; leaves it empty.
     */
    public static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    /**
     * Would start a new ad session when a screen comes back; does nothing.
     */
    public static void refresh() {
    }
}
