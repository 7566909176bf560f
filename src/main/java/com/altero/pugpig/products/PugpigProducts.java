/*
 * Static access to the reader's night mode and text size. Night mode is read straight from user
 * defaults under KGNightMode. Setting night mode and both text size calls go to the application
 * delegate, cast to AppDelegate.
 */
package com.altero.pugpig.products;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.UserDefaults;

/**
 * The reader preferences shared by every document: night mode and text size.
 */
public class PugpigProducts {

    public static boolean contentNightMode() {
        return new UserDefaults().boolForKey("KGNightMode");
    }

    public static boolean setContentNightMode(boolean nightMode) {
        return appDelegate().setNightMode(nightMode);
    }

    /**
     * @return the index of the text size among the configured font sizes
     */
    public static int contentFontSize() {
        return appDelegate().contentFontSize();
    }

    public static boolean setContentFontSize(int fontSizeIndex) {
        return appDelegate().setContentFontSize(fontSizeIndex);
    }

    private static AppDelegate appDelegate() {
        // The application's delegate must be an AppDelegate, or this cast throws.
        return (AppDelegate) Application.delegate();
    }
}
