/*
 * Moves its content below a toolbar by changing only the top padding, keeping whatever left, right
 * and bottom padding it already has.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The panel over a page the reader may not see, offering sign-in or purchase.
 */
public class PaywallView extends FrameLayout {

    public PaywallView(Context context) {
        super(context);
    }

    /**
     * Keeps the panel's content below a toolbar of this height.
     */
    public void setMarginTop(int marginTop) {
        setPadding(getPaddingLeft(), marginTop, getPaddingRight(), getPaddingBottom());
    }
}
