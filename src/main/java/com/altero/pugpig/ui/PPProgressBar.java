/*
 * A ProgressBar subclass with only the Context constructor, so it is created in code rather than
 * inflated.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner shown while a screen loads.
 */
public class PPProgressBar extends ProgressBar {

    public PPProgressBar(Context context) {
        super(context);
    }
}
