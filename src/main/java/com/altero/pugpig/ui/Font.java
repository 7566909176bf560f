/*
 * Pairs a Typeface with a size; the second constructor builds the Typeface from a family name and
 * a style.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;

public class Font {
    public Typeface typeface;
    public float size;

    public Font(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    /**
     * style is a Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC); size is in pixels.
     */
    public Font(String family, int style, float size) {
        this(Typeface.create(family, style), size);
    }
}
