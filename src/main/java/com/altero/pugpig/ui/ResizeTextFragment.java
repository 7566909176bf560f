/*
 * Builds a small themed popover for choosing the reading text size: a title over a row of
 * segments, one per entry in the shared config's font size list, each showing a letter drawn at
 * that size. The segment index is the stored content font size. It is read to preselect a segment
 * and written back when the reader picks one, so the list order and the stored value must agree.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;

import java.util.ArrayList;

/**
 * The text size popover of the reader.
 */
public class ResizeTextFragment extends Fragment {
    /**
     * Prefix of the theme keys the popover is styled from.
     */
    public String themePrefix;

    /**
     * Kept from onCreateView so the selection callback can read the chosen index; it is only set
     * once the view has been created.
     */
    private PPSegmentedControl segmentedControl;

    /**
     * The size, in pixels, the popover asks for.
     */
    public Size getPreferredContentSize() {
        // popover_width is -1 on phones: the popover takes the whole width.
        int width = Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width);
        // A positive width is used as is, and any other value falls back to MATCH_PARENT; the
        // height is always 110 dp converted to pixels.
        return new Size(width > 0 ? width : FrameLayout.LayoutParams.MATCH_PARENT, PPTheme.dpToPixels(110));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every colour below is looked up in the current theme under keys built from themePrefix,
        // so themePrefix must be set before the view is created; each lookup names the colour used
        // when the theme lacks that key.
        PPTheme theme = PPTheme.currentTheme();
        int padding = (int) PPTheme.dpToPixels(12);

        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(theme.colorForKey(themePrefix + ".TextResize.BackgroundColor", Color.WHITE));

        Label title = new Label(getContext());
        title.setText(getString(R.string.pugpig_label_textresize));
        title.setTextColor(theme.colorForKey(themePrefix + ".TextResize.TextColor", Color.BLACK));
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, 0, 0, padding);
        view.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // One segment per configured size, smallest first.
        ArrayList<Integer> items = new ArrayList<>();
        // Every segment uses the same drawable, so only the count, taken from the font size list,
        // sets the row.
        for (int i = 0; i < PPConfig.sharedConfig().fontSizes().size(); i++) {
            items.add(R.drawable.textresize_segment);
        }
        segmentedControl = new PPSegmentedControl(getContext());
        segmentedControl.spacerWidth = padding;
        segmentedControl.setItems(items);
        // Each segment shows a letter at its size, in the popover's background colour.
        for (int i = 0; i < segmentedControl.getChildCount(); i++) {
            // Relies on setItems having made one Button child per item, in list order, so child i
            // pairs with font size i.
            Button segment = (Button) segmentedControl.getChildAt(i);
            segment.setText("A");
            segment.setPadding(0, 0, 0, 0);
            // The letter is 12 dip scaled by that size's factor: a factor of 1.5 gives 18 dip.
            segment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * PPConfig.sharedConfig().fontSizes().get(i));
            segment.setTextColor(theme.colorForKey(themePrefix + ".TextResize.BackgroundColor", Color.WHITE));
        }
        segmentedControl.setNormalColor(theme.colorForKey(themePrefix + ".TextResize.SegmentedControl.NormalColor", Color.LTGRAY));
        segmentedControl.setSelectedColor(theme.colorForKey(themePrefix + ".TextResize.SegmentedControl.SelectionColor", Color.DKGRAY));
        // The stored content font size is passed straight in as the segment index to preselect.
        segmentedControl.setSelectedItem(PugpigProducts.contentFontSize());
        // The callback is registered by method name for control event 2, so renaming
        // fontSizeSelected means changing this string as well.
        segmentedControl.addActionForControlEvents(this, "fontSizeSelected", 2);
        view.addView(segmentedControl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return view;
    }

    /**
     * Has no direct caller; it is reached through the name registered in onCreateView and stores
     * the chosen segment index as the new content font size.
     */
    private void fontSizeSelected() {
        PugpigProducts.setContentFontSize(segmentedControl.selectedItem());
    }
}
