/*
 * Contract a host activity implements so that fragments can open, hide and remove popovers by tag;
 * PPPopoverWishlist casts its activity to it.
 */
package com.altero.pugpig.ui;

import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

/**
 * A screen that shows fragments as popovers over its content. present returns the tag that hide
 * and destroy take.
 */
public interface PPPopoverLauncher {

    String presentPopover(Fragment fragment, FrameLayout.LayoutParams layoutParams, String hint);

    void hidePopover(String tag);

    void destroyPopover(String tag);
}
