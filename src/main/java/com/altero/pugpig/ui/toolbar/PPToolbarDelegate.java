/*
 * Receives toolbar icon taps by name, from menu items and from the navigation icon.
 */
package com.altero.pugpig.ui.toolbar;

public interface PPToolbarDelegate {

    /**
     * Called with the name of the tapped icon (e.g. "search", "back"); true when handled.
     */
    boolean handleIconClick(String iconName);
}
