package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.altero.pugpig.ui.ViewUtils;

import java.util.HashMap;

/**
 * A toolbar of named icons (share, search, tableofcontents, back, ...). An icon shows only while
 * valid; it can also be disabled or selected. Taps go to the delegate by icon name.
 */
public class PPToolbar extends Toolbar {
    private PPToolbarDelegate delegate;

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int backgroundColor() {
        return ViewUtils.getBackgroundColor(this);
    }

    /**
     * Rebuilds the icons from their validity and states.
     */
    public void resetIcons() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        this.delegate = delegate;
    }

    public void setIconDrawable(String iconName, Drawable drawable) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setIconEnabledState(String iconName, boolean enabled) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setIconSelectedState(String iconName, boolean selected) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setIconText(String iconName, String text) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Whether the icon belongs on the toolbar at all; applied by resetIcons.
     */
    public void setIconValidity(String iconName, boolean valid) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * The navigation icon by name; null removes it.
     */
    public void setNavigationIcon(String iconName) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setTintColor(int tintColor) {
        throw new UnsupportedOperationException("unwritten");
    }

    public int tintColor() {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * Lets icons update from what is on screen: "KGPagedDocControl" (the page control) and
     * "KGDocument" (the document being read).
     */
    public void updateToolbarIconsWithContext(HashMap<String, Object> context) {
        throw new UnsupportedOperationException("unwritten");
    }
}
