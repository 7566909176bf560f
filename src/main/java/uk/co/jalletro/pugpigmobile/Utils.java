/*
 * Caches display density on first use and converts dp to pixels, rounding to nearest: 10 dp at
 * density 1.5 gives 15 px.
 */
package uk.co.jalletro.pugpigmobile;

import com.altero.pugpig.app.Application;

public class Utils {

    private static float sScreenDensity;

    public static int convertDpToPx(float aDp) {
        return (int)(aDp * Utils.screenDensity() + 0.5f);
    }

    public static float screenDensity() {
        if (sScreenDensity == 0f) {
            sScreenDensity = Application.context().getResources().getDisplayMetrics().density;
        }
        return sScreenDensity;
    }
}
