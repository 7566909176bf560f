/*
 * Three ways of laying out panes; the order of the constants matters because numeric feed values
 * are read as ordinals.
 */
package com.altero.pugpig.ui;

/**
 * How a document's pages are split into panes (category http://schema.pugpig.com/pane_model). A
 * numeric value in a feed is taken as the ordinal.
 */
public enum PPPaneModel {
    Scrolling,
    Horizontal,
    Vertical
}
