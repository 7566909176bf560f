/*
 * Holds one search term with its colour, occurrence and id, and writes the colour as CSS.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;

import java.util.Locale;

/**
 * A search term to mark in a page: its colour, which occurrence (-1 for all) and its id.
 */
public class Highlight {
    private String string;
    private int color;
    private int occurrence;
    private int idNumber;

    /**
     * Returns this so the call can follow new in one expression.
     */
    public Object initWithString(String string, int color, int occurrence, int idNumber) {
        this.string = string;
        this.color = color;
        this.occurrence = occurrence;
        this.idNumber = idNumber;
        return this;
    }

    /**
     * The colour as CSS rgba(), keeping its alpha.
     */
    public static String transparentCssColorFromColor(int color) {
        // Locale.US keeps the decimal point a dot in every locale; 0x80FF0000 gives
        // rgba(255,0,0,0.502), because an alpha of 128 divided by 255 is about 0.502.
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public String cssColor() {
        return transparentCssColorFromColor(color);
    }

    public int idNumber() {
        return idNumber;
    }

    public int occurrence() {
        return occurrence;
    }

    public String string() {
        return string;
    }
}
