/*
 * Keeps every per-icon setting in maps keyed by icon name and rebuilds the Toolbar menu from them.
 * resetIcons takes the names from the theme or, if the theme lists none, from namedIcons, skips
 * those marked invalid, and adds one menu item per name, with the name as its content description.
 * The state setters store a value and redraw the matching item if it is shown, while validity
 * takes effect only on the next resetIcons. Taps on menu items and on the navigation icon both end
 * in the delegate's handleIconClick with the icon name.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.ViewUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A toolbar of named icons (share, search, tableofcontents, back, ...). An icon shows only while
 * valid; it can also be disabled or selected. Taps go to the delegate by icon name.
 * <p>
 * The theme keys are those of the layout's theme_prefix (default "Toolbar"): "&lt;prefix&gt;.Icons"
 * lists the icons and their order (an array, or names separated by commas); without it the toolbar
 * offers the icons the code has named, in the order first named. "&lt;prefix&gt;.NavigationIcon",
 * ".BackgroundColor" and ".TextColor" style it; ".TintColor" is kept for the images the code draws.
 * An icon's image is the drawable of its name in its own colours, unless the code gives one; each
 * menu item's content description is its icon name.
 */
public class PPToolbar extends Toolbar {
    /**
     * Optional; a menu tap with no delegate is reported as not handled.
     */
    private PPToolbarDelegate delegate;

    private final String themePrefix;
    /**
     * Every name passed to a setter, in first-seen order and without duplicates.
     */
    private final ArrayList<String> namedIcons = new ArrayList<>();
    /**
     * A name missing from validity, enabledStates or selectedStates counts as valid, enabled and
     * not selected.
     */
    private final HashMap<String, Boolean> validity = new HashMap<>();
    private final HashMap<String, Boolean> enabledStates = new HashMap<>();
    private final HashMap<String, Boolean> selectedStates = new HashMap<>();
    private final HashMap<String, String> texts = new HashMap<>();
    private final HashMap<String, Drawable> drawables = new HashMap<>();
    /**
     * The menu items now shown, by name; rebuilt by resetIcons and used to redraw one item without
     * a rebuild.
     */
    private final HashMap<String, MenuItem> items = new HashMap<>();
    private String navigationIconName;
    private int tintColor;

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        String prefix = null;
        if (attrs != null) {
            // theme_prefix picks which theme keys style this toolbar, so several toolbars can be
            // styled apart; a toolbar created without attributes uses the "Toolbar" keys.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);
            prefix = a.getString(R.styleable.View_theme_prefix);
            a.recycle();
        }
        themePrefix = prefix != null ? prefix : "Toolbar";

