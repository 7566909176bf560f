/*
 * The host activity tells the settings list its pane mode and menu, and hears which menu id was
 * picked.
 */
package com.altero.pugpig.products.settings;

/**
 * What the settings list fragment needs from the activity that holds it.
 */
public interface Callbacks {

    boolean isTwoPaneMode();

    MenuOptions menuOptions();

    void onItemSelected(String id);
}
