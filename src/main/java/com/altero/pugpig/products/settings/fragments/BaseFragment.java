/*
 * Gives every settings panel its menu id and number from the fragment arguments, and reports the
 * id to analytics as screen detail on each resume. The package-private helpers build the panel.
 * column makes a vertical layout, addText and addButton append themed rows to it in call order,
 * and panel wraps the finished column in a padded scroll view on the settings background.
 */
package com.altero.pugpig.products.settings.fragments;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPColorUtils;

/**
 * Base of the settings and account panels, including custom panels named by class in the
 * config ("Settings" / "Accounts" entries with a "Class"). FragmentHelper gives each panel its
 * menu id ("id") and, for numbered ids, the number ("index") as arguments.
 */
public class BaseFragment extends Fragment {

    public String menuId() {
        // Null when the fragment has no arguments, as when it was not made by FragmentHelper.
        return (getArguments() != null) ? getArguments().getString("id") : null;
    }

    /** The number after the id's ":" or last "_", or -1. */
    public int menuIndex() {
        // Returns -1 both when there are no arguments and when the arguments lack an index.
        return (getArguments() != null) ? getArguments().getInt("index", -1) : -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Panels without an id send no screen detail.
        if (menuId() != null) {
            KGAnalyticsManager.sharedInstance().setScreenDetail(getActivity(), menuId());
        }
    }

    // Panel building: a scrolling column of themed rows on the settings background.

    ScrollView panel(LinearLayout column) {
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundColor(PPTheme.currentTheme().settingsBackgroundColor());
        int margin = (int) PPTheme.dpToPixels(16);
        // The padding goes on the column, not the scroll view, so it scrolls with the content.
        column.setPadding(margin, margin, margin, margin);
        scrollView.addView(column, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    TextView addText(LinearLayout column, String text, String themeName) {
        TextView label = new TextView(getActivity());
        label.setText(text);
        PPTheme.currentTheme().styleTextViewWithName(label, themeName, PPTheme.dpToPixels(16), PPTheme.currentTheme().settingsBackgroundColor());
        label.setPadding(0, (int) PPTheme.dpToPixels(12), 0, (int) PPTheme.dpToPixels(4));
        // Null or empty text hides the label with GONE, so it takes no space; a caller can set
        // text later and make it visible, as the sign-in message does.
        label.setVisibility(TextUtils.isEmpty(text) ? TextView.GONE : TextView.VISIBLE);
        column.addView(label);
        return label;
    }

    Button addButton(LinearLayout column, String title) {
        Button button = new Button(getActivity());
        button.setText(title);
        PPTheme.currentTheme().styleButtonWithName(button, "Settings.Button", PPColorUtils.PPColorNotSpecified);
        // Buttons span the column's full width.
        column.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }
}