        PPTheme theme = PPTheme.currentTheme();
        // Opaque when unthemed too: the audio player's toolbar covers the reader's, and pages go under both
        setBackgroundColor(theme.colorForKey(themePrefix + ".BackgroundColor", Color.WHITE));
        int textColor = theme.colorForKey(themePrefix + ".TextColor");
        if (textColor != PPColorUtils.PPColorNotSpecified) {
            setTitleTextColor(textColor);
        }
        tintColor = theme.colorForKey(themePrefix + ".TintColor");

        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Taps are routed by content description, which resetIcons sets to the icon name;
                // an item without one is not handled.
                CharSequence name = item.getContentDescription();
                return name != null && delegate != null && delegate.handleIconClick(name.toString());
            }
        });

        String navigationIcon = theme.stringForKey(themePrefix + ".NavigationIcon", "");
        // An empty or missing NavigationIcon key sets no navigation icon here.
        if (navigationIcon.length() > 0) {
            setNavigationIcon(navigationIcon);
        }
        // Built once at construction; later validity changes need another resetIcons call.
        resetIcons();
    }

    /**
     * Resource 0 names no logo and removes it.
     */
    @Override
    public void setLogo(int resId) {
        // Zero goes to the Drawable overload with null instead of a resource lookup.
        if (resId == 0) {
            setLogo((Drawable) null);
        } else {
            super.setLogo(resId);
        }
    }

    public int backgroundColor() {
        return ViewUtils.getBackgroundColor(this);
    }

    /**
     * Rebuilds the icons from their validity and states.
     */
    public void resetIcons() {
        Menu menu = getMenu();
        menu.clear();
        // Clearing items along with the menu keeps refreshIcon from touching items that are no
        // longer shown.
        items.clear();
        int order = 0;
        // With theme Icons "share, search" and search set invalid, the menu gets one item, share,
        // at order 0; order counts only the items added.
        for (String name : iconNames()) {
            if (Boolean.FALSE.equals(validity.get(name))) {
                continue;
            }
            // Each item gets a fresh view id; applyStates then replaces its plain title.
            MenuItem item = menu.add(Menu.NONE, View.generateViewId(), order++, name);
            item.setContentDescription(name);
            items.put(name, item);
            applyStates(name, item);
        }
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        this.delegate = delegate;
    }

    public void setIconDrawable(String iconName, Drawable drawable) {
        // Each setter first records the name, so without a theme Icons key any icon the code has
        // touched appears.
        name(iconName);
        drawables.put(iconName, drawable);
        refreshIcon(iconName);
    }

    public void setIconEnabledState(String iconName, boolean enabled) {
        name(iconName);
        enabledStates.put(iconName, enabled);
        refreshIcon(iconName);
    }

    public void setIconSelectedState(String iconName, boolean selected) {
        name(iconName);
        selectedStates.put(iconName, selected);
        refreshIcon(iconName);
    }

    /**
     * An icon with a text shows it beside (or instead of) its image.
     */
    public void setIconText(String iconName, String text) {
        name(iconName);
        texts.put(iconName, text);
        refreshIcon(iconName);
    }

    /**
     * Whether the icon belongs on the toolbar at all; applied by resetIcons.
     */
    public void setIconValidity(String iconName, boolean valid) {
        name(iconName);
        // No redraw here; the menu changes only on resetIcons.
        validity.put(iconName, valid);
    }

    /**
     * The navigation icon by name; null removes it.
     */
    public void setNavigationIcon(final String iconName) {
        // The name is kept so setTintColor can redraw the icon.
        navigationIconName = iconName;
        if (iconName == null) {
            setNavigationIcon((Drawable) null);
            setNavigationOnClickListener(null);
            return;
        }
        // The navigation icon always uses the enabled, unselected image; it is null when the theme
        // has no image of that name.
        setNavigationIcon(iconDrawable(iconName, true, false));
        setNavigationContentDescription(iconName);
        setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // The result of handleIconClick is not used here.
                    delegate.handleIconClick(iconName);
                }
            }
        });
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        if (navigationIconName != null) {
            // Redraws the navigation icon and every shown item with the current settings.
            setNavigationIcon(iconDrawable(navigationIconName, true, false));
        }
        for (String name : items.keySet()) {
            refreshIcon(name);
        }
    }

    public int tintColor() {
        return tintColor;
    }

    /**
     * Lets icons update from what is on screen: "KGPagedDocControl" (the page control) and
     * "KGDocument" (the document being read). The icons are shown again, with the states the
     * code has given them for it.
     */
    public void updateToolbarIconsWithContext(HashMap<String, Object> context) {
        resetIcons();
    }

    private void name(String iconName) {
        if (!namedIcons.contains(iconName)) {
            namedIcons.add(iconName);
        }
    }

    private ArrayList<String> iconNames() {
        // Read on each call, so a theme change shows on the next resetIcons.
        Object themeIcons = PPTheme.currentTheme().entryForKey(themePrefix + ".Icons");
        ArrayList<String> names = new ArrayList<>();
        if (themeIcons instanceof ArrayList) {
            for (Object name : (ArrayList) themeIcons) {
                names.add(name.toString().trim());
            }
        } else if (themeIcons instanceof String && ((String) themeIcons).trim().length() > 0) {
            // "share, search ,back" gives share, search and back, with the spaces trimmed.
            for (String name : Arrays.asList(((String) themeIcons).split(","))) {
                names.add(name.trim());
            }
        }
        // Returns the namedIcons list itself; only resetIcons reads it.
        return names.isEmpty() ? namedIcons : names;
    }

    private void refreshIcon(String iconName) {
        // Icons not on the menu, whether invalid or unlisted, are left alone; their state is used
        // on the next rebuild.
        MenuItem item = items.get(iconName);
        if (item != null) {
            applyStates(iconName, item);
        }
    }

    private void applyStates(String name, MenuItem item) {
        String text = texts.get(name);
        boolean enabled = !Boolean.FALSE.equals(enabledStates.get(name));
        boolean selected = Boolean.TRUE.equals(selectedStates.get(name));
        // A drawable given by setIconDrawable wins even when it is null, which leaves the item
        // with only its word.
        Drawable icon = drawables.containsKey(name) ? drawables.get(name) : iconDrawable(name, enabled, selected);
        item.setTitle(titleWithImage(text != null ? text : name, icon));
        item.setEnabled(enabled);
        item.setCheckable(selected);
        item.setChecked(selected);
        if (icon != null) {
            // Sets the drawable's state so a state-list drawable shows its selected and enabled
            // looks.
            icon.setState(selected ? new int[]{android.R.attr.state_selected, enabled ? android.R.attr.state_enabled : 0}
                    : new int[]{enabled ? android.R.attr.state_enabled : 0});
        }
        // Shown on the bar, with its text, when there is room, otherwise in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * The word after its image: a phone's toolbar shows an item's image or its title, not both.
     */
    private static CharSequence titleWithImage(String word, Drawable icon) {
        if (icon == null) {
            return word;
        }
        // Two leading spaces: the first is replaced by the image span and the second separates the
        // image from the word, so "  share" draws the image, then " share".
        SpannableString title = new SpannableString("  " + word);
        // An ImageSpan draws the drawable at its bounds, so they are set to its intrinsic size
        // first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        title.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    /**
     * The drawable named like the icon in its own colours, faded when disabled and darker when
     * selected; null when there is none.
     */
    private Drawable iconDrawable(String name, boolean enabled, boolean selected) {
        int resource = PPTheme.currentTheme().imageForResourceName(name);
        if (resource == 0) {
            return null;
        }
        // mutate() lets the alpha and colour filter change this drawable only, not the state it
        // shares with other drawables from the same resource.
        Drawable icon = DeprecatedUtils.getDrawable(getContext(), resource).mutate();
        // Disabled icons are drawn at alpha 80 of 255, about a third opaque.
        icon.setAlpha(enabled ? 255 : 80);
        if (selected) {
            icon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
        return icon;
    }
}
