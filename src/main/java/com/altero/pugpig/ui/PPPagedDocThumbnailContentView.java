/*
 * Paints the visible part of a thumbnail strip that belongs to a PPPagedDocThumbnailControl.
 * onDraw gets the geometry from the control (the full width of each thumb, the left padding, the
 * page size and the separation) and works out which thumbs overlap this view's span. It paints
 * each of those thumbs with its bitmap, or as a white rectangle when there is none. The control is
 * shared state set by setControl, and onDraw reads it without a null check.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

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

    /**
     * Draws the thumbs that fall in this view's span of the strip (the view sits in the strip's
     * scroll content at its own left edge), each from the control's thumbnail images, centred
     * vertically; a thumb without an image yet is a white page.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float fullWidth = control.fullWidth();
        // A zero or negative fullWidth would make the index division below meaningless, so nothing
        // is drawn then or while there is no data source.
        if (control.dataSource() == null || fullWidth <= 0) {
            return;
        }
        Size pageSize = control.pageSize();
        float padding = control.leftHorizontalPadding();
        float left = getLeft();
        // Worked example: with padding 10, fullWidth 100, left 250 and width 300, first =
        // floor(240/100) = 2 and last = ceil(540/100) = 6, then clamped to numberOfThumbs - 1.
        // Rounding outwards can include a thumb that is only partly on screen.
        int first = Math.max(0, (int) Math.floor((left - padding) / fullWidth));
        int last = Math.min(control.numberOfThumbs() - 1, (int) Math.ceil((left + getWidth() - padding) / fullWidth));

        // The white paint is made lazily, at most once per draw and only if some thumb has no
        // bitmap.
        Paint blankPaint = null;
        for (int thumbNumber = first; thumbNumber <= last; thumbNumber++) {
            // Thumb n's page starts n full widths along, after the padding and its separation.
            Rect imageRect = new Rect(thumbNumber * fullWidth + padding - control.pageSeparation().left - left,
                    (getHeight() - pageSize.height) * 0.5f, pageSize.width, pageSize.height);
            Bitmap bitmap = control.thumbImageForThumbNumber(thumbNumber);
            if (bitmap != null) {
                BitmapUtils.drawInRect(bitmap, imageRect, canvas);
            } else {
                if (blankPaint == null) {
                    blankPaint = new Paint();
                    blankPaint.setARGB(255, 255, 255, 255);
                }
                canvas.drawRect(imageRect.origin.x, imageRect.origin.y, imageRect.origin.x + imageRect.size.width,
                        imageRect.origin.y + imageRect.size.height, blankPaint);
            }
        }
    }
}
