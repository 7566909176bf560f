/*
 * Chooses the template label, insets, border and background key that a row uses.
 */
package com.altero.pugpig.ui;

/**
 * The kinds of row in a TableOfContentsControl.
 */
public enum TableOfContentsItemType {
    Article,
    Section
}
