/*
 * A frame that centres an indeterminate progress spinner; the spinner colour is its only setting.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.altero.pugpig.util.PPColorUtils;

/**
 * A spinning indicator in the middle of the area this view covers.
 */
public class ActivityIndicatorView extends FrameLayout {
    private final ProgressBar spinner;

    public ActivityIndicatorView(Context context) {
        super(context);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        // Wrap-content size with centre gravity keeps the spinner at its natural size and centred,
        // however large the frame is.
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Colours the spinner to stand out on the given background colour.
     */
    public void setStyleForColor(int backgroundColor) {
        // The tint goes through the indeterminate tint list, which needs API level 21. The colour
        // is the one PPColorUtils picks for text on that background.
        spinner.setIndeterminateTintList(ColorStateList.valueOf(PPColorUtils.textColorForBackgroundColor(backgroundColor)));
    }
}
