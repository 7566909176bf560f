package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws the thumbnails of a PPPagedDocThumbnailControl's strip, one per pane; setControl must be
 * called before the first draw.
 */
class PPPagedDocThumbnailContentView extends View {

    protected PPPagedDocThumbnailControl control;

    public PPPagedDocThumbnailContentView(Context context) {
        super(context);
    }

    void setControl(PPPagedDocThumbnailControl control) {
        this.control = control;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        throw new UnsupportedOperationException("unwritten");
    }
}
