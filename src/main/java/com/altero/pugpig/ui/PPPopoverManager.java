package com.altero.pugpig.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows fragments as popovers in a container view of an activity, at the given layout params (all
 * of the container when null).
 */
public class PPPopoverManager {
    private final FragmentActivity activity;
    private final ViewGroup container;

    public PPPopoverManager(FragmentActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    /**
     * Returns the tag naming the popover, made from hint.
     */
    public String present(Fragment fragment, FrameLayout.LayoutParams layoutParams, String hint) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void hide(String tag) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void destroy(String tag) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void destroyAll() {
        throw new UnsupportedOperationException("unwritten");
    }
}
