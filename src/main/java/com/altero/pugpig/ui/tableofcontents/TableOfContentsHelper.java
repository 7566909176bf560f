/*
 * Turns a wanted table-of-contents drawer width into the width to use, judged against the
 * display's width in pixels.
 */
package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.app.Application;

public class TableOfContentsHelper {

    /**
     * The drawer width to use for a wanted width in pixels (-1 for the full screen width).
     */
    public static float getTableOfContentsWidth(float width) {
        // On a 1080-pixel-wide screen, 400 stays 400, while 1200 or 0 gives -1.
        float screenWidth = Application.context().getResources().getDisplayMetrics().widthPixels;
        // A drawer as wide as the screen or wider, or no width at all, takes the full width.
        if (width <= 0 || width >= screenWidth) {
            return -1.0F;
        }
        return width;
    }
}
