package com.altero.pugpig.ui.tableofcontents;

public class TableOfContentsHelper {

    /**
     * The drawer width to use for a wanted width in pixels (-1 for the full screen width).
     */
    public static float getTableOfContentsWidth(float width) {
        throw new UnsupportedOperationException("unwritten");
    }
}
