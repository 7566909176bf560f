/*
 * Adds no behaviour to ScrollView; only its separate type sets the pane scroller apart.
 */
package com.altero.pugpig.ui;

import android.content.Context;

/**
 * The scroll view that pages a document's panes. A page WebView looks for it as its grandparent to
 * hand touches over while the page is zoomed (interceptTouches).
 */
public class ScrollView2D extends ScrollView {

    public ScrollView2D(Context context) {
        super(context);
    }
}
