/*
 * Places views at explicit pixel rectangles. Each method turns a Rect into the kind of layout
 * params that fits the parent, then lays the view out at once. setViewFrame moves a view that is
 * already placed and replaces its params only when they differ. addSubview adds a new child and
 * maps resizing flags onto MATCH_PARENT, gravity or relative rules. The other helpers read a plain
 * background colour, round a view's background, and return the system display density.
 */
package com.altero.pugpig.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Frames in the package's Rect type, turned into layout params for the view's parent. A width or
 * height of -1 (MATCH_PARENT) fills the parent. The view is also laid out at the frame at once, so
 * getLeft/getWidth answer the new frame before the next layout pass.
 */
public class ViewUtils {

    public static void setViewFrame(View view, Rect frame) {
        // Coordinates are cut to whole pixels, so an origin x of 10.9 becomes 10.
        int x = (int) frame.origin.x;
        int y = (int) frame.origin.y;
        int width = (int) frame.size.width;
        int height = (int) frame.size.height;
        // The view may have no parent yet; layoutParams then follows the class of the current
        // params.
        ViewGroup.LayoutParams params = layoutParams(view.getParent(), view.getLayoutParams(), x, y, width, height);
        // Setting equal params would ask for another layout pass, and a view placed from its
        // parent's layout would then lay out for ever.
        if (!sameFrame(view.getLayoutParams(), params)) {
            view.setLayoutParams(params);
        }
        // Runs even when the params were unchanged, so the view's bounds always match the frame.
        layoutAtOnce(view, x, y, width, height);
    }

    private static boolean sameFrame(ViewGroup.LayoutParams current, ViewGroup.LayoutParams params) {
        // Missing current params, a different params class or a different size all count as a
        // change.
        if (current == null || current.getClass() != params.getClass() || current.width != params.width || current.height != params.height) {
            return false;
        }
        if (params instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams a = (AbsoluteLayout.LayoutParams) current;
            AbsoluteLayout.LayoutParams b = (AbsoluteLayout.LayoutParams) params;
            return a.x == b.x && a.y == b.y;
        }
        // Both are of the same class here, and layoutParams only builds AbsoluteLayout,
        // RelativeLayout or FrameLayout params, the last two being MarginLayoutParams, so these
        // casts hold.
        ViewGroup.MarginLayoutParams a = (ViewGroup.MarginLayoutParams) current;
        ViewGroup.MarginLayoutParams b = (ViewGroup.MarginLayoutParams) params;
        boolean sameGravity = !(params instanceof FrameLayout.LayoutParams)
                || ((FrameLayout.LayoutParams) current).gravity == ((FrameLayout.LayoutParams) params).gravity;
        // RelativeLayout rules are compared as whole arrays.
        boolean sameRules = !(params instanceof RelativeLayout.LayoutParams)
                || java.util.Arrays.equals(((RelativeLayout.LayoutParams) current).getRules(), ((RelativeLayout.LayoutParams) params).getRules());
        return sameGravity && sameRules && a.leftMargin == b.leftMargin && a.topMargin == b.topMargin
                && a.rightMargin == b.rightMargin && a.bottomMargin == b.bottomMargin;
    }

    public static void addSubview(ViewGroup parent, View child, Rect frame) {
        addSubview(parent, child, frame, 0);
    }

