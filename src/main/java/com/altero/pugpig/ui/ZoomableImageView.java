package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.altero.pugpig.util.RunnableWith;

/**
 * An image shown whole in its bounds that the user can pinch-zoom and pan, and dismiss with a
 * gesture. The callbacks report a move or zoom starting and ending, the zoomed state changing and
 * the dismiss gesture.
 */
public class ZoomableImageView extends ImageView {
    private Runnable onChangeStart;
    private Runnable onChangeEnd;
    private RunnableWith<Boolean> onZoomChanged;
    private Runnable onDismiss;

    public ZoomableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Where the image is drawn, in this view's coordinates; null without an image.
     */
    public Rect imageRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(bounds);
        return new Rect(bounds.left + getPaddingLeft(), bounds.top + getPaddingTop(), bounds.width(), bounds.height());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setOnChangeEnd(Runnable onChangeEnd) {
        this.onChangeEnd = onChangeEnd;
    }

    public void setOnChangeStart(Runnable onChangeStart) {
        this.onChangeStart = onChangeStart;
    }

    public void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    public void setOnZoomChanged(RunnableWith<Boolean> onZoomChanged) {
        this.onZoomChanged = onZoomChanged;
    }
}
