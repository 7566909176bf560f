package com.altero.pugpig.ui;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.container.OPDSFeed;

/**
 * Search across the catalogue's editions.
 */
public class GlobalSearchViewController extends AppCompatViewController {

    /**
     * Takes the search set-up from the catalogue feed, each time it changes.
     */
    public static void configureWithFeed(OPDSFeed feed) {
        throw new UnsupportedOperationException("unwritten");
    }
}
