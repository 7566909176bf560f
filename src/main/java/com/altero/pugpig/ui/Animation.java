/*
 * Shows or hides a view with a fade combined with a slide toward the edge chosen by resizing
 * flags.
 */
package com.altero.pugpig.ui;

import android.view.View;

public class Animation {

    /**
     * Animates a view being shown or hidden over duration seconds; options picks the transition.
     * The view fades; options takes the PPViewUtils resizing flags of the edge the view is kept
     * against, and it slides off (or in from) that edge: a flexible top margin (a view at the
     * bottom) slides down, a flexible bottom margin up, a flexible left margin right, a flexible
     * right margin left.
     */
    public static void setHidden(final View view, final boolean hidden, int options, float duration) {
        float dx = 0;
        float dy = 0;
        // Top takes precedence over bottom, and left over right, when both are set. An axis with
        // neither flag only fades. A view 200 px high with FlexibleTopMargin slides 200 px down as
        // it hides.
        if ((options & PPViewUtils.FlexibleTopMargin) != 0) {
            dy = view.getHeight();
        } else if ((options & PPViewUtils.FlexibleBottomMargin) != 0) {
            dy = -view.getHeight();
        }
        if ((options & PPViewUtils.FlexibleLeftMargin) != 0) {
            dx = view.getWidth();
        } else if ((options & PPViewUtils.FlexibleRightMargin) != 0) {
            dx = -view.getWidth();
        }

        // Cancels any running show or hide first. A cancelled hide never runs its end action, so
        // the view is not set GONE after being shown again.
        view.animate().cancel();
        if (hidden) {
            // The duration in seconds becomes milliseconds, so 0.3 becomes 300.
            view.animate().alpha(0).translationX(dx).translationY(dy).setDuration((long) (duration * 1000)).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // After hiding, alpha and offsets are reset, so a later plain
                    // setVisibility(VISIBLE) shows the view in place.
                    view.setVisibility(View.GONE);
                    view.setAlpha(1);
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                }
            });
        } else {
            // The view starts fully transparent at the offset edge before becoming visible, so it
            // never flashes in its final place.
            view.setAlpha(0);
            view.setTranslationX(dx);
            view.setTranslationY(dy);
            view.setVisibility(View.VISIBLE);
            // Clears any end action set by an earlier hide, so finishing this show cannot hide the
            // view.
            view.animate().alpha(1).translationX(0).translationY(0).setDuration((long) (duration * 1000)).withEndAction(null);
        }
    }
}
