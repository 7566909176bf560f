/*
 * Picks black or white text for a background colour by comparing the contrast ratio each gives
 * against the colour made fully opaque, with ties going to black. Fully transparent input and the
 * no-colour marker also give black.
 */
package com.altero.pugpig.util;

public class ColorUtils {

    public static int textColorForBackgroundColor(int colorInt) {
        // Transparent or nearly transparent colours get black text
        if (colorInt == 0x00000000 || colorInt == PPColorUtils.NO_COLOR_PROVIDED)
            return android.graphics.Color.BLACK;

        // make the colour fully opaque before calculating contrast
        colorInt = android.support.v4.graphics.ColorUtils.setAlphaComponent(colorInt, 255);

        double whiteContrast = android.support.v4.graphics.ColorUtils.calculateContrast(android.graphics.Color.WHITE, colorInt);
        double blackContrast = android.support.v4.graphics.ColorUtils.calculateContrast(android.graphics.Color.BLACK, colorInt);
        if (blackContrast >= whiteContrast) {
            return android.graphics.Color.BLACK;
        }
        return android.graphics.Color.WHITE;
    }
}
