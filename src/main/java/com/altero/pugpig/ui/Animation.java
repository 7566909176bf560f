package com.altero.pugpig.ui;

import android.view.View;

public class Animation {

    /**
     * Animates a view being shown or hidden over duration seconds; options picks the transition.
     */
    public static void setHidden(View view, boolean hidden, int options, float duration) {
        throw new UnsupportedOperationException("unwritten");
    }
}
