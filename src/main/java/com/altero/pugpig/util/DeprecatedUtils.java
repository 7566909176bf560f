/*
 * Chooses, from the running API level, between the current and the older form of a few framework
 * calls, so callers make one call on every version. Each method checks Build.VERSION.SDK_INT and
 * falls back to the deprecated overload below the level that added the new one.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Framework calls whose form depends on the API level.
 */
public class DeprecatedUtils {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Legacy mode keeps results in line with the one-argument form used below API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        }
        // Below API 21 the drawable is loaded without the context's theme.
        return context.getResources().getDrawable(id);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return resources.getDrawable(id, theme);
        }
        // The theme argument is ignored below API 21.
        return resources.getDrawable(id);
    }

    public static void setBackground(View view, Drawable background) {
        // Called directly on every API level, with no version check.
        view.setBackground(background);
    }

    /**
     * From API 21: the view's outline (for its elevation shadow) is its bounds.
     */
    public static void setOutlineProviderBounds(View view) {
        // Below API 21 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
    }
}
