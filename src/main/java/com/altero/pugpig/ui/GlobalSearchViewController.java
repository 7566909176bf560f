/*
 * Keeps the catalogue's search link in a static field shared by every instance.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.container.OPDSFeed;

import java.net.URL;

/**
 * Search across the catalogue's editions.
 */
public class GlobalSearchViewController extends AppCompatViewController {

    /**
     * The catalogue's search link, or null when it has none.
     */
    static URL searchURL;

    /**
     * Takes the search set-up from the catalogue feed, each time it changes.
     */
    public static void configureWithFeed(OPDSFeed feed) {
        // Each call overwrites the previous link, so a feed without one clears it.
        searchURL = feed.urlFromQuery("/atom:feed/atom:link[@rel='search']/@href");
    }
}
