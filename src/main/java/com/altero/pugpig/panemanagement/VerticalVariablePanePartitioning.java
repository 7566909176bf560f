/*
 * Reuses the parent's pane bookkeeping and snapshot chain, but stacks a page's panes top to
 * bottom, each one page high, by overriding how a page is measured, framed and captured.
 * isVerticalLayout also makes paneFromFragment use vertical positions and page heights.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.BitmapUtils;

/**
 * Pane layout for the "vertical" pane model: like VariablePanePartitioning, a page takes as many
 * panes as its laid-out content needs, but the layout is vertical: a page's panes are stacked,
 * each one screen high, and the reader scrolls down through them.
 */
public class VerticalVariablePanePartitioning extends VariablePanePartitioning implements DocumentPaneManagement {

    @Override
    public boolean isVerticalLayout() {
        return true;
    }

    /**
     * A page's width in panes follows its laid-out content.
     */
    @Override
    public boolean canChangeWidth() {
        return true;
    }

    @Override
    protected Bitmap imageOfPane(WebView webView, int offset, Size pageSize) {
        // A null bitmap is returned as is, which ends the snapshot chain.
        Bitmap bitmap = BitmapUtils.createBitmap(pageSize.width, pageSize.height, BitmapUtils.preferredConfig);
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            // Filled white first so transparent parts of the page come out white.
            canvas.drawColor(Color.WHITE);
            // Shifting up by offset page heights brings that pane to the bitmap's top: offset 2
            // with height 1024 draws from y 2048.
            canvas.translate(0, -offset * pageSize.height);
            webView.draw(canvas);
        }
        return bitmap;
    }

    @Override
    protected int panesForContent(WebView webView, Size pageSize) {
        return pageSize.height > 0 ? Math.max(1, (int) Math.ceil(webView.contentSize().height / pageSize.height)) : 1;
    }

    @Override
    protected Rect frameForPanes(int firstPane, int count, Size pageSize) {
        return new Rect(0, firstPane * pageSize.height, pageSize.width, count * pageSize.height);
    }
}
