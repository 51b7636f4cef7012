package com.velsaza.wanasah;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Square or undefined orientation counts as not portrait.
     */
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns the screen's width in pixels when held in portrait, which is its shorter side.
     */
    public static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side does not depend on the current orientation: 1920×1080 in landscape
        // gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
