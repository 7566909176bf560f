/*
 * A settings menu row that styles a label and two divider children, found by id inside it.
 * ListFragment casts each adapter row to this type, so the settings_list_item layout must use it
 * as the root. That layout must also hold views with the ids settings_text_label, top_divider and
 * bottom_divider. Every setter looks its child up again and would throw if that child were absent.
 */
package com.altero.pugpig.products.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;

/**
 * A settings menu row with a text label and optional top and bottom dividers.
 */
public class SettingsListItem extends FrameLayout {

    public SettingsListItem(Context context) {
        super(context);
    }

    public SettingsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private View bottomDivider() {
        return findViewById(R.id.bottom_divider);
    }

    private View topDivider() {
        return findViewById(R.id.top_divider);
    }

    public void setBottomDividerColor(int color) {
        bottomDivider().setBackgroundColor(color);
    }

    public void setLabelFont(Font labelFont) {
        TextView label = textLabel();
        label.setTypeface(labelFont.typeface);
        // The size is applied in raw pixels, so Font.size must already be in px, not sp.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFont.size);
    }

    public void setLabelTextColor(int color) {
        textLabel().setTextColor(color);
    }

    public void setTopDividerColor(int color) {
        topDivider().setBackgroundColor(color);
    }

    public void showBottomDivider(boolean show) {
        // GONE rather than INVISIBLE, so a hidden divider takes no space in the row.
        bottomDivider().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showTopDivider(boolean show) {
        topDivider().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public TextView textLabel() {
        return (TextView) findViewById(R.id.settings_text_label);
    }
}
