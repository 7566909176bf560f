package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.altero.pugpig.scrapbooking.Scrapbook;

/**
 * Describes the saved page being shown on the scrapbook screen, below the thumbnail strip.
 */
public class PPScrapbookDetailsView extends FrameLayout {

    /**
     * The page control whose current page is described.
     */
    public PPPagedDocControl currentPageControl;

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public PPScrapbookDetailsView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        throw new UnsupportedOperationException("unwritten");
    }

    /**
     * The details go below this fraction of the height, where the thumbnail strip ends.
     */
    public void setReservedThumbnailAreaWithTop(float top) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void updateDescriptionsAsync() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void destroy() {
        throw new UnsupportedOperationException("unwritten");
    }
}
