/*
 * Maps a float fraction onto a horizontal platform progress bar that has a fixed integer maximum.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A horizontal bar showing a progress from 0 to 1.
 */
public class ProgressView extends ProgressBar {
    /**
     * Sets the bar's resolution, so a fraction is stored in thousandths.
     */
    private static final int STEPS = 1000;

    public ProgressView(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(STEPS);
    }

    public void setProgress(float progress) {
        // The fraction is scaled to 1000 steps and rounded, so 0.4567 becomes 457; values outside
        // 0 to 1 are not clamped here.
        setProgress(Math.round(progress * STEPS));
    }
}