    /**
     * frameResizing takes the PPViewUtils flags: a flexible width or height fills the parent; in a
     * FrameLayout or RelativeLayout flexible top and bottom margins centre the child vertically and
     * a flexible top margin alone pins it to the bottom (left and right likewise).
     */
    public static void addSubview(ViewGroup parent, View child, Rect frame, int frameResizing) {
        int x = (int) frame.origin.x;
        int y = (int) frame.origin.y;
        // A flexible width or height passes MATCH_PARENT (-1), which layoutAtOnce turns into the
        // parent's remaining extent.
        int width = (frameResizing & PPViewUtils.FlexibleWidth) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) frame.size.width;
        int height = (frameResizing & PPViewUtils.FlexibleHeight) != 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) frame.size.height;
        ViewGroup.LayoutParams params = layoutParams(parent, null, x, y, width, height);
        boolean flexibleLeft = (frameResizing & PPViewUtils.FlexibleLeftMargin) != 0;
        boolean flexibleRight = (frameResizing & PPViewUtils.FlexibleRightMargin) != 0;
        boolean flexibleTop = (frameResizing & PPViewUtils.FlexibleTopMargin) != 0;
        boolean flexibleBottom = (frameResizing & PPViewUtils.FlexibleBottomMargin) != 0;
        if (params instanceof FrameLayout.LayoutParams) {
            // Flexible left only gives RIGHT, flexible left and right give CENTER_HORIZONTAL, and
            // neither gives LEFT; the vertical flags map to BOTTOM, CENTER_VERTICAL and TOP the
            // same way.
            int horizontal = (flexibleLeft && flexibleRight) ? Gravity.CENTER_HORIZONTAL : flexibleLeft ? Gravity.RIGHT : Gravity.LEFT;
            int vertical = (flexibleTop && flexibleBottom) ? Gravity.CENTER_VERTICAL : flexibleTop ? Gravity.BOTTOM : Gravity.TOP;
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
            frameParams.gravity = horizontal | vertical;
            // FrameLayout adds margins to a centred or opposite-edge position, so only a pinned
            // left or top edge keeps its margin.
            frameParams.leftMargin = (horizontal == Gravity.LEFT) ? x : 0;
            frameParams.topMargin = (vertical == Gravity.TOP) ? y : 0;
        } else if (params instanceof RelativeLayout.LayoutParams) {
            // RelativeLayout params keep both left and top margins, whatever rules are added.
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;
            if (flexibleLeft && flexibleRight) {
                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else if (flexibleLeft) {
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            if (flexibleTop && flexibleBottom) {
                relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else if (flexibleTop) {
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }
        // The child is added before layoutAtOnce, so it has a parent whose size can be read for
        // MATCH_PARENT.
        parent.addView(child, params);
        layoutAtOnce(child, x, y, width, height);
    }

    /**
     * The colour of a plain colour background; transparent for any other background.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        return (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
    }

    public static float screenDensity() {
        // Read from the system resources, so it does not depend on any Context's configuration.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Replaces a plain colour background with the same colour in a rounded rectangle.
     */
    public static void setCornerRadius(View view, float radius) {
        // A background that is not a plain colour becomes transparent, and the old drawable is
        // replaced rather than wrapped.
        GradientDrawable background = new GradientDrawable();
        background.setColor(getBackgroundColor(view));
        background.setCornerRadius(radius);
        view.setBackground(background);
    }

    /**
     * Absolute layouts take x and y; every other parent (FrameLayout, RelativeLayout, the
     * ScrollView content, FixedAbsoluteLayout, or none yet) takes left and top margins.
     */
    private static ViewGroup.LayoutParams layoutParams(Object parent, ViewGroup.LayoutParams current, int x, int y, int width, int height) {
        // parent is an Object because getParent returns a ViewParent. With no parent, the class of
        // the current params decides, and with neither the result is FrameLayout params.
        if (parent instanceof AbsoluteLayout || (parent == null && current instanceof AbsoluteLayout.LayoutParams)) {
            return new AbsoluteLayout.LayoutParams(width, height, x, y);
        }
        ViewGroup.MarginLayoutParams params;
        if (parent instanceof RelativeLayout || (parent == null && current instanceof RelativeLayout.LayoutParams)) {
            params = new RelativeLayout.LayoutParams(width, height);
        } else {
            // Top-left gravity makes the left and top margins place the child from that corner.
            params = new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
        }
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    private static void layoutAtOnce(View view, int x, int y, int width, int height) {
        View parent = (view.getParent() instanceof View) ? (View) view.getParent() : null;
        // A negative size becomes what is left of the parent past the origin: in a parent 400 px
        // wide, x = 50 gives a width of 350; with no parent view it becomes 0.
        if (width < 0) {
            width = (parent != null) ? parent.getWidth() - x : 0;
        }
        if (height < 0) {
            height = (parent != null) ? parent.getHeight() - y : 0;
        }
        // Sets the bounds directly, without a measure pass; the parent's next layout places the
        // view again from its params.
        view.layout(x, y, x + width, y + height);
    }
}
