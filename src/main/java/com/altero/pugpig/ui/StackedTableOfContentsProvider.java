/*
 * Builds the stacked table of contents. reloadTiles empties the inherited content container and
 * tiles map, then adds one elevated card for each entry of sections() and one clickable row for
 * each page in that entry, showing the title and an optional summary. Each row is stored in tiles
 * under its page number and sends taps to tileTapped. updateSelection runs only once every card
 * exists. tableOfContentsWidth picks a pixel width from the theme or the device kind and lets
 * TableOfContentsHelper give the final value.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Table of contents shown as stacked cards (toc_style type "stacked"): one card per section, its
 * articles listed in it.
 */
public class StackedTableOfContentsProvider extends PPTiledTableOfContentsProvider {

    /**
     * The theme's width (dp) when set, else the whole width on phones and the drawer's maximum on
     * tablets.
     */
    @Override
    public float tableOfContentsWidth() {
        // A theme value of -1, the default, means no width is set; any other value is read as dp
        // and converted to pixels.
        float width = PPTheme.currentTheme().floatForKey("TableOfContents.Width", -1.0F);
        if (width != -1.0F) {
            width = PPTheme.dpToPixels(width);
        } else if (!PPTheme.isPhone()) {
            width = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_max_width);
        }
        return TableOfContentsHelper.getTableOfContentsWidth(width);
    }

    /** One card per section, its articles as rows in it. */
    @Override
    protected void reloadTiles() {
        // Returning before the clears leaves tiles as it was when there is no container to fill.
        if (content == null) {
            return;
        }
        // Views and the page-to-row map are cleared together, so tiles never holds a row that was
        // removed from the screen.
        content.removeAllViews();
        tiles.clear();
        // With no data source the cleared container stays empty and updateSelection is not called.
        if (dataSource == null) {
            return;
        }

        PPTheme theme = PPTheme.currentTheme();
        // gap is 8 dp in pixels: each card gets it as a margin on all sides, and each row gets it
        // above and below and twice it at the sides.
        int gap = (int) PPTheme.dpToPixels(8);
        LinkedHashMap<String, ArrayList<Integer>> sections = sections();
        // sections() is a LinkedHashMap, so cards appear in its insertion order.
        for (final String section : sections.keySet()) {
            LinearLayout card = new LinearLayout(Application.context());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundColor(theme.colorForKey("TableOfContents.Section.BackgroundColor", Color.WHITE));
            card.setElevation(PPTheme.dpToPixels(4));
            // A section with an empty name still gets a card, but without a header, so its
            // articles are still shown.
            if (!section.isEmpty()) {
                card.addView(sectionHeader(section), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            for (final int pageNumber : sections.get(section)) {
                LinearLayout row = new LinearLayout(Application.context());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(2 * gap, gap, 2 * gap, gap);

                Label title = new Label(Application.context());
                // The title keeps tag 5, the tag under which rows hold their title label.
                title.setTag(5);
                title.setFont(theme.fontForKey("TableOfContents.Article.Font", 16));
                title.setText(dataSource.titleForPageNumber(pageNumber));
                row.addView(title);

                String summary = dataSource.summaryForPageNumber(pageNumber);
                // A null or empty summary adds no second label; any other summary is cut to two
                // lines with an ellipsis.
                if (summary != null && !summary.isEmpty()) {
                    Label summaryLabel = new Label(Application.context());
                    summaryLabel.setFont(theme.fontForKey("TableOfContents.Article.DisplayProperty.Font", 13));
                    summaryLabel.setTextColor(theme.colorForKey("TableOfContents.Article.DisplayProperty.TextColor", Color.GRAY));
                    summaryLabel.setMaxLines(2);
                    summaryLabel.setEllipsize(TextUtils.TruncateAt.END);
                    summaryLabel.setText(summary);
                    row.addView(summaryLabel);
                }

                // pageNumber is final, so each listener keeps the page of its own row.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tileTapped(pageNumber);
                    }
                });
                card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tiles.put(pageNumber, row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(gap, gap, gap, gap);
            content.addView(card, params);
        }
        // Runs after all cards are added, so every row can be reached through tiles.
        updateSelection();
    }
}
