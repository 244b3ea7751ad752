package com.quaretro.dadju.newsongslyricsapps;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout managers size themselves by.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A tablet's smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        // Depends on the configuration, not on orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in dp.
     */
    public static int getScreenWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Unlike smallestScreenWidthDp, this changes when the screen rotates.
        return configuration.screenWidthDp;
    }
}
